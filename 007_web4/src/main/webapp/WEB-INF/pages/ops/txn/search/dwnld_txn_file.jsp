<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - Download transaction file"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/dwnld_txn_file" of txnMgrController.dwnldTxnFile --%>
<p>No data for this page.</p>
</body></html>
