/*
 * Brings the database schema and its base data in line with SQL and XML files under the
 * application root. Init uses a caller's connection or borrows one, adjusts H2 and MySQL, then
 * checks tables, views, base data, optional workflow tables, one extra sequence, numbered upgrade
 * scripts and views again, in that order. InitTable does the shared work: for an existing table it
 * parses the .sql file line by line and adds each missing column with ALTER TABLE, and for a
 * missing table it rebuilds a CREATE statement with mapped types. The version stored under KEY_V
 * in wise_config decides which upgrade folders run, and progress flows through addLog to the
 * server log, an optional Ilog and an optional log file. Separate entry points purge mail, clear
 * workflow rows that have no work item, run optimize scripts and rebuild gguid indexes.
 */
package dalnerio;

import H2.FunctionHacker;

import IM.server.PushServer;
import IM.server.Server;

import System.WiseScript;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jun.db.core.DataAdapter;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.apache.regexp.RE;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.flow.applet.DateTool;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.rpc.Admin_System_User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

/**
 * DBInit
 * 
 * @Purpose  应用认为需要对数据表、数据字段、视图、流程表等进行的初始化的工作
 */

public class DBInit  extends ZRPC implements Ilog{
	 /**
	  * 程序检测完成后，给用户反馈提示信息的用户id
	  */
	public int  feedInfoToUserID = -9999;
	
	/**
	 * Key of the wise_config entry that holds the schema version: InitUnit seeds it on an empty
	 * database and upgrade writes it after running scripts.
	 */
	static public String KEY_V;
	static {
		KEY_V = "databaseVersion";
	}
	
	/**
	 * 应用根目录
	 */
	String appRootPath;
	 

	/**
	 * Leaves appRootPath unset, and most steps build their config, view, upgrade or flowform paths
	 * from it, so a root should come from another constructor before Init runs.
	 */
	public DBInit(){
		
	}
	
	/**
	 * 应用根目录
	 * @param root  
	 */
	public DBInit(String root){
		appRootPath = root;
	}
	
	/**
	 * 应用根目录   以及程序检测完成给用户反馈提示信息的用户id
	 * @param root
	 * @param userid
	 */
	public DBInit(String root,int userid){
		// Without a user id the field keeps its default of -9999, and Tip sends feedback to
		// whichever id is set.
		appRootPath = root;
		feedInfoToUserID = userid;
	}
	
	/**
	 * 给用户发消息
	 * @param s
	 */
	public void Tip(String s){
		// DBInit implements Ilog, so this object can be passed as the log and each progress line
		// then reaches that user as a system feedback message.
		Server.SystemFeedbackMessage( feedInfoToUserID , null , s );
	}


	/**
	 * 开始后台检测数据表、数据字段、视图、流程表等
	 */
	public void Init() {
		  
		// Full run, workflow tables included, on a pooled connection that Init releases itself,
		// with no progress callback.
		Init(null , null, false);
		
		
	}
	

	 
	/**
	 * Runs the same sequence as Init but skips InitFlowTables; whichever branch is taken, the same
	 * call is made.
	 */
	public void InitSystemTable(){
		if ( feedInfoToUserID >=0 ){
			Init(null , null, true);
		}else{
			Init(null , null, true);
		}
	}
	
	/**
	 *  开始后台检测数据表、数据字段、视图、流程表等
	 * 
	 * @param     Connection  con      连接
	 * @param     ILog        log      日志输出类
	 */
	public void Init(Connection con , Ilog log){
		
		// The caller keeps ownership of con, because Init releases only a connection it opened
		// itself.
		Init(con,log , false);
	}
	
	
	/**
	 * 增加hsql中没有的某些函数，比如isnumeric;
	 */
	static public void H2Hacker(){

		Connection con = null;
		
		// Registers the extra functions only when the pooled connection reports H2; any exception
		// is logged by message and the connection goes back to the pool in finally.
		DBF dbf = DBF.getInstance();
		try{
			
			con = dbf.getConnection();
			
			if ( DBFunction.isH2( con )){
				FunctionHacker.addSQLServerFunction(con);
			}
			
		}catch(Exception e){
			
			FF.log(e.getMessage());
		}finally{
			dbf.ReleaseConnection( con );
			
		}
	}
	
	
	/**
	 * 开始后台检测数据表、数据字段、视图、流程表等
	 * 
	 * @param     Connection     con      连接
	 * @param     ILog           log      日志输出类
	 * @param     boolean        onlyInitSystemTable    是否仅仅检测系统表，如OA中表，而不检测流程表
	 */
	public  void Init(Connection con , Ilog log , boolean  onlyInitSystemTable  ){
		
		// needRelease records whether Init borrowed the connection, so finally hands back only a
		// pool connection and never a caller's one.
		boolean needRelease = false;
		if ( con == null ){
			needRelease = true;
		}
		
		DBF dbf = DBF.getInstance();
		try{
			
			
			if ( con == null ){
				con = dbf.getConnection();
			}
			
			// Autocommit is turned on so each DDL and data statement below takes effect by itself,
			// with no commit needed at the end.
			dbf.setAutoCommit(con, true);
			// H2 gets the same function registration that H2Hacker performs, before any view or
			// upgrade SQL that may call those functions.
			if ( DBFunction.isH2( con )){
				FunctionHacker.addSQLServerFunction(con);
			}
			
			if ( DBFunction.isMySQL( con ) ){
				// Turns off MySQL's safe-update mode for this session, so later UPDATE and DELETE
				// statements whose WHERE clause does not use a key are not rejected.
				String mysqlSafeSQL = " set sql_safe_updates=0 ";
				FF.SafeExecute(  con , mysqlSafeSQL );
			}
			
			//刷新用户相关信息
			User.RefreshUserInfo( con );
			
			//系统表
			InitTables(con, log);
			
			// Views are checked after the tables because their SELECT text refers to those tables.
			InitViews(con , log );
			
			// Base data needs oa_unit, news_user and the role tables, which InitTables has just
			// checked or created.
			InitData(con,log );
			
			if ( !onlyInitSystemTable ){
				//流程表
				InitFlowTables(con , log);
			}
		
			//某些表，不能在Tables中统一处理
			InitOtherSequence( con , log );
			
			// Runs only the scripts newer than the stored version, after the base tables and
			// sequences exist.
			upgrade(con, log);
			
			//升级后再检测一次视图，升级中可能创建了视图引用的表
			InitViews(con, log);
			FF.log("初始检测完成。");
			
		}catch(Exception e ){
			// Any exception stops the remaining steps; only its message is logged and nothing is
			// rethrown, so the caller gets no signal of a partial run.
			FF.log(e.getMessage());
			
		}finally{
			
			if ( needRelease ){
				dbf.ReleaseConnection( con );
			}
			
		}
		
	}
	

	
	
	/**
	 * Converts DateTool.nextDate(today, 7) with FF.Get_yyyyMMdd_DateInt so it compares as an
	 * integer against deletedate, then deletes sent and received rows below it with deleteflag 2.
	 * The two statements run separately, so one can take effect without the other.
	 */
	public void deleteDeletedMail( Connection con , Ilog log ){
		
	
		DateTool dt = new DateTool();
		
		int deleteDate = FF.Get_yyyyMMdd_DateInt(  dt.nextDate( new Date() , 7 ) );
		
		addLog( log, null , "把内部邮件中7天前被用户标记为彻底删除的邮件从数据库中真正删除。" );
		
		//发件箱
		String sql = "delete from oa_mail_send  where  deletedate<"+ deleteDate + "  and   deleteflag=2" ;
		FF.SafeExecute( con , sql );
		
		//收件箱
		sql = "delete from oa_mail_receive  where  deletedate<"+ deleteDate + "  and  deleteflag=2" ;
		FF.SafeExecute( con , sql );
		
	}
	
	
	
	
	
	/**
	 * Seeds the wise_config.id sequence from the table's current max(id), the same query shape
	 * InitTable uses for tables it decides need a sequence.
	 */
	public void InitOtherSequence(Connection con , Ilog log){
	
		//wise_config的id序列
		Sequence.InitSequence(con, "wise_config.id", " select max(id) from  wise_config" );

		
	}
	
	
	/**
	 * 系统表，有config目录的文件生成
	 * 
	 * @param with  Connection con
	 * @param with  Ilog log  用于记录检测到的情况
	 */
	public void InitTables(Connection con, Ilog log ) {

		//输出应用路径
		FF.log( appRootPath ) ;
		
		try {
			
		
			DataStoreFactory.createDataAdapter(con);
			
			//建表sql文件所在目录
			String path = appRootPath + "/config/db/table";

			File subFile = new File(path);

			// list() returns null when the directory is missing or unreadable, which becomes the
			// one logged error below; an empty directory gives an empty array and no work.
			String[] files = subFile.list();
			
			if ( files == null ){
				throw new Exception("没有建表文件");
			}
			

			
			// Files are taken in the order list() returns them, unlike views, which are sorted.
			// Each name without .sql is the table name, so oa_unit.sql checks table oa_unit.
			for ( int i=0 ; i<files.length;i++ ){
				
				// Sleeps 10 ms per file, so a directory of N files takes at least N times 10 ms.
				Thread.sleep( 10);
				
				String table = files[i];
				
				if ( table.endsWith( ".sql")){
			
					table = table.substring( 0, table.length()-4);
					
					// No log file is passed and isView is false, so an existing table gets a
					// column check and a missing one is created.
					InitTable(con,path, table , table+".sql" , log , null , false );
					
				}
				
			}

		} catch (Exception e) {

			FF.log( e.getMessage() );
			// The try wraps the whole loop, so an exception here ends the table pass; errors
			// inside one InitTable call are caught there and do not reach this point.
			addLog( log , null , "<br><font color=red>" + e.getMessage() + "</font>" );
			
		}
		
		
	}
	
	public void InitViews(Connection con , Ilog log){
		
	try{
			
			
			//视图sql文件所在目录
			String path = appRootPath + "/config/db/view";

			File subFile = new File(path);
			
			if ( subFile == null ){
				throw new Exception("config/db/view 目录不存在");
			}

			String[] files = subFile.list();
			
			if ( files == null ){
				throw new Exception("没有视图文件");
			}
			
			
			
			//按文件名排序
			Arrays.sort( files );
			
			
			// Sorting turns the seven-character prefix into the order of execution, so a view can
			// be named to run after the tables or views it selects from. Example:
			// 000010_v_user.sql becomes 000010_v_user, then v_user. A name shorter than seven
			// characters before .sql makes substring throw and ends the view pass.
			for ( int i=0 ; i<files.length;i++ ){
				
				Thread.sleep( 10);
				
				String table = files[i];
				
				
				
				if ( table.endsWith( ".sql")){
					
				
					table = table.substring( 0, table.length()-4);
					
					//去掉文件名前7个字符的排序前缀
					table = table.substring(7);
					
					
					// files[i] keeps the full file name for reading, while table holds the bare
					// view name. With isView true, an existing view is left as it is and a missing
					// one is created from the file text without column parsing.
					InitTable(con,path, table , files[i] , log , null , true);
					
				}
				
			}

		} catch (Exception e) {

			FF.log( e.getMessage() );
			addLog( log , null , "<br><font color=red>" + e.getMessage() + "</font>" );
			
		}
		
		
	
	}
	
	
	/**
	 * 根据sql配置文件建表
	 * @param con
	 * @param path  sql文件路径
	 * @param tablename   表名
	 * @param file        sql文件名
	 * @param log
	 * @param logFile   日志文件名
	 * @param isView 是否为视图
	 */
	public static void InitTable(Connection con,String path , String tablename , String file , Ilog log , String logFile , boolean isView ) {

	
		
		BufferedReader br = null;
		
		
		// Dialect adapter that maps the type words in the file, such as datetime, to names for the
		// connected database and tells which identity handling to use.
		DataAdapter da = DataStoreFactory.createDataAdapter( con );

		
		try {

			String data = null;

			
				addLog( log , logFile , "检测表："+tablename );
			
				// Becomes true when an existing table has a numeric-coded id, or when a new id
				// column gets no identity, auto_increment or char type; it triggers sequence
				// seeding at the end.
				boolean needInitSequence = false;
				
				// An existing name takes the add-missing-columns path; otherwise the whole file is
				// joined into one CREATE statement.
				if (  FF.tableExists(con,tablename) ) {
						
					//不检测视图的字段
					if ( isView  ){
						addLog( log , logFile , "        这是视图，不需要检测字段" );
						// Returns before any reader is opened, so finally has nothing to close and
						// the sequence step is skipped.
						return;
					}
					
					//检测数据表
					DataStore_2 ds = DataStoreFactory.newDataStore( con, "select * from " + tablename);
				
					// Only an id column whose uniform data type code is 1 or 2 triggers sequence
					// seeding for an existing table.
					if ( ds.col2Index("id")>=0 && ( ds.getColumnProperty("id").getUniformDataType()==1 || ds.getColumnProperty("id").getUniformDataType()==2 ) ){
						needInitSequence=true;
					}

					
					String fileName = path + File.separator + file;
					// The charset is detected so column lines in a non-ASCII encoding split
					// correctly; the create branch below opens the file without this detection.
					String charsetName = DataStoreFactory.charsetDetect(fileName);
				
					br = new  BufferedReader (
							
							new InputStreamReader(new FileInputStream(fileName),charsetName)
					);
					
					
					// Reduces each line to "colname type ..." form: comment lines are skipped;
					// trailing -- comments, tabs, full-width spaces, a trailing comma and outer
					// parentheses are removed; create and primary lines are ignored.
					while ( (data=br.readLine())!=null ) {
						
						Thread.sleep( 10);
						
						data = data.trim();
						if ( data.startsWith("--") || data.startsWith("//") ){
							continue;
						}
						
						//去掉行尾注释
						int p = data.indexOf("--");
						if (  p>=0 ){
							data = data.substring( 0, p );
						}
						
						data = data.replaceAll("\t", " ").trim();
						
						// Swaps the full-width (ideographic) space, which trim() leaves in place,
						// for an ASCII space, so the column name and type split on it.
						data = data.replaceAll("　", " ").trim();
						
						if ( data.endsWith(",") ){
							data = data.substring(0,data.length()-1).trim();
						}
						
						if ( data.toLowerCase().startsWith("create ") ||  data.toLowerCase().startsWith("primary ")   ){
							continue;
						}
						
						
						//去掉左括弧
						if ( data.toLowerCase().startsWith("(") ){
							// A first line such as "(id numeric(10) identity" loses its leading
							// parenthesis, so the column name is read correctly.
							data = data.substring(1).trim();
						}
						
						//去掉右括弧  
						if ( data.toLowerCase().endsWith(")") ){
							data = data.substring(0,data.length()-1).trim();
						}
						
						if ( data.equals("") ){
							continue;
						}
					
						// A line with no space after cleanup, such as a lone word, carries no type
						// and is skipped.
						int cp = data.indexOf(" ");
						if ( cp<0 ){
							continue;
						}
						
						//字段名
						String colname = data.substring(0,cp).trim();
						
					
						// Only columns the live table lacks are added; the name is looked up
						// exactly as written in the file.
						if ( ds.col2Index(colname)<0 ){
						
							data = data.substring(cp).trim();
							
							//解析数据类型，如 char(1)
							int p1 = data.indexOf(" ");
							int p2 = data.indexOf("(");
							
							if ( p1<=0 ){
								p1 = 999999;
							}
							
							if ( p2<=0 ){
								p2 = 999999;
							}
							
							// The type word ends at whichever of the first space or the first "("
							// comes first, and 999999 stands in for a delimiter that is absent so
							// min picks the other one. Example: "varchar(50) null" gives p1=11 and
							// p2=7, so the type is varchar and the rest is "(50) null".
							int minP = Math.min( p1 ,  p2) ;
							
							if ( minP < 0 ){
								continue;
							}
							
							String colType = data.substring( 0 , minP ).trim();
							
							//映射数据类型
            				colType = da.getMappedDataType(colType);
            				
						
							data = data.substring( minP);
							
							
							// Any "not null", with any whitespace between the words, becomes
							// "null", because adding a NOT NULL column without a default usually
							// fails on a table that already has rows. The log line records the
							// text as written in the file.
							String data2 = FF.replaceAll(data, "not(\\s)+null", "null");
							if ( !data.equals(data2) ){
								addLog( log ,logFile,  "        ***特别注意：字段"+colname+"是 "+data+" 但现在追加字段，需要改成" + data2);
							}

							// Example: the file line "remark varchar(200) not null," on table t1
							// yields "alter table t1  add remark varchar(200) null", with varchar
							// passed through getMappedDataType.
							colType = colType + data2;
							
			
							//补上该字段
							String sql = "alter table "+tablename+"  add "+colname+" "+ colType;
							addLog( log , logFile , "        系统检测到表"+tablename+"缺少字段"+colname+"，自动补上该字段："+sql);
								
							FF.SafeExecute(con, sql);
							
						}
						
				
						
					}//while
					
					
					//追加系统字段wiseoalastmodifydate
					String sql = "alter table "+tablename+"  add wiseoalastmodifydate  "+ da.getMappedDataType("datetime") + " null";
					// Every checked table also gets wiseoalastmodifydate; this statement is sent
					// on every check, whether or not the column is already there.
					FF.SafeExecute(con, sql,false );

				
				} else {

					
					addLog( log , logFile , "<br><span >准备创建："+tablename+"</font>" );
					
					// The CREATE statement is built in sb one cleaned line at a time.
					br = new BufferedReader(new InputStreamReader(
							new FileInputStream(path + File.separator + file)));

					StringBuffer sb = new StringBuffer(1024);
					data = null;
					while ( (data=br.readLine())!=null ) {
						
						Thread.sleep( 10);
						
						data = data.trim();
						if ( data.startsWith("--") || data.startsWith("//") ){
							continue;
						}
						
						
						//去掉行尾注释
						int p = data.indexOf("--");
						if (  p>=0 ){
							data = data.substring( 0, p ).trim();
						}
						
						data = data.replaceAll("\t", " ").trim();
						data = data.replaceAll("　", " ").trim();
						// Puts tablename in place of whatever follows " table " on the create
						// line, dropping the rest of that line; "create table foo" becomes "create
						// table oa_x ". tp is searched in the text as written, so only a lowercase
						// " table " is rewritten.
						if ( data.toLowerCase().startsWith("create")  && data.toLowerCase().indexOf(" table ")>0  ){
							int tp = data.indexOf(" table ");
							if ( tp>0 ) {
								data = data.substring(0,tp)+ "  table "+tablename +" ";
							}
						}
						
						// create and primary lines go in unchanged; every other line is treated as
						// a column definition for a table or as raw SELECT text for a view.
						if ( data.toLowerCase().startsWith("create ") ||  data.toLowerCase().startsWith("primary ")   ){
							sb.append(data).append(" ");
						}else{
							//去掉左括弧
							if ( data.toLowerCase().startsWith("(") ){
								data = data.substring( 1 ).trim();
								// The stripped "(" is added back as " ( ", so the column list
								// still opens after the create line.
								sb.append( " ( " );
							}
							
							if ( data.equals("") ){
								continue;
							}
						
							// Column lines are rebuilt as name, mapped type and remainder, using
							// the same split as the alter branch.
							if ( !isView ){
								
								
								int cp = data.indexOf(" ");
								if ( cp<0 ){
									// A line without a space, such as ")" or a bare word, is
									// appended without a trailing space.
									sb.append( data  );
									continue;
								}
								
								//字段名
								String colname = data.substring(0,cp).trim();
								
							
								data = data.substring(cp).trim();

								
								
								//解析数据类型，如 char(限制字符数量)
								
								int p1 = data.indexOf(" ");
								int p2 = data.indexOf("(");
								
								if ( p1<=0 ){
									p1 = 999999;
								}
								
								if ( p2<=0 ){
									p2 = 999999;
								}
								
								int minP = Math.min( p1 ,  p2) ;
								
								if ( minP < 0 ){
									continue;
								}
								
								String colType = data.substring( 0 , minP ).trim();
								
								//映射数据类型
								colType = da.getMappedDataType(colType);
								
								data = data.substring(minP );
								
							
								//处理数据自增长

								if ( da.isOracle() || da.isPostgres() ){
									// Oracle and PostgreSQL get no identity keyword, so their id
									// falls to the sequence seeding below.
									data = FF.replaceAll(data, "IDENTITY", "");
									data = FF.replaceAll(data, "identity", ""); 
								}
								
								if ( da.isMySQL() ){
									// MySQL spells the keyword auto_increment, and when the mapped
									// type of such an id is numeric it becomes int; "id
									// numeric(10) identity" then becomes "id int(10)
									// auto_increment".
									data = FF.replaceAll(data, "IDENTITY", "auto_increment");
									data = FF.replaceAll(data, "identity", "auto_increment"); 
								
									//mysql自增长的id需为int类型
									if (colname.equalsIgnoreCase("id")){
										if ( data.indexOf( "auto_increment")>=0 && colType.equals("numeric") ){
											colType="int";
										}
									}
								}
							
								// An id that the database does not number itself and that is not a
								// char type needs the application sequence. On a database other
								// than Oracle, PostgreSQL or MySQL, "id numeric(10) not null" sets
								// needInitSequence, while "id numeric(10) identity" does not.
								if (colname.equalsIgnoreCase("id")){
									String t = data.toLowerCase();
									 String t2 = colType.toLowerCase();
									if ( t.indexOf( "auto_increment")<0 
											&& t.indexOf("identity")<0
											&& t2.indexOf("char")<0
											 ){
										
										needInitSequence = true ;				  
									}
								}
								
								// Appends, for example, "name varchar(50) null,  "; the comma
								// stays from the file line, and the two spaces separate it from
								// the next piece.
								sb.append( colname  ).append(" ").append(colType).append( data ).append("  ");
								
							//views
							}else{
								// View lines go in as cleaned text, with only comments and extra
								// whitespace removed.
								sb.append(data).append(" ");
							}
							
							
						}
						
						
						
					}//while
				

					addLog( log , logFile , "<br><span >创建："+tablename+"</font>" );
					addLog( log , logFile , sb.toString() );
					
					addLog( log , logFile , sb.toString() );
					
					// Logs the assembled statement twice, then runs it as a single statement; for
					// a view this is the file's text joined by spaces.
					FF.SafeExecute(con, sb.toString());
					
				
				}
				
				
				
				
				
				
				// Seeds two sequences under the key tablename.id, one from max(id) and one from
				// min(id).
				if ( needInitSequence ){
					FF.log( " initSequence('', '"+tablename+".id" + "' , '  select max(id) from "+tablename+"');");
					
					Sequence.InitSequence(con,  tablename+".id" , " select max(id) from "+tablename);
					
					Sequence.InitNegativeSequence( con, tablename+".id" , " select min(id) from "+tablename);
				}else{
					FF.log(tablename + "不需要用 initSequence 初始化序列号");
				}
		

		} catch (Exception e) {
			 
			e.printStackTrace();
			
			
			String errorInfo = e.getMessage();
			
			if ( errorInfo == null ){
				errorInfo = "null";
			}
			
			// An error ends only this table, and the calling loop goes on to the next file; a null
			// message appears as the word null after the exception class name.
			addLog( log , logFile , "<br><font color=red>" +e.getClass().getName()+errorInfo+  "</font>" );
			
			
			
		}finally{
		
			// Closes the reader that either branch opened.
			if ( br != null ){
				try{
					br.close();
				}catch(Exception e){
					//IGNORE
				}
			}
		}
		
		
		
	}
	
	
	
	/**
	 * 工作流使用的数据表，根据配置文件建表
	 */
	public  void InitFlowTables(Connection con,  Ilog log) {

		
		String tablename = "";
		String xmlfile = "";

		
		try {
		
			
		
			// Walks <flowform root>/<unit>/<flow>/db.xml, where unit directories must have purely
			// numeric names, and checks each table-type datasource once through
			// LoadFlowFormConfig.CheckTable.
			String flowRootPath = LoadFlowFormConfig.getFlowFormRoot();

			File flowDir = new File(flowRootPath);
			if ( flowDir == null ){
				return;
			}
			
			
			String flowdirs [] = flowDir.list(); //0 1 2
			

			//流程表可能多个流程共享，尽量在数据库中仅仅初始化检测一次
			ArrayList alreadyChecked = new ArrayList();
			
			
			
			for ( int k=0  ; k < flowdirs.length;k++ ){
				
				File  tf= new File(flowRootPath,flowdirs[k]);
				if ( tf.isDirectory() ){
				
					String unit = flowdirs[k];
				
					// Keeps only names that come back unchanged from a round trip through
					// FF.String2Int: "3" passes, while "03" or "bak" do not.
					if ( !String.valueOf( FF.String2Int(unit)).equals( unit)){
						continue;
					}
					
					
				
					String flowPath = LoadFlowFormConfig.getFlowFormRoot() + "/"+unit;
					
					File subFile = new File(flowPath);

					//1 2 ... ..
					if ( subFile == null ){
						continue;
					}
					
					String[] dirs = subFile.list();

					if ( dirs == null ){
						continue;
					}
					
					// Workflow tables are always checked with id as the primary key.
					String primaryKey = "id";			
					
					for ( int i=0 ; i<dirs.length;i++ ){
						
						Thread.sleep( 10);
						
						// Every entry under the unit directory is tried, files included; a null
						// result from FF.readBytesFromFile skips the entry.
						xmlfile = subFile +"/"+dirs[i]+"/db.xml";
						
						
						byte [] db = FF.readBytesFromFile(xmlfile);
						
						if ( db == null ) {
							continue;
						}
						
						
						// A db.xml that fails to parse, or a datasource with no table element,
						// ends only the rest of that file.
						try{
							
							KXML xml = KXML.newInstance(db);
							Document document = new Document();
							document.parse(xml);
									
							Element dsc[] = document.getRootElement().getElements("datasource");
							
						
							for (int fi=0; fi<dsc.length; fi++ ){
								
								Element e = dsc[fi];
								
							
								//数据源名称
								String dsname = e.getAttributeValue("name" , "");
										
									
								// type defaults to table when the attribute is absent; every other
								// type is ignored.
								String type = e.getAttributeValue("type" , "table");
								
				
								if ( type.equalsIgnoreCase("table")  ) {
									
									Element tableE = e.getElement("table");
									
									tablename = tableE.getAttributeValue("name", "" );
									
									// Several flows can point at the same table, and only the
									// first definition met is checked.
									if ( alreadyChecked.contains(tablename) ){
										continue;
									}
									
									alreadyChecked.add(tablename);
									
									FF.log("<br>检测表："+tablename);
									
									if ( log != null ){
										log.Tip("<br>检测表："+tablename);
									}
									
									LoadFlowFormConfig.CheckTable(con, tablename, primaryKey, tableE, log);
									
								}
								
							}
									
						
							
						}catch(Exception e1){
							//忽略无法解析的配置文件
						}

					
					
					}
					
					
				}
				
				
			}
			
		
			
		} catch (Exception e) {
			// An error outside a single file's parse stops the whole pass; xmlfile and tablename
			// show the last ones reached.
			System.out.print(xmlfile + "初始化工作流表："+tablename+ "发生错误:" );
			FF.log( e.getMessage() );
			
		}
		
		
	}


	
	

	
	/**
	 *初始化数据，检查oa_unit，news_user等表中有没有缺少默认内容
	 *
	 */
	public void InitData(Connection con , Ilog log){
		
		// An exception from either step is dropped with no log, and an InitUnit failure also skips
		// InitUser.
		try{
			InitUnit( con ,log);
			
			Thread.sleep( 10);
			
			InitUser(con,log);
			
			Thread.sleep( 10);
		}catch(Exception e){
			
		}
		
	}
	
	/**
	 * Acts only on an empty oa_unit: it inserts unit 1 and writes the version from upgrade/ver.txt
	 * to wise_config, so the later upgrade call in the same Init starts after that version and
	 * runs none of the existing scripts.
	 */
	public void InitUnit(Connection con , Ilog log){
	
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_unit");
		ds.retrieve();
		
		if ( ds.getRowCount()>0){
			return;
		}
		
		// Sets oa_unit, keyed by id, as the table that update(true) writes the new row to.
		ds.setUpdateProperty( "oa_unit", "id" , "*", "id");
		
		ds.insertRow(0);
	
		ds.setValue(0, "id", 1);
		ds.setValue( 0 , "name" , "协作平台" );
		ds.setValue( 0 ,"no" ,1);
	
		ds.update(true);
		
		
		int dbver = this.getDBVer();
		
		WiseScript.SetScript( con , "wise_config" , KEY_V , String.valueOf( dbver ));
	}
	
	
	/**
	 * 注意自己慎重使用，此函数是要把所有用户的消息表都建起来
	 * @param con
	 */
	public void InitMessageTable( Connection con ){
		
	
		// Calls createMessageTable once for each news_user id; Init does not call it.
		DataStore_2 ds = DataStoreFactory.newDataStore( con , "select  id  from news_user  ");
		ds.retrieve();
		
		for ( int i=0;i<ds.getRowCount();i++){
			
			Admin_System_User.createMessageTable( ds.getInt(i,"id"));
			
		}
		
	}
	
	
	/**
	 * 初始化超级用户、管理员和默认角色，并给没有角色的用户赋予默认角色
	 * @param con
	 * @param log
	 */
	public void InitUser(Connection con , Ilog log){
	
		// Rereads user 0, or inserts it when absent, and overwrites name, unit, role and flags on
		// every run; showname and password are filled only when blank.
		DataStore_2 ds = DataStoreFactory.newDataStore( con , "select * from news_user  where id=0");
		ds.retrieve();
		
		if ( ds.getRowCount()==0 ){
			ds.insertRow( 0 );
		}
		
		ds.setUpdateProperty( "news_user", "id" , "*", "id");
		
		ds.setValue(0, "id", 0);
		ds.setValue( 0 , "name" , "admin" );
		
		if ( ds.getString(0 , "showname").trim().equals("") ){
			ds.setValue( 0 ,"showname" ,"超级用户");
		}
		
		if ( ds.getString(0 , "password").trim().equals("") ){
			ds.setValue( 0 ,"password" ,"admin");
		}
		
		ds.setValue( 0 ,"unit" ,1);
		ds.setValue( 0 ,"role_" ,1);
		ds.setValue( 0 ,"state" ,1);
		ds.setValue( 0 ,"allgroup" ,1);
		ds.setValue( 0 ,"name_firstchar" , "a" );
		ds.setValue( 0 ,"showname_firstchar" , "c");
		ds.setValue( 0 ,"freezed" , 0);
		ds.setValue( 0 ,"oa" , 1);
		ds.setValue( 0 ,"role_" , 1);//超级用户，role_=1
		
		ds.setValue( 0 ,"attendance" , 1);
		ds.setValue( 0 ,"unitmanage" , 1);
		ds.update(true);
		
		FF.log( ds.getError().getMessage());
		
		
		DataStore_2 tds = DataStoreFactory.newDataStore( con , "select  id  from news_user  ");
		tds.retrieve();
		
		// Exactly one row means only user 0 exists, so a second user with id 1 is created; with
		// more users nothing is added.
		if ( tds.getRowCount() == 1 ){
			
			ds.reset();
			ds.insertRow( 0 );
				
			ds.setUpdateProperty( "news_user", "id" , "*", "id");
			
			ds.setValue(0, "id", 1);
			ds.setValue( 0 , "name" , "sa" );
			
			if ( ds.getString(0 , "showname").trim().equals("") ){
				ds.setValue( 0 ,"showname" ,"管理员");
			}
			
			if ( ds.getString(0 , "password").trim().equals("") ){
				ds.setValue( 0 ,"password" ,"admin");
			}
			
			ds.setValue( 0 ,"unit" ,1);
			ds.setValue( 0 ,"role_" ,1);
			ds.setValue( 0 ,"state" ,1);
			ds.setValue( 0 ,"allgroup" ,1);
			ds.setValue( 0 ,"name_firstchar" , "s" );
			ds.setValue( 0 ,"showname_firstchar" , "g");
			ds.setValue( 0 ,"freezed" , 0);
			ds.setValue( 0 ,"oa" , 1);
			ds.setValue( 0 ,"role_" , 1);//管理员，role_=1
			
			ds.setValue( 0 ,"attendance" , 0);
			ds.setValue( 0 ,"unitmanage" , 0);
			ds.update(true);
			
		}
		
		String defaultRole = "基本角色";
		int defaultRoleId = 0;
		
		// Reuses ds to look up the default role by name within the default unit.
		ds.setSelect("select  *  from oa_role  where name='"+defaultRole+"' and  unit="+  Server.getDefaultUnit() );
		ds.retrieve();
		
		ds.setUpdateProperty( "oa_role", "id" , "*|~id", "id");
		
		
		// Zero rows or several rows both lead to inserting a new role; the retrieve afterwards
		// reloads the table, and row 0 then supplies defaultRoleId.
		if ( ds.getRowCount() != 1 ){

			ds.insertRow( 0 );

			ds.setValue( 0 , "name" , defaultRole );
			ds.setValue( 0 , "unit" ,  Server.getDefaultUnit() );
			ds.setValue( 0 ,"no" ,1);
			ds.setValue( 0 ,"pid" ,0);
			ds.setValue( 0 ,"summary" ,"系统缺省的角色");
			
			ds.update(true);
			
			ds.retrieve();
		}
		
		defaultRoleId = ds.getInt(0 , "id");
		
		
		ds = DataStoreFactory.newDataStore( con , " select * from  oa_user_role");
		ds.setUpdateProperty( "oa_user_role", "id" , "*|~id", "id");
		
		//检查哪些人无角色，然后给他们赋予默认角色
		tds.setSelect(" select id from news_user where not exists ( select id from oa_user_role where oa_user_role.userid=news_user.id   )");
		tds.retrieve();
		tds.setUpdateProperty( "oa_user_role", "id" , "*|~id", "id");
		
		// Each user with no oa_user_role row gets one that points at defaultRoleId, and the single
		// update below writes all of these rows together.
		for ( int i=0;i<tds.getRowCount();i++){
			int row = ds.insertRow( 0 );
			ds.setValue( row, "userid" ,tds.getInt(i,"id") );
			ds.setValue( row, "roleid" ,defaultRoleId);
		}
	
		ds.update(true);
		
		// Refreshes cached user data after the user and role changes above, on top of the refresh
		// at the start of Init.
		User.RefreshUserInfo( con );
	}
	
	
	/**
	 * Reads upgrade/ver.txt, strips line breaks and spaces, and parses the rest; " 42\r\n" gives
	 * 42. Empty or non-numeric text is left to FF.String2Int.
	 */
	public int getDBVer(){
		
		
		String s = FF.ReadFile(this.appRootPath + "/upgrade/ver.txt"  );
		s = s.replaceAll("\\n", "");
		s = s.replaceAll("\\r", "");
		s = s.replaceAll(" ", "");
		int dbver = FF.String2Int( s );
		
		return dbver;
	}
	
	
	public void upgrade( Connection con , Ilog log ){
		
		try{
		
			// The stored text goes through FF.String2Int, and the loop below starts one above the
			// value it returns.
			int curdbver = FF.String2Int( WiseScript.GetScript( con , "wise_config" , KEY_V) );

		
			
			RE re_create_table = new RE("(\\s*create\\s+table\\s)");
			
			
			int dbver = this.getDBVer();
			

			// Runs each version folder from stored+1 up to the file version in ascending order;
			// with 40 stored and 42 in the file, upgrade/41 runs and then upgrade/42, and folders
			// that do not exist are skipped.
			for ( int i=curdbver+1;i<=dbver;i++){

				File dir = new File( this.appRootPath + "/upgrade/"+i );

				if ( !dir.exists() ){
					continue;
				}
				
				
				String [] files = dir.list();
				
				// Scripts are read by number, from 1.sql to N.sql, where N is the number of
				// entries in the folder, so names must run without gaps from 1; text equal to the
				// empty string is skipped.
				for ( int k=1; k<=files.length;k++){
					
					Thread.sleep( 10);
					
					String sql = FF.ReadFile( this.appRootPath + "/upgrade/"+i+"/"+k+".sql"  );
					
					if ( !sql.equals("") ){
							
							FF.log("系统升级："+sql );
							FF.SafeExecute(con, sql);
						
					}
				}
				
			
				
			}
			
			
			// The new version is written only after the loop ends; an exception thrown earlier
			// leaves the old version, so those folders run again on the next call.
			WiseScript.SetScript( con , "wise_config" , KEY_V , String.valueOf( dbver ));
			
		}catch(Exception e ){
			System.out.print("升级过程中出现错误：");
			FF.log(e.getMessage());
		}
		
		
	}
	
	
	
	/**
	 * 清理流程数据中的无用数据，即已经从待办事务中删除、审批等数据
	 */
	public void clearNoUseFlowData(Ilog log) {
		
		String tablename = "";
		String xmlfile = "";

		Connection con = null;
		DBF dbf = DBF.getInstance();
		
		try {
			
			ArrayList sharedTable = new ArrayList();
			
			// Deletes rows of a workflow table whose gguid matches no oa_mywork.guid. It does so
			// only when the flow has an oa_flow row with ttype 2, the table sets clearNoWorkData,
			// and no other db.xml declares the same datasource name and table.
			String flowRootPath = LoadFlowFormConfig.getFlowFormRoot();

			File flowDir = new File(flowRootPath);
			if ( flowDir == null ){
				return;
			}
			

			String flowdirs [] = flowDir.list();
	
			con = dbf.getConnection();
			// The DataStore is built on a borrowed connection that is released at once; each
			// retrieve below first attaches a fresh connection.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  template_id  from oa_flow  where ttype=2");
			dbf.ReleaseConnection(con);
			
			for ( int k=0  ; k < flowdirs.length;k++ ){
				
				File  tf= new File(flowRootPath,flowdirs[k]);
				if ( tf.isDirectory() ){
				
					String unit = flowdirs[k];
				
					if ( !String.valueOf( FF.String2Int(unit)).equals( unit)){
						continue;
					}
					
					
				
					String flowPath = flowRootPath + "/"+unit;
					
					File subFile = new File(flowPath);

					//1 2 ... ..
					if ( subFile == null ){
						continue;
					}
					
					String[] dirs = subFile.list();

					if ( dirs == null ){
						continue;
					}
					

					
					for ( int i=0 ; i<dirs.length;i++ ){

						File df = new File(flowPath,dirs[i]);
						if ( !df.isDirectory() ){
							continue;
						}
						
						
						// Flow directories must also have numeric names, since the name is placed
						// straight into the template_id filter.
						if ( !String.valueOf( FF.String2Int(dirs[i])).equals( dirs[i])){
							continue;
						}
						
						con = dbf.getConnection();
						ds.setConnection( con );
						// Narrows the stored select to the oa_flow rows whose template_id equals
						// the directory name; a flow with no such row is skipped.
						ds.retrieve( " template_id ="+dirs[i]);
						dbf.ReleaseConnection(con);
						
						if ( ds.getRowCount()==0 ){
							continue;
						}
					
						//实例id不存在（且该流程表不是共享流程表的情况下），则删除该数据
						xmlfile = subFile +"/"+dirs[i]+"/db.xml";
						
						byte [] db = FF.readBytesFromFile(xmlfile);
						
						if ( db == null ) {
							continue;
						}
						
						
						try{
							
							KXML xml = KXML.newInstance(db);
							Document document = new Document();
							document.parse(xml);
									
							Element dsc[] = document.getRootElement().getElements("datasource");
			
							for (int fi=0; fi<dsc.length; fi++ ){

								Element e  =  dsc[fi];
								
								//数据源名称
								String dsname = e.getAttributeValue("name" , "");
								
								String type = e.getAttributeValue("type" , "table");

								if ( type.equalsIgnoreCase("table") ) {
								
									Element tableE = e.getElement("table");
									
									tablename = tableE.getAttributeValue("name", "" );
									// An absent clearNoWorkData counts as false, so each table
									// must set it before any of its rows can be deleted.
									boolean clearNoWorkData = tableE.getAttributeValue("clearNoWorkData", false); //是否清理无流程数据
									
									
									if ( !clearNoWorkData ){
										
										addLog(  log , null ,  "表"+tablename+"没有明确表示需要清理无流程数据，所以不对它做任何处理<br>");
										continue;
									}
									
									
									
									//如果表是共享的，则不能简单判断实例实例内部数据
									if ( isSharedTable(dsname , tablename , sharedTable , xmlfile )){
										//共享表不做处理
									}else{
										// For table f_leave, this removes the f_leave rows whose
										// gguid has no oa_mywork row with the same guid; each
										// delete runs on its own pooled connection.
										String sql = "delete from " + tablename + "  where not exists ( select id from oa_mywork where oa_mywork.guid="+tablename+".gguid)";
										addLog(  log , null , "检测表"+tablename+"："+sql+"<br>");
										con = dbf.getConnection();
										FF.SafeExecute( con , sql );
										dbf.ReleaseConnection( con );

									}
								}
							}
						
							
						}catch(Exception e1){
							//忽略无法解析的配置文件
						}
					}
					
					
				}
				
				
			}
			
		
			
		} catch (Exception e) {
			System.out.print(xmlfile + "检测工作流表："+tablename+ "数据时发生错误:" );
			FF.log( e.getMessage() );
			
		}finally{
			// Returns the connection in case an exception struck between a get and its matching
			// release.
			dbf.ReleaseConnection(con);
		}
	}

	
	/**
	 * Returns true when another db.xml declares a table datasource with the same name and table. A
	 * hit is cached in sharedTable as "dsn:table", so later calls for that pair return at once; a
	 * miss is not cached, so each one scans every file again.
	 */
	public boolean isSharedTable(String dsn , String table , ArrayList sharedTable , String ignoreFile  ){
		
		if ( sharedTable.contains(dsn+":"+table)){
			return true;
		}
		
		
		try{
			
			String flowRootPath = this.appRootPath + "/flowform";

			File flowDir = new File(flowRootPath);
			if ( flowDir == null ){
				return false;
			}
			
			
			String flowdirs [] = flowDir.list(); //0 1 2
			

			ArrayList alreadyChecked = new ArrayList();
			
			
			for ( int k=0  ; k < flowdirs.length;k++ ){
				
				File  tf= new File(flowRootPath,flowdirs[k]);
				if ( tf.isDirectory() ){
				
					String unit = flowdirs[k];
				
					
					if ( !String.valueOf( FF.String2Int(unit)).equals( unit)){
						continue;
					}
					
					
				
					String flowPath = LoadFlowFormConfig.getFlowFormRoot() + "/"+unit;
					
					File subFile = new File(flowPath);

					//1 2 ... ..
					if ( subFile == null ){
						continue;
					}
					
					String[] dirs = subFile.list();

					if ( dirs == null ){
						continue;
					}
					
					String primaryKey = "id";			
					
					for ( int i=0 ; i<dirs.length;i++ ){
						
						String xmlfile = subFile +"/"+dirs[i]+"/db.xml";
						// Skips the caller's own file by comparing path strings, which match
						// because both sides build them as <flowform root>/<unit>/<dir>/db.xml.
						if ( xmlfile.equals(ignoreFile)){
							continue;
						}
					
						
						byte [] db = FF.readBytesFromFile(xmlfile);
						
						if ( db == null ) {
							continue;
						}
						
						
						try{
							
							KXML xml = KXML.newInstance(db);
							Document document = new Document();
							document.parse(xml);
									
							Element dsc[] = document.getRootElement().getElements("datasource");
							
						
							for (int fi=0; fi<dsc.length; fi++ ){
								
								Element e = dsc[fi];
								
							
								//数据源名称
								String dsname = e.getAttributeValue("name" , "");
										
									
								String type = e.getAttributeValue("type" , "table");
								
				
								if ( type.equalsIgnoreCase("table")  ) {
									
									Element tableE = e.getElement("table");
									
									String tablename = tableE.getAttributeValue("name", "" );
									
									
									// Both the datasource name and the table name must match; the
									// same table under a different datasource name does not count
									// as shared.
									if ( dsname.equals(dsn)  && tablename.equals(table)   ){
										sharedTable.add(dsn+":"+table);
										return true;
									}
									
									
								}
								
							}
									
						
							
						}catch(Exception e1){
							//忽略无法解析的配置文件
						}
					}
					
					
				}
				
				
			}
			
		}catch(Exception e){
			FF.log(e.getMessage());
		}
		
		
		return false;
	}
	
	/**
	 * 执行优化sql文件
	 * 
	 * @param Ilog  log  	日志记录和输出类
	 */
	public void execOptimize(Ilog log ){
		
		Connection con = null;
		DBF dbf = DBF.getInstance();
		
		try{
			
			// Runs every .sql file under config/optimize in sorted name order; each file is
			// converted by toLocalSyntax and runs on its own pooled connection.
			String path = this.appRootPath + "/config/optimize";

			File subFile = new File(path);
			
			
			if ( subFile == null ){
				return;
			}

			String[] files = subFile.list();
	
			
			if ( files == null ){
				return;
			}
			
			
		
			Arrays.sort( files );
			
			
			for ( int i=0 ; i<files.length;i++ ){
				
				String table = files[i];
				
				if ( table.endsWith( ".sql")){
					
					String sql = FF.ReadFile(path + "/"+files[i]);
					
					con = dbf.getConnection();
					
					
					DataAdapter da = DataStoreFactory.createDataAdapter( con);
					// Converts the file text with the adapter for the current connection, so a
					// single optimize script can serve each supported database.
					sql = da.toLocalSyntax(sql);

					addLog(  log , null , "执行："+sql + "<br>");
					
					FF.SafeExecute( con , sql );
					
					dbf.ReleaseConnection( con );
					
				}
				
			}

		} catch (Exception e) {

			FF.log( e.getMessage() );
			addLog( log , null , "<br><font color=red>" + e.getMessage() + "</font>" );
			
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
	
	
	/**
	 * Always writes s to the server log, sends it to the Ilog with a <br> prefix when one is
	 * given, and appends it to logFile with a timestamp and CRLF when a file is given; either may
	 * be null.
	 */
	static public void addLog( Ilog log , String logFile , String s ){
		
		FF.log( s );
		
		if ( log != null ){
			log.Tip("<br>"+s);
		}
		
		
		if ( logFile != null ){
			// new Date() prints in Date.toString form, followed directly by the message with no
			// separator.
			FF.SaveToFile( logFile , new Date() + s + "\r\n"  , true );
		}
		
	}
	
	/**
	 * 优化，创建流程表上的索引;
	 * 
	 * wise.ini中 CONFIG
     *   createFlowDataIndexWhenOptimize=false
	 * 
	 * @param log
	 */
	public  void createFlowDataIndex(Ilog log ){

		
		DBF dbf = DBF.getInstance();
		
		Connection con = null;
	
		
		
		try{
			
			String iniFile = ConfigPath.getWiseINIFileName();
				
			INIFile ini = new INIFile( iniFile );
			// Rebuilding is on unless the CONFIG section sets createFlowDataIndexWhenOptimize to
			// false; the exception thrown here lands in the empty catch and ends the method.
			if ( !ini.getBooleanProperty("CONFIG","createFlowDataIndexWhenOptimize", true )){
				throw new Exception("在wise.ini配置中createFlowDataIndexWhenOptimize=false,所以工作流表单不创建索引");
			}
			
			con = dbf.getConnection();
			
			DataStore_2 ds= DataStoreFactory.newDataStore( con , "select * from oa_unit");
			ds.retrieve();
			
			dbf.ReleaseConnection( con );
			
			ArrayList alreadyBackup = new ArrayList();
			
			// Unlike the other flow scans, units come from oa_unit ids rather than from directory
			// names.
			for ( int k=0 ; k < ds.getRowCount();k++ ){
				int unit = ds.getInt( k , "id");
				String flowPath = LoadFlowFormConfig.getFlowFormRoot() + "/"+unit;
				
				File subFile = new File(flowPath);

				//1 2 ... ..
				if ( subFile == null ){
					continue;
				}
				
				String[] dirs = subFile.list();

				if ( dirs == null ){
					continue;
				}
				
				for ( int i=0 ; i<dirs.length;i++ ){
					String xmlfile = subFile +"/"+dirs[i]+"/db.xml";
					
					byte [] db = FF.readBytesFromFile(xmlfile);
					
					if ( db == null ) {
						continue;
					}
					
					
					try{
						
						KXML xml = KXML.newInstance(db);
						Document document = new Document();
						document.parse(xml);
								
						Element dsc[] = document.getRootElement().getElements("datasource");
						
						Element e;
						for (int fi=0; fi<dsc.length; fi++ ){
							e = dsc[fi];
							String dsname;
								
							dsname = e.getAttributeValue("name" , "");
							String type = e.getAttributeValue("type" , "table");
							
							if ( type.equalsIgnoreCase("table")  ) {
								
								Element tableE = e.getElement("table");
								
								String tablename = tableE.getAttributeValue("name", "" );
								
								// alreadyBackup limits each table to one rebuild, even when
								// several flows share it.
								if ( !alreadyBackup.contains(tablename ) ){
									con = dbf.getConnection();
									dbf.setAutoCommit( con , true ); //这里要设置自动提交
									alreadyBackup.add(tablename);
									
									String indexName = LoadFlowFormConfig.getFlowTableIndexName( con , tablename );
		
									if ( log != null ){
										log.Tip( "<br>重建索引："+indexName  );
									}
									
									// Drops the index under the name LoadFlowFormConfig reports,
									// then creates it again on gguid, the column that
									// clearNoUseFlowData matches on. For table t and index i the
									// statements are "drop index  t.i" and "create index  i   on
									// t (  gguid )".
									String dropSQL = "drop index  "+tablename+"." + indexName;
									
									if ( log != null ){
										log.Tip( dropSQL   );
									}
									
									FF.SafeExecute( con , dropSQL );
									
									String indexSQL = "create index  "+indexName +"   on  "+tablename+" (  gguid )";
		
									if ( log != null ){
										log.Tip( indexSQL   );
									}
									
									FF.SafeExecute( con , indexSQL );
									
									dbf.ReleaseConnection( con );
								}
								
							}
						}
			
					}catch(Exception e){
						//忽略无法解析的配置文件
					}
				}
				
			}
			

	
		}catch(Exception e){
			//配置为不创建索引或出错时直接结束，连接在finally中释放
		}finally{
			dbf.ReleaseConnection( con );
		}
		
	}

	
	/**
	 * Checks that replaceAll swaps the full-width space in a sample column line: prints whether
	 * the text is unchanged and the index of any full-width space left, -1 when none.
	 */
	public static void main(String[] args ){
		
		String data = "tag2　varchar(255)  null , ";
		String data2 = data.replaceAll("　", " ").trim();
		
		FF.log( data.equals( data2 ));
		
		FF.log( data2.indexOf("　") );
	}
	

	
	/**
	 * 把应用数据（邮编、电话字典）导入到系统数据库
	 * @param p
	 * @return
	 */
	public JSONObject importApplicationData(JSONObject p ){
		
		
		// Starts as success; only a thrown exception turns it to false and adds the exception
		// message.
		JSONObject ret = new JSONObject("{success:true , message:''}");
		
		
	
		// Only type "phone" does any work; every other type returns success without importing
		// anything.
		String type = p.getString("type","");
		
		
		User user = User.getUserFromRequest(request);
		final  int userid = user.getId();
		
		// Progress goes to the requesting user through PushServer on channel "importdata-<type>",
		// and finally always sends "over" last.
		Ilog log = new Ilog(){
			public void Tip(String t){
				PushServer.sendMessage(userid, "importdata-"+type, t );
			}
		};
		
		
		try{
			
			if ( type.equals("phone")){
				
					String path = System_BaseInfo.AppRoot +"/data/appdata";
					String logFile = System_BaseInfo.AppRoot +"/logs/import.txt";
		
					// Loads oa_dict_zipcode and then oa_dict_phone from data/appdata, logging to
					// logs/import.txt; the other arguments are fixed values.
					LoadFlowFormConfig.importTable( "" , path , "oa_dict_zipcode" ,  "id" , "" ,false, logFile  , -1 , 0 ,log , null);
					LoadFlowFormConfig.importTable( "" , path , "oa_dict_phone" ,  "id" , "" ,false, logFile  , -1 , 0 ,log , null);
				
			}
			
			
			
		}catch(Exception e){
			
			ret.put("success", false );
			ret.put("message" , e.getMessage());
			
			return ret;
			
		}finally{
		
			log.Tip("over");
		}
		
		
		return ret;
	}
	
}
