<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - Reproc transaction"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/reproc_txn" of the controllers --%>
<p>No data for this page.</p>
</body></html>
