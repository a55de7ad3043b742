<%@ page import="org.apache.commons.lang.StringEscapeUtils" %><!DOCTYPE html>
<html>
<head><title><%= request.getContextPath() %></title></head>
<body>
<h1><%= request.getContextPath() %><%= request.getServletPath() %></h1>
<p id="user">Signed in as <%= StringEscapeUtils.escapeHtml(request.getUserPrincipal().getName()) %></p>
</body>
</html>
