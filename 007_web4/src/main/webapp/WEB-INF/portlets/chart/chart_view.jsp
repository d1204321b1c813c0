<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="portlet" uri="http://java.sun.com/portlet" %>
<%-- View "chart/chart_view" of ChartViewController: the chart's metrics (chartMetrics: column 0 the count,
     1 the category, 2 the sub-category), its type and size, or its error message; a row opens its details (its URL is
     made with the portlet API: the param tag would leave out the empty sub-category of a chart that has none) --%>
<portlet:defineObjects/>
<c:if test="${not empty model.ERROR_MESSAGE}"><p class="problem"><c:out value="${model.ERROR_MESSAGE}"/></p></c:if>
<p>chartType: <c:out value="${model.chartType}"/> (<c:out value="${model.portletWidth}"/> x <c:out value="${model.portletHeight}"/>)</p>
<table border="1"><c:forEach var="row" items="${model.chartMetrics.dbRows}">
 <tr><c:forEach var="col" items="${row.columns}"><td><c:out value="${col.name}"/>=<c:out value="${col.untypeData}"/></td></c:forEach>
 <c:set var="detail" value="${renderResponse.createRenderURL()}"/>${detail.setParameter('action', 'chartdetail')}${detail.setParameter('selCategory', row.columns[1].untypeData += '')}${detail.setParameter('subCategory', row.columns[2].untypeData += '')}
 <td><a href="<c:out value='${detail}'/>">Details</a></td></tr></c:forEach>
</table>
<a href="<portlet:renderURL><portlet:param name="action" value="chartadd"/></portlet:renderURL>">Change the chart</a>
