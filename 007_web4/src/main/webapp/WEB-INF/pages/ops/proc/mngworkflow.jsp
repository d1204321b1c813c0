<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Workflows"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/mngworkflow" of mngWorkflowFormMgrController: its form (GET) and listWfs (POST) --%>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<%@ include file="/WEB-INF/pages/ops/proc/mngworkflow_list.jsp" %>
</body></html>
