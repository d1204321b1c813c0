<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Log4j"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/log4j" of serverMgrController.getLog4jProperties: the appenders, then the loggers --%>
<h3>LOG4J_PROPERTIES</h3>
<display:table name="${LOG4J_PROPERTIES}" id="row" decorator="com.norsalor.bridgegate.web4.util.SrvrLog4jPropertiesListDecorator" class="list">
 <display:column property="appenderName" title="appenderName"/><display:column property="appenderThreshold" title="appenderThreshold"/>
 <display:column property="appenderActions" title="appenderActions"/><display:column property="loggerName" title="loggerName"/>
 <display:column property="loggerEffectiveLevel" title="loggerEffectiveLevel"/><display:column property="loggerParent" title="loggerParent"/>
 <display:column property="loggerActions" title="loggerActions"/></display:table>
</body></html>
