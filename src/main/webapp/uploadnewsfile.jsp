<%@ page contentType="text/html;charset=UTF-8" %><%--
  The news editor's file upload: the multipart request goes to dalnerio.news.rpc.UploadFile, which saves
  each file under upload/yyyy/MM/dd/ and sends the browser on to uploadFile.jsp with its address.
--%><% dalnerio.news.rpc.UploadFile.doPost(request, response); %>
