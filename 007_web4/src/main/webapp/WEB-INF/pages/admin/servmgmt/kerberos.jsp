<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Kerberos"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/kerberos" of serverMgrController.getKerberosProperties --%>
<p>KERBEROS: <c:out value="${KERBEROS}"/></p>
<p>KERBEROSFILESLIST: <c:out value="${KERBEROSFILESLIST}"/></p>
</body></html>
