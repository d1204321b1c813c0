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
<h3>newKeys</h3>
<display:table name="${newKeys}" id="row" decorator="com.norsalor.bridgegate.web4.util.AccountKeyDecorator" class="list">
 <display:column property="newAccountKey" title="accountKey"/><display:column property="newAccountValue" title="accountValue"/></display:table>
<%-- saveAccountKey (MODE NEW) makes a key, with its value, for each NEW_ACCOUNT_KEYn / NEW_ACCOUNT_VALUEn pair --%>
<form method="post" action="<c:url value='/bridgegate/admin/repomgmt/accountkeyadmin/save'/>">
<input type="hidden" name="MODE" value="NEW"/><input type="hidden" name="ACCOUNT_NAME" value="<c:out value='${ACCOUNT_NAME}'/>"/>
<table>
 <c:if test="${not empty ACCOUNTS}"><tr><td>accountOptions</td><td><select name="accountOptions"><c:forEach var="e" items="${ACCOUNTS}"><option value="<c:out value='${e.key}'/>"><c:out value="${e.value}"/></option></c:forEach></select></td></tr></c:if>
 <tr><td>NEW_ACCOUNT_KEY0</td><td><input type="text" name="NEW_ACCOUNT_KEY0"/></td></tr>
 <tr><td>NEW_ACCOUNT_VALUE0</td><td><input type="text" name="NEW_ACCOUNT_VALUE0"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
