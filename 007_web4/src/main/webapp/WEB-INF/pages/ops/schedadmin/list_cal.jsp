<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - List calendar"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/list_cal" of scheduleMgrController.listCals --%>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<h3>CALENDARS</h3>
<table border="1"><tr><th>accountName</th><th>calendarName</th><th>description</th><th>infinite</th></tr>
<c:forEach var="row" items="${CALENDARS}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.calendarName}"/></td><td><c:out value="${row.description}"/></td><td><c:out value="${row.infinite}"/></td></tr></c:forEach></table>
</body></html>
