/*
 * Renders a content box's frame as HTML tables built from the style columns of an oa_box row, and
 * caches the non-config results per unit. The constructor loads the box named by the "id" request
 * parameter, exposes the row as map and adds the built frame as box_html. BuildBoxHTML emits a top
 * border table, then a title bar only when headheight is positive, then the body and bottom
 * border. Outside config mode it leaves "@title", "@more" and "@body" markers in the markup and
 * stores the result in the static cache read by getBoxHTML.
 */
package dalnerio.box.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class BoxOneInfo {
	public BoxOneInfo(HttpServletRequest req) {		
		
		User user = User.getUserFromRequest(req);
		// A missing or unreadable parameter gives 0.
		ID=FF.GetIntFromRequest(req,"id",0);
		DBF dbf = DBF.getInstance();	
		Connection con = null;
		try {			
			con = dbf.getConnection();			
			// ID is an int, so only a number is concatenated into the SQL.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from    oa_box    where id="+ID);		
			ds.retrieve();
			if(ds.getRowCount()==0){
				// With no matching box, a blank row still lets map and the HTML be built from
				// empty values.
				ds.insertRow(0);
			}
			map=(HashMap)ds.getData().get(0);
			map.put("box_html", BuildBoxHTML(req,con,ds,0,true,user.getUnit()));
		} catch (Exception e) {
			// On failure map stays null, or it lacks box_html if the build threw.
			return;
		} finally {
			dbf.ReleaseConnection(con);
		}	
	}

	
	/**
	 * row indexes ds, isConfig chooses placeholder content over markers, and unit is used only in
	 * the cache key.
	 */
	public static String BuildBoxHTML(HttpServletRequest req,Connection con,DataStore_2 ds,int row,boolean isConfig,int unit){
		int boxid=ds.getInt(row,"id");		
		String t=ds.getString(row,"html");
		// A non-empty stored html column is returned as is and is never cached.
		if(!t.equals(""))return t;
		
		String AppSubPath=System_BaseInfo.getInstance(req).AppSubPath;
		StringBuffer sb = new StringBuffer(1024);
		String headbodybgcolor="";
		sb.append("<table  class=newsoutbox width='100%'  " +
				"align='center' border='0' cellspacing='0' cellpadding='0'>");
		sb.append("<tr>");
		String headlefttop=ds.getString(row,"headlefttop");
		
		// The value "none" means no image and yields an empty cell, while any other value is a
		// path appended to AppSubPath.
		if(headlefttop.equals("none")){
			sb.append("<td width=0 style='font-size:0' ></td>");
		}
		else{
			sb.append("<td  width=1 height=1 style='font-size:0;background-color:black;'  -background='" + AppSubPath+headlefttop+"' ><img src='" + AppSubPath+headlefttop+"'></td>");
		}
		
		
		String headtop=ds.getString(row,"headtop");
		
		if(headtop.equals("none")){
			sb.append("<td width='100%'  style='font-size:0' colspan=3></td>");
		}
		else{
			sb.append("<td width='100%' colspan=3 height=1 style='font-size:0;' background='" + AppSubPath+headtop+"' ><img src='" + AppSubPath+headtop+"'></td>");
		}
		String headrighttop=ds.getString(row,"headrighttop");
		
		if(headrighttop.equals("none")){
			sb.append("<td width=0></td>");
		}
		else{
			sb.append("<td width=1 height=1 style='font-size:0;' background='" + AppSubPath+headrighttop+"' ><img src='" + AppSubPath+headrighttop+"'></td>");
		}
		sb.append("</tr></table>");
		
		String BG="";
		// The title-bar table is emitted only when headheight is above 0.
		if(ds.getInt(row,"headheight")>0){
			
		
		
		sb.append("<table  width='100%' "+
				"align='center' border='0' cellspacing='0' cellpadding='0'>");
		sb.append("<tr>");
		String headleft=ds.getString(row,"headleft");
		
		if(headleft.equals("none")){
			sb.append("<td width=0></td>");
		}
		else{
			sb.append("<td width=1 height=1  style='font-size:0;'  background='" + AppSubPath+headleft+"' ><img src='" + AppSubPath+headleft+"'></td>");
		}

		String headbody=ds.getString(row,"headbody");
		headbodybgcolor=ds.getString(row,"headbodybgcolor");
		
		// BG has four cases: no image and no colour give nothing, a colour alone gives bgcolor,
		// and an image gives a background with its repeat style, plus bgcolor when a colour is
		// set.
		if(headbody.equals("none")){
			if(headbodybgcolor.equals("none")){
				BG="";
			}else{
				BG="  bgcolor='" + headbodybgcolor+"' ";
			}
		}
		else{
			if(headbodybgcolor.equals("none")){
					BG="  style='font-size:0;background-repeat:"+ds.getString(row,"headbodyrepeat")+"' " +
					"  background='" + AppSubPath+headbody+"' ";
				}
				else{
					BG="  style='font-size:0;background-repeat:"+ds.getString(row,"headbodyrepeat")+"' " +
					"  background='" + AppSubPath+headbody+"' " +
					" bgcolor='" + headbodybgcolor+"' ";
				}
			
		}
		//图标
		String icon=ds.getString(row,"icon");
		if(icon.equals("none")){
			sb.append("<td width=0  style='font-size:0;' ></td>");
		}
		else{
			sb.append("<td width=16  "+ BG+ ">" +
					"<img align='absmiddle'  src='" + AppSubPath+icon+"'></td>");	
		}
		//标题
		if(headbody.equals("none")){//标题栏没有图片
			// headheight is inserted as the cell height, so 28 gives height=28.
			sb.append("<td width='100%'  height="+ds.getString(row,"headheight")+ BG+" >") ;
		}else{
			sb.append("<td width='100%'  height="+ds.getString(row,"headheight")+"  align=left style='font-size:16px;font-family:微软雅黑; ' valign= center   " + BG+" >   ") ;
		}			
			
			int showtitle=ds.getInt(row,"showtitle");
			// Title text appears only when showtitle is exactly 1.
			if(showtitle==1){
				if(isConfig)
					sb.append(" 标题栏");
				else
					sb.append("@title");	
			}
			
			
			sb.append("</td>");
			
			//查看更多
			String headmore=ds.getString(row,"headmore");
			// The more link points at the "@more" marker and appears only when headmore is set.
			if(!headmore.equals("none")){			
				sb.append("<td  " +BG+ "  nowrap><a href='@more'><img   style='padding=0'  border=0 src='" + AppSubPath+headmore+"'></a></td>");	
			}
			
			
			
			String headright=ds.getString(row,"headright");
			if(headright.equals("none")){
				sb.append("<td width=0></td>");
			}
			else{
				sb.append("<td width=1 height=1  style='font-size:0;' background='" + AppSubPath+headright+"' ><img src='" + AppSubPath+headright+"'></td>");
			}
			
			
			sb.append("</tr></table>");

//			标题结束
		}

		//框身
		sb.append("<table  width='100%' "+
				"align='center' border='0' cellspacing='0' cellpadding='0'>");
		sb.append("<tr>");
		//框身左
		String mainleft=ds.getString(row,"mainleft");
		
		if(mainleft.equals("none")){
			sb.append("<td width=0></td>");
		}
		else{
			sb.append("<td width=1 height=1  style='font-size:0;' background='" + AppSubPath+mainleft+"' ><img src='" + AppSubPath+mainleft+"'></td>");
		}
		//框身主
		BG="";
		String mainbody=ds.getString(row,"mainbody");
		String mainbodybgcolor=ds.getString(row,"mainbodybgcolor");
		if(mainbody.equals("none")){
			if(mainbodybgcolor.equals("none")){
				BG="";
			}else{
				BG="  bgcolor='" + mainbodybgcolor+"' ";
			}
		}
		else{
			if(mainbodybgcolor.equals("none")){
					BG="  style='font-size:0;background-repeat:"+ds.getString(row,"mainbodyrepeat")+"' " +
					"  background='" + AppSubPath+mainbody+"' ";
				}
				else{
					BG="  style='font-size:0;background-repeat:"+ds.getString(row,"mainbodyrepeat")+"' " +
					"  background='" + AppSubPath+mainbody+"' " +
					" bgcolor='" + mainbodybgcolor+"' ";
				}
			
		}
			mainbody=ds.getString(row,"mainbody");
			if(mainbody.equals("none")){//框身没有图片
				sb.append("<td width='100%'   align='left' valign='top' "+ BG+ ">") ;
			}else{
				sb.append("<td width='100%' height=1   align='left' valign='top'  "+ BG+" >") ;
			}
				// Outside config mode the body cell holds the "@body" marker, while in config mode
				// three empty paragraphs give it visible height.
				if(!isConfig){
					sb.append("@body");
				}			
			if(isConfig){			
				sb.append("<p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p>");
				
			}
					
			sb.append("</td>");	
		//框身右
		String mainright=ds.getString(row,"mainright");
		if(mainright.equals("none")){
			sb.append("<td width=0></td>");
		}
		else{
			sb.append("<td width=1 height=1  style='font-size:0;' background='" + AppSubPath+mainright+"' ><img src='" + AppSubPath+mainright+"'></td>");
		}
		sb.append("</tr>");
		//结束
		sb.append("<tr>");
//		框身左下
		String mainleftbottom=ds.getString(row,"mainleftbottom");
		if(mainleftbottom.equals("none")){
			sb.append("<td width=0></td>");
		}
		else{
			sb.append("<td width=1 height=1  style='font-size:0;' background='" + AppSubPath+mainleftbottom+"' ><img src='" + AppSubPath+mainleftbottom+"'></td>");
		}
//		框身下
		String mainbottom=ds.getString(row,"mainbottom");
		if(mainbottom.equals("none")){
			sb.append("<td width='100%'></td>");
		}
		else{
			sb.append("<td width='100%' height=1  style='font-size:0;' background='" + AppSubPath+mainbottom+"' ><img src='" + AppSubPath+mainbottom+"'></td>");
		}
		//框身右下
		String mainrightbottom=ds.getString(row,"mainrightbottom");
		if(mainrightbottom.equals("none")){
			sb.append("<td width=0></td>");
		}
		else{
			sb.append("<td width=1 height=1  style='font-size:0;' background='" + AppSubPath+mainrightbottom+"' ><img src='" + AppSubPath+mainrightbottom+"'></td>");
		}		
		sb.append("</tr></table>");
		
		String ret=sb.toString();
		// Unit 3 and box 12 give the key "3-12".
		String key=String.valueOf(unit)+"-"+String.valueOf(boxid);
		// cache only outside config mode
		if(!isConfig)boxHTML.put(key,ret);
		return ret;
	}
	
	
	/**
	 * This static cache is shared by every caller and filled only by non-config builds.
	 */
	private static HashMap boxHTML=new HashMap();
	
	/**
	 * Returns "" when no non-config build has cached this box for the unit.
	 */
	public static String getBoxHTML(int boxid,int unit){
		String key=String.valueOf(unit)+"-"+String.valueOf(boxid);
		if(boxHTML.containsKey(key))
			return (String)boxHTML.get(key);
		else
			return "";
	}

	
	/**
	 * Drops one cached frame so that the next non-config build stores a fresh one.
	 */
	public static void clearBoxHTML(int boxid,int unit){
		String key=String.valueOf(unit)+"-"+String.valueOf(boxid);
		if(boxHTML.containsKey(key)){
			boxHTML.remove(key);
		}
	}
	
	
	public static void clearAll(){
		boxHTML.clear();
	}

	/**
	 * This holds the loaded row's column values plus box_html, and is null if the constructor
	 * failed early.
	 */
	public HashMap map;
	public int ID;	
	
}
