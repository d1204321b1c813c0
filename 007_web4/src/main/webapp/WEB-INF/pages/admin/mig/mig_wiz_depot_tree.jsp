<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Migration wizard depot tree"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/mig_wiz_depot_tree" of migrationMgrController.wzStep4 --%>
<p>MODE: <c:out value="${MODE}"/></p>
<c:set var="next" value="/bridgegate/admin/mig/wiz/step5"/><c:set var="m" value="${command}"/><%@ include file="wiz_ids.jspf" %>
</body></html>
