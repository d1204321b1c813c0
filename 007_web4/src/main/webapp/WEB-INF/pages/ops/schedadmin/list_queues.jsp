<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - List queues"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/list_queues" of queueMgrController.listQueues --%>
<p>queOption: <c:out value="${model['queOption']}"/></p>
<p><c:forEach var="o" items="DATASRC_DEST,SCHEDULED,RUNNING"><a href="<c:url value='/bridgegate/ops/schedadmin/queues'><c:param name='OPTION' value='${o}'/></c:url>"><c:out value="${o}"/></a> </c:forEach></p>
<c:set var="q" value="${model['QUEUE_LIST']}"/>
<c:if test="${fn:toUpperCase(model['queOption']) == 'DATASRC_DEST'}"><h3>QUEUE_LIST</h3>
<table border="1"><tr><th>account</th><th>workflow group</th><th>workflow</th><th>inbound</th><th>outbound</th></tr>
<c:forEach var="a" items="${q.accountNames}"><c:set var="g" value="${q.getWfGroupQueueListForAccount(a)}"/><c:forEach var="gn" items="${g.wfGroupNames}"><c:set var="w" value="${g.getWfQueueListForWfGroup(gn)}"/><c:forEach var="wn" items="${w.wfNames}">
<tr><td><c:out value="${a}"/></td><td><c:out value="${gn}"/></td><td><c:out value="${wn}"/></td><td><c:out value="${w.getInboundTotal(wn)}"/></td><td><c:out value="${w.getOutboundTotal(wn)}"/></td></tr></c:forEach></c:forEach></c:forEach></table>
<h3>QUEUE_MAP</h3>
<table border="1"><tr><th>workflow</th><th>outbound queued</th></tr>
<c:forEach var="e" items="${model['QUEUE_MAP']}"><tr><td><a href="<c:url value='/bridgegate/ops/schedadmin/queues'><c:param name='OPTION' value='OUTBNDQUE'/><c:param name='ACCOUNT_WFGROUP_WF_KEY' value='${e.key}'/></c:url>"><c:out value="${e.key}"/></a></td><td><c:out value="${fn:length(e.value)}"/></td></tr></c:forEach></table></c:if>
<c:if test="${fn:toUpperCase(model['queOption']) == 'OUTBNDQUE'}"><h3>QUEUE_LIST</h3>
<table border="1"><tr><th>transId</th><th>accountName</th><th>wfGroupName</th><th>wfName</th><th>wfItemId</th><th>transDate</th><th></th></tr>
<c:forEach var="row" items="${q}"><tr><td><c:out value="${row.transId}"/></td><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.wfGroupName}"/></td><td><c:out value="${row.wfName}"/></td><td><c:out value="${row.wfItemId}"/></td><td><c:out value="${row.transDate}"/></td>
<td><a href="<c:url value='/bridgegate/ops/schedadmin/queues'><c:param name='OPTION' value='QUEITEMREMVD'/><c:param name='TRANS_ID' value='${row.transId}'/><c:param name='WORKFLOW_ITEM_ID' value='${row.wfItemId}'/></c:url>">[Remove]</a></td></tr></c:forEach></table></c:if>
<c:if test="${model['SCHEDULE_PROCESS_MODEL'] != null}"><h3>SCHEDULE_PROCESS_MODEL: <c:out value="${model['DISPLAY_TYPE']}"/></h3>
<table border="1"><tr><th>schedule</th><th>workflows</th></tr>
<c:forEach var="e" items="${model['SCHEDULE_PROCESS_MODEL']}"><tr><td><c:out value="${e.key}"/></td><td><c:forEach var="wf" items="${e.value}"><c:out value="${wf}"/> </c:forEach></td></tr></c:forEach></table></c:if>
<h3>accounts</h3>
<table border="1"><tr><th>accountName</th><th>accountCompanyName</th><th>accountId</th><th>accountAddressId</th><th>accountAdminUserId</th><th>accountFeePlanId</th></tr>
<c:forEach var="row" items="${model['accounts']}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.accountCompanyName}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.accountAddressId}"/></td><td><c:out value="${row.accountAdminUserId}"/></td><td><c:out value="${row.accountFeePlanId}"/></td></tr></c:forEach></table>
<c:if test="${not empty model['SCHEDULE_MODEL']}"><h3>SCHEDULE_MODEL: <c:out value="${model['SCHEDULE_NAME']}"/></h3>
<display:table name="${model['SCHEDULE_MODEL']}" decorator="com.norsalor.bridgegate.web4.util.SchedQueDecorator" class="list"/></c:if>
</body></html>
