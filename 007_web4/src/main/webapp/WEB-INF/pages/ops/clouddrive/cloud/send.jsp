<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Cloud drive - Cloud - Send"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/clouddrive/cloud/send" of cloudSendLinkController (form) cloudSendLinkController.sendLink --%>
<p>dir: <c:out value="${dir}"/></p>
<%-- cloudSendLinkController (SendLink): a POST to the address that showed this form (/bridgegate/ops/clouddrive/cloud/send) runs the action mapped to it --%>
<form method="post">
<input type="hidden" name="link" value="<c:out value='${sendLink.link}'/>"/>
<table>
 <tr><td>url</td><td><input type="text" name="url" value="<c:out value='${sendLink.url}'/>"/></td></tr>
 <tr><td>email</td><td><input type="text" name="email" value="<c:out value='${sendLink.email}'/>"/></td></tr>
 <tr><td>message</td><td><input type="text" name="message" value="<c:out value='${sendLink.message}'/>"/></td></tr>
 <tr><td>addpassword</td><td><input type="checkbox" name="addpassword" value="true" ${sendLink.addpassword ? 'checked="checked"' : ''}/><input type="hidden" name="_addpassword" value="on"/></td></tr>
 <tr><td>password</td><td><input type="password" name="password"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
