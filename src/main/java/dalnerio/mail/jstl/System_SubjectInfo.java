/*
 * Loads one news subject, chosen by the request's "id" parameter, and exposes its row, its
 * slash-separated path, its assessor names, an HTML option tree of the other subjects and the
 * names of its two document templates. The constructor does all of this on one pooled connection,
 * which is released in finally. An exception skips every later step and leaves those fields unset.
 * When no row matches, a default row is built in memory so the page still has values to show. The
 * static helpers resolve template names and paths for other callers.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class System_SubjectInfo {
	private User user;
	private HttpServletRequest request;
	public int SubjectID;
	public HashMap SubjectInfo;
	public String SubjectPath;
	public String SubjectTreeHTML;
	public String AssessorList;
	public String subjectTemplateName="";
	public String newsTemplateName="";
	public System_SubjectInfo(HttpServletRequest req) {
		this.request = req;
		user = User.getUserFromRequest(req);
		SubjectID= FF.GetIntFromRequest(req,"id",0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// An id of 0, which is also the default when the parameter is absent, or an unknown id
			// gives no rows.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,  "select *  from news_subject  where  id="+String.valueOf( SubjectID));
			ds.retrieve();
			// The default row goes into the data store only, and nothing here writes it back. Its
			// flags start at 1 and the title length at 40.
			if (ds.getRowCount()==0){
				ds.insertRow(0);
				ds.setValue(0,"id",0.0);
				ds.setValue(0,"pid",0.0);
				ds.setValue(0,"name","");
				ds.setValue(0,"onnavigate",1.0);
				ds.setValue(0,"onfirst",1.0);
				ds.setValue(0,"ispublic",1.0);
				ds.setValue(0,"onhome",1.0);
				ds.setValue(0,"showtree",1.0);
				ds.setValue(0,"titlelen",40.0);
			}
			// Names of the users linked to this subject as assessors, sorted by name and joined by
			// two spaces.
			AssessorList= BuildAdminListOfSubject(con,SubjectID);
			ArrayList ret= ds.getData();
			// After the insert above there is always a row 0, so this cast has a map to take.
			this.SubjectInfo  = (HashMap)ret.get(0);
			SubjectPath = GetPath(SubjectID,con);
			// Passing the subject's own id as exceptID drops it from the tree. Because recursion
			// only descends from rows it lists, its whole subtree is dropped too, so the subject
			// cannot be picked as its own parent.
			SubjectTreeHTML= this.BuildSubjectTreeHTML(SubjectID,con);
			this.subjectTemplateName= System_SubjectInfo.getDocumentTemplateName(con,ds.getInt(0,"templateid"));
			this.newsTemplateName =  System_SubjectInfo.getDocumentTemplateName(con,ds.getInt(0,"newstemplateid"));
		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
	/**
	 * Reads the name of the first matching template row. The caller owns the connection.
	 */
	public static String getDocumentTemplateName(Connection con,int id){
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  name , id    from  oa_document_template where  id="+ String.valueOf(id));
		ds.retrieve();
		return ds.getString(0,"name");
	}
	/**
	 * Opens and releases its own connection. On an exception it returns the message after a fixed
	 * error prefix instead of throwing.
	 */
	public static String  getDocumentTemplateName (int id){
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  name , id    from  oa_document_template where  id="+ String.valueOf(id));
			ds.retrieve();
			return ds.getString(0,"name");
		}catch (Exception ex){
			return "错误："+ex.getMessage();
		}finally {
			dbf.ReleaseConnection(con);
		}
	}
    /**
     * Recurses up the pid chain and prepends each ancestor. For example, id 5 named "News" with
     * pid 2, where 2 is "Home" with pid 0, gives "/Home" + "/News" = "/Home/News". A missing row
     * contributes "".
     */
    public static String GetPath(int id,Connection con){
    	if (id ==0){
    		return "/";
    	}
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id, pid , name  from news_subject where id="+String.valueOf( id) );
		ds.retrieve();
		if (ds.getRowCount()==0){
			return "";
		}
		if (ds.getInt(0,"pid")!=0){
			return System_SubjectInfo.GetPath(ds.getInt(0,"pid"),con)+"/"+ ds.getString(0,"name") ;
		}else{
			return "/"+ds.getString(0,"name") ;
		}
	}
	public String BuildSubjectTreeHTML(int exceptID,Connection con){

		// The fixed first option has value 0 so that the top level can be chosen as parent.
		return "<option value=\"0\">顶级栏目</option>\n"+BuildSubjectTreetHTML(0,0,"&nbsp;",exceptID,con);
	}
	/**
	 * Depth-first walk of the children of pid, ordered by showorder. The last child is drawn with
	 * └ and its descendants get a blank indent; the others get ├ and a │ indent. With root
	 * children A and B, where A has one child C, the lines are "&nbsp;├&nbsp;A",
	 * "&nbsp;│&nbsp;└&nbsp;C", then "&nbsp;└&nbsp;B".
	 */
	private String BuildSubjectTreetHTML (int pid,int level,String preLine,int exceptID, Connection con){
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select   id, name  from news_subject  where id<>"+String.valueOf(exceptID)+"   and pid="+String.valueOf(pid)+" order by showorder  asc");
		ds.retrieve();
		StringBuffer html = new StringBuffer(1024);
		int n = ds.getRowCount();
		for ( int i =0;i < n ; i++){
			int id = ds.getInt(i,"id");
			String line ="├&nbsp;";
			String subLine ="│&nbsp;";
			if (i== n-1){
				line = "└&nbsp;";
				subLine ="&nbsp;&nbsp;";
			}
			html.append("<option value=\"" +String.valueOf( id )+"\">"+preLine+line+ds.getString(i,"name") +"</option>\n");
			html.append(BuildSubjectTreetHTML(id,level+1,preLine+subLine,exceptID,con));
		}
		return html.toString();

	}
	/**
	 * Returns "" when the subject has no assessors.
	 */
	private String BuildAdminListOfSubject(Connection con,int id){
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select name from news_user " +
				" where exists ( select id from news_subject_assessor where user_id= news_user.id and   subject_id="+String.valueOf(id)+") "+
				 " order by name asc");
		ds.retrieve();
		String s="";
		for (int i=0;i < ds.getRowCount();i++){
			s +=(i==0?"":"  ") + ds.getString(i,"name"); 
		}
		return s;
	}
	/**
	 * Same join as the list above but of display names. They are still ordered by the login name
	 * column.
	 */
	public static String BuildAdminShowNameListOfSubject(Connection con,int id){
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select showname from news_user " +
				" where exists ( select id from news_subject_assessor where user_id= news_user.id and   subject_id="+String.valueOf(id)+") "+
				 " order by name asc");
		ds.retrieve();
		String s="";
		for (int i=0;i < ds.getRowCount();i++){
			s +=(i==0?"":"  ") + ds.getString(i,"showname"); 
		}
		return s;
	}	
}
