<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - View transaction file"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/view_txn_file" of txnMgrController.viewTxnFile --%>
<p>No data for this page.</p>
</body></html>
