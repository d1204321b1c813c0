<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - List services"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/services" of bGServicesMgrController.chngPEHStatus bGServicesMgrController.chngStatus bGServicesMgrController.listServices --%>
<p><a href="<c:url value='/bridgegate/ops/proc/services/list'/>">Services list</a> |
 <a href="<c:url value='/bridgegate/ops/proc/services/list'><c:param name='RESTRICT_BY' value='WORKFLOWS'/></c:url>">Service workflows</a> |
 <a href="<c:url value='/bridgegate/ops/proc/exec'/>">Execute</a> | <a href="<c:url value='/bridgegate/ops/proc/mngworkflow'/>">Workflows</a> |
 <a href="<c:url value='/bridgegate/ops/proc/msgqueues'/>">Message queues</a> | <a href="<c:url value='/bridgegate/ops/proc/prtlexechistory'/>">Portal execution history</a></p>
<h3>RESTRICT_BY</h3>
<table border="1"><c:forEach var="e" items="${model['RESTRICT_BY']}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>restrictKey: <c:out value="${model['restrictKey']}"/></p>
<p>groupKey: <c:out value="${model['groupKey']}"/></p>
<p>UISTATE: <c:out value="${model['UISTATE']}"/></p>
</body></html>
