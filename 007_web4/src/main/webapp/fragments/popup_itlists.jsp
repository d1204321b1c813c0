<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ page import="java.net.URLDecoder,java.util.Arrays" %><%--
 A list in a popup, from the lists' detail links (popWindowCntrd, popWindowCntrdWide). field names the list. For
 adapterParms, value is the workflow keys and the calendars of a schedule ("k1~k2CALENDAR_VALUEcal1~cal2"); for the
 others (pdcProperties, dbPoolProperties, ruleProperties, msgProperties) it is the list's title, "~", then its
 "NAME = VALUE<br>" lines, URL-encoded once more than the query string ("%" sent as "%25"). --%>
<%
	String field = request.getParameter("field") == null ? "" : request.getParameter("field");
	String value = request.getParameter("value") == null ? "" : request.getParameter("value");
	if ("adapterParms".equals(field)) {
		String[] parts = value.split("CALENDAR_VALUE", 2);
		request.setAttribute("workflows", Arrays.asList(parts[0].split("~")));
		request.setAttribute("calendars", parts.length > 1 ? Arrays.asList(parts[1].split("~")) : Arrays.asList());
	} else {
		int t = value.indexOf('~');
		request.setAttribute("title", t < 0 ? "" : value.substring(0, t));
		String list = URLDecoder.decode(value.substring(t + 1).replace("+", "%2B"), "UTF-8");
		request.setAttribute("lines", Arrays.asList(list.split("<br>")));
	}
%>
<!DOCTYPE html>
<html><head><title><c:out value="${empty title ? param.field : title}"/></title>
<%@ include file="popup_include.jsp" %></head><body>
<h3><c:out value="${empty title ? param.field : title}"/></h3>
<c:choose>
<c:when test="${param.field == 'adapterParms'}">
<table border="1"><tr><th>Workflows</th><th>Calendars</th></tr>
<tr><td><c:forEach var="w" items="${workflows}"><c:out value="${w}"/><br></c:forEach></td>
<td><c:forEach var="k" items="${calendars}"><c:out value="${k}"/><br></c:forEach></td></tr></table>
</c:when>
<c:otherwise>
<table border="1"><c:forEach var="line" items="${lines}"><c:if test="${not empty fn:trim(line)}">
<tr><td><c:out value="${fn:trim(fn:substringBefore(line, ' = '))}"/></td><td><c:out value="${fn:contains(line, ' = ') ? fn:substringAfter(line, ' = ') : line}"/></td></tr></c:if></c:forEach></table>
</c:otherwise>
</c:choose>
<p><a href="javascript:window.close()">Close</a></p>
</body></html>
