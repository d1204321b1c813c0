<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Certificate manager"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/cert_mgr" of serverMgrController.certMgrView serverMgrController.dwnldJks --%>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<%-- the keystore's own pages (their actions carry no menu label), on this server --%>
<p><a href="<c:url value='/bridgegate/admin/servmgmt/clstr/addcert'><c:param name='SERVER_IP' value='${SERVER_IP}'/></c:url>">Add certificate</a> |
 <a href="<c:url value='/bridgegate/admin/servmgmt/clstr/createcert'><c:param name='SERVER_IP' value='${SERVER_IP}'/></c:url>">Create keystore</a> |
 <a href="<c:url value='/bridgegate/admin/servmgmt/clstr/upload'><c:param name='SERVER_IP' value='${SERVER_IP}'/></c:url>">Upload keystore</a> |
 <a href="<c:url value='/bridgegate/admin/servmgmt/clstr/restorekeystore'><c:param name='SERVER_IP' value='${SERVER_IP}'/></c:url>">Restore keystore</a></p>
<%-- ServerMgrController.certMgrView: the aliases holding filterValue --%>
<form method="get" action="<c:url value='/bridgegate/admin/servmgmt/clstr/certmgr'/>">
<input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>"/>
<input type="text" name="filterValue" value="<c:out value='${filterKeyVal}'/>"/> <input type="submit" value="Filter"/>
</form>
<h3>CERTIFICATE_MGR</h3>
<display:table name="${CERTIFICATE_MGR}" id="row" decorator="com.norsalor.bridgegate.web4.util.KeyStoreDecorator" class="list">
 <display:column property="keyAlias" title="keyAlias"/><display:column property="type" title="type"/>
 <display:column property="publicAlgorithm" title="publicAlgorithm"/><display:column property="subjectDN" title="subjectDN"/>
 <display:column property="issuerDN" title="issuerDN"/><display:column property="certificateSignatureAlgorithm" title="certificateSignatureAlgorithm"/>
 <display:column property="validFromTo" title="validFromTo"/><display:column property="action" title="action"/></display:table>
<p>filterKeyVal: <c:out value="${filterKeyVal}"/></p>
<p>expiredListCount: <c:out value="${expiredListCount}"/></p>
<p>expiringListCount: <c:out value="${expiringListCount}"/></p>
<p>ERROR_MSG: <c:out value="${ERROR_MSG}"/></p>
</body></html>
