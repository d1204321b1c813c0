<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - New account key"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/new_account_key" of serverMgrController.newAccountKey --%>
<p>ACCOUNTKEY: <c:out value="${ACCOUNTKEY}"/></p>
<h3>ACCOUNTS</h3>
<table border="1"><c:forEach var="e" items="${ACCOUNTS}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>accOption: <c:out value="${accOption}"/></p>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>ACCOUNTVALUE: <c:out value="${ACCOUNTVALUE}"/></p>
<p>ACCOUNTFIELDID: <c:out value="${ACCOUNTFIELDID}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
<p>newKeys: <c:out value="${newKeys}"/></p>
</body></html>
