<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="cewolf" uri="http://cewolf.sourceforge.net/taglib/cewolf.tld" %>
<c:set var="title" value="Operations - Processes - Active transactions - Active transaction list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/actvtxn/actv_txn_list" of actvTxnMgrController.actvTxnsList --%>
<h3>ACCNTS_LIST</h3>
<ul><c:forEach var="row" items="${ACCNTS_LIST}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>WORKFLOW_ITEM_NAME: <c:out value="${WORKFLOW_ITEM_NAME}"/></p>
<h3>SERVERS</h3>
<table border="1"><c:forEach var="e" items="${SERVERS}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>TRANSACTION_SEARCH_LIST: <c:out value="${TRANSACTION_SEARCH_LIST}"/></p>
<h3>WORKFLOWS</h3>
<display:table name="${WORKFLOWS}" id="row" decorator="com.norsalor.bridgegate.web4.util.ActvTxnDecorator" class="list">
 <display:column property="txnIdLink" title="transactionId"/><display:column property="txnAccountName" title="accountName"/>
 <display:column property="txnWorkflowGroup" title="wfGroup"/><display:column property="txnWorkflowName" title="workflowName"/>
 <display:column property="txnElapsdTmFmtd" title="elapsedTime"/><display:column property="txnAction" title="action"/></display:table>
<c:if test="${ACTVTXN_CNT_CHART != null}">
<%-- The running transactions by account (or workflow group), one series per server; a bar sets the list's filter --%>
<form id="actvTxnChartFilter" method="post" action="<c:url value='/bridgegate/ops/proc/actvtxn'/>">
 <input type="hidden" name="accountOptions"/><input type="hidden" name="wfGroup"/><input type="hidden" name="srvrSelect"/></form>
<script type="text/javascript">
function actvTxnFilter(accnt, wfg, srvr) { var f = document.getElementById('actvTxnChartFilter');
 f.accountOptions.value = accnt; f.wfGroup.value = wfg; f.srvrSelect.value = srvr; f.submit(); }
function setsrvr(accnt, srvr) { actvTxnFilter(accnt, '', srvr); }
function setwfg(wfg, srvr) { actvTxnFilter('', wfg, srvr); }
</script>
<jsp:useBean id="actvTxnCntDatasetProducer" class="com.norsalor.bridgegate.web4.workflow.proc.ActvTxnCntDatasetProducer"/>
<jsp:useBean id="actvTxnElpTmDatasetProducer" class="com.norsalor.bridgegate.web4.workflow.proc.ActvTxnElpTmDatasetProducer"/>
<h3>Active transactions</h3>
<cewolf:chart id="actvTxnCntChart" type="stackedverticalbar3d" xaxislabel="" yaxislabel="" showlegend="true">
 <cewolf:data><cewolf:producer id="actvTxnCntDatasetProducer">
  <cewolf:param name="chartMap" value="${ACTVTXN_CNT_CHART}"/><cewolf:param name="chartMode" value="${ACTVTXN_CHART_MODE}"/>
 </cewolf:producer></cewolf:data>
 <cewolf:chartpostprocessor id="actvTxnCntDatasetProducer"/>
</cewolf:chart>
<cewolf:img chartid="actvTxnCntChart" renderer="/cewolf" width="480" height="300">
 <cewolf:map linkgeneratorid="actvTxnCntDatasetProducer" tooltipgeneratorid="actvTxnCntDatasetProducer"/>
</cewolf:img>
<h3>Elapsed time (s)</h3>
<cewolf:chart id="actvTxnElpTmChart" type="stackedverticalbar3d" xaxislabel="" yaxislabel="" showlegend="true">
 <cewolf:data><cewolf:producer id="actvTxnElpTmDatasetProducer">
  <cewolf:param name="chartMap" value="${ACTVTXN_ELPTM_CHART}"/><cewolf:param name="chartMode" value="${ACTVTXN_CHART_MODE}"/>
 </cewolf:producer></cewolf:data>
 <cewolf:chartpostprocessor id="actvTxnElpTmDatasetProducer"/>
</cewolf:chart>
<cewolf:img chartid="actvTxnElpTmChart" renderer="/cewolf" width="480" height="300">
 <cewolf:map linkgeneratorid="actvTxnElpTmDatasetProducer" tooltipgeneratorid="actvTxnElpTmDatasetProducer"/>
</cewolf:img>
</c:if>
<p>lasttick: <c:out value="${lasttick}"/></p>
<p>error: <c:out value="${error}"/></p>
<p>actvchartjson: <c:out value="${actvchartjson}"/></p>
<p>actvchartvalues: <c:out value="${actvchartvalues}"/></p>
<p>wfschartjson: <c:out value="${wfschartjson}"/></p>
</body></html>
