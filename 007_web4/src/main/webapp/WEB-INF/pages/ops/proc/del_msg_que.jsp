<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Del message queue"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/del_msg_que" of bGServicesMgrController.delMsgQue --%>
<p>QID: <c:out value="${QID}"/></p>
<p>AID: <c:out value="${AID}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
</body></html>
