<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%--
 An SSH connection to a connect site (the SSH link of the site lists, through popupCntrd3): id is the site's id, key its
 public key. Asks the site for a tunnel to the host and port given (ConnectMgrController.sshConnect takes them as JSON:
 site, host, port, timeout) and shows where the tunnel answers. --%>
<!DOCTYPE html>
<html><head><title>SSH to site <c:out value="${param.id}"/></title>
<%@ include file="popup_include.jsp" %></head><body>
<h3>SSH to site <c:out value="${param.id}"/></h3>
<p>Public key: <c:out value="${empty param.key ? 'none' : param.key}"/></p>
<form id="ssh" onsubmit="return sshConnect(this)">
 Host <input type="text" name="host" value="localhost"/> Port <input type="text" name="port" value="22"/>
 <input type="submit" value="Connect"/>
</form>
<p id="answer"></p>
<script>
function sshConnect(form) {
	var answer = document.getElementById('answer');
	answer.textContent = '...';
	fetch(bgContextPath + '/bridgegate/admin/connectmgmt/sites/ssh', {method: 'POST', headers: {'Content-Type': 'application/json'},
			body: JSON.stringify({site: Number('${fn:escapeXml(param.id)}'), host: form.host.value, port: Number(form.port.value), timeout: 30})})
		.then(function (r) { return r.json(); })
		.then(function (m) { answer.textContent = m.error ? m.error : 'Tunnel at ' + m.host + ':' + m.port; })
		.catch(function (e) { answer.textContent = e; });
	return false;
}
</script>
<p><a href="javascript:window.close()">Close</a></p>
</body></html>
