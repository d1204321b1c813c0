<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Migration wizard opt"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/mig_wiz_opt" of migrationMgrController.wzStep0. The wizard keeps its MigrationModel in the
     session (_command), which the steps read: made here when the session has none --%>
<jsp:useBean id="_command" class="com.norsalor.bridgegate.web4.migrate.models.MigrationModel" scope="session"/>
<p>MODE: <c:out value="${MODE}"/></p>
<%-- wzStep0 records the options when MODE is WIZ1; the login step comes next --%>
<form method="post" action="<c:url value='/bridgegate/admin/mig/wiz/step0'/>">
<input type="hidden" name="MODE" value="WIZ1"/>
<table>
<c:forEach var="o" items="migTemplates,migCharMaps,migDataConns,migDepots,migWfs,migScheds,migCals,migTradingPartners,migAccountKeys,migSelectAll,overWrite">
 <tr><td><c:out value="${o}"/></td><td><input type="checkbox" name="${o}" value="true" ${_command[o] ? 'checked="checked"' : ''}/></td></tr></c:forEach>
</table>
<input type="submit" value="Save"/>
</form>
<p><a href="<c:url value='/bridgegate/admin/mig/wiz/step1'/>">Next</a></p>
</body></html>
