<%@ page contentType="text/html;charset=UTF-8" %><%--
  Files sent from the mobile client: a multipart form (user_id, action innermail|flow|bill|myfile,
  action_id, action_guid, tablename, atype, and the files) handed on to com.norvelia.bo.PhotoMgr.
--%><%
	String ret;
	try {
		com.norvelia.httpupload4j.SmartUpload su = new com.norvelia.httpupload4j.SmartUpload();
		su.upload(request);
		com.norvelia.bo.PhotoMgr.fileUpload(su);
		ret = "<ok>true</ok>";
	} catch (Exception e) {
		ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
	}
%><%= ret %>
