<%-- The cloud drive's sign-in: the same form, posting to /auth_cloud/login --%><%
 request.setAttribute("auth_cloud", "yes"); %><jsp:forward page="/WEB-INF/pages/auth_bridgegate/login.jsp"/>
