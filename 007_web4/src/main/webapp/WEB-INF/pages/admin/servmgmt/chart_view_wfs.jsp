<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="cewolf" uri="http://cewolf.sourceforge.net/taglib/cewolf.tld" %>
<c:set var="title" value="Administration - Server - Chart view workflows"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/chart_view_wfs" of serverMgrController.chartView (MODE=chart_wfs): the transactions running on the
     server at the chosen time, their elapsed seconds; a bar opens the transaction --%>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<p>START_DATE: <c:out value="${START_DATE}"/> START_TIME: <c:out value="${START_TIME}"/></p>
<jsp:useBean id="serverWFStatsDatasetProducer" class="com.norsalor.bridgegate.web4.server.serverWFStatsDatasetProducer"/>
<cewolf:chart id="serverWFStatsChart" type="verticalbar" xaxislabel="" yaxislabel="s" showlegend="true">
 <cewolf:data><cewolf:producer id="serverWFStatsDatasetProducer">
  <cewolf:param name="ipAddress" value="${SERVER_IP}"/><cewolf:param name="timeseries" value="${SERVER_WF_STATS}"/>
 </cewolf:producer></cewolf:data>
 <cewolf:chartpostprocessor id="serverWFStatsDatasetProducer"/>
</cewolf:chart>
<cewolf:img chartid="serverWFStatsChart" renderer="/cewolf" width="760" height="320">
 <cewolf:map linkgeneratorid="serverWFStatsDatasetProducer" tooltipgeneratorid="serverWFStatsDatasetProducer"/>
</cewolf:img>
<table border="1"><tr><th>transaction</th><th>workflow group</th><th>workflow</th><th>elapsed (ms)</th><th>account</th></tr>
<c:forEach var="e" items="${SERVER_WF_STATS}"><tr><td><c:out value="${e.key}"/></td><td><c:out value="${e.value[1]}"/></td><td><c:out value="${e.value[2]}"/></td><td><c:out value="${e.value[3]}"/></td><td><c:out value="${e.value[4]}"/></td></tr></c:forEach></table>
</body></html>
