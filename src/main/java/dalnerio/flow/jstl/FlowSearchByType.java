/*
 * Builds one page of a flow-type work search for a JSP page. The constructor reads the request and
 * rebuilds a per-user database view of the works the user may see. It then adds the form table's
 * configured columns to the query, and either encodes the query for export or retrieves one page
 * of rows. BuildWhere turns a search key into an OR filter, which is combined with an optional
 * field condition. BuildData converts the extra form columns into display values, which the
 * constructor attaches to each row of Info, and all results are left in public fields for the page
 * to read.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class FlowSearchByType {
   /**
    * 1-based page number, replaced by the request's page parameter in the constructor.
    */
   public  int	PageNo			= 1;
   /**
    * Rows per page; used both to skip earlier rows and to count pages.
    */
   public  int	CountPerPage	= 15;
   public  String key    = ""; 
   public  String condition    = ""; 
   /**
    * Filter built from the condition parameter, set only when that parameter is non-empty.
    */
   public  String cwhere    = ""; 
    
   /**
    * Total matching rows in the database, not just those on this page.
    */
   public  int		dbRowCount		;
   /**
    * Paging links; stays null when export mode returns early or an exception occurs before they
    * are built.
    */
   public  String	NavigateHTML	;
   
   public  String	currentGroupName="";
   /**
    * When 1, the constructor fills the toExcel fields with the Base32-encoded query, columns,
    * titles and where clause and skips retrieval.
    */
   public  int        toExcel=0;
   public  String    toExcelSQL="";
   public  String    toExcelTitle="";
   public  String    toExcelColumns="";
   public  String    toExcelWhere="";

   private User	user;
   private HttpServletRequest request;

   /**
    * Rows of the current page, each a HashMap that also carries the extra form column values under
    * dalnerioMoreData.
    */
   public ArrayList Info              ;
   /**
    * Chooses which works are listed: modes 0, 2 and 3 join a per-user view built with different
    * membership rules, and mode 1 lists every work of the flow type without a view.
    */
   public int viewPublic=0;

  public int FlowType;

  public String FlowTypeName="";

 public String limit = "";

 public String   tableName="";
 public String   orderBy="";
 public String   orderByType="";
 
 /**
  * Collects a message for each configured column that is missing from the form definition.
  */
 public String errorInfo="";

   public int      ColumnCount=0;

   /**
    * Names of configured columns that exist in the form definition, in order; BuildData reads them
    * by position.
    */
   public  ArrayList columns = new  ArrayList();
   /**
    * One map per kept column with label, align, alias and qualified name, used for headings and
    * export titles.
    */
   public  ArrayList columnInfos = new  ArrayList();
   
   public FlowSearchByType(HttpServletRequest req) {
      this.request = req;
      this.user	   = User.getUserFromRequest(req);

      PageNo	   = FF.GetIntFromRequest(req ,"page"        ,1);
       
      FlowType	   = FF.GetIntFromRequest(request ,"flow"               ,0);  
      key = FF.GetStringFromRequest(req ,"key"        ,"").trim();
      viewPublic =	FF.GetIntFromRequest (req ,"viewpublic"     ,0);  
      condition = FF.GetStringFromRequest(req ,"condition"        ,""); 
      orderBy=  FF.GetStringFromRequest(req ,"orderby","oa_mywork.rq");
      orderByType=FF.GetStringFromRequest(req ,"ordertype","desc");
      // 排序字段直接拼入SQL，只接受字段名和 asc/desc
      if (!orderBy.matches("[A-Za-z0-9_.]+"))
          orderBy = "oa_mywork.rq";
      // An empty direction is accepted and leaves only the field in the order by clause; any other
      // value besides asc or desc becomes desc.
      if (!orderByType.equals("") && !orderByType.equalsIgnoreCase("asc") && !orderByType.equalsIgnoreCase("desc"))
          orderByType = "desc";
    
      this.toExcel = FF.GetIntFromRequest(req ,"toexcel"        ,0);

      DBF dbf		   = DBF.getInstance();

      Connection con   = null;
      try {
          con = dbf.getConnection();
          DataStore_2 ds1;
      

            // Only name is read from this row, for the page heading.
            ds1 = DataStoreFactory.newDataStore(con,"select name , viewpublic  from oa_flow where id =" + this.FlowType);
            ds1.retrieve();
            this.FlowTypeName=ds1.getString(0, "name");
             int userid=user.getId();
             this.currentGroupName=user.getCurrentGroupFullName(con);
               
            // 每个用户、每种查看方式各用一个视图，查询前先删除再重建
            String viewName="v_temp_"+ userid+ "_" + viewPublic; 
            String sql="";  
            
            // In mode 0 the view groups the user's process rows by work and keeps the lowest state
            // as process_state, which only the mode 0 query selects.
            sql="create view "+  viewName + "   as select   workid  , min(state) as  process_state  "        
                   +            "from oa_mywork_process where  " 
                   +            "executorid=" +userid +  "  or  owner_id="+userid + " group by workid " ;

          
            if(viewPublic==0){
              // The drop comes before the create because the same view name is reused on every
              // search by this user in this mode.
              FF.SafeExecute(con, "drop view "+  viewName );  
              FF.log(sql);
              FF.SafeExecute(con, sql );
            }    
            
            // Mode 2 widens the set to works whose process rows belong to the user's current
            // group; distinct keeps each work once.
            sql="create view "+  viewName + "   as select  distinct  workid    "        
                   +            "from oa_mywork_process where    " 
                   +           "executorid=" +userid +  "  or  owner_id="+userid  + " or  group_id="+user.getCurrentGroupId(con);
            if(viewPublic == 2){
                FF.SafeExecute(con, "drop view "+  viewName );  
                FF.SafeExecute(con, sql); 
            }    
            
            if(viewPublic == 3){
                // Mode 3 instead adds works executed by any member of the groups this user
                // masters, read through oa_group_master and oa_group_user.
                sql="create view "+  viewName + "   as select  distinct  workid    "        
                        +            "from oa_mywork_process where    " 
                        +           "executorid=" +userid +  "  or  owner_id="+userid  + " or executorid in  "  
                                + "( select userid from oa_group_user where groupid in (select group_id from oa_group_master where user_id="+ user.getId() +"  )   )" ;
                
                FF.SafeExecute(con, "drop view "+  viewName );  
                FF.SafeExecute(con, sql); 
            }   
            
            int template_id=  FlowUtil.getTemplateIDOfFlow(con, this.FlowType);// 根据模板定义的表结构定义查询列
            // The template's master table holds the form fields; its gguid is joined to
            // oa_mywork.guid in the queries below.
            this.tableName = FlowUtil.getTemplateMasteTable(req, template_id+"", "form", user.getUnit());
            String path = FF.getFlowDefineDir(request, user.getUnit(), template_id);// map id  to dir
            ArrayList columnNameList = new  ArrayList();
            HashMap colName2Element = new  HashMap(); 
            // Fills colName2Element with the form's field definitions and columnNameList with the
            // columns to show, both read from the template directory.
            BillUtil.getColumnListAndTableInfo(path, con, colName2Element, columnNameList,"");
            HashMap editStyleMap = BillUtil.getEditStyleConfig(path);
            // config maps column names to display settings, which BuildData later reads for edit
            // type and format.
            HashMap config = BillUtil.getConfig(path, this.tableName, columnNameList, editStyleMap);
            // ColumnCount counts every configured column, including any skipped below, and it
            // alone decides whether the form table is joined.
            this.ColumnCount=columnNameList.size();
            StringBuffer s = new  StringBuffer(1024);
            ArrayList columnLabelList = new  ArrayList();
            StringBuffer moreCols = new  StringBuffer();
            for(int i=0;i<this.ColumnCount;i++){
              String col = (String) columnNameList.get(i);
              Element colE = (Element) colName2Element.get(col);   
              // Columns missing from the form definition are reported in errorInfo and left out of
              // the select, columns and columnInfos.
              if (colE == null) {
                   this.errorInfo=this.errorInfo+"列表显示中指定的字段"+col+"不存在";
                   FF.log("指定的" + col + "不存在");
                   continue;
                 }
              // Each column is selected under an alias made of the table name and the loop index;
              // for example, table t_form with i = 2 gives t_form_col2.
              moreCols.append(",").append(this.tableName + "."  +col  +     " as "    +     tableName+"_col"+i );
          
              columns.add(col);

              HashMap colInfo = new HashMap();
              colInfo.put("label", colE.getAttributeValue("label", col));
              colInfo.put("align", BillUtil.getAlign(col, config, BillUtil.autoAlign(colE)));
              colInfo.put("alias", tableName+"_col"+i);
              colInfo.put("name", tableName+"."+col);
              columnInfos.add(colInfo);
            }

            
            // Mode 0 joins the view to get process_state; s_rq and s_processdate are empty
            // placeholders that are filled with formatted dates after retrieval.
            if(viewPublic == 0)
             { 
            sql="  select  oa_mywork.id , oa_mywork.subject ,   "
                      + "\t   '' as  s_rq ,       ''  as s_processdate ,   oa_mywork.state  ,oa_mywork.flowid ,oa_mywork.rq , oa_mywork.processdate ,  "
                        +   "  flowname  , oa_mywork.lasttip ,   process_state  " +  moreCols.toString()
                        +   " FROM oa_mywork ,   " + viewName + (ColumnCount>0?","+this.tableName:" ")
                                                                      + "   WHERE   oa_mywork.id= " + viewName   + ".workid   " 
                                                                      + "and  oa_mywork.flowid="+ this.FlowType 
                                                                      +(ColumnCount>0?"" + " and oa_mywork.guid= "   +this.tableName +".gguid"  :" ")
            		                                                      + "   order by " + this.orderBy +" "+orderByType;
             }
            
            
            // Mode 1 uses no view and no user filter, so every work of this flow type is listed.
            if(viewPublic == 1)
            {
            sql="  select  oa_mywork.id , oa_mywork.subject ,   "
                      + "\t   '' as   s_rq  ,      '' as  s_processdate ,   oa_mywork.state  ,oa_mywork.flowid ,oa_mywork.rq , oa_mywork.processdate ,  "
                      +   "  flowname  , oa_mywork.lasttip "
                      +  moreCols.toString()
                      +   "\t FROM oa_mywork  " + (ColumnCount>0 ? ","+this.tableName:" ")
                      + "   WHERE     oa_mywork.flowid="+ this.FlowType 
                      +(ColumnCount>0 ? " and oa_mywork.guid= "+ this.tableName+".gguid" : " ") 
                      + "   order by " + this.orderBy +" "+orderByType;
            }  
            
            // Modes 2 and 3 share one query and differ only in the view built above; neither
            // selects process_state.
            if(viewPublic == 2  || viewPublic == 3)
            {
            sql="  select  oa_mywork.id , oa_mywork.subject ,   "
                    + "\t   '' as  s_rq ,       ''  as s_processdate ,   oa_mywork.state  ,oa_mywork.flowid ,oa_mywork.rq , oa_mywork.processdate ,  "
                      +  	"  flowname  , oa_mywork.lasttip  " 
                      +  moreCols.toString()
                      +   "\t FROM oa_mywork ,   " + viewName + (ColumnCount>0 ? ","+this.tableName:" ")
                      + "   WHERE   oa_mywork.id= " + viewName   + ".workid   " 
                              + "and  oa_mywork.flowid="+ this.FlowType 
                              +(ColumnCount>0 ? " and oa_mywork.guid= "+ this.tableName+".gguid" : " ") 
                      + "   order by " + this.orderBy +" "+orderByType;
            }
            
            // where is kept apart from sql and is passed separately to retrieve or to the export
            // fields.
            String where = "";
            if(key.length() > 0  ){
              where=this.BuildWhere(con, key);
              FF.log(where);
            }
            if( (!condition.equals("")  )  ){
                // This data store over the form table is handed to FlowDraftjstl.buildCondition
                // together with the condition parameter to produce a filter on that table.
                DataStore_2 tds = DataStoreFactory.newDataStore(con, "select * from " + tableName);
                  String tConditionWhere =  FlowDraftjstl.buildCondition(tds, condition);
                  // cwhere combines the key filter with a subquery that keeps works whose guid
                  // matches a form row meeting the condition.
                  cwhere=FF.appendWhere(where," oa_mywork.guid in ( select gguid from " +this.tableName+ " where " +  tConditionWhere + ") ","and");
                  FF.log(cwhere);
                  where = FF.appendWhere(where,cwhere,"and"  );
              }
            
             FF.log(sql);   
             
            // Export returns before any retrieval, so Info, dbRowCount and NavigateHTML are left
            // unset.
            if(toExcel==1){
                this.toExcelSQL=Base32Coder.encode(sql.getBytes());
                // The four fixed columns line up with the four titles, and each extra column adds
                // its alias and its label in the same order.
                this.toExcelColumns="subject,lasttip,s_rq,processdate";
                this.toExcelTitle="主题,当前状态,起草日期,完成时间";
                
                for(int i=0;i<this.columnInfos.size();i++){
                    this.toExcelColumns=this.toExcelColumns+","+( (HashMap) this.columnInfos.get(i)).get("alias");
                    this.toExcelTitle=this.toExcelTitle+","+( (HashMap) this.columnInfos.get(i)).get("label");
                }
                this.toExcelColumns=Base32Coder.encode(this.toExcelColumns.getBytes());

                this.toExcelTitle=Base32Coder.encode(this.toExcelTitle.getBytes());
                this.toExcelWhere=Base32Coder.encode(where.getBytes());

                return ;
            }
              
              
            
            DataStore_2 ds   = DataStoreFactory.newDataStore(con,sql );
            
            int pc = CountPerPage;
            // Skipping (PageNo - 1) * pc rows and fetching pc rows gives the page; page 3 at 15
            // per page skips 30 rows and shows rows 31 to 45.
            ds.ignoreTopRow((PageNo - 1) * pc);
            ds.setOnceRetrieveCount(pc); 
            
            ds.retrieve(where );

            dbRowCount	= ds.getDBRowCount();
            // Rounds up: 31 rows give 30 / 15 + 1 = 3 pages, and 0 rows give 1 page because
            // integer division truncates -1 / 15 to 0.
            int PageCount	= (ds.getDBRowCount() - 1) / pc + 1;    
            
            // Dates are formatted after retrieval into the placeholder columns through
            // FF.Get_yyyyMMdd_Date, so the page shows text rather than raw dates.
            for(int i=0;i<ds.getRowCount();i++){
                Date rq = ds.getDate(i, "rq");
                ds.setValue(i, "s_rq", FF.Get_yyyyMMdd_Date(rq));
                rq = ds.getDate(i, "processdate");
                ds.setValue(i, "s_processdate", FF.Get_yyyyMMdd_Date(rq));
            
            }

            // BuildData's rows are paired with Info's rows by index, so both must come from this
            // same retrieval of ds.
            ArrayList data	=	BuildData(req, user.getUnit(),  ds, config, columns,this.tableName);
       Info = ds.getData();
            for(int ri=0;ri<Info.size();ri++ ){
              HashMap  rowData =   (HashMap ) Info.get(ri);
              rowData.put("dalnerioMoreData", (ArrayList ) data.get(ri));
            }
            String func	= "  gotopage ";
            	// Shows 5 page links and names gotopage as the function the links call.
            	NavigateHTML	= FF.BuildPageNavigateHTML2(PageNo, pc,
           			5, PageCount, func);
      } catch (Exception e) {
      	// Errors are only printed; the fields keep whatever was set before the failure.
      	e.printStackTrace();
      }
      finally{
      	dbf.ReleaseConnection(con);
      }
   }
 
   
   /**
    * Returns an OR-joined filter: an id match when key is a plain integer, text matches on
    * searchkeys, subject and content, and works whose process or postil executor has a name or
    * showname containing the key.
    */
   public String BuildWhere(Connection con,String key ){
       
       key=key.trim();
       if(key.length() == 0)
          return "";
       // 关键字直接拼入SQL，转义单引号
       key = key.replace("'", "''");
       String ret = "";
       String t = "";
       
       try{
       // Only keys whose integer form reads back unchanged add an id match: 42 qualifies, 042 does
       // not, and abc throws and is ignored.
       if(new Integer(key).toString().equals(key))
          ret =FF.appendWhere(ret,"  oa_mywork.id=" +key ,"or"); 
       }catch(Exception e){}
       
       
       ret =FF.appendWhere(ret," (  "+t+" oa_mywork.searchkeys "
              + " like '%"+ key+ "%' " + 
             " or   oa_mywork.subject " + " like '%"+key+ "%' " +
             " or oa_mywork.content " + " like '%"+key+ "%' " + " )  " ,"or"); 
       
       // Matches works where any process row's executor has a name or showname containing the key.
       ret = FF.appendWhere(ret," ( oa_mywork.id in (select  "
          		+	"workid   from   oa_mywork_process a , news_user b "
            	+	" where  a.executorid =b.id  "
            	+	"\t and  (b.name like '%" + key	
            	+	"%'  or  b.showname like '%" + key + "%') )) ", " or");
       
       // Same match as above, applied to the postil rows of each work.
       ret = FF.appendWhere(ret," ( oa_mywork.id in (select  "
       		+	"workid   from   oa_mywork_postil a , news_user b "
         	+	" where  a.executorid =b.id  "
         	+	"\t and  (b.name like '%" + key	
         	+	"%'  or  b.showname like '%" + key + "%') )) ", " or");
       
       
       return ret;	
      
   }

   
   /**
    * Converts each extra column of ds into display values by its configured edit type, gathering
    * one list per column, then transposes them into one list per row in the order of columns.
    */
   public static ArrayList BuildData(HttpServletRequest request, int unit,DataStore_2 ds,HashMap config, ArrayList columns,String tableName) {

            HashMap col2Data = new  HashMap();
            HashMap ddlbMap = new  HashMap();
            for (int ci=0;ci<columns.size();ci++) {
                String colName = (String) columns.get(ci);
                String dsCol=tableName+"_col"+ci;
                // Each column is found by the alias tableName_colN, where N is its position in
                // columns.
                int col = ds.col2Index(dsCol);
                String et = "normal";
               Element e = null;
                // Without config, without an entry for the column, or with no edittype attribute,
                // the column falls through to the normal conversion.
                if (config != null) {
                 e = (Element) config.get(colName);
                  if (e != null)
                    et = e.getAttributeValue("edittype", ""); 
                }
                if (et.equalsIgnoreCase("numeric")) {
                  // By default numbers are shown with commas and 2 decimals.
                  boolean showComma = e.getAttributeValue("show-comma", true);
                  int decimalCount = e.getAttributeValue("decimal-count", 2);
                  col2Data.put(colName, 
                          BillUtil.buildNumericColumnData(col, ds, showComma, decimalCount)); 
                }
                else if (et.equalsIgnoreCase("datetime")) {
                  String format = e.getAttributeValue("datetime-format", "YYYY.MM.DD");
                  col2Data.put(colName, BillUtil.buildDateColumnData(col, ds, 
                          format)); 
                }
                else if (et.equalsIgnoreCase("checkbox")) {
                  String CheckOnValue = e.getAttributeValue("check-on-value", "");
                  String CheckOffValue = e.getAttributeValue("check-off-value", "");
                  String CheckBoxTipText = e.getAttributeValue("checkbox-tip-text", ""); 
                  col2Data.put(colName, BillUtil.buildCheckboxColumnData(col, ds, 
                          CheckOnValue, CheckOffValue, CheckBoxTipText)); 
                } 
                else {
                  if (et.equalsIgnoreCase("ddlb")) {
                    String editstyle = e.getAttributeValue("editstyle", ""); 
                    
                  // A ddlb column whose editstyle is selfvalue is converted as plain values.
                  if (editstyle.equals("selfvalue")) 
                    et = "normal";
                  else {
                    LinkedHashMap map = null;
                    // Lookup maps are cached per editstyle for this call, so columns sharing a
                    // style load it once; a failed load is not cached, and that column uses the
                    // map as filled before the error.
                    if (ddlbMap.containsKey(editstyle)) {
                      map = (LinkedHashMap) ddlbMap.get(editstyle);
                    }
                    else {
                      try {
                      map = new  LinkedHashMap();
                      LoadFlowFormConfig.getDDLBMap(request, unit, editstyle, map, null);
                        ddlbMap.put(editstyle, map); 
                      } catch (Exception e1) {}                
                    } 
                    col2Data.put(colName, BillUtil.buildDDLBColumnData(col, ds, map)); 
                    // continue skips the normal conversion below, which would otherwise overwrite
                    // the ddlb result.
                    continue;
                  } 
                  } 
                  col2Data.put(colName, BillUtil.buildNormalColumnData(col, ds));
                }
            } 
                ddlbMap.clear();
          int cc = columns.size();
          ArrayList ret = new  ArrayList();
            // Example: 2 columns and 3 rows give col2Data two lists of 3, turned here into 3 row
            // lists of 2.
            for (int row=0;row<ds.getRowCount();row++) {
              ArrayList rowData = new  ArrayList(); 
              for (int ci=0;ci<cc;ci++) {
                String colName = (String) columns.get(ci);
                Object v = ((ArrayList) col2Data.get(colName)).get(row);
                rowData.add(v);
              } 
              ret.add(rowData);
            } 
           return ret;
      } 
}
