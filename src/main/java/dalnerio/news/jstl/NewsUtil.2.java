package dalnerio.news.jstl;

import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;
import jun.db.util.TimeMark;

import dalnerio.CommonScriptEngine;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.MobileHomeLayout;
import dalnerio.mail.jstl.SystemFavoriteMetro;
import dalnerio.mail.jstl.SystemFavoriteRBAC;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

/**
 * News list and hot news rendering helpers, plus the cache handling they share.
 */
@SuppressWarnings("unchecked")
public class NewsUtil {
    public static GeneralCacheAdministrator newsCache;
    private static ArrayList newsCacheKeyList=null;

    private static String buildMenuItemHTML2(String name, String url, String img1,String img2) {
    	
    	if(img2.equals(""))
    		img2=img1;
    	if(img1.equals(""))
    		return "<SPAN class=imgbutton  onclick=\""+url+"\">"+name+"</SPAN>";
    	else{
    		//图片按钮
    		return new StringBuilder("<SPAN class=imgbutton  onclick=\"").append(url)
    		   .append("\"><img align=\"absmiddle\" border=0 src=\"").append(img1).append("\"  title=\"").append(name).append("\"  ")
    		   .append("onmouseover=\" this.src='").append(img2) .append("' ; \"   ")
    		   .append("onmouseout=\" this.src='").append( img1) .append("' ; \"  >").append( "</SPAN>")
    		   .toString();
    	}
	}
    public static String BuildMobileIconGroupHTML(HttpServletRequest req, Connection con, int pID){
		 String ret="";
		  User user=User.getUserFromRequest(req);
		   CommonScriptEngine cse=new CommonScriptEngine(user,"","");
		  //查询出所有的收藏夹
			DataStore_2 ds= DataStoreFactory.newDataStore(con," select  a.*, m.name as screen , m.colcount , m.rowcount_,  ' '  as c_img ,'' as moreinfo, c.url , "+DBFunction.dbf_isnull(con)+" (b.name , c.name) as name ,"+DBFunction.dbf_isnull(con)+"(b.summary , c.summary) as summary  "+
						" from  oa_favorite_metro a    \n"+
						"  left join oa_favorite_sys_class b on (a.ref_id=b.id and a.type_='oa_favorite_sys_class')  \n"+
						"  left join oa_favorite_sys c on (a.ref_id=c.id and a.type_='oa_favorite_sys')  \n"+
						" , oa_metroscreen z ,oa_metroscreen m \n"+
						"  where a.ref_id>0 and z.no>0 and  a.ref_id=z.favorite_id and z.pid=m.id and m.no>0  and  "+
						DBFunction.dbf_isnull(con)+"(m.formobile,0)=1  "+
						" order by m.no asc , z.no   asc "
						);
			
			
			int n=ds.retrieve("m.id="+pID);
			FF.log(ds.getSelectLastRetrieved());
		  
		    int b=0;
			ArrayList roleList=user.getRoleList();
			ArrayList viewidlist=new ArrayList();
			int unit=user.getUnit();
			String  lastScreen="";
			for(int i=n-1;i>=0;i--)
			{
				int countForScreen=ds.getInt(i,"rowcount_")*ds.getInt(i,"colcount");   //每个屏幕的容纳的图标数字
				//获取图标
				
				String img=SystemFavoriteMetro.getImg(req,ds.getInt(i, "id"),ds.getDate(i, "wiseoalastmodifydate"),false);
				ds.setValue(i, "c_img", img);
				 String screen= ds.getString(i, "screen");
				int layout=ds.getInt(i, "layout");
				String script=ds.getString(i, "script");
		         if(layout==1){
		        	 ds.setValue(i, "moreinfo",	script);
		         }
				 if(layout==2){
					 cse.SafeAddScript(script);
					Object s=  cse.RunScript("main", new Object[]{},60);
			    	
			    	if(s!=null)
						 ds.setValue(i, "moreinfo",	s.toString());
				 }
				
				int colspan=ds.getInt(i, "colspan");
				int iconcolspan=ds.getInt(i, "iconcolspan");
				if(iconcolspan>colspan){
					iconcolspan=1;
				}
				ds.setValue(i, "iconcolspan", iconcolspan);
				
				 String bgcolor=ds.getString(i,"bgcolor");
				 if(bgcolor.equals("随机")){
					 bgcolor=MobileHomeLayout.randomBGColor();
					 ds.setValue(i, "bgcolor", bgcolor);
				 }
				 
				
				String type_= ds.getString(i,"type_");
				int ref_id=ds.getInt(i,"ref_id");
				if(type_.equals("oa_favorite_sys_class")
						&&	
					!SystemFavoriteRBAC.onCommission(con,unit, roleList,"folder", ref_id)){
						ds.deleteRow(i);
					}else
					if( type_.equals("oa_favorite_sys")
						&&	
						!SystemFavoriteRBAC.onCommission(con,unit, roleList,"url", ref_id)){
						ds.deleteRow(i);
					}else
						{
							 if( type_.equals("oa_favorite_sys_class"))
								 ds.setValue(i, "url", "frame-main2.jsp?menuid="+ds.getString(i, "ref_id"));
							 
							 if( type_.equals("oa_favorite_sys"))
							 {	String url=ds.getString(i, "url");
				
								 url=url.replaceAll("\\\\", "/");
								 url=FF.URLEncoder(url, "UTF-8");
								 url=FF.replaceAll(url,"'", "");
								 ds.setValue(i, "url", url);
							 }
							
						}
				
			}
			ArrayList all=ds.getData();
	        
	        StringBuffer html = new StringBuffer();	
	        html.append("	<div class=\"page-content\" style='overflow:hidden;' >" );
	        html.append("  <div class=\"weui_grids\" >" );
	        
			for( int i=0;i<ds.getRowCount();i++){
				html.append("<a href=\"" +ds.getString(i, "url")+"\" class=\"external weui_grid\">" );
				html.append("   <div class=\"weui_grid_icon\"><img src='" +ds.getString(i, "c_img")+"'  " +
						" style='width:48px;height:48px;text-align:center;'></div>" );
				html.append("   <p class=\"weui_grid_label\">"+ds.getString(i, "name" )  + "  </p></a>" );
			}
			html.append("</div>" );
			html.append("</div>" );

			return html.toString();
	}
    public static String BuildSubjectNewsListHTML(HttpServletRequest req,Connection con, int subjectID, boolean clipTitle,int splite,int boxid ,int unit,int viewerId,String style,String subjectMoreURL) {
		String ret = "";
		User user=User.getUserFromRequest(req);
			
			if (user.getId()<0) {
				HashMap map=SubjectInfoCache.getSubjectConfig(con, subjectID);
				if(map==null)
					return "不存在的栏目";
				if (FF.getIntFromMap(map, "unloginunvisible", 0)==1) { //未注册用户禁止查看分类新闻或查看详细新闻
					
					return "未登录用户禁止查看本栏目";
				}
			}
		  ret=BuildSubjectNewsListHTML(req,con,subjectID,
						true,splite,boxid,user.getUnit(),"all",style,null,null,subjectMoreURL);
		return ret;
	}
  

    public static void clearNewsHTMLCache(){
    	for(int i=0;i<newsCacheKeyList.size();i++){
    		newsCache.removeEntry(newsCacheKeyList.get(i).toString());
    	}
    	newsCacheKeyList.clear();
    }
    public static String BuildHotNewsHTMLWhere(HttpServletRequest request, Connection con, User user, String where,String title,String boxhtml,boolean isRoll,int boxid,int height) {
		
    	String ret="";
    	if(user.getId()<0)
    	  {  HashMap map=System_BaseInfo.getInstance(user.getUnit()).GlobalConfig;
    	     if(map.containsKey("todayandhotnewsviewlimit")){//游客限制
    	      Object obj=map.get("todayandhotnewsviewlimit");
    	      if( obj.toString().equals("1"))
    	    	  return "请在登录后查看热点新闻";
    	     }
    	  }
    	   try
	    		{
	    			String key="oldSubjectHotList_"+where;
	    			addNewsCacheKey(key);
	    			int refreshPeriod=-1;
					try {
						ret = (String) newsCache.getFromCache(key,
								refreshPeriod);

					} catch (NeedsRefreshException nre) {
						try {

							ret = $BuildHotNewsHTMLWhere(
									request, con, user,where, title,  boxhtml,isRoll,  boxid,height);
							 
							newsCache.putInCache(key, ret);
						} catch (Exception ex) {
							ret = (String) nre.getCacheContent();
							newsCache.cancelUpdate(key);
						}
					}
    	    		
		   }catch (Exception e) {
					ret=e.getMessage();
		   } 

		return ret;
	}
    public static String BuildHotNewsHTMLWhere(HttpServletRequest request, Connection con, User user, String where,String title,String boxhtml,boolean isRoll,int boxid) {
		
    	return BuildHotNewsHTMLWhere(request, con, user, where, title, boxhtml, isRoll, boxid,0);
   }
	private static String $BuildHotNewsHTMLWhere(HttpServletRequest request, Connection con, User user, String where,String title,String boxhtml,boolean isRoll,int boxid,int height)
    {
		
		
    	TimeMark tm=new TimeMark(true);
    	String box=boxhtml;
    	if(boxhtml==null)
    		boxhtml="";
    	  		
		if (boxhtml.equals(""))
			box=GetBox(request,con,boxid,false,user.getUnit());
		
		tm.stamp("1");
		
		StringBuffer sb=new StringBuffer(1024);
		sb.append(box);
		if(title==null)
			title="";
		int p=sb.indexOf("@title"); 
		if(p>=0)
			sb.replace(p, p+"@title".length(), new StringBuilder("&nbsp;").append(title).toString());
		
		p=sb.indexOf("@more"); 
		if(p>=0)
			sb.replace(p, p+"@more".length(), "");
		
		String rightWhere="    unit="+user.getUnit();
		
		
		where=FF.appendWhere(rightWhere, where,"and");
		
		tm.stamp("2");
		DataStore_2 ds=DataStoreFactory.newDataStore(con,
				"select    * "+
				" from   news_news  where ( assessor_id >0) and "+where+
				"  order by publish_date ,  lastmodifydate desc ,totop desc , totopdate desc ,  readcount desc");
		FF.log(ds.getSelect());
		tm.stamp("3");
		//  只检索今天发布或修改的
		ds.retrieve(" publish_date>= '"+FF.Get_yyyyMMdd_Date(new Date())+"' or  lastmodifydate>= '"+FF.Get_yyyyMMdd_Date(new Date())+"'");
		tm.stamp(ds.getSelectLastRetrieved()+"");
		if(ds.getRowCount()<10)
		{
			ds.setOnceRetrieveCount(10);
			ds.setAutoResetBeforeRetrieve(false);
			ds.retrieve();
		}
		
		
		tm.stamp("4");
		StringBuffer html=new StringBuffer(1024);
	   if(isRoll)
		html.append(new StringBuilder("<marquee scrollAmount=2 width='100%'  height=").append(height==0?"100%":String.valueOf(height)).append("  direction=up onmouseover=stop() onmouseout=start()>")
		  	.toString());
	    html.append(" <table width='100%' border='0'   > ");
		for( int i=0;i<ds.getRowCount();i++)
        {
			html.append("<tr>");
			if(ds.getInt(i,"ispicturenews")==1)
			html.append("<td class=dotline><img src='image/img12.gif'   border=0 align='absmiddle' title='点击查看缩略图'></td>");
				else
				if(ds.getInt(i,"totop")==1)
				html.append("<td  class=dotline><img src='image/mailbox_2.gif' align='absmiddle' title='被置顶的新闻'></td>");
				else
				html.append("<td class=dotline></td>");
			html.append(
					new StringBuilder("<td  class=dotline width='99%'><div style='width:100%;padding-bottom:4px;over-flow:hidden;'><A class=\"highlight  external- \" href=\"viewnews.jsp?subjectid=").append(ds.getString(i,"subject_id")).append("&newsid=").append(ds.getInt(i,"id"))
					.append("\"  target=_blank>").append(ds.getString(i,"title")).append("[")
					.append(ds.getString(i,"readcount")).append("]</A> </td>\n")
					
					.toString()
			);
			html.append(new StringBuilder("<td  class=dotline nowrap title='最后修改日期'>")

					.append(FF.Get_MMdd_FormatedDate(ds.getValue(i,"lastmodifydate"))).append("</td>")
			);
			html.append("</tr>");
		}
		ds.reset();
		html.append("</table>");
		if(isRoll)
		html.append("</marquee>");
	
		p=sb.indexOf("@body"); 
		if(p>=0)
			sb.replace(p, p+"@body".length(), html.toString());
		tm.stamp("5");
	return sb.toString();
    }
    public static String BuildSubjectNewsListHTML(HttpServletRequest req,
			String subjectID, String groupcode, String style,HashMap propertys,HashMap moreRet) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user=User.getUserFromRequest(req);
	
		try {
		
			con = dbf.getConnection();
		
			if(propertys==null)
				 propertys=new HashMap();
			
		
			
			int sid = parseSubjectId(req,subjectID);
			
			if (sid == 0)
				return "";
			
			 int PageNo=FF.GetIntFromRequest(req, "page",1);
			 String keys=Escape.unescape(FF.GetStringFromRequest(req, "keys",""));
			 int group_id=FF.GetIntFromRequest(req, "groupid",0);
			 String which=FF.GetStringFromRequest(req, "which","title");
		
			 String key="subjectNewsList_" + sid+"_"+groupcode+"_"+style;

			 if(group_id!=0){
				 key+="_"+group_id;

			 }
			 String key2=key +"_navigatehtml";
			 String key3=key +"_rowcount";
			 addNewsCacheKey(key);
			 addNewsCacheKey(key2);
			 addNewsCacheKey(key3);
			HashMap subjectConfig=SubjectInfoCache.getSubjectConfig(con,FF.String2Int( subjectID));
			int refreshPeriod=-1;
			if(FF.getIntFromMap(subjectConfig, "integrate_third", 0)==1){
				refreshPeriod=FF.getIntFromMap(subjectConfig, "integrate_cachetimeout",10)*60;
			}
			DataStore_2 dsConfig = null;
			 if(style.trim().equals(""))
				 style="default";
			
			 dsConfig=getSubjectStyleConfig(con, FF.String2Int(subjectID),style);
			 if(dsConfig==null)
			 {
				 FF.log("error:  "+style+"布局样式不存在,使用default替换"); 
				dsConfig=getSubjectStyleConfig(con, FF.String2Int(subjectID),"default");
			 }
			
			if(
				dsConfig.getInt(0, "onlyshowsoulnews")==1  ||
				dsConfig.getInt(0, "onlyshowtotopnews")==1  ||
				dsConfig.getInt(0, "onlyshowimgnews")==1  ||
				dsConfig.getInt(0, "onlyshowlockednews")==1   ||
				dsConfig.getInt(0, "onlyshowresearchnews")==1 ||
				dsConfig.getInt(0, "onlyshowtodaynews")==1 ||
				dsConfig.getInt(0, "onlyshowcustomwherenews")==1)//只显示自定义过滤条件的新闻
				 refreshPeriod=60;
			
						 
							     try
								    		{  //指定groupid等属性、检索或翻页时不使用缓存
								    			if(keys.equals("")&&propertys.size()==0&&PageNo==1&&group_id==0)
									    		{
									    				ret = (String) newsCache.getFromCache(key, refreshPeriod);
									    				
									    			String nv=  (String) newsCache.getFromCache(key2, refreshPeriod);
									    			if(moreRet!=null)
									    				moreRet.put("navigateHTML",nv);
									    			nv=	 (String) newsCache.getFromCache(key3, refreshPeriod);
									    			if(moreRet!=null)
									    				moreRet.put("rowcount",nv);
									    		}else{
									    			 ret=BuildSubjectNewsListHTML(req,con,sid,true,1,-1,user.getUnit(),groupcode,style,propertys,moreRet,null);
									    			
									    			 if(keys.equals("")&&PageNo==1)
									    			 {  
									    				 newsCache.putInCache(key, ret);
										    				
										    			 String navigateHTML=  FF.getStringFromMap(moreRet,"navigateHTML","");
										    				
										    				newsCache.putInCache(key, ret);
										    				
										    				newsCache.putInCache(key2, navigateHTML);
										    				
										    				newsCache.putInCache(key3, FF.getStringFromMap(moreRet,"rowcount",""));
									    				 
									    			}
									    		}
							    	   }catch (NeedsRefreshException nre) {
							    		try {

							    				ret = BuildSubjectNewsListHTML(req,con,sid,true,1,-1,user.getUnit(),groupcode,style,propertys,moreRet,null);
							    				
							    				if(keys.equals("")&&PageNo==1)
								    			 {
								    				 newsCache.putInCache(key, ret);
									    				
								    				 String navigateHTML=  FF.getStringFromMap(moreRet,"navigateHTML","");
									    				
									    				newsCache.putInCache(key, ret);
									    				
									    				newsCache.putInCache(key2, navigateHTML);
									    				
									    				newsCache.putInCache(key3, FF.getStringFromMap(moreRet,"rowcount",""));
								    				 
								    			 }
											} catch (Exception ex) {
												// Fall back to the stale cached content
												ret = (String) nre.getCacheContent();
												// cancelUpdate must be called if the cached content
												// could not be rebuilt
												newsCache.cancelUpdate(key);
												
										
											}
										}
							    		
							    		if(style.equals("")||style.equals("default"))
							    			{
							    			if(con==null)
							    				con = dbf.getConnection();
							    			ret=newsTitleListRightCheck(con,sid, user.getId(), ret);
							    			}
		}catch (Exception e) {
			e.printStackTrace();
			ret = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		
		if(ret==null)
			ret="";
		
		return ret;
	}
   
}
