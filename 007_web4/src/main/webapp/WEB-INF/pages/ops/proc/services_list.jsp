<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Services list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/services_list" of bGServicesMgrController.servicesList: the service workflows by workflow (wfsSvcList, RESTRICT_BY
     WORKFLOWS) or by service adapter (adaptsSvcList); services/chngstat changes a service's state and comes back to the services
     page, services/chngsvcstat does it for a script (its answer is text), services/lastruntime gives the last run --%>
<p><a href="<c:url value='/bridgegate/ops/proc/services'/>">Services</a> |
 <c:forEach var="e" items="${model['RESTRICT_BY']}"><a href="<c:url value='/bridgegate/ops/proc/services/list'><c:param name='RESTRICT_BY' value='${e.key}'/></c:url>"><c:out value="${e.value}"/></a> </c:forEach></p>
<p>restrictKey: <c:out value="${model['restrictKey']}"/></p>
<p>groupKey: <c:out value="${model['groupKey']}"/></p>
<p>UISTATE: <c:out value="${model['UISTATE']}"/></p>
<c:if test="${model.restrictKey == 'WORKFLOWS'}">
<h3>wfsSvcList</h3>
<display:table name="${model['wfsSvcList']}" id="row" decorator="com.norsalor.bridgegate.web4.util.BGServicesDecorator" class="list">
 <display:column property="accountName" title="accountName" escapeXml="true"/><display:column property="wfGroup.name" title="wfGroup" escapeXml="true"/>
 <display:column property="name" title="name" escapeXml="true"/><display:column property="workflowServer.enabled" title="enabled"/>
 <display:column property="action" title="action"/></display:table>
</c:if>
<c:if test="${model.restrictKey != 'WORKFLOWS'}">
<h3>adaptsSvcList</h3>
<table border="1"><tr><th>adapter</th><th>account</th><th>wfGroup</th><th>name</th><th>service</th><th>enabled</th><th>remaining</th><th></th></tr>
<c:forEach var="a" items="${model['adaptsSvcList']}"><c:forEach var="g" items="${a.wfGroups}"><c:forEach var="w" items="${g.workFlowMap}"><c:set var="svc" value="${w.value.workflowServer}"/>
<tr><td><c:out value="${a.adapterType}"/></td><td><c:out value="${g.accountName}"/></td><td><c:out value="${g.name}"/></td><td><c:out value="${w.value.name}"/></td>
 <td><c:out value="${svc.name}"/></td><td><c:out value="${svc.enabled}"/></td><td><c:out value="${svc.remainingCount}"/></td>
 <td><a href="<c:url value='/bridgegate/ops/proc/services/chngsvcstat'><c:param name='AID' value='${g.accountName}'/><c:param name='WFGID' value='${g.name}'/><c:param name='WFID' value='${w.value.name}'/><c:param name='MODE' value='${!svc.enabled}'/><c:param name='ROWID' value='${a.adapterType}/${w.key}'/><c:param name='RESTRICT_BY' value='ADAPTERS'/><c:param name='GROUP_BY' value='${model.groupKey}'/></c:url>"><c:out value="${svc.enabled ? 'Disable' : 'Enable'}"/></a>
 <a href="<c:url value='/bridgegate/ops/proc/services/lastruntime'><c:param name='paramString' value='${g.accountName}~${g.name}~${w.value.name}~~en~US'/></c:url>">Last run</a></td></tr>
</c:forEach></c:forEach></c:forEach></table>
</c:if>
</body></html>
