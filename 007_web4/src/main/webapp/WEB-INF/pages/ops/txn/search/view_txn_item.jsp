<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - View transaction item"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/view_txn_item" of txnMgrController.viewTxnItem, reprocTxn, upldTxnFile: the item kept in the session
     (WORKFLOW_ITEM_MODEL); a get data item's inbound data is archived as TRANS_ID.ACCOUNT.WORKFLOW.ITEM.0.INBOUND.DAT (Transporter),
     shown by dtl/file and edited by dtl/edit; WORKFLOW_FILE_HISTORY lists the edited copies --%>
<c:set var="item" value="${sessionScope.WORKFLOW_ITEM_MODEL}"/>
<c:set var="txnId" value="${sessionScope.TRANS_ID}"/>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p><a href="<c:url value='/bridgegate/ops/txn/dtl/view'><c:param name='TRANS_ID' value='${txnId}'/></c:url>">Transaction <c:out value="${txnId}"/></a> (<c:out value="${WORKFLOW_.name}"/>)</p>
<h3>item <c:out value="${item.id}"/> <c:out value="${item.name}"/></h3>
<table border="1"><tr><th>action</th><td><c:out value="${item.action}"/></td></tr><tr><th>status</th><td><c:out value="${item.status}"/></td></tr></table>
<c:if test="${item.action == 'GET_DATA'}"><c:set var="file" value="${txnId}.${item.accountName}.${WORKFLOW_.name}.${item.id}.0.INBOUND.DAT"/>
<p>data: <c:out value="${file}"/>
 <a href="<c:url value='/bridgegate/ops/txn/dtl/file'><c:param name='TRANS_ID' value='${txnId}'/><c:param name='FILE' value='${file}'/></c:url>">View</a>
 <a href="<c:url value='/bridgegate/ops/txn/dtl/edit'><c:param name='TRANS_ID' value='${txnId}'/><c:param name='FILE' value='${file}'/></c:url>">Edit</a></p></c:if>
<h3>WORKFLOW_FILE_HISTORY</h3>
<table border="1"><tr><th>file</th><th>user</th><th>date</th></tr>
<c:forEach var="f" items="${sessionScope.WORKFLOW_FILE_HISTORY}"><tr><td><c:out value="${f.FILE_PATH}"/></td><td><c:out value="${f.USER_NAME}"/></td><td><c:out value="${f.DISPLAY_Date}"/></td></tr></c:forEach></table>
<p>showPopUp: <c:out value="${showPopUp}"/></p>
</body></html>
