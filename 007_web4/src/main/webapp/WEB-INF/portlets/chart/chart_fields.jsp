<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="portlet" uri="http://java.sun.com/portlet" %>
<%-- View "chart/chart_fields" of ChartSaveController, the chart wizard's page 2 (_page): the depot's fields
     (DD_FIELDS) to count and group by, and the restrictions. _target1 goes back, _finish saves the chart. --%>
<spring:hasBindErrors name="chart"><ul class="errors"><c:forEach var="e" items="${errors.fieldErrors}">
 <li><c:out value="${e.field}: ${e.defaultMessage}"/></li></c:forEach></ul></spring:hasBindErrors>
<c:set var="key" value="${chart.chartCriteriaKey}"/>
<form method="post" action="<portlet:actionURL><portlet:param name="action" value="chartadd"/></portlet:actionURL>">
 <input type="hidden" name="_page" value="2"/>
 <table>
  <c:forEach var="f" items="count,countMD,category,catMD,catDType,catPattern,subCategory,subCatMD,subCatDType,subCatPattern,txnStatus,dateRestriction,dateRestrictionDisabled">
  <tr><td>chartCriteriaKey.${f}</td><td><input type="text" name="chartCriteriaKey.${f}" value="<c:out value='${key[f]}'/>"/></td></tr></c:forEach>
  <c:forEach var="r" items="${key.chartRestricts}" varStatus="s"><c:set var="p" value="chartCriteriaKey.chartRestricts[${s.index}]"/>
  <tr><td>${p}</td><td>field <input type="text" name="${p}.field" value="<c:out value='${r.field}'/>"/>
   filter (<c:out value="${fn:join(r.intFilterOpts, ', ')}; ${fn:join(r.strFilterOpts, ', ')}"/>) <input type="text" name="${p}.filter" value="<c:out value='${r.filter}'/>"/>
   dataType <input type="text" name="${p}.dataType" value="<c:out value='${r.dataType}'/>"/>
   advRestrictFld1 <input type="text" name="${p}.advRestrictFld1" value="<c:out value='${r.advRestrictFld1}'/>"/>
   advRestrictFld2 <input type="text" name="${p}.advRestrictFld2" value="<c:out value='${r.advRestrictFld2}'/>"/></td></tr></c:forEach>
 </table>
 <h3>DD_FIELDS (field: data type)</h3>
 <ul><c:forEach var="d" items="${DD_FIELDS}"><li><c:out value="${d.fieldName}: ${d.dataType}"/></li></c:forEach></ul>
 <input type="submit" name="_target1" value="Back"/> <input type="submit" name="_finish" value="Finish"/>
</form>
