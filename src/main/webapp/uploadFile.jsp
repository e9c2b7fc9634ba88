<%@ page contentType="text/html;charset=UTF-8" %><%--
  Where the news file upload ends: the address of the file on the server, or the error.
--%><html><body>
<p id="urlonserver"><%= request.getParameter("urlonserver") == null ? "" : request.getParameter("urlonserver").replace("<", "&lt;") %></p>
<p id="error"><%= request.getParameter("error") == null ? "" : request.getParameter("error").replace("<", "&lt;") %></p>
</body></html>
