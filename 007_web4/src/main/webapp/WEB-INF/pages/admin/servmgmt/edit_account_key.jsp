<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Edit account key"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/edit_account_key" of serverMgrController.editAccountKey --%>
<p>ACCOUNTKEY: <c:out value="${ACCOUNTKEY}"/></p>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>ACCOUNTVALUE: <c:out value="${ACCOUNTVALUE}"/></p>
<p>ACCOUNTFIELDID: <c:out value="${ACCOUNTFIELDID}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
<%-- saveAccountKey (MODE EDIT) renames the key with field id ACCOUNTFIELDID and sets its value --%>
<form method="post" action="<c:url value='/bridgegate/admin/repomgmt/accountkeyadmin/save'/>">
<input type="hidden" name="MODE" value="EDIT"/><input type="hidden" name="ACCOUNT_NAME" value="<c:out value='${ACCOUNT_NAME}'/>"/><input type="hidden" name="ACCOUNTFIELDID" value="<c:out value='${ACCOUNTFIELDID}'/>"/>
<table>
 <tr><td>ACCOUNTKEY</td><td><input type="text" name="ACCOUNTKEY" value="<c:out value='${ACCOUNTKEY}'/>"/></td></tr>
 <tr><td>ACCOUNTVALUE</td><td><input type="text" name="ACCOUNTVALUE" value="<c:out value='${ACCOUNTVALUE}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
