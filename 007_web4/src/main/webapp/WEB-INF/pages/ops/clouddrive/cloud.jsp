<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Cloud drive"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- Page "ops/clouddrive/cloud" (page_ops_clouddrive_cloud, and the form view of cloudFileController) --%>
<p><a href="<c:url value='/bridgegate/ops/clouddrive/cloud/send'/>">Send a link</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud/connectsites'/>">Connect sites</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud/history'><c:if test='${not empty dir}'><c:param name='dir' value='${dir}'/></c:if></c:url>">Activity</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud/sharedlinks'><c:if test='${not empty dir}'><c:param name='dir' value='${dir}'/></c:if></c:url>">Shared links</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud/stats'/>">Statistics</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud/tracking'/>">Tracking</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/branding'/>">Branding</a></p>
<%-- CloudMgrController's listings: the folder (dir), and fileList, historyList or shareLinks --%>
<c:if test="${not empty FTP_CLOUD_USERS}"><p>User: <c:forEach var="u" items="${FTP_CLOUD_USERS}"><a href="<c:url value='/bridgegate/ops/clouddrive/cloud'><c:param name='UID' value='${u.key}'/></c:url>"><c:out value="${u.value}"/></a><c:if test="${u.key == sessionScope.FTP_CLOUD_USER.id}"> (uploads go here)</c:if> </c:forEach></p></c:if>
<p>Folder: <c:out value="${empty dir ? '/' : dir}"/></p>
<c:if test="${not empty fileList or empty historyList and empty shareLinks}">
<h3>Files</h3>
<display:table name="${fileList}" id="row" decorator="com.norsalor.bridgegate.web4.util.CloudFileHistoryDecorator" class="list">
 <display:column property="fileName" title="Name"/><display:column property="shortDirectory" title="Folder"/>
 <display:column property="size" title="Size"/><display:column property="createTimeFmtd" title="Created"/>
 <display:column property="user" title="User" escapeXml="true"/><display:column property="status" title="Status"/>
 <display:column property="downloadLink" title="Download"/><display:column property="sendLink" title="Send"/>
 <display:column property="deleteLink" title="Delete"/></display:table>
</c:if>
<c:if test="${not empty historyList}"><h3>History</h3>
<display:table name="${historyList}" id="row" decorator="com.norsalor.bridgegate.web4.util.CloudFileHistoryDecorator" class="list">
 <display:column property="fileName" title="Name"/><display:column property="shortDirectory" title="Folder"/>
 <display:column property="activity" title="Activity"/></display:table></c:if>
<c:if test="${not empty shareLinks}"><h3>Shared links</h3>
<display:table name="${shareLinks}" id="row" decorator="com.norsalor.bridgegate.web4.util.CloudFileShareLinkDecorator" class="list">
 <display:column property="fileName" title="Name"/><display:column property="shortDirectory" title="Folder"/>
 <display:column property="actionUser" title="User"/><display:column property="createTimeFmtd" title="Created"/>
 <display:column property="status" title="Status"/><display:column property="sendLink" title="Link"/>
 <display:column property="deleteLink" title="Delete"/></display:table></c:if>
<%-- CloudMgrController.createFolder: the folder name, under the folder shown --%>
<form method="post" action="<c:url value='/bridgegate/ops/clouddrive/cloud/createfolder'/>">
<input type="hidden" name="dir" value="<c:out value='${dir}'/>"/>
New folder <input type="text" name="name"/> <input type="submit" value="Create folder"/>
</form>
<%-- the tables' buttons: a file's Share (CloudFileHistoryDecorator.getSendLink) opens the send page with the file's encrypted
     FILE_PATH and FILE_NAME; a link's address is shown; a file or a link is deleted once confirmed --%>
<script type="text/javascript">
function sharelink(id, eparams, name) { window.location = '<c:url value="/bridgegate/ops/clouddrive/cloud/send"/>?' + eparams; }
function showLink(url) { window.prompt('Link', url); }
function confirmFileDelete(id, url) { if (window.confirm('Delete?')) window.location = url; }
function confirmLinkDelete(id, url) { confirmFileDelete(id, url); }
</script>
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
