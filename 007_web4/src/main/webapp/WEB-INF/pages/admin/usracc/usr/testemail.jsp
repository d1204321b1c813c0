<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Users - Testemail"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/usr/testemail" of groupMgrController.testemail --%>
<p>emailTest: <c:out value="${model['emailTest']}"/></p>
<p>error: <c:out value="${model['error']}"/></p>
</body></html>
