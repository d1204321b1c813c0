<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ taglib prefix="portlet" uri="http://java.sun.com/portlet" %>
<%-- NotePortlet's edit mode (doEdit): the note's text, saved by the action "save"; the note's title and
     colours and size by the action "edit". The portlet URL-decodes content and title, so they are sent encoded. --%>
<form method="post" action="<portlet:actionURL/>" onsubmit="this.content.value = encodeURIComponent(this.content.value)">
 <input type="hidden" name="action" value="save"/>
 <textarea name="content" rows="8" cols="40"><c:out value="${note.displayContent}"/></textarea>
 <input type="submit" value="Save"/>
</form>
<form method="post" action="<portlet:actionURL/>" onsubmit="this.title.value = encodeURIComponent(this.title.value)">
 <input type="hidden" name="action" value="edit"/>
 <table>
  <tr><td>title</td><td><input type="text" name="title"/></td></tr>
  <tr><td>color</td><td><input type="text" name="color"/></td></tr>
  <tr><td>bgColor</td><td><input type="text" name="bgColor"/></td></tr>
  <tr><td>width</td><td><input type="text" name="width"/></td></tr>
  <tr><td>height</td><td><input type="text" name="height"/></td></tr>
 </table>
 <input type="submit" value="Save"/>
</form>
