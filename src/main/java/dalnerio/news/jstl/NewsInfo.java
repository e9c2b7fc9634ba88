/*
 * Loads one news record of the current user's unit for an edit or view page, or, when no such
 * record exists, builds a new default row that can be prefilled from a log entry or from a
 * received mail whose attachments are copied into a dated upload folder. The constructor does all
 * the work on one pooled connection, released in finally. It fills public fields that the page
 * reads afterwards: the row as the Info map, edit permissions, the subject's keywords, and HTML
 * option lists for the subject tree and topics. For the "edit" action it also builds a property
 * table from the subject's property config. Exceptions are printed, and fields not yet reached
 * keep their defaults.
 */
package dalnerio.news.jstl;

import System.WiseScript;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ToString;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.mail.jstl.InnerMailInfoView;
import dalnerio.mail.jstl.MyLogView;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class NewsInfo
{
	private User user;
	private HttpServletRequest request;
	/**
	 * Column map of the loaded or inserted row; content_old and answer_old keep the text as it was
	 * before any escaping.
	 */
	public HashMap Info;
	public int ID;
	public String subjectHTML;
	/**
	 * When true and no subjectid parameter is given, the subject tree is built in full inside the
	 * constructor instead of using placeholder text.
	 */
	public boolean disableDelayLoad =false;
	/**
	 * True means subjectHTML holds only one or two options or a placeholder string, not the whole
	 * subject tree.
	 */
	public boolean delayLoadSubjectHTML = true;
	public String topicHTML;
	public String otherInfoHTML;
	public String authorName;
	public String subjectPath;
	public ArrayList subjectKeys = new ArrayList();
	public String newsPropertyEditHTML = "";
	/**
	 * Read from the per-user wise_config key "<userid>\last_subject" and used as the default
	 * subject of a new record and as the preselected subject in the full tree.
	 */
	public int latestSubjectId =0;

	public boolean isRSS = false;
	public String rssLink = "";
	/**
	 * For an existing record this is true only for its owner or when isprivate0 is 0; for a new
	 * record it stays true.
	 */
	public boolean isprivateCanEdit = true;
	public boolean canEdit = false;
	/**
	 * Set from the "error" entry that canEditNews returns when editing is refused and no flow is
	 * attached; the constructor then returns early and Info stays null.
	 */
	public String errorInfo = "";
	public int isGoods = 0;
	public int flowid = 0;
	
	public boolean isQAMode = false;
	/**
	 * Set in both branches before the record is exposed; the constructor later reads the same
	 * config again into a local variable.
	 */
	public HashMap subjectConfig ;
	
	public NewsInfo(HttpServletRequest req)
	{
		// View action without escaping, so newsPropertyEditHTML stays empty.
		this(req,false,"view");
	}
	
	public NewsInfo(HttpServletRequest req,boolean needEscape,String action)
	{
		this.request = req;
		user = User.getUserFromRequest(req);
		ID = FF.GetIntFromRequest(req, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			latestSubjectId = FF.String2Int(WiseScript.GetScript(con, "wise_config" , user.getId()+"\\last_subject"));	
			int subjectid = FF.GetIntFromRequest(req, "subjectid", 0);
			int paramSubjectId = subjectid;
			int unit = user.getUnit();
			// The unit filter means a record id from another unit finds no row and falls into add
			// mode.
			String sql = "select  *   from news_news  where  id=" + ID + "  and unit= " + unit ;
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);	
			ds.retrieve();		
			
			// string columns: use "" instead of null
			for(int i=0;i<ds.getColumnCount();i++)
			{
				if(ds.getColumnProperty(i).getUniformDataType()==4 )
				{
					ds.getColumnProperty(i).setValueInsteadOfNull("");
				}
			}	
			
			// get data
			if(ds.getRowCount()==0)
			{
				//add mode
				int fromlogid = FF.GetIntFromRequest(req, "fromlogid", 0);
				// In add mode the flow comes from the requested subject, not from a record.
				flowid =FF.GetIntFromSQL(con,"select flowid from news_subject where id="+paramSubjectId);
				canEdit = true;
				
				ds.insertRow(0);
				ds.setValue(0, "autotitle", 1);			
				
				// The requested subjectid wins when positive; otherwise latestSubjectId is used
				// unless getCourseId finds a course for it, giving 0. Example: no parameter and
				// latest subject 15 with no course gives 15; if 15 has course 7, 0 is used.
				ds.setValue(0, "subject_id", (paramSubjectId>0?paramSubjectId:(NewsUtil.getCourseId(con, latestSubjectId)>0?0:latestSubjectId)));
				int sid = ds.getInt(0, "subject_id");
				// New records go after the current maximum display order: a maximum of 40 gives
				// 50.
				int od = FF.GetIntFromSQL(con, "select max(displayorder) from news_news where subject_id="+sid);
				ds.setValue(0, "displayorder", od+10);
				ds.setValue(0, "autopop", 0);
				ds.setValue(0, "automove", 0);
				ds.setValue(0, "popwidth", 300);
				ds.setValue(0, "popheight", 30);
				ds.setValue(0, "popleft", 300);
				ds.setValue(0, "popwidth", 200);
				// The default keep-until date is the next day.
				ds.setValue(0, "persistdate", FF.NextDay(new java.util.Date(), 1));
				ds.setValue(0, "locked", 0);
				ds.setValue(0, "assessor_id", 0);
				ds.setValue(0, "revert_", 0);
				ds.setValue(0, "critiqueanonymous", 0);
				ds.setValue(0, "researchanonymous", 0);
				ds.setValue(0, "workid", 0);			
				ds.setValue(0, "isprivate", 0);
				ds.setValue(0, "isprivate0", 0);
				this.isprivateCanEdit = true;
				
				if(fromlogid>0)
				{
					// MyLogView reads the log id from the same request; its text, title and author
					// fill the new record.
					MyLogView mlv = new MyLogView(req);
					ds.setValue(0, "content", mlv.info.get("log"));
					ds.setValue(0, "title", mlv.info.get("title"));
					ds.setValue(0, "origin", User.UserID2ShowName(FF.String2Int(mlv.info.get("user_id").toString()))+"\u7684\u65e5\u5fd7");
				}
				int receivedmailid = FF.GetIntFromRequest(req, "receivedmailid", 0);
				if(receivedmailid>0)
				{
					//mail to news
					WiseScript.SetScript(con, "wise_config", "oa\\mail2news\\"+this.user.getId()+"\\subjectid", paramSubjectId+"");
					InnerMailInfoView imi = new InnerMailInfoView(request);
					ds.setValue(0, "content", imi.Info.get("emlbody"));
					ds.setValue(0, "title", imi.Info.get("emltitle"));
					ds.setValue(0, "origin", User.UserID2ShowName(FF.String2Int(imi.Info.get("userid").toString()))+"\u7684\u90ae\u4ef6");
					String thisMailGUID = (String) imi.Info.get("mailguid");						
					// dsA lists this mail's attachments in display order; dsB is reused to fetch
					// the attachment row that a refid points to.
					DataStore_2 dsA = DataStoreFactory.newDataStore(con, "select *  from oa_innermail_attachment  order by displayorder asc ");
					DataStore_2 dsB = DataStoreFactory.newDataStore(con, "select *  from oa_innermail_attachment   ");
					
					
					// retrieve with a where clause returns the number of rows found, which drives
					// both the loop and the later list append.
					int AttachmentCount = dsA.retrieve("mail_guid='" + thisMailGUID + "'");
					// The relative folder is /upload/ followed by today's date as yyyy/MM/dd; it
					// is created only when there are attachments.
					String toPath = "/upload/"+FF.date2String(new java.util.Date(),"yyyy/MM/dd");
					if (AttachmentCount>0)
					{
						FF.MkDirs(System_BaseInfo.AppRoot+toPath);
					}
					StringBuffer sb = new StringBuffer();
					String contextPath = (String)req.getSession().getAttribute("wiseoaappsubpath");
					// copy the mail attachments into the upload folder and list them as links
					for (int ai=0; ai<AttachmentCount; ai++)
					{					
						String fileName = dsA.getString(ai, "name");
						String attachmentRealFile = "";
						int refid = dsA.getInt(ai, "refid");
						// An attachment with a refid takes its file from the referenced row's
						// mail_id and name, while the copy and the link still use this row's name.
						if(refid>0)
						{
							dsB.retrieve("id=" + refid);
							attachmentRealFile = FlowEngine.getInnerMailAttachmentRealFile(dsB.getInt(0, "mail_id"), dsB.getString(0, "name"));	
						}
						else
						{
							attachmentRealFile = FlowEngine.getInnerMailAttachmentRealFile(dsA.getInt(ai, "mail_id"), dsA.getString(ai, "name"));	
						}
						File toDir = new File(Encoding.FileName4ReadWrite(System_BaseInfo.AppRoot+toPath));
						File toFile = new File(Encoding.FileName4ReadWrite(System_BaseInfo.AppRoot+toPath+File.separator+fileName));
						// A file name that resolves outside the dated folder, for example through
						// "..", is skipped: no copy and no link.
						if (!isInsideFolder(toDir, toFile))
						{
							continue;
						}
						DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(attachmentRealFile)), toFile);
						// Links are prefixed with the session attribute wiseoaappsubpath, so they
						// break if that attribute is absent.
						sb.append("<li><a href=\""+contextPath+toPath+"/"+fileName+"\">"+fileName+"</a></li>");
					}
					
					// The list is appended whenever attachments were found, even if every one was
					// skipped, which leaves an empty list.
					if(AttachmentCount>0)
					{
						String s = ds.getString(0, "content");
						s+= "<br><br>\u9644\u4ef6\u5217\u8868\uff1a<br><ul>"+ sb.toString() +"</ul>";
						ds.setValue(0, "content", s);
					}
					
				}
				// Re-read because subject_id was chosen above and may differ from the request
				// parameter.
				subjectid = ds.getInt(0, "subject_id");
				subjectConfig = SubjectInfoCache.getSubjectConfig(con, subjectid);
				isQAMode = false;
			}
			else
			{
				subjectid = ds.getInt(0, "subject_id");
				flowid =ds.getInt(0, "flowid");
				subjectConfig = SubjectInfoCache.getSubjectConfig(con, subjectid);
				isQAMode = FF.getIntFromMap(subjectConfig, "qamode", 0)==1;

				HashMap moreRet = new HashMap();
				canEdit = NewsUtil.canEditNews(req, con, subjectid, user.getId(), ds, moreRet);
				// A record with a flow attached is still loaded when canEditNews refuses editing;
				// canEdit then stays false.
				if(canEdit==false && flowid==0 )
				{
					errorInfo = moreRet.get("error").toString();
					return;
				}
				isprivateCanEdit = user.getId() == ds.getInt(0, "user_id") || ds.getInt(0, "isprivate0")==0;
				FF.log(ds.getInt(0, "user_id") +"    " + ds.getInt(0, "isprivate0"));
			}
			
			isRSS = ds.getInt(0, "isrss")==1;
			rssLink = ds.getString(0, "rsslink");
			// In add mode this map is the inserted row, so the defaults set above appear in Info.
			Info = (HashMap) ds.getSafeData().get(0);
			String s =(String) Info.get("content");
			Info.put("content_old", s);
			if (needEscape)
			{
				String content = Escape.escape(s);
				Info.put("content", content);
			}
			s =(String) Info.get("answer");
			Info.put("answer_old", s);
			if (needEscape)
			{
				String content = Escape.escape(s);
				Info.put("answer", content);
			}
			
			
			
			HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con, subjectid);
			String defaultkeys = FF.getStringFromMap(subjectConfig, "defaultkeys", "");
			// split on ASCII and full-width whitespace
			String[] keys = defaultkeys.split("[\\s||\u3000]+");
			for(int i=0;i< keys.length;i++)
			{
				if(!keys[i].trim().equals(""))
					this.subjectKeys.add(keys[i]);
			}

			this.isGoods = FF.getIntFromMap(subjectConfig, "goods", 0);
			// With a subjectid parameter the list holds only that subject, so the choice is fixed
			// to it.
			if(paramSubjectId >0)
			{
				delayLoadSubjectHTML = true;
				subjectHTML ="<option value='"+paramSubjectId+"'>"+ NewsUtil.SubjectID2Name(con, paramSubjectId) +"</option>";
			}	
			else
			{
				if(disableDelayLoad)
				{
					this.delayLoadSubjectHTML = false;
					subjectHTML = this.BuildSubjectHTML(con, latestSubjectId,user.getUnit(), false,  false, user.getId());
				}
				else
				{
					this.delayLoadSubjectHTML = true;
					subjectHTML ="\u6b63\u5728\u52a0\u8f7d\u680f\u76ee\u6811";
				}			
			}
			// Adds the record's own subject when it belongs to a course or differs from the
			// requested one; with parameter 5 and record subject 9 both options are shown.
			if(	NewsUtil.getCourseId(con, subjectid)>0	|| (subjectid>0 && subjectid!=paramSubjectId && paramSubjectId>0 ) )	
			{
				delayLoadSubjectHTML = true;
				subjectHTML +="<option value='"+subjectid+"'>"+ NewsUtil.SubjectID2Name(con, subjectid) +"</option>";
			}

			topicHTML = this.BuildTopicHTML(con, user);
			
			// The property table is built only for the "edit" action, with inputs enabled.
			if(action.equals("edit"))
				this.newsPropertyEditHTML = getNewsPropertyEditHTML(req,con,unit,ID,subjectid,true);
		}
		catch (Exception e)
		{e.printStackTrace();
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing, and the appended separator keeps a
	 * sibling such as /upload/ab from matching the base /upload/a.
	 */
	private static boolean isInsideFolder(File dir, File file) throws java.io.IOException
	{
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Returns "" unless exactly one row matches the id.
	 */
	public String GetUserName(Connection con,int id)
	{
		DataStore_2 ds=	DataStoreFactory.newDataStore(con,  "select name from news_user where id="+String.valueOf(id));	
		ds.retrieve();
		if(ds.getRowCount()==1)
			return ds.getString(0, "name");
		else
			return "";
	}
	
	public static String BuildSubjectHTML(Connection con, int selectedSubject, int unit, boolean needRightVerify,int userid)
	{
		return BuildSubjectHTML(con, selectedSubject, unit, false, needRightVerify, userid);
	}

	public static String BuildSubjectHTML(Connection con, int selectedSubject, int unit,boolean all, boolean needRightVerify,int userid)
	{
		// Starts at the root (pid 0) with a one-space prefix; exceptID -1 is passed on unchanged
		// to every level of the recursion.
		return BuildSubjectHTML(con, 0,0,"&nbsp;",-1, selectedSubject,unit,all, needRightVerify, userid);
	}
	
	/**
	 * Depth-first: each subject's option is followed at once by its children's options, each child
	 * row getting the parent's prefix plus a connector.
	 */
	private static String BuildSubjectHTML(Connection con, int pid,int level,String preLine,int exceptID,int selectedSubject,int unit,boolean all, boolean needRightVerify,int userid)
	{
		// When all is false, only enabled, non-redirecting, non-third-party subjects with a
		// positive showorder are listed; when all is true, only the id, parent and unit filters
		// remain.
		DataStore_2 ds=	DataStoreFactory.newDataStore(con,  
				"select   id, name , integrate_third  from news_subject  where "
				+ (all?"":("category ='subject' and  "+DBFunction.dbf_isnull(con)+"( sendredirect ,'-')  in ( '', '-') "
				+ "and  integrate_third=0 and showorder>0 and disabled=0  and ")) 
				+ "  id<>"+exceptID+ "   and pid="+pid+"  and  unit="+unit+
				" order by showorder asc");	
		FF.log(ds.getSelect());
		ds.retrieve();
		int n = ds.getRowCount();
		if(n==0)
			return "";
		
		StringBuffer html = new StringBuffer(1024);
		boolean b = true;
		for(int i=0;i<n;i++)
		{
			int id = ds.getInt(i,"id");
			String line = "\u251c&nbsp;";
			String subLine ="\u2502&nbsp;";
			// The last sibling gets a closing connector, and its children get blank indentation
			// instead of a continuing vertical line.
			if(i==n-1)
			{
				line = "\u2514&nbsp;";
				subLine = "&nbsp;&nbsp;";
			}	

			
			b = true;
			// With rights checking, the selected subject skips the integrate_third test, and other
			// subjects must have integrate_third 0; every subject that passes must also pass
			// canWriteNewsInSubject. A subject that fails gets an empty value and a suffix marker
			// but is still listed, so its children stay visible.
			if(needRightVerify )
			{
				b = id==selectedSubject;
				if(!b)
					b = ds.getInt(i,"integrate_third")==0;
				if(b)
				{
					b = NewsUtil.canWriteNewsInSubject(con, id, userid);
				}
			}

			String selected =  id==selectedSubject?" selected ":"";
			html.append("<option  "+ selected + " value=\"" + (b?(id+""):"")+"\">"+preLine+line+FixLengthString(ds.getString(i,"name"),18)+(b?"":"[\u65e0\u6743\u9650]")+"</option>\n");		
			html.append(BuildSubjectHTML(con, id,level+1,preLine+subLine,exceptID,selectedSubject,unit, all,needRightVerify,userid));
		}		
		return html.toString();
	}
	
	/**
	 * Pads with HTMLSpace for the missing length: "Sports" at 18 gets 12 spaces.
	 */
	public static  String FixLengthString(String s,int n)
	{	
		String ret = s+ FF.HTMLSpace(n-s.length());
		return ret;
	}
	
	public String BuildTopicHTML(Connection con,User user)
	{
		// Only topics that pass NewsHome's rights filter for the user are listed.
		String sql ="select * from news_topic  where     "+ NewsHome.GetTopicRightWhere(user);
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);	
		ds.retrieve();
		StringBuffer html = new StringBuffer(1024);
		int ll = 18;
		// The first option has value 0 and only spaces as its label, giving a blank choice.
		html.append("<option value=\"0\">"+FF.HTMLSpace(ll)+"</option>\n");
		for(int i=0;i< ds.getRowCount();i++)
		{
			int id = ds.getInt(i,"id");
			html.append("<option value=\"" +String.valueOf(id) +"\">"+FixLengthString(ds.getString(i,"name"),ll)+"</option>\n");		
		}
		return html.toString();
	}
	
	
	public static String getNewsPropertyEditHTML(HttpServletRequest req,Connection con,int unit,int newsid,int subjectid,boolean editable)
	{
		// Each config item gives name, type, label and edit type; the stored value is read from
		// the news_property column named after the type plus "_", for example "varchar_" or
		// "decimal2_".
		JSONArray ja= NewsUtil.getSubjectPropertyConfig(con, unit, subjectid);
		StringBuffer sb= new StringBuffer(1024);

		
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_property where news_id="+newsid );
		ds.retrieve();
		for(int i=0;i<ja.length();i++)
		{
			JSONObject item = ja.getJSONObject(i);
			String name = item.getString("name", "");
			String type = item.getString("type", "");
			// Finds this record's property row by name; a negative result leaves the value null,
			// so the input is shown empty.
			int fr = ds.find(" propertyname==\""+ name+"\"", 0,99999);
			Object v = null;
			if(fr>=0)
			{
				v =ds.getValue(fr, type+"_");
			}
			sb.append("<tr id=newsPropertyTR><td class=col15  nowrap align='right'>"+item.getString("label", "")+"\uff1a</td><td class=col85>");		
			sb.append(buildPropertyEditHTML(req,con,item,v,unit,editable));		
			sb.append("</td></tr>");		
		}
		// The table wrapper is added only when at least one property was rendered.
		if(sb.length()>0)
		{
			sb.insert(0, "<TABLE width= 100%  cellSpacing=0 cellPadding=0   border=0  > ");
			sb.append("</table>");		
		}
		return sb.toString();
	}

	public static String buildPropertyEditHTML(HttpServletRequest req,Connection con,JSONObject item,Object value,int unit,boolean editable)
	{
		StringBuffer sb= new StringBuffer(1024);		
		String name = item.getString("name", "");	
		String type = item.getString("type", "varchar");
		
		String svalue = "";

		
		try
		{
			if(value!=null)
			{				
				if(type.equals("varchar"))
				{
					svalue = value.toString();
				}
				if(type.startsWith("decimal"))
				{
					// scale follows the "decimal" prefix
					int scale = FF.String2Int(type.substring(7));
					double d = (Double)ObjectTool.ChangeType(value, "java.lang.Double");
					svalue =ToString.double2String(d,false,scale);
				}
				if(type.equals("int"))
				{
					svalue = value.toString();
				}
				if(type.equals("datetime"))
				{
					svalue = FF.Get_yyyyMMdd_Date(value);
				}	
				if(type.equals("text"))
				{
					svalue = value.toString();
				}	
			}
			
			
		}
		catch(Exception e)
		{			
		}
		
		String editType = item.getString("edittype", "normal");
		// Datetime properties are always rendered by the date branch below, whatever their edit
		// type.
		if(editType.equals("normal")&& !type.equals("datetime"))
		{
			// Width by type: 50 for text, 30 for decimals, 12 for integers.
			int size = 50;
			if(type.startsWith("decimal"))
				size = 30;
			if(type.equals("int"))
				size = 12;
			sb.append("<input  type='text'  "+ (editable?"":" readonly disabled ") + " size="+size+"  class='news_property flatbox'  id=news_property_"+name);
			sb.append("  value='"+svalue+"'  ");
			if(type.equals("int")|| type.startsWith("decimal"))
				sb.append("   onkeydown='KeyDownFilterLong();' ");	
			sb.append(">");			
		}
		if(editType.equals("radiobutton"))
		{
			String editstyle =item.getString("editstyle", "");
			sb.append("<fieldset  style='width:100%; padding :3px;'><legend style='color:black;'>\u8bf7\u9009\u62e9\uff1a</legend>");
			String selected = "";
			try
			{
				LinkedHashMap map = new LinkedHashMap();
				// getDDLBMap fills the ordered map with stored value as key and display label as
				// value, read from the config named by editstyle; a failure here drops the rest of
				// the widget.
				LoadFlowFormConfig.getDDLBMap(req,unit,editstyle,map,null);		
				Iterator it = map.keySet().iterator();
				while(it.hasNext())
				{
					String dv = (String) it.next();
					// The option whose key equals the formatted stored value is checked; with no
					// stored value, none is.
					selected = dv.equals(svalue)?" checked ":"";
					sb.append("<div style='float:left'  style='width:10px;'><table border=0><tr><td>");
					sb.append("<input type='radio'  "+ (editable?"":" readonly disabled ") + "  class='news_property'  name= news_property_"+name +"   id=news_property_"+name);
					sb.append("  value=\"" + dv+"\"  "+selected+"></td><td nowrap width=99%>");
					sb.append((String) map.get(dv)+"</td></tr></table></div>");				
				}
				sb.append("</fieldset>");		
			}
			catch(Exception e){}
		}
		if(editType.equals("select"))
		{
			String editstyle =item.getString("editstyle", "");
			try
			{
				LinkedHashMap map = new LinkedHashMap();
				LoadFlowFormConfig.getDDLBMap(req,unit,editstyle,map,null);									
				sb.append("<select  "+ (editable?"":" disabled ")  +"   class='news_property'  id=news_property_"+name+">");
				Iterator it = map.keySet().iterator();
				while(it.hasNext())
				{
					String dv = (String) it.next();
					// A select with no matching key shows the browser's first option, even though
					// nothing is stored.
					String selected = dv.equals(svalue)?" selected ":"";
					sb.append("<option  "+selected+" value=\""+dv+"\">"+(String) map.get(dv) +"</option>");
	
				}
				sb.append("</select>");		
			}
			catch(Exception e){}
		}
		if(type.equals("datetime"))
		{
			// The field is always readonly, so a date can only be chosen through the calendar
			// button, which is added only when editable.
			sb.append("<input "+ (editable?"":" readonly ") +" type='text'    size=10  readonly class='news_property flatbox'  id=news_property_"+name);
			sb.append("  value='"+svalue+"'>");	
			if(editable){
			sb.append("<img src='image/calendar18.gif' width='18' height='18' align='absmiddle' class='asbutton'  ");
			sb.append(" onClick=\"setday(this,document.getElementById('news_property_"+name+"'));\">");		}
		}
		return sb.toString();
	}	
}
