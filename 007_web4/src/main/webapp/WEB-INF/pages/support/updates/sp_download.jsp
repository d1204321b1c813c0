<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Updates - Service pack download"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/updates/sp_download" of supportMgrController.spDownloadView --%>
<p>MODE: <c:out value="${MODE}"/></p>
<p>FILE: <c:out value="${FILE}"/></p>
</body></html>
