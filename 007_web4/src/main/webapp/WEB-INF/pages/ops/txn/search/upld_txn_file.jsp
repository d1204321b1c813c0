<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - Upload transaction file"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/upld_txn_file" of the controllers --%>
<p>No data for this page.</p>
</body></html>
