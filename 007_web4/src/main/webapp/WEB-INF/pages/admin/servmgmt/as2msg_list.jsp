<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - As2msg list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/as2msg_list" of aS2MgrController.as2msgListView --%>
<h3>as2Stats</h3>
<table border="1"><tr><th>uniqueUID</th><td><c:out value="${as2Stats.uniqueUID}"/></td></tr><tr><th>selectedAS2ID</th><td><c:out value="${as2Stats.selectedAS2ID}"/></td></tr><tr><th>serverStartTime</th><td><c:out value="${as2Stats.serverStartTime}"/></td></tr><tr><th>bgVersion</th><td><c:out value="${as2Stats.bgVersion}"/></td></tr><tr><th>bgBuild</th><td><c:out value="${as2Stats.bgBuild}"/></td></tr><tr><th>ipAddress</th><td><c:out value="${as2Stats.ipAddress}"/></td></tr><tr><th>localhost</th><td><c:out value="${as2Stats.localhost}"/></td></tr><tr><th>ipAddressKey</th><td><c:out value="${as2Stats.ipAddressKey}"/></td></tr></table>
<p>msgListLabel: <c:out value="${msgListLabel}"/></p>
<h3>as2StatsMsgs</h3>
<display:table name="${as2StatsMsgs}" id="row" decorator="com.norsalor.bridgegate.web4.util.AS2Decorator" class="list">
 <display:column property="filename" title="filename" escapeXml="true"/><display:column property="as2Id" title="as2Id" escapeXml="true"/>
 <display:column property="messageID" title="messageID" escapeXml="true"/><display:column property="sndrID" title="sndrID" escapeXml="true"/>
 <display:column property="rcvrID" title="rcvrID" escapeXml="true"/><display:column property="statusDsply" title="status" escapeXml="true"/>
 <display:column property="action" title="details"/></display:table>
</body></html>
