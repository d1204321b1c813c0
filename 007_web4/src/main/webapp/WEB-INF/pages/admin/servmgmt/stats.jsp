<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Stats"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/stats" of aS2MgrController.statsView ftpMgrController.statsView serverMgrController.statsView --%>
<p><a href="<c:url value='/bridgegate/admin/servmgmt/as2stats/list'/>">As2stats list</a> | <a href="<c:url value='/bridgegate/admin/servmgmt/clstr/list'/>">Cluster list</a> | <a href="<c:url value='/bridgegate/admin/servmgmt/ftpstats/list'/>">Ftpstats list</a></p>
<p>CLUSTER_BIND_WARNING: <c:out value="${CLUSTER_BIND_WARNING}"/></p>
<p>SHOW_ALL: <c:out value="${SHOW_ALL}"/></p>
<p>SHOW_ACTION: <c:out value="${SHOW_ACTION}"/></p>
<p>SHOW_VIEW: <c:out value="${SHOW_VIEW}"/></p>
<p>SHOW_CONFIGURE: <c:out value="${SHOW_CONFIGURE}"/></p>
<p>USER_RIGHTS: <c:out value="${USER_RIGHTS}"/></p>
<p>refreshrate: <c:out value="${refreshrate}"/></p>
</body></html>
