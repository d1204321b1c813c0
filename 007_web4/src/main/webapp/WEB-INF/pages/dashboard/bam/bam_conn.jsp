<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring conn"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam_conn" of bamMgrController.bamConnView --%>
<p>hideDupe: <c:out value="${hideDupe}"/></p>
<p>hideCompliant: <c:out value="${hideCompliant}"/></p>
<p>socketsExceedMaxStr: <c:out value="${socketsExceedMaxStr}"/></p>
<h3>bamAlertsRed</h3>
<table border="1"><tr><th>type</th><th>lastReceivedTime</th><th>status</th><th>statusDescr</th><th>statusDescrOverride</th><th>connectionCount</th></tr>
<c:forEach var="row" items="${bamAlertsRed}"><tr><td><c:out value="${row.type}"/></td><td><c:out value="${row.lastReceivedTime}"/></td><td><c:out value="${row.status}"/></td><td><c:out value="${row.statusDescr}"/></td><td><c:out value="${row.statusDescrOverride}"/></td><td><c:out value="${row.connectionCount}"/></td></tr></c:forEach></table>
<h3>bamAlertsYellow</h3>
<table border="1"><tr><th>type</th><th>lastReceivedTime</th><th>status</th><th>statusDescr</th><th>statusDescrOverride</th><th>connectionCount</th></tr>
<c:forEach var="row" items="${bamAlertsYellow}"><tr><td><c:out value="${row.type}"/></td><td><c:out value="${row.lastReceivedTime}"/></td><td><c:out value="${row.status}"/></td><td><c:out value="${row.statusDescr}"/></td><td><c:out value="${row.statusDescrOverride}"/></td><td><c:out value="${row.connectionCount}"/></td></tr></c:forEach></table>
<h3>bamAlertsGreen</h3>
<table border="1"><tr><th>type</th><th>lastReceivedTime</th><th>status</th><th>statusDescr</th><th>statusDescrOverride</th><th>connectionCount</th></tr>
<c:forEach var="row" items="${bamAlertsGreen}"><tr><td><c:out value="${row.type}"/></td><td><c:out value="${row.lastReceivedTime}"/></td><td><c:out value="${row.status}"/></td><td><c:out value="${row.statusDescr}"/></td><td><c:out value="${row.statusDescrOverride}"/></td><td><c:out value="${row.connectionCount}"/></td></tr></c:forEach></table>
<p>bamAlertsRedSize: <c:out value="${bamAlertsRedSize}"/></p>
<p>bamAlertsYellowSize: <c:out value="${bamAlertsYellowSize}"/></p>
<p>bamAlertsGreenSize: <c:out value="${bamAlertsGreenSize}"/></p>
<p>bamAlertsTotalSize: <c:out value="${bamAlertsTotalSize}"/></p>
</body></html>
