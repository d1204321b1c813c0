<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Updates - Upload update"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/updates/upld_updt" of supportMgrController.uploadView --%>
<p>latestSP: <c:out value="${latestSP}"/></p>
<p>installAction: <c:out value="${installAction}"/></p>
<p>FILE: <c:out value="${FILE}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
</body></html>
