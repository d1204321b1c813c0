<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Restore keystore"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/restore_keystore" of serverMgrController.restoreKeystore serverMgrController.restoreSubmit --%>
<%-- ServerMgrController.restoreSubmit: the backup chosen (restore) becomes the key store; updatedPassword opens one kept under another password --%>
<form method="post" action="<c:url value='/bridgegate/admin/servmgmt/clstr/restoresubmit'/>">
<h3>RESTORE_CERTIFICATES</h3>
<display:table name="${RESTORE_CERTIFICATES}" id="row" decorator="com.norsalor.bridgegate.web4.util.RestoreKeystoreDecorator" class="list">
 <display:column property="action" title="select"/><display:column property="filename" title="fileName"/>
 <display:column property="date" title="date"/><display:column property="size" title="size"/></display:table>
<c:if test="${updatePassword}"><p>Keystore password of <c:out value="${selectedFileName}"/>: <input type="password" name="updatedPassword"/></p></c:if>
<input type="submit" value="Restore"/>
</form>
<p>updatePassword: <c:out value="${updatePassword}"/></p>
<p>selectedFileName: <c:out value="${selectedFileName}"/></p>
<p>validationJksException: <c:out value="${validationJksException}"/></p>
<p>UPLOADED_JKS: <c:out value="${UPLOADED_JKS}"/></p>
</body></html>
