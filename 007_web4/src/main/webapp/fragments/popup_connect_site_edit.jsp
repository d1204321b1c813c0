<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%--
 Editing a connect site (the Edit link of the site lists, ConnectSiteListDecorator and CloudConnectSitesDecorator, through
 popupCntrd3): the parameters are the site's values as the list gives them (id, orgName, ..., public_key). Posts them,
 under the site's property names, to ConnectSiteFormController.saveSite. --%>
<!DOCTYPE html>
<html><head><title>Edit site <c:out value="${param.id}"/></title>
<%@ include file="popup_include.jsp" %></head><body>
<h3>Edit site <c:out value="${param.id}"/> (<c:out value="${param.username}"/>)</h3>
<form method="post" action="<c:url value='/bridgegate/admin/connectmgmt/sites/edit'/>">
<input type="hidden" name="siteId" value="<c:out value='${param.id}'/>"/>
<input type="hidden" name="username" value="<c:out value='${param.username}'/>"/>
<table>
<c:forEach var="f" items="orgName,branchName,status,socketAccount,socketWfGroup,socketWfName,socket_port,eod_char,timeout,fileAccount,fileWfGroup,fileWfName,fileDeliveryScheduleId,timeToExecute,sourceLocation,sourceMask,archiveLocation,downloadLocation">
 <tr><td><c:out value="${f}"/></td><td><input type="text" name="${f}" value="<c:out value='${param[f]}'/>"/></td></tr>
</c:forEach>
 <tr><td>publicKey</td><td><textarea name="publicKey" rows="4" cols="40"><c:out value="${param.public_key}"/></textarea></td></tr>
 <tr><td>connectionType</td><td>
  <label><input type="checkbox" name="connectionType" value="SOCKET" ${param.connectionType == 'SOCKET' or param.connectionType == 'BOTH' ? 'checked="checked"' : ''}/>SOCKET</label>
  <label><input type="checkbox" name="connectionType" value="FILE" ${param.connectionType == 'FILE' or param.connectionType == 'BOTH' ? 'checked="checked"' : ''}/>FILE</label></td></tr>
<c:forEach var="f" items="socket_keep_alive,socket_synchronous,archiveFlag,deleteFlag">
 <tr><td><c:out value="${f}"/></td><td><input type="checkbox" name="${f}" value="true" ${param[f] == 'true' ? 'checked="checked"' : ''}/><input type="hidden" name="_${f}" value="on"/></td></tr>
</c:forEach>
</table>
<input type="submit" value="Save"/> <a href="javascript:window.close()">Close</a>
</form>
</body></html>
