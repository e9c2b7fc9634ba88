<%@ page contentType="text/html;charset=UTF-8" %><%--
  The ZRPC mapping: classname, methodname and parameter (JSON) of the request go to dalnerio.ZRPC.dispatch,
  which calls the named ZRPC subclass and answers with its JSON.
--%><%= dalnerio.ZRPC.dispatch(request, response, application) %>
