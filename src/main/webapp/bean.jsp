<%@ page contentType="text/html;charset=UTF-8" import="java.lang.reflect.*" %><%--
  The request beans' page: ?bean=<fully.qualified.ClassName> creates that bean from this request (its
  constructor takes the HttpServletRequest) and shows its public fields, then the properties of its
  public getters (getXxx() without parameters), as a JSP page reads them. A bean whose constructor takes
  more after the request gets them from arg1, arg2, ... (String, int or boolean; an HttpServletResponse
  parameter gets this response): the constructor with the most parameters that can be filled is used.
  A class without such a constructor that has getInstance(HttpServletRequest) gets its instance so.
--%><%
	request.setCharacterEncoding("UTF-8");
	String name = request.getParameter("bean");
	Object bean = null;
	String error = null;
	try {
		Constructor use = null;
		Object[] args = null;
		for (Constructor c : Class.forName(name).getConstructors()) {
			Class[] t = c.getParameterTypes();
			if (t.length == 0 || t[0] != javax.servlet.http.HttpServletRequest.class || (use != null && t.length <= args.length))
				continue;
			Object[] a = new Object[t.length];
			a[0] = request;
			for (int i = 1; i < t.length && a != null; i++) {
				String v = request.getParameter("arg" + i);
				if (t[i] == javax.servlet.http.HttpServletResponse.class) a[i] = response;
				else if (v == null) a = null;
				else if (t[i] == String.class) a[i] = v;
				else if (t[i] == int.class) a[i] = Integer.valueOf(v);
				else if (t[i] == boolean.class) a[i] = Boolean.valueOf(v);
				else a = null;
			}
			if (a != null) { use = c; args = a; }
		}
		if (use != null)
			bean = use.newInstance(args);
		else
			bean = Class.forName(name).getMethod("getInstance", javax.servlet.http.HttpServletRequest.class).invoke(null, request);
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
<% }
for (Method m : bean.getClass().getMethods()) {
	String n = m.getName();
	if (!n.startsWith("get") || n.length() < 4 || n.equals("getClass") || m.getParameterTypes().length > 0 || Modifier.isStatic(m.getModifiers())) continue;
	Object v = m.invoke(bean);
	if (v != null && v.getClass().isArray()) v = java.util.Arrays.deepToString(new Object[] { v });
%><tr><td><%= Character.toLowerCase(n.charAt(3)) + n.substring(4) %></td><td><%= v %></td></tr>
<% } %>
</table>
<% } %>
</body></html>
