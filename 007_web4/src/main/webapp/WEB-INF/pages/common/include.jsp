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
<%-- the menus that PermissionInterceptor keeps in the session for the user's rights: the areas, the current
     area's sub-areas, the current sub-area's tabs, and the current tab's labelled actions (an action belongs to
     the tab whose sort key its own key ends with; the form controllers read the action from MODE) --%>
 <c:forEach var="m" items="${sessionScope.MNU_MAIN_GROUP}"><a href="<c:url value='${m.value[0]}'/>"><c:out value="${m.value[1]}"/></a> | </c:forEach>
 <c:out value="${sessionScope.ACTIVE_USER_MODEL.userName}"/> (<c:out value="${sessionScope.ACTIVE_ACCOUNT_NAME}"/>)
 <a href="<c:url value='/bridgegate/logout'/>">Sign out</a>
<p id="submenu"><c:forEach var="m" items="${sessionScope.MNU_SUB_GROUP}"><a href="<c:url value='${m.value[0]}'/>"><c:out value="${m.value[1]}"/></a> | </c:forEach></p>
<p id="tabs"><c:forEach var="m" items="${sessionScope.MNU_TAB_GROUP}"><c:if test="${m.value[0] == sessionScope.TAB_MENU_URL}"><c:set var="menuTabKey" value="_${m.key}"/></c:if>
 <a href="<c:url value='${m.value[0]}'/>"><c:out value="${m.value[1]}"/></a> |</c:forEach></p>
<c:if test="${not empty menuTabKey}"><p id="actions"><c:forEach var="m" items="${sessionScope.MNU_ACTN_GROUP}"><c:if test="${fn:endsWith(m.key, menuTabKey) and not empty m.value[1]}">
 <a href="<c:url value='${sessionScope.TAB_MENU_URL}/${m.value[0]}'><c:param name='MODE' value='${m.value[0]}'/></c:url>"><c:out value="${m.value[1]}"/></a> |</c:if></c:forEach></p></c:if>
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
