<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Services list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/services_list" of bGServicesMgrController.servicesList --%>
<h3>RESTRICT_BY</h3>
<table border="1"><c:forEach var="e" items="${model['RESTRICT_BY']}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>restrictKey: <c:out value="${model['restrictKey']}"/></p>
<p>groupKey: <c:out value="${model['groupKey']}"/></p>
<p>UISTATE: <c:out value="${model['UISTATE']}"/></p>
<h3>wfsSvcList</h3>
<display:table name="${model['wfsSvcList']}" id="row" decorator="com.norsalor.bridgegate.web4.util.BGServicesDecorator" class="list">
 <display:column property="accountName" title="accountName" escapeXml="true"/><display:column property="wfGroup.name" title="wfGroup" escapeXml="true"/>
 <display:column property="name" title="name" escapeXml="true"/><display:column property="service" title="service"/>
 <display:column property="action" title="action"/></display:table>
</body></html>
