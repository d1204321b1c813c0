<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Migration wizard trading partner tree"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/mig_wiz_t_p_tree" of migrationMgrController.wzStep5 --%>
<h3>TP_LBL</h3>
<display:table name="${TP_LBL}" id="row" decorator="com.norsalor.bridgegate.web4.util.TradingPartnerDecorator" class="list">
 <display:column property="checkbox" title="select"/><display:column property="name" title="name" escapeXml="true"/></display:table>
<p>loadTpSelectAll: <c:out value="${loadTpSelectAll}"/></p>
<p>SELECT_ALL: <c:out value="${SELECT_ALL}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
<c:set var="next" value="/bridgegate/admin/mig/wiz/step6"/><c:set var="m" value="${command}"/><%@ include file="wiz_ids.jspf" %>
</body></html>
