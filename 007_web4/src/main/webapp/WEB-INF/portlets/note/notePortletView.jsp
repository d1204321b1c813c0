<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="portlet" uri="http://java.sun.com/portlet" %>
<%-- NotePortlet's view (doView): the note's text, which may be a help page's HTML, so it is not escaped --%>
<div class="note">${note.displayContent}</div>
<a href="<portlet:renderURL portletMode="edit"/>">Edit</a>
