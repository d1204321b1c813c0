<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring conn"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam_conn" of bamMgrController.bamConnView --%>
<p>hideDupe: <c:out value="${hideDupe}"/></p>
<p>hideCompliant: <c:out value="${hideCompliant}"/></p>
<p>socketsExceedMaxStr: <c:out value="${socketsExceedMaxStr}"/></p>
<h3>bamAlertsRed</h3>
<display:table name="${bamAlertsRed}" id="row" decorator="com.norsalor.bridgegate.web4.util.BamDecorator" class="list">
 <display:column property="connStatsIcon" title="status"/><display:column property="connStatsName" title="name"/>
 <display:column property="connStatsStatus" title="statusCode"/><display:column property="connStatsStatusDescr" title="statusDescr"/>
 <display:column property="connStatsPort" title="port"/><display:column property="connStatsLastRcvTime" title="lastReceivedTime"/>
 <display:column property="connStatsMsgCount" title="msgCount"/><display:column property="connStatsMsgCountLastMinute" title="msgCountLastMinute"/>
 <display:column property="connStatsDataRcvd" title="dataReceived"/><display:column property="connStatsActions" title="actions"/></display:table>
<h3>bamAlertsYellow</h3>
<display:table name="${bamAlertsYellow}" id="row" decorator="com.norsalor.bridgegate.web4.util.BamDecorator" class="list">
 <display:column property="connStatsIcon" title="status"/><display:column property="connStatsName" title="name"/>
 <display:column property="connStatsStatus" title="statusCode"/><display:column property="connStatsStatusDescr" title="statusDescr"/>
 <display:column property="connStatsPort" title="port"/><display:column property="connStatsLastRcvTime" title="lastReceivedTime"/>
 <display:column property="connStatsMsgCount" title="msgCount"/><display:column property="connStatsMsgCountLastMinute" title="msgCountLastMinute"/>
 <display:column property="connStatsDataRcvd" title="dataReceived"/><display:column property="connStatsActions" title="actions"/></display:table>
<h3>bamAlertsGreen</h3>
<display:table name="${bamAlertsGreen}" id="row" decorator="com.norsalor.bridgegate.web4.util.BamDecorator" class="list">
 <display:column property="connStatsIcon" title="status"/><display:column property="connStatsName" title="name"/>
 <display:column property="connStatsStatus" title="statusCode"/><display:column property="connStatsStatusDescr" title="statusDescr"/>
 <display:column property="connStatsPort" title="port"/><display:column property="connStatsLastRcvTime" title="lastReceivedTime"/>
 <display:column property="connStatsMsgCount" title="msgCount"/><display:column property="connStatsMsgCountLastMinute" title="msgCountLastMinute"/>
 <display:column property="connStatsDataRcvd" title="dataReceived"/><display:column property="connStatsActions" title="actions"/></display:table>
<p>bamAlertsRedSize: <c:out value="${bamAlertsRedSize}"/></p>
<p>bamAlertsYellowSize: <c:out value="${bamAlertsYellowSize}"/></p>
<p>bamAlertsGreenSize: <c:out value="${bamAlertsGreenSize}"/></p>
<p>bamAlertsTotalSize: <c:out value="${bamAlertsTotalSize}"/></p>
</body></html>
