<%-- The site's root: sign-in (AuthenticationFilter sends an expired session here too) --%>
<% response.sendRedirect(request.getContextPath() + "/auth_bridgegate/login"); %>
