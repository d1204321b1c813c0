<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="portlet" uri="http://java.sun.com/portlet" %>
<%-- View "chart/chart_details" of ChartDetailController: the data depot's rows behind the chosen category (METRIC_DETAILS) --%>
<table border="1"><c:forEach var="row" items="${model.METRIC_DETAILS.dbRows}" varStatus="s">
 <c:if test="${s.first}"><tr><c:forEach var="col" items="${row.columns}"><th><c:out value="${col.name}"/></th></c:forEach></tr></c:if>
 <tr><c:forEach var="col" items="${row.columns}"><td><c:out value="${col.untypeData}"/></td></c:forEach></tr></c:forEach>
</table>
<a href="<portlet:renderURL/>">Back to the chart</a>
