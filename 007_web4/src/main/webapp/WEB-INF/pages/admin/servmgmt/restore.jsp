<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Restore"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/restore" of serverMgrController.addControlTblProps serverMgrController.getRefreshRateInfo serverMgrController.restoreView --%>
<p>SHOW_PENDING_UI: <c:out value="${SHOW_PENDING_UI}"/></p>
<h3>RESTORE_TRANSACTION_HISTORY</h3>
<table border="1"><tr><th>fileName</th><th>id</th><th>status</th><th>fileDate</th><th>transactionDate</th><th>fileLocation</th></tr>
<c:forEach var="row" items="${RESTORE_TRANSACTION_HISTORY}"><tr><td><c:out value="${row.fileName}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.status}"/></td><td><c:out value="${row.fileDate}"/></td><td><c:out value="${row.transactionDate}"/></td><td><c:out value="${row.fileLocation}"/></td></tr></c:forEach></table>
<h3>RESTORE_INPROGRESS_TRANSACTIONS</h3>
<table border="1"><tr><th>fileName</th><th>id</th><th>status</th><th>fileDate</th><th>transactionDate</th><th>fileLocation</th></tr>
<c:forEach var="row" items="${RESTORE_INPROGRESS_TRANSACTIONS}"><tr><td><c:out value="${row.fileName}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.status}"/></td><td><c:out value="${row.fileDate}"/></td><td><c:out value="${row.transactionDate}"/></td><td><c:out value="${row.fileLocation}"/></td></tr></c:forEach></table>
<p>HIDE_ACTIVE: <c:out value="${HIDE_ACTIVE}"/></p>
<p>restoreIdsList: <c:out value="${restoreIdsList}"/></p>
<p>SELECT_ALL: <c:out value="${SELECT_ALL}"/></p>
<p>ERROR_MSG: <c:out value="${ERROR_MSG}"/></p>
<p>connmon_refreshrate: <c:out value="${connmon_refreshrate}"/></p>
<p>refreshrate: <c:out value="${refreshrate}"/></p>
</body></html>
