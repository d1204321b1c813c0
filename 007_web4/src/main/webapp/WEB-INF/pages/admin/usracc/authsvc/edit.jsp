<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Authentication services - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/authsvc/edit" of authSvcFormController (form) authSvcFormController.createAuthSvc authSvcFormController.deleteAuthSvc authSvcFormController.modifyAuthSvc --%>
<p>_auth: <c:out value="${_auth}"/></p>
<c:if test="${not empty MESSAGE}"><pre class="message"><c:out value="${MESSAGE}"/></pre></c:if>
<%-- authSvcFormController (AuthService): a POST to the address that showed this form (/bridgegate/admin/usracc/authsvc/del, /bridgegate/admin/usracc/authsvc/edit, /bridgegate/admin/usracc/authsvc/new, /bridgegate/admin/usracc/authsvc/test) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>name</td><td><input type="text" name="name" value="<c:out value='${command.name}'/>"/></td></tr>
 <tr><td>type</td><td><select name="type"><c:forEach var="t" items="LDAP,SAML"><option<c:if test="${t == command.type}"> selected="selected"</c:if>>${t}</option></c:forEach></select></td></tr>
 <%-- the parameters that AuthFormValidator reads for the service's type (a type changed to SAML shows its own on the next showing) --%>
 <c:forEach var="p" items="${command.type == 'SAML' ? 'SAML_URL,ISSUER_ID,CERT,GROUP,DESTINATION' : 'LDAP_HOST,LDAP_BASE_DN,LDAP_UID_ATTRIBUTE,LDAP_USER,LDAP_PASS,LDAP_USER_PREFIX,LDAP_USER_POSTFIX'}">
 <tr><td>${p}</td><td><input type="${p == 'LDAP_PASS' ? 'password' : 'text'}" name="parameters[${p}]" value="<c:out value='${command.parameters[p]}'/>"/></td></tr></c:forEach>
 <tr><td>confirm</td><td><input type="checkbox" name="confirm" value="true" ${command.confirm ? 'checked="checked"' : ''}/><input type="hidden" name="_confirm" value="on"/></td></tr>
</table>
<input type="submit" value="${MODE == 'test' ? 'Test' : 'Save'}"/>
</form>
</body></html>
