<%@ page session="false" import="org.apache.commons.lang.StringEscapeUtils" %><%
    // The authenticator stores its message in the session, or in the request when the session
    // limit refused the login.
    Object message = request.getAttribute("appadmin.authenticatedErrorMsg");
    HttpSession current = request.getSession(false);
    if (message == null && current != null) {
        message = current.getAttribute("appadmin.authenticatedErrorMsg");
    }
%><!DOCTYPE html>
<html>
<head><title>Sign-in failed</title></head>
<body>
<h1>Sign-in failed</h1>
<p id="message"><%= message == null ? "" : StringEscapeUtils.escapeHtml(message.toString()) %></p>
<p><a href="<%= request.getContextPath() %>/">Try again</a></p>
</body>
</html>
