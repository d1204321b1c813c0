<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Edit pdc"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/edit_pdc" of serverMgrController.editPdc: the connection's settings, one arg_KEY each, posted to savePdc --%>
<h3>PDCLIST</h3>
<c:forEach var="row" items="${PDCLIST}">
<form method="post" action="/bridgegate/admin/repomgmt/pdcadmin/save">
<input type="hidden" name="accountName" value="<c:out value='${row.accountName}'/>"/>
<input type="hidden" name="pdcDirection" value="<c:out value='${row.direction}'/>"/>
<input type="hidden" name="connName" value="<c:out value='${row.connName}'/>"/>
<table>
 <tr><td>connName</td><td><c:out value="${row.connName}"/></td></tr>
 <tr><td>adapterType</td><td><c:out value="${row.adapterType}"/></td></tr>
 <tr><td>direction</td><td><c:out value="${row.direction}"/></td></tr>
<c:forEach var="arg" items="${row.adapter.getArgumentNames(row.direction)}">
 <c:set var="key" value="${fn:startsWith(arg.idName, 'arg_') ? fn:substringAfter(arg.idName, 'arg_') : arg.idName}"/>
 <c:set var="value" value="${empty row.dataConnection.props[key] ? arg.defaultValue : row.dataConnection.props[key]}"/>
 <tr><td><c:out value="${arg.label}"/></td><td>
 <c:choose>
  <c:when test="${arg.type == 'SELECT' || arg.type == 'RADIO'}"><select name="arg_<c:out value='${key}'/>">
   <c:forEach var="option" items="${arg.options}"><option<c:if test="${option == value}"> selected="selected"</c:if>><c:out value="${option}"/></option></c:forEach></select></c:when>
  <c:when test="${arg.type == 'CHECKBOX'}"><input type="checkbox" name="arg_<c:out value='${key}'/>" value="TRUE"<c:if test="${not empty row.dataConnection.props[key] && row.dataConnection.props[key] != 'FALSE'}"> checked="checked"</c:if>/></c:when>
  <c:when test="${arg.type == 'TEXTAREA'}"><textarea name="arg_<c:out value='${key}'/>"><c:out value="${value}"/></textarea></c:when>
  <c:otherwise><input type="${arg.type == 'PASSWORD' ? 'password' : 'text'}" name="arg_<c:out value='${key}'/>" value="<c:out value='${value}'/>"/></c:otherwise>
 </c:choose></td></tr>
</c:forEach>
</table>
<input type="submit" value="Save"/>
</form>
</c:forEach>
</body></html>
