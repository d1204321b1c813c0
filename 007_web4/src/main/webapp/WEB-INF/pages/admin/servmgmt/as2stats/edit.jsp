<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - As2stats - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/as2stats/edit" of aS2ServerFormController (form) --%>
<%-- aS2ServerFormController (ConnectSite): a POST to the address that showed this form (/bridgegate/admin/servmgmt/as2stats/edit) runs the action mapped to it --%>
<form method="post">
<table>

</table>
<input type="submit" value="Save"/>
</form>
</body></html>
