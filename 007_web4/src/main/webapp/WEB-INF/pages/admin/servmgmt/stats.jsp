<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Stats"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/stats" of aS2MgrController.statsView ftpMgrController.statsView serverMgrController.statsView --%>
<%-- the server lists of the tabs that the menu gives the user (FTP and AS2 only where bridgegate.xml turns them on) --%>
<p><c:forEach var="t" items="as2stats:As2stats,clstr:Cluster,ftpstats:Ftpstats"><c:set var="u" value="/bridgegate/admin/servmgmt/${fn:substringBefore(t, ':')}"/><c:forEach var="m" items="${sessionScope.MNU_TAB_GROUP}"><c:if test="${m.value[0] == u}">
 <a href="<c:url value='${u}/list'/>"><c:out value="${fn:substringAfter(t, ':')}"/> list</a> |</c:if></c:forEach></c:forEach></p>
<p>CLUSTER_BIND_WARNING: <c:out value="${CLUSTER_BIND_WARNING}"/></p>
<p>SHOW_ALL: <c:out value="${SHOW_ALL}"/></p>
<p>SHOW_ACTION: <c:out value="${SHOW_ACTION}"/></p>
<p>SHOW_VIEW: <c:out value="${SHOW_VIEW}"/></p>
<p>SHOW_CONFIGURE: <c:out value="${SHOW_CONFIGURE}"/></p>
<p>USER_RIGHTS: <c:out value="${USER_RIGHTS}"/></p>
<p>refreshrate: <c:out value="${refreshrate}"/></p>
</body></html>
