<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - List queues"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/list_queues" of queueMgrController.listQueues --%>
<p>queOption: <c:out value="${model['queOption']}"/></p>
<h3>accounts</h3>
<table border="1"><tr><th>accountName</th><th>accountCompanyName</th><th>accountId</th><th>accountAddressId</th><th>accountAdminUserId</th><th>accountFeePlanId</th></tr>
<c:forEach var="row" items="${model['accounts']}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.accountCompanyName}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.accountAddressId}"/></td><td><c:out value="${row.accountAdminUserId}"/></td><td><c:out value="${row.accountFeePlanId}"/></td></tr></c:forEach></table>
<c:if test="${not empty model['SCHEDULE_MODEL']}"><h3>SCHEDULE_MODEL: <c:out value="${model['SCHEDULE_NAME']}"/></h3>
<display:table name="${model['SCHEDULE_MODEL']}" decorator="com.norsalor.bridgegate.web4.util.SchedQueDecorator" class="list"/></c:if>
</body></html>
