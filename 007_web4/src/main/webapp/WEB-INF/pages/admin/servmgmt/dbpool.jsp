<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Dbpool"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/dbpool" of serverMgrController.getDBPoolProperties --%>
<h3>DBPOOLPROPERTIESLIST</h3>
<ul><c:forEach var="row" items="${DBPOOLPROPERTIESLIST}"><li><c:out value="${row}"/></li></c:forEach></ul>
</body></html>
