<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Execute - Files"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/mngworkflow/st_alone_file" of workFlowMgrController.getProcessedWfFiles (exec/files) --%>
<p><a href="<c:url value='/bridgegate/ops/proc/exec'/>">Execute</a></p>
<%@ include file="/WEB-INF/pages/ops/proc/exec_files.jsp" %>
</body></html>
