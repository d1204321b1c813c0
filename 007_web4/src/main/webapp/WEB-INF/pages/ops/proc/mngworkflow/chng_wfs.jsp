<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Workflows - Change workflows"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/mngworkflow/chng_wfs" of workFlowMgrController.chngWfs --%>
<p>No data for this page.</p>
</body></html>
