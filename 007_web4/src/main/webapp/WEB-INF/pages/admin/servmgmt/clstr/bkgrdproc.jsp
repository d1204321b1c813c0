<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Cluster - Bkgrdproc"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/clstr/bkgrdproc" of bkgrdProcMgrController.bkgrdProcList bkgrdProcMgrController.bkgrdProcView --%>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<%-- the server's threads, from the feed bkgrdProcMgrController.bkgrdProcList answers (BKGRD_PROCS) --%>
<table class="list" id="bkgrdprocs"><thead><tr><th>NAME</th><th>STATE</th><th>DAEMON</th></tr></thead><tbody></tbody></table>
<script>
fetch('<c:url value="/bridgegate/admin/servmgmt/clstr/bkgrdproc/list"/>?SERVER_IP=' + encodeURIComponent('<c:out value="${SERVER_IP}"/>'), {credentials: 'same-origin'})
  .then(function (r) { return r.json(); })
  .then(function (m) {
    var body = document.querySelector('#bkgrdprocs tbody');
    (m.BKGRD_PROCS || []).forEach(function (p) {
      var tr = body.insertRow();
      [p.NAME, p.STATE, p.DAEMON].forEach(function (v) { tr.insertCell().textContent = v; });
    });
  });
</script>
</body></html>
