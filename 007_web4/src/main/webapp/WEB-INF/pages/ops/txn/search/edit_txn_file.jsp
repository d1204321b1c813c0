<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - Edit transaction file"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/edit_txn_file" of txnMgrController.editTxnFile --%>
<p>No data for this page.</p>
</body></html>
