/*
 * Builds the HTML for a role-permission editor over the system favorites tree of folders and
 * links, and stores the role's choices in oa_role_right. getChildrenCode lists the children of one
 * folder and renders each with buildFolderHTML or buildURLHTML. Each row carries radio buttons
 * whose grantState or setDetailGrantState calls reach setGrantState or setDetailGrantState, which
 * save the choice and send back a rebuilt row. getDetailGrantState and buildDetailHTML cover the
 * per-operation rights of bill, code and report links. Other entry points write named resource
 * rights or user-role bindings. After writing rights, the code clears RBAC_cache for the unit and
 * runs the reset service, so later reads of the cache see the change.
 */
package dalnerio.RBAC;

import IM.server.PushServer;
import IM.util.Base64Coder;

import excel.core.impl.DelayRun;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.RBAC_Operation;
import dalnerio.mail.jstl.SystemFavoriteClassInfo;
import dalnerio.mail.jstl.SystemFavoriteInfo;
import dalnerio.mail.jstl.SystemFavoriteRBAC;
import dalnerio.util.FF;

/**
 * The public instance methods start from a result of success true with an empty message. When an
 * exception is caught they set success to false and put the exception text in message. The
 * instance methods read the inherited request to find the current user or session.
 */
public class RoleRightManage extends ZRPC 
{
	/**
	 * Returns, under ZRPC.flatReturn, the HTML rows for the child folders and links of folder
	 * parentid as seen by role roleid. rolepid is the parent role; a nonzero value adds the
	 * inherit choice.
	 */
	public JSONObject getChildrenCode(JSONObject p)
	{
		JSONObject ret = new JSONObject("{\"success\":true , \"message\":\"\"}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		int unit = user.getUnit();
		Connection con = null;		
		try
		{
			con = dbf.getConnection();
			GetGrantStateFromDB gsFromDB = new GetGrantStateFromDB(con);
			TimeMark tm = new TimeMark();
			// Each parameter defaults to 0. A parentid of 0 is the top level, which skips the
			// folder commission check below.
			int pid = p.getInt("parentid" , 0);
			int roleid = p.getInt("roleid" , 0);
			int rolepid = p.getInt("rolepid" , 0);
			if( pid > 0 )
			{
				// The role's own operation-0 commission on the parent folder decides whether its
				// children are shown. When it is refused, the method returns a single red notice
				// and no child rows.
				RBAC_cache rbac = RBAC_cache.getInstance(con,  unit);
				if( rbac == null ) throw new Exception("无法得到RBAC_cacne");
				boolean passregex = rbac.onCommission( roleid, "folder", pid , 0  , gsFromDB );
				if( !passregex )
				{
					ret.put(ZRPC.flatReturn, "<div style='color:red;'>&nbsp;&nbsp;&nbsp;本工作台下的子目录及链接的操作权限都被不授与</div>");
					return ret;
				}
			}
			
			
			//	优化一：把子类和链接一次查询
			String sql = new StringBuilder().append("select  a.id , a.name , '' as url ,  a.no  , a.ispublic , 'folder' as type_  , b.grantstate  from  oa_favorite_sys_class ")
			.append(" a left join oa_role_right ")
			.append(" b on (b.roleid=").append(roleid).append( " ")
			.append("  and b.operationid=0  and b.resourcetype='folder'  and ")
			.append( " b.resourceid=a.id  ")
			.append( "  )   ")
			.append( " where  pid=").append( String.valueOf(pid))
			.append( "   union ")
			.append( " select c.id , c.name , c.url, c.no , 1 as ispublic , 'url' as type_  , d.grantstate   from oa_favorite_sys  c ")
			.append( " left join oa_role_right ")
			.append( " d on (d.roleid=").append(roleid).append( " ")
			.append( " and d.operationid=0  and  d.resourcetype='url'  and ")
			.append( " d.resourceid=c.id ) ")
			.append( "  ")
			.append( "  ")
			.append( "  "	)	
			.append( " where  class_id=").append( pid).append(" order by no").toString();
			
			// The query built above unions the subfolders of pid with the links whose class_id is
			// pid. Both sides are left-joined to the role's operation-0 right row of the matching
			// type, so an item with no right row is still listed. Folders are tagged 'folder' and
			// links 'url'; the rows are ordered by no.
			FF.log(sql);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			// The unit condition given to retrieve limits the unioned rows to the current user's
			// unit.
			ds.retrieve( new StringBuilder().append(" unit=").append( unit).toString());
			
			StringBuffer sb = new StringBuffer();
			
			for(int i = 0 ; i < ds.getRowCount() ; i++)
			{
				int id = ds.getInt(i , "id");
				int grantstate = ds.getInt(i , "grantstate");
				String name = ds.getString(i , "name"); 
				// Double and single quotes are removed because the builders place the name inside
				// single-quoted onclick attributes and double-quoted JavaScript string arguments.
				name = FF.replaceAll( name, "\"", "");
				name = FF.replaceAll(name , "'", "");
				
				String url = ds.getString(i, "url");
				String checked1 = (grantstate==1) ? "checked":"";
				String checked2 = 	( rolepid == 0 &&  grantstate != 1  ) ||  ( ( rolepid > 0 && grantstate == 2 ) ) 			
				? "checked":"";
				String checked3 = ( rolepid > 0 &&  ( grantstate == 3 || grantstate == 0 ) )?"checked":"";
				
				// The type_ column set in the query picks the builder. Links get the detail-rights
				// link and the base64-encoded url; folders get the expand icon.
				if( ds.getString(i, "type_").equals("url") )
				{
					sb.append( buildURLHTML(con, request, name , url ,unit,  id, pid,roleid,rolepid,grantstate ,gsFromDB));
				}
				else
				{
					sb.append( buildFolderHTML(con,request, name , unit, id,pid,roleid,rolepid , grantstate , gsFromDB));
				}
			}
			
			
			// An empty folder yields a placeholder div instead of an empty string.
			if( ds.getRowCount() == 0 )
			{
				sb.append("<div>&nbsp;&nbsp;&nbsp;&nbsp;没有子项</div>");
			}
			String s = sb.toString();
			tm.stamp("结束" + ds.getRowCount());
			ret.put(ZRPC.flatReturn, s) ;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ret.put("success", false);	ret.put("message", e.getMessage());
		}
		finally
		{
			// This runs on every exit, including the early return for a refused parent folder.
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
	
	/**
	 * Renders one link row. The row has the icon, the name, a detail-rights link when the
	 * effective grant is on, and radio buttons sharing the name url<id> so they act as one group.
	 * grantstate 1 means grant, 2 means refuse and 3 means inherit from the parent role.
	 */
	public static String buildURLHTML(Connection con ,HttpServletRequest request, String name , String url , int unit, int id ,int pid , int roleid , int rolepid,  int grantstate  , GetGrantStateFromDB gsFromDB )
	{
		StringBuffer sb = new StringBuffer();
		// Exactly one radio is checked. For example, rolepid 0 with grantstate 0 checks refuse,
		// because a top role has no inherit option. rolepid 5 with grantstate 0 or 3 checks
		// inherit, and rolepid 5 with grantstate 2 checks refuse.
		String checked1 = (grantstate==1) ? "checked":"";
		String checked2 = 	( rolepid == 0 &&  grantstate != 1  ) ||  ( ( rolepid > 0 && grantstate == 2 ) ) 			
		? "checked":"";
		String checked3 = ( rolepid > 0 &&  ( grantstate == 3 || grantstate == 0 ) )?"checked":"";
		// The effective grant starts as the explicit grant. It is replaced below when the row
		// inherits.
		boolean granted = checked1.equals("checked");
		
		String inheritState = "";
		// In inherit mode, the effective grant is the parent role's operation-0 commission on this
		// url. The coloured label after the inherit radio shows that inherited result.
		if( checked3.equals("checked")  )
		{
			granted = RBAC_cache.getInstance(con,  unit).onCommission( rolepid, "url", id , 0  , gsFromDB );
			inheritState = new StringBuilder().append("<font color='").append(granted?"green":"gray").append("'>").append(granted?"(授与)":"(不授与)").append("</font>").toString();
		}
		
		String detailName = name;
		
		// The three url prefixes are distinct, so at most one detail link is added. Each passes
		// unit, id, pid, roleid and rolepid to the matching billDetail, codeDetail or reportDetail
		// script call.
		if (granted)
		{
			if( url.startsWith("bill_frame.jsp?id=") )
			{
				detailName = new StringBuilder().append(name).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href='javascript:billDetail(  ").append( unit).append(",").append( id).append(",").append( pid).append(",").append( roleid).append(",").append( rolepid).append( " );'>[详细权限]</a>").toString();
			}
			if( url.startsWith("treecode_frame.jsp?tableid=") )
			{
				detailName = new StringBuilder().append(name).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href='javascript:codeDetail( ").append( unit).append(",").append( id).append(",").append( pid).append(",").append( roleid).append(",").append( rolepid).append(");'>[详细权限]</a>").toString();
			}
			if( url.startsWith("system_report.jsp?id=") )
			{
				detailName = new StringBuilder().append(name).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href='javascript:reportDetail(  ").append( unit).append(",").append( id).append(",").append( pid).append(",").append( roleid).append(",").append( rolepid).append(");'>[详细权限]</a>").toString();
			}
		}
		
		// The url is encoded only after the prefix checks, which need the raw text. setGrantState
		// decodes it again. Encoding keeps quotes in the url from breaking the double-quoted
		// argument of grantState.
		url = Base64Coder.encode(url);
		
		String imgOpen =  SystemFavoriteInfo.getImg(request, unit , id);
		
		// The outer div id url_container_<id> names the row. Each radio passes its state value 1,
		// 2 or 3 to grantState along with the row's identifiers. The third radio is emitted only
		// when rolepid is nonzero.
		sb.append(new StringBuilder().append("<div  id=url_container_").append(id).append(" ><div>").toString())
		.append(new StringBuilder().append("<img src='").append(imgOpen).append("' align='absmiddle' style=' height:16px;'>&nbsp;").toString())
		.append(detailName)
		.append(new StringBuilder().append( " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input onclick='grantState(\"url\",\"").append(url).append("\", ").append( id).append(",1, \"").append(name).append("\", ").append( unit).append(",").append( pid).append(",").append( roleid).append(",").append( rolepid).append(");'   ").append( checked1).append( "  name=url").append( id).append( " type='radio'>授与").toString())
		.append(new StringBuilder().append( "<input   onclick='grantState(\"url\", \"").append(url).append("\", ").append( id).append(",2, \"").append(name).append("\", ").append( unit).append(",").append( pid).append(",").append( roleid).append(",").append( rolepid).append(");'  ").append( checked2).append( " name=url").append( id).append( " type='radio'>不授与").toString())
		.append(rolepid == 0 ? "" :new StringBuilder().append( "<input   onclick='grantState(\"url\", \"").append(url).append("\", ").append( id).append(",3, \"").append(name).append("\", ").append( unit).append(",").append( pid).append(",").append( roleid).append(",").append( rolepid).append(");'  ").append( checked3).append( " name=url").append( id).append( " type='radio'>继承").append( inheritState).toString())
		.append("</div></div> ");
		
		// The fragment is printed to standard output before it is returned.
		System.out.println( sb.toString());
		
		return sb.toString();
	}
	
		/**
		 * Renders one folder row the same way as buildURLHTML, with radios grouped as folder<id>
		 * and an empty url argument. A plus icon calls OpenOrClose with the folder id. Folders
		 * never get a detail-rights link, so the effective grant only colours the inherit label.
		 */
		public static String buildFolderHTML(Connection con, HttpServletRequest request, String name , int unit, int id ,int pid , int roleid , int rolepid  , int grantstate,GetGrantStateFromDB gsFromDB   )
		{
			StringBuffer sb = new StringBuffer();
			// The same checked rules as for links apply. For example, rolepid 0 and grantstate 1
			// checks grant, and grantstate 0 checks refuse.
			String checked1 = (grantstate==1) ? "checked":"";
			String checked2 = 	( rolepid == 0 &&  grantstate != 1  ) ||  ( ( rolepid > 0 && grantstate == 2 ) ) 			
			? "checked":"";
			String checked3 = ( rolepid > 0 &&  ( grantstate == 3 || grantstate == 0 ) )?"checked":"";
			
			String inheritState = "";
			if( checked3.equals("checked")  )
			{
				// The inherited state is the parent role's commission on this folder for operation
				// 0.
				boolean onCommision = RBAC_cache.getInstance(con,  unit).onCommission( rolepid, "folder", id , 0  , gsFromDB);
				
				inheritState = new StringBuilder().append("<font color='").append(onCommision ? "green" : "gray").append("'>").append(onCommision ? "(授与)" : "(不授与)").append("</font>").toString();
			}
			
			String imgOpen =  SystemFavoriteClassInfo.getImg(request , unit , id , pid , true);
	
			// 优化十：节点中添加id标记，方便以后查找
			sb.append(new StringBuilder().append("<div   id=folder_container_").append(id).append(" ><div><img onclick='OpenOrClose( this,").append(id).append( ");'  style='cursor:hand' value='").toString() )
			.append(id).append("'  src='image/plus.gif' align='absmiddle'>")
			.append(new StringBuilder().append("<img src='").append(imgOpen).append( "' align='absmiddle'>&nbsp;").toString())
			.append(name)
			.append(new StringBuilder().append( " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input onclick='grantState(\"folder\",\"\", ").append(id).append(",1, \"").append(name).append("\", ").append( unit).append(",").append( pid).append(",").append( roleid).append(",").append( rolepid).append(");'   ").append( checked1).append( "  name=folder").append( id).append( " type='radio'>授与").toString())
			.append(new StringBuilder().append( "<input   onclick='grantState(\"folder\", \"\",").append(id).append(",2, \"").append(name).append("\", ").append( unit).append(",").append( pid).append(",").append( roleid).append(",").append( rolepid).append(");'  ").append( checked2) .append(" name=folder").append(id ).append( " type='radio'>不授与").toString())
			.append(rolepid == 0 ? "" :new StringBuilder().append( "<input   onclick='grantState(\"folder\", \"\",").append(id).append(",3, \"").append(name).append("\", ").append( unit).append(",").append( pid).append(",").append( roleid).append(",").append( rolepid).append(");'  ").append( checked3) .append(" name=folder").append(id ).append(" type='radio'>继承").append( inheritState).toString())
			.append("</div></div> ");
		
			return sb.toString();
		}
		
		/**
		 * Reads the request parameters and delegates with the user's unit, a delayed cache refresh
		 * and no push target (user id 0).
		 */
		public JSONObject setResourceGrantState( JSONObject p )
		{
			User user = User.getUserFromRequest(request);
			int roleid = p.getInt("roleid" ,0);
			int templateid = p.getInt("templateid"  , 0);
			int flowid = p.getInt("flowid"  , 0);
			int grantstate = p.getInt("grantstate",0);
			String config = p.getString( "config" , "");
			String resourcename = p.getString("resourcename" , "");
			return setResourceGrantState( resourcename,  user.getUnit() ,  roleid ,  templateid ,  flowid , 
					 grantstate ,  config,  true,  0 ,  "");
		}
		
		/**
		 * For each named resource, makes sure an oa_rbac_resource row exists, then sets the role's
		 * operation-0 'url' right with grantstate and config. Progress can be pushed to
		 * pushMsgToUserId. needRefresh decides whether the cache is reset after a delay.
		 */
		public static JSONObject setResourceGrantState(String resourcename,int unit, int roleid ,int templateid , int flowid , 
				int grantstate , String config , boolean needRefresh , int pushMsgToUserId , String pushMsgType)
		{
			JSONObject ret = new JSONObject("{success:true , message:''}");
			DBF dbf = DBF.getInstance();
			Connection con = null;
			try
			{
				TimeMark tm = new TimeMark();
				con = dbf.getConnection();
				
				int pid = FF.GetIntFromSQL(con, new StringBuilder().append("select pid from oa_role where id=").append(roleid).toString());
				int operationid = 0;
				
				// 资源名不是一个，是多个
				String t = resourcename;
				// resourcename is either the text of a JSON array or one plain name. A plain name
				// such as abc becomes ["abc"], so the loop handles both the same way.
				if( !t.startsWith("["))
				{
					t = new StringBuilder().append("[\"").append(t).append("\"]").toString();
				}	
				JSONArray ja = new JSONArray(t);
				
				// The resource store writes every column, including the id that is set from the
				// sequence below. The right store uses the same column rule as the other
				// oa_role_right writers in this class.
				DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_rbac_resource ");
				ds.setUpdateProperty("oa_rbac_resource", "id", "*", "id");
				
				DataStore_2 dsRight = DataStoreFactory.newDataStore(con, "select * from oa_role_right");
				dsRight.setUpdateProperty("oa_role_right", "id", "*|~id", "id");
				
				// The flow info map is used only to build formula_html after the loop.
				HashMap defaultValueMap = FlowForm.flowInfoMap();

				
				// 这里为资源生成id
				Sequence.InitNegativeSequence(con, "oa_rbac_resource.id", " select min(id) from oa_rbac_resource");
				tm.stamp("initSequence");
				// The cache is fetched once and used to map each name to an id.
				RBAC_cache rbac = RBAC_cache.getInstance(con, unit);
				
				int CC = ja.length() ;
				
				for(int i = 0 ; i < ja.length() ; i++)
				{
					resourcename = ja.getString(i);
					
					// Progress is pushed only when a target user is given and there is more than
					// one resource. For 3 names the messages run percent1/3, percent2/3 and
					// percent3/3, each after a message naming the resource.
					if( pushMsgToUserId > 0 &&  CC > 1 ) PushServer.sendMessage(pushMsgToUserId, pushMsgType, "处理：" + resourcename);
					if( pushMsgToUserId > 0 &&  CC > 1 ) PushServer.sendMessage(pushMsgToUserId, pushMsgType, "percent" + (i + 1) + "/" + CC);
					
					FF.log("percentaaa" + (i + 1) + "/" + CC);
					
					// An id of 0 means the cache does not know the name. The code then looks the
					// name up in the table, doubling single quotes for the SQL literal, and
					// inserts a row if none exists.
					int resourceid = rbac.rbacResourceName2Id(con, resourcename);
					
					if (resourceid == 0)
					{
						ds.retrieve( new StringBuilder().append(" name='").append(resourcename.replace("'", "''")).append("'").toString());
						if( ds.getRowCount() == 0 )
						{
							ds.insertRow(0);
							ds.setValue(0, "id", Sequence.NextNegativeSequence(con, "oa_rbac_resource.id"));
							ds.setValue(0, "templateid" , templateid);
							ds.setValue(0, "flowid" , flowid);
							ds.setValue(0, "name" , resourcename);
							if( !ds.update( true ) )
							{
								throw new Exception("为资源生成ID失败：" + ds.getError().getMessage());
							}
							ds.retrieve( new StringBuilder().append(" name='").append(resourcename.replace("'", "''")).append("'").toString());
						}
						// After the optional insert, the name must match exactly one row.
						// Otherwise the exception stops the loop, and resources handled earlier in
						// the loop stay written.
						if( ds.getRowCount() != 1 )
						{
							throw new Exception("无法唯一定位到资源：" + resourcename );
						}
						resourceid	=	ds.getInt(0, "id");
					}
					
					// Rights written here are always of type 'url' with operation 0.
					String resourcetype = "url";
					String where = new StringBuilder().append(" roleid=").append(roleid).append(" and  resourceid=").append(resourceid).append("  and resourcetype='").append(resourcetype).append("'  and operationid=").append( operationid).toString();
					dsRight.retrieve(where);
					// Duplicate right rows are deleted together. The next retrieve then finds
					// none, so one fresh row is inserted and exactly one row remains.
					if( dsRight.getRowCount() > 1 )
					{
						FF.SafeExecute( con, new StringBuilder().append("delete from oa_role_right  where ").append( where).toString());
					}		
					
					dsRight.retrieve(where);
					if( dsRight.getRowCount() == 0 )
					{
						dsRight.insertRow(0);
						dsRight.setValue(0, "resourcetype", resourcetype);
						dsRight.setValue(0, "roleid", roleid);
						dsRight.setValue(0, "resourceid", resourceid);
						dsRight.setValue(0, "operationid", operationid);
					}
					// config is split into pieces, and up to three of them go into config, config2
					// and config3. All three columns are blanked first, so a shorter config leaves
					// no stale text from an earlier save.
					String [] configs = FF.splitString2Array(config, 3980);
					dsRight.setValue( 0, "grantstate" ,grantstate );
					
					dsRight.setValue(0, "config" , "");
					dsRight.setValue(0, "config2" , "");
					dsRight.setValue(0, "config3" , "");
					if( configs.length >= 1) dsRight.setValue(0, "config" , configs[0] );
					if( configs.length >= 2) dsRight.setValue(0, "config2" , configs[1] );				
					if( configs.length >= 3) dsRight.setValue(0, "config3" , configs[2] );
					dsRight.update(true);
					tm.stamp("set one ok " + i + "/" + ja.length());
				}
				
				// After the loop, resourcename holds the last array element. The response and
				// formula_html therefore describe the last resource handled.
				ret.put("resourcename" , resourcename );
				
				ret.put("formula_html" , TemplateFlowRightConfig.defaultValueHTML(resourcename, config, defaultValueMap));
				
				// Final copies are needed for the anonymous task. DelayRun runs it under the key
				// rbac_flow_right after 2000 ms. The cache is cleared and the reset service
				// started only when needRefresh was passed as true.
				final int unitForRefresh = unit;
				final boolean refreshNeeded = needRefresh;
				DelayRun.delayRun("rbac_flow_right", new TimerTask() {
					public void run() {
						if( refreshNeeded )
						{
							RBAC_cache.service_clearCache(unitForRefresh);
							FF.runService("service_Reset_RBAC_cache.jsp?unit=" + unitForRefresh, false);
						}
					}
				}, 2000);
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				ret.put(("success"), false);
				ret.put(("message"), e.getMessage()); 	
			}
			finally
			{
				dbf.ReleaseConnection(con);
			}
			return ret;
		}
		
	//把所有上级文件及自己设置为授与
	public static void grantFolderAndSuper(Connection con , int id ,int roleid) throws Exception
	{
		if( id == 0 ) return;
	
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_role_right");
		String where = new StringBuilder().append(" roleid=").append(roleid).append(" and  resourceid=").append(id).append("  and resourcetype='folder'  and operationid=0").toString();
		ds.setUpdateProperty("oa_role_right", "id", "*|~id", "id");
		ds.retrieve(where);
		if( ds.getRowCount() == 0 )
		{
			// The oa_role_right id sequence is seeded from the current maximum before a new row is
			// inserted.
			Sequence.InitSequence(con, "oa_role_right.id", "select max(id) from oa_role_right");
			ds.insertRow(0);
			ds.setValue(0, "resourcetype", "folder");
			ds.setValue(0, "roleid", roleid);
			ds.setValue(0, "resourceid", id);
			ds.setValue(0, "operationid", 0.0);
		}
		ds.setValue(0, "grantstate", 1.0);
		if( ! ds.update(true) )
		{
			throw new Exception( ds.getError().getMessage() );
		}
		
		int pid = FF.GetIntFromSQL(con , new StringBuilder().append("select pid from oa_favorite_sys_class where id=").append(id).toString());
		
		grantFolderAndSuper( con , pid , roleid);
	}
	
	/**
	 * Takes resourcetype ('folder' or 'url'), roleid, resourceid, operationid and grantstate, plus
	 * the session id. A non-empty error string from the static version is turned into a failed
	 * result.
	 */
	public JSONObject setGrantStateSimple(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try
		{
			TimeMark tm = new TimeMark();
			con = dbf.getConnection();
			String resourcetype = p.getString("resourcetype" , "");	// folder url
			int roleid = p.getInt("roleid" , 0);
			int resourceid = p.getInt("resourceid" , 0 );
			int operationid = p.getInt("operationid" , 0 );
			int grantstate = p.getInt("grantstate" , 0 );
			
			String sessionid = request.getSession().getId();
			
			String err = setGrantStateSimple( con ,  user.getUnit(), sessionid, resourcetype,roleid,
					 resourceid,operationid,grantstate);
			if( !err.equals(""))
			{
				throw new Exception(err);
			}
		}
		catch(Exception e)
		{
			ret.put("success", false);	ret.put("message", e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * Returns an empty string on success or the update error message. An error is returned, not
	 * thrown, so the caller decides how to report it.
	 */
	public static String setGrantStateSimple(Connection con  , int unit, String sessionid, String resourcetype,int roleid,int resourceid,int operationid,int grantstate) throws Exception
	{
		String ret = "";
		
		String url = "";
		
		// Granting a link or folder first grants every ancestor folder, so the granted item is
		// reachable in the tree. A link's parent is its class_id and a folder's parent is its pid.
		// Only links load url, which the detail-rights step below needs.
		if( grantstate == 1 )
		{
			int pid = 0;
			
			if( resourcetype.equals("url") ) 
			{//当grantstate 设置为1，就是授与的时候，把子类的所有父类的都设置为授与
				pid = FF.GetIntFromSQL(con,"select class_id from oa_favorite_sys where id=" + resourceid);
				url = FF.GetStringFromSQL(con, "select url from oa_favorite_sys where id=" + resourceid);
			}
			else
			{
				pid = FF.GetIntFromSQL(con,"select pid from oa_favorite_sys_class where id=" + resourceid);
			}
			
			grantFolderAndSuper( con , pid , roleid);
		}
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_role_right");
		// Single quotes in resourcetype are doubled for the SQL literal.
		String where = new StringBuilder().append(" roleid=").append(roleid).append(" and  resourceid=").append(resourceid).append("  and resourcetype='").append(resourcetype == null ? null : resourcetype.replace("'", "''")).append("'  and operationid=").append(operationid).toString();
		ds.retrieve(where);
		ds.setUpdateProperty("oa_role_right", "id", "*|~id", "id");
		// Duplicates are deleted and the store reloaded, so at most one row is updated below.
		if( ds.getRowCount() > 1 )
		{
			FF.SafeExecute(con,"delete from oa_role_right  where " + where);
			ds.retrieve(where);
		}

	
		if( ds.getRowCount() == 0 )
		{
			Sequence.InitSequence(con, "oa_role_right.id", "select max(id) from oa_role_right");
			ds.insertRow(0);
			ds.setValue(0, "resourcetype", resourcetype);
			ds.setValue(0, "roleid", roleid);
			ds.setValue(0, "resourceid", resourceid);
			ds.setValue(0, "operationid", operationid);
		}
		ds.setValue(0, "grantstate" , grantstate);
		if( ! ds.update(true) )
		{
			// On failure the detail grants and the cache reset are skipped.
			return ds.getError().getMessage();
		}	
		
		// url is empty unless a link was granted, so these prefix checks only apply to links. A
		// bill, code or report link gets the full set of detail operations granted.
		if( grantstate ==		1)
		{			
			if( url.startsWith("bill_frame.jsp?id=") )
			{
				grantAllDetailRightOfResourceidToRole(  con,  resourceid,  resourcetype,  roleid   , RBAC_Operation.billRightMap);
			}
			if( url.startsWith("treecode_frame.jsp?tableid=") )
			{
				grantAllDetailRightOfResourceidToRole(  con,  resourceid,  resourcetype,  roleid   , RBAC_Operation.codeRightMap);
			}
			if( url.startsWith("system_report.jsp?id=") )
			{
				grantAllDetailRightOfResourceidToRole(  con,  resourceid,  resourcetype,  roleid   , RBAC_Operation.reportRightMap);
			}
		}
		
		// The local cache is cleared, and the reset service receives both the unit and the
		// caller's session id.
		RBAC_cache.service_clearCache(unit);
		FF.runService("service_Reset_RBAC_cache.jsp?unit=" + unit+"&sessionid="+sessionid, false);		
		
		return ret;
	}
	
	/**
	 * Saves one grant-state choice from the tree and, when the state changed, returns rebuilt row
	 * HTML under html. The unit parameter, defaulting to 1, is used only for rendering; the cache
	 * reset uses the logged-in user's unit.
	 */
	public JSONObject setGrantState(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try
		{
			TimeMark tm = new TimeMark();
		
			String resourcetype = p.getString("resourcetype" , "");	// folder url
			int roleid = p.getInt("roleid" , 0);
			int resourceid = p.getInt("resourceid" , 0 );
			int operationid = p.getInt("operationid" , 0 );
			int grantstate = p.getInt("grantstate" , 0 );
			int pid = p.getInt("pid" , 0 );
			int unit = p.getInt("unit" , 1 );
			int rolepid = p.getInt("rolepid" , 0 );
			
			con = dbf.getConnection();
	
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_role_right");
			String where = new StringBuilder().append(" roleid=").append(roleid).append(" and  resourceid=").append(resourceid).append("  and resourcetype='").append(resourcetype.replace("'", "''")).append("'  and operationid=").append(operationid).toString();
			ds.retrieve(where);
			ds.setUpdateProperty("oa_role_right", "id", "*|~id", "id");
			// Duplicate rows for this role, resource, type and operation are deleted, and the
			// reload then leads to one new row.
			if( ds.getRowCount() > 1 )
			{
				FF.SafeExecute(con,"delete from oa_role_right  where " + where);
			}
			ds.retrieve(where);
			if( ds.getRowCount() == 0 )
			{
				Sequence.InitSequence(con, "oa_role_right.id", "select max(id) from oa_role_right");
				ds.insertRow(0);
				ds.setValue(0, "resourcetype", resourcetype);
				ds.setValue(0, "roleid", roleid);
				ds.setValue(0, "resourceid", resourceid);
				ds.setValue(0, "operationid", operationid);
			}
			// This comparison must come before the new value is written at the save. For example,
			// a stored 2 with a requested 1 gives true; a repeated click on the same state gives
			// false and no html.
			boolean needRefresh = grantstate != ds.getInt(0, "grantstate");
			ret.put("needRefresh", needRefresh );
			
			// This reverses the base64 encoding done in buildURLHTML. For folders the url argument
			// is empty, so url stays empty.
			String url = Base64Coder.decode( p.getString("url", ""));
			
			//修改DOM
			if( needRefresh ) 
			{
				String name = p.getString("name", "");
				GetGrantStateFromDB gsFromDB = new GetGrantStateFromDB(con);
				if( resourcetype.equals("folder") )
				{
					ret.put("html" ,	buildFolderHTML( con,request, name , unit, resourceid,pid,roleid,rolepid, grantstate, gsFromDB) );
				}
				else
				{
					ret.put("html",	buildURLHTML( con,  request ,name , url , unit, resourceid, pid,roleid,rolepid,grantstate ,gsFromDB));
				}
			}
	
			ds.setValue(0, "grantstate", grantstate);
			if( ! ds.update(true) )
			{
				throw new Exception( ds.getError().getMessage());
			}
			
			// Granting a bill, code or report link also grants all of its detail operations,
			// unless the role already has some.
			if( grantstate == 1 )
			{			
				if( url.startsWith("bill_frame.jsp?id=") )
				{
					grantAllDetailRightOfResourceidToRole(  con,  resourceid,  resourcetype,  roleid   , RBAC_Operation.billRightMap);
				}
				if( url.startsWith("treecode_frame.jsp?tableid=") )
				{
					grantAllDetailRightOfResourceidToRole(  con,  resourceid,  resourcetype,  roleid   , RBAC_Operation.codeRightMap);
				}
				if( url.startsWith("system_report.jsp?id=") )
				{
					grantAllDetailRightOfResourceidToRole(  con,  resourceid,  resourcetype,  roleid   , RBAC_Operation.reportRightMap);
				}
			}
			
			// The cache is reset even when needRefresh is false.
			RBAC_cache.service_clearCache(user.getUnit());
			FF.runService("service_Reset_RBAC_cache.jsp?unit=" + user.getUnit(), false);

				
		}
		catch(Exception e)
		{
			ret.put("success", false);	ret.put("message", e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
	
	/**
	 * Grants every operation key in operationMap for this role, resource and type. The keys must
	 * be Integer because of the cast. If the role already has any right row with a nonzero
	 * operation here, the method returns at once, so detail rights set earlier are kept.
	 */
	private static void grantAllDetailRightOfResourceidToRole(Connection con ,  int resourceid, String resourcetype,int roleid , HashMap operationMap )
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_role_right");
		String where = new StringBuilder().append(" roleid=").append(roleid).append(" and  resourceid=").append(resourceid).append("  and resourcetype='").append(resourcetype.replace("'", "''")).append("'  and operationid<>0 ").toString();
		ds.retrieve(where);
		if( ds.getRowCount() > 0 ) return;
		ds.setUpdateProperty("oa_role_right", "id", "*|~id", "id");
		Iterator it = operationMap.keySet().iterator();
		while( it.hasNext())
		{
			int operationid = (Integer) it.next();
			// Each new row is inserted at position 0, and the returned index is used to fill it.
			int row = ds.insertRow(0);
			ds.setValue(row, "resourcetype", resourcetype);
			ds.setValue(row, "roleid", roleid);
			ds.setValue(row, "resourceid", resourceid);
			ds.setValue(row, "operationid", operationid);
			ds.setValue(row, "grantstate", 1.0);
		}
		ds.update(true);
	}
	
	/**
	 * Works like setGrantState for one detail operation of a link. The type is fixed to 'url',
	 * operationid comes from the request, and the rebuilt row comes from buildDetailHTML using the
	 * type bill, code or report.
	 */
	public JSONObject setDetailGrantState(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try
		{
			TimeMark tm = new TimeMark();
		
			String  resourcetype = "url";
			String  type = p.getString("type" , "");	// bill report code
			int roleid = p.getInt("roleid" , 0);
			int resourceid = p.getInt("resourceid" , 0 );
			int operationid = p.getInt("operationid" , 0 );
			int grantstate = p.getInt("grantstate" , 0 );
			int pid = p.getInt("pid" , 0 );
			int unit = p.getInt("unit" , 1 );
			int rolepid = p.getInt("rolepid" , 0 );
			
			con = dbf.getConnection();
	
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_role_right");
			String where = new StringBuilder().append(" roleid=").append(roleid).append(" and  resourceid=").append(resourceid).append("  and resourcetype='").append(resourcetype).append("'  and operationid=").append(operationid).toString();
			ds.retrieve(where);
			ds.setUpdateProperty("oa_role_right", "id", "*|~id", "id");
			if( ds.getRowCount() > 1 )
			{
				FF.SafeExecute(con,"delete from oa_role_right  where " + where);
			}
			ds.retrieve(where);
			if( ds.getRowCount() == 0 )
			{
				ds.insertRow(0);
				ds.setValue(0, "resourcetype", resourcetype);
				ds.setValue(0, "roleid", roleid);
				ds.setValue(0, "resourceid", resourceid);
				ds.setValue(0, "operationid", operationid);
			}
			// The change check reads the stored state before the new value is written below.
			boolean needRefresh = grantstate != ds.getInt(0, "grantstate");
			ret.put("needRefresh", needRefresh );
			
			//修改DOM
			if( needRefresh ) 
			{
				String name = p.getString("name", "");
				GetGrantStateFromDB gsFromDB = new GetGrantStateFromDB(con);
				ret.put("html" ,	buildDetailHTML( con,request, type ,name , unit, resourceid,pid,operationid,roleid,rolepid, grantstate, gsFromDB) );
			}
	
			ds.setValue(0, "grantstate", grantstate);
			ds.update(true);
			
			RBAC_cache.service_clearCache(user.getUnit());
			FF.runService("service_Reset_RBAC_cache.jsp?unit=" + user.getUnit(), false);
		}
		catch(Exception e)
		{
			ret.put("success", false);	ret.put("message", e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}
	
	/**
	 * state 1 binds the user to the role; any other value only removes the binding.
	 */
	public JSONObject setUserRole(JSONObject p)
	{
		int roleid = p.getInt("roleid" , 0);
		int userid = p.getInt("userid" , 0);
		int state = p.getInt("state" , 0);	//1: 授与 ; 0 : 不授与
		
		return setUserRole( userid,  roleid,  state);
	}
	
	public static JSONObject setUserRole( int userid, int roleid , int state) 
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			// The existing binding is always deleted first. State 1 therefore leaves exactly one
			// row and other states leave none, so repeated grants never duplicate.
			FF.SafeExecute (con," delete oa_user_role where userid=" + userid + "  and roleid=" +roleid);
			if( state == 1 )
			{
				DataStore_2 ds = DataStoreFactory.newDataStore(con , "select * from oa_user_role");
				ds.insertRow(0);
				ds.setUpdateProperty("oa_user_role", "id", "*|~id", "id");
				ds.setValue(0, "userid",userid);
				ds.setValue(0, "roleid",roleid);
				ds.update(true);
			}
			
			/* 用户与角色的绑定已修改，延迟刷新用户信息缓存 */
			User.delayRefreshUserInfo();
			
		}
		catch(Exception e)
		{
			ret.put("success", false);	ret.put("message", e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}	

	/**
	 * Applies the comma-separated roleid list to every member of group groupid. action 'revoke'
	 * removes those roles, 'grant' adds them, and 'overwrite' replaces each member's roles with
	 * them. Any other action changes no bindings.
	 */
	public JSONObject setGroupRole(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try
		{
			String roleid_ = p.getString("roleid" , ""); //可传多个，逗号分隔
			int groupid = p.getInt("groupid" , 0);
			String action = p.getString("action" , "" );	//  覆盖、增加、去除  - 对应 overwrite grant revoke
			
			con = dbf.getConnection();
			
			// Entries of the role list that convert to 0 are skipped in both branches.
			String[] roleids = roleid_.split(",");
			// Members come from both oa_myfriend and oa_group_user. The union drops duplicate
			// users, and its single column is read under the first select's name, user_id.
			DataStore_2 dsUser = DataStoreFactory.newDataStore(con, "select  user_id   from  oa_myfriend  where  group_id= " + groupid +
			" union 	select distinct  userid from oa_group_user where groupid=" + groupid );
			
			dsUser.retrieve();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_user_role");
			ds.setUpdateProperty("oa_user_role", "id", "*|~id", "id");
			
			if( action.equals("revoke"))
			{
					// Each listed role is deleted for each member, and that member's cached system
					// favorites are cleared afterwards.
					for(int i = 0 ; i < dsUser.getRowCount() ; i++)
					{
						int userid = dsUser.getInt(i, "user_id");
						for(int j = 0 ; j < roleids.length ; j++)
						{
							int roleid = FF.String2Int(  roleids[j] );
							if( roleid != 0 )
							FF.SafeExecute (con," delete oa_user_role where userid=" +userid +" and roleid=" +roleid );
						}
						SystemFavoriteRBAC.clearSysFavoriteForSomeone(userid);
					}
				
			}
			if( action.equals("overwrite") || action.equals("grant"))
			{
				for(int i = 0 ; i < dsUser.getRowCount() ; i++)
				{
					int userid = dsUser.getInt( i, "user_id");
					
					// Overwrite deletes all of the member's roles before the new ones are added.
					if( action.equals("overwrite") )
					{
						FF.SafeExecute( con, " delete oa_user_role where userid=" +userid);
					}
					for(int j = 0 ; j < roleids.length ; j++)
					{
						int roleid = FF.String2Int(roleids[j]);
						if( roleid != 0 )
						{
							int row = ds.insertRow(999999);
							ds.setValue(row, "userid", userid);
							ds.setValue(row, "roleid", roleid );
						}
					}
					// Rows are saved once per member. A failure throws, and members handled
					// earlier keep their changes.
					if( !ds.update(true) )
					{
						throw new Exception(ds.getError().getMessage());
					}
					// Resetting after each member leaves the store empty, so the next member's
					// update saves only that member's new rows.
					ds.reset();//这句很重要
					SystemFavoriteRBAC.clearSysFavoriteForSomeone(userid);
				}
			}
			
			
			
			/* 用户与角色的绑定已修改，延迟刷新用户信息缓存 */
			User.delayRefreshUserInfo();
			
		}
		catch(Exception e)
		{
			ret.put("success", false);	ret.put("message", e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}	

	/**
	 * Wraps text a as a link to href opened in target, with the item icon, in a one-row table.
	 */
	private static String buildA( String a , String href , String target )
	{
		// target 如 _blank
		return new StringBuilder().append("<div><table border=0><tr><td><img src=\"image/item/90.gif\" align=\"absmiddle\"></td><td><a href='").append(href).append("' target='").append( target).append("'>").append(a).append("</a></td></tr></table></div>").toString();
	}
	/**
	 * Builds the detail-rights panel for link resourceid. type 'bill', 'code' or 'report' selects
	 * the operation map, and any other type throws. Bills and reports get links to the template
	 * field-rights pages first. Then one radio row is added for each operation in the map.
	 */
	public JSONObject getDetailGrantState(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			
			StringBuffer sb = new StringBuffer();
		
			int roleid = p.getInt("roleid" , 0);
			int rolepid = p.getInt("rolepid" , 0);
			int unit = p.getInt("unit" , 0 );
			int id = p.getInt("resourceid" , 0 );
			int pid = p.getInt("pid"  , 0 );
			
			String type = p.getString("type" , "");
			
			HashMap map = null;
			
			if( type.equals("bill") ) map = RBAC_Operation.billRightMap;
			if( type.equals("code") ) map = RBAC_Operation.codeRightMap;
			if( type.equals("report") ) map = RBAC_Operation.reportRightMap;
			
			if( map == null )	throw new Exception("没有处理的类型：" + type );
			
			// 为单据添加流程链接
			if( type.equals("bill") )
			{
				// The billtype and id are read from the link's stored url query string. A missing
				// billtype becomes -999999, which the flow lookup then matches.
				String url = FF.GetStringFromSQL(con, "select   url  from oa_favorite_sys where id="+ id);
				String billType = FF.GetStringFromQueryString(request,url,"billtype", "-999999", "");
				String billID  = FF.GetStringFromQueryString(request,url,"id","", "");
				
				int templateid = FF.GetIntFromSQL(con, " select  template_id from  oa_bill    where  id="+ FF.String2Int(billID) );
				// The bill's flow row is chosen by billtype, falling back to the -999999 row when
				// no billtype is given.
				DataStore_2 ds_billTypeInfo = DataStoreFactory.newDataStore( con, "select * from  oa_bill_flow where billid=" + FF.String2Int(billID));
				if( !billType.equals("") && !billType.equals(String.valueOf(-999999)) )
				{
					ds_billTypeInfo.retrieve( new StringBuilder().append(" billtype=").append(FF.String2Int(billType)).toString());
				}
				else
				{
					ds_billTypeInfo.retrieve( " billtype=-999999");
				}
				int flowid = ds_billTypeInfo.getInt(0, "flowid");
				
				if( flowid > 0 )
				{//有流程时，无流程数据的历史单据仍沿用单据权限设置，放在可展开的区域里
					sb.append( buildA( "流程权限设置",new StringBuilder().append("flow_columnright2list.jsp?flowid=").append(flowid).append("&templateid=").append( templateid ).toString(), "_blank"));
					
					String guid = DataStoreFactory.newGUID();
					
					sb.append(new StringBuilder().append("<div title='当单据挂接了流程，但由于某些原因（比如导入历史单据）单据没有对应的流程数据，那么这些单据的的权限设置仍沿用单据的权限设置，而不是流程的权限设置'><span class=asbutton onclick=' $E(\"").append(guid).append("\").style.display=\"\";'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;【点击这里设置无流程数据的历史单据权限】</span><br><br></div><div id='").append( guid).append("' style='display:none'>").toString());
				}
				
				sb.append( buildA( "字段查看权限及查看单据时可见表单、按钮点击权限设置",new StringBuilder().append("system_template_role_right.jsp?action=view&billtype=" ).append(billType).append("&roleid=").append( roleid).append("&templateid=").append( templateid).toString(), "_blank" ));
				
				sb.append( buildA( "字段编辑权限及新增/编辑单据时可见表单、按钮点击权限设置",new StringBuilder().append("system_template_role_right.jsp?action=edit&billtype=" ).append(billType).append("&roleid=").append( roleid).append("&templateid=").append( templateid).toString(), "_blank" ));
				if( flowid > 0 ) sb.append("</div>");
			}
			
			if( type.equals("report") )
			{
				String  url = FF.GetStringFromSQL(con, "select   url  from oa_favorite_sys where id="+  id);
				String  repoprtID  = FF.GetStringFromQueryString( request,url,"id","", "");
				int templateid = FF.GetIntFromSQL(con, " select  template_id from  oa_report    where  id="+  FF.String2Int(repoprtID) );
				
				sb.append( buildA( "字段查看权限设置",new StringBuilder().append("system_template_role_right.jsp?action=view&billtype=-999999&roleid=" ).append(roleid).append("&templateid=").append( templateid ).append("&onlycolumn=1").toString(), "_blank" ));
				sb.append( buildA( "字段编辑权限、表单可见、按钮点击等设置",new StringBuilder().append("system_template_role_right.jsp?action=edit&billtype=-999999&roleid=" ).append(roleid).append("&templateid=").append( templateid).toString(), "_blank" ));
			}
			
			// The role's current state for each operation of this link is collected. An operation
			// with no row gets 0, which renders as refuse for a top role or as inherit when
			// rolepid is set.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_role_right  where roleid="+ roleid + " and resourcetype='url'  and resourceid="+id);
			ds.retrieve();
			
			HashMap grantMap = new HashMap();
			for(int i = 0 ; i < ds.getRowCount() ; i++)
			{
				grantMap.put( new Integer( ds.getInt(i, "operationid") ), new Integer( ds.getInt(i, "grantstate")) );
			}
			
				
			Iterator it = map.keySet().iterator();
			
			GetGrantStateFromDB gsFromDB = new GetGrantStateFromDB(con);
			while( it.hasNext())
			{
				Integer operation = (Integer)it.next();
				String name = (String) map.get(operation);
				int grant = 0;
				if( grantMap.containsKey(operation))
				{
					grant = (Integer)grantMap.get(operation);
				}
				// The container id type-id-operation names each operation row, matching the radio
				// group name used in buildDetailHTML.
				sb.append(new StringBuilder().append("<div id=").append(type).append("-").append(id).append("-").append( operation.intValue()).append("-container>").toString())
				.append( buildDetailHTML( con,request, type ,name , unit, id,pid,operation.intValue(),roleid,rolepid, grant, gsFromDB) )
				.append("</div>");
			}
			
			
			ret.put("html" , sb.toString());
			
			// The finished HTML is also written to the log.
			FF.log(ret.getString("html", ""));
				
		}
		catch(Exception e)
		{
			ret.put("success", false);	ret.put("message", e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * Renders one operation of a link as a table row with radios named type-id-operation. The
	 * radios call setDetailGrantState with state 1, 2 or 3. In inherit mode, the label shows the
	 * parent role's commission for this operation on the url.
	 */
	public static String buildDetailHTML(Connection con, HttpServletRequest request , String type , String name , int unit, int id ,int pid , int operation , int roleid , int rolepid  , int grantstate ,GetGrantStateFromDB gsFromDB )
	{
		StringBuffer sb = new StringBuffer();
		String checked1 = (grantstate==1) ? "checked":"";
		String checked2 = 	( rolepid == 0 &&  grantstate != 1  ) ||  ( ( rolepid > 0 && grantstate == 2 ) ) 			
		? "checked":"";
		String checked3 = ( rolepid > 0 &&  ( grantstate == 3 || grantstate == 0 ) )?"checked":"";
		
		boolean granted = checked1.equals("checked");
		
		String inheritState = "";
		if( checked3.equals("checked")  )
		{
			granted = RBAC_cache.getInstance(con,  unit).onCommission(rolepid,"url",id,operation  ,gsFromDB);
			inheritState = new StringBuilder().append("<font color='").append(granted?"green":"gray").append("'>").append(granted?"(授与)":"(不授与)").append("</font>").toString();
		}
		
		SystemFavoriteInfo.getImg(request,unit, id);
		
		// 优化十：节点中添加id标记，方便以后查找
		sb.append("<table border=0><tr><td><img src=\"image/item/90.gif\" align=\"absmiddle\"></td>")
		.append(new StringBuilder().append("<td nowrap>" ).append(name).append("</td>" ).toString())
		.append(new StringBuilder().append( "<td nowrap>&nbsp;<input onclick='setDetailGrantState(\"").append(type).append("\", ").append(id).append(",1, \"").append(name).append("\", ").append( unit).append(",").append( pid).append(",").append( operation).append(",").append( roleid).append(",").append( rolepid).append(");'   ").append( checked1).append( "  name=").append(type).append("-").append(id).append("-").append(operation ).append(" type='radio'>授与</td>").toString())
		.append(new StringBuilder().append( "<td nowrap>&nbsp;<input onclick='setDetailGrantState(\"").append(type).append("\", ").append(id).append(",2, \"").append(name).append("\", ").append( unit).append(",").append( pid).append(",").append( operation).append(",").append( roleid).append(",").append( rolepid).append(");'   ").append( checked2).append( "  name=").append(type).append("-").append(id).append("-").append(operation ).append(" type='radio'>不授与</td>").toString())
		;
		// The inherit radio exists only for roles with a parent role, matching the checked3 rule
		// above.
		if( rolepid > 0 )
		{
			sb.append(new StringBuilder().append(  "<td nowrap>&nbsp;<input onclick='setDetailGrantState(\"").append(type).append("\", ").append(id).append(",3, \"").append(name).append("\", ").append( unit).append(",").append( pid).append(",").append( operation).append(",").append( roleid).append(",").append( rolepid).append(");'   ").append( checked3).append( "  name=").append(type).append("-" ).append(id ).append("-").append(operation).append(" type='radio'>继承").append( inheritState).append("</td>").toString());
		}
		sb.append("</tr></table>");		
		
		System.out.println(sb.toString());
		
		return sb.toString();
	}


}
