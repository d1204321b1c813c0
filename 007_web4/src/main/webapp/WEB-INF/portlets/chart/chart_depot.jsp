<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="portlet" uri="http://java.sun.com/portlet" %>
<%-- View "chart/chart_depot" of ChartSaveController, the chart wizard's page 1 (_page): the data depot to chart,
     from the user's account's depots (DATA_DEPOTS). _target0 goes back, _target2 on to page 2. --%>
<spring:hasBindErrors name="chart"><ul class="errors"><c:forEach var="e" items="${errors.fieldErrors}">
 <li><c:out value="${e.field}: ${e.defaultMessage}"/></li></c:forEach></ul></spring:hasBindErrors>
<form method="post" action="<portlet:actionURL><portlet:param name="action" value="chartadd"/></portlet:actionURL>">
 <input type="hidden" name="_page" value="1"/>
 <table>
  <tr><td>chartCriteriaKey.depotAccNm</td><td><input type="text" name="chartCriteriaKey.depotAccNm" value="<c:out value='${chart.chartCriteriaKey.depotAccNm}'/>"/></td></tr>
  <tr><td>chartCriteriaKey.depotNm</td><td><input type="text" name="chartCriteriaKey.depotNm" value="<c:out value='${chart.chartCriteriaKey.depotNm}'/>"/></td></tr>
 </table>
 <h3>DATA_DEPOTS (account/depot)</h3>
 <ul><c:forEach var="d" items="${DATA_DEPOTS}"><li><c:out value="${d.accountName}/${d.name}"/></li></c:forEach></ul>
 <input type="submit" name="_target0" value="Back"/> <input type="submit" name="_target2" value="Next"/>
</form>
