<%@ page contentType="text/html;charset=UTF-8" import="java.lang.reflect.*" %><%--
  The request beans' page: ?bean=<fully.qualified.ClassName> creates that bean from this request (its
  constructor takes the HttpServletRequest) and shows its public fields. A bean whose constructor takes
  the request and the response, or the request and one text (&arg=...), is created the same way.
--%><%
	request.setCharacterEncoding("UTF-8");
	String name = request.getParameter("bean");
	Object bean = null;
	String error = null;
	try {
		Class<?> c = Class.forName(name);
		Class<?> rq = javax.servlet.http.HttpServletRequest.class;
		try {
			bean = c.getConstructor(rq).newInstance(request);
		} catch (NoSuchMethodException e) {
			try {
				bean = c.getConstructor(rq, javax.servlet.http.HttpServletResponse.class).newInstance(request, response);
			} catch (NoSuchMethodException e2) {
				bean = c.getConstructor(rq, String.class).newInstance(request, request.getParameter("arg"));
			}
		}
	} catch (InvocationTargetException e) {
		error = String.valueOf(e.getCause());
	} catch (Exception e) {
		error = String.valueOf(e);
	}
%><html><head><title><%= name %></title></head><body>
<h3><%= name %></h3>
<% if (error != null) { %><p id="error"><%= error %></p><% } else { %>
<table border="1">
<% for (Field f : bean.getClass().getFields()) {
	if (Modifier.isStatic(f.getModifiers())) continue;
	Object v = f.get(bean);
	if (v != null && v.getClass().isArray()) v = java.util.Arrays.deepToString(new Object[] { v });
%><tr><td><%= f.getName() %></td><td><%= v %></td></tr>
<% } %>
</table>
<% } %>
</body></html>
