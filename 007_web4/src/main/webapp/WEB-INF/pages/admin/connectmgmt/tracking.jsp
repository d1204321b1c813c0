<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Connect - Tracking"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/connectmgmt/tracking" of connectMgrController.trackingView --%>
<p>SITEID: <c:out value="${SITEID}"/></p>
<p>gridObject: <c:out value="${gridObject}"/></p>
<h3>columnNames</h3>
<ul><c:forEach var="row" items="${columnNames}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>columnModel: <c:out value="${columnModel}"/></p>
</body></html>
