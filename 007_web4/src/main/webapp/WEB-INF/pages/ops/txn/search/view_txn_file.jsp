<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - View transaction file"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/view_txn_file" of txnMgrController.viewTxnFile: the file it kept in the session (FILE, its lines
     joined by <br>), FILE_NAME and MESSAGE --%>
<c:set var="nl" value="
"/>
<p><a href="<c:url value='/bridgegate/ops/txn/dtl/view'><c:param name='TRANS_ID' value='${sessionScope.TRANS_ID}'/></c:url>">Transaction <c:out value="${sessionScope.TRANS_ID}"/></a></p>
<h3><c:out value="${sessionScope.FILE_NAME}"/></h3>
<p><c:out value="${sessionScope.MESSAGE}"/></p>
<pre><c:out value="${fn:replace(sessionScope.FILE, '<br>', nl)}"/></pre>
<p><a href="<c:url value='/bridgegate/ops/txn/dtl/edit'><c:param name='TRANS_ID' value='${sessionScope.TRANS_ID}'/><c:param name='FILE' value='${sessionScope.FILE_NAME}'/></c:url>">Edit</a></p>
</body></html>
