<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - Edit transaction file"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/edit_txn_file" of txnMgrController.editTxnFile: the archived file it kept in the session (FILE, FILE_NAME);
     the form saves it (MODE=MODIFYFILE, file), keeping the old one as a .bk copy --%>
<p><a href="<c:url value='/bridgegate/ops/txn/dtl/view'><c:param name='TRANS_ID' value='${sessionScope.TRANS_ID}'/></c:url>">Transaction <c:out value="${sessionScope.TRANS_ID}"/></a></p>
<h3><c:out value="${sessionScope.FILE_NAME}"/></h3>
<form method="post" action="<c:url value='/bridgegate/ops/txn/dtl/edit'/>"><input type="hidden" name="MODE" value="MODIFYFILE"/>
<textarea name="file" rows="20" cols="100"><c:out value="${sessionScope.FILE}"/></textarea><br/>
<input type="submit" value="Save"/></form>
</body></html>
