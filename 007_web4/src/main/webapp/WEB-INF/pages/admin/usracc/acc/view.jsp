<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Accounts - View"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/acc/view" of groupMgrController.viewAccAndDependents --%>
<h3>_account</h3>
<table border="1"><tr><th>accountName</th><td><c:out value="${model['_account'].accountName}"/></td></tr><tr><th>accountCompanyName</th><td><c:out value="${model['_account'].accountCompanyName}"/></td></tr><tr><th>accountId</th><td><c:out value="${model['_account'].accountId}"/></td></tr><tr><th>accountAddressId</th><td><c:out value="${model['_account'].accountAddressId}"/></td></tr><tr><th>accountAdminUserId</th><td><c:out value="${model['_account'].accountAdminUserId}"/></td></tr><tr><th>accountFeePlanId</th><td><c:out value="${model['_account'].accountFeePlanId}"/></td></tr><tr><th>accountStatus</th><td><c:out value="${model['_account'].accountStatus}"/></td></tr><tr><th>accountType</th><td><c:out value="${model['_account'].accountType}"/></td></tr></table>
<h3>usrList</h3>
<display:table name="${model['usrList']}" id="row" decorator="com.norsalor.bridgegate.web4.util.UserDecorator" class="list">
 <display:column property="userName" title="userName"/><display:column property="rightsString" title="rights"/></display:table>
<h3>accTradingPartners</h3>
<ul><c:forEach var="row" items="${model['accTradingPartners']}"><li><c:out value="${row}"/></li></c:forEach></ul>
</body></html>
