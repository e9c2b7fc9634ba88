<%@ page contentType="text/html;charset=UTF-8" %><%
	dalnerio.User user = (dalnerio.User) session.getAttribute("user");
%><html><head><title>登录</title></head><body>
<% if (user != null && user.getId() >= 0) { %>
<p id="user"><%= user.getName() %> (<%= user.getShowName() %>)</p>
<p><a href="logout.jsp">退出</a></p>
<% } %>
<form id="login" method="post" action="servlet/dalnerio.Login">
<p>用户名 <input name="username"></p>
<p>密码 <input name="password" type="password"></p>
<p><input type="submit" value="登录"> <span id="error"></span></p>
</form>
<script>
document.getElementById('login').onsubmit = function () {
	fetch(this.action, { method: 'POST', body: new URLSearchParams(new FormData(this)) })
		.then(function (r) { return r.text(); })
		.then(function (t) {
			if (t.indexOf('<ok>true</ok>') >= 0) location.reload();
			else document.getElementById('error').textContent = t.replace(/<[^>]*>/g, ' ');
		});
	return false;
};
</script>
</body></html>
