<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring resolve"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam_resolve" of bamMgrController.bamResolveView --%>
<h3>eventHistory</h3>
<display:table name="${eventHistory}" id="row" decorator="com.norsalor.bridgegate.web4.util.BamDecorator" class="list">
 <display:column property="bamEventHistoryIcon" title="status"/><display:column property="bamEventHistoryEventTime" title="eventTime"/>
 <display:column property="bamEventHistoryName" title="name"/><display:column property="bamEventHistoryDescription" title="description"/>
 <display:column property="bamEventHistorySubject" title="subject"/><display:column property="bamEventHistoryGroup" title="group"/>
 <display:column property="bamEventHistoryWorkflow" title="workflow"/><display:column property="bamEventHistoryAs2id" title="as2id"/>
 <display:column property="bamEventHistoryEventStatus" title="eventStatus"/><display:column property="bamEventHistoryActions" title="actions"/></display:table>
</body></html>
