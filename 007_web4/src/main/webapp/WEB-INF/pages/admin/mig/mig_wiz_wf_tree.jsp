<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Migration wizard workflow tree"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/mig_wiz_wf_tree" of migrationMgrController.wzStep2 --%>
<p>MODE: <c:out value="${MODE}"/></p>
<c:set var="next" value="/bridgegate/admin/mig/wiz/step3"/><c:set var="m" value="${command}"/><%@ include file="wiz_ids.jspf" %>
</body></html>
