<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Ftpstats - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/ftpstats/edit" of ftpServerFormController (form) --%>
<%-- ftpServerFormController (ConnectSite): a POST to the address that showed this form (/bridgegate/admin/servmgmt/ftpstats/edit) runs the action mapped to it --%>
<form method="post">
<table>

</table>
<input type="submit" value="Save"/>
</form>
</body></html>
