<%@ page contentType="text/html;charset=UTF-8" %><%--
  Target of the inner mail form (multipart: id, guid, emltitle, sendto, cc, emlbody, dosomething
  save or send, delaysend..., and the attachment files): InnerMailManage.SaveOrSend saves or sends
  the mail and answers with a page that calls window.parent.callback(result).
--%><% dalnerio.mail.rpc.InnerMailManage.SaveOrSend(request, response); %>
