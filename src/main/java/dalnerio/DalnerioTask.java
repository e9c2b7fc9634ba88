/*
 * Runs one scheduled server-side script task. It is a TimerTask whose run checks the cluster role,
 * the weekday table, the time windows and the holiday flag, then runs the script's main function
 * once for each user in userList. Each run builds a Rhino scope from the global and task scripts
 * and exposes this object to the script. The function is called on a single-thread executor, so a
 * timeout can stop it. The many public methods form the script-facing API; most delegate to GF,
 * ExtendedFunction, LoadFlowFormConfig or FF, and take a connection from DBF that they release in
 * finally. Output goes to per-task daily log files, or to a per-client JSON queue when clientGuid
 * is set, and RunMainScriptWithCurrentInfo is synchronized so runs of one instance never overlap.
 */
package dalnerio;

import IM.server.PushServer;
import IM.server.Server;

import System.WiseScript;

import sollevex.RPC;
import sollevex.RPCParameter;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.dingtalk.api.response.OapiMessageCorpconversationAsyncsendV2Response;

import flow.ZDataParser;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

import jun.db.core.DataStore_2;
import jun.db.core.RhinoTools;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base64Coder;
import jun.db.util.TimeMark;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.SecurityController;
import org.mozilla.javascript.tools.shell.JavaPolicySecurity;

import sms.SMSMsg;
import sms.SMSPool;

import belnotor.QYWX;

import dalnerio.bill.engine.BillNoFactory;
import dalnerio.code.rpc.TreeCodeClassManage;
import dalnerio.flow.applet.CnToSpell;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.applet.DateToolI;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.GetChinessFirstSpell;
import dalnerio.flow.applet.GlobalFunction;
import dalnerio.flow.applet.GlobalFunctionI;
import dalnerio.flow.applet.StringZIP;
import dalnerio.flow.applet.Tools;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.Excel2HTML;
import dalnerio.flow.jsprpc.ImportTF2006Flow;
import dalnerio.flow.jsprpc.MyFlowManage;
import dalnerio.flow.jsprpc.WorkToExcel;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.rpc.Admin_MyUser;
import dalnerio.mail.rpc.Admin_System_Group;
import dalnerio.mail.rpc.Admin_System_User;
import dalnerio.mail.rpc.LayoutCompiler;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

import zjdf.dalnerio.LDAP_AD;

/**
 * Implements GlobalFunctionI, so a script sees one object that carries both the task's scheduling
 * fields and the helper API. The static block below installs ShutdownContextFactory once, when the
 * class loads, before any instance enters a Context.
 */
public class DalnerioTask extends TimerTask implements GlobalFunctionI
{
	static { ShutdownContextFactory.install(); }

	/* start 用于显示 任务当前运行状态 */
	public Context currentContext = null;
	/**
	 * Set and cleared in the same window as currentContext; getState measures the elapsed seconds
	 * from it.
	 */
	public Date startDate = null;
	/* end 用于显示 任务当前运行状态 */
	/* 用于远程执行任务时 汇报界面的通讯号 */
	public String clientGuid = ""; 
	
	/**
	 * Holds, per client guid, the JSON strings queued by showInfoPane, hideInfoPane and
	 * callbackInfo. Each writer drops the oldest entry once a queue holds more than 10, so a queue
	 * stays at about 11 entries.
	 */
	public static HashMap<String, ConcurrentLinkedQueue<String>> showInfoPaneInfoCache = new HashMap<String, ConcurrentLinkedQueue<String>>();
	/**
	 * Last-use time per client guid; the static timer below removes entries that are one minute
	 * old or older.
	 */
	public static Hashtable<String,Date> showInfoLastPoolDateCache = new Hashtable<String,Date>();
	
	/**
	 * Per-instance timer that runs both the setInterval and the setTimeout tasks. It is created
	 * without the daemon flag, unlike the static cache timer.
	 */
	Timer intervalTimer = null;
	/**
	 * Maps the guid returned by setInterval to its TimerTask, so clearInterval can find and cancel
	 * it.
	 */
	HashMap intervalMap = null;
	
	
	/**
	 * Starts a daemon timer that fires at once and then every 60 000 ms. Each pass first collects
	 * the expired guids into a list and removes them afterwards, so the key iterator is not
	 * disturbed by removals made while it walks the table.
	 */
	static 
	{
		Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				// 每分钟将长时间没有使用的showInfoPane信息列表清除
				ArrayList<String> needDelete = new ArrayList<String>();
				Date now = new Date();
				Iterator it = showInfoLastPoolDateCache.keySet().iterator();
				while( it.hasNext() )
				{
					String guid = (String)it.next();
					Date d = showInfoLastPoolDateCache.get( guid );
					// 1000 * 60 = 60 000 ms: an entry stamped 61 s ago is removed on this pass,
					// while one stamped 59 s ago stays until the next pass.
					if( now.getTime() - d.getTime() >= 1000 * 60 ) 
						needDelete.add( guid );
				}
				for( String guid : needDelete)
				{
					showInfoLastPoolDateCache.remove( guid );
					FF.log( guid + "信息缓存已经移除" );
				}
			}
		}, 0, 1000 * 60);
		FF.log( "信息缓存监控任务已经开始执行" );
	}
	
	/** 取访问WiseOA使用的 URL */
	public String getHomeURL() 
	{
		// Used by both constructors to build GF, and by the data-store, form-export and updateAll
		// helpers below.
		return Server.getHomeURLOnServer(); 
	}	
	
	/**
	 * The day string returned by FF.Get_yyyyMMdd_Date for which sb_todayIsHoliday was fetched; it
	 * is empty until the first call.
	 */
	static private String ss_today = "";
	static private boolean sb_todayIsHoliday = false;
	
	/**
	 * Caches one answer per day string, so normally only the first call of a day makes the RPC to
	 * the todayIsHoliday method of the LoadFlowFormConfig servlet. Later calls that day return the
	 * stored flag. Both static fields are shared by all task instances.
	 */
	public static boolean todayIsHoliday()
	{	
		Date d = new Date();
		String s = FF.Get_yyyyMMdd_Date(d);
		if( s.equals( ss_today  ) )
		{
			return sb_todayIsHoliday;
		}else
		{
			RPCParameter p = new RPCParameter();
			// The request carries no parameters, and p is replaced by the reply. A missing
			// isholiday key reads as false below.
			p = RPC.Call(Server.getHomeURL() + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig",
					"todayIsHoliday", p);
			ss_today = s;
			sb_todayIsHoliday = p.get( "isholiday",false);
			return sb_todayIsHoliday;
		}
	}
	
	/**
	 * When true, run ignores the weekday table, the time windows and the holiday skip, so the
	 * script runs at once.
	 */
	public boolean runOnStartup = false;

	/**
	 * Handed to scripts through getDateTool; getState creates its own DateTool instead.
	 */
	public DateToolI DT = new DateTool();

	/**
	 * Receives most of the helper calls below. The argument constructor replaces it with a new
	 * instance built from the same home URL.
	 */
	public GlobalFunction GF;

	/**
	 * Evaluated into the scope before SCRIPT, so a task function with the same name as a global
	 * one replaces it.
	 */
	String globalScript = "";

	/**
	 * Built lazily by InitScriptEngine and set back to null at the end of every
	 * RunMainScriptWithCurrentInfo, so script globals do not carry over between runs. RunScript,
	 * eval and the interval callbacks all use whatever scope is current when they are called.
	 */
	Scriptable scope = null;

	/**
	 * Installed as the JVM-wide Rhino SecurityController only if none is set yet. Whichever
	 * instance initialises first therefore decides the global controller.
	 */
	public JavaPolicySecurity scriptSecurity = new JavaPolicySecurity();

	/**
	 * The task script after include expansion; the argument constructor never leaves it empty.
	 */
	private String SCRIPT = "";
	public String currentUserName = "";
	public String currentUserSsoName = "";
	public String currentUserMobile = "";

	/**
	 * Defaults to user 1 until setCurrentInfo copies a real user in.
	 */
	public int currentUserID = 1;
	public int currentUnitID = 1;
	public String currentUnitName = "";

	public int groupIdOfCurrentUser = 0;
	public String groupNameOfCurrentUser = "";

	public String currentUserShowName = "";

	/**
	 * Keyed by Integer 1 (Monday) to 7 (Sunday), with Boolean values. run casts the entry
	 * directly, so every weekday must have an entry unless runOnStartup is set.
	 */
	public HashMap week = new HashMap();

	/**
	 * Holds TaskTime entries; run goes ahead when any entry's In accepts the current time.
	 */
	public ArrayList TT = new ArrayList();
	
	public boolean skipHoliday = true;

	public boolean isPublic = false;

	/**
	 * The unit whose users are loaded when tasklevel is 2.
	 */
	public int UNIT = 0;

	public int TaskID = 0;

	public int logRedirectToTaskId = 0; // 当这个设置为非0的时候，当前任务的日志除了在自己的文件夹，还在另外一个任务中也有一份
	
	public String taskName;
	
	/**
	 * When false, runningLog output and the two cost records written at the end of each run are
	 * skipped; println output still reaches the log.
	 */
	public boolean writeCallingLog = true;
	/** 执行人清单 用户id 姓名 单位等 */
	public ArrayList userList = new ArrayList();

	/**
	 * Counted per instance since construction. It appears in the start and end banners and is
	 * stored as runtimesafterreset.
	 */
	public int runTimes = 0;

	/**
	 * Leaves TaskID at 0, so print sends output to FF.log rather than to a task folder. It also
	 * leaves userList empty, so run executes no user.
	 */
	public DalnerioTask()
	{
		GF = new GlobalFunction( getHomeURL(), null );
		intervalTimer = new Timer();
		intervalMap = new HashMap();		
	}
	
	/** 返回当前任务是否运行中 */
	public boolean isRunning()
	{
		// True only between the Context.enter and the finally of FutureStatement.call.
		if( currentContext != null )
			return true;
		return false;
	}
	
	/**
	 * Stopping a script needs interpreted mode, which InitScriptEngine selects only when timeout >
	 * 0, so a task without a time limit gets a refusal message. Otherwise it shuts down the
	 * running context, if there is one, and returns the HTML from getState.
	 */
	public String forceShutdown()
	{
		if( timeout > 0 ) {
			if( currentContext != null )
			{
				ShutdownContextFactory.forceShutdown(currentContext);    // 必须加入这句代码以后，才能够弱电 shutdown 任务正在执行中的任务
			}
			return getState();
		}else
		{
			return "没有设置最长执行时间的任务无法被强制终止。";
		}
	}
	
	public String getState()
	{
		// Both branches return HTML fragments for a status page. The stop button appears only for
		// tasks that forceShutdown can stop.
		if( currentContext == null )
			return "<img src='image/redcancel.gif' align='absmidle'> 当前时间，任务脚本不在执行中";
		else
		{
			DateTool dt = new DateTool();
			// The elapsed seconds come from DateTool.secondsBetween on the current time and
			// startDate.
			int t = dt.secondsBetween( new Date() , startDate );
			return "<img src='image/progress.gif'  align='absmidle'> 任务正在执行中，开始于：" + 
				FF.Get_yyyyMMdd_HHmm_FormatedDate( startDate ) + "，已执行" + t + "秒。 " + (timeout > 0?"<br><br><input type='button' value='强制终止' onclick='forceShutdown();'  >":"");				
		}
		
	}

	/**
	 * Prepares a scheduled task. timeout is in seconds, script is passed through
	 * FF.parseScriptInclude, and the executing users are loaded from news_user according to
	 * tasklevel. The connection is used only inside this constructor and is not closed here.
	 */
	public DalnerioTask( Connection con , String name, int taskid, String script, String gs,
			int tasklevel, int unit , boolean writeCallingLog,int timeout)
	{
		String HomeURL = getHomeURL();
		this.timeout = timeout;
		taskName = name;
		TaskID = taskid;

		SCRIPT = FF.parseScriptInclude( script );
		this.writeCallingLog = writeCallingLog;
		// An empty script is replaced by a fixed main that calls navigate, so every task has a
		// main function to run.
		if( SCRIPT.equals("") )
		{
			SCRIPT = " function main()\n{ navigate (\"http://www.oa-vendor.example\"); \n }\n";
		}
		globalScript = gs;

		GF = new GlobalFunction( HomeURL, null );
		
		UNIT = unit;

		DataStore_2 ds = DataStoreFactory
				.newDataStore( con,
						"select id , name , ssoname , showname , unit , mobile  from news_user" );

		// tasklevel 0 runs as user id 1 only, 2 runs as every user of UNIT, and 1 runs as the
		// users listed for this task in oa_task_owner. Any other level issues no retrieve.
		if( tasklevel == 0 )
		{
			ds.retrieve( " id=1" );
		}
		if( tasklevel == 2 )
		{
			ds.retrieve( " unit= " + UNIT );
		}
		if( tasklevel == 1 )
		{
			ds.retrieve( " id in ( select  user_id   from oa_task_owner where task_id="
					+ TaskID + ")" );
		}

		// Each row becomes a HashMap with id, name, ssoname, showname, unit and mobile; run hands
		// these maps one by one to setCurrentInfo.
		userList = ds.getData();
		if( ds.getRowCount() == 0 )
		{
			println(taskName + " 没有执行人，因此它并没有执行。");
		}
	}

	public void run()
	{
		// In a cluster only the machine allowed to run daemon tasks continues; every other machine
		// returns before any check or log file is touched.
		if( ! Server.canRunDaemonTaskInCluster() )
		{
			FF.log("本机器名是" + Server.COMPUTERNAME + "不是主要的服务器，所以不执行任务调度");
			return;
		}

		
		TimeMark tm = new TimeMark( false );
		Date d = new Date();
		Calendar cal = Calendar.getInstance();
		// Calendar counts Sunday as 1 through Saturday as 7. After the decrement, and with 0
		// mapped to 7, Monday becomes 1 and Sunday 7; for example Wednesday's 4 becomes 3, the key
		// looked up in week.
		int n = cal.get( Calendar.DAY_OF_WEEK );
		n--;
		if( n == 0 )
			n = 7;

		// The runOnStartup test comes first, so the week lookup and its cast are skipped entirely
		// on a startup run.
		if( !runOnStartup && !( (Boolean) week.get( new Integer( n ) ) ).booleanValue() )
			return;

		boolean b = false;
		// Stops at the first matching window; no window, or an empty TT, means the task does not
		// run at this tick.
		for( int fi = 0; fi < TT.size(); fi++ )
		{
			TaskTime tt = (TaskTime) TT.get( fi );
			if( tt.In( d ) )
			{
				b = true;
				break;
			}
		}

		if( !runOnStartup && !b )
			return;

		try
		{
			// The holiday check sits inside the loop but throws on the first pass, so on a holiday
			// no user runs and the catch below logs the message. A script error for one user does
			// not stop the others, because RunMainScriptWithCurrentInfo catches its own
			// exceptions.
			for( int k = 0; k < userList.size(); k++ )
			{
				boolean isHoliday = todayIsHoliday();
				if( skipHoliday && !runOnStartup && isHoliday )
					throw new Exception( "今天休息" );

				// argc is null, so main is called with no arguments, and the scope is rebuilt for
				// each user because the previous run set it to null.
				RunMainScriptWithCurrentInfo( null , (HashMap)userList.get( k ) );
			}
		} catch( Exception e )
		{
			e.printStackTrace();
			println( "任务[" + taskName + "]执行中的提示：" + e.getMessage()  );
		} finally
		{
			// The TimeMark stamp is taken even after an early exception, since it sits in finally.
			tm.stamp( "task over" );
		}
	}

	/**
	 * Rounds half away from zero to i decimals. For example 1.25 with i = 1 gives floor(12.5 +
	 * 0.5) / 10 = 1.3, and -1.25 gives ceil(-12.5 - 0.5) / 10 = -1.3.
	 */
	public double round( double num, int i )
	{
		if( num >= 0.0 )
		{
			return Math.floor( num * Math.pow( 10.0, i ) + 0.5 )
					/ Math.pow( 10.0, i );
		}
		else
		{
			return Math.ceil( num * Math.pow( 10.0, i ) - 0.5 )
					/ Math.pow( 10.0, i );
		}
	}

	/** 取出WiseOA館用的日期工具 */
	public DateToolI getDateTool()
	{
		return DT;
	}

	/**
	 * Expects the map shape of a news_user row. id and unit must be Numbers, and a missing key
	 * throws NullPointerException, while the string fields may be null. The unit name and the
	 * group are reset to empty and 0 rather than looked up.
	 */
	public void setCurrentInfo( HashMap p )
	{
		currentUserName = (String) p.get( "name" );
		currentUserSsoName = (String) p.get( "ssoname" );
		currentUserID = ((Number) p.get( "id" )).intValue();
		currentUnitID = ((Number)p.get( "unit" )).intValue();
		currentUnitName = "";

		groupIdOfCurrentUser = 0;
		groupNameOfCurrentUser = "";

		currentUserShowName = (String) p.get( "showname" );
		currentUserMobile = (String) p.get( "mobile" );
	}

	/**
	 * Builds a fresh scope, wires this object into it and evaluates the global script and then the
	 * task script. It is called from RunMainScriptWithCurrentInfo whenever scope is null.
	 */
	public void InitScriptEngine()
	{
		runningLog( "本任务的脚本是：" );
		// The script text is HTML-escaped before it goes into the textarea of the log.
		runningLog( "<textarea rows=10 style='width:100%'>" + htmlEncode( SCRIPT ) + "</textarea>" );
		try
		{
			Context cx = Context.enter();
			if( timeout > 0 ) cx.setOptimizationLevel( -1 );   // 如果任务有一个最长执行时间，那么本脚本将采用解释执行的方式，这样会慢一些，但可以强制中止
			try
			{
				// If initStandardObjects fails, scope stays null and the later putProperty calls
				// throw into the outer catch.
				Object obj = cx.initStandardObjects( null );
				scope = (Scriptable) obj;
			} catch( Exception e )
			{
				e.printStackTrace();
			}

			try
			{
				// The controller is JVM-wide, so it is set once and any error here is ignored.
				if( !SecurityController.hasGlobal() )
				{
					SecurityController.initGlobal( scriptSecurity );
				}
			} catch( Exception e )
			{
			}

			Context.javaToJS( this, scope );
			// Scripts reach this same object both as flow and as out.
			ScriptableObject.putProperty( scope, "flow", this );
			
			Object wrappedOut = Context.javaToJS( this, scope );
			ScriptableObject.putProperty( scope, "out", wrappedOut );

			SafeAddScript( cx, scope, globalScript );
			SafeAddScript( cx, scope, SCRIPT );

		} catch( Exception e )
		{
			e.printStackTrace();
			println( "任务：" + taskName + "初始化脚本错误" + e.getMessage()    );
		} finally
		{
			// The exit pairs the enter above. The scope outlives it and is used later by
			// FutureStatement on the executor thread.
			Context.exit();
		}
	}

	/**
	 * Escapes script text shown inside the log's textarea, so the script cannot end the textarea
	 * early. & is replaced first so the entities added later are not escaped again: "a<b & c"
	 * becomes "a&lt;b &amp; c".
	 */
	private static String htmlEncode( String s )
	{
		if( s == null )
			return "";
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
				.replace( "\"", "&quot;" ).replace( "'", "&#39;" );
	}

	/**
	 * Evaluates script into scope, then logs and swallows any error together with the full script
	 * text. A broken script therefore leaves its functions undefined, and FutureStatement.call
	 * then finds no Function and returns null instead of failing.
	 */
	public void SafeAddScript( Context cx, Scriptable scope, String script )
	{
		// Blank scripts, such as an empty global script, are skipped without evaluation.
		if( script.trim().equals( "" ) )
			return;

		try
		{
			cx.evaluateString( scope, script, "", 1, null );
		} catch( Exception e )
		{
			println( "任务：" + 
							taskName + "在加载脚本时出错，" + e.getMessage() + "\n脚本是："
							+ script );
		}
	}

	public void forceStop() {
		// Does nothing while the executor field is null; otherwise shutdownNow interrupts its
		// thread.
		if( executor == null)
			return;
		executor.shutdownNow();
	}
	
	/**
	 * Runs the script's main function once for the given user and returns its result converted to
	 * Java, or null on error or timeout. Being synchronized, a second run of the same instance
	 * waits until the first finishes.
	 */
	public synchronized Object RunMainScriptWithCurrentInfo( String argc ,HashMap currentInfo )
	{
		Date runstart = new Date();
		long t1 = System.currentTimeMillis();
		
		// The scope is rebuilt here on every run, because the finally block below clears it.
		if( scope == null )
			InitScriptEngine();

		runTimes++;
		runningLog("<div style='background-color:#00a000; color:white;'>任务自上次复位后第" + runTimes + "次运行 (" + FF.Get_yyyyMMdd_HHmm_FormatedDate(  new Date() ) + ") </div>");
		// A non-null argc marks a run started through runTask rather than by the schedule.
		if( argc != null )
		{
			runningLog("<div style='background-color:#00a000; color:white;'>本次运行可能不是调度运行，而是使用runTask强制运行 </div>");
		}		
		runningLog("<div>服务器机器名称：" + Server.IPADDRESS + "/" + Server.COMPUTERNAME + " 程序安装目录：" + System_BaseInfo.AppRoot + "</div>");
		
		
		// A null currentInfo keeps the user fields from the previous run or from the defaults.
		if( currentInfo != null )
			setCurrentInfo( currentInfo );

		String funcName = "main";
		Object[] argcs = null;
		// The argument becomes main's single parameter; without it main gets an empty array.
		if( argc == null )
			argcs = new Object[0];
		else
			argcs = new Object[]{ argc };

		try
		{
			// timeout is the task's limit in seconds; 0 waits without limit.
			Object ret = $RunMainScriptWithCurrentInfo( timeout , funcName , argcs);

			return ret;
		} catch( Exception e )
		{
			runningLog("<font color=red>任务："
					+ DalnerioTask.this.taskName + "脚本有错：");
			// The exception object itself is logged, so its stack trace reaches the file.
			runningLog( e );
			runningLog( "</font>" );
			return null;
		} finally
		{
			// Clearing the scope forces the next run to evaluate both scripts afresh, so variables
			// set by one run are gone in the next.
			scope = null;
			runningLog("<div style='background-color:#0000a0; color:white;'>第" + runTimes + "次运行于 (" + FF.Get_yyyyMMdd_HHmm_FormatedDate(  new Date() ) + ")结束</div>");
			
			Date runend = new Date();
			long t2 = System.currentTimeMillis();
			// Two records are written per run: one cost row for this run, and one update for the
			// task's last run times. runcost is in milliseconds; for example t1 = 1000 and t2 =
			// 3500 give 2500.
			if( writeCallingLog )
			{
				HashMap logDs = new HashMap();
				logDs.put( "type" , "oa_task_cost");
				logDs.put( "runtimes" , runTimes);
				logDs.put( "runstart" , runstart);
				logDs.put( "runend" , runend);
				logDs.put( "taskid" , TaskID);
				logDs.put( "runcost" , t2 - t1);
				DalnerioTaskLog.newLog( logDs );
				
				HashMap taskDs = new HashMap();
				taskDs.put( "type" , "oa_task");
				taskDs.put( "TaskID" , TaskID);
				taskDs.put( "lastrunstart" , runstart);
				taskDs.put( "lastrunend" , runend);
				taskDs.put( "lastruncost" , t2 - t1);
				taskDs.put( "runtimesafterreset" , runTimes);
				DalnerioTaskLog.newLog( taskDs );
			}
		}
	}

	
	/**
	 * $RunMainScriptWithCurrentInfo works with its own local executor; in this class the field is
	 * read only by forceStop.
	 */
	private ExecutorService executor = null;
	
	/**
	 * The unit of work submitted to the executor: it enters a Context on the worker thread, looks
	 * up funcName in the shared scope and calls it with argc.
	 */
	class FutureStatement implements Callable {  

		private Context cx; 
		private String funcName;
		private Object[] argc;
		
		public FutureStatement( String funcName,Object[] argc)  
		{  
			this.funcName = funcName;
			this.argc = argc;
		}  

		public void shutDown() 
		{
			// Does nothing if call has not yet entered its context.
			if( cx == null )
				return;
			ShutdownContextFactory.forceShutdown(cx);
		}
		
		public Object call() throws Exception 
		{  
			try
			{
				// A Rhino Context belongs to the thread that entered it, so the worker thread
				// enters its own rather than reusing the one from InitScriptEngine.
				cx = Context.enter();
				
				// Publishing the context here is what lets getState and forceShutdown see this run
				// from another thread.
				currentContext = cx;
				startDate = new Date();
				
				try
				{
					if( !SecurityController.hasGlobal() )
						SecurityController.initGlobal( scriptSecurity );
				} catch( Exception e )
				{
				}
				
				Object fObj = scope.get( funcName, scope );
				// A missing name, or a name bound to a value that is not a function, yields null;
				// this is also the outcome after a script failed to load in SafeAddScript.
				if( ! ( fObj instanceof Function ) )
				{
					return null;
				}else
				{
					Function f = (Function) fObj;
					
					// The scope serves both as the call scope and as this, so the function sees
					// the globals set up in InitScriptEngine.
					Object ret = f.call( cx , scope , scope , argc );
					
					Object javaObject = RhinoTools.jsToJava( ret , cx);
					
					return javaObject;
				}
				
			}catch( Exception e ) 
			{
				// Exceptions are logged by message and turned into null, so a script error usually
				// reaches the caller as a null result rather than as an ExecutionException.
				println( e.getMessage() );
				return null;
			}
			finally
			{
				// Clearing these before exit is what makes isRunning false again and hides the
				// stop button in getState.
				currentContext = null;
				startDate = null;
				Context.exit();
			}
		}  
		  
	}  
	
	
	/** 执行脚本中名为 funcName 的函数
	 * @param timeOut 超时限定（秒），不大于0时不限时
	 * @return 执行结果
	 * @throws Exception 
	 */
	public Object $RunMainScriptWithCurrentInfo( int timeOut, String funcName , Object[] argc ) throws Exception
	{		
		// A fresh single-thread executor per call lets a timed wait give up on just this call. The
		// shutdown in finally lets its thread end once the function returns.
		ExecutorService executor = Executors.newSingleThreadExecutor();  
		FutureStatement futureCmd = new FutureStatement( funcName, argc );  
		
		//异步执行  
		Future future =  executor.submit(futureCmd);  
		Object ret = null;  
		try 
		{  
			// timeOut is in seconds; for example 30 waits at most 30 s, and 0 or less waits until
			// the function returns.
			if( timeOut > 0 )
				ret = future.get(timeOut, TimeUnit.SECONDS);  
			else
				ret = future.get();
		} catch (InterruptedException e) 
		{  
			future.cancel(true);  
			throw e;
	    } catch (ExecutionException ex) 
	    {  
			future.cancel(true);
			throw ex;
	    }catch (TimeoutException ex) 
	    {
	    	// On timeout the context is shut down first so the interpreter stops, then the future
	    	// is cancelled. ret stays null, and the method returns normally.
	    	futureCmd.shutDown();
	    	
	    	future.cancel(true);  
	        println("执行超时(timeout=" + timeout + "秒，系统强制终止");  
	    }finally {  
	        //关闭线程池  
	        executor.shutdown();  
	    }  
		
		return ret;
	}

	private void runningLog( Object info )
	{
		// Banners and script dumps go through here, so writeCallingLog = false silences them while
		// println still writes.
		if( !writeCallingLog )
			return;

		println( info );
	}

	/**
	 * 打印一行数据到任务日志中
	 * 
	 * @param obj
	 */
	public void println( Object obj )
	{
		// null prints as the text null. Exceptions pass on unchanged so print can write their
		// stack trace; any other object gets a CRLF appended.
		if( obj == null ) obj = "null";
		
		if( obj instanceof Exception )
			print( obj );
		else
			print( obj.toString() + "\r\n" );
		
	}

	/**
	 * 打印数据到任务日志中
	 * 
	 * @param obj
	 */
	public void print( Object obj )
	{
		if( obj == null ) obj = "null";
		
		if( TaskID > 0 )
		{
			String logFile =  getTaskLogPath ( TaskID ) + "/"
					+ FF.date2String( new Date(), "yyyy-MM-dd" ) + "-log.txt";
			print(logFile, obj );
			if( logRedirectToTaskId > 0 )
			{
				logFile =  getTaskLogPath( logRedirectToTaskId ) + "/"
				+ FF.date2String( new Date(), "yyyy-MM-dd" ) + "-log.txt";
				print(logFile, obj );
			}
		} else
		{
			FF.log( obj );
		}
	}

	public void print( String logFile , Object obj )
	{
		if( obj == null ) obj = "null";
		
		// An exception is written as a header line naming its class, followed by the stack trace.
		if( obj instanceof Exception )
		{
			FF.SaveToFile( logFile, " ===发生异常==== " + (obj ).getClass().getName() , true );
			try
			{
				// The stack trace is appended through a second stream on the same file after the
				// header line, and failures of this stream are ignored.
				PrintStream ps = new PrintStream( new FileOutputStream(
						new File( Encoding.FileName4ReadWrite( logFile ) ), true ) );
				((Exception) obj).printStackTrace( ps );
				ps.flush();
				ps.close();
			} catch( Exception e )
			{				
			}
		} else
		{
			FF.SaveToFile( logFile, obj.toString(), true );
		}
	}
	
	/** 任务日志所在的文件夹 */
	static public String getTaskLogPath(int taskid)
	{
		// The folder is per task id under the file root, and each day gets its own file inside it.
		return System_BaseInfo.GetFileRoot() + "/tasklog/" + taskid;
	}
	
	public void alert( String msg )
	{
		// Sends msg to the current user set by setCurrentInfo and also writes it to the task log.
		Server.SystemFeedbackMessage( currentUserID , null , msg );
		println( msg );
	}
	
	public void alert2( String msg , int userid )
	{
		Server.SystemFeedbackMessage( userid , null , msg );
	}

	public void navigate( String url )
	{		
		// The URL is sent to the current user as a system message behind a fixed prefix string.
		Server.SystemFeedbackMessage( currentUserID , null , "@wisesoft@im@openurl@" + url );
	}
	
	public void navigate2( String url , int userid )
	{		
		LoadFlowFormConfig.navigate2( url , userid );
	}
	
	public void navigate3( String oaurl , int userid )
	{		
		LoadFlowFormConfig.navigate3( oaurl , userid );
	}

	/**
	 * @param info
	 */
	public void sendSMS( String info )
	{
		// Uses the current user's mobile and unit as copied by setCurrentInfo; a failure is only
		// passed to FF.log, and nothing is returned.
		SMSMsg msg = new SMSMsg( 0, getCurrentUnitId(), this.currentUserMobile, info );
		try
		{
			SMSPool.newSendTask( null, msg );
		} catch( Exception e )
		{
			FF.log( e.getMessage() );
		}
	}
	
	/**
	 * @param info
	 */
	public void sendSMS2( String info , int userid )
	{
		LoadFlowFormConfig.sendSMS2( info , userid );
	}
	
	/**
	 * @param info
	 */
	public void sendSMS3( String info , String whom )
	{
		LoadFlowFormConfig.sendSMS3( info , whom );
	}
	public void sendSMS4( String info , String whom , String tel)
	{
		LoadFlowFormConfig.sendSMS4( info , whom ,tel );
	}
	
	public boolean confirm( String msg ) {
		// Returns false for every message.
		return false;
	}

	public DataStore_2 createDataStore( String dbpool , String sql , String dbCharset , String charset )
	{
		String HomeURL = getHomeURL();
		// The maximum active time of the connection is taken from DBF for the named pool.
		return DataStoreFactory.newDataStore( HomeURL , dbpool , sql , dbCharset , charset , DBF.getConnectMaximumActiveTime( dbpool ));
		
	}
	public DataStore_2 createDataStore( String dbpool , String sql )
	{
		// Empty strings are passed for both charset arguments.
		return createDataStore( dbpool , sql , "" , "" );
	}
	
	/**
	 * @param delay
	 */
	public void delay( int delay )
	{
		try
		{
			// The argument is in milliseconds; an interrupt simply ends the wait early.
			Thread.sleep( delay );
		} catch( Exception e )
		{
		}
	}

	/**
	 * @return
	 */
	public String getCurrentUserName()
	{
		return currentUserName;
	}

	/**
	 * @return
	 */
	public String getCurrentUserSsoName()
	{
		return currentUserSsoName;
	}

	/**
	 * @return
	 */
	public String getCurrentUserShowName()
	{
		return currentUserShowName;
	}

	/**
	 * @return
	 */
	public int getCurrentUserId()
	{
		return currentUserID;
	}

	/**
	 * @return
	 */
	public int getCurrentUserGroupId()
	{
		return groupIdOfCurrentUser;
	}

	/**
	 * @return
	 */
	public String getCurrentUserGroupName()
	{
		return groupNameOfCurrentUser;
	}

	/**
	 * @return
	 */
	public int getCurrentUnitId()
	{
		return currentUnitID;
	}

	/**
	 * @return
	 */
	public String getCurrentUnitName()
	{
		return currentUnitName;
	}
	
	
	public String getStringFromFile( String file )
	{
		String charset = "UTF-8";
		return getStringFromFile(  file , charset );
	}
	
	public String getStringFromFile( String file , String charset )
	{
		try
		{
			// A leading <webroot> is replaced by the application root; its 9 characters are cut,
			// so <webroot>/a.js becomes AppRoot + /a.js.
			if( file.startsWith( "<webroot>" ) )
			{
				file = System_BaseInfo.AppRoot + file.substring( 9 );
			}
						
			if( file.indexOf( ":" ) != 1 )
			{ // 这一定是相对路径
				if( !( file.startsWith( "/" ) || file.startsWith( "\\" )) )
					file = "/" + file;
				file = System_BaseInfo.GetFileRoot() + file;
			}

			// Any failure, such as a missing file or an unknown charset, returns an empty string
			// instead of throwing.
			byte[] ss = FF.readBytesFromFile( file);			
			return new String( ss , charset );
		}catch( Exception e ) {		
		}
		return "";
	}
	
	public String getUnitProperty( int unit , String propertyName )
	{
		return $getUnitProperty( unit, propertyName       );
	}
	
	/**
	 * Returns the value of the first matching oa_unit_property row, or an empty string when there
	 * is no row or an error occurs.
	 */
	public static String $getUnitProperty( int unit , String propertyName )
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// 单引号转义，防止SQL注入
			String safeName = propertyName == null ? null : propertyName.replace( "'", "''" );
			DataStore_2 ds = DataStoreFactory.newDataStore( con ,"select value from oa_unit_property where unit=" + unit + " and name='" + safeName + "'" );
			ds.retrieve();
			if( ds.getRowCount() > 0 )
			{
				return ds.getString( 0 , "value" );
			}
		}catch( Exception e) {
		}finally{
			// Released in finally, whether the query succeeded or not.
			dbf.ReleaseConnection( con );
		}
		
		return "";
	}
	
	public Element getXMLConfig( String file )
	{
		// A missing or unreadable file gives an empty string here; a parse failure is logged and
		// yields null.
		String s = getStringFromFile( file );
		try
		{
			KXML xml = KXML.newInstance( s);
			Document document = new Document();
			document.parse( xml );
			Element ret = document.getRootElement();
			return ret;
		} catch( Exception e )
		{
			println( e.getMessage());
		}
		return null;
	}
	
	public Date newDate()
	{
		return new Date();
	}
	
	/**
	 * 生成一个guid
	 * 
	 * @return
	 */
	public String newGUID()
	{
		return GF.newGUID();
	}

	
	/**
	 * Each shorter overload fills in the remaining trailing arguments with empty strings and
	 * pworkid 0, then calls the next longer one.
	 */
	public String newWork(Object flowid, int templateid, int owner, String subject, String querymobile, int level, String rq)
	{
		return newWork(flowid, templateid, owner, subject, querymobile, level, rq, "");
	}
	
	public String newWork(Object flowid, int templateid, int owner, String subject, String querymobile, int level, String rq,String data)
	{
		return newWork(flowid, templateid, owner, subject, querymobile, level, rq,      data ,       "");
	}
	public String newWork(Object flowid, int templateid, int owner, String subject, String querymobile, int level, String rq,String data,String thirdData)
	{
		return newWork(flowid, templateid, owner, subject, querymobile, level, rq,      data ,    thirdData ,  "" , 0);
	}
	
	public String newWork(Object flowid, int templateid, int owner, String subject, String querymobile, int level, String rq,String data,String thirdData , String firstStepThirdData , int pworkid)
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		// A numeric flowid from a script, for example 12.0, becomes the string 12.
		if( flowid instanceof Number )
		{
			flowid = String.valueOf( ((Number)flowid).intValue() );
		}		
		
		try {
			 con = dbf.getConnection();
		
			// id 0 and noflow 0 are passed to MyFlowManage.Edit together with a newly made guid;
			// the call creates the work under that guid.
			String id = "0";
			String noflow = "0";
			String guid = DataStoreFactory.newGUID();
			String s = MyFlowManage.Edit(null , con, owner, id, String.valueOf(flowid)
					, String.valueOf(templateid), "", subject, noflow, querymobile, guid
					, String.valueOf(level), rq , data, thirdData , firstStepThirdData , pworkid   );
			ZDataParser zdp = new ZDataParser( s );
			// A reply without an ok key counts as success; any other ok value throws with the
			// reply's error text.
			if( !zdp.get( "ok", "true" ).equalsIgnoreCase( "true" ) )
			{
				throw new Exception( zdp.get( "error", "" ) );
			}
			return guid;
		}catch( Exception e) {
			// Every failure returns an empty string and drops the error text, so callers test for
			// empty rather than catch.
			return "";
		}finally{
			dbf.ReleaseConnection( con );
		}
	}
	
	/** 提交工作的第一步，成功返回空串，否则返回错误信息 
	 * @param  workGuid */
	public String commitFirstStep(String workGuid , int toWhom , int groupId )
	{
		// Returns an empty string on success and the RPC error text otherwise.
		RPCParameter p = LoadFlowFormConfig.commitFirstStep( null , workGuid , toWhom , groupId ) ;
		if( p.Success )  return "";
		return p.ErrorText;
	}
	
	public int random(int n)
	{
		return GF.random(n);
	}
	
	public void refreshWorkCount()
	{
	
	}
	
	public int relativeDepartmentId( String groupCode , String relativeNameOrCode )
	{
		RPCParameter p = new RPCParameter();
		p.put( "groupcode" ,groupCode );
		p.put( "path" , relativeNameOrCode );
		LoadFlowFormConfig lff = new LoadFlowFormConfig();
		RPCParameter ret = lff.relativeDepartmentId( p );
		// Success without a groupid gives -1, while a failed call gives 0.
		if( ret.Success )
			return ret.get( "groupid" , -1);
		return 0;
	}
	
	public String getConfig( String name )
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			// Settings live in wise_config under a fixed prefix, so getConfig, setConfig and
			// deleteConfig address the same names; for example a name a is stored under the
			// prefix, then ->, then a.
			name = "自定义设置" + "->" + name;
			return WiseScript.GetScript( con, "wise_config", name );
		} catch( Exception e )
		{
		} finally
		{
			dbf.ReleaseConnection( con );
		}
		// Reached after any failure; an unset name may also come back empty from GetScript.
		return "";
	}
	
	/** 删除设置 
	 * */
	public void deleteConfig( String name )
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			name = "自定义设置" + "->" + name;
			WiseScript.deleteScript( con, "wise_config", name );
		} catch( Exception e )
		{
		} finally
		{
			dbf.ReleaseConnection( con );
		}
	}
	
	/** 设置 */
	public void setConfig( String name , String value )
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			name = "自定义设置" + "->" + name;
			WiseScript.SetScript( con , "wise_config", name , value );
		} catch( Exception e )
		{
		} finally
		{
			dbf.ReleaseConnection( con );
		}
	}
	
	/**
	 * 当前登录用户所在部门id
	 * @return int
	 */
	public int currentLoginDepartmentIdOfCurrentUser(){
		return 0;
	}

	
	/** 分析并生成XMl */
	public org.kxml.kdom.Element parseXML( String s )
	{
		return GF.parseXML( s );		
	}

	/** 从一个URL上读取返回的字符串 */
	public String getStringFromURL( String surl , String charset , boolean needBase64Encode )
	{
		return GF.getStringFromURL( surl , charset , needBase64Encode);		
	}
	public Date getDateVar( String var ) {
		return GF.getDateVar(var);
	}

	public double getDoubleVar( String var ) {
		return GF.getDoubleVar(var);
	}

	public int getIntVar(String var) {
		return GF.getIntVar(var);
	}
	
	public Object getVar(String var) {
		return GF.getVar(var);
	}

	public String getStringVar(String var) {
		return GF.getStringVar(var);
	}
	
	public void setDateVar(String var,Date value) {
		GF.setDateVar(var,value);
	}

	public void setDoubleVar(String var,double value) {
		GF.setDoubleVar(var,value);
	}

	public void setIntVar(String var,int value) {
		GF.setIntVar(var,value);
	}
	
	public void setVar(String var,Object value) {
		GF.setVar(var,value);
	}

	public void setStringVar(String var,String value) {
		GF.setStringVar(var,value);
	}
	
	
	public String exportTable( String dsn , String path , String table , String pk , String where , boolean forceToLower , String logFile )
	{
		DBF.getInstance();
		try {
			return LoadFlowFormConfig.exportTable( dsn , path, table ,pk , where ,forceToLower ,  logFile );			
		}catch( Exception e) {
			// On an exception the caller gets the same JSON shape as a failed export: success
			// false, rowcount 0 and the message.
			JSONObject ret = new JSONObject();
			ret.put( "success" , false );
			ret.put( "rowcount" , 0 );
			ret.put( "description" , e.getMessage() );
			return ret.toString();
		}
	}
	
	public String importTable( String dsn , String path , String table , String pk , String where , boolean forceToLower , String logFile , int rowCountCheck , int delta )
	{
		String error = LoadFlowFormConfig.importTable( dsn , path, table ,pk , where ,forceToLower ,  logFile ,rowCountCheck , delta , null , this );			
		return error;
	}
	
	public String importTableSafely( String dsn , String path , String table , String pk , String where , boolean forceToLower , String logFile , int rowCountCheck , int delta , int deltaunit , int policy , String remoteHomeURL , String remoteDSN )
	{
		return LoadFlowFormConfig.importTableSafely( dsn , path, table ,pk , where ,forceToLower ,  logFile ,rowCountCheck , delta , null , deltaunit , policy , remoteHomeURL , remoteDSN , this );			
	}
	
	
	/** 分批导出数据，支持大数据量 */
	public String exportData( String dsn , String path , String sql , String newTableName , String pk , boolean forceToLower, String logFile , String columndefine, int rowCountOnce , int timeoutOnce , int sleepOnce )
	{
		try {
			String ret = LoadFlowFormConfig.exportData( dsn , path , sql , newTableName, pk , forceToLower, logFile , null , rowCountOnce , timeoutOnce , sleepOnce , columndefine ,this);
			return ret;
		}catch( Exception e )
		{
			JSONObject ret = new JSONObject();
			ret.put( "success" , false );
			ret.put( "rowcount" , 0 );
			ret.put( "description" , e.getMessage() );
			return ret.toString();
		}
		
	}
	
	// 追加日志到文件
	public boolean addLog( String file , String info )
	{
		// The return value is always true; appendLog's outcome is not checked.
		LoadFlowFormConfig.appendLog(file, info, null, this);
		return true;
	}
	
	public String updateAll2(DataStore_2 ds1,DataStore_2 ds2)
	{
		return GlobalFunction.updateAll2( getHomeURL() , ds1 , ds2 );
	}
	
	public String updateAll3(DataStore_2 ds1,DataStore_2 ds2,DataStore_2 ds3)
	{
		return GlobalFunction.updateAll3( getHomeURL() , ds1 , ds2 ,  ds3);
	}
	
	public String updateAll4(DataStore_2 ds1,DataStore_2 ds2,DataStore_2 ds3,DataStore_2 ds4)
	{
		return GlobalFunction.updateAll4( getHomeURL() , ds1 , ds2 ,  ds3 ,  ds4);
	}
	
	public String updateAll5(DataStore_2 ds1,DataStore_2 ds2,DataStore_2 ds3,DataStore_2 ds4,DataStore_2 ds5 )
	{
		return GlobalFunction.updateAll5( getHomeURL() , ds1 , ds2 ,  ds3 ,  ds4 , ds5 );
	}
	
	public String stringInc(String code ) 
	{
		return GlobalFunction.$stringInc( code );
	}
	

	public long currentTimeMillis() 
	{
		return GF.currentTimeMillis();
	}	

	/** 将系统表格数据做备分 */
	public void databaseBackup()
	{
		LoadFlowFormConfig.databaseBackup();
	}

	public int createNews(int userid , String title , String rq , int subjectId , int topicId, boolean canRevert , String content , String tag)
	{
		return NewsUtil.createNews(userid , title , rq , subjectId , topicId,  canRevert ,content  , tag );
	}
	
	
	@Override
	public String escape(String str)
	{
		return GF.escape(str);
	}


	@Override
	public String newJavaString(Object obj, String charset)
	{
		return GF.newJavaString(obj, charset);
	}


	@Override
	public String unescape(String str)
	{
		return GF.unescape(str);
	}

	@Override
	public String urlDecoder( String str, String charset)
	{
		return GF.urlDecoder( str, charset);
	}


	@Override
	public String urlEncoder(String str, String charset)
	{
		return GF.urlEncoder(str, charset);
	}


	@Override
	public String html2text( String html )
	{		
		return GF.html2text( html );
	}


	@Override
	public boolean fileExists(String fileName)
	{		
		return GF.fileExists(fileName);
	}


	@Override
	public boolean deleteFile(String fileName)
	{
		return GF.deleteFile(fileName);
	}


	@Override
	public void saveToFile(String fileName, String what, boolean append, String charset)
	{
		GF.saveToFile(fileName, what, append, charset);		
	}


	@Override
	public String someUserOfDepartment(int gwid, int bmid, String groupCode)
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();
			ArrayList toList = new ArrayList();
			// The ids of matching users are added to toList; they are read back as Integer.
			FlowUtil.addSomeUserToList( con , gwid, bmid, groupCode, toList );
				
			String t = "";
			// Builds a comma list; for example ids 3 and 7 give 3,7, and no users give an empty
			// string.
			for(int i = 0 ;i < toList.size(); i ++)
			{
				if( t.equals( "" ) )
					t = String.valueOf( ((Integer)toList.get( i )).intValue() );
				else
					t += "," + String.valueOf( ((Integer)toList.get( i )).intValue() );
			}
			return t;
		}catch( Exception  e) 
		{
			return "";			
		}finally {
			dbf.ReleaseConnection( con );
		}
		
	}


	@Override
	public void sendQuickProcessWorkAction(int processid, int toUserid)
	{
		LoadFlowFormConfig.sendQuickProcessWorkAction( processid, toUserid);
	}


	@Override
	public void sendQuickReceiveWorkAction(int userid)
	{
		LoadFlowFormConfig.sendQuickReceiveWorkAction( userid);
	}

	
	public String workflow_passto(int processid,
			String toNodeGuid, 
			int toUserid, 
			String comment, 
			boolean unconditionally, 
			boolean forceReceive,
			int days )
	{
		return FE_Util.workflow_passto( null , processid, toNodeGuid, toUserid,
				 comment, unconditionally, forceReceive,
				days );		
	}
	
	public String workflow_passtoMore(int processid,
			String toNodeGuid, 
			String toUserid, 
			String comment, 
			boolean unconditionally, 
			boolean forceReceive,
			int days )
	{
		return FE_Util.workflow_passtoMore( null , processid, toNodeGuid, toUserid,
				 comment, unconditionally, forceReceive,
				days , ""  );
		
	}

	/** 接收流程 */
	public String workflow_receivePass(int passId)
	{
		return FE_Util.workflow_receivePass( null , passId );
	}

	/** 退回  */
	public String workflow_untread(int passid,String reason, boolean unconditionally)
	{		
		return FE_Util.workflow_untread(  passid, reason, unconditionally);
		
	}
	
	public String workflow_cancelProcess(int processid)
	{
		return FE_Util.workflow_cancelProcess( processid );
	}


	@Override
	public String executeSQL(String dsn, Object sqls )
	{
		return GF.executeSQL(dsn, sqls );
	}
	
	
	@Override
	public int theStepisOnlyOneCandidate(int workid, int priorStepUserId, int priorStepUserGroup, String nodeguid)
	{
		RPCParameter ret = LoadFlowFormConfig.theStepisOnlyOneCandidate( null , workid, priorStepUserId, priorStepUserGroup, nodeguid);
		// Returns the yes value on success, and -1 when the call fails or the key is missing.
		if( ret.Success )		
			return ret.get("yes" , -1);
		return -1;
	}


	@Override
	public int importTF2006Flow(int toUnit, int spdxbm, int lch, int nodeid)
	{
		JSONObject json = ImportTF2006Flow.importTF2006Flow(1 , toUnit , spdxbm , lch , nodeid , null );
		// A reply without flowid gives -1.
		return json.getInt( "flowid" , -1);
	}
	
	@Override
	public int newUser( int toUnit , String name ,String showName ,String ssoname,String password,int freezed ,  int oa)
	{
		ZDataParser zdp = Admin_System_User.newUser( toUnit , name, showName, ssoname, password, freezed, oa );
		// -9999 marks failure, both for an ok other than true and for a missing id.
		if( !zdp.get( "ok" , "" ).equals( "true") )
			return -9999;
		return zdp.get( "id" , -9999 );
	}

	@Override
	public int newGroup(int toUnit, int parentGroupId, String name, String code,String unitCode, boolean realGroup )
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			ZDataParser zdp = new ZDataParser(Admin_System_Group.newGroup(con, toUnit,
			"" + parentGroupId, name, code,unitCode,realGroup));
			// Returns the new group's id on success; otherwise the error text is logged and 0
			// returned.
			if( zdp.get( "ok", "" ).equals( "true" ))
			{
				return zdp.get( "id", -9999 );
			}else
			{
				println( zdp.get( "error", "" ) );
			}
		}catch( Exception e )
		{
			println(" newGroup发生错误： "+ e.getMessage() );
			return 0;
		}finally
		{
			dbf.ReleaseConnection( con );
		}
		return 0;
	}

	@Override
	public boolean addUserToGroup(int userid, int groupid)
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			// Adds the user to the group through Admin_MyUser.AddFriend; any exception is logged
			// and gives false.
			return Admin_MyUser.AddFriend( con ,userid,groupid );
		}catch( Exception e )
		{
			println(" newGroup发生错误： "+ e.getMessage() );
			return false;
		}finally
		{
			dbf.ReleaseConnection( con );
		}
	}


	@Override
	public String inputBox(String title, String tipInfo, String defaultValue,
			boolean isPassword, boolean isMultiRow)
	{
		return GF.inputBox(title, tipInfo, defaultValue,
				isPassword, isMultiRow);
	}


	@Override
	public void clearNewsListCacheOfSubjectAndItsParents(int subjectid)
	{
		GF.clearNewsListCacheOfSubjectAndItsParents(subjectid);
		
	}


	@Override
	public String saveToServer(String what, String fullName)
	{
		// Returns an empty string whatever the save did.
		FF.SaveToFile( fullName , what);
		return "";
	}

	public String getSQLFromTemplate( int unit , int templateid , String queryName , boolean formatIt )
	{
		// Returns the SQL text on success, or an empty string on failure or when the reply has no
		// sql.
		RPCParameter ret = LoadFlowFormConfig.getSQLFromTemplate( null , unit , "" + templateid , queryName , formatIt);
		if( ret.Success )		
			return ret.get("sql" , "");
		return "";
	}
	
	public String ctaisEJB( String url , String user , String pwd ,String param )
	{
		RPCParameter pp = LoadFlowFormConfig.buildCtaisParam( param );
		// param is first split into a service and a param value, and both default to empty
		// strings.
		String s = LoadFlowFormConfig.ctaisEJB( url ,user ,pwd , pp.get( "service" , "" ) , pp.get( "param" ,"" ) );		
		return s;
	}
	public void showInfoPane( String info , int width , int height)
	{
		// Without a client guid the HTML is written to the log as text instead.
		if( clientGuid.equals( "" ) )
		{
			println(FF.HTML2Text(info));
		}else
		{
			JSONObject js = new JSONObject();
			js.put("info" , info);
			js.put("width" , width);
			js.put("height" , height);
			ConcurrentLinkedQueue<String> queue = showInfoPaneInfoCache.get( clientGuid );
			if( queue == null )
			{
				queue = new ConcurrentLinkedQueue<String>();
				showInfoPaneInfoCache.put( clientGuid   ,  queue    );
			}
			// The queue is trimmed before the add: a queue of 11 drops its oldest entry, then
			// grows back to 11.
			if( queue.size() > 10 )
				queue.poll();
			queue.add( js.toString() );			
		}
	}

	/** 隐藏 showInfoPane的影响 */
	public void hideInfoPane()
	{
		// Queues an empty message with zero size for the client; without a client guid nothing is
		// done.
		if( !clientGuid.equals( "" ) )
		{
			JSONObject js = new JSONObject();
			js.put("info" , "");
			js.put("width" , 0);
			js.put("height" , 0);
			ConcurrentLinkedQueue<String> queue = showInfoPaneInfoCache.get( clientGuid );
			if( queue == null )
			{
				queue = new ConcurrentLinkedQueue<String>();
				showInfoPaneInfoCache.put( clientGuid   ,  queue    );
			}
			if( queue.size() > 10 )
				queue.poll();
			queue.add( js.toString() );			
		}
	}


	@Override
	public void initSequence( String dsn , String key,String maxSQL)
	{
		LoadFlowFormConfig.initSequence( dsn , key, maxSQL);		
	}


	@Override
	public int nextSequence( String dsn,String key)
	{
		return LoadFlowFormConfig.nextSequence(dsn, key);
	}


	@Override
	public String readXLS(String file)
	{
		try {
			FileInputStream is = new FileInputStream(new File( file ));
			// The stream is closed only on the success path; any failure returns JSON with success
			// false and the message.
			String ret = LoadFlowFormConfig.readXLS( is );
			is.close();
			return ret;
		}catch( Exception e) {
			JSONObject js = new JSONObject();
			js.put( "success" , false );
			js.put( "description" , e.getMessage() );
			return js.toString();
		}
		
	}


	
	@Override
	public String getFirstSpell(String s) {
		// The result is lower-cased.
		return GetChinessFirstSpell.GetChineseSpell(s).toLowerCase();
	}

	public String getFullSpell(String s) {
		return CnToSpell.getFullSpell(s);
	}
	
	@Override
	public HashMap getCurrentUserInfo() {
		// Uses the same keys that setCurrentInfo reads, so the map can be handed to another task
		// as its current user.
		HashMap map = new HashMap();
		map.put( "name",currentUserName );
		map.put( "ssoname",currentUserSsoName );
		map.put( "id",currentUserID );
		map.put( "unit",currentUnitID );
		map.put( "showname",currentUserShowName );
		map.put( "mobile",currentUserMobile );
		return map;
	}

	/** 执行另外一个任务 */
	@Override
	public Object runTask(String taskCode , String args)
	{
		return runTask( taskCode , args , 0 );
	}
	
	@Override
	public Object runTask(String taskCode , String args, int delayMS)
	{
		try {
			// The started task receives this task's client guid and current user, and delayMS is
			// passed on. Any error comes back as its message string instead of a result.
			return LoadFlowFormConfig.runTask( taskCode , args , this.clientGuid , getCurrentUserInfo() , delayMS );
		}catch( Exception e )
		{
			return e.getMessage();
		}
	}
	
	@Override
	public void stop() {		
	}

	@Override
	public String sendInnerMail( String senderName , String title, String sendToList, String cc, String body, String attachmentFilePath, String referData)
	{
		try {
			return dalnerio.flow.sollevex.ExtendedFunction.sendInnerMail( null , senderName , title, sendToList, cc, body, attachmentFilePath, referData , false );
		}catch( Exception e)
		{
			FF.log(e.getMessage() );
		}
		return "";
	}


	@Override
	public void dispatchWork(int workid, String toList) {
		dalnerio.flow.sollevex.ExtendedFunction.dispatchWork( null , null , workid, toList);
	}
	
	
	@Override
	public Object RunScript( String funcName,Object[] functionArgs ) {
		// A timeout of 0 waits for the function without limit.
		return RunScript( funcName,functionArgs,0 );
	}


	@Override
	/** 执行 脚本中的某一函数 */
	public Object RunScript(String funcName, Object[] functionArgs, int timeout2)
	{
		try
		{
			// Needs a live scope, so it works only while a run is in progress; between runs the
			// scope is null.
			return $RunMainScriptWithCurrentInfo( timeout2 , funcName , functionArgs );
		}catch( Exception e) {
			println( e.getMessage() );
			return null;
		}
	}


	@Override
	public Object eval( String script ) {
		return $eval(script ,false  );
	}
	
	/**
	 * Wraps the script text in a fixed-name function, loads it into the current scope and runs
	 * that function through RunScript. Each call redefines the same name.
	 */
	@Override
	public Object $eval( String script , boolean single) {		
		boolean exited = false;
		try
		{
			Context cx = Context.enter();
						
			String bz = "base64编码后的脚本"; 
			// Text that begins with the marker string has the marker cut off, and the remainder is
			// base64-decoded before use.
			if( script.startsWith( bz ) ) {
				script = script.substring(bz.length());
				script = Base64Coder.decode(script );
			}
			
			// With single true, 1+2 becomes a body of return 1+2, and the result is 3. eval passes
			// false, so its result is whatever the script itself returns.
			script = "function localTempFunction741211() {\n " + ( single ? "return " : "" )+ script + " \n}";
			
			SafeAddScript( cx, scope, script );
			// The context is left before RunScript, because the function runs on the executor
			// thread under its own context.
			Context.exit();
			exited = true;
			return RunScript( "localTempFunction741211" , new Object[0] );
		}catch( Exception e)
		{
			e.printStackTrace();
		}finally
		{
			// The flag stops a second exit after the explicit exit above.
			if( !exited ) Context.exit();
		}
		return null;
	}

	@Override
	public String callTaobaoTOP( String method, String request , int connectTimeout , int readTimeout) {
		return dalnerio.flow.sollevex.ExtendedFunction.callTaobaoTOP( method, request , connectTimeout , readTimeout);
	}

	@Override
	public String createCodeItem( String table, String pid, String internalCode,
			String className, String shortCut, boolean isLeaf, String summary)
	{
		DBF dbf = DBF.getInstance();
		JSONObject ret = new JSONObject();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			// The new item's id is a fresh GUID and is returned in the JSON with success true; a
			// failure gives success false with the message.
			String id = DataStoreFactory.newGUID();
			TreeCodeClassManage.NewSubItem(con, table, pid, id, internalCode, className, shortCut, isLeaf, summary);
			ret.put( "id" , id );
			ret.put( "success" , true );
		}catch( Exception e )
		{
			ret.put( "success" , false );
			ret.put( "message" , e.getMessage() );
		}finally
		{
			dbf.ReleaseConnection( con );
		}
		return ret.toString();
	}

	@Override
	public String newTreeCode(String table, String parentID, String thisID,
			String internalCode, String classname, boolean isleaf,
			String jsonData) {
		DBF dbf = DBF.getInstance();
		new JSONObject();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			DataStoreFactory.newGUID();
			dalnerio.flow.sollevex.ExtendedFunction.newTreeCode( table, parentID, thisID,
					internalCode, classname, isleaf, jsonData );
		}catch( Exception e )
		{
			// Returns an empty string on success and the exception message otherwise.
			return e.getMessage();
		}finally
		{
			dbf.ReleaseConnection( con );
		}
		return "";
	}


	@Override
	public String nextBillNo(String dsn, String tableName, int billType)
	{
		// Uses an empty bill id.
		return BillNoFactory.nextBillNo(dsn, tableName, billType,"");
	}
	
	@Override
	public String nextBillNo(String dsn, String tableName, int billType, String billid) {
		return BillNoFactory.nextBillNo(dsn, tableName, billType,billid);
	}


	@Override
	public String getUserInfoFromActiveDirectory( String url , String username , String pwd ) {
		return LDAP_AD.getUserInfoFromActiveDirectory( url ,username ,pwd );
	}
	
	@Override
	public String getServerIPAddress()
	{
		return Server.IPADDRESS; 
	}

	
	@Override
	public String getServerName()
	{
		return Server.COMPUTERNAME; 
	}
	
	
	
	public String exportFormToHtml( String xlsFileName , int templateid , String param )
	{
		// Delegates unchanged to exportFormToXls, which picks HTML or xls output by the file
		// extension.
		return exportFormToXls( xlsFileName , templateid , param );
	}
	
	public String exportFormToXls( String xlsFileName , int templateid , String param )
	{
		// Base settings open the template as a report in view mode with automatic export. Keys
		// from param are added afterwards as strings and can override them.
		JSONObject js = new JSONObject();
        js.put( "templateid" ,  templateid );
        js.put( "type" , FlowForm.FT_Report );
        js.put( "action" , "view" );
        js.put( "AutoDoSomething" , FlowForm.CS_AUTODO_EXPORT );
        
        try {
	        JSONObject js2 = new JSONObject( param );
	        HashMap map = js2.getMap();
	        Iterator it = map.keySet().iterator(); 
	        while( it.hasNext() )
	        {
	        	String key = (String)it.next();
	        	Object value = map.get( key );
	        	// action may only be new, edit or view; any other value aborts the export with a
	        	// message.
	        	if( key.equals( "action" ))
	        	{
	        		String s = value.toString();
	        		if( !s.equals("edit") && !s.equals("new") && !s.equals("view") )
	        			throw new Exception( key + "是系统保留的参数，它只能是 new , edit , view 之一，其它的值都将导致导出异常。");
	        	}
	        		
	        	// null values are skipped rather than stored as text.
	        	if( value == null ) continue;
	        	else js.put( key   ,  value.toString() );
	        }
	        
			FF.log( "exportFormToXls 开始" );
	
			// The form runs synchronously in server mode, with column view checks off, so UI2XML
			// can be read right after start returns.
			FlowForm flowform = new FlowForm( getHomeURL() , js , param , null , null );
			flowform.initSync = Boolean.TRUE;
			flowform.serverMode = true;
			flowform.systemout = System.out;
			flowform.columnViewNeedCheck = false;
			flowform.start();
			
			String xmlSource = "";
			FF.log( "flowform  初始化完成，flowOpen执行完成" );
			// The form's UI is converted to XML only when a file name is given; with an empty name
			// the form still runs, and the error follows after stop.
			if( !xlsFileName.equals( "") )
			{
				xmlSource = StringZIP.unzip( flowform.UI2XML( ) );
			}
			flowform.stop();
			
			FF.log( "flowform 处理完成" );
			if( xlsFileName.equals("") )	throw new Exception( "请指定文件名" );
			
			BufferedOutputStream bos = null;
			// A path part is created only when a separator sits after index 0; for example a/b.xls
			// creates folder a, while b.xls uses the working folder.
			int p = Math.max(xlsFileName.lastIndexOf("/") , xlsFileName.lastIndexOf("\\"));
			if( p > 0 )
			{
				String path = xlsFileName.substring( 0 , p );
				FF.MkDirs( path );
			}
			// An existing file is deleted first, so the new output replaces it.
			if( FF.fileExists( xlsFileName ) )
			{
				FF.DeleteFile( xlsFileName );
			}
			
			FF.log( "开始输出excel" );
			bos = new BufferedOutputStream( new FileOutputStream( new File( xlsFileName ) ) );
			HSSFWorkbook book = new HSSFWorkbook();
			KXML xml = KXML.newInstance( xmlSource );
			WorkToExcel.InitUI( xml, book );
			
			// A name ending in .htm, in any letter case, gets every sheet converted to HTML and
			// written as UTF-8; any other name gets the binary workbook.
			if( xlsFileName.toLowerCase().endsWith( ".htm" ))
			{
				Excel2HTML poire = new Excel2HTML();
				for (int i = 0; i < book.getNumberOfSheets(); i++)
				{
					String str = poire.getExcelInfo(book, i);
					bos.write(str.getBytes("UTF-8"));
				}
			}else
			{
				book.write(bos);
			}
			bos.flush();
			bos.close();
			bos = null;
			FF.log( "输出excel完成" );
	        return "";
			
        }catch( Exception er) {
        	er.printStackTrace();
        	// Returns an empty string on success and the exception message on failure.
        	return er.getMessage();
        }
	}
	

	/**
	 * 
	 * @param sheetIndex
	 * @param templateid
	 * @param param
	 * @param printConfig  { pageWidth:210 , pageHeight:297 , landScape:true , orientation:ORIENTATION_USER ,  }             
	 * 
	 * pageWidth 210
	 * pageHeight 297
	 * orientation ORIENTATION_PORTRAIT   ORIENTATION_LANDSCAPE   USER
	 */
	public String printFormOnServer(int sheetIndex,int templateid, String param, String printConfig)
	{
		return ExtendedFunction.printFormOnServer(getHomeURL(), sheetIndex, templateid, param, printConfig);
	}


	public void clearDDLBCache(String ddlbName)
	{
		// Removes one named drop-down list from the shared cache, so its next use reloads it.
		LoadFlowFormConfig.globalDDLBCache.remove(ddlbName);
	}


	public String base32Encode(String s)
	{
		return GF.base32Encode(s);
	}


	public String base32Decode(String s)
	{
		return GF.base32Decode(s);
	}
	
	public String base64Encode(String s)
	{
		return GF.base64Encode(s);
	}


	public String base64Decode(String s)
	{
		return GF.base64Decode(s);
	}
	
	
	public String stringZip(String s)
	{
		return GF.stringZip(s);
	}

	
	public String stringUnZip(String s)
	{
		return GF.stringUnZip(s);
	}


	@Override
	public String freemaker(String html, String jsonData)
	{
		return dalnerio.flow.sollevex.ExtendedFunction.freemaker(html, jsonData );
	}


	@Override
	public String httpPost(String url, String config)
	{
		return dalnerio.flow.sollevex.ExtendedFunction.httpPost(url, config);
	}


	@Override
	public Color newColor(int r, int g, int b)
	{
		return GF.newColor(r, g, b);
	}

	@Override
	public Color newColor(String color)
	{
		return GF.newColor(color);
	}


	@Override
	public boolean fileCopy(String fromFile, String toFile, boolean overWrite)
	{
		// FF.fileCopy reports errors as text and success as an empty string; errors are passed to
		// FF.log and give false.
		String err =  FF.fileCopy(fromFile, toFile, overWrite);
		if( err.equals( "" ))
			return true;
		FF.log( "fileCopy异常：" + err );
		return false;
	}


	@Override
	public boolean mkDirs(String path)
	{
		return FF.MkDirs(path);
	}
	
	
	
	@Override
	public String safeURL(String url)
	{
		return FF.URLEncoder(url);
	}


	/** 创建计划任务，configs 为计划的配置 */
	public String newSchedule( String configs )
	{
		return ExtendedFunction.newSchedule( configs );
	}

	
	/** 设置计划任务 guid 的父计划为 parentGuid */
	public String setParentSchedule( String guid  , String parentGuid )
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			return ExtendedFunction.setParentSchedule( con , guid  ,  parentGuid);
		}catch( Exception e) 
		{
			e.printStackTrace();
			return "";
		}finally {
			dbf.ReleaseConnection(con);
		}
	}


	/**
	 * A String is evaluated each tick and a script Function is called each tick; any other value
	 * schedules nothing and returns an empty string.
	 */
	public String setInterval( Object  script , int iMilliSeconds )
	{
		if( script instanceof String  )
			return $setInterval( script.toString() , iMilliSeconds );
		else
		if( script instanceof Function  )
			return $setInterval( (Function)script , iMilliSeconds );
		return "";
	}
	
	public String $setInterval( String  script , int iMilliSeconds )
	{
		// The text is run through eval on every tick, so each tick redefines the temporary
		// function and waits for it on an executor.
		final DalnerioTask self = this;
		final String script_ = script;
		String guid = DataStoreFactory.newGUID();
		TimerTask tt = new TimerTask() {
			public void run() {
				self.eval( script_ );
			}
		};
		// The first run starts at once, then repeats every iMilliSeconds after each run on
		// intervalTimer. The returned guid is the key for clearInterval.
		intervalTimer.schedule(tt,  0, iMilliSeconds);
		intervalMap.put(guid, tt );
		return guid; 
	}
	
	public String $setInterval( final Function  script , int iMilliSeconds )
	{
		final DalnerioTask self = this;
		final Function f = script;
		String guid = DataStoreFactory.newGUID();
		// Enters a context on the timer thread and calls f with no arguments; errors are dropped
		// silently.
		TimerTask tt = new TimerTask() {
			public void run() {
				try {
					Context cx = Context.enter();
					try
					{
						if( !SecurityController.hasGlobal() )
							SecurityController.initGlobal( scriptSecurity );
					} catch( Exception e )
					{
					}
					
					Object[]  functionArgs = new Object[0];
					// Uses the scope field as it is when the tick fires;
					// RunMainScriptWithCurrentInfo sets it to null after each run.
					f.call( cx , scope , scope , functionArgs );
				}catch( Exception e) {
					return;
				}finally {
					Context.exit();
				}				
			}
		};
		intervalTimer.schedule(tt,  0, iMilliSeconds);
		intervalMap.put(guid, tt );
		return guid; 
	}
	
	public void clearInterval(String id)
	{
		// An unknown id is ignored; a known one is cancelled and then removed from the map.
		TimerTask tt = (TimerTask)intervalMap.get( id );
		if( tt  == null )
			return;
		tt.cancel();	
		intervalMap.remove( id );
	}

	/**
	 * Raised before each setTimeout worker starts and lowered in its done method.
	 */
	public volatile int timeoutCount = 0;
	
	/**
	 * A SwingWorker schedules a delayed task on intervalTimer. A String is evaluated once after
	 * iMilliSeconds, and a Function is called after the same delay.
	 */
	public void setTimeout( Object scriptOrFunc , int iMilliSeconds_ )
	{
		final Object script = scriptOrFunc;
		final int iMilliSeconds = iMilliSeconds_;
		final DalnerioTask self = this;
		
		SwingWorker worker = new SwingWorker(){

			@Override
			protected Object doInBackground() throws Exception
			{
				if( script instanceof String  )
				{
					final String script_ = script.toString();
					TimerTask tt = new TimerTask() {
						public void run() {
							self.eval( script_ );
							// The string task cancels itself after its first run, so the period of
							// 999999 ms passed below never repeats it.
							this.cancel();
						}
					};
					intervalTimer.schedule(tt,  iMilliSeconds, 999999);;
				}
				
				if( script instanceof Function  )
				{
					final Function f = (Function)script;
					TimerTask tt = new TimerTask() {
						public void run() {
							try {
								Context cx = Context.enter();
								try
								{
									if( !SecurityController.hasGlobal() )
										SecurityController.initGlobal( scriptSecurity );
								} catch( Exception e )
								{
									e.printStackTrace();
								}
								
								Object[]  functionArgs = new Object[0];
								f.call( cx , scope , scope , functionArgs );
							}catch( Exception e) {
								return;
							}finally {
								Context.exit();
							}				
						}
					};
					intervalTimer.schedule(tt,  iMilliSeconds, 999999);;
				}
				return "";
			}			
			// done runs as soon as the scheduling step finishes, not after the delayed script has
			// run.
			protected void done(){
	        	timeoutCount--;
	        }
		};
		timeoutCount++;
		worker.execute();
	}
	
	public boolean fileExistsOnServer(String fileName) {
		// The name is passed through FF.replaceTokerInFileName before the check;
		// deleteFileOnServer does the same.
		return FF.fileExists( FF.replaceTokerInFileName( fileName ) ); 
	}

	public boolean deleteFileOnServer(String fileName) {
		return FF.DeleteFile( FF.replaceTokerInFileName( fileName ) );
	}

	public String encrypt(String str, String key) {
		return FF.EncryptString(str, key);
	}
	
	public String decrypt(String str, String key) {
		return FF.DecryptString(str, key);
	}

	public String mergeImagesOnServer(String jsonSoureFiles, String toFile, int dir) 
	{
		try {
			ExtendedFunction.mergeImagesOnServer(jsonSoureFiles, toFile, dir);
			return "";
		}catch( Exception e) {
			return e.getMessage();
		}		 
	}

	public boolean sendOuterMail(String fromMailAddress,String fromSMTP,String name,String pwd,String sendto,String bc,String cc,String title,String body ) {
		return ExtendedFunction.sendOuterMail( fromMailAddress ,  fromSMTP , name , pwd ,sendto, bc ,cc ,title ,body );		
	}
	
	public String callWebService( String endPointReference, String targetNameSpace, String serviceName, String param ) {		
		// Only the return entry of the reply is given back, or an empty string when it is missing.
		return ExtendedFunction.callWebService( endPointReference, targetNameSpace, serviceName, param ).get( "return" , "");
	}
	
	public String MD5( String str, String charset) {
		return Tools.MD5(str, charset);
	}
	
	public String json2xml( String str )
	{
		return Tools.json2xml(str);
	}
	
	public String xml2json( String str )
	{
		String t = Tools.xml2json(str);
		return t;
	}

	public String getDalneRioFileRoot() {
		return System_BaseInfo.GetFileRoot();
	}

	public String getDalneRioAppRoot() {
		return System_BaseInfo.AppRoot;
	}
	
	public int currentTaskId() {
		return this.TaskID;
	}
	
	public void setLogRedirectToTaskId( int id ) {
		// Affects every later print of this instance until it is changed; 0 stops the copy.
		logRedirectToTaskId = id;
	}
	
	public int getLogRedirectToTaskId() {
		return logRedirectToTaskId;
	}
	
	/**
	 * In seconds, and set only by the argument constructor. 0 or less means no limit, no forced
	 * interpreted mode, and a refusal from forceShutdown.
	 */
	private int timeout = 0;

	public String ftpUpload(String url,int port,String name,String password,String srcFullName,String destPath,String renameTo,int onceSize)
	{
		return ExtendedFunction.ftpUpload(url, port, name, password, srcFullName, destPath, renameTo, onceSize);
	}
	
	public String ftpDownload(String url,int port,String name,String password,String srcFullName,String destFullName,int onceSize)
	{
		return ExtendedFunction.ftpDownload(url, port, name, password, srcFullName, destFullName, onceSize);
	}
	
	public boolean delTreeOnServer(String path) {
		return ExtendedFunction.delTreeOnServer( path );
	}

	public String RPC(String className ,String funcName, String param)
	{
		return ExtendedFunction.javaRPC( className , funcName, param);
	}

	public int newTemplate(String path, String name, String code)
	{
		return GF.newTemplate(path, name, code);
	}

	public String addTableToTemplate(String templateid, String tablename, boolean isMaster, String comment, String dsn, boolean multi, int defaultRowCount, boolean autoTrim)
	{
		return GF.addTableToTemplate(templateid, tablename, isMaster, comment, dsn, multi, defaultRowCount, autoTrim);
	}


	public String addQueryToTemplate(String templateid, String queryName, String comment, String dsn, boolean multi, String define, boolean autoRetrieve, boolean autoTrim, String table,
			String pk)
	{
		return GF.addQueryToTemplate(templateid, queryName, comment, dsn, multi, define, autoRetrieve, autoTrim, table, pk);
	}


	public String getTableDefineFromTemplate(String templateid, String tablename)
	{
		return GF.getTableDefineFromTemplate(templateid, tablename);
	}

	
	public String getQueryDefineFromTemplate(String templateid, String tablename)
	{
		return GF.getQueryDefineFromTemplate(templateid, tablename);
	}
	

	public String setMasterTableToTemplate(String templateid, String tablename)
	{
		return GF.setMasterTableToTemplate(templateid, tablename);
	}

	public String addColumnToTemplate(String templateid, String table, String col, String caption, String type, int size, int decimalCount)
	{
		return GF.addColumnToTemplate(templateid, table, col, caption, type, size, decimalCount);
	}


	public String addComputerToTemplate(String templateid, String table, String col, String caption, String define, String fillback)
	{
		return GF.addComputerToTemplate(templateid, table, col, caption, define, fillback);
	}


	public String refreshQueryColumnForTemplate(String templateid, String table)
	{
		return GF.refreshQueryColumnForTemplate( templateid,  table);
	}

	public String deleteTableOrQueryFromTemplate(String templateid, String tablename)
	{
		return GF.deleteTableOrQueryFromTemplate(templateid, tablename);
	}

	public String refreshTableColumnForTemplate(String templateid, String table)
	{
		return GF.refreshTableColumnForTemplate(templateid, table);
	}


	public String editTableColumnForTemplate(String templateid, String tablename, String col, String label, String description, String defaultvalue, String showwidth, boolean search, boolean modifylog, boolean checknull, String synchro)
	{
		return GF.editTableColumnForTemplate(templateid, tablename, col, label, description, defaultvalue, showwidth, search, modifylog, checknull, synchro);
	}


	public String editQueryColumnForTemplate(String templateid, String tablename, String col, String label, boolean usedAsGroupCol, boolean usedAsAggregateCol)
	{
		return GF.editQueryColumnForTemplate(templateid, tablename, col, label, usedAsGroupCol, usedAsAggregateCol);
	}


	public String editMoreQueryColumnForTemplate(String templateid, String config)
	{
		return GF.editMoreQueryColumnForTemplate(templateid, config);
	}
	
	public String editMoreTableColumnForTemplate(String templateid, String config)
	{
		return GF.editMoreTableColumnForTemplate(templateid, config);
	}
	

	public String editComputerForTemplate(String templateid, String tablename, String col, String newName, String label, String expression, String fillback, boolean usedAsGroupCol, boolean usedAsAggregateCol)
	{
		return GF.editComputerForTemplate(templateid, tablename, col, newName, label, expression, fillback, usedAsGroupCol, usedAsAggregateCol);
	}


	public String getTableColumnDefineFromTemplate(String templateid, String table, String col)
	{
		return GF.getTableColumnDefineFromTemplate(templateid, table, col);
	}


	public String getQueryColumnDefineFromTemplate(String templateid, String table, String col)
	{
		return GF.getQueryColumnDefineFromTemplate(templateid, table, col);
	}


	public String getComputerDefineFromTemplate(String templateid, String query, String column)
	{
		return GF.getComputerDefineFromTemplate(templateid, query, column);
	}


	public String readTextFile(String fileName, String charset)
	{
		return FF.ReadFile(fileName, charset);
	}


	public void pushMessage(String msg, int toWhom)
	{
		// The message text is embedded between fixed action and info tags before it is pushed to
		// the user.
		PushServer.sendMessage(toWhom, "", "<action>message</action><info>"+ msg +"</info>");
	}
	
	public String sapCall( String funcName , String config )
	{
		// On success, the JSON in ret (or {} when it is missing) gets success true added. On
		// failure, a new object carries success false and the error text.
		RPCParameter p = ExtendedFunction.sapCall( funcName , config );
		JSONObject ret;
		if( p.Success )
		{
			ret =  new JSONObject( p.get("ret" , "{}") );
			ret.put("success", true );
		}else
		{
			ret = new JSONObject();
			ret.put("success", false);
			ret.put("error", p.ErrorText );
		}
		return ret.toString();
	}

	@Override
	public String fillDataToXLS(String templateFile, DataStore_2 ds,
			String dsname, String descFile)
	{
		return null;
	}




	public String newsCompile( String source )
	{
		// The compiler is initialised with the application root on each call, then compiles the
		// source for the current user's unit.
		LayoutCompiler.init( System_BaseInfo.AppRoot );
	    source = LayoutCompiler.compile( source , getCurrentUnitId(), "" , false );	
		return source;
	}
	
	public String rebuildUserGroupFlatInfo()
	{
		// Only the error text of the rebuild is returned.
		return ExtendedFunction.rebuildUserGroupFlatInfo().ErrorText;
	}

	/** 将源模板的数据，克隆到目标位置 
	 * @return */
	public String cloneTemplate(int fromTemplateid ,  int toTemplateid )
	{
		return ExtendedFunction.cloneTemplate( fromTemplateid ,   toTemplateid );
	}

	/** 重置用户密码
	 * @param userid  
	 * @param pwd  新密码
	 * @param mustChangeAfterFirstLogin 提示：重置后第一次登陆要求修改密码
	 */
	public String resetUserPassword( int userid , String pwd , boolean mustChangeAfterFirstLogin )
	{
		return ExtendedFunction.resetUserPassword( userid ,  pwd  , mustChangeAfterFirstLogin );
	}

	public String readImageFile( String file )
	{
		return GF.readImageFile(file);
	}

	public int sysFavoriteClassAddSub(int pid , String name, String shortName, String summary, int showOrder) {
		return ExtendedFunction.sysFavoriteClassAddSub( pid ,name, shortName, summary, showOrder);
	}
	
	public String getSysFavoriteClassInfo( int id ) {
		return ExtendedFunction.getSysFavoriteClassInfo( id );
	}
	
	public String sysFavoriteClassEdit(int id , int pid , String name, String shortName, String summary, int showOrder) {
		return ExtendedFunction.sysFavoriteClassEdit( id ,pid ,name, shortName, summary, showOrder);
	}

	public String deleteSysFavoriteClass(int id)
	{
		return ExtendedFunction.deleteSysFavoriteClass(id);
	}


	public int sysFavoriteItemAddSub(int classid ,String name, String url, String summary, int showOrder, String pos)
	{
		return  ExtendedFunction.sysFavoriteItemAddSub( classid , name, url , summary ,showOrder,pos);
	}

	public String getSysFavoriteItemInfo(int id)
	{
		return ExtendedFunction.getSysFavoriteItemInfo(id);
	}


	public String sysFavoriteItemEdit(int id,int pid,String name, String url, String summary, int showOrder, String pos)
	{
		return ExtendedFunction.sysFavoriteItemEdit(id, pid, name, url, summary, showOrder, pos);
	}


	public String deleteSysFavoriteItem(int id)
	{
		return ExtendedFunction.deleteSysFavoriteItem(id);
	}

	public String setFavoriteGrantStateForRole( String  resourcetype , int roleid , int resourceid , int operationid , int grantstate )
	{
		return ExtendedFunction.setFavoriteGrantStateForRole( resourcetype ,roleid , resourceid , operationid , grantstate );
	}

	public void setUserInfo(int userid, String what, String value)
	{
		ExtendedFunction.setUserInfo(userid, what, value);
	}

	public String getUserInfo(int userid, String what)
	{
		return User.getUserInfo(userid, what);
	}


	public String getComputerName()
	{
		return GF.getComputerName();
	}


	public String getIPAddress()
	{
		return GF.getIPAddress();
	}


	public String getMACAddress()
	{
		return GF.getMACAddress();
	}


	/** 向远程执行任务的客户端回传信息，没有客户端时写入任务日志 */
	public void callbackInfo( String info )
	{
		// Null and empty info are dropped. Without a client, the text goes to the log, as in
		// showInfoPane.
		if( info == null )
			return;
		if( info.equals( "" ) )
			return;
		if( clientGuid.equals( "" ) )
		{
			println(FF.HTML2Text(info));
		}else
		{
			JSONObject js = new JSONObject();
			// The type field sets these messages apart from showInfoPane messages in the same
			// client queue.
			js.put( "type" , "taskcallbackinfo");
			js.put("info" , info);
			ConcurrentLinkedQueue<String> queue = showInfoPaneInfoCache.get( clientGuid );
			if( queue == null )
			{
				queue = new ConcurrentLinkedQueue<String>();
				showInfoPaneInfoCache.put( clientGuid   ,  queue    );
			}
			// The same trim as showInfoPane keeps the queue near 11 entries.
			if( queue.size() > 10 )
				queue.poll();
			queue.add( js.toString() );			
		}
	}

	/** 发送一条企业微信消息
	 *  
	 * @param userid
	 * @param info
	 * @return
	 */
	public String sendQYWX( int userid , String info )
	{
		return QYWX.sendMessage(userid, info);
	}

	public String dd_sendMessage( int userid, String info )
	{
		return $dd_sendMessage( userid, info);
	}
	
	/** 发送一条钉钉文本消息
	 * @param userid 用户id
	 * @param info  信息
	 * @return 钉钉返回的结果，出错时返回错误信息
	 */
	public static String $dd_sendMessage( int userid, String info )
	{
		// Sends a text message to one user through the DingTalk asynchronous corporate message
		// API. It returns the reply body, or the exception message on any failure.
		FF.log( "发送DD消息：userid=" + userid + "   info: " + info );
		try
		{			
			DingTalkClient client = new DefaultDingTalkClient(LoginDD.api("/topapi/message/corpconversation/asyncsend_v2"));
			OapiMessageCorpconversationAsyncsendV2Request request = new OapiMessageCorpconversationAsyncsendV2Request();
		
			// The user's DingTalk id is read from the user info. An empty id ends the send with a
			// message explaining how the link between the accounts is made.
			String dingding_userid = User.getUserInfo(userid, "dingding_userid");
			if( dingding_userid.equals( "" ) )
				throw new Exception( userid + "需要设置手机号与钉钉用户的手机号一至，并且至少一次在钉钉上登录过系统" );
			
			request.setUseridList(dingding_userid);
			
			long agentid = LoginDD.getAgentId();
			request.setAgentId(agentid);
			
			// Only the listed user receives the message.
			request.setToAllUser(false);
			
			OapiMessageCorpconversationAsyncsendV2Request.Msg msg = new OapiMessageCorpconversationAsyncsendV2Request.Msg();
			msg.setMsgtype("text");
			
			msg.setText(new OapiMessageCorpconversationAsyncsendV2Request.Text());
			msg.getText().setContent( info );
			
			request.setMsg(msg);
			
			String accessToken = LoginDD.getAccessToken();
			// A fresh access token is fetched for every send.
			OapiMessageCorpconversationAsyncsendV2Response response = client.execute(request, accessToken);		 
			return response.getBody();
		}catch( Exception e )
		{
			e.printStackTrace();
			return e.getMessage();
		}
	}

	public String dd_sendLink( int userid, String title, String info,String link )
	{
		return $dd_sendLink( userid, title, info , link);
	}
	
	/** 发送一条钉钉链接消息
	 * @param userid 用户id
	 * @param title 标题  
	 * @param info  信息
	 * @param href  链接地址
	 * @return 钉钉返回的结果，出错时返回错误信息
	 */
	public static String $dd_sendLink( int userid, String title, String info , String href)
	{
		// Builds a link message with the given title, text and target URL, and otherwise follows
		// the same steps and error handling as $dd_sendMessage.
		FF.log( "发送DD提醒：userid=" + userid + "  title: " + title + "  info: " + info + " href: " + href);
		try
		{			
			DingTalkClient client = new DefaultDingTalkClient(LoginDD.api("/topapi/message/corpconversation/asyncsend_v2"));
			OapiMessageCorpconversationAsyncsendV2Request request = new OapiMessageCorpconversationAsyncsendV2Request();
		
			String dingding_userid = User.getUserInfo(userid, "dingding_userid");
			if( dingding_userid.equals( "" ) )
				throw new Exception( userid + "需要设置手机号与钉钉用户的手机号一至，并且至少一次在钉钉上登录过系统" );
			
			request.setUseridList(dingding_userid);
			
			long agentid = LoginDD.getAgentId();
			request.setAgentId(agentid);
			
			request.setToAllUser(false);
			
			OapiMessageCorpconversationAsyncsendV2Request.Msg msg = new OapiMessageCorpconversationAsyncsendV2Request.Msg();
			msg.setMsgtype( "link" );
			
			msg.setLink(new OapiMessageCorpconversationAsyncsendV2Request.Link());
			msg.getLink().setTitle(title);
			msg.getLink().setText(info);
			msg.getLink().setMessageUrl(href);
			msg.getLink().setPicUrl("test");
			
			request.setMsg(msg);
			
			String accessToken = LoginDD.getAccessToken();
			OapiMessageCorpconversationAsyncsendV2Response response = client.execute(request, accessToken);		 
			return response.getBody();
		}catch( Exception e )
		{
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
}
