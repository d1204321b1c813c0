<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Cloud drive - Branding"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- Page "ops/clouddrive/branding" (cloudBrandController): a multipart POST to
     /bridgegate/ops/clouddrive/branding runs saveBrand, which reads these fields and the image file --%>
<form method="post" enctype="multipart/form-data" action="<c:url value='/bridgegate/ops/clouddrive/branding'/>">
<table>
 <tr><td>URL</td><td><input type="text" name="URL" value="<c:out value='${command.URL}'/>"/></td></tr>
 <tr><td>Default message</td><td><input type="text" name="defaultMessage" value="<c:out value='${command.defaultMessage}'/>"/></td></tr>
 <tr><td>Share from e-mail</td><td><input type="text" name="shareFromEmail" value="<c:out value='${command.shareFromEmail}'/>"/></td></tr>
 <tr><td>Use the portal user's e-mail</td><td><input type="checkbox" name="usePortalUserEmail" value="true" ${command.usePortalUserEmail ? 'checked="checked"' : ''}/></td></tr>
 <tr><td>Left background</td><td><input type="text" name="left_nav_background" value="<c:out value='${command.headerLeftBGColor}'/>"/></td></tr>
 <tr><td>Left font</td><td><input type="text" name="left_nav_font" value="<c:out value='${command.headerLeftFontColor}'/>"/></td></tr>
 <tr><td>Top background</td><td><input type="text" name="top_nav_background" value="<c:out value='${command.headerTopBGColor}'/>"/></td></tr>
 <tr><td>Top font</td><td><input type="text" name="top_nav_font" value="<c:out value='${command.headerTopFontColor}'/>"/></td></tr>
 <tr><td>Image (<c:out value="${command.imageURL}"/>)</td><td><input type="hidden" name="imageURL" value="<c:out value='${command.imageURL}'/>"/><input type="file" name="fileUploadImage"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
