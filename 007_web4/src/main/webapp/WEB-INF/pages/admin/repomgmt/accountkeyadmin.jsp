<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Repository - Account keys"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/repomgmt/accountkeyadmin" of accountKeyFormMgrController (form) accountKeyFormMgrController.getAccountKeyList --%>
<%-- accountKeyFormMgrController (AccountKeyParams): a POST to the address that showed this form (/bridgegate/admin/repomgmt/accountkeyadmin) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>accountOptions</td><td><input type="text" name="accountOptions" value="<c:out value='${command.accountOptions}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
<h3>accountDataList</h3>
<p><a href="/bridgegate/admin/repomgmt/accountkeyadmin/new">New</a></p>
<display:table name="${ACCOUNTDATALIST}" id="row" decorator="com.norsalor.bridgegate.web4.util.AccountKeyDecorator" class="list">
 <display:column property="accountName" title="accountName"/><display:column property="accountKey" title="accountKey"/>
 <display:column property="accountValue" title="accountValue"/><display:column property="action" title="action"/>
 <display:column property="delAccountKeyLink" title="delete"/></display:table>
</body></html>
