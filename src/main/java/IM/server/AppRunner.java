/*
 * Starts and stops the whole web application. contextInitialized prepares the config files and
 * log4j, then starts an embedded H2 TCP server, the Proxool pool, BerkeleyDB and the IM server,
 * and schedules many jobs on shared daemon timers. contextDestroyed tears these down and ends the
 * JVM. Steps share state through static fields here and on System_BaseInfo and Server, so the
 * order matters: iniPath is set before ConfigPath names and the log4j path are built, and the
 * timers exist before any task is scheduled. Daily jobs get a first run time from the wall clock
 * and then repeat every 24 hours.
 */
package IM.server;

import H2.FunctionHacker;

import IM.smsprovider.SMSDefault;
import IM.util.Escape;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;

import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.apache.log4j.PropertyConfigurator;
import org.json.JSONObject;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

import tag.SourceVersionTag;

import weixin.WX;
import weixin.WX_OrderSave;

import belnotor.QYWX;

import dalnerio.AutoBackupTask;
import dalnerio.AutoHappyBirthdayTask;
import dalnerio.AutoReceiveTask;
import dalnerio.AutoResetTaskTask;
import dalnerio.BDB;
import dalnerio.ConfigPath;
import dalnerio.DBConfig;
import dalnerio.DBF;
import dalnerio.DBInit;
import dalnerio.DBRestore;
import dalnerio.DaemonTask;
import dalnerio.Encoding;
import dalnerio.OnlineCheckLog;
import dalnerio.RemoteScriptingLog;
import dalnerio.User;
import dalnerio.DalnerioTaskLog;
import dalnerio.DalnerioTaskManage;
import dalnerio.box.jstl.BoxOneInfo;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.jstl.SystemFavoriteRBAC;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.news.jstl.NewsHome;
import dalnerio.service.Service_DBExport;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class AppRunner {
	
	/**
	 * Singleton instance, created on the first call to getInstance and then reused.
	 */
	private static AppRunner app=null;
	/**
	 * Main daemon Timer that runs most scheduled jobs. It is created in contextInitialized and
	 * cancelled in contextDestroyed, so it is null before startup. A Timer runs its tasks on one
	 * thread, so a slow task delays the ones after it.
	 */
	public static Timer timer = null;
	/**
	 * Kept apart from timer so that startAutoResetTaskTask can cancel and recreate it to
	 * reschedule the reset job without touching the other jobs.
	 */
	public static Timer autoResetTaskTimer=null;
	/**
	 * The start methods compare this with developHostName; when they differ, those methods also
	 * queue an extra run five seconds after startup.
	 */
	public static String hostName = "";

	/**
	 * 开发用机的计算机名称，正式发布前，此机名称应与生产服务器不同
	 */
	public final static String developHostName="devpc";
	/**
	 * Handle to the running H2 TCP server. It stays null when H2 is disabled or fails to start,
	 * and it is stopped on shutdown only when it is non-null and h2Enabled holds.
	 */
	public static org.h2.tools.Server h2server = null;
	/**
	 * Default H2 TCP port, overridden by CONFIG/h2port in wise.ini.
	 */
	public static int h2ServerPort = 9101;
	/**
	 * Normalised in contextInitialized to forward slashes and a trailing "/", with h2Instance
	 * appended as a subfolder when it is set.
	 */
	public static String h2dbPath = "";
	public static String h2Instance = "";
	public static boolean h2Enabled = true;
	/**
	 * True only while DBInit.InitSystemTable runs on the timer thread.
	 */
	public static boolean isCheckingTable=false;
	/**
	 * True while the first-install data import runs after the table check.
	 */
	public static boolean isInitData = false;
	/**
	 * Background order-writeback worker, started at the end of contextInitialized and told to stop
	 * through the static WX_OrderSave.stop flag.
	 */
	public static WX_OrderSave wx_orderSave = new WX_OrderSave();

	private AppRunner(){

	}
	public static AppRunner getInstance(){
		if(app!=null)return app;
		app = new AppRunner();
		return app;
	}
	/**
	 *
	 * 介绍：系统初始执行函数
	 */
	public void contextInitialized(ServletContext context) 
	{
		
		try{
			// The host name and IP are stored on Server, and IPADDRESS later becomes part of the
			// log file paths. Lookup failures are ignored, so those fields then keep their
			// previous values.
			Server.COMPUTERNAME = InetAddress.getLocalHost().getHostName();
			Server.IPADDRESS =InetAddress.getLocalHost().getHostAddress();
		}catch(Exception e){}
		
		// Both timers are daemon timers, so their threads do not keep the JVM alive on their own.
		timer = new Timer(true);
		autoResetTaskTimer = new Timer(true);

		String subpath = context.getContextPath();
		// The root context is normalised to "" so that the prefixes written below concatenate
		// cleanly; for example "/oa" stays "/oa" and images resolve under "/oa/...".
		if(subpath.equals("/"))subpath = "";
		System_BaseInfo.wiseoaappsubpath=subpath;

		// Real filesystem root of the deployed webapp; nearly every path below is built from it.
		String path = FF.getAppRealPath(context,"");
		System_BaseInfo.AppRoot = path;
		
		//设定ueditor编辑器的服务器端参数，主要是把URL的前路径进行补充
		String ueditorConfigFile = path+File.separator+"ueditor/jsp/config.json";
		// config.json is created from the template only once, but its URL prefixes are rewritten
		// on every start, so redeploying under another context path still yields correct links.
		if(!FF.fileExists(ueditorConfigFile)) {
			FF.fileCopy(path+File.separator+"ueditor/jsp/config.template", ueditorConfigFile, false);
		}
		JSONObject ue = new JSONObject(FF.ReadFile(ueditorConfigFile));
		ue.put("imageUrlPrefix", System_BaseInfo.wiseoaappsubpath);
		ue.put("scrawlUrlPrefix", System_BaseInfo.wiseoaappsubpath);
		ue.put("snapscreenUrlPrefix", System_BaseInfo.wiseoaappsubpath);
		ue.put("catcherUrlPrefix", System_BaseInfo.wiseoaappsubpath);
		ue.put("videoUrlPrefix", System_BaseInfo.wiseoaappsubpath);
		ue.put("fileUrlPrefix", System_BaseInfo.wiseoaappsubpath);
		ue.put("imageManagerUrlPrefix", System_BaseInfo.wiseoaappsubpath);
		ue.put("fileManagerUrlPrefix", System_BaseInfo.wiseoaappsubpath);
		
		// Written back with an indent of 4.
		FF.SaveToFile(ueditorConfigFile, ue.toString(4), false);

		String bat = path+File.separator+"WEB-INF"+File.separator+"wise.bat";
		// When WEB-INF/wise.bat exists it is executed and startup then pauses 5 seconds; an
		// interrupted sleep is ignored.
		if (FF.fileExists(bat)) {
			ExecuteCMD cmd = new ExecuteCMD();
			cmd.execute(bat);
			try{Thread.sleep(5000);}catch(Exception e){}
		}

		// wiseinipath.ini may name the directory that holds the config files. When the file or its
		// CONFIG/inipath value is missing, WEB-INF is used instead.
		INIFile pathIni = new INIFile(path+File.separator+"WEB-INF"+File.separator+"wiseinipath.ini");
		// On a container other than Tomcat a missing wiseinipath.ini only produces a console
		// notice; startup carries on with the default.
		if(!FF.fileExists(pathIni.getFileName())) {
			//如果不是tomcat，提醒用户先设置配置文件存放目录
			if(context.getServerInfo().indexOf("Tomcat")<0) {

					System.out.println("wiseinipath.ini"+"不存在，请先设置配置文件存放目录");

			}
		}
		
		String dll_dogFile = path+File.separator+"WEB-INF/jsyunew3.dll";
		String dll_dogFile2 = "c:/windows/system32/jsyunew3.dll";
		// The DLL is copied only when the target does not already exist, so an installed copy is
		// never overwritten.
		if(!FF.fileExists(dll_dogFile2)) {
			FF.fileCopy(dll_dogFile, dll_dogFile2, false);
		}
		
		String  iniPath = pathIni.getStringProperty("CONFIG","inipath","");
		if(iniPath.equals("")) {
			iniPath = path+File.separator+"WEB-INF";
		}
		
		if(iniPath.endsWith("\\") || iniPath.endsWith("/")) {
			iniPath = iniPath.substring(0,iniPath.length());
		}
		
		
		// This must be set before the ConfigPath lookups below and before the log4j config path is
		// built from it.
		System_BaseInfo.iniPath=iniPath;

		String iniTemplate = path+File.separator+"WEB-INF"+File.separator+"wise.template";
		String iniFile=ConfigPath.getWiseINIFileName();
		String imIniFile=ConfigPath.getWiseIMINIFileName();
		String resetTaskIniFile=ConfigPath.getResetTaskINIFileName();
		String jsonPath = path+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"org"+File.separator+"json";
		// The folder and its contents are removed, so classes in the org.json package are not
		// loaded from WEB-INF/classes.
		if(FF.DirExists(jsonPath)){
			FF.DelTree(jsonPath);
			FF.DeleteFile(jsonPath);
		}

		File tf;

		// Each demo page is copied only when its customised counterpart is missing, which keeps
		// local edits; copy failures are ignored.
		if(!FF.fileExists(path+File.separator+"customIndex.htm")) {
			try {
				DirCopyUtil.copy(new File(path+File.separator+"customIndex_demo.htm"), new File(path+File.separator+"customIndex.htm"));
			}catch(Exception e){}
		}
		if(!FF.fileExists(path+File.separator+"customIndex2.htm")) {
			try {
				DirCopyUtil.copy(new File(path + File.separator + "customIndex2_demo.htm"), new File(path + File.separator + "customIndex2.htm"));
			}catch(Exception e){}
		}
		if(!FF.fileExists(path+File.separator+"headtoolbar.jsp")) {
			try {
				DirCopyUtil.copy(new File(path + File.separator + "headtoolbar_demo.jsp"), new File(path + File.separator + "headtoolbar.jsp"));
			}catch(Exception e){}
		}

		tf = new File(iniFile);
		// wise.ini is seeded from wise.template only on first start.
		if(!tf.exists()){
			try{
				DirCopyUtil.copy(new File(iniTemplate),new File(iniFile));
			}catch(Exception e){}
		}

		

		INIFile ini = new INIFile(iniFile);
		
        Properties p = new Properties();
        try
        {
            String logFile;
            String logFileName;
            
            String t;
            
            FF.MkDirs(System_BaseInfo.iniPath+File.separator+"config");
            String logConfigFile=System_BaseInfo.iniPath+File.separator+"config/log4j.property";
        	String logTemplateFile=path+File.separator+"template/log4j.property";
			if(!FF.fileExists(logConfigFile)){
				DirCopyUtil.copy(new File(logTemplateFile),new File(logConfigFile));
			}
			p.load(new FileInputStream(new File(logConfigFile)));
			logFile = p.getProperty("log4j.appender.wise.File");
			if(logFile==null)logFile = "";
			logFileName = System_BaseInfo.GetFileRoot()+"/logs/"+Server.IPADDRESS+"/log-";
			if(!logFile.equals(logFileName))
				p.setProperty("log4j.appender.wise.File", logFileName);
			
			t = p.getProperty("log4j.logger.CommonService");	
			if(t==null)t = "";
			// The CommonService logger and its appender are added only when absent, so custom
			// settings for it survive restarts.
			if(t.equals("")){
				p.setProperty("log4j.logger.CommonService", "DEBUG, service");
				p.setProperty("log4j.appender.service", "org.apache.log4j.FileAppender");
				p.setProperty("log4j.appender.service.File","");
				p.setProperty("log4j.appender.service.layout", "org.apache.log4j.PatternLayout");
				p.setProperty("log4j.appender.service.layout.ConversionPattern", "%d{MM.dd HH-mm-ss,SSS}："+"  %m ------ [%t][%c]%n");
			}
			logFile = p.getProperty("log4j.appender.service.File");
			if(logFile==null)logFile = "";
			logFileName = System_BaseInfo.GetFileRoot()+"/logs/"+Server.IPADDRESS+"/service-log-";
			if(!logFile.equals(logFileName))
				p.setProperty("log4j.appender.service.File",logFileName);
			
		    // Persisted so that the next start sees the rewritten paths and skips the setProperty
		    // calls.
		    p.store(new FileOutputStream(new File(logConfigFile)), "");
        }
        catch(Exception e1)	{}

		// Configured only after the property file has been rewritten above.
		PropertyConfigurator.configure(System_BaseInfo.iniPath+File.separator+"config/log4j.property");
		FF.log("log4j日志初始成功");
		FF.log("应用服务器："+context.getServerInfo());

		FF.log("Charset.defaultCharset ="+Charset.defaultCharset().name());
		// Only logs a hint when the default charset is not GBK; nothing is changed.
		if(!Charset.defaultCharset().name().equals("GBK")){
			FF.log("您可能需要在JVM启动参数中加上类似 -Dfile.encoding=GBK 如果系统出现乱码，请尝试设置 本参数");
		}

		FF.log("上下文路径是："+path);
		System_BaseInfo.GetFileRoot();

		System_BaseInfo.GetFlowFormDefaultRootPath();

		Encoding.init();
		
		FF.log(iniFile);
		
		// H2 settings come from the CONFIG section of wise.ini, with the current static values as
		// defaults.
		h2Enabled = ini.getBooleanProperty("CONFIG","h2enabled",true);
		h2ServerPort = (int)ini.getLongProperty("CONFIG","h2port",h2ServerPort);
		String h2param = ini.getStringProperty("CONFIG", "h2param", "");
		h2dbPath = ini.getStringProperty("CONFIG","h2dbpath","");
		h2Instance = ini.getStringProperty("CONFIG","h2instance","").trim();
	
		if(h2dbPath.trim().equals("")){
			h2dbPath = path+"/WEB-INF/H2/";
		}

		// Backslashes become "/" and a trailing "/" is ensured, then the instance is appended. For
		// example "D:\data\h2" with instance "a" becomes "D:/data/h2/a/".
		h2dbPath = FF.replaceAll(h2dbPath, "\\\\", "/");

		if(!h2dbPath.endsWith("/")){
			h2dbPath+="/";
		}		
		if(!h2Instance.equals("")){
			h2dbPath+=h2Instance+"/";
		}
		FF.MkDirs(h2dbPath);
		// Each option and its value are passed together as one array element.
		String[] h2args = new String[] {h2param,"-tcpPort "+h2ServerPort,"-baseDir "+h2dbPath};
		if(h2Enabled){
			try {
				FF.log("启动H2数据库服务\r\n端口"+h2ServerPort+"，数据存放目录"+h2dbPath+"。\r\n可以在wise.ini中修改CONFIG下的h2port来指定其它端口,修改h2dbpath指定数据库目录" +
						" 修改h2param 为 -tcpAllowOthers则允许其它计算机连接本数据库)...");
				// A SQLException is only logged; startup continues with h2server still null.
				h2server = org.h2.tools.Server.createTcpServer(h2args).start();
				FF.log("H2增加函数的兼容性");
				// In h2alias.txt every key in every section names an existing function and its
				// value names the alias. Both are trimmed and upper-cased before
				// FunctionHacker.createAlias is called.
				INIFile h2Alias = new INIFile(path+File.separator+"WEB-INF"+File.separator+"h2alias.txt");
				String[] secs = h2Alias.getAllSectionNames();
				for(int si=0;si<secs.length;si++){
					Map map = h2Alias.getProperties(secs[si]);
					Iterator it = map.keySet().iterator();
					while(it.hasNext()){
						String oldName = (String)it.next();
						String newName = h2Alias.getStringProperty(secs[si], oldName,"");
						FunctionHacker.createAlias(oldName.trim().toUpperCase(),newName.trim().toUpperCase());
					}
					
				}
				
				// DBInit.H2Hacker runs once on the timer thread 10 seconds after scheduling.
				timer.schedule(new TimerTask() {
		        public void run() {
		        		DBInit.H2Hacker();
		        }
				}, 1000*10);

			} catch (SQLException e) {
				FF.log("启动H2服务器失败："+e.getMessage());
			}
		}else{
			FF.log("H2服务被禁用了");
		}
		String bdbRoot = System_BaseInfo.GetFileRoot()+"/BerkeleyDB/";
		BDB.init(bdbRoot);

		DataStoreFactory.setLogger(DsLog.getLog());
		BufferedReader in =null;
		try{
			// When proxool.xml exists, the H2 pool entry is written first and the pool is then
			// configured from the file, read in its detected charset. Without the file the
			// application server's own pool is used.
			String proxool=System_BaseInfo.iniPath+File.separator+"dbpool/proxool.xml";
			//如果连接池文件不存在，就直接使用应用服务器的连接池
			if(FF.fileExists(proxool)) {

				autoConfigH2DBPool(h2dbPath);  //增加自动配置H2数据库连接池
				String charsetName = DataStoreFactory.charsetDetect(proxool);
				FF.log("proxool.xml 字符集是："+charsetName+"配置文件路径："+proxool);
				in = new BufferedReader(new InputStreamReader(new FileInputStream(proxool), charsetName));
				JAXPConfigurator.configure(in, false);
			}else{
				FF.log("连接池配置文件"+proxool+"不存在，则使用应用服务器的连接池方案");
			}
		}catch(Exception e){
			FF.log("解析数据库连接配置proxool.xml出错："+e.getMessage());;
		}finally{
			try{
				in.close();
			}catch(Exception e){}
		}


		
		// The IM ini file is created once from the IM section of wise.ini, with port defaulting to
		// 4900.
		tf = new File(imIniFile);
		if(!tf.exists()){
			INIFile imIni = new INIFile(imIniFile);
			int port = (int)ini.getLongProperty("IM","port",4900);
			String servername = ini.getStringProperty("IM","servername","");
			imIni.setIntegerProperty("IM", "port", port, "即时通使用的端口号");
			imIni.setStringProperty("IM", "servername", servername, "服务器地址");
			imIni.save();
		}

		String homeAddress = System_BaseInfo.getIniConfig("imserver","CONFIG","homeAddress","");
		Server.setHomeURL(homeAddress);
		// Defaults to 1 and is passed to Server.start.
		int unit = (int)ini.getLongProperty("CONFIG","unit",1);		
		boolean checkdb = ini.getBooleanProperty("CONFIG","checkdb",true);
		FF.log("read unit from ini ="+unit);
		NewsHome.newsCached = ini.getBooleanProperty("CONFIG","newscache",false);
        
		TimeMark tm = new TimeMark();
		tm.stamp(" news cache init ");

		tm.stamp(" user info refresh  ");

		// The table check runs 1 second later on the timer thread, so startup does not wait for
		// it. The import runs after it; when the import returns false, user 1 gets a prompt to log
		// in again.
		if(checkdb){
			// 检测及升级(相当于后台工作)数据库信息 应该异步执行有工作流模块再执行
			timer.schedule(new TimerTask() {
			public void run() {
				isCheckingTable=true;
				TimeMark tm = new TimeMark();
				DBInit dbinit = new DBInit(path, 1);
				dbinit.InitSystemTable();
				tm.stamp("检测数据库");
				isCheckingTable=false;
				isInitData=true;			

					//检测是否是新安装的系统，如果是，导入初始数据
					if(!importAppData()) {
						Server.SystemFeedbackAction(1,"<action>RestoreInfo</action><info>"+Escape.escape("<font size=6>请重新登录系统.</font>")+
								"</info>"
						);
					}
					isInitData=false;
				}
			}, 1000 );
		}
		
		
		// The file is read again here because it may have been created just above. With
		// enabled=false only the Server.enabled flag is cleared and the IM server is not started.
		INIFile imIni = new INIFile(imIniFile);
		int port = (int)imIni.getLongProperty("IM","port",4900L);
		boolean imEnabled = imIni.getBooleanProperty("IM", "enabled", true);
		if(!imEnabled) {
			FF.log("即时通服务被禁用了");
			Server.enabled=false;
		}else {
			String servername = imIni.getStringProperty("IM","servername","");	
			Server.start(port,servername,path,unit);
		}

		//定时扫描朋友的上下线状态
		timer.scheduleAtFixedRate(PushServer.getOnlineCheck(), 0, PushServer.TIMEOUT);
		FF.log("推服务启动");
		SMSDefault.init(path);
		
		FF.log("\n\n=============重要提示：============================================================================="
				+"\n\n"
				+ " 如果服务在此后的启动过程中出现异常，服务看似无反应停顿了，可能的原因是数据库发生异常，比如Sybase数据库日志满了"+
				"\n\n\n");
		//自动备份功能
		boolean autoBackup = ini.getBooleanProperty("AUTOBACKUP","enable",true);
		// Each daily job is enabled by default. Default hours are 3 for backup, 2 for daemon, 1
		// for auto-receive and 4 for birthdays.
		int backupHour = ini.getIntProperty("AUTOBACKUP","hour",3);
		if(autoBackup){
			startAutoBackupTask(timer,backupHour);
		}		
		boolean daemon = ini.getBooleanProperty("DAEMON","enable",true);
		int daemonHour = ini.getIntProperty("DAEMON","hour",2);
		if(daemon){
			startAutoDaemonTask(timer,daemonHour);
		}
		boolean autoReceive = ini.getBooleanProperty("AUTORECEIVE","enable",true);
		int autoReceiveHour = ini.getIntProperty("AUTORECEIVE","hour",1);
		if(autoReceive){
			startAutoReceiveTask(timer,autoReceiveHour);
		}

		boolean autoHappyBirthday = ini.getBooleanProperty("HAPPYBIRTHDAY","enable",true);
		int autoHappyBirthdayHour = ini.getIntProperty("HAPPYBIRTHDAY","hour",4);
		if(autoHappyBirthday){
			startAutoHappyBirthdayTask(timer,autoHappyBirthdayHour);
		}

		//auto reset task
		INIFile iniResetTask = new INIFile(resetTaskIniFile);
		// Defaults of 0:0 mean the reset job is disabled; see startAutoResetTaskTask.
		int autoResetHour = iniResetTask.getIntProperty("AutoResetTask","hour",0);
		int autoResetMinute = iniResetTask.getIntProperty("AutoResetTask","minute",0);
		startAutoResetTaskTask(autoResetHour,autoResetMinute);		

		FF.log("系统仅保留７天内的和每月10号所做的自动备份，其它自动备份将被删除。");
		// Shared start delay of 10 seconds for several jobs below.
		int delay = 10000;
		// One-off maintenance 10 seconds after startup: schedule records are rebuilt and old
		// automatic backups are removed.
		timer.schedule(new TimerTask() {
        public void run() {
        		DalnerioTaskManage.Init(); //删除和整理所有创建出来的人日程记录
        		Service_DBExport.clearOldAutoBackup();//清除旧的自动备份
        		DalnerioTaskManage.createDays();
        }}, delay);

		// First run after 30 seconds, then every minute.
		timer.scheduleAtFixedRate(new SMSDelaySendTask(), 1000*30, 1000L*60);

		// Runs the registration check service once a day, starting after the shared delay.
		timer.scheduleAtFixedRate(new TimerTask(){
			public void run(){
				FF.runService("servlet/dalnerio.service.Service_RegistTest");
			}
		}, delay, 24*60*60*1000);

		// Old logs are cleared daily, starting one minute after startup.
		timer.scheduleAtFixedRate(new TimerTask(){
			public void run(){
				Service_DBExport.clearOldLog();//清除旧的日志
			}
		}, 1000*60, 24*60*60*1000);
		//程序在后台运行时监测任务
        timer.scheduleAtFixedRate(new DalnerioTaskLog(), 1000*10L, 1000*60);
		timer.scheduleAtFixedRate(new RemoteScriptingLog(), 1000*10, 1000*60);
		//日程提醒调度
		AlarmTask at = new AlarmTask();
		// Uses fixed-delay scheduling, unlike the fixed-rate jobs nearby: each run starts a minute
		// after the previous one.
		timer.schedule(at, 1000*60L,1000*60L);
		FF.log("日程提醒调度开始，每分钟检测一次。");
		timer.scheduleAtFixedRate(new OnlineCheckLog(), delay, OnlineCheckLog.timeout);
		NewsHome.initMainBodyAndSideBarCacheRefreshPeriod();
		//初始化缓存
		UserAndGroupCache.initCache();
		
		// These init calls come before the refresh tasks below, whose periods are read from
		// System_BaseInfo timeouts in seconds. A timeout of 0 or less would make
		// scheduleAtFixedRate throw IllegalArgumentException and abort the rest of startup.
		System_BaseInfo.initWX();

		System_BaseInfo.initQYWX();

		timer.scheduleAtFixedRate(new TimerTask(){
			public void run(){
				WX.refreshAccessToken();
			}
		}, 0, 1000*System_BaseInfo.wx_access_token_timeout);

		timer.scheduleAtFixedRate(new TimerTask(){
			public void run(){
				QYWX.refreshAccessToken();
			}
		}, 0, 1000*System_BaseInfo.qywx_access_token_timeout);
		//加入微信下单及相关回写进程
		FF.log("微信下单及相关回写进程开始...");
		wx_orderSave.start();
		// Caches MD5 values of the files under the application root.
		SourceVersionTag.cacheFileMD5(System_BaseInfo.AppRoot);
		FF.log("=========== DalneRio　启动完成"+"==========================================");
	}
	
	/**
	 * 系统如果是初始安装，那么将导入初始的演示数据
	 * */
	public boolean importAppData() {
		// Returns false when the data folder is missing or any listed table already has rows.
		// Otherwise it copies the data folder into user 1's netdisk, restores the database through
		// DBRestore, sends the summary messages to that user and returns true. An exception is
		// logged and also yields true, so the caller then sends no prompt.
		String path = System_BaseInfo.AppRoot+"/config/db/appdata/data";
		if(!FF.DirExists(path)) {
			return false;
		}
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
            //账单表，日报表，流程表，任务表等等，但凡有一张表有数据，不会恢复系统
			String[] tables = {
					"oa_bill","oa_task","oa_mygroup",
					"oa_report","oa_flow","oa_favorite_sys",
					"news_subject",
					"news_news"
					};
			// Stops at the first table with at least one row.
			for(int i=0;i<tables.length;i++) {
				int nc = FF.GetIntFromSQL(con,"select count(*) from "+tables[i]);
				if(nc>0) {
					FF.log(tables[i]+"中已经有数据，所以不再导入初始数据");
					return false;
				}
			}
			// All of the import work is done for user id 1.
			int userid = 1;
			String netdisk = System_BaseInfo.GetFileRoot()+File.separator+"netdisk"+File.separator+userid;
			// The old data folder is emptied first so that the copy below replaces it rather than
			// merging into it.
			FF.DelTree(netdisk+File.separator+"data"); //清一下管理员用户的知识库，以下准备从初始数据包中导入
			DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(path)),	new File(Encoding.FileName4ReadWrite(netdisk)),"data",true);
			User user = new User(userid,1,"sa","管理员",1,"","",1,"",true);
			SystemFavoriteRBAC.clearAllSysFavoriteForUser();//清除管理员本人的系统收藏夹内容
			DBRestore.Restore(user, System_BaseInfo.AppRoot);
			String infoFile = System_BaseInfo.AppRoot+"/config/db/appdata/summary.htm";
			String info = FF.ReadFile(infoFile,"UTF-8");
			Server.SystemFeedbackAction(userid,"<action>RestoreInfo</action><info>"+Escape.escape(info)+
					"</info>");
			Server.SystemFeedbackAction(userid,"<action>RestoreInfo</action><info>"+Escape.escape("<div style='color:blue;'>上述提示可以查看服务器上的"+infoFile+"</div>")+
					"</info>"
			);
			Server.SystemFeedbackAction(userid,"<action>RestoreInfo</action><info>"+Escape.escape("<div style='color:blue;'>&nbsp;</div>")+
					"</info>"
			);
			return true;
		}catch(Exception e) {
			FF.log(e);
			return true;
		}finally {
			// Runs on every return path, including the early returns in the table loop.
			dbf.ReleaseConnection(con);
		}

	}

	public void contextDestroyed(ServletContext context)
	{
        // Visit and online data are saved first, while the database and pools are still up. The
        // pools and H2 are shut down last because other steps may still use them.
        OnlineCheckLog.saveToDB(true);
        System_BaseInfo.saveVisitCount();
		FF.log("应用停止...");
		FF.log("微信相关进行停止");
		WX_OrderSave.stop = true;
        PushServer.stopOnlineCheck();
		FF.log("timer 停止");
		// Cancel discards queued runs but does not interrupt a task that is already running.
		timer.cancel();
		FF.log("autoResetTaskTimer停止");
		autoResetTaskTimer.cancel();

		FF.log("WiseIM Server停止");
		Server.stop();
		FF.log("所有任务调度停止");
		DalnerioTaskManage.stopAllTask();
		FF.log("BDB shutdown");
		BDB.shutdown();  
		FF.log("DBF clearPoolMap");
		DBF.clearPoolMap();
		FF.log("BoxOneInfo clearAll");
		BoxOneInfo.clearAll();
		ProxoolFacade.shutdown();
		if(h2Enabled&&h2server!=null){
			h2server.stop();
		}
		FF.log("应用停止完成");
		// Ends the whole JVM, not just this web application.
		System.exit(0);
	}



	/**
	 * Computes the first run as today at onHour:00:00 and moves it to tomorrow when the current
	 * hour is already onHour or later, then repeats every 24 hours. With onHour 3, 14:20 gives
	 * tomorrow 03:00 and 01:10 gives today 03:00. Milliseconds are not reset.
	 */
	private void startAutoBackupTask(Timer timer,int onHour) {	
		Date now = new Date();
		Date d = (Date)now.clone();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		int h = cal.get(Calendar.HOUR_OF_DAY);		
		cal.set(Calendar.HOUR_OF_DAY, onHour);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		d = cal.getTime();
		if(h>=onHour){
			DateTool dt = new DateTool();
			d = dt.nextDate(d,1);
		}
		AutoBackupTask abt = new AutoBackupTask();
		FF.log("系统将在每天的"+onHour+"时自动备份数据到["+System_BaseInfo.GetFileRoot()+File.separator+"自动备份]中"
				+"，第一次自动备份将在"+FF.Get_yyyyMMdd_Date(d)+"日"+onHour+"时进行");
		timer.scheduleAtFixedRate(abt, d, 24*60*60*1000);
	}
	/**
	 * Same first-run rule as startAutoBackupTask. Unless hostName equals developHostName, one
	 * extra DaemonTask also runs 5 seconds after scheduling.
	 */
	private void startAutoDaemonTask(Timer timer,int onHour) {
		Date now = new Date();
		Date d = (Date)now.clone();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		int h = cal.get(Calendar.HOUR_OF_DAY);		
		cal.set(Calendar.HOUR_OF_DAY, onHour);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		d = cal.getTime();
		if(h>=onHour){
			DateTool dt = new DateTool();
			d = dt.nextDate(d,1);
		}
		DaemonTask abt = new DaemonTask();

		FF.log("系统将在每天的"+onHour+"时自动对系统工作流数据做优化，第一次将在"
				+FF.Get_yyyyMMdd_Date(d)+"日"+onHour+"时进行");
		timer.scheduleAtFixedRate(abt, d, 24*60*60*1000);	
		if(!hostName.equals(developHostName)){
			DaemonTask abt2 = new DaemonTask();
			timer.schedule(abt2,5000);	
		}
	}
	/**
	 * 系统自动签收，最迟到预设的天数，会自动签收完毕所有的工作和任务
	 *
	 * @param timer
	 * @param onHour
	 */
	private void startAutoReceiveTask(Timer timer,int onHour) {	
		// Same first-run rule and extra 5-second run as startAutoDaemonTask.
		Date now = new Date();
		Date d = (Date)now.clone();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		int h = cal.get(Calendar.HOUR_OF_DAY);		
		cal.set(Calendar.HOUR_OF_DAY, onHour);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		d = cal.getTime();
		if(h>=onHour){
			DateTool dt = new DateTool();
			d = dt.nextDate(d,1);
		}
		AutoReceiveTask abt = new AutoReceiveTask();
		FF.log("系统将在每天的"+onHour+"时自动对没有签收的工作做检测，如果未签收的天数超过了预设的天数，那么系统强制自动签收它，第一次将在"
				+FF.Get_yyyyMMdd_Date(d)+"日"+onHour+"时进行");
		timer.scheduleAtFixedRate(abt, d, 24*60*60*1000);	
		if(!hostName.equals(developHostName)){
			AutoReceiveTask abt2 = new AutoReceiveTask();
			timer.schedule(abt2,5000);	
		}
	}

	private void startAutoHappyBirthdayTask(Timer timer,int onHour) {	
		// Same scheduling as startAutoReceiveTask, without the log line.
		Date now = new Date();
		Date d = (Date)now.clone();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		int h = cal.get(Calendar.HOUR_OF_DAY);		
		cal.set(Calendar.HOUR_OF_DAY, onHour);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		d = cal.getTime();
		if(h>=onHour){
			DateTool dt = new DateTool();
			d = dt.nextDate(d,1);
		}
		AutoHappyBirthdayTask abt = new AutoHappyBirthdayTask();
		timer.scheduleAtFixedRate(abt, d, 24*60*60*1000);	
		if(!hostName.equals(developHostName)){
			AutoHappyBirthdayTask abt2 = new AutoHappyBirthdayTask();
			timer.schedule(abt2,5000);
		}
	}

	public static void startAutoResetTaskTask(int onHour,int onMinute) {
		// The old timer is always replaced, so calling this again reschedules the job. A setting
		// of 0:0 leaves the new timer empty.
		if(autoResetTaskTimer!=null){
			autoResetTaskTimer.cancel();
		}
		autoResetTaskTimer=new Timer(true);
		if(onHour==0&&onMinute==0){
			FF.log("禁用了每天自动复位任务调度的功能。");
			return;
		}
		FF.log("系统每天将在"+onHour+"时"+onMinute+"分自动复位任务调度。");
		Date now = new Date();
		Date d = (Date)now.clone();
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, onHour);
		cal.set(Calendar.MINUTE,onMinute);
		cal.set(Calendar.SECOND,0);
		d = cal.getTime();
		// Compared to the minute, unlike the hour-only check in the other start methods. A setting
		// of 23:30 at 23:10 runs today, but at 23:40 it runs tomorrow.
		if(d.before(now)){
			DateTool dt = new DateTool();
			d = dt.nextDate(d,1);
		}
		AutoResetTaskTask abt = new AutoResetTaskTask();

		autoResetTaskTimer.scheduleAtFixedRate(abt, d, 24*60*60*1000);
	}
	/**
	 * 重新初始化数据库连接池和相关缓存
	 */
  public void resetDBPool(){
    // Clears caches and pools, then reloads proxool.xml in its detected charset. Unlike startup,
    // it does not rewrite the H2 pool entry first, and a failure only prints a stack trace.
    BoxOneInfo.clearAll();
    DBF.clearPoolMap();
    ProxoolFacade.shutdown();
    BufferedReader in =null;
    try{
      String proxool=System_BaseInfo.iniPath+File.separator+"dbpool/proxool.xml";
      String charsetName = DataStoreFactory.charsetDetect(proxool);
      FF.log("proxool.xml 字符集是："+charsetName);
      in = new BufferedReader(new InputStreamReader(new FileInputStream(proxool), charsetName));
      JAXPConfigurator.configure(in,false);
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      try{
        in.close();
      }catch(Exception e){}
    }	
  }
	public void autoConfigH2DBPool(String dbpath){
		if(!dbpath.endsWith(File.separator)&&!dbpath.endsWith("/")){
			dbpath+="/";
		}
		DBConfig dbc  = new DBConfig();
		JSONObject config = dbc.createDefault("");
		config.put("autoconfigh2",true);
		config.put("driver_url","jdbc:h2:tcp://localhost/"+dbpath+"dalnerio;MVCC=TRUE");
		dbc.save(config);
	}
}
