<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Config"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/config" of aS2MgrController.configView ftpMgrController.configView serverMgrController.dwnldFile serverMgrController.dwnldJks serverMgrController.getServerConfig serverMgrController.refreshBGCfg serverMgrController.saveFileContentsView --%>
<p>ParsingError: <c:out value="${ParsingError}"/></p>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<p>userperm: <c:out value="${userperm}"/></p>
<p><c:forEach var="n" items="bridgegate.xml,log4j.xml"><a href="<c:url value='/bridgegate/admin/servmgmt/clstr/filecontents'><c:param name='data' value='${n}'/><c:param name='ipAddress' value='${SERVER_IP}'/></c:url>" onclick="return editFile(this.href, '${n}')"><c:out value="${n}"/></a> </c:forEach>
 <a href="<c:url value='/bridgegate/admin/servmgmt/clstr/save'><c:param name='SERVER_IP' value='${SERVER_IP}'/></c:url>">Reload settings</a></p>
<%-- ServerMgrController.saveFileContentsView: writes the file (an XML file only when it parses), else answers its ParsingError --%>
<form id="fileForm" method="post" action="<c:url value='/bridgegate/admin/servmgmt/clstr/savefilecontents'/>" style="display:none">
<input type="hidden" name="fileName"/><input type="hidden" name="ipAddress" value="<c:out value='${SERVER_IP}'/>"/>
<input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>"/><input type="hidden" name="SERVER_IDENT_DISPLAY" value="<c:out value='${SERVER_IDENT_DISPLAY}'/>"/>
<h3 id="fileTitle"></h3><p id="parsingError"></p>
<textarea name="data" rows="25" cols="120"></textarea><br/><input type="submit" value="Save"/>
</form>
<script>
var fileForm = document.getElementById('fileForm');
function editFile(url, name) {
  fetch(url, {credentials: 'same-origin'}).then(function (r) { return r.json(); }).then(function (m) {
    fileForm.fileName.value = name; fileForm.data.value = m.fileContents;
    document.getElementById('fileTitle').textContent = name; document.getElementById('parsingError').textContent = '';
    fileForm.style.display = '';
  });
  return false;
}
fileForm.onsubmit = function () {
  fetch(fileForm.action, {method: 'POST', body: new URLSearchParams(new FormData(fileForm)), credentials: 'same-origin'})
    .then(function (r) { return r.text(); }).then(function (t) {
      try { document.getElementById('parsingError').textContent = JSON.parse(t).ParsingError; }
      catch (e) { document.open(); document.write(t); document.close(); }
    });
  return false;
};
</script>
<h3>DOWNLOADABLEFILESLIST</h3>
<display:table name="${DOWNLOADABLEFILESLIST}" id="row" decorator="com.norsalor.bridgegate.web4.util.SrvrCnfgFileDownloadDecorator" class="list">
 <display:column property="fileNameLink" title="fileName"/><display:column property="filePath" title="filePath"/>
 <display:column property="fileTime" title="fileTime"/><display:column property="fileSize" title="fileSize"/>
 <display:column property="server" title="server"/><display:column property="action" title="action"/></display:table>
</body></html>
