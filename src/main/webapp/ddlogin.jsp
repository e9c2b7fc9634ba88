<%@ page contentType="text/html;charset=UTF-8" %><%--
  DingTalk login: the DingTalk app opens this page with ?code=<its login code>; dalnerio.LoginDD.login
  finds the user by the mobile of the DingTalk account and logs in (an empty answer), or says why not.
--%><%
	String error = dalnerio.LoginDD.login(request, response);
	dalnerio.User user = (dalnerio.User) session.getAttribute("user");
%><html><head><title>钉钉登录</title></head><body>
<% if (error.equals("") && user != null) { %><p id="user"><%= user.getName() %> (<%= user.getShowName() %>)</p><% } else { %><p id="error"><%= error %></p><% } %>
</body></html>
