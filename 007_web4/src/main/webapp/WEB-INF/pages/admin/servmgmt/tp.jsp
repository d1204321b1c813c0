<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - trading partners"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/tp" of serverMgrController.tpSubmit serverMgrController.tpView --%>
<h3>TRADE_PARTNER_KEYS</h3>
<display:table name="${TRADE_PARTNER_KEYS}" id="row" decorator="com.norsalor.bridgegate.web4.util.TradingPartnerDecorator" class="list">
 <display:column property="tpiKeyAction" title="select"/><display:column property="tpiFieldKey" title="fieldKey"/>
 <display:column property="tpiSearchable" title="searchable"/><display:column property="tpiUnique" title="unique"/></display:table>
<h3>TRADE_PARTNER_VALS</h3>
<display:table name="${TRADE_PARTNER_VALS}" id="row" decorator="com.norsalor.bridgegate.web4.util.TradingPartnerDecorator" class="list">
 <display:column property="tpiFieldKey" title="fieldKey"/><display:column property="tpiFieldValue" title="fieldValue"/>
 <display:column property="tradingPartnerId" title="tradingPartnerId" escapeXml="true"/><display:column property="tpiSearchable" title="searchable"/>
 <display:column property="tpiUnique" title="unique"/></display:table>
<h3>TRADE_PARTNER</h3>
<display:table name="${TRADE_PARTNER}" id="row" decorator="com.norsalor.bridgegate.web4.util.TradingPartnerDecorator" class="list">
 <display:column property="action" title="select"/><display:column property="name" title="name"/></display:table>
<h3>accTradingPartners</h3>
<ul><c:forEach var="row" items="${accTradingPartners}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>selectedtab: <c:out value="${selectedtab}"/></p>
<p>selecteditem: <c:out value="${selecteditem}"/></p>
<p>actionMode: <c:out value="${actionMode}"/></p>
<p>selectedOption: <c:out value="${selectedOption}"/></p>
<%-- tpSubmit: mode createnewtp / createnewtpkey take usrInput (the new partner or key); the others act on selectedTp --%>
<form method="post" action="<c:url value='/bridgegate/admin/repomgmt/tpform/tpsubmit'/>">
 <select name="mode"><c:forEach var="m" items="createnewtp,createnewtpkey,renametp,copytp,deletetp,renametpkey,deletetpkey,getFieldsAndValuesForTp"><option><c:out value="${m}"/></option></c:forEach></select>
 usrInput <input type="text" name="usrInput"/> selectedTp <input type="text" name="selectedTp" value="<c:out value='${selecteditem}'/>"/> selectedTpKey <input type="text" name="selectedTpKey"/>
 <input type="submit" value="Submit"/>
</form>
</body></html>
