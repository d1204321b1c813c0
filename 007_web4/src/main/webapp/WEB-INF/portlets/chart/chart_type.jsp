<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="portlet" uri="http://java.sun.com/portlet" %>
<%-- View "chart/chart_type" of ChartSaveController, the chart wizard's page 0 (_page): the chart's type, position
     and effect. The form posts to the portlet's action "chartadd" (ChartSaveController); _target1 goes on to page 1. --%>
<spring:hasBindErrors name="chart"><ul class="errors"><c:forEach var="e" items="${errors.fieldErrors}">
 <li><c:out value="${e.field}: ${e.defaultMessage}"/></li></c:forEach></ul></spring:hasBindErrors>
<form method="post" action="<portlet:actionURL><portlet:param name="action" value="chartadd"/></portlet:actionURL>">
 <input type="hidden" name="_page" value="0"/>
 <table>
  <tr><td>chartType</td><td><c:forEach var="v" items="${chart.types}"><label><input type="radio" name="chartType" value="${v}"<c:if test="${v == chart.chartType}"> checked</c:if>/><c:out value="${v}"/></label> </c:forEach></td></tr>
  <tr><td>chartPosition</td><td><c:forEach var="v" items="${chart.positions}"><label><input type="radio" name="chartPosition" value="${v}"<c:if test="${v == chart.chartPosition}"> checked</c:if>/><c:out value="${v}"/></label> </c:forEach></td></tr>
  <tr><td>chartEffect</td><td><c:forEach var="v" items="${chart.effects}"><label><input type="radio" name="chartEffect" value="${v}"<c:if test="${v == chart.chartEffect}"> checked</c:if>/><c:out value="${v}"/></label> </c:forEach></td></tr>
 </table>
 <input type="submit" name="_target1" value="Next"/>
</form>
