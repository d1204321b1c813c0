<%-- The workflows of the last listing (the command mngWorkflowFormMgrController keeps in the session, on a GET and after
     a POST alike) and the form that changes their states: each row's wfisenable radios (MngWfDecorator), or all of them
     (wfChgType ALL_WFS with wfStateChng: the localized enable-all text enables, any other but select-one disables), posted with actionReq chngwfs to the list or to its details --%>
<%@ page import="com.norsalor.bridgegate.localization.LocalizedText" %>
<c:set var="cmd" value="${sessionScope.MNG_WORKFLOW_SEARCH_PARAMS}"/>
<form method="post" action="<c:url value='/bridgegate/ops/proc/mngworkflow'/>">
<input type="hidden" name="actionReq" value="chngwfs"/>
<table>
 <tr><td>accountOptions</td><td><input type="text" name="accountOptions" value="<c:out value='${cmd.accountOptions}'/>"/></td></tr>
 <tr><td>wfGroup (its name)</td><td><input type="text" name="wfGroup" value="<c:out value='${cmd.wfGroup}'/>"/></td></tr>
 <tr><td>workflowName</td><td><input type="text" name="workflowName" value="<c:out value='${cmd.workflowName}'/>"/></td></tr>
 <tr><td>workflowStatus</td><td><select name="workflowStatus"><c:forEach var="s" items="WORKFLOW_ALL,WORKFLOW_ACTIVE,WORKFLOW_INACTIVE"><option ${s == cmd.workflowStatus ? 'selected' : ''}><c:out value="${s}"/></option></c:forEach></select></td></tr>
</table>
<h3>WORKFLOWS</h3>
<display:table name="${cmd.workflows}" id="row" decorator="com.norsalor.bridgegate.web4.util.MngWfDecorator" class="list">
 <display:column property="wfAccountName" title="accountName"/><display:column property="wfGroupName" title="wfGroup"/>
 <display:column property="workflowName" title="workflowName"/><display:column property="wfRevId" title="revisionId"/>
 <display:column property="wfLastModBy" title="lastModBy"/><display:column property="wfLastModDt" title="lastModDate"/>
 <display:column property="wfIsSvc" title="service"/><display:column property="wfLockedBy" title="lockedBy"/>
 <display:column property="wfAction" title="action"/></display:table>
<select name="wfChgType"><option value="SELECTED_WFS">the states chosen above</option><option value="ALL_WFS">every workflow listed:</option></select>
<select name="wfStateChng"><c:forEach var="k" items="OPTN_SELECT_ONE,OPTN_ENABLE_ALL"><c:set var="label" value="${LocalizedText.getLocalizedString(k)}"/><option value="<c:out value='${label}'/>"><c:out value="${label}"/></option></c:forEach>
 <option value="DISABLE_ALL">Disable all</option></select>
<input type="submit" value="Save"/> <input type="submit" value="Details" formaction="<c:url value='/bridgegate/ops/proc/mngworkflow/details'/>"/>
</form>
