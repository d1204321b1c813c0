<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Migration wizard schedule tree"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/mig_wiz_sched_tree" of migrationMgrController.wzStep3 --%>
<p>MODE: <c:out value="${MODE}"/></p>
<c:set var="next" value="/bridgegate/admin/mig/wiz/step4"/><c:set var="m" value="${command}"/><%@ include file="wiz_ids.jspf" %>
</body></html>
