<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Connect - Site list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/connectmgmt/sites" of connectMgrController.deleteSite connectMgrController.siteList --%>
<h3>siteListing</h3>
<%-- the cloud drive's connect sites (/ops/clouddrive/cloud/connectsites) have their own decorator --%>
<c:set var="cloudSites" value="${fn:contains(requestScope['javax.servlet.forward.request_uri'], '/clouddrive/')}"/>
<c:if test="${cloudSites}"><display:table name="${siteListing}" id="row" decorator="com.norsalor.bridgegate.web4.util.CloudConnectSitesDecorator" class="list">
 <display:column property="siteIdStr" title="siteId"/><display:column property="username" title="username"/>
 <display:column property="orgName" title="orgName"/><display:column property="branchName" title="branchName"/>
 <display:column property="lastAccessedStr" title="lastAccessed"/><display:column property="connectionType" title="connectionType"/>
 <display:column property="status" title="status"/><display:column property="serverUpTime" title="serverUpTime"/>
 <display:column property="siteActivityLink" title="activity"/><display:column property="siteStatsLink" title="stats"/>
 <display:column property="logLink" title="log"/><display:column property="action" title="action"/></display:table></c:if>
<c:if test="${not cloudSites}"><display:table name="${siteListing}" id="row" decorator="com.norsalor.bridgegate.web4.util.ConnectSiteListDecorator" class="list">
 <display:column property="siteIdStr" title="siteId"/><display:column property="username" title="username"/>
 <display:column property="orgName" title="orgName"/><display:column property="branchName" title="branchName"/>
 <display:column property="lastAccessedStr" title="lastAccessed"/><display:column property="connectionType" title="connectionType"/>
 <display:column property="status" title="status"/><display:column property="serverUpTime" title="serverUpTime"/>
 <display:column property="activityLink" title="activity"/><display:column property="statsLink" title="stats"/>
 <display:column property="action" title="action"/></display:table></c:if>
</body></html>
