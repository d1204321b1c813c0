<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - User interactions list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/user_interactions_list" of serverMgrController.userInteractionsListView --%>
<c:set var="filters" value="${requestScope['javax.servlet.forward.query_string']}"/>
<p><a href="/bridgegate/admin/usracc/userinteractions?<c:out value='${filters}'/>">Filter</a></p>
<h3>userInteractions</h3>
<display:table name="${model['userInteractions']}" id="row" decorator="com.norsalor.bridgegate.web4.util.UserEventDecorator" class="list">
 <display:column property="sentDate" title="sentDate"/><display:column property="user" title="user"/>
 <display:column property="account" title="account"/><display:column property="type" title="type"/>
 <display:column property="description" title="description"/></display:table>
</body></html>
