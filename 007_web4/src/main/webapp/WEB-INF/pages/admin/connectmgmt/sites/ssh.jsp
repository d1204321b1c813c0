<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Connect - Sites - SSH"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/connectmgmt/sites/ssh" of connectMgrController.sshConnect --%>
<p>host: <c:out value="${host}"/></p>
<p>port: <c:out value="${port}"/></p>
<p>error: <c:out value="${error}"/></p>
</body></html>
