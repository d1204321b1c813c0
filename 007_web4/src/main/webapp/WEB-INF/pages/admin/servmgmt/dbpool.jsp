<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Dbpool"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/dbpool" of serverMgrController.getDBPoolProperties --%>
<%-- a row's reload link: ServerMgrController.getDBPoolProperties closes that pool (reloadDSName), its next connection opens it anew --%>
<script>function reloadProps(token) { location.href = '<c:url value="/bridgegate/admin/servmgmt/dbpool"/>?reloadDSName=' + encodeURIComponent(token); }</script>
<h3>DBPOOLPROPERTIESLIST</h3>
<display:table name="${DBPOOLPROPERTIESLIST}" id="row" decorator="com.norsalor.bridgegate.web4.util.SrvrDBPoolPropertiesListDecorator" class="list">
 <display:column property="server" title="server"/><display:column property="dataSourceName" title="dataSourceName"/>
 <display:column property="jdbcUrl" title="jdbcUrl"/><display:column property="user" title="user"/>
 <display:column property="minPoolSize" title="minPoolSize"/><display:column property="maxPoolSize" title="maxPoolSize"/>
 <display:column property="details" title="details"/><display:column property="action" title="action"/></display:table>
</body></html>
