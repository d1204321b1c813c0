<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Accounts"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/acc" of groupMgrController.listAccounts --%>
<h3>accStatusLB</h3>
<table border="1"><c:forEach var="e" items="${model['accStatusLB']}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h3>accList</h3>
<display:table name="${model['accList']}" id="row" decorator="com.norsalor.bridgegate.web4.util.AccountDecorator" class="list">
 <display:column property="accountName" title="accountName"/><display:column property="accountCompanyName" title="accountCompanyName" escapeXml="true"/>
 <display:column property="accountId" title="accountId"/><display:column property="accountAdminUserId" title="accountAdminUserId"/></display:table>
</body></html>
