<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - trading partners"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/tp" of serverMgrController.tpSubmit serverMgrController.tpView --%>
<h3>TRADE_PARTNER_KEYS</h3>
<table border="1"><tr><th>accountName</th><th>accountId</th><th>tradingPartnerId</th><th>accountFieldId</th><th>searchable</th><th>unique</th></tr>
<c:forEach var="row" items="${TRADE_PARTNER_KEYS}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.tradingPartnerId}"/></td><td><c:out value="${row.accountFieldId}"/></td><td><c:out value="${row.searchable}"/></td><td><c:out value="${row.unique}"/></td></tr></c:forEach></table>
<h3>TRADE_PARTNER_VALS</h3>
<table border="1"><tr><th>accountName</th><th>accountId</th><th>tradingPartnerId</th><th>accountFieldId</th><th>searchable</th><th>unique</th></tr>
<c:forEach var="row" items="${TRADE_PARTNER_VALS}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.tradingPartnerId}"/></td><td><c:out value="${row.accountFieldId}"/></td><td><c:out value="${row.searchable}"/></td><td><c:out value="${row.unique}"/></td></tr></c:forEach></table>
<h3>TRADE_PARTNER</h3>
<ul><c:forEach var="row" items="${TRADE_PARTNER}"><li><c:out value="${row}"/></li></c:forEach></ul>
<h3>accTradingPartners</h3>
<ul><c:forEach var="row" items="${accTradingPartners}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>selectedtab: <c:out value="${selectedtab}"/></p>
<p>selecteditem: <c:out value="${selecteditem}"/></p>
<p>actionMode: <c:out value="${actionMode}"/></p>
<p>selectedOption: <c:out value="${selectedOption}"/></p>
</body></html>
