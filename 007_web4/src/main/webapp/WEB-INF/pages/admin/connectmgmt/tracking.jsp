<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Connect - Tracking"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/connectmgmt/tracking" of connectMgrController.trackingView --%>
<p>startdate: <c:out value="${startdate}"/></p>
<p>enddate: <c:out value="${enddate}"/></p>
<p>trackingField: <c:out value="${trackingField}"/></p>
<p>trackingMessageFilter: <c:out value="${trackingMessageFilter}"/></p>
<p>id: <c:out value="${id}"/></p>
<p>BG_TIMESTAMP: <c:out value="${BG_TIMESTAMP}"/></p>
<p>SITEID: <c:out value="${SITEID}"/></p>
<p>gridObject: <c:out value="${gridObject}"/></p>
<h3>columnNames</h3>
<ul><c:forEach var="row" items="${columnNames}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>name: <c:out value="${name}"/></p>
<p>index: <c:out value="${index}"/></p>
<p>align: <c:out value="${align}"/></p>
<p>width: <c:out value="${width}"/></p>
<p>sorttype: <c:out value="${sorttype}"/></p>
<p>datefmt: <c:out value="${datefmt}"/></p>
<p>formatter: <c:out value="${formatter}"/></p>
<p>formatoptions: <c:out value="${formatoptions}"/></p>
<p>key: <c:out value="${key}"/></p>
<p>hidden: <c:out value="${hidden}"/></p>
<p>columnModel: <c:out value="${columnModel}"/></p>
</body></html>
