<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam" of bamMgrController.bamView --%>
<h3>bamAlertsRed</h3>
<display:table name="${bamAlertsRed}" id="row" decorator="com.norsalor.bridgegate.web4.util.BamDecorator" class="list">
 <display:column property="bamEventHistoryIcon" title="status"/><display:column property="bamEventHistoryEventTime" title="eventTime"/>
 <display:column property="bamEventHistoryName" title="name"/><display:column property="bamEventHistoryDescription" title="description"/>
 <display:column property="bamEventHistorySubject" title="subject"/><display:column property="bamEventHistoryGroup" title="group"/>
 <display:column property="bamEventHistoryWorkflow" title="workflow"/><display:column property="bamEventHistoryAs2id" title="as2id"/>
 <display:column property="bamEventHistoryEventStatus" title="eventStatus"/><display:column property="bamEventHistoryActions" title="actions"/></display:table>
<h3>bamAlertsYellow</h3>
<display:table name="${bamAlertsYellow}" id="row" decorator="com.norsalor.bridgegate.web4.util.BamDecorator" class="list">
 <display:column property="bamEventHistoryIcon" title="status"/><display:column property="bamEventHistoryEventTime" title="eventTime"/>
 <display:column property="bamEventHistoryName" title="name"/><display:column property="bamEventHistoryDescription" title="description"/>
 <display:column property="bamEventHistorySubject" title="subject"/><display:column property="bamEventHistoryGroup" title="group"/>
 <display:column property="bamEventHistoryWorkflow" title="workflow"/><display:column property="bamEventHistoryAs2id" title="as2id"/>
 <display:column property="bamEventHistoryEventStatus" title="eventStatus"/><display:column property="bamEventHistoryActions" title="actions"/></display:table>
<h3>bamAlertsGreen</h3>
<display:table name="${bamAlertsGreen}" id="row" decorator="com.norsalor.bridgegate.web4.util.BamDecorator" class="list">
 <display:column property="bamEventHistoryIcon" title="status"/><display:column property="bamEventHistoryEventTime" title="eventTime"/>
 <display:column property="bamEventHistoryName" title="name"/><display:column property="bamEventHistoryDescription" title="description"/>
 <display:column property="bamEventHistorySubject" title="subject"/><display:column property="bamEventHistoryGroup" title="group"/>
 <display:column property="bamEventHistoryWorkflow" title="workflow"/><display:column property="bamEventHistoryAs2id" title="as2id"/>
 <display:column property="bamEventHistoryEventStatus" title="eventStatus"/><display:column property="bamEventHistoryActions" title="actions"/></display:table>
<p>bamAlertsRedSize: <c:out value="${bamAlertsRedSize}"/></p>
<p>bamAlertsYellowSize: <c:out value="${bamAlertsYellowSize}"/></p>
<p>bamAlertsGreenSize: <c:out value="${bamAlertsGreenSize}"/></p>
</body></html>
