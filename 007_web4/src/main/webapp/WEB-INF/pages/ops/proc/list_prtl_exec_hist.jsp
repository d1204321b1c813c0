<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - List portal execution history"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/list_prtl_exec_hist" of bGServicesMgrController.listPrtlExecHist: with MODE=AJAX, the workflows run from the
     web pages (their web executed service, with its last run in the service history) by account, group and workflow
     (RESTRICT_BY WORKFLOWS), or by adapter; prtlexechistory/chngstat turns such a service on or off --%>
<p><c:forEach var="e" items="${model['RESTRICT_BY']}"><a href="<c:url value='/bridgegate/ops/proc/prtlexechistory'><c:param name='MODE' value='AJAX'/><c:param name='RESTRICT_BY' value='${e.key}'/></c:url>"><c:out value="${e.value}"/></a> </c:forEach></p>
<p>restrictKey: <c:out value="${model['restrictKey']}"/></p>
<p>groupKey: <c:out value="${model['groupKey']}"/></p>
<p>UISTATE: <c:out value="${model['UISTATE']}"/></p>
<p>MODE: <c:out value="${model['MODE']}"/></p>
<c:if test="${not empty model['accsSvcList']}"><h3>accsSvcList</h3>
<ul><c:forEach var="a" items="${model['accsSvcList']}"><li><c:out value="${a.accountName}"/>: <c:forEach var="g" items="${a.wfGroups}"><c:out value="${g.name}"/> </c:forEach></li></c:forEach></ul>
<h3>wfgsSvcList</h3>
<ul><c:forEach var="g" items="${model['wfgsSvcList']}"><li><c:out value="${g.accountName}"/>/<c:out value="${g.name}"/></li></c:forEach></ul></c:if>
<c:set var="rows" value="${model['wfsSvcList']}"/>
<c:if test="${not empty model['adaptsSvcList']}"><h3>adaptsSvcList</h3>
<ul><c:forEach var="a" items="${model['adaptsSvcList']}"><li><c:out value="${a.adapterType}"/>: <c:forEach var="g" items="${a.wfGroups}"><c:forEach var="w" items="${g.workFlowMap}"><c:out value="${g.accountName}/${g.name}/${w.value.name}"/> </c:forEach></c:forEach></li></c:forEach></ul></c:if>
<h3>wfsSvcList</h3>
<table border="1"><tr><th>account</th><th>wfGroup</th><th>workflow</th><th>service</th><th>enabled</th><th>last run</th><th>status</th><th>transactions</th><th></th></tr>
<c:forEach var="w" items="${rows}"><c:set var="svc" value="${w.workflowServer}"/><c:set var="log" value="${svc.svcLogs[0]}"/>
<tr><td><c:out value="${w.wfGroup.accountName}"/></td><td><c:out value="${w.wfGroup.name}"/></td><td><c:out value="${w.name}"/></td><td><c:out value="${svc.name}"/></td>
 <td><c:out value="${svc.enabled}"/></td><td><c:out value="${svc.lastRunTime.time}"/></td><td><c:out value="${log.status}"/></td><td><c:out value="${log.transactionIds}"/></td>
 <td><a href="<c:url value='/bridgegate/ops/proc/prtlexechistory/chngstat'><c:param name='AID' value='${w.wfGroup.accountName}'/><c:param name='WFGID' value='${w.wfGroup.name}'/><c:param name='WFID' value='${w.name}'/><c:param name='MODE' value='${!svc.enabled}'/></c:url>"><c:out value="${svc.enabled ? 'Disable' : 'Enable'}"/></a></td></tr></c:forEach></table>
</body></html>
