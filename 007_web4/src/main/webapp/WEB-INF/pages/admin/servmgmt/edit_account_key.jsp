<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Edit account key"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/edit_account_key" of serverMgrController.editAccountKey --%>
<p>ACCOUNTKEY: <c:out value="${ACCOUNTKEY}"/></p>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>ACCOUNTVALUE: <c:out value="${ACCOUNTVALUE}"/></p>
<p>ACCOUNTFIELDID: <c:out value="${ACCOUNTFIELDID}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
</body></html>
