<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Charts - Home"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/charts/home" of dashboardMgrController.connectDashboard --%>
<p>dashActive: <c:out value="${dashActive}"/></p>
</body></html>
