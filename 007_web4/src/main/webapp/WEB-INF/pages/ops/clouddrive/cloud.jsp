<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Cloud drive"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- Page "ops/clouddrive/cloud" (page_ops_clouddrive_cloud, and the form view of cloudFileController) --%>
<p><a href="<c:url value='/bridgegate/ops/clouddrive/cloud/send'/>">Send a link</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud/connectsites'/>">Connect sites</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud/activity'/>">Activity</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud/stats'/>">Statistics</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud/tracking'/>">Tracking</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/branding'/>">Branding</a></p>
<%-- CloudMgrController's listings: the folder (dir), and fileList, historyList or shareLinks --%>
<p>Folder: <c:out value="${empty dir ? '/' : dir}"/></p>
<c:if test="${not empty fileList or empty historyList and empty shareLinks}">
<h3>Files</h3>
<table border="1"><tr><th>Name</th><th>Folder</th><th>Size</th><th>Created</th><th>User</th><th>Status</th></tr>
<c:forEach var="f" items="${fileList}"><tr><td><c:out value="${f.filename}"/><c:if test="${f.directory}">/</c:if></td><td><c:out value="${f.fullFileDirectory}"/></td>
 <td><c:out value="${f.size}"/></td><td><c:out value="${f.createTime}"/></td><td><c:out value="${f.user}"/></td><td><c:out value="${f.status}"/></td></tr></c:forEach></table>
</c:if>
<c:if test="${not empty historyList}"><h3>History</h3>
<table border="1"><tr><th>Name</th><th>Folder</th><th>Action</th><th>User</th><th>Date</th></tr>
<c:forEach var="f" items="${historyList}"><c:forEach var="h" items="${f.cloudHistoryList}"><tr><td><c:out value="${f.filename}"/></td><td><c:out value="${f.directory}"/></td>
 <td><c:out value="${h.action}"/></td><td><c:out value="${h.actionUser}"/></td><td><c:out value="${h.actionDate}"/></td></tr></c:forEach></c:forEach></table></c:if>
<c:if test="${not empty shareLinks}"><h3>Shared links</h3>
<table border="1"><tr><th>Name</th><th>Folder</th><th>Link</th><th>User</th><th>Created</th><th>Status</th></tr>
<c:forEach var="l" items="${shareLinks}"><tr><td><c:out value="${l.filename}"/></td><td><c:out value="${l.directory}"/></td><td><c:out value="${l.link}"/></td>
 <td><c:out value="${l.actionUser}"/></td><td><c:out value="${l.createTime}"/></td><td><c:out value="${l.status}"/></td></tr></c:forEach></table></c:if>
<%-- CloudFileController.onSubmit: the file, the target directory and the overwrite flag; answers JSON --%>
<form method="post" enctype="multipart/form-data" action="<c:url value='/bridgegate/ops/clouddrive/cloud/upload'/>">
<table>
 <tr><td>File</td><td><input type="file" name="file"/></td></tr>
 <tr><td>Directory</td><td><input type="text" name="directory"/></td></tr>
 <tr><td>Overwrite</td><td><input type="checkbox" name="overwrite" value="true"/></td></tr>
</table>
<input type="submit" value="Upload"/>
</form>
</body></html>
