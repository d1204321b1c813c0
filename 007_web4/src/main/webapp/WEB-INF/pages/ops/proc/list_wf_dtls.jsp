<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - List workflow details"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/list_wf_dtls" of mngWorkflowFormMgrController.listWfDtls (POST to mngworkflow/details): the workflows with their items --%>
<p><a href="<c:url value='/bridgegate/ops/proc/mngworkflow'/>">Workflows</a></p>
<%@ include file="/WEB-INF/pages/ops/proc/mngworkflow_list.jsp" %>
<h3>Items</h3>
<table border="1"><tr><th>workflow</th><th>item</th><th>name</th><th>action</th><th>enabled</th></tr>
<c:forEach var="wf" items="${cmd.workflows}"><c:forEach var="item" items="${wf.workFlowItemsSequential}"><tr><td><c:out value="${wf.wfKey}"/></td><td><c:out value="${item.id}"/></td>
 <td><c:out value="${item.name}"/></td><td><c:out value="${item.action}"/></td><td><c:out value="${item.enabled}"/></td></tr></c:forEach></c:forEach></table>
</body></html>
