<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Ftp tab"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/ftp_tab" of ftpMgrController.ftpTabView ftpMgrController.statsView --%>
<p><a href="<c:url value='/bridgegate/admin/servmgmt/ftpstats/list'/>">Ftpstats list</a></p>
<p>refreshrate: <c:out value="${refreshrate}"/></p>
</body></html>
