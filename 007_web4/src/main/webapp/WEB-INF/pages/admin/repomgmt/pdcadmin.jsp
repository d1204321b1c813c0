<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Repository - PDC"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/repomgmt/pdcadmin" of pDCFormMgrController (form) pDCFormMgrController.getPdcList --%>
<%-- pDCFormMgrController (PDCParams): a POST to the address that showed this form (/bridgegate/admin/repomgmt/pdcadmin) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>accountOptions</td><td><input type="text" name="accountOptions" value="<c:out value='${command.accountOptions}'/>"/></td></tr>
 <tr><td>pdcAdapterType</td><td><input type="text" name="pdcAdapterType" value="<c:out value='${command.pdcAdapterType}'/>"/></td></tr>
 <tr><td>pdcDirection</td><td><input type="text" name="pdcDirection" value="<c:out value='${command.pdcDirection}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
<h3>pdcList</h3>
<display:table name="${command.pdcList}" id="row" decorator="com.norsalor.bridgegate.web4.util.PDCDecorator" class="list">
 <display:column property="accountName" title="accountName"/><display:column property="name" title="name"/>
 <display:column property="pdcDirection" title="direction"/><display:column property="adapterType" title="adapterType"/>
 <display:column property="details" title="details"/><display:column property="action" title="action"/></display:table>
</body></html>
