<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Execute - File"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/list_exec_view_file" of bGServicesMgrController.processData (viewFile): a waiting file, kept in the session as FILE_NAME and FILE --%>
<p><a href="<c:url value='/bridgegate/ops/proc/exec'/>">Execute</a></p>
<h3><c:out value="${sessionScope.FILE_NAME}"/></h3>
<c:set var="nl" value="
"/>
<pre><c:out value="${fn:replace(sessionScope.FILE, '<br>', nl)}"/></pre>
</body></html>
