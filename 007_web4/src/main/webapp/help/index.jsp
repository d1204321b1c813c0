<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%--
 The help page that /ajax/help?uri=index answers (HelpServlet includes help/URI.jsp, the URI without its slashes):
 the admin areas of the menu. --%>
<h3>Help</h3>
<ul>
 <li><a href="<c:url value='/bridgegate/dashboard/bam/main'/>">Dashboard</a>, <a href="<c:url value='/bridgegate/dashboard/charts/home'/>">Charts</a>, <a href="<c:url value='/bridgegate/dashboard/reports/hom3'/>">Reports</a>: events, charts and reports of the transactions</li>
 <li><a href="<c:url value='/bridgegate/ops/txn/search'/>">Transactions</a>, <a href="<c:url value='/bridgegate/ops/proc/services'/>">Processes</a>, <a href="<c:url value='/bridgegate/ops/schedadmin/sched'/>">Schedules</a>: running workflows and their schedules</li>
 <li><a href="<c:url value='/bridgegate/ops/clouddrive/cloud'/>">Cloud drive</a>: files and share links</li>
 <li><a href="<c:url value='/bridgegate/admin/usracc/acc'/>">Accounts</a>, <a href="<c:url value='/bridgegate/admin/usracc/usr'/>">Users</a>: accounts, users and their rights</li>
 <li><a href="<c:url value='/bridgegate/admin/servmgmt/clstr'/>">Server</a>: the servers, their settings and logs</li>
 <li><a href="<c:url value='/bridgegate/admin/repomgmt/tpform'/>">Repository</a>, <a href="<c:url value='/bridgegate/admin/connectmgmt/sites'/>">Connect</a>, <a href="<c:url value='/bridgegate/admin/mig/wiz'/>">Migration</a>, <a href="<c:url value='/bridgegate/support/updates/updates'/>">Support</a></li>
</ul>
