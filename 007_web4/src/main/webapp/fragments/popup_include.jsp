<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
 The head of the popups (the fragments here) and of the callouts that /ajax/callout answers: the popup script,
 which opens the fragments under the application's path. --%>
<script>var bgContextPath = '${pageContext.request.contextPath}';</script>
<script src="${pageContext.request.contextPath}/scripts/popup.js"></script>
