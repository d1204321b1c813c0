<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Cloud drive - Branding"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/clouddrive/branding" of cloudBrandController (form) cloudBrandController.getbrandingEditorView --%>
<%-- cloudBrandController (SaveBrand): a POST to the address that showed this form (/bridgegate/ops/clouddrive/branding) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>usePortalUserEmail</td><td><input type="checkbox" name="usePortalUserEmail" value="true" ${command.usePortalUserEmail ? 'checked="checked"' : ''}/><input type="hidden" name="_usePortalUserEmail" value="on"/></td></tr>
 <tr><td>URL</td><td><input type="text" name="URL" value="<c:out value='${command.URL}'/>"/></td></tr>
 <tr><td>defaultMessage</td><td><input type="text" name="defaultMessage" value="<c:out value='${command.defaultMessage}'/>"/></td></tr>
 <tr><td>shareFromEmail</td><td><input type="text" name="shareFromEmail" value="<c:out value='${command.shareFromEmail}'/>"/></td></tr>
 <tr><td>headerLeftFontColor</td><td><input type="text" name="headerLeftFontColor" value="<c:out value='${command.headerLeftFontColor}'/>"/></td></tr>
 <tr><td>headerLeftBGColor</td><td><input type="text" name="headerLeftBGColor" value="<c:out value='${command.headerLeftBGColor}'/>"/></td></tr>
 <tr><td>headerTopFontColor</td><td><input type="text" name="headerTopFontColor" value="<c:out value='${command.headerTopFontColor}'/>"/></td></tr>
 <tr><td>headerTopBGColor</td><td><input type="text" name="headerTopBGColor" value="<c:out value='${command.headerTopBGColor}'/>"/></td></tr>
 <tr><td>imageURL</td><td><input type="text" name="imageURL" value="<c:out value='${command.imageURL}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
