<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Tracking reports - Tracking report"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/treports/trackreport" of trackingReportsMgrController.trackingReportView --%>
<p>dashActive: <c:out value="${dashActive}"/></p>
</body></html>
