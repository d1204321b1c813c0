<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Updates - Upload update cluster"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/updates/upld_updt_cluster" of supportMgrController.uploadClusterView --%>
<p>latestSP: <c:out value="${latestSP}"/></p>
<p>installAction: <c:out value="${installAction}"/></p>
<p>FILE: <c:out value="${FILE}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
<p>SERVERS_LIST: <c:out value="${SERVERS_LIST}"/></p>
</body></html>
