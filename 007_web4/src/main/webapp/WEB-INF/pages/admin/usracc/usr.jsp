<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Users"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/usr" of groupMgrController.listUsers --%>
<h3>_user</h3>
<table border="1"><tr><th>userName</th><td><c:out value="${model['_user'].userName}"/></td></tr><tr><th>groupName</th><td><c:out value="${model['_user'].groupName}"/></td></tr><tr><th>selGroupName</th><td><c:out value="${model['_user'].selGroupName}"/></td></tr><tr><th>id</th><td><c:out value="${model['_user'].id}"/></td></tr><tr><th>defaultAccountId</th><td><c:out value="${model['_user'].defaultAccountId}"/></td></tr><tr><th>sinDefaultAccountId</th><td><c:out value="${model['_user'].sinDefaultAccountId}"/></td></tr><tr><th>groupId</th><td><c:out value="${model['_user'].groupId}"/></td></tr><tr><th>selectedId</th><td><c:out value="${model['_user'].selectedId}"/></td></tr></table>
<p>type: <c:out value="${model['type']}"/></p>
<h3>usrList</h3>
<display:table name="${model['usrList']}" id="row" decorator="com.norsalor.bridgegate.web4.util.UserDecorator" class="list">
 <display:column property="userName" title="userName"/><display:column property="rightsString" title="rights"/>
 <display:column property="groupName" title="groupName" escapeXml="true"/><display:column property="id" title="id"/>
 <display:column property="defaultAccountId" title="defaultAccountId"/></display:table>
<p>UID: <c:out value="${UID}"/></p>
<p>ACCOUNT_STATUS: <c:out value="${ACCOUNT_STATUS}"/></p>
</body></html>
