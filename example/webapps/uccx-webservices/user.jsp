<%@ page session="false" contentType="text/plain" import="org.springframework.security.core.Authentication,org.springframework.security.core.context.SecurityContextHolder" %><%
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
%>user=<%= authentication.getName() %>
authorities=<%= authentication.getAuthorities() %>
