<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Kerberos"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/kerberos" of serverMgrController.getKerberosProperties --%>
<p>KERBEROS: <c:out value="${KERBEROS}"/></p>
<%-- ServerMgrController.getKerberosProperties: MODE=MODIFYFILE writes KRB.CONF and LOGIN.CONF to the two files --%>
<form method="post" action="<c:url value='/bridgegate/admin/servmgmt/clstr/kerberos'/>">
<input type="hidden" name="MODE" value="MODIFYFILE"/><input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>"/>
<c:forEach items="${KERBEROSFILESLIST}" var="krb" varStatus="i">
<h3><c:out value="${krb.FILE_NAME}"/></h3>
<textarea name="${i.index == 0 ? 'KRB.CONF' : 'LOGIN.CONF'}" rows="12" cols="100"><c:out value="${krb.KERBEROSFILE}"/></textarea>
</c:forEach>
<c:if test="${KERBEROS}"><p><input type="submit" value="Save"/></p></c:if>
</form>
</body></html>
