<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ page import="com.norsalor.bridgegate.db.BridgegatePersister" %><%--
 Resolving a BAM event (the Resolve link of the event list, BamDecorator): paramString is the event's id, "~~", then
 the language and the country. Shows the event and posts its resolution note to the dashboard's resolve action
 (BamMgrController.bamResolveView: EVENT_ID and resolvenote). --%>
<%
	String paramString = request.getParameter("paramString") == null ? "" : request.getParameter("paramString");
	String eventId = paramString.split("~~", 2)[0];
	request.setAttribute("eventId", eventId);
	if (eventId.matches("[0-9]+")) {
		try {
			request.setAttribute("event", BridgegatePersister.getInstance().getBamEventById(Integer.parseInt(eventId)));
		} catch (Exception e) {
			request.setAttribute("error", e.getMessage());
		}
	}
%>
<!DOCTYPE html>
<html><head><title>Resolve event <c:out value="${eventId}"/></title>
<%@ include file="popup_include.jsp" %></head><body>
<h3>Resolve event <c:out value="${eventId}"/></h3>
<c:if test="${not empty error}"><p class="problem"><c:out value="${error}"/></p></c:if>
<c:if test="${not empty event}">
<table border="1">
 <tr><th>Rule</th><td><c:out value="${event.ruleName}"/></td></tr>
 <tr><th>Time</th><td><c:out value="${event.eventTime}"/></td></tr>
 <tr><th>Status</th><td><c:out value="${event.status}"/></td></tr>
 <tr><th>Details</th><td><c:out value="${event.details}"/></td></tr>
</table>
</c:if>
<form method="post" action="<c:url value='/bridgegate/dashboard/bam/notif/resolve'/>">
<input type="hidden" name="EVENT_ID" value="<c:out value='${eventId}'/>"/>
<p>Note<br><textarea name="resolvenote" rows="4" cols="50"></textarea></p>
<input type="submit" value="Resolve"/> <a href="javascript:window.close()">Close</a>
</form>
</body></html>
