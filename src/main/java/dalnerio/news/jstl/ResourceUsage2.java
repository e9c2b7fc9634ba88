/*
 * Builds the data for a week-style view of the resource class named by "resourceid", starting at
 * day rq; unlike ResourceUsage it builds no HTML. It works out how many days to show, records each
 * day's date and weekday label in weekDays, and loads the active child resources into resources.
 * It loads every booking starting on or after rq into list, adding fields for the date, the start
 * and end times, and whether the booking starts in the morning or the afternoon. Any exception is
 * swallowed, leaving resources and list null.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

public class ResourceUsage2 {

	  private User user;
	  private HttpServletRequest request;

	  public int ID;//资源ID
	  public String className="";
	  public int flowid;
	  public String rq1="",rq2="",rq="";
	  public String HTML="";
	  public String style="";
	  public String col_res="";
	  public ArrayList list;
	  public boolean hynr=false;
	  public boolean zbg=false;
	  public String col_rq1,col_rq2;

	  public ArrayList weekDays=new ArrayList();
        public ArrayList resources;
    
    
    
	  public ResourceUsage2(HttpServletRequest req) {

	    this.request=req; 
	    this.user=User.getUserFromRequest( req  );
	    
	    this.ID=FF.GetIntFromRequest(req,"resourceid",0);
	    this.style=FF.GetStringFromRequest(req,"style","");
            DateTool dt=new DateTool();
            
            this.rq=FF.GetStringFromRequest(req,"rq","");//开始日期
	    if(rq.equals("")) rq=FF.Get_yyyyMMdd_Date(new Date());

            
            Date today= FF.String2Date(rq);
            
            //获取本周工作日：周一到周五
            //周几
            int thisXQ=dt.getDayOfWeek(today);
            //得到日期范围
                int dc=5-thisXQ+1;  if(dc<=0) dc+=2;
            
            
            // A "days" request value overrides the computed count.
            int dayCount=FF.GetIntFromRequest(req,"days",dc);//周x到周天

	    

            
              
    DBF dbf = DBF.getInstance();Connection con = null;
  try {
    con = dbf.getConnection();

     DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_resource where id="+ID );
     ds.retrieve(); 
     if(ds.getRowCount()==0) throw new Exception("不存在的资源");
     

     this.className=ds.getString(0,"name");

     
             
     String table=ds.getString(0, "mastertable");
     this.col_rq1=ds.getString(0, "col1");
     this.col_rq2=ds.getString(0, "col2");
     this.col_res=ds.getString(0, "col3");
     this.flowid=ds.getInt(0, "flowid");

        
   
     //空缺
     if(dayCount+thisXQ-1==5){
     //查询出最迟的返回日期
     Date td=dt.nextDate(today,   7-thisXQ +1  );
     String sql=" select  max( "+col_rq1+")   from   "+table+ "  where  ( "+col_rq1+"<'"+dt.date2yyyymmdd(td)+"'  )";
        // Null when no booking starts before td, and the day count then stays as it was.
        td=(Date)FF.GetValueFromSQL(con,sql);
        if(td!=null){
            int dd=  dt.getDayOfWeek(td)-thisXQ+1;
            // Math.max keeps the count from shrinking when the latest start falls earlier in the
            // week or in an earlier week.
            dayCount=Math.max(dayCount,dd);
        } 
     }
         

     Date d1=dt.yyyyMMdd2Date(rq);//开始日期
     this.rq1=dt.date2yyyymmdd(dt.nextDate( d1,    -1));//开始日期-1天
     this.rq2=dt.date2yyyymmdd(dt.nextDate( d1,    1));//开始日期 +1天


     
       
        // Index 0 is unused, so the weekday value can index the table directly.
        String xts[]={"","一","二","三","四","五","六","日"};
        HashMap map;
        //第 i天
        for(int i=0;i<dayCount;i++){
            map=new HashMap();
            // Each entry holds the day's date under "rq" and its weekday label under "xq".
            map.put("rq", dt.date2yyyymmdd( dt.nextDate( d1,i)));
            int xq=dt.getDayOfWeek( dt.nextDate( d1,i));
            map.put("xq", xts[xq]  );
            this.weekDays.add(map);
        }
        
        
        
        //仅取计划资源的记录进行计算   
     ds = DataStoreFactory.newDataStore(con,"select id, name ,summary from oa_resource where pid="+ID +" and no>0 order by no asc " );
     ds.retrieve(); 
      this.resources=ds.getData();
      
     ds.setSelect("select * from "+table);
     this.hynr= ds.col2Index("hynr")>=0;
     this.zbg= ds.col2Index("zbg")>=0;

     // 用解析后的日期拼接SQL，避免请求原文进入语句
     String rqDate=FF.Get_yyyyMMdd_Date(today);
 
     // swxw starts at 1 for every row, and s_rq, s_sj1 and s_sj2 are empty placeholders filled in
     // by the loop below.
     String sql="  select  a."+col_rq1+"  , a."+col_rq2+"  , "+ ((hynr) ?"a.hynr,":"") +  ((zbg) ?"a.zbg,":"") +	"  a."+col_res+" as res_id   , a.gguid ,b.id as workid, b.subject, c.showname , 1 as swxw, '' as s_rq , '' as s_sj1 , '' as s_sj2  from   "+table+ " a  , oa_mywork b , news_user c where  " + 
     "("+"a."+col_rq1+">='"+rqDate+"'  ) and  a."+ "gguid=b.guid and b.userid=c.id" + "  order by a." + col_rq1 ;
              
     FF.log(sql);
     ds.setSelect(sql);
     ds.retrieve();    
     for(int i=0;i<ds.getRowCount();i++){
      Date d=ds.getDate(i, col_rq1);
      ds.setValue(i,"s_rq", dt.date2yyyymmdd(d));//yyyy-MM-dd,为了拼接
      // A start at or after 12:00 changes swxw to 2, so 1 means a morning start and 2 an afternoon
      // start.
      if(dt.getHourOfDay(d)>=12) ds.setValue(i,"swxw", 2.0);//是否是下午
      ds.setValue(i,"s_sj1", FF.Get_HHmm_FormatedDate(d));
      d=ds.getDate(i, col_rq2);
      ds.setValue(i,"s_sj2", FF.Get_HHmm_FormatedDate(d));
     }
    this.list=ds.getData();
    
    
  } catch(Exception e) {
  }finally{
    // Runs whether loading succeeded or threw, so the borrowed connection is always handed back.
    dbf.ReleaseConnection(con);
  }
  }
}
