<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring rules"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam_rules" of bamMgrController.bamRulesView --%>
<h3>bamRules</h3>
<display:table name="${bamRules}" id="row" decorator="com.norsalor.bridgegate.web4.util.BamDecorator" class="list">
 <display:column property="bamRuleIcon" title="status"/><display:column property="bamRuleName" title="name"/>
 <display:column property="accountName" title="accountName" escapeXml="true"/><display:column property="bamRuleDescription" title="description"/>
 <display:column property="bamRuleSubject" title="subject"/><display:column property="bamRuleWfGroups" title="wfGroups"/>
 <display:column property="bamRuleWorkflowDisplayString" title="workflows"/><display:column property="bamRuleCron" title="cron"/>
 <display:column property="bamRuleActions" title="actions"/></display:table>
</body></html>
