<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Execute"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/exec" of bGServicesMgrController.listExecData, where processData sends the user back: a workflow group
     (WFGID) lists its enabled workflows (WORKFLOWS); exec/trigger runs one (processData), exec/files lists its waiting files --%>
<form method="get" action="<c:url value='/bridgegate/ops/proc/exec'/>">
<c:if test="${not empty model['ACCOUNTS']}">Account <select name="AID"><c:forEach var="e" items="${model['ACCOUNTS']}"><option value="<c:out value='${e.key}'/>" ${e.key == model['ACCOUNT_NAME'] ? 'selected' : ''}><c:out value="${e.value}"/></option></c:forEach></select>
 Workflow group (account/group) <input type="text" name="WFGID" value="<c:out value='${model.WORKFLOW_GROUP}'/>"/></c:if>
<c:if test="${empty model['ACCOUNTS']}">Workflow group <select name="WFGID"><c:forEach var="e" items="${model['WORKFLOW_GROUPS']}"><option value="<c:out value='${e.key}'/>" ${e.key == model['WORKFLOW_GROUP'] ? 'selected' : ''}><c:out value="${e.value}"/></option></c:forEach></select></c:if>
<input type="submit" value="Workflows"/>
</form>
<c:if test="${not empty model['WORKFLOWS']}">
<c:set var="account" value="${fn:substringBefore(model.WORKFLOW_GROUP, '/')}"/>
<form method="post" action="<c:url value='/bridgegate/ops/proc/exec/trigger'/>">
<input type="hidden" name="ACCOUNT_NAME" value="<c:out value='${account}'/>"/>
<input type="hidden" name="WORKFLOW_GROUP" value="<c:out value='${model.WORKFLOW_GROUP}'/>"/>
Workflow <select name="WORKFLOW_ITEM_NAME"><c:forEach var="e" items="${model['WORKFLOWS']}"><option value="<c:out value='${e.key}'/>"><c:out value="${e.value}"/></option></c:forEach></select>
for <select name="ALL_OR_ONE"><option value="ALL">all its waiting files</option><option value="ONE">its first waiting file</option></select>
<input type="submit" value="Run"/>
</form>
<table border="1"><tr><th>workflow</th><th></th></tr>
<c:forEach var="e" items="${model['WORKFLOWS']}"><tr><td><c:out value="${e.value}"/></td>
 <td><a href="<c:url value='/bridgegate/ops/proc/exec/files'><c:param name='ACCOUNT_NAME' value='${account}'/><c:param name='WORKFLOW_GROUP' value='${model.WORKFLOW_GROUP}'/><c:param name='WORKFLOW_ITEM_NAME' value='${fn:substringBefore(e.key, "~")}'/></c:url>">Files (run, upload, delete)</a></td></tr></c:forEach></table>
</c:if>
<c:if test="${model.ALL_OR_ONE == 'svcfile'}"><%@ include file="/WEB-INF/pages/ops/proc/exec_files.jsp" %></c:if>
</body></html>
