/*
 * Edits the data-mining setup of a task and turns it into script text. Each task has one row in
 * oa_task_datamining with a data path, a constant script and a function script, and an ordered
 * list of steps in oa_task_datamining_step. Each RPC method gets a pooled connection and writes
 * through DataStore_2. It then calls DalnerioTaskManage.ResetTask and the reset service with the
 * task id, and releases the connection in finally. Any exception only sets success to false.
 * editStepDefine stores the result of validCheck in isvalid, and rebuildDataMiningScript by
 * default emits only steps with isvalid=1 and disabled=0.
 */
package dalnerio.task.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.DalnerioTaskManage;
import dalnerio.ZRPC;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class TaskDataMiningDefine extends ZRPC
{
	/**
	 * Token written literally into every file path in the generated script, in front of the data
	 * and log locations.
	 */
	public static String CS_DalneRioFileRoot = "{DalneRioFileRoot}";
	
	/**
	 * Saves the task's data folder name, which rebuildDataMiningScript appends to
	 * {DalneRioFileRoot}/datamining/ to form $dataPath.
	 */
	public JSONObject setPath(JSONObject params) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(this.request); 
        try {
            con = dbf.getConnection();
            
            String taskId = params.getString("taskid");
            String path = params.getString("path");

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  *  from  oa_task_datamining  ");
            // Registers oa_task_datamining as the update target so that update(true) can write the
            // row back.
            ds.setUpdateProperty("oa_task_datamining", "id", "*|~id", "id");
            // parseInt keeps the filter numeric; a non-numeric or missing taskid throws here and
            // the caller gets success false.
            ds.retrieve("taskid="+Integer.parseInt(taskId.trim()));
            // With no row yet, one is inserted, so this works as an upsert. If several rows match,
            // only row 0 is changed.
            if( ds.getRowCount()<1 ) { ds.insertRow(0); }
            ds.setValue(0,"taskid",taskId);
            ds.setValue(0,"path",path);

            // A failed write is turned into an exception so that the reset below is skipped for
            // unsaved data.
            if (!ds.update(true)) { throw new Exception(ds.getError().getMessage()); }
            
            // The task is reset in-process and through the service so that the next run sees the
            // new settings.
            DalnerioTaskManage.ResetTask( FF.String2Int(taskId) );
            FF.runService( "service_ResetTask.jsp?taskid="+taskId );            
            
            return ret;
        } catch (Exception e) {
            ret.put("success", false);
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    } 
	
	/**
	 * Same upsert as setPath, but writes constscript. rebuildDataMiningScript pastes that text
	 * unchanged inside main, after the path and log variables and before the first step.
	 */
	public JSONObject setConstScript(JSONObject params) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(this.request); 
        try {
            con = dbf.getConnection();
            
            String taskId = params.getString("taskid");
            String script = params.getString("script");

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  *  from  oa_task_datamining  ");
            ds.setUpdateProperty("oa_task_datamining", "id", "*|~id", "id");
            ds.retrieve("taskid="+Integer.parseInt(taskId.trim()));
            if( ds.getRowCount()<1 ) { ds.insertRow(0); }
            ds.setValue(0,"taskid",taskId);
            ds.setValue(0,"constscript",script);

            if (!ds.update(true)) { throw new Exception(ds.getError().getMessage()); }
            
            DalnerioTaskManage.ResetTask( FF.String2Int(taskId) );
            FF.runService( "service_ResetTask.jsp?taskid="+taskId );            
            
            return ret;
        } catch (Exception e) {
            ret.put("success", false);
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    } 
	
	/**
	 * Same upsert as setPath, but writes funcscript. rebuildDataMiningScript appends that text
	 * after main's closing brace, so its functions sit at top level of the script.
	 */
	public JSONObject setFuncScript(JSONObject params) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(this.request); 
        try {
            con = dbf.getConnection();
            
            String taskId = params.getString("taskid");
            String script = params.getString("script");
            

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  *  from  oa_task_datamining  ");
            ds.setUpdateProperty("oa_task_datamining", "id", "*|~id", "id");
            ds.retrieve("taskid="+Integer.parseInt(taskId.trim()));
            if( ds.getRowCount()<1 ) { ds.insertRow(0); }
            ds.setValue(0,"taskid",taskId);
            ds.setValue(0,"funcscript",script);

            if (!ds.update(true)) { throw new Exception(ds.getError().getMessage()); }
            
            DalnerioTaskManage.ResetTask( FF.String2Int(taskId) );
            FF.runService( "service_ResetTask.jsp?taskid="+taskId );            
            
            return ret;
        } catch (Exception e) {
            ret.put("success", false);
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    } 
	
	/**
	 * Creates or overwrites one step, keyed by guid, from the request fields. Then it validates
	 * the step and records the result.
	 */
	public JSONObject editStepDefine(JSONObject params) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(this.request); 
        try {
            con = dbf.getConnection();

            String guid=params.getString("guid","");
            int taskid=params.getInt("taskid",0);

            int displayorder=params.getInt("displayorder",1);
            // disabled defaults to 1, so a step saved without this field is left out of normal
            // runs.
            int disabled=params.getInt("disabled",1);
            String title=params.getString("title","");
            String comment_=params.getString("comment_","");
            
            String type_=params.getString("type_","");
            String dsn_from=params.getString("dsn_from","");
            String dsn_to=params.getString("dsn_to","");
            String table_to=params.getString("table_to","");
            String sqlscript=params.getString("sqlscript","");
            String primarykey=params.getString("primarykey","");
            int forcetolowercase=params.getInt("forcetolowercase",1);
            int needimport=params.getInt("needimport",1);
            String columndefine=params.getString("columndefine","");
            
            int needloop=params.getInt("needloop",0);
            String loopvar=params.getString("loopvar","");
            String loopstart=params.getString("loopstart","");
            String loopend=params.getString("loopend","");
            String dowhere=params.getString("dowhere","");
            
            String remoteHomeURL= params.getString("remoteHomeURL","");
            String remoteDSN = params.getString("remoteDSN","");
            // Without this field, 2000 rows per export batch is stored. rebuildDataMiningScript
            // also uses 2000 when the stored value is 0.
            int rowcountexportonce=params.getInt("rowcountexportonce",2000);
            int timeoutonce=params.getInt("timeoutonce",0);
            int sleeponce=params.getInt("sleeponce",0);
            
            
            
            String comparewhere=params.getString("comparewhere","");
            int delta=params.getInt("delta",1);
            int deltaunit=params.getInt("deltaunit",0);      
            int rowcountverifytype=params.getInt("rowcountverifytype",1);

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  *  from  oa_task_datamining_step  ");
            ds.setUpdateProperty("oa_task_datamining_step", "id", "*|~id", "id");
            
            // Single quotes in the guid are doubled so that the value stays inside the SQL string
            // literal.
            ds.retrieve( "guid='"+guid.replace("'", "''")+"'"  );
            // When zero or several rows match, a new row is inserted at position 0. guid and
            // taskid are set only there, so an existing step keeps its task.
            if( ds.getRowCount()!=1  )
            {
            	ds.insertRow(0);
            	ds.setValue(0, "guid", guid);
            	ds.setValue(0, "taskid", taskid);	
            }
            
            ds.setValue(0, "displayorder", displayorder);
            ds.setValue(0, "disabled", disabled);
            ds.setValue(0, "title", title);
            ds.setValue(0, "comment_", comment_);
            ds.setValue(0, "type_", type_);
            ds.setValue(0, "dsn_from", dsn_from);
            ds.setValue(0, "dsn_to", dsn_to);
            ds.setValue(0, "table_to", table_to);
            ds.setValue(0, "sqlscript", sqlscript);
            ds.setValue(0, "primarykey", primarykey);
            ds.setValue(0, "forcetolowercase", forcetolowercase);
            ds.setValue(0, "needimport", needimport);
            ds.setValue(0, "columndefine", columndefine);
            
            ds.setValue(0, "comparewhere", comparewhere);
            ds.setValue(0, "delta", delta);
            ds.setValue(0, "deltaunit", deltaunit);
            ds.setValue(0, "rowcountverifytype", rowcountverifytype);
            
            ds.setValue(0, "needloop", needloop);
            ds.setValue(0, "loopvar", loopvar);
            ds.setValue(0, "loopstart", loopstart);
            ds.setValue(0, "loopend", loopend);
            ds.setValue(0, "dowhere", dowhere);
            
            ds.setValue(0, "remotehomeurl", remoteHomeURL);
            ds.setValue(0, "remotedsn", remoteDSN);
            ds.setValue(0, "rowcountexportonce", rowcountexportonce);
            ds.setValue(0, "timeoutonce", timeoutonce);
            
            ds.setValue(0, "sleeponce", sleeponce);
            

            // validCheck reads row 0 after all values are set, so it checks the data about to be
            // saved.
            String info = validCheck( ds );
            // An empty message means valid (1). Any message stores 0, which keeps the step out of
            // a full run.
            ds.setValue(0, "isvalid",  info.equals("" )?1:0  );
            
            if (!ds.update(true)) { throw new Exception(ds.getError().getMessage()); }

            // The step is saved even when invalid. The message goes back as tipinfo while success
            // stays true.
            ret.put("tipinfo", info ) ;	 
            
            DalnerioTaskManage.ResetTask( taskid );
            FF.runService( "service_ResetTask.jsp?taskid="+taskid );
            
            return ret;
        } catch (Exception e) {
            ret.put("success", false);
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    }
	
	
	//验证输入配置是否合理？如果合理返回空成功;否则，返回错误提示消息
	public static String validCheck( DataStore_2 ds ) 
	{
		// Checks run in order and the first failing one returns its message. Any type other than
		// table, sql or script passes with no checks.
		String type_ = ds.getString(0, "type_");
		
            if( type_.equals("table") )
            {
                if( ds.getString(0, "dsn_from").equals("") ) { return "请选择从哪个数据库连接中取数"; }
                if( ds.getString(0, "table_to").equals("") ) { return "请选择取数据后保存到什么表中";}
                if( ds.getString(0, "dsn_to").equals("") ) { return "请选择保存到哪个数据库中";}
                if( ds.getString(0, "primarykey").equals("") ) { return "请设置主键"; }
                String sql = ds.getString(0, "sqlscript").trim();
                if( sql.equals("") ) { return "请输入取数语句"; }
                
                // An extra compare condition is allowed only with rowcountverifytype -3. For
                // example, comparewhere "x>1" with type 0 is rejected.
                if( ds.getString(0, "comparewhere").trim().length()>0
                	&& ds.getInt(0, "rowcountverifytype") !=-3  )
                {
                	return "定义了附加条件，但导入方式却不是追加，请仔细检查一下";
                }
                
                // With deltaunit 1, delta is taken as a percentage capped at 100. Delta 150 is
                // rejected with unit 1 but accepted with unit 0.
                if( ds.getInt(0,"deltaunit")==1 && ds.getInt(0,"delta") >100 )
                {
                	return "差异率不能大于100%";
                	
                }
                
            }
            
            if( type_.equals("sql") )
            {
                if( ds.getString(0, "dsn_to").equals("") ) { return "请选择在哪个数据库中执行语句"; }
                
                String sql = ds.getString(0, "sqlscript").trim();
                if( sql.equals("") ) { return "请输入需要执行的语句"; }
            }
            
            if( type_.equals("script") )
            {        
            	// Unlike the table and sql checks, the script text is not trimmed here, so
            	// whitespace alone passes.
            	if( ds.getString(0, "sqlscript").equals("") ) { return "请输入需要执行的脚本"; }
            }            
			
		return "";
	}
	
	/**
	 * Sets only the disabled flag of the step matched by guid. A full run by
	 * rebuildDataMiningScript includes only steps with disabled=0.
	 */
	public JSONObject taskStepEnable(JSONObject params) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(this.request); 
        try {
            con = dbf.getConnection();

            String guid = params.getString("guid","");
            int taskid=params.getInt("taskid",0);
            int disabled = params.getInt("disabled", 0);

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  *  from  oa_task_datamining_step  ");
            ds.setUpdateProperty("oa_task_datamining_step", "id", "*|~id", "id");
            ds.retrieve("guid='"+guid.replace("'", "''")+"'");
            // Writes to row 0 of the guid match, so the guid must match an existing step.
            ds.setValue(0, "disabled", disabled);

            if (!ds.update(true)) { throw new Exception(ds.getError().getMessage()); }
            
            DalnerioTaskManage.ResetTask( taskid );
            FF.runService( "service_ResetTask.jsp?taskid="+taskid );
            
            return ret;
        } catch (Exception e) {
            ret.put("success", false);
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    } 
	
	/**
	 * Duplicates a step within its task and gives the copy a new guid.
	 */
	public JSONObject cloneTaskStep(JSONObject params) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(this.request); 
        try {
            con = dbf.getConnection();

            String guid = params.getString("guid","");
            int taskid=params.getInt("taskid",0);

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  *  from  oa_task_datamining_step  ");
            ds.setUpdateProperty("oa_task_datamining_step", "id", "*|~id", "id");
            ds.retrieve("guid='"+guid.replace("'", "''")+"'");
            // Row 1 is the copy, so the guid lookup must have returned the original as row 0.
            ds.insertRow(1);//插入第2行，逐列复制第1行的值（id除外，guid重新生成）
            for( int i=0; i < ds.getColumnCount(); i++ )
            {
            	String col =ds.getColumnName(i);
            	// id is skipped so that the key of the new row comes from the insert and does not
            	// duplicate the original.
            	if( col.equals("id")  ) { continue; }
            	if( col.equals("guid") ) {
            		ds.setValue(1, "guid", DataStoreFactory.newGUID() );
            	}
            	else { ds.setValue(1,i, ds.getValue(0, i) ); }
            }
            
            if (!ds.update(true)) { throw new Exception(ds.getError().getMessage()); }
            
            DalnerioTaskManage.ResetTask( taskid );
            FF.runService( "service_ResetTask.jsp?taskid="+taskid );
            
            return ret;
        } catch (Exception e) {
            ret.put("success", false);
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    }
	
	/**
	 * Moves one step up, down, to the top or to the bottom within its task. It first renumbers all
	 * the task's steps 0..n-1 in their current order, then edits only the numbers.
	 */
	public JSONObject ResetOrder(JSONObject params) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(this.request); 
        try {
            con = dbf.getConnection();

            String guid= params.getString("guid", "");
            int taskid= params.getInt("taskid", 0 );
            String move= params.getString("move", "");


            // order by displayorder makes row index equal to current position, which the
            // renumbering below depends on.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_task_datamining_step  order by displayorder");
            ds.retrieve("  taskid= "+ taskid);
            ds.setUpdateProperty("oa_task_datamining_step","id","*|~id","id");

            // Gaps and ties in stored orders are removed. Stored orders 3, 7, 7, 10 become 0, 1,
            // 2, 3.
            for(int i=0; i< ds.getRowCount(); i++) { ds.setValue(i,"displayorder",i);  }
            int rc = ds.getRowCount();
            // fr is the row index, and so also the new order number, of the step being moved.
            int fr = ds.find(" guid==\""+guid+"\"",0,999999  );
            if( fr<0 ) { throw new Exception("该项目已经不存在。"); }

            // Up swaps with the row above. With fr=2, rows 1 and 2 get orders 2 and 1. At fr=0
            // nothing changes.
            if( move.equals("up") && fr>0 )
            {
                ds.setValue(fr-1,"displayorder",fr);
                ds.setValue(fr,"displayorder",fr-1);
            }

            // Down swaps with the row below and is skipped for the last row.
            if( move.equals("down") && fr+1 <rc )
            {
                ds.setValue(fr+1,"displayorder",fr);
                ds.setValue(fr,"displayorder",fr+1);
            }
            // With fr=3, row 3 gets 0 and rows 0..2 shift to 1..3. Rows after fr keep their
            // numbers.
            if( move.equals("top") )
            {
                ds.setValue(fr,"displayorder",0.0 );
                for(int i=0;i<fr;i++) {ds.setValue(i,"displayorder",i+1); }
            }
            // With rc=5 and fr=1, row 1 gets 4 and rows 2..4 shift down to 1..3.
            if(move.equals("bottom") )
            {
                ds.setValue(fr,"displayorder",rc-1 );
                for(int i=fr+1;i<rc;i++) {ds.setValue(i,"displayorder",i-1); }
            }

            // An unknown move value still saves the renumbered 0..n-1 order.
            if (!ds.update(true)) {  throw new Exception(ds.getError().getMessage());  }
            
            DalnerioTaskManage.ResetTask( taskid );
            FF.runService( "service_ResetTask.jsp?taskid="+taskid );
            
            return ret;
        } catch (Exception e) {
            ret.put("success", false);
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    }
	
	/**
	 * Deletes the step by guid with a direct statement. Nothing else is read or checked before the
	 * reset.
	 */
	public JSONObject deleteStep(JSONObject params) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(this.request); 
        try {
            con = dbf.getConnection();
            
            String guid= params.getString("guid", "");
            int taskid= params.getInt("taskid", 0 );
            
            // Quotes in the guid are doubled to keep it inside the literal.
            FF.SafeExecute(con,"delete from  oa_task_datamining_step  where  guid='"+guid.replace("'", "''")+"'");
            
            DalnerioTaskManage.ResetTask( taskid );
            FF.runService( "service_ResetTask.jsp?taskid="+taskid );
            
            return ret;
        } catch (Exception e) {
            ret.put("success", false);
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    } 	
	
	/**
	 * Builds the full run script for a task, with no single step chosen.
	 */
	public static String rebuildDataMiningScript(Connection con,int taskid )
	{
		return rebuildDataMiningScript(con,taskid,null );
	}
	
	//如果stepGUID 输入非空则为单步运行。
	public static String rebuildDataMiningScript(Connection con,int taskid,String stepGuid )
	{
		
        // Only row 0 of the task's config is read, for path and the two script fields.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_task_datamining where taskid="+taskid);
        ds.retrieve();
    	String path=ds.getString(0, "path");
    	String constscript=ds.getString(0, "constscript");
    	String funcscript=ds.getString(0, "funcscript");

    	// The same store is reused with a new select for the steps, in ascending displayorder, so
    	// step order in the script follows ResetOrder.
    	ds.setSelect("select * from oa_task_datamining_step where taskid="+taskid +"  order by  displayorder asc ");
    	if( stepGuid==null ) stepGuid="";
    	// A full run takes only valid, enabled steps. A single-step run takes the named step
    	// whatever its isvalid or disabled flags are.
    	if( stepGuid.equals("") ) { ds.retrieve(" isvalid=1 and disabled=0 "); }
    	else { ds.retrieve("guid='"+stepGuid.replace("'", "''")+"'"); }
    	
    	StringBuffer sb = new StringBuffer();
    	
    	FF.stringBufferAppendLine(sb,"function main(arg)" );
    	FF.stringBufferAppendLine(sb,"{");
		// $dataPath is the placeholder root plus /datamining/ plus the saved path, written as a
		// single-quoted script literal.
		FF.stringBufferAppendLine(sb,"var $dataPath='"+CS_DalneRioFileRoot+"/datamining/"+path+"';");
		String tpath=  DalnerioTask.getTaskLogPath(taskid);
		// The file root prefix is cut off the task log path and replaced by the placeholder. The
		// log path must start with that root, and is at least as long, or substring throws.
		tpath= CS_DalneRioFileRoot+tpath.substring( System_BaseInfo.GetFileRoot().length() );
		// The log file names are built when the script runs, from the current date and hour, so
		// each hour writes to its own export and import log.
		FF.stringBufferAppendLine(sb,"var $exportLogFile='"+tpath+"/'+date2yyyymmdd( newDate(),'-')+'_'+getHourOfDay(newDate())+'_exportLog.txt'; ");
		FF.stringBufferAppendLine(sb,"var $importLogFile='"+tpath+"/'+date2yyyymmdd( newDate(),'-')+'_'+getHourOfDay(newDate())+'_importLog.txt'; ");
		
		
		
    	FF.stringBufferAppendLine(sb,constscript);
    	FF.stringBufferAppendLine(sb,"var $exportResult;");
        
    	//执行过程
    	for( int i=0;i<ds.getRowCount();i++ )
    	{
    		String type_=ds.getString(i, "type_");
    		String comment_=  ds.getString(i, "comment_");
    		String dsn_from=ds.getString(i, "dsn_from");
    		String dsn_to=ds.getString(i, "dsn_to");
    		String table_to=ds.getString(i, "table_to");
    		String sqlscript=ds.getString(i, "sqlscript");
    		String primarykey= ds.getString(i, "primarykey");
    		int forcetolowercase=ds.getInt(i, "forcetolowercase");
    		int needimport=ds.getInt(i, "needimport");
    		String comparewhere = ds.getString(i, "comparewhere").trim();
    		// An empty condition becomes the literal '' so that the generated import call keeps
    		// its argument count. A non-empty one is inserted as raw script code.
    		if( comparewhere.equals("") ) comparewhere="''";
    		
    		int needloop=ds.getInt(i, "needloop"); 
    		String loopvar=ds.getString(i, "loopvar");
    		String loopstart=ds.getString(i, "loopstart");
    		String loopend=ds.getString(i, "loopend");
    		String dowhere=ds.getString(i, "dowhere").trim();
    		
    		String remoteHomeURL =ds.getString(i, "remotehomeurl" ).trim();
    		String remoteDSN = ds.getString(i, "remotedsn" ).trim();
    		int rowcountexportonce= ds.getInt(i , "rowcountexportonce");
    		if( rowcountexportonce==0 ) rowcountexportonce = 2000;
    		int timeoutonce = ds.getInt(i,"timeoutonce");
    		int sleeponce = ds.getInt(i ,"sleeponce");
    		
    		int delta =  ds.getInt(i,"delta");
    		int deltaunit = ds.getInt(i,"deltaunit");
    		int rowcountverifytype = ds.getInt(i,"rowcountverifytype");
    		
    		
    		// Title and comment are written inside a block comment that heads each step's
    		// generated code.
    		FF.stringBufferAppendLine(sb,"/*");
    		FF.stringBufferAppendLine(sb,ds.getString(i, "title" ) );
    		FF.stringBufferAppendLine(sb,ds.getString(i, "comment_" ) );
    		String columndefine= ds.getString(i, "columndefine" );
    		// columndefine is passed through FF.removeNRTab and trimmed before it is placed in a
    		// single-quoted literal in the exportData call.
    		columndefine=FF.removeNRTab(columndefine).trim();
    		FF.stringBufferAppendLine(sb,"*/");
    		
    		String prefix="";
    		if( needloop==1  )
    		{
    			// Loop bounds are inclusive. loopvar i with start 1 and end 3 gives for( var i =
    			// 1;i<=3;i++). The step body is indented four spaces inside it.
    			FF.stringBufferAppendLine(sb,"for( var "+loopvar+" = "+loopstart+";"+loopvar+"<="+loopend+";"+loopvar+"++)");
    			FF.stringBufferAppendLine(sb,"{");
    			prefix="    ";
    		}
    		
    		// prefix1 keeps the indent from before the if block so that its closing brace lines up
    		// with the if.
    		String prefix1 = prefix;
    		if( !dowhere.equals("") ) 
    		{
    			FF.stringBufferAppendLine(sb,prefix+"if(  "+dowhere+" )");
    			FF.stringBufferAppendLine(sb,prefix+"{");
    			prefix+="    ";
    		}
    		
						
    		if( type_.equals("table") )
    		{
    			// sqlscript is inserted unquoted, so it must already be a script expression, such
    			// as a quoted string. The result goes to $exportResult, which the import line
    			// reads.
    			FF.stringBufferAppendLine(sb,prefix+"$exportResult=exportData('"+dsn_from+"',$dataPath,"+
    					 sqlscript +",'"+
    					 table_to+"','"+
    					 primarykey+"',"+ 
    					 ( forcetolowercase==1 ? "true":"false" ) +
    					 ","+
    					 "$exportLogFile"+
    					 ",'"+
    					 columndefine  +"',"+
    					 rowcountexportonce+","+timeoutonce+","+sleeponce+
    					 ");");
 
  		
    			// With needimport 0, the step only exports to files under $dataPath.
    			if( needimport==1 )
                {
    				// The switch writes only explanatory comment lines. Case -1 falls through and
    				// also writes the -4 line. The number itself is passed to importTableSafely as
    				// its last local argument.
    				switch( rowcountverifytype )
                	{
	                	case -1: 
	                		FF.stringBufferAppendLine(sb,"//不删除原表，仅先删除原数据，再导入数据");
	                		// 无 break，继续输出下一条说明
	                	case -4: 
	                		FF.stringBufferAppendLine(sb,"//按主键做对比，已存在的数据先删除再导入，新数据则直接追加导入");
	                	break;
	                	case -3: 
	                		FF.stringBufferAppendLine(sb,"//仅删除满足指定条件的数据，再导入数据（可理解为追加性导入）");
	                	break;
	                	case -2: case 0:
	                		FF.stringBufferAppendLine(sb,"//严格的数据条数比较后删除原表再导入数据");
	                	break;
	                	default:
	                	break;
                	}
                	
                	// Import runs only when the export succeeded. A remote home URL adds two
                	// trailing arguments, the URL and the remote DSN, to the same call.
                	if( remoteHomeURL.equals("") )
                	{
                		FF.stringBufferAppendLine(sb,prefix+"if( $exportResult.success)  importTableSafely"+
                				"('"+dsn_to+  "',$dataPath,'"+
                				table_to+ "','"+
                				primarykey + "'," +
                				comparewhere +","+                				
                				( forcetolowercase==1 ? "true":"false" ) +","+
                				"$importLogFile"+", "+
                				"$exportResult.rowcount" +","+
                				delta +","+deltaunit+","+rowcountverifytype+
                				");");
                		
                	}
                	else
                	{
                		FF.stringBufferAppendLine(sb,prefix+"if( $exportResult.success)  importTableSafely"+
                				"('"+dsn_to+  "',$dataPath,'"+
                				table_to+ "','"+
                				primarykey + "'," +
                				comparewhere +","+
                				( forcetolowercase==1 ? "true":"false" ) +","+
                				"$importLogFile"+", "+
                				"$exportResult.rowcount" +","+
                				delta +","+deltaunit+","+rowcountverifytype+",'"+
                				 remoteHomeURL+"','"+ remoteDSN+"');");                		
                	}
                }
    		}
    		
    		if(  type_.equals("sql") )
    		{
    			// As with exportData, the statement text is inserted unquoted after the target
    			// DSN.
    			FF.stringBufferAppendLine(sb,prefix+"runSQL('"+dsn_to+"',"+sqlscript+");" );
    		}
    		
    		if(  type_.equals("script") )
    		{
    			// A script step pastes its text as-is at the current indent.
    			FF.stringBufferAppendLine(sb,prefix+sqlscript );
    		}
    		
    		// Braces close inner first, the if block and then the loop, matching the order they
    		// were opened.
    		if( !dowhere.equals("") ) 
    		{
    			FF.stringBufferAppendLine(sb,prefix1+"}");
    		}    		
    		
    		if( needloop==1 )
    		{
    			FF.stringBufferAppendLine(sb,"}");
    		}
    	}

    	// main closes before funcscript is appended, so the helper functions are defined outside
    	// main.
    	FF.stringBufferAppendLine(sb,"}//主函数结束 \r\n\r\n\r\n\r\n\r\n\r\n");

		FF.stringBufferAppendLine(sb,funcscript );
		return  sb.toString();
	}
	
	
}
