<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Log4j"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/log4j" of serverMgrController.getLog4jProperties --%>
<p>remoteAddr: <c:out value="${remoteAddr}"/></p>
<p>remoteHost: <c:out value="${remoteHost}"/></p>
<p>ACCOUNTID: <c:out value="${ACCOUNTID}"/></p>
<p>USERID: <c:out value="${USERID}"/></p>
<p>USERNAME: <c:out value="${USERNAME}"/></p>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<p>actionReq: <c:out value="${actionReq}"/></p>
<p>actionSet: <c:out value="${actionSet}"/></p>
<p>loggerLevelChng: <c:out value="${loggerLevelChng}"/></p>
<p>targetOperation: <c:out value="${targetOperation}"/></p>
<p>targetLogger: <c:out value="${targetLogger}"/></p>
<p>targetLogLevel: <c:out value="${targetLogLevel}"/></p>
<p>newThreshold: <c:out value="${newThreshold}"/></p>
<p>appender: <c:out value="${appender}"/></p>
<p>logParentFilter: <c:out value="${logParentFilter}"/></p>
<p>logNameFilterType: <c:out value="${logNameFilterType}"/></p>
<p>logNameFilter: <c:out value="${logNameFilter}"/></p>
<p>localeContextHolderLocale: <c:out value="${localeContextHolderLocale}"/></p>
<p>SERVER_LOG: <c:out value="${SERVER_LOG}"/></p>
</body></html>
