<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Restore"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/restore" of serverMgrController.addControlTblProps serverMgrController.getRefreshRateInfo serverMgrController.restoreView --%>
<p>SHOW_PENDING_UI: <c:out value="${SHOW_PENDING_UI}"/></p>
<h3>RESTORE_TRANSACTION_HISTORY</h3>
<display:table name="${RESTORE_TRANSACTION_HISTORY}" id="row" decorator="com.norsalor.bridgegate.web4.util.RestoreDecorator" class="list">
 <display:column property="checkbox" title="select"/><display:column property="fileName" title="fileName"/>
 <display:column property="fileDate" title="fileDate"/><display:column property="fileLocation" title="fileLocation"/>
 <display:column property="status" title="status"/><display:column property="details" title="details"/></display:table>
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
