<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Restore"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/restore" of serverMgrController.addControlTblProps serverMgrController.getRefreshRateInfo serverMgrController.restoreView --%>
<p>SHOW_PENDING_UI: <c:out value="${SHOW_PENDING_UI}"/></p>
<%-- ServerMgrController.restoreView: restores the files checked (restoreIds), or all listed (selectall, restoreList) --%>
<form method="post" action="<c:url value='/bridgegate/admin/servmgmt/restoretranhistory'/>">
<input type="hidden" name="dontRestore" value="false"/><input type="hidden" name="restoreList" value="<c:out value='${restoreIdsList}'/>"/>
<p>File name contains <input type="text" name="fileNameContains" value="<c:out value='${param.fileNameContains}'/>"/>
 <label><input type="checkbox" name="selectall"/> All listed</label> <input type="submit" value="Restore"/></p>
<h3>RESTORE_TRANSACTION_HISTORY</h3>
<display:table name="${RESTORE_TRANSACTION_HISTORY}" id="row" decorator="com.norsalor.bridgegate.web4.util.RestoreDecorator" class="list">
 <display:column property="checkbox" title="select"/><display:column property="fileName" title="fileName"/>
 <display:column property="fileDate" title="fileDate"/><display:column property="fileLocation" title="fileLocation"/>
 <display:column property="status" title="status"/><display:column property="details" title="details"/></display:table>
</form>
<h3>RESTORE_INPROGRESS_TRANSACTIONS</h3>
<display:table name="${RESTORE_INPROGRESS_TRANSACTIONS}" id="row" decorator="com.norsalor.bridgegate.web4.util.RestoreDecorator" class="list">
 <display:column property="checkbox" title="select"/><display:column property="fileName" title="fileName"/>
 <display:column property="fileDate" title="fileDate"/><display:column property="fileLocation" title="fileLocation"/>
 <display:column property="status" title="status"/><display:column property="details" title="details"/></display:table>
<p>HIDE_ACTIVE: <c:out value="${HIDE_ACTIVE}"/></p>
<p>restoreIdsList: <c:out value="${restoreIdsList}"/></p>
<p>SELECT_ALL: <c:out value="${SELECT_ALL}"/></p>
<p>ERROR_MSG: <c:out value="${ERROR_MSG}"/></p>
<p>connmon_refreshrate: <c:out value="${connmon_refreshrate}"/></p>
<p>refreshrate: <c:out value="${refreshrate}"/></p>
</body></html>
