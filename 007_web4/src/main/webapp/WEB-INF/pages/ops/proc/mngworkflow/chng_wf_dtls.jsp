<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Workflows - Change workflow details"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/mngworkflow/chng_wf_dtls" of the controllers --%>
<p>No data for this page.</p>
</body></html>
