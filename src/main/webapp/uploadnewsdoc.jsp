<%@ page contentType="text/html;charset=UTF-8" %><%--
  The news editor's Word document upload: the multipart request goes to dalnerio.news.rpc.UploadDoc, which
  saves the document, has it turned into HTML (WEB-INF/Doc2HTML.vbs) and hands the HTML to the page.
--%><% dalnerio.news.rpc.UploadDoc.doPost(request, response); %>
