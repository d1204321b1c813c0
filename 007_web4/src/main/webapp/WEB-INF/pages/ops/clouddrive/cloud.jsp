<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Cloud drive - Cloud"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/clouddrive/cloud" of cloudFileController (form) --%>
<%-- cloudFileController (command): a POST to the address that showed this form (/bridgegate/ops/clouddrive/cloud/upload) runs the action mapped to it --%>
<form method="post">
<table>

</table>
<input type="submit" value="Save"/>
</form>
</body></html>
