<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring rule edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam_rule_edit" of the controllers --%>
<p>No data for this page.</p>
</body></html>
