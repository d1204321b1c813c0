<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Migration wizard account key tree"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/mig_wiz_a_k_tree" of migrationMgrController.wzStep6 --%>
<h3>AK_LBL</h3>
<display:table name="${AK_LBL}" id="row" decorator="com.norsalor.bridgegate.web4.util.AccountKeyValueDecorator" class="list">
 <display:column property="checkbox" title="select"/><display:column property="accountKey" title="accountKey" escapeXml="true"/>
 <display:column property="accountValue" title="accountValue" escapeXml="true"/></display:table>
<p>loadAkSelectAll: <c:out value="${loadAkSelectAll}"/></p>
<p>SELECT_ALL: <c:out value="${SELECT_ALL}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
<c:set var="next" value="/bridgegate/admin/mig/wiz/report"/><c:set var="m" value="${command}"/><%@ include file="wiz_ids.jspf" %>
</body></html>
