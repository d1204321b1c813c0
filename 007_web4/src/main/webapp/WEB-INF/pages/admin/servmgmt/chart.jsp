<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="cewolf" uri="http://cewolf.sourceforge.net/taglib/cewolf.tld" %>
<c:set var="title" value="Administration - Server - Chart"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/chart" of aS2MgrController.chartView ftpMgrController.chartView serverMgrController.chartView --%>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<p>SERVER_URL: <c:out value="${SERVER_URL}"/></p>
<p>START_DATE: <c:out value="${START_DATE}"/></p>
<p>END_DATE: <c:out value="${END_DATE}"/></p>
<p>START_TIME: <c:out value="${START_TIME}"/></p>
<p>END_TIME: <c:out value="${END_TIME}"/></p>
<p>START_DT: <c:out value="${START_DT}"/></p>
<form method="get">
 <input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>"/>
 START_DATE (yyyy/MM/dd) <input type="text" name="START_DATE" value="<c:out value='${START_DATE}'/>"/> START_TIME (HH:mm) <input type="text" name="START_TIME" value="<c:out value='${START_TIME}'/>"/>
 END_DATE <input type="text" name="END_DATE" value="<c:out value='${END_DATE}'/>"/> END_TIME <input type="text" name="END_TIME" value="<c:out value='${END_TIME}'/>"/>
 <input type="submit" value="Chart"/>
</form>
<%-- ServerMgrController.memChartView: the same period's memory and running workflows as data (JSON) --%>
<p><a href="<c:url value='/bridgegate/admin/servmgmt/clstr/memchart'><c:param name='SERVER_IP' value='${SERVER_IP}'/><c:param name='SERVER_URL' value='${SERVER_URL}'/><c:param name='START_DATE' value='${START_DATE}'/><c:param name='END_DATE' value='${END_DATE}'/><c:param name='CHART_UPDATE' value='updateMemChart'/></c:url>">Memory chart data</a></p>
<c:if test="${SERVER_STATS != null}"><c:set var="count" value="1"/>
<%-- The server's stored stats: memory used, and transactions and schedules; a point opens the transactions running then --%>
<jsp:useBean id="serverStatsMemDatasetProducer" class="com.norsalor.bridgegate.web4.server.serverStatsMemDatasetProducer"/>
<jsp:useBean id="serverStatsQtyDatasetProducer" class="com.norsalor.bridgegate.web4.server.serverStatsQtyDatasetProducer"/>
<h3>Memory used (MB)</h3>
<cewolf:chart id="serverStatsMemChart" type="timeseries" xaxislabel="" yaxislabel="MB" showlegend="true">
 <cewolf:data><cewolf:producer id="serverStatsMemDatasetProducer">
  <cewolf:param name="ipAddress" value="${SERVER_IP}"/><cewolf:param name="timeseries" value="${SERVER_STATS}"/><cewolf:param name="count" value="${count}"/>
 </cewolf:producer></cewolf:data>
 <cewolf:chartpostprocessor id="serverStatsMemDatasetProducer"><cewolf:param name="count" value="${count}"/></cewolf:chartpostprocessor>
</cewolf:chart>
<cewolf:img chartid="serverStatsMemChart" renderer="/cewolf" width="760" height="320">
 <cewolf:map linkgeneratorid="serverStatsMemDatasetProducer" tooltipgeneratorid="serverStatsMemDatasetProducer"/>
</cewolf:img>
<h3>Transactions and schedules</h3>
<cewolf:chart id="serverStatsQtyChart" type="timeseries" xaxislabel="" yaxislabel="" showlegend="true">
 <cewolf:data><cewolf:producer id="serverStatsQtyDatasetProducer">
  <cewolf:param name="ipAddress" value="${SERVER_IP}"/><cewolf:param name="timeseries" value="${SERVER_STATS}"/><cewolf:param name="count" value="${count}"/>
 </cewolf:producer></cewolf:data>
 <cewolf:chartpostprocessor id="serverStatsQtyDatasetProducer"><cewolf:param name="count" value="${count}"/></cewolf:chartpostprocessor>
</cewolf:chart>
<cewolf:img chartid="serverStatsQtyChart" renderer="/cewolf" width="760" height="320">
 <cewolf:map linkgeneratorid="serverStatsQtyDatasetProducer" tooltipgeneratorid="serverStatsQtyDatasetProducer"/>
</cewolf:img>
</c:if>
<h3>FORM_DATA</h3>
<table border="1"><c:forEach var="e" items="${FORM_DATA}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
</body></html>
