<%-- The header of every page: its title (${title}), the menu of the admin areas, the signed-in
     user, and the messages that the controllers leave in the session (MSG_*) or in the msger. --%>
<%-- this page's address and the one before, which GlobalTilesController kept in the session for every page
     (TxnFormMgrController and the cloud tables' decorators read them) --%>
<c:set var="PREV_URI" scope="session" value="${empty sessionScope.ORIG_URI ? requestScope['javax.servlet.forward.request_uri'] : sessionScope.ORIG_URI}"/>
<c:set var="ORIG_URI" scope="session" value="${requestScope['javax.servlet.forward.request_uri']}"/>
<!DOCTYPE html>
<html><head><title>BridgeGate - <c:out value="${title}"/></title>
<jsp:include page="/fragments/popup_include.jsp"/></head><body>
<c:if test="${not empty sessionScope.ACTIVE_USER_MODEL}">
<div id="menu">
 <a href="<c:url value='/bridgegate/dashboard/bam/main'/>">Dashboard</a> |
 <a href="<c:url value='/bridgegate/dashboard/charts/home'/>">Charts</a> |
 <a href="<c:url value='/bridgegate/dashboard/reports/hom3'/>">Reports</a> |
 <a href="<c:url value='/bridgegate/ops/txn/search'/>">Transactions</a> |
 <a href="<c:url value='/bridgegate/ops/proc/services'/>">Processes</a> |
 <a href="<c:url value='/bridgegate/ops/schedadmin/sched'/>">Schedules</a> |
 <a href="<c:url value='/bridgegate/ops/clouddrive/cloud'/>">Cloud drive</a> |
 <a href="<c:url value='/bridgegate/admin/usracc/acc'/>">Accounts</a> |
 <a href="<c:url value='/bridgegate/admin/usracc/usr'/>">Users</a> |
 <a href="<c:url value='/bridgegate/admin/servmgmt/clstr'/>">Server</a> |
 <a href="<c:url value='/bridgegate/admin/repomgmt/tpform'/>">Repository</a> |
 <a href="<c:url value='/bridgegate/admin/connectmgmt/sites'/>">Connect</a> |
 <a href="<c:url value='/bridgegate/admin/mig/wiz'/>">Migration</a> |
 <a href="<c:url value='/bridgegate/support/updates/updates'/>">Support</a> |
 <c:out value="${sessionScope.ACTIVE_USER_MODEL.userName}"/> (<c:out value="${sessionScope.ACTIVE_ACCOUNT_NAME}"/>)
 <a href="<c:url value='/bridgegate/logout'/>">Sign out</a>
</div>
</c:if>
<h1><c:out value="${title}"/></h1>
<c:set var="msger" value="${sessionScope['scopedTarget.msger']}"/>
<c:forEach var="m" items="${msger.problems}"><p class="problem"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="m" items="${msger.warnings}"><p class="warning"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="m" items="${msger.informatives}"><p class="info"><c:out value="${m}"/></p></c:forEach>
<%-- shown once: the msger is kept in the session --%>
<c:if test="${not empty msger.problems}">${msger.clearProblems()}</c:if><c:if test="${not empty msger.warnings}">${msger.clearWarnings()}</c:if><c:if test="${not empty msger.informatives}">${msger.clearInformatives()}</c:if>
<c:forEach var="k" items="MSG_PROBLEM,MSG_WARN,MSG_INFORM"><c:if test="${not empty requestScope[k] or not empty sessionScope[k]}">
 <p class="${k}"><c:out value="${requestScope[k]}"/><c:out value="${sessionScope[k]}"/></p></c:if></c:forEach>
<c:remove var="MSG_PROBLEM" scope="session"/><c:remove var="MSG_WARN" scope="session"/><c:remove var="MSG_INFORM" scope="session"/>
<spring:hasBindErrors name="command"><ul class="errors"><c:forEach var="e" items="${errors.allErrors}">
 <li><c:out value="${e.defaultMessage}"/></li></c:forEach></ul></spring:hasBindErrors>
