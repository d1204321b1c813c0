<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Workflows - St alone file"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/mngworkflow/st_alone_file" of workFlowMgrController.getProcessedWfFiles --%>
<p>No data for this page.</p>
</body></html>
