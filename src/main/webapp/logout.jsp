<%@ page contentType="text/html;charset=UTF-8" %><% dalnerio.User.Logout(session); response.sendRedirect("login.jsp"); %>
