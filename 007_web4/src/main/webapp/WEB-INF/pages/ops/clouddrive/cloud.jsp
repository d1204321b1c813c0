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
