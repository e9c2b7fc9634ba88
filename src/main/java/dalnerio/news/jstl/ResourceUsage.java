/*
 * Builds an HTML day-schedule table for the resource class named by the request's "resourceid" on
 * day rq, which defaults to today. The class row names a booking table and its start, end and
 * resource columns. Each active child resource becomes a column, and every booking overlapping the
 * day is drawn as an absolutely positioned block whose top and height scale time at 30px per hour
 * between 08:00 and 21:00. It also fills list with each resource joined to its bookings from rq
 * onward, and sets hynr and zbg when the booking table has those columns. Any exception is
 * swallowed, leaving HTML empty and list null.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

public class ResourceUsage {

	  private User user;
	  private HttpServletRequest request;

	  public int ID;//资源ID
	  public String className="";
	  public int flowid;
	  /**
	   * rq1 and rq2 hold the days before and after rq.
	   */
	  public String rq1="",rq2="",rq="";
	  public String HTML="";
	  public String style="";
	  public String col_res="";
	  public ArrayList list;
	  /**
	   * hynr and zbg are set when the booking table has a column with that name, and they decide
	   * whether those columns join the list query.
	   */
	  public boolean hynr=false;
	  public boolean zbg=false;
	  

	  public ResourceUsage(HttpServletRequest req) {

	    this.request=req; 
	    this.user=User.getUserFromRequest( req  );
	    
	    this.ID=FF.GetIntFromRequest(req,"resourceid",0);
	    this.style=FF.GetStringFromRequest(req,"style","");
	    this.rq=FF.GetStringFromRequest(req,"rq","");
	    // An empty rq means today.
	    if(rq.equals("")) rq=FF.Get_yyyyMMdd_Date(new Date());
	    Date today= FF.String2Date(rq);

	    rq1=FF.Get_yyyyMMdd_Date(FF.NextDay(today, -1));
	    rq2=FF.Get_yyyyMMdd_Date(FF.NextDay(today, 1));

	    Calendar cal=Calendar.getInstance();
	    cal.setTime(today);
	    // The fixed points 08:00 and 21:00 on the shown day set the scale used below to place the
	    // blocks.
	    cal.set(Calendar.HOUR_OF_DAY, 8);
	    Date today8=cal.getTime();

	    cal.set(Calendar.HOUR_OF_DAY, 21);
	    Date today21=cal.getTime();

	    cal.set(Calendar.HOUR_OF_DAY, 23);
	    cal.set(Calendar.MINUTE, 59);
	    cal.set(Calendar.SECOND, 59);
	    Date today24=cal.getTime();

	    DateTool dt=new DateTool();
	    
	    
    DBF dbf = DBF.getInstance();Connection con = null;
  try {
    con = dbf.getConnection();

     // 用解析后的日期拼接SQL，避免请求原文进入语句
     String rqDate=FF.Get_yyyyMMdd_Date(today);

     DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_resource where id="+ID );
     ds.retrieve();
     // An unknown class id throws here, and the empty catch then leaves HTML as "" and list as
     // null.
     if(ds.getRowCount()==0) throw new Exception("不存在的资源");
     

     this.className=ds.getString(0,"name");
     // The class row names the booking table, its start column (col1), end column (col2) and
     // resource-id column (col3).
     String table=ds.getString(0, "mastertable");
     String col_rq1=ds.getString(0, "col1");
     String col_rq2=ds.getString(0, "col2");
     col_res=ds.getString(0, "col3");
     this.flowid=ds.getInt(0, "flowid");


     //仅取计划资源的记录进行计算   
     ds = DataStoreFactory.newDataStore(con,"select id, name  from oa_resource where pid="+ID +" and no>0 order by no asc " );
     ds.retrieve();
     
     // Keeps a booking when its start is after rqDate and before rq2, or its end is after rqDate
     // and its start is before rq2, which is every booking touching the shown day; all comparisons
     // are strict.
     String sql="select  "+col_rq1+"  , "+col_rq2+"  ,  "+col_res+"  , gguid  from   "+table+ " where " + 
                     " ("+col_rq1+">'"+rqDate+"' and "+col_rq1+"<'"+this.rq2+"' ) or "+
                     "("+col_rq2+">'"+rqDate+"' and "+col_rq1+"<'"+this.rq2+"' )";
     FF.log(sql);
                    // Not retrieved here; each resource column below retrieves it with its own
                    // resource-id condition.
                    DataStore_2 dsrs=DataStoreFactory.newDataStore(con,sql); 
                    
                    // Each booking's work record is looked up later by matching its gguid to guid.
                    DataStore_2 dsWork=DataStoreFactory.newDataStore(con,"select id , userid,subject ,state from oa_mywork");

                    
                    
      // 表头
      StringBuffer sb = new StringBuffer(1024);
      
      sb.append("<table class=T border=1 cellspacing=0 cellpadding=0 align=center style='border-collapse: collapse' bordercolor=lightgray >");
	   
      sb.append("<tr>");
      sb.append("<td style='height:20px;font-size:12px;width:60px;' colspan=3 align=center>时间</td>");
     
      // Column width comes from the resource count: 1 gives 600, 2 gives 300, 3 gives 200, and
      // more gives 150 each.
      int rcc=ds.getRowCount();
      int oneWidth=150;

      
      if(rcc==1) oneWidth=600;
      if(rcc==2) oneWidth=300;
      if(rcc==3) oneWidth=200;
      if(rcc>3) oneWidth=150;
      
      
      for(int i=0;i<rcc;i++)
      {
          sb.append("<td style='height:20px;font-size:14px;width:"+oneWidth+"px; padding:4px;'   align=center>"+ds.getString(i, "name")+
          		"<br><a style='color:blue;font-size:12px;' target='_blank' href='flow_step.jsp?flowid="+this.flowid+"&"+col_res+"="+ds.getString(i, "id")+"'>申请使用</a></td>");
      }
	    sb.append("</tr>");

	   //采用绝对定位制作 插入
	   sb.append("<tr>");
	   
	   ArrayList one_sj=new ArrayList();
	   // Height in pixels of the band that stands for 00:00-08:00. The same 30px is used for the
	   // 21:00-24:00 band at the bottom.
	   int heightBefore8=30;
	    sb.append("<td   colspan=3 style='height:"+heightBefore8+"px;font-size:12px;font-family:Arial ;' align=center>00:00-08:00</td>");
		   for (int j = 0; j < rcc; j++) {
			   
			   //纵向资源列内的divs的相对位置父层
		       sb.append("<td style='background-image:url(image/rcbk.png);background-repeat:repeat-x; ' rowspan=100 >");             
			   sb.append("<div style='position:relative;left:0px;top:0px;height:100%;width:100%;' >");
			   
               int rid=ds.getInt(j, "id");


          // The returned row count is the loop bound, so a resource with no bookings that day gets
          // an empty column.
          int rn = dsrs.retrieve(col_res+"="+rid);

               for(int ri=0;ri<rn;ri++){
            	   
            	    int top=0;int left=1; int height=100;    String width="99%";
            	    
            	    String guid=dsrs.getString(ri, "gguid");
            	    dsWork.retrieve(" guid='"+guid+"'"); 
					// The subject is escaped before it goes into both the link text and the title
					// attribute.
					String title=escapeHtml(dsWork.getString(0, "subject"));
					int state=dsWork.getInt(0, "state");
					int workid=dsWork.getInt(0, "id");
					// Work state 1 gets an ok icon in front of the title.
					if(state==1) title="<img src='image/ok.gif' border=0>"+title;
   
		            Date d1=(Date)dsrs.getDate(ri, col_rq1);
		            Date d2=(Date)dsrs.getDate(ri, col_rq2); 
            	     
            	    String content="<div  class=title ><b><a href='flow_step.jsp?id="+workid+"&action=step&moreaction=todo' target='_blank' style='color:blue'>"+title+"</a></b></div>";
        			
            	    content+="申请人："+User.UserID2ShowName(dsWork.getInt(0,"userid"))+"<br>";
            	    content+="时　段：";
            	    	
            	    if(d1==null) content+="起始日期为null";
            	    if(d2==null) content+="终止日期为null";

                if(d1!=null) {
                	content+=FF.Get_HHmm_FormatedDate(d1);
                	
                	// Starts before 08:00, including those on earlier days, go to the top. Starts
                	// before 21:00 go to 30+30*(h-8)+m/2, so 10:40 gives 30+60+20=110. Later
                	// starts go to 420, which is 30 plus 13 hours of 30px.
                	if(d1.before(today8))
                		top=0;
                	else if(d1.before(today21)){
                		int h= dt.getHourOfDay(d1);
                		int m= dt.getMinute(d1);
                		top=heightBefore8+30*(h-8)+m/2;
                	}
                	else top=heightBefore8+390;
              
                }
                
                if(d2!=null){
                // An end before 08:00 gives height 30. An end before 21:00 gives its own position
                // minus top, so 10:40 to 12:00 gives 150-110=40. A later end stretches to
                // 30+390+30-top-2, the foot of the bottom band.
                if(d2.before(today8)){
                	height=heightBefore8;
                }
                else
                if(d2.before(today21)){
            		int h= dt.getHourOfDay(d2);
                		int m= dt.getMinute(d2);
                		height=heightBefore8+30*(h-8)+m/2-top;
                }
                else height=heightBefore8+390+heightBefore8-top-2;

               
               
                	content+="到"+FF.Get_HHmm_FormatedDate(d2);
                	
                }


              if(height<=0) height=25;  
           
              // Together with the check above, every block ends up at least 70px tall, even when
              // the start and end times are closer together.
              if(height<70) height=70; 
                	
			   // The title attribute shows the full start and end date-times on hover, since the
			   // block itself shows only HH:mm.
			   sb.append("<div id=one name=one  onclick='moveToTop(this); ' style='z-index:1;position:absolute;left:"+left+"px;top:"+top+"px;height:"+height+"px;width:"+width+";'  "+
					   	   "class='alpha'  title=\""+title+"\n"+FF.Get_yyyyMMdd_HHmm_FormatedDate(d1)+"\n"+FF.Get_yyyyMMdd_HHmm_FormatedDate(d2)+"\">"+content+"</div>");

               }
			
			   sb.append("</div></td>");
		   }	   
	   sb.append("</tr>");
	   
	   
		 // Hours 08 to 20 each take two 15px rows, which matches the 30px-per-hour scale used for
		 // the blocks.
		 for(int h=8;h<=20;h++)
		 {
		  sb.append("<tr>"
	        +"<td rowspan=2   style=' font-size:18px; width:50px; font-family:Arial ; '  align=center valign=top>"+(h<10?"0":"")+h+" </td>"
	        +"  <td   style='font-size:10px;width:30px; height:15px; font-family:Arial ;' align=left valign=top>00</td></tr>"
	        +"<tr><td  style='font-size:6px;  height:15px;'></tr>");
		 }

		 sb.append("<tr>");
		    sb.append("<td   colspan=3 style='height:"+heightBefore8+"px;font-size:12px;font-family:Arial ;' align=center>21:00-24:00</td>");
		 sb.append("</tr>");
		 
		   sb.append("</table>");

 	 this.HTML=sb.toString(); 
 	 
 	 


     // The select is set to the whole booking table only to learn its columns. A non-negative
     // col2Index means the column exists.
     ds.setSelect("select * from "+table);
     this.hynr= ds.col2Index("hynr")>=0;
     this.zbg= ds.col2Index("zbg")>=0;
     
    
     
// The left join keeps every resource row, with null booking fields when nothing matches. Only
// bookings starting on or after rqDate are joined, and s_rq1 and s_rq2 are empty placeholders
// filled in below.
sql="  select  a.id , a.name , a.summary ,b.* from oa_resource  a   left join "+
	" (  select  a."+col_rq1+"  , a."+col_rq2+"  , "+ ((hynr) ?"a.hynr,":"") +  ((zbg) ?"a.zbg,":"") +	"  a."+col_res+" as res_id   , a.gguid ,b.id as workid, b.subject, c.showname , '' as s_rq1 , '' as s_rq2 from   "+table+ " a  , oa_mywork b , news_user c where  " + 
     "("+"a."+col_rq1+">='"+rqDate+"'  ) and  a.gguid=b.guid and b.userid=c.id )  b   "+
     " on ( a.id= b.res_id)   order by a.no ";
     
     
     FF.log(sql);
     ds.setSelect(sql);
     ds.retrieve();    
     for(int i=0;i<ds.getRowCount();i++){
      // Fills the placeholders with formatted start and end date-times, so the page does not
      // format raw date values.
      ds.setValue(i,"s_rq1", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i, col_rq1)));
      ds.setValue(i,"s_rq2", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i, col_rq2)));
     }
    this.list=ds.getData();
    
    
  } catch(Exception e) {
  }finally{
    dbf.ReleaseConnection(con);
  }
  }

  /**
   * Replaces the five characters that are special in HTML text and quoted attributes. Null is
   * returned as is, and other characters are copied unchanged.
   */
  private static String escapeHtml(String s) {
    if (s == null) return s;
    StringBuffer out = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
