<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%--
 Enabling and disabling a workflow's items (the workflow list's link, MngWfDecorator): paramString is the workflow's
 key, "~~", then the language and the country; the list kept the workflow in the session as "WORKFLOW_/" + key.
 Posts each item's choice (wfisenable.../ITEM_ID = enable or disable) with WORKFLOWKEY to
 WorkFlowMgrController.chngWfDtls. --%>
<%
	String paramString = request.getParameter("paramString") == null ? "" : request.getParameter("paramString");
	String wfKey = paramString.split("~~", 2)[0];
	request.setAttribute("wfKey", wfKey);
	request.setAttribute("sessionKey", "WORKFLOW_/" + wfKey);
	request.setAttribute("workflow", session.getAttribute("WORKFLOW_/" + wfKey));
%>
<!DOCTYPE html>
<html><head><title>Workflow items: <c:out value="${wfKey}"/></title>
<%@ include file="popup_include.jsp" %></head><body>
<h3>Workflow items: <c:out value="${wfKey}"/></h3>
<c:choose>
<c:when test="${empty workflow}"><p>The workflow is not in this session's list.</p></c:when>
<c:otherwise>
<form method="post" action="<c:url value='/bridgegate/ops/proc/mngworkflow/chngwfdtls'/>">
<input type="hidden" name="WORKFLOWKEY" value="<c:out value='${sessionKey}'/>"/>
<table border="1"><tr><th>Item</th><th>Type</th><th>Enabled</th><th>Disabled</th></tr>
<c:forEach var="item" items="${workflow.workFlowItemsSequential}">
<tr><td><c:out value="${item.name}"/></td><td><c:out value="${item.type}"/></td>
 <td><input type="radio" name="wfisenable<c:out value='${wfKey}'/>/<c:out value='${item.id}'/>" value="enable" ${item.enabled ? 'checked="checked"' : ''}/></td>
 <td><input type="radio" name="wfisenable<c:out value='${wfKey}'/>/<c:out value='${item.id}'/>" value="disable" ${item.enabled ? '' : 'checked="checked"'}/></td></tr>
</c:forEach></table>
<input type="submit" value="Save"/>
</form>
</c:otherwise>
</c:choose>
<p><a href="javascript:window.close()">Close</a></p>
</body></html>
