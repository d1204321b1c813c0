<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - Scheduler"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/scheduler" of scheduleMgrController.getSchedulerStatus --%>
<p>SCHEDULER: <c:out value="${SCHEDULER}"/></p>
</body></html>
