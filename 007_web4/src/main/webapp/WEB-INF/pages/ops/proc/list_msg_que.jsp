<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - List message queue"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/list_msg_que" of bGServicesFormMgrController.editMsgQue bGServicesFormMgrController.listMsgQue bGServicesFormMgrController.newMsgQue --%>
<p>QID: <c:out value="${QID}"/></p>
<p>AID: <c:out value="${AID}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
</body></html>
