<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Authentication services"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/authsvc" of authMgrController.listAuthSvcs --%>
<h3>AUTH_SERVICES</h3>
<p><a href="/bridgegate/admin/usracc/authsvc/new">New</a></p>
<display:table name="${AUTH_SERVICES}" id="row" decorator="com.norsalor.bridgegate.web4.util.AuthSvcDecorator" class="list">
 <display:column property="name" title="name" escapeXml="true"/><display:column property="type" title="type"/>
 <display:column property="usersCount" title="usersCount"/><display:column property="action" title="action"/></display:table>
</body></html>
