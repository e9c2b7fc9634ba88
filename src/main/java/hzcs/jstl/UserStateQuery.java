/*
 * Builds the data a user-lookup page reads, in one constructor pass over request parameters, and
 * leaves the results in public fields. The "action" parameter picks the work: "jumptobm" renders a
 * paged HTML table of the users in one group or a comma-separated list of groups, "jumptouser"
 * loads one user's row, display name, work state and image, "xs" collects the distinct first
 * characters of display names for a given first letter, and "xslist" renders a paged table of
 * users whose display name starts with one character. Each branch takes a connection from DBF, and
 * the finally block releases it. Any exception is swallowed, so fields set before the failure keep
 * their values and the rest keep their defaults. Private helpers escape values before they are
 * placed in SQL literals or in JavaScript inside HTML attributes.
 */
package hzcs.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.MyselfInfo;
import dalnerio.util.FF;

public class UserStateQuery 
{
		 
	 public UserStateQuery( HttpServletRequest request)
	 {		
		 // The page number is 1-based and pc is rows per page. Headship 1 makes the headship cell
		 // clickable, 0 writes it as plain text, and any other value writes no headship cell.
		 this.Action = FF.GetStringFromRequest(request, "action", "jumptobm");		
		 this.page = FF.GetIntFromRequest(request, "page", 1);
		 int pc = FF.GetIntFromRequest(request, "pc", 10);
		 int headshipJump = FF.GetIntFromRequest(request, "headship", 1);
		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try
		 {							
			 // These two fields are filled for every action, even one that matches no branch
			 // below.
			 this.today = FF.Get_yyyyMMdd_Date(new java.util.Date());
			 this.week = WeekN();
			
			 if( this.Action.equals("jumptobm"))
			 {
				 this.userid = FF.GetIntFromRequest(request, "userid", 0);
				 con = dbf.getConnection();
				 
				 String sql ="";				
				 // Only digits and commas reach the SQL text, so "3,7" stays as it is and "3;x"
				 // becomes "3".
				 this.bmid = keepIdListChars(FF.GetStringFromRequest(request, "bmid", ""));				 
				 this.bmmc = FF.GetStringFromRequest(request, "bmmc", "");	
				
				 if(this.bmmc.equals(""))
				 {
					 this.bmmc =  FF.GetStringFromSQL(con, "select name from oa_mygroup where id="+this.bmid );					 
				 }
				 sql = "select distinct * from ( select   name , news_user.showname ,news_user.headship, user_id , displayorder  from oa_myfriend, news_user  where   " +
				 		" news_user.tag1 =1 and oa_myfriend.user_id= news_user.id and   group_id="+this.bmid+"  order by oa_myfriend.displayorder asc ) a  ";
				 // A non-empty bmid that String2Int turns into 0 switches the query to group_id in
				 // (...), which accepts the comma list.
				 if( FF.String2Int(bmid)==0 && !bmid.equals(""))
				 {
					 sql = "select  distinct  * from ( select   name , news_user.showname , news_user.headship, user_id,displayorder from oa_myfriend, news_user  where   " +
				 		" news_user.tag1 =1 and  oa_myfriend.user_id= news_user.id and   group_id in ("+this.bmid+" ) order by oa_myfriend.displayorder asc ) a ";
				 }
				 DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
				 // For page 3 with pc 10, the first 20 rows are skipped and at most rows 21 to 30
				 // are loaded.
				 ds.ignoreTopRow((this.page-1) * pc);
		         ds.setOnceRetrieveCount(pc);
		         ds.retrieve();		         		      
		         // This is the ceiling of total rows divided by pc: 25 rows gives 24/10+1 = 3.
		         // Zero rows gives -1/10+1 = 1, because integer division truncates toward zero.
		         int PageCount = (ds.getDBRowCount() - 1) / pc + 1;
					
				 StringBuffer sb = new StringBuffer(1024);
	             sb.append("<table  border =1 style='border-collapse: collapse'  bordercolor= '#d5bb99'  cellspadding= 3  cellspacing= 0   align=left>");
				 sb.append("<tr>");
				 sb.append("<td height='35'  class=username align='center' valign='middle'>&nbsp;姓&nbsp;名</td>");
				 sb.append("<td height='35'  class=username align='center' valign='middle'>&nbsp;职&nbsp;&nbsp;务</td>");			
				 sb.append("</tr>");	
				 int k = 0;
				 // A "<tr>" is opened for every row, but it is closed only when the name is
				 // non-empty, the display name is at most 4 characters and the id is not the
				 // excluded one.
				 for (int i = 0; i < ds.getRowCount(); i++)
				 {	 
					 sb.append("<tr>");
					 String name = ds.getString(i,"name");	
					 if( !name.equals(""))
					 {
						 String showname= ds.getString(i,"showname");
						 String headship= ds.getString(i,"headship");		
						 if( showname.length()<=4 )
						 {
							 int id = ds.getInt(i,"user_id");	
							 if( id!=104829 )
							 {							
								
								 sb.append("<td height='35'     nowrap   align='left' valign='middle'  class='asbutton'  onclick=\"jumptouser('"+jsStringInAttribute(this.bmid)+"','"+jsStringInAttribute(this.bmmc)+"',"+id+")\">&nbsp;"+showname+"</td>");
								 if(headshipJump==1)
								 {
									 sb.append("<td height='35'   class=username  align='left' valign='middle' onclick=\" jumptouser('"+jsStringInAttribute(this.bmid)+"','"+jsStringInAttribute(this.bmmc)+"',"+id+")\">&nbsp;"+headship+"</td>");
								 }
								 if(headshipJump== 0)
								 {
									 sb.append("<td height='35'    class=username    align='left' valign='middle'>&nbsp;"+headship+"</td>");					 
								 }
								 sb.append("</tr>");
							  }
						 }
					   }
				  }
				  this.userSelectHTML=sb.toString();
				  // The buffer ends in an open "<tr>" when the last row was filtered out, and that
				  // row is closed here before the table is closed.
				  if(!this.userSelectHTML.endsWith("</tr>"))
				  {
					  this.userSelectHTML  += "</tr>";
				  }
				  this.userSelectHTML  +="</table>";
					
				  // Builds links with a window of 5 page numbers that call the JavaScript function
				  // "gotopage". The xslist branch uses "gotopage2" instead.
				  this.NavigateHTML =  FF.BuildPageNavigateHTML2(this.page, pc, 5, PageCount,"gotopage" );
					
			    }
			   if( this.Action.equals("jumptouser"))
			    {
				   this.bmid = FF.GetStringFromRequest(request, "bmid", "0");
				   this.bmmc = FF.GetStringFromRequest(request, "bmmc", "");
				   this.userid = FF.GetIntFromRequest(request, "userid", 0);
				   con = dbf.getConnection();
				   // A bmid of 0, or one that cannot be read as a number, means the department
				   // name comes from the user's own record.
				   if( FF.String2Int(this.bmid)==0)
				   {
					   this.bmmc = User.getDepartmentNameOfSomeone(con, this.userid);
				   }
				   String sql  = "select  * from news_user  where id="+this.userid;
				   DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
				   ds.retrieve();
				   // The first row's column map is kept whole, so the page can read any news_user
				   // column.
				   this.userData = (HashMap)ds.getData().get(0);
				   this.userShowName = ds.getString(0, "showname");
				   this.userState  = ds.getInt(0,"workstate");		
				   this.userImg = MyselfInfo.getImg(request, this.userid);
			    }
			   if( this.Action.equals("xs"))
			    {
				   this.x= FF.GetStringFromRequest(request, "x", "A");				  
				   con = dbf.getConnection();
				   // The letter is lower-cased and its quotes are doubled before the comparison.
				   // Each distinct first character, in sorted order, is added to xlist.
				   String sql = " select   distinct  substr(showname ,1,1)    from news_user  where   tag1 =1 and showname_firstchar='"+escapeSqlLiteral(this.x.toLowerCase())+"' "+
				   				" order by   substr(showname ,1,1) ";
				   DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
				   ds.retrieve();
				   for (int i = 0; i < ds.getRowCount(); i++)
				   {
					   xlist.add( ds.getString(i,0));
				   }
			    }
			    if( this.Action.equals("xslist"))
			    {
					  this.xs = FF.GetStringFromRequest(request, "xs", "");
					  con = dbf.getConnection();						
					  // There is no excluded-id check in this branch. bmid and bmmc are never read
					  // from the request here, so the onclick links pass the field defaults.
					  String sql  = " select  id  user_id , showname  ,headship , name   from news_user  " +
					  		" where  tag1=1 and  substr(showname ,1,1)='"+escapeSqlLiteral(this.xs)+"'   order by showname ";
					  DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);				
					  ds.ignoreTopRow((this.page-1) * pc);
			          ds.setOnceRetrieveCount(pc);
						
				      ds.retrieve();		         		      
				      int PageCount = (ds.getDBRowCount() - 1) / pc + 1;
						
					  StringBuffer sb = new StringBuffer(1024);
					  sb.append("<table  border =1 style='border-collapse: collapse'  bordercolor= '#d5bb99'  cellspadding= 3  cellspacing= 0   align=left>");
					  sb.append("<tr>");
					
					  sb.append("<td height='35'  class=username align='center' valign='middle'>&nbsp;姓&nbsp;名</td>");
					  sb.append("<td height='35'  class=username align='center' valign='middle'>&nbsp;职&nbsp;&nbsp;务</td>");			
					  sb.append("</tr>");	
					  int k = 0;
					  for (int i = 0; i < ds.getRowCount(); i++)
					  {	 
						 sb.append("<tr>");
						 String name = ds.getString(i,"name");	
						 if( !name.equals(""))
						 {
							 String showname= ds.getString(i,"showname");
							 String headship= ds.getString(i,"headship");		
							 if( showname.length()<=4 )
							 {
								 int id = ds.getInt(i,"user_id");	
								
								 sb.append("<td height='35'   nowrap  class='username asbutton' align='left' valign='middle'  class='asbutton' onclick=\"jumptouser('"+jsStringInAttribute(this.bmid)+"','"+jsStringInAttribute(this.bmmc)+"',"+id+")\">&nbsp;"+showname+"</td>");
								 if(headshipJump ==1)
								 {
									 sb.append("<td height='35'  class='username'  align='left' valign='middle'  onclick=\"jumptouser('"+jsStringInAttribute(this.bmid)+"','"+jsStringInAttribute(this.bmmc)+"',"+id+")\">&nbsp;"+headship+"</td>");
								 }
								 if(headshipJump== 0)
								 {
									 sb.append("<td height='35'     class=username   align='left' valign='middle'>&nbsp;"+headship+"</td>");
								 }
								 sb.append("</tr>");
								
							 }
						 }
					   }
					  this.userSelectHTML=sb.toString();
					  if(!this.userSelectHTML.endsWith("</tr>"))
					  {
						  this.userSelectHTML  += "</tr>";
					  }
					  this.userSelectHTML  +="</table>";
					
					  this.NavigateHTML =  FF.BuildPageNavigateHTML2(this.page, pc, 5, PageCount,"gotopage2" );
				 				
			    }
		 }
		 catch (Exception e)
		 {
		 }
		 finally
		 {
			// This runs on every path, including when con is still null because no branch matched.
			dbf.ReleaseConnection(con);
		 }	
	 } 
	 
	 /**
	  * Returns today's weekday name. DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0
	  * is a blank filler: Wednesday gives 4, which is 星期三.
	  */
	 public String WeekN()
     {
          java.util.Calendar cal = java.util.Calendar.getInstance();
          cal.setTime(new java.util.Date());
          int n = cal.get(java.util.Calendar.DAY_OF_WEEK);
          String[] w  = new String[]{"","星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
          return  w[n ];
     }
	 
	 // Doubles single quotes so the value stays inside a SQL string literal
	 private static String escapeSqlLiteral(String value)
	 {
		 // Null is returned unchanged, and the two helpers below do the same.
		 if (value == null)
		 {
			 return value;
		 }
		 return value.replace("'", "''");
	 }
	 
	 // Writes a value as the content of a single-quoted JavaScript string inside a double-quoted HTML attribute
	 private static String jsStringInAttribute(String value)
	 {
		 if (value == null)
		 {
			 return value;
		 }
		 StringBuilder out = new StringBuilder(value.length() + 16);
		 for (int i = 0; i < value.length(); i++)
		 {
			 char c = value.charAt(i);
			 if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
			 {
				 out.append(String.format("\\u%04x", Integer.valueOf(c)));
			 }
			 else
			 {
				 out.append(c);
			 }
		 }
		 return out.toString();
	 }
	 
	 // Keeps only digits and commas, as used by a single group id or a comma-separated id list
	 private static String keepIdListChars(String value)
	 {
		 if (value == null)
		 {
			 return value;
		 }
		 // For example, " 12, 5x" becomes "12,5".
		 return value.replaceAll("[^0-9,]", "");
	 }
	
	
	/**
	 * These fields are public and are meant to be read once the constructor has returned.
	 */
	public String Action ="jumptobm";
	public String bmid="";
	public String bmmc="";
	public int userid=0;
	public String HTML ="";
	public String userSelectHTML="";
	public String userShowName="";
	public int userState=0;
	public String userImg ="";
	public HashMap userData =new HashMap();
	public String x="";
	public ArrayList xlist = new ArrayList();
	public String xs="";
	public ArrayList nameList=new ArrayList();
	public String today="";
	public String week="";	
	public int page=1;
	public String NavigateHTML="";	

}
