<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Reports - Home"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/reports/hom3" of reportsMgrController.reportsView --%>
<p>dashActive: <c:out value="${dashActive}"/></p>
</body></html>
