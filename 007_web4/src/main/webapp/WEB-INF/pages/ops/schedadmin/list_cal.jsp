<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - List calendar"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/list_cal" of scheduleMgrController.listCals --%>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<h3>CALENDARS</h3>
<display:table name="${CALENDARS}" id="row" decorator="com.norsalor.bridgegate.web4.util.ScheduleDecorator" class="list">
 <display:column property="calNameLink" title="calendarName"/><display:column property="accountName" title="accountName" escapeXml="true"/>
 <display:column property="calDesc" title="description"/><display:column property="infinite" title="infinite"/>
 <display:column property="calAction" title="action"/></display:table>
</body></html>
