/*
 * Holds the configuration of one accounting unit of the office platform, read from the wise_config
 * table and the wise ini file, plus process-wide settings kept in static fields. getInstance
 * creates an instance for each unit when first asked and keeps it in a Hashtable; Init then fills
 * it in a fixed order over one pooled connection. The logo, band, sidebar and background getters
 * read keys on demand, build HTML or paths, and cache the result per bmid in instance maps. The
 * setters write the keys back and clear or update the matching cache. Several static fields are
 * set again by every Init, so the unit initialised last decides their values.
 */
package dalnerio.mail.jstl;

import IM.util.ZDataParser;

import System.WiseScript;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.encrypt.DESPlus;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class System_BaseInfo
{
	/**
	 * Shared by every unit and set from the app root passed to Init. getUploadParentPath and
	 * GetFlowFormDefaultRootPath fall back to it, and setIniConfig and getOppenOfficePath build
	 * file paths under it.
	 */
	public static String AppRoot = "";
	public static String iniPath = ""; //wise.ini文件目录

	public static String wiseoaappsubpath = "";
	/**
	 * Rebuilt by each Init from the CONFIG mimeNeedCheck list, with each entry trimmed and blank
	 * entries dropped.
	 */
	public static ArrayList<String> mimeNeedCheck;

	/**
	 * An empty string means not yet resolved, unlike the null used by the three paths below.
	 * GetFileRoot fills it and returns the cached value once it is non-empty.
	 */
	private static String FileRoot = "";
	/**
	 * Stays null until GetFlowFormSubPath reads it. An empty configured value is still cached,
	 * because the check is for null.
	 */
	private static String FlowFormSubPath = null;
	private static String FlowFormRootPath = null;
	public static String mobileLogoHTML = null;
	public static int mobileLogoHeight = 0;
	/**
	 * Stays null until getUploadParentPath resolves it from the ini value, FileRoot or AppRoot.
	 */
	private static String UploadParentPath = null;
	public static Boolean appletUpload = false;
	/**
	 * Null means the flag has not been read yet. useNewUI() loads it from the ini file once and
	 * reuses it after that.
	 */
	public static Boolean useNewUI = null;

	public static String smsClass = "";

	/**
	 * -1 means the stored count has not been loaded. getVisitCount replaces it with the value from
	 * the config table on first use.
	 */
	public static int visitCount = -1;

	// 加解密配置项使用的密钥
	private static final String EncryptKey = "CHANGE_ME_KEY";

	/**
	 * Reads CONFIG/newUI (default false) only on the first call. Later changes to the ini file are
	 * not seen until the useNewUI field is set back to null.
	 */
	public static boolean useNewUI() {
		if(useNewUI==null){
			String iniFile = ConfigPath.getWiseINIFileName();
			INIFile ini = new INIFile(iniFile);
			boolean  b =  ini.getBooleanProperty("CONFIG", "newUI", false);
			useNewUI= new Boolean(b);
		}
		return useNewUI.booleanValue();
	}
	
	public String HomeTitle = "";// 办公平台的标题(出现在浏览器窗口标题)
	public String NewsHandleTitle = "";// 公文办公标题
	public String CarAssessUserNameList = ""; // 私车公用用车确认人员名单
	public String CarCostUserNameList = ""; // 用车费用确认人员
	public String CarCost2UserNameList = ""; // 用车费用确认人员第2人
	public static String evvobexConfig = ""; //sap JCO配置
	/**
	 * Keeps the configuration text exactly as stored, with the password still encrypted. Init
	 * splices the decrypted password into evvobexConfig instead.
	 */
	public static String evvobexConfig_encyped = ""; //sap JCO配置原文(密码为密文)

	public static String wx_appid = "";
	public static String wx_secret = "";
	public static String wx_partner = "";
	public static String wx_partner_key = "";
	public static int wx_needBindInnerUser = 1;
	public static String wx_secret_encrypt = "";
	public static String wx_domain = "";


	//企业号
	public static String qywx_cropid = "";
	public static String qywx_agentid = "";
	public static String qywx_secret = "";
	public static String qywx_secret_encrypted = "";
	public static String qywx_domain = "";
	
	
	public static int wx_access_token_timeout=7000;
	public static int qywx_access_token_timeout=7000;

	

	
	public String CarConfigUserNameList = ""; // 车辆配置人员名单
	public String DCManagerUserNameList = ""; // 调度管理人员
	public String DCInfo = "";
	public String AttendanceManagerList = ""; // 考勤管理人员
	public String FlowManagerList = ""; // 系统管理人员,用于流程的管理
	/**
	 * Start and end hour and minute for dispatch. These defaults (8:30 to 16:00) hold only until
	 * LoadDCTime overwrites them at the end of Init.
	 */
	public int dc_sh = 8;
	public int dc_sm = 30;
	public int dc_eh = 16;
	public int dc_em = 0;
	public boolean CacheHomePage = false; // 不缓存主页

	/**
	 * Cached HTML of the left blank band for each bmid. setBlankBand clears it and then refills
	 * the entry through getBlankBand.
	 */
	private HashMap LeftBlank = new HashMap();
	private HashMap RightBlank = new HashMap();

	/**
	 * Keyed by Integer bmid. getLogo fills it, and setLogo and setLogoSize clear it.
	 */
	public HashMap LogoFile = new HashMap(); // logo图片文件
	/**
	 * Unlike the other caches, this one is keyed by the string "bmid-forLogin", for example
	 * "5-true", so login and non-login markup are cached separately.
	 */
	public HashMap LogoHTML = new HashMap(); // logo最终HTML生成缓存
	public HashMap InfoBand = new HashMap(); // 提示条图片文件,Key是BleonginMenuID
	public HashMap MenuBK = new HashMap(); // 系统菜单引用的背景图片使用的文件
	public HashMap customHeadTemplateId = new HashMap(); 

	/**
	 * Cached per bmid. setHomePageBackgroundImage updates the entry directly instead of clearing
	 * the map.
	 */
	private HashMap HomePageBackgroundImage = new HashMap(); //首页背景图片
	private HashMap TailInfoBand = new HashMap(); // 提示条图片文件,Key是BleonginMenuID
	private HashMap CopyRight = new HashMap(); // 版权介绍,Key是BleonginMenuID

	public static String SysMailAddress = ""; // 系统邮件地址
	public static String SysMailAccounts = ""; // 系统邮件帐号
	public static String SysMailPassword = ""; // 系统邮件密码
	public static String SysMailSMTP = ""; // 系统邮件SMTP服务器
	public static String SysMailPOP3 = ""; // 系统邮件POP3服务器

	public String BOX_Login;
	public String BOX_TodayNews; // 今天消息
	public String BOX_HotNews; // 热点消息

	/**
	 * getShowSideBar fills both sidebar maps together from one config key, so an entry in one
	 * normally has a partner in the other.
	 */
	private HashMap SideBarOnLeft = new HashMap(); // 左侧TAB栏显示 可用于Fix边条风格系统
	private HashMap ShowSideBar = new HashMap(); // 显示左侧TAB栏,设置为0时不显示,使用整屏全版风格
	/**
	 * Filled by LoadGlobalConfig. Depending on the key, a value is either a "0"/"1" String or an
	 * Integer, so callers must cast according to how that key was stored.
	 */
	public HashMap GlobalConfig = new HashMap();

	/**
	 * Holds the IM port after FF.EncryptString, not the plain number.
	 */
	public String Port;
	public int SoundLen = 500;
	public int Unit = 1;

	public String AppSubPath;
	public int OAHeadHeight = 68;
	public String OAHeadCSS = "";
	public int OAHeadLogoWidth = 240;
	public String OAHeadItemCSS = "";
	public String OAHeadBackground = "";
	public String OAHeadInfo = "";
	public int MaxFileSize = 10; // 系统设置
	/**
	 * Row count of oa_unit, read in Init.
	 */
	public int UnitCount = 1; // Unit的数量

	private System_BaseInfo()
	{
	}

	/**
	 * Holds one System_BaseInfo per accounting unit, keyed by Integer unit number. Entries are
	 * added here and never removed.
	 */
	private static Hashtable Unit2BaseInfo = new Hashtable();

	/**
	 * Creates and registers a new instance for the unit, then runs Init with the request's context
	 * path (empty when request is null) and the real path from FF.GetAppRootRealPath. The instance
	 * is put in the map before Init runs, so the entry exists even if loading stops partway.
	 */
	public static System_BaseInfo newInstance(int unit, HttpServletRequest request)
	{
		System_BaseInfo info = new System_BaseInfo();
		Unit2BaseInfo.put(new Integer(unit), info);
		String subPath = request == null ? "" : request.getContextPath();
		String appRoot = FF.GetAppRootRealPath(request);
		info.Init(unit, appRoot, subPath, request);
		return info;
	}

	/**
	 * Same as the public variant, but the caller supplies the paths and there is no request, so
	 * LoadSystemSubjectBoxHTML and LoadDCTime get a null request.
	 */
	private static System_BaseInfo newInstance(int unit, String subPath, String appRoot)
	{
		System_BaseInfo info = new System_BaseInfo();
		Unit2BaseInfo.put(new Integer(unit), info);
		info.Init(unit, appRoot, subPath, null);
		return info;
	}

	/**
	 * A positive "unit" request parameter switches the logged-in user to that unit before the
	 * lookup, so the choice is kept on the User object. A missing parameter or 0 keeps the user's
	 * current unit.
	 */
	public static System_BaseInfo getInstance(HttpServletRequest request) {
		User user = User.getUserFromRequest(request);
		int UNIT = FF.GetIntFromRequest(request, "unit", 0);
		if (UNIT > 0) {
			user.setUnit(UNIT);
		}
		return getInstance(user.getUnit(), request);
	}

	/**
	 * On every call with a request, stores the context path in the session, with "/" mapped to "".
	 * It then returns the cached instance for the unit, or creates one.
	 */
	public static System_BaseInfo getInstance(int unit, HttpServletRequest request) {
		if (request != null) {
			String appsubpath = request.getContextPath();
			if (appsubpath.equals("/"))
				appsubpath = "";
			request.getSession().setAttribute("wiseoaappsubpath", appsubpath);
		}
		// 多核算单位
		Integer key = new Integer(unit);

		if (Unit2BaseInfo.containsKey(key))
			return (System_BaseInfo) Unit2BaseInfo.get(key);
		else
			return newInstance(unit, request);
	}

	/**
	 * Lookup only: returns null when no instance has been created for the unit yet, so callers
	 * without a request depend on an earlier request-based getInstance.
	 */
	public static System_BaseInfo getInstance(int unit) {
		Integer key = new Integer(unit);
		if (Unit2BaseInfo.containsKey(key))
			return (System_BaseInfo) Unit2BaseInfo.get(key);
		else
			return null;
	}

	/**
	 * Loads the unit's settings in a fixed order over one pooled connection, which finally
	 * releases. LoadDCTime runs afterwards with its own connection. An exception stops loading at
	 * that step, and later fields keep their earlier values.
	 */
	private void Init(int unitNo, String appRoot, String subPath, HttpServletRequest req)
	{
		// The static AppRoot gets the value exactly as passed. The trailing-separator trimming
		// below changes only the local copy.
		AppRoot = appRoot;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		if (appRoot.endsWith("\\"))
			appRoot = appRoot.substring(0, appRoot.length() - 1);
		if (appRoot.endsWith("/"))
			appRoot = appRoot.substring(0, appRoot.length() - 1);
		try
		{
			con = dbf.getConnection();
			// 读配置文件
			String iniFile = ConfigPath.getWiseINIFileName();
			INIFile ini = new INIFile(iniFile);

			Unit = unitNo;
			// Builds the key prefix for per-unit settings. Unit 3 gives "3\", so keys read as
			// "3\oa\hometitle"; unit 0 uses the bare "oa\hometitle". Every accessor below uses the
			// same prefix rule.
			String unit = String.valueOf(Unit) + "\\";
			if (Unit == 0)
				unit = "";
			// 读配置表
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select count(*) from oa_unit");
			ds.retrieve();
			UnitCount = ds.getInt(0, 0);

			HomeTitle = WiseScript.GetScript(con, "wise_config", unit + "oa\\hometitle");// 办公平台的标题
			NewsHandleTitle = WiseScript.GetScript(con, "wise_config", unit + "oa\\newshandletitle");// 公文办公标题
			defaultDesktop = WiseScript.GetScript(con, "wise_config", unit + "oa\\defaultDesktop");// 默认桌面

			// The flag is true only when the stored text is exactly "true". The next line turns it
			// off again when the frequency parses to 0.
			onlineCheckNeeded = WiseScript.GetScript(con, "wise_config", unit + "oa\\onlineCheckNeeded").equals("true");//是否需要定期检查在线人员
			onlineCheckFrequence = FF.String2Int( WiseScript.GetScript(con, "wise_config", unit + "oa\\onlineCheckFrequence"));//检查频率
			if(onlineCheckFrequence==0)onlineCheckNeeded=false;
			
			// FileRoot must be resolved before the calls that follow, because they replace a
			// "{fileroot}" ini value with it.
			FileRoot = GetFileRoot();
			FlowFormRootPath = GetFlowFormDefaultRootPath();
			FlowFormSubPath = GetFlowFormSubPath();
			UploadParentPath = getUploadParentPath();
			int port = (int) ini.getLongProperty("IM", "port", 4900);
			// Example: " jsp, ,html" splits into three parts and yields the list [jsp, html].
			String[] t = ini.getStringProperty("CONFIG", "mimeNeedCheck", "jsp,htm,html").split(",");
			mimeNeedCheck = new java.util.ArrayList();
			for (int i = 0; i < t.length; i++) {
				if (!t[i].trim().equals(""))
					mimeNeedCheck.add(t[i].trim());

			}

			// The port number goes through FF.EncryptString with a fixed alphabet key before it is
			// kept in Port.
			Port = FF.EncryptString(String.valueOf(port), "abcdefghijklmnopqrstuvwxyz");
			SoundLen = (int) ini.getLongProperty("IM", "beepdelay", 400);// 提示音效时长
			MaxFileSize = (int) ini.getLongProperty("CONFIG", "maxfilesize", 10);
			OAHeadHeight = (int) ini.getLongProperty("CONFIG", "headerheight", 68);
			OAHeadCSS = ini.getStringProperty("CONFIG", "OAHeadCSS", "");
			OAHeadLogoWidth = (int) ini.getLongProperty("CONFIG", "headerlogowidth", 240);
			OAHeadItemCSS = ini.getStringProperty("CONFIG", "OAHeadItemCSS", "");
			OAHeadInfo = ini.getStringProperty("CONFIG", "headinfo", "");
			ddlbCached = ini.getBooleanProperty("cache", "ddlb", true);
			smsClass = ini.getStringProperty("CONFIG", "smsclass", "IM.smsprovider.SMSDefault");			

			// Each later match overrides the earlier ones. The order of preference is upload gif,
			// then upload png, then upload jpg, then the jpg in the app's image folder.
			if (FF.fileExists(AppRoot + "/image/dalnerio_header.jpg"))
				OAHeadBackground = "image/dalnerio_header.jpg";
			if (FF.fileExists(ConfigPath.getUploadPath() + "/dalnerio_header.jpg"))
				OAHeadBackground = "upload/dalnerio_header.jpg";
			if (FF.fileExists(ConfigPath.getUploadPath() + "/dalnerio_header.png"))
				OAHeadBackground = "upload/dalnerio_header.png";
			if (FF.fileExists(ConfigPath.getUploadPath() + "/dalnerio_header.gif"))
				OAHeadBackground = "upload/dalnerio_header.gif";

			// Turns the context path into either "" or a path with one leading slash and no
			// trailing one. "/oa/" becomes "oa" and then "/oa"; "/" becomes "" and stays "". Only
			// one separator is removed at each end.
			AppSubPath = subPath;
			if (AppSubPath.endsWith("\\"))
				AppSubPath = AppSubPath.substring(0, AppSubPath.length() - 1);
			if (AppSubPath.endsWith("/"))
				AppSubPath = AppSubPath.substring(0, AppSubPath.length() - 1);
			if (AppSubPath.startsWith("\\"))
				AppSubPath = AppSubPath.substring(1, AppSubPath.length());
			if (AppSubPath.startsWith("/"))
				AppSubPath = AppSubPath.substring(1, AppSubPath.length());

			if (!AppSubPath.equals(""))
				AppSubPath = "/" + AppSubPath;

			if (AppSubPath.equals("/"))
				AppSubPath = "";
			// The mail settings are static and load only while SysMailAddress is still empty. The
			// first unit to initialise therefore fills them for all units, and their keys carry no
			// unit prefix.
			if (SysMailAddress.equals(""))
			{
				// 默认邮件帐号只能从配置表获取
				SysMailAddress = WiseScript.GetScript(con, "wise_config", "oa\\SysMailAddress");
				SysMailAccounts = WiseScript.GetScript(con, "wise_config", "oa\\SysMailAccounts");
				SysMailPassword = WiseScript.GetScript(con, "wise_config", "oa\\SysMailPassword");
				SysMailSMTP = WiseScript.GetScript(con, "wise_config", "oa\\SysMailSMTP");
				SysMailPOP3 = WiseScript.GetScript(con, "wise_config", "oa\\SysMailPOP3");

				// 未配置时使用默认值
				if (SysMailAddress.equals(""))
				{
					// When the address key is empty, all five values are replaced together with
					// built-in defaults, even if the other keys were set.
					SysMailAddress = "XXXX@163.com";
					SysMailAccounts = "XXXX";
					SysMailPassword = "XXXX";
					SysMailSMTP = "SMTP.163.COM";
					SysMailPOP3 = "POP.163.COM";
				}
			}

			//读取全局配置项
			String gs = WiseScript.GetScript(con, "wise_config", unit + "oa\\GlobalConfig");
			// LoadGlobalConfig parses this text into the GlobalConfig map and also passes the
			// flowsms flag to User.
			LoadGlobalConfig(gs);
			// WiseConfig中读车辆管理人员名单
			this.CarAssessUserNameList = " " + WiseScript.GetScript(con, "wise_config", unit + "oa\\carassessuserlist") + " ";
			this.CarCostUserNameList = " " + WiseScript.GetScript(con, "wise_config", unit + "oa\\carcostuserlist") + " ";
			this.CarCost2UserNameList = " " + WiseScript.GetScript(con, "wise_config", unit + "oa\\carcost2userlist") + " ";
			this.CarConfigUserNameList = " "
					+ WiseScript.GetScript(con, "wise_config", unit + "oa\\carconfiguserlist") + " ";
			this.AttendanceManagerList = " "
					+ WiseScript.GetScript(con, "wise_config", unit + "oa\\attendancemanagerlist") + " ";
			this.FlowManagerList = " "
			+ WiseScript.GetScript(con, "wise_config", unit + "oa\\flowmanagerlist") + " ";

			this.DCManagerUserNameList = " " + WiseScript.GetScript(con, "wise_config", unit + "oa\\dcuserlist") + " ";
			this.DCInfo = " " + WiseScript.GetScript(con, "wise_config", unit + "oa\\dcinfo");
			

			//SAP JCO配置
			evvobexConfig = WiseScript.GetScript(con, "wise_config", "oa\\sapjco");
			// When nothing is stored, a template of jco.client and jco.destination entries with an
			// empty passwd is used instead. initWX and initQYWX are called from within this
			// branch.
			if (evvobexConfig.equals("")) {
				evvobexConfig = "#客户端编号\njco.client.client=800\n"
						+ "#用户名\njco.client.user=用户名\n"
						+ "#密码,不要在此输入密码，而是点击生成密码密文\njco.client.passwd=\n"
						+ "#语言\njco.client.lang=EN\n#IP\njco.client.ashost=192.168.0.248\n"
						+ "#系统编号\njco.client.sysnr=00\n"
						+ "#最大空闲连接数\njco.destination.pool_capacity=1000\n"
						+ "#超时\njco.destination.max_get_client_time=100\n"
						+ "#最大活动连接数\njco.destination.peak_limit=1000\n";
				initWX();
				initQYWX();//企业号 
			}
			evvobexConfig_encyped = evvobexConfig;
			// Finds the passwd value: the '=' after "passwd", then the end of that line (CRLF,
			// else LF, else end of text). For "jco.client.passwd=abc\njco.client.lang=EN" the
			// slice is "abc". It is decrypted with EncryptKey and put back between the '=' and the
			// newline. An empty value is left as it is.
			int p1 = evvobexConfig.indexOf("passwd");
			p1 = evvobexConfig.indexOf("=",p1);
			int p2 = evvobexConfig.indexOf("\r\n",p1);			
			if (p2 < 0) p2 = evvobexConfig.indexOf("\n", p1);
			if (p2 < 0) p2 = evvobexConfig.length();
			String pwd = evvobexConfig.substring(p1+1,p2).trim();
			if(!pwd.equals("")){
				pwd = FF.DecryptString(pwd, EncryptKey);
				evvobexConfig = evvobexConfig.substring(0,p1+1)+pwd+evvobexConfig.substring(p2);
			}
			
			// Builds the box HTML with the same open connection and the unit number set above.
			this.LoadSystemSubjectBoxHTML(req, con, this.Unit);

			// Encoding.init runs only when every earlier step succeeded, because an exception
			// skips straight past it.
			Encoding.init();

		} catch (Exception e)
		{
		} finally
		{
			dbf.ReleaseConnection(con);
		}
		// Runs after the finally block, so dispatch times load even when the loading above failed.
		LoadDCTime(req);
	}

	/**
	 * Loads the static wx_* settings from config keys without a unit prefix, shared by all units.
	 * The stored secret is decrypted with EncryptKey, while wx_secret_encrypt keeps the stored
	 * form. A blank wx_needBindInnerUser becomes 1.
	 */
	public static void initWX() {
		String iniFile = ConfigPath.getWiseINIFileName();
		INIFile ini = new INIFile(iniFile);
		
			// The token timeout comes from the ini section "weixin", default 7000.
			wx_access_token_timeout=ini.getIntProperty("weixin", "access_token_timeout", 7000); 

			DBF dbf = DBF.getInstance();
			Connection con = null;
			try {
				con = dbf.getConnection();
				wx_appid = WiseScript.GetScript(con, "wise_config", "oa\\wx_appid");
				wx_secret_encrypt = WiseScript.GetScript(con, "wise_config", "oa\\wx_secret");
				wx_secret = FF.DecryptString(wx_secret_encrypt, EncryptKey);
				wx_domain = WiseScript.GetScript(con, "wise_config", "oa\\wx_domain");
				wx_partner = WiseScript.GetScript(con, "wise_config", "oa\\wx_partner");
				wx_partner_key = WiseScript.GetScript(con, "wise_config", "oa\\wx_partner_key");
				String t = WiseScript.GetScript(con, "wise_config", "oa\\wx_needBindInnerUser");
				if(t.equals(""))t="1";//默认为1
				wx_needBindInnerUser = FF.String2Int(t);
				
			} catch (Exception e) {

			} finally {
				dbf.ReleaseConnection(con);
			}
	}
	
	
	/**
	 * Loads the static qywx_* settings from keys without a unit prefix. The secret is decrypted
	 * only when a non-empty value is stored; otherwise qywx_secret keeps its earlier value.
	 */
	public static void initQYWX() {
		String iniFile = ConfigPath.getWiseINIFileName();
		INIFile ini = new INIFile(iniFile);
		
			wx_access_token_timeout=ini.getIntProperty("weixin", "access_token_timeout", 7000); 

			DBF dbf = DBF.getInstance();
			Connection con = null;
			try {
				con = dbf.getConnection();

				qywx_cropid = WiseScript.GetScript(con, "wise_config", "oa\\qywx_cropid");
				qywx_agentid = WiseScript.GetScript(con, "wise_config", "oa\\qywx_agentid");
				qywx_secret_encrypted = WiseScript.GetScript(con, "wise_config", "oa\\qywx_secret");
				if(!qywx_secret_encrypted.equals(""))qywx_secret = FF.DecryptString(qywx_secret_encrypted, EncryptKey);
				qywx_domain = WiseScript.GetScript(con, "wise_config", "oa\\qywx_domain");
					
			} catch (Exception e) {

			} finally {
				dbf.ReleaseConnection(con);
			}
	}	
	/**
	 * Reads the four dispatch time parts from "oa\dctime\sh", "sm", "eh" and "em" under the unit
	 * prefix, each parsed with FF.String2Int. The request argument is not used.
	 */
	public void LoadDCTime(HttpServletRequest request)
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String unit = String.valueOf(Unit) + "\\";
		if (Unit == 0)
			unit = "";
		try
		{
			con = dbf.getConnection();
			dc_sh = FF.String2Int(WiseScript.GetScript(con, "wise_config", unit + "oa\\dctime\\sh"));
			dc_sm = FF.String2Int(WiseScript.GetScript(con, "wise_config", unit + "oa\\dctime\\sm"));
			dc_eh = FF.String2Int(WiseScript.GetScript(con, "wise_config", unit + "oa\\dctime\\eh"));
			dc_em = FF.String2Int(WiseScript.GetScript(con, "wise_config", unit + "oa\\dctime\\em"));
		} catch (Exception e)
		{
		} finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Compares this instance's "flowsms" entry, which LoadGlobalConfig stores as a String
	 * defaulting to "1". The unit argument is not consulted.
	 */
	public boolean isSystemCanSendFlowSMS(int unit) {
		return this.GlobalConfig.get("flowsms").equals("1");

	}

	/**
	 * Returns the name column only when exactly one oa_unit row has that id. Zero or several rows
	 * give the fixed invalid-unit message.
	 */
	public static String getUnitName(Connection con, int unit) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_unit  where id=" + unit);
		ds.retrieve();
		if (ds.getRowCount() == 1) {

			return ds.getString(0, "name");
			
		} else {

			return "不是合法的核算单位";
		}
	}

	/**
	 * Borrows a pooled connection. Any failure also returns the invalid-unit message.
	 */
	public static String getUnitName(int unit) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			return getUnitName(con, unit);
		} catch (Exception e) {
			return "不是合法的核算单位";
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public String getCurrentUnitName() {
		return getUnitName(this.Unit);

	}

	/**
	 * Overrides the cached visibility for the bmid without touching the config table or
	 * SideBarOnLeft.
	 */
	public void setShowSideBar(int bmid, boolean v)
	{
		this.ShowSideBar.put(new Integer(bmid), new Boolean(v));
	}

	/**
	 * Reads "oa\sidebaronwhere" under the unit prefix with the bmid appended (nothing for bmid 0);
	 * for unit 2 and bmid 7 the key is "2\oa\sidebaronwhere7". "none" hides the sidebar and marks
	 * it not-left. "right" shows it on the right. Any other value, including empty, shows it on
	 * the left. An exception returns true and caches nothing.
	 */
	public boolean getShowSideBar(int bmid)
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			// 判断对应的 bmid是否包含在ShowSideBar中，有就直接返回
			if (this.ShowSideBar.containsKey(new Integer(bmid)))
				return ((Boolean) this.ShowSideBar.get(new Integer(bmid))).booleanValue();
			con = dbf.getConnection();
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String leftbar = WiseScript.GetScript(con, "wise_config", unit + "oa\\sidebaronwhere" + bm);
			if (leftbar.equals("none")) { // 不显示
				this.ShowSideBar.put(new Integer(bmid), new Boolean(false));
				this.SideBarOnLeft.put(new Integer(bmid), new Boolean(false));
			} else {
				this.ShowSideBar.put(new Integer(bmid), new Boolean(true));
				this.SideBarOnLeft.put(new Integer(bmid), new Boolean((leftbar.equals("right")) ? false : true));
				// 黙认放置于左侧,只有当配置表中leftbar="right"时,才放置于右侧

			}
			return ((Boolean) this.ShowSideBar.get(new Integer(bmid))).booleanValue();
		} catch (Exception e)
		{
			return true;// 默认true
		} finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public void setSideBarOnLeft(int bmid, boolean v)
	{
		this.SideBarOnLeft.put(new Integer(bmid), new Boolean(v));
	}

	/**
	 * Loads through getShowSideBar when nothing is cached, because that method fills SideBarOnLeft
	 * as a side effect.
	 */
	public boolean getSideBarOnLeft(int bmid)
	{
		// 未缓存时先通过getShowSideBar加载
		if (!this.SideBarOnLeft.containsKey(new Integer(bmid)))
			this.getShowSideBar(bmid);
		return ((Boolean) this.SideBarOnLeft.get(new Integer(bmid))).booleanValue();
	}

	/**
	 * Read by each Init from the ini entry cache/ddlb, default true.
	 */
	public static boolean ddlbCached = true; // ddlb下拉选项也进行缓存

	/**
	 * Stores every known key from the parsed text, using its default when the key is absent. A
	 * String default stores a string and an Integer wrapper stores a number. After the login-mode
	 * keys are stored, at least one login mode is made active, and the flowsms flag is also handed
	 * to User for this unit.
	 */
	public void LoadGlobalConfig(String gs)
	{
		ZDataParser zdp = new ZDataParser(gs);
		this.GlobalConfig.put("registnewuser", zdp.get("registnewuser", "1"));
		this.GlobalConfig.put("newusermustassess", zdp.get("newusermustassess", "1"));
		this.GlobalConfig.put("mail", zdp.get("mail", "1"));
		this.GlobalConfig.put("usetruename", zdp.get("usetruename", "0"));
		this.GlobalConfig.put("canchangepwd", zdp.get("canchangepwd", "1"));
		this.GlobalConfig.put("pwdnumalpha", zdp.get("pwdnumalpha", "0"));
		this.GlobalConfig.put("loginneedvalidatecode", zdp.get("loginneedvalidatecode", "0"));
		this.GlobalConfig.put("logintooa", zdp.get("logintooa", "1"));
		this.GlobalConfig.put("news", zdp.get("news", "1"));
		this.GlobalConfig.put("attendance", zdp.get("attendance", "1"));
		this.GlobalConfig.put("schedule", zdp.get("schedule", "1"));
		this.GlobalConfig.put("logistics", zdp.get("logistics", "1"));

		this.GlobalConfig.put("report", zdp.get("report", "1"));
		this.GlobalConfig.put("workflow", zdp.get("workflow", "1"));
		this.GlobalConfig.put("imautostart", zdp.get("imautostart", "1"));
		this.GlobalConfig.put("flowsms", zdp.get("flowsms", "1"));//是否启用发送流程短信
		this.GlobalConfig.put("wiseimsms", zdp.get("wiseimsms", "1"));
		this.GlobalConfig.put("onlyhomepage", zdp.get("onlyhomepage", "0"));
		this.GlobalConfig.put("autocheckjre", zdp.get("autocheckjre", "1"));
		this.GlobalConfig.put("forceopenworkbook", zdp.get("forceopenworkbook", "0"));
		this.GlobalConfig.put("newssearchlimit", zdp.get("newssearchlimit", "0"));
		this.GlobalConfig.put("todayandhotnewsviewlimit", zdp.get("todayandhotnewsviewlimit", "0"));
		this.GlobalConfig.put("openforlogineduser", zdp.get("openforlogineduser", "1")); //允许上传文档对登陆用户开放查看权限
		this.GlobalConfig.put("autosaveinnermail", new Integer(zdp.get("autosaveinnermail", 0))); //内部邮件黙认不存草稿
		this.GlobalConfig.put("autosavenews", new Integer(zdp.get("autosavenews", 0))); //公文未复核也可上传文档
		this.GlobalConfig.put("autosavekno", new Integer(zdp.get("autosavekno", 0))); //知识库未复核也可上传文档
		this.GlobalConfig.put("usernameautocomplete", new Integer(zdp.get("usernameautocomplete", 1)));
		this.GlobalConfig.put("innermailattachmentsavetodb", new Integer(zdp.get("innermailattachmentsavetodb", 0))); //内部邮件附件存入数据库
		this.GlobalConfig.put("attachmentinnewtab", new Integer(zdp.get("attachmentinnewtab", 0))); //附件黙认在新窗口打开
		this.GlobalConfig.put("sendbackmsgwhenfirstviewwork", new Integer(zdp.get("sendbackmsgwhenfirstviewwork", 0)));
		this.GlobalConfig.put("showmyworkatnormal", new Integer(zdp.get("showmyworkatnormal", 0))); //黙认普通用户界面显示我的事务区
		this.GlobalConfig.put("exportreporttoexcelenabled", new Integer(zdp.get("exportreporttoexcelenabled", 1)));
		this.GlobalConfig.put("pdfdownloadaddstamp", new Integer(zdp.get("pdfdownloadaddstamp", 1))); //pdf下载时添加水印盖章
		this.GlobalConfig.put("infirststepcandeletework", new Integer(zdp.get("infirststepcandeletework", 0))); //发起节点可删除当前流程
		this.GlobalConfig.put("workcannotdeleteforbill", new Integer(zdp.get("workcannotdeleteforbill", 0))); //后续节点存在过表单时就不能删除工作
		this.GlobalConfig.put("igonreneeddays", new Integer(zdp.get("igonreneeddays", 0))); //流程忽略算天数选项
		this.GlobalConfig.put("loginMode_normal", new Integer(zdp.get("loginMode_normal", 1))); //登录模式普通登录
		this.GlobalConfig.put("loginMode_smartcard", new Integer(zdp.get("loginMode_smartcard", 0))); //登录模式普通智能卡
		this.GlobalConfig.put("loginMode_sms", new Integer(zdp.get("loginMode_sms", 0))); //登录模式短信登录
		this.GlobalConfig.put("tabmain", new Integer(zdp.get("tabmain", 0)));
		this.GlobalConfig.put("showmenu", new Integer(zdp.get("showmenu", 0)));
		this.GlobalConfig.put("fullscreen", new Integer(zdp.get("fullscreen", 0)));
		this.GlobalConfig.put("confirmbeforesubmit", new Integer(zdp.get("confirmbeforesubmit", 1)));
		this.GlobalConfig.put("metrostyle", new Integer(zdp.get("metrostyle", 0)));
		this.GlobalConfig.put("autoclearlog", new Integer(zdp.get("autoclearlog", 7)));
		this.GlobalConfig.put("worklogrightmode", new Integer(zdp.get("worklogrightmode", 1)));
		this.GlobalConfig.put("websphere_j_security_check", new Integer(zdp.get("websphere_j_security_check", 0)));
		this.GlobalConfig.put("showmysetting", new Integer(zdp.get("showmysetting", 1)));
		this.GlobalConfig.put("morebackup", new Integer(zdp.get("morebackup", 0)));
		this.GlobalConfig.put("scripteditwithhtml", new Integer(zdp.get("scripteditwithhtml", 0)));
		this.GlobalConfig.put("usenewnewseditor", new Integer(zdp.get("usenewnewseditor", 1)));
		this.GlobalConfig.put("websphere_domain", zdp.get("websphere_domain", ""));
		this.GlobalConfig.put("headstyle", zdp.get("headstyle", "white"));
		this.GlobalConfig.put("idlebacktohome", zdp.get("idlebacktohome", 0));
		this.GlobalConfig.put("worklogdays", zdp.get("worklogdays", 5));
		this.GlobalConfig.put("worklogdays2", zdp.get("worklogdays2", 2));
		this.GlobalConfig.put("worklogadmin", zdp.get("worklogadmin", ""));
		this.GlobalConfig.put("ueditorwidthfornews", zdp.get("ueditorwidthfornews", "100%"));
		this.GlobalConfig.put("sharenewsapplist", zdp.get("sharenewsapplist", "")); //	日志共享应用对象	
		this.GlobalConfig.put("sysmenu_syswiseim", new Integer(zdp.get("sysmenu_syswiseim", 1)));
		this.GlobalConfig.put("sysmenu_sms", new Integer(zdp.get("sysmenu_sms", 1))); //	短信
		this.GlobalConfig.put("sysmenu_smstask", new Integer(zdp.get("sysmenu_smstask", 1))); //	短信
		this.GlobalConfig.put("sysmenu_kq", new Integer(zdp.get("sysmenu_kq", 1))); //	系统管理->考勤管理
		this.GlobalConfig.put("sysmenu_rzrc", new Integer(zdp.get("sysmenu_rzrc", 1))); //	系统管理->人事管理
		this.GlobalConfig.put("sysmenu_workflow", new Integer(zdp.get("sysmenu_workflow", 1))); //	系统管理->流程管理
		this.GlobalConfig.put("sysmenu_commonreport", new Integer(zdp.get("sysmenu_commonreport", 1))); //	系统管理->通用报表
		this.GlobalConfig.put("sysmenu_treecode", new Integer(zdp.get("sysmenu_treecode", 1))); //	系统管理->树型码表
		this.GlobalConfig.put("sysmenu_bill", new Integer(zdp.get("sysmenu_bill", 1))); //	系统管理->表单管理
		this.GlobalConfig.put("sysmenu_mapshow", new Integer(zdp.get("sysmenu_mapshow", 1))); //	系统管理->地图展示
		this.GlobalConfig.put("sysmenu_systemformtemplate", new Integer(zdp.get("sysmenu_systemformtemplate", 1))); //	系统管理->系统模板
		this.GlobalConfig.put("sysmenu_hq", new Integer(zdp.get("sysmenu_hq", 1))); //	系统管理->旗帜
		this.GlobalConfig.put("sysmenu_task", new Integer(zdp.get("sysmenu_task", 1))); //	系统管理->定时任务
		this.GlobalConfig.put("sysmenu_systemdoctemplate", new Integer(zdp.get("sysmenu_systemdoctemplate", 1))); //	系统管理->模板管理
		this.GlobalConfig.put("sysmenu_homepage", new Integer(zdp.get("sysmenu_homepage", 1))); //	系统管理->首页定制
		this.GlobalConfig.put("sysmenu_newsreport", new Integer(zdp.get("sysmenu_newsreport", 1))); //	系统管理->公文分析统计
		this.GlobalConfig.put("sysmenu_moretabproperty", new Integer(zdp.get("sysmenu_moretabproperty", 1))); //	系统管理->更多TAB属性
		this.GlobalConfig.put("newseditneedrecheck", new Integer(zdp.get("newseditneedrecheck", 0))); //	公文复核
		this.GlobalConfig.put("innermailpermitdeleteall", new Integer(zdp.get("innermailpermitdeleteall", 1))); //	内部邮件允许所有人删除		
		this.GlobalConfig.put("flatrole", new Integer(zdp.get("flatrole", 1))); //	平面显示角色管理		
		this.GlobalConfig.put("sso_login", new Integer(zdp.get("sso_login", 1))); //	p3 sso登陆		
		this.GlobalConfig.put("sso_login_config", zdp.get("sso_login_config", "")); //	p3 sso登陆配置			
		this.GlobalConfig.put("forceautoreceive", new Integer(zdp.get("forceautoreceive", 1))); //	签收后自动接收		
		// Example: with normal, smartcard and SMS login all 0, loginMode_normal is rewritten to 1.
		// With sms=1 and the others 0, nothing changes.
		if(FF.getIntFromMap(this.GlobalConfig, "loginMode_normal", 1)==0&&FF.getIntFromMap(this.GlobalConfig, "loginMode_smartcard", 0)==0&&FF.getIntFromMap(this.GlobalConfig, "loginMode_sms", 0)==0){
			this.GlobalConfig.put("loginMode_normal",new Integer(1));//如果均未选，就选中普通登录方式
		}

		this.GlobalConfig.put("workcanunover", new Integer(zdp.get("workcanunover", 1))); //	待阅 的情形发生时，可否从应用对象管理中取消签收，取消后原签收待阅 记录被删除，并返回提示		

		this.GlobalConfig.put("pushserver", new Integer(zdp.get("pushserver", 1))); //	推送		



		// The two top app credentials are stored encrypted and decrypted with DESPlus. An
		// exception from either decrypt skips the remaining puts in this block, so the later keys
		// here may be missing from the map.
		try{
			DESPlus des=new DESPlus("CHANGE_ME_DES_KEY");
			this.GlobalConfig.put("topappkey", des.decrypt( zdp.get("topappkey", "")  )); //	topappkey		
			this.GlobalConfig.put("topappsecret", des.decrypt(zdp.get("topappsecret", ""))); //	topappsecret		
			this.GlobalConfig.put("topappserverurl", zdp.get("topappserverurl", "")); //	topappserverurl		
			this.GlobalConfig.put("topappsession", zdp.get("topappsession", "")); //	topappsession
		}catch(Exception e){}
		
		
		// Uses the raw parsed value rather than the map entry, so User gets true only for the
		// exact text "1".
		User.setSystemCanSendFlowSMS(this.Unit, zdp.get("flowsms", "1").equals("1"));		

		
		this.GlobalConfig.put("bi", zdp.get("bi", "1")); //	bi		
	}

	/**
	 * Builds three HTML boxes with NewsUtil.GetBox from box ids stored under the unit prefix. An
	 * empty hot-news id is passed as "-1".
	 */
	public void LoadSystemSubjectBoxHTML(HttpServletRequest req, Connection con, int Unit)
	{
		String unit = String.valueOf(Unit) + "\\";
		if (Unit == 0)
			unit = "";

		this.BOX_Login = NewsUtil.GetBox(req, con, WiseScript.GetScript(con, "wise_config", unit + "oa\\box-login"),
				false, Unit);
		this.BOX_TodayNews = NewsUtil.GetBox(req, con, WiseScript.GetScript(con, "wise_config", unit
				+ "oa\\box-todaynews"), false, Unit);
		String s = WiseScript.GetScript(con, "wise_config", unit + "oa\\box-hotnews");
		if(s.equals("")) s = "-1";
		this.BOX_HotNews = NewsUtil.GetBox(req, con, s, false, Unit);
	}

	/**
	 * Returns the stored file name for the bmid without any path prefix, and caches it. On an
	 * exception the empty string is returned and nothing is cached.
	 */
	public String getHomePageBackgroundImage(int bmid) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try {
			// 判断缓存中是否已有对应的 bmid，有就直接返回
			if (this.HomePageBackgroundImage.containsKey(new Integer(bmid)))
				return ((String) this.HomePageBackgroundImage.get(new Integer(bmid)));
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			ret = WiseScript.GetScript(con, "wise_config", unit + "oa\\HomePageBackgroundImage" + bm);
			this.HomePageBackgroundImage.put(new Integer(bmid), ret);
			return ret;
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String getCopyRight(int bmid) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "<IMG src='" + this.AppSubPath + "/image/wisesoft.gif' width='16' height='16' align='absmiddle'>&nbsp;Copyright  . All Rights Reserved.  <br>【版权所有 】<br>";
		try {
			// 判断缓存中是否已有对应的 bmid，有就直接返回
			if (this.CopyRight.containsKey(new Integer(bmid)))
				return ((String) this.CopyRight.get(new Integer(bmid)));
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			String s2 = WiseScript.GetScript(con, "wise_config", unit + "oa\\copyright" + bm);
			if (!s2.equals(""))
				ret = s2;
			this.CopyRight.put(new Integer(bmid), ret);
			return ret;
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Writes the text and puts it straight into the cache, so the next getCopyRight returns it
	 * without reading the database. This holds even for an empty string, which getCopyRight would
	 * otherwise replace with the default.
	 */
	public void setCopyRight(Connection con, String s, int bmid) {
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript.SetScript(con, "wise_config", unit + "oa\\copyright" + bm, s);
		this.CopyRight.put(new Integer(bmid), s);
	}

	//获取知识库根目录
	public static String GetFileRoot()
	{
		// The root is cached only when non-empty, so an unresolved root causes a fresh ini read on
		// every call.
		if (!FileRoot.equals(""))
			return FileRoot;
		
		String iniFile = ConfigPath.getWiseINIFileName();
		INIFile ini = new INIFile(iniFile);
		String root = ini.getStringProperty("CONFIG", "fileroot", "");
		
		// With no ini value, D:\DalneRioFileRoot is used when a D: drive exists, otherwise
		// C:\DalneRioFileRoot when C: exists. The C check runs only if the root is still blank, so
		// D wins. One trailing separator is then removed.
		if (root.trim().equals("") && FF.fileExists("D:\\")) {
			root = "D:\\DalneRioFileRoot";
		}
		if (root.trim().equals("") && FF.fileExists("C:\\")) {
			root = "C:\\DalneRioFileRoot";
		}

		if (root.endsWith("/") || root.endsWith("\\")) {
			root = root.substring(0, root.length() - 1);
		}
		
		FileRoot = root;
		FF.log("知识库根目录是：" + FileRoot);
		return FileRoot;
	}

	/**
	 * Puts "flowform" directly in front of the configured subpath: "/a" gives "flowform/a" and an
	 * empty value gives "flowform".
	 */
	public static String GetFlowFormContextPath() {
		return "flowform" + GetFlowFormSubPath();
	}

	/**
	 * Reads the trimmed CONFIG/flowformpath value once and logs it.
	 */
	public static String GetFlowFormSubPath() {
		if (FlowFormSubPath != null) {
			return FlowFormSubPath;
		}

		String iniFile = ConfigPath.getWiseINIFileName();
		INIFile ini = new INIFile(iniFile);

		String path = ini.getStringProperty("CONFIG", "flowformpath", "")
				.trim();

		FF.log("模板目录重定向设置为：" + path);

		FlowFormSubPath = path;
		return FlowFormSubPath;

	}

	/**
	 * Resolves the parent of the upload folder. It takes the trimmed CONFIG uploadparentpath,
	 * replaces the token "{fileroot}" with FileRoot, falls back to AppRoot when blank, and removes
	 * one trailing separator. The result is cached, so a value computed before AppRoot or FileRoot
	 * were set is the one kept.
	 */
	public static String getUploadParentPath() {
		if (UploadParentPath != null) {
			return UploadParentPath;
		}

		String iniFile = ConfigPath.getWiseINIFileName();
		INIFile ini = new INIFile(iniFile);
		FF.log("ini文件是：" + iniFile);

		String path = ini.getStringProperty("CONFIG", "uploadparentpath", "")
				.trim();
		if (path.equals("{fileroot}"))
			path = FileRoot;

		
		if (path.equals("")) {
			UploadParentPath = AppRoot;
			FF.log("没有设置，那么就是应用根目录：" + AppRoot);
		} else {
			UploadParentPath = path;
		}
		if (UploadParentPath.endsWith("\\") || UploadParentPath.endsWith("/")) {
			UploadParentPath = UploadParentPath.substring(0,
					UploadParentPath.length() - 1);
		}
		FF.log("上传文件保存在目录：" + UploadParentPath + "/upload 下" );
		return UploadParentPath;
	}

	/**
	 * Adds "/flowform" to the configured root, after the {fileroot} substitution and
	 * trailing-separator trim, or to AppRoot when blank. For example "E:\data\" becomes "E:\data"
	 * and then "E:\data/flowform".
	 */
	public static String GetFlowFormDefaultRootPath() {
		if (FlowFormRootPath != null) {
			return FlowFormRootPath;
		}

		String iniFile = ConfigPath.getWiseINIFileName();
		INIFile ini = new INIFile(iniFile);

		String path = ini.getStringProperty("CONFIG", "flowformrootpath", "")
				.trim();
		if (path.equals("{fileroot}"))
			path = FileRoot;

		if (path.endsWith("\\") || path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (path.equals("")) {
			FlowFormRootPath = AppRoot + "/" + "flowform";
		} else {
			FlowFormRootPath = path + "/" + "flowform";
		}

		FF.log("模板根目录重定向设置为：" + FlowFormRootPath);

		return FlowFormRootPath;
	}

	/**
	 * Writes the mobile logo size to keys without a unit prefix. mobileLogoHTML is not cleared
	 * here.
	 */
	public static void setMobileLogoSize(Connection con, String logoWidth,
			String logoHeight) {
		WiseScript.SetScript(con, "wise_config", "oa\\mobile-logowidth",
				logoWidth);
		WiseScript.SetScript(con, "wise_config", "oa\\mobile-logoheight",
				logoHeight);
	}

	/**
	 * Writes width and height under the unit prefix and bmid suffix, then clears both logo caches,
	 * because getLogoHTML puts the size into its markup.
	 */
	public void setLogoSize(Connection con, String logoWidth, String logoHeight,
			int bmid) {
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript.SetScript(con, "wise_config", unit + "oa\\logowidth" + bm,
				logoWidth);
		WiseScript.SetScript(con, "wise_config", unit + "oa\\logoheight" + bm,
				logoHeight);
		this.LogoFile.clear();
		this.LogoHTML.clear(); //LOGO变化后要清空已缓存的Logo HTML数据

	}
	/**
	 * Clears the whole tail band cache, because getTailInfoBand uses the height when it builds
	 * .swf markup.
	 */
	public void setTailHeight(Connection con, String Height, int bmid) {
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript.SetScript(con, "wise_config", unit + "oa\\tailheight" + bm,
				Height);
		this.TailInfoBand.clear();// 高度变化了，清空缓存。
	}
	/**
	 * Stores the file name, then hands the dimensions to setLogoSize, which also clears the
	 * caches.
	 */
	public void setLogo(Connection con, String filename, String logoWidth,
			String logoHeight, int bmid) {
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript
				.SetScript(con, "wise_config", unit + "oa\\logo" + bm, filename);
		this.setLogoSize(con, logoWidth, logoHeight, bmid);
		this.LogoFile.clear();
		this.LogoHTML.clear(); //LOGO变化后要清空已缓存的Logo HTML数据

	}

	/**
	 * The key has an underscore before the bmid, so bmid 0 reads "oa\customheadtemplateid_" and
	 * bmid 4 reads "oa\customheadtemplateid_4". The parsed number is cached as an Integer. Any
	 * failure returns 0 and caches nothing.
	 */
	public int getCustomHeadTemplateId(int bmid) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try {
			// 判断缓存中是否已有对应的 bmid，有就直接返回
			if (this.customHeadTemplateId.containsKey(new Integer(bmid)))
				return ((Integer) this.customHeadTemplateId.get(new Integer(bmid))).intValue();
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			ret = WiseScript.GetScript(con, "wise_config", unit + "oa\\customheadtemplateid_" + bm);
			 
				int templateid = FF.String2Int(ret);
				 
			this.customHeadTemplateId.put(new Integer(bmid), new Integer(templateid));
			return templateid;
		} catch (Exception e) {	} finally {
			dbf.ReleaseConnection(con);
		}
		return 0;
	}
	/**
	 * Writes through its own pooled connection and updates the cache directly, so no read-back is
	 * needed.
	 */
	public void setCustomHeadTemplateId(int bmid,int templateid) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try {
			
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			 
			WiseScript.SetScript(con, "wise_config", unit + "oa\\customheadtemplateid_" + bm,
					String.valueOf(templateid));
			this.customHeadTemplateId.put(new Integer(bmid), new Integer(templateid));
			 
		} catch (Exception e) {	e.printStackTrace();} finally {
			dbf.ReleaseConnection(con);
		}
		 
	}	
	

	//获取Logo 图片文件 #bmid为LoginMenuID
	public String getLogo(int bmid)
	{
		// Returns the stored logo path, or "/image/logo.jpg" when blank, with AppSubPath in front,
		// for example "/oa/image/logo.jpg". No separator is inserted, so the stored path supplies
		// its own leading slash.
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			// 判断缓存中是否已有对应的 bmid，有就直接返回
			if (this.LogoFile.containsKey(new Integer(bmid)))
				return ((String) this.LogoFile.get(new Integer(bmid)));
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			ret = WiseScript.GetScript(con, "wise_config", unit + "oa\\logo" + bm);
			if (ret.trim().equals(""))
			{
				ret = "/image/logo.jpg";
			}
			ret = AppSubPath + ret;
			this.LogoFile.put(new Integer(bmid), ret);
			return ret;
		} catch (Exception e)
		{
		} finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	//获取Logo HTML文本 #bmid为LoginMenuID
	public String getLogoHTML(int bmid) {
		return getLogoHTML(bmid, false);
	}

	/**
	 * Builds logo markup and caches it per bmid and login flag. A stored width of exactly "0"
	 * hides the logo outside login and returns "" without caching. With no stored file, the first
	 * existing of upload/app.jpg and upload/app.swf is used, else image/logo.png. A stored .swf
	 * goes through FF.BuildFlashURL; any other file gets width and height attributes only when
	 * they parse above 0.
	 */
	public String getLogoHTML(int bmid, boolean forLogin) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try {
			// 判断缓存中是否已有对应的 key，有就直接返回
			String key = String.valueOf(bmid) + "-" + String.valueOf(forLogin);
			if (this.LogoHTML.containsKey(key))
				return ((String) this.LogoHTML.get(key));
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			ret = WiseScript.GetScript(con, "wise_config", unit + "oa\\logo" + bm);

			String w = WiseScript.GetScript(con, "wise_config", unit + "oa\\logowidth" + bm);
			String h = WiseScript.GetScript(con, "wise_config", unit + "oa\\logoheight" + bm);
			if (w.equals("0") && !forLogin)
				return "";
			if (ret.trim().equals("")) {
				if (FF.fileExists(getUploadParentPath() + "/upload/app.jpg"))
					ret = "<img   class='noresizeimg' src='" + AppSubPath
							+ "/upload/app.jpg' border=0>";
				else if (FF.fileExists(getUploadParentPath() + "/upload/app.swf"))
					ret = "<img   class='noresizeimg' src='" + AppSubPath
							+ "/upload/app.swf' border=0>";
				else
					ret = "<img   class='noresizeimg' src='" + AppSubPath + "/image/logo.png'  border=0>";
			} else {
				String t = ret.toLowerCase();
				// AppSubPath是子应用路径的意思
				if (t.endsWith(".swf")) {
					ret = FF.BuildFlashURL(AppSubPath + ret, w, h);
				} else {
					// Example: w "120" and h "" give " width=120", h stays empty, and the tag
					// becomes roughly "<img src='/oa/logo.gif'   width=120 >".
					if (FF.String2Int(w) > 0) {
						w = " width=" + w;
					}
					if (FF.String2Int(h) > 0) {
						h = " height=" + h;
					}
					ret = "<img src='" + AppSubPath + ret + "'  " + w + " " + h + ">";
				}
			}
			this.LogoHTML.put(key, ret);
			return ret;
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * Returns the first of upload/metro_logo.gif, .jpg, .png and .swf that exists under the upload
	 * parent path, as a relative URL, otherwise image/key.png.
	 */
	public static String getMetroLoginLogo() {
		String ret="image/key.png";
	 
		String appRoot= getUploadParentPath();
		String baseName="upload/metro_logo";
		String basePath = appRoot+"/"+baseName; 
		String [] ext={".gif",".jpg",".png",".swf"};
		 
		for(int i=0;i<ext.length;i++){
			String candidate= basePath+ext[i];
			if(FF.fileExists(candidate)){
				ret=baseName+ext[i];
				break;
			}
			
		}
		 
		return ret;
	}
	
	
	
	// 缓存生成的Mobile Logo文本
		public static String getMobileLogo()
		{
			try
			{
				// Reads the mobile-logowidth value into mobileLogoHeight and uses 100 when it
				// parses to 0.
				if(mobileLogoHTML!=null) return mobileLogoHTML;
				Connection con = DBF.getInstance().getConnection();
				 
				mobileLogoHeight=FF.String2Int( WiseScript.GetScript(con, "wise_config", "oa\\mobile-logowidth" ));
				if(mobileLogoHeight==0) mobileLogoHeight=100;
				DBF.getInstance().ReleaseConnection(con);
				
				String ret="image/mobile_header.png";
				String appRoot= getUploadParentPath();
				String baseName="upload/mobile_header";
				String basePath = appRoot+"/"+baseName; 
				String [] ext={".gif",".jpg",".png",".swf"};
				 
				// An uploaded header is returned at once without being stored in mobileLogoHTML,
				// so only the default image/mobile_header.png is ever cached.
				for(int i=0;i<ext.length;i++){
					String candidate= basePath+ext[i];
					if(FF.fileExists(candidate)){
						return baseName+ext[i];
					}
					
				}
				mobileLogoHTML=ret;
				return mobileLogoHTML;
			} catch (Exception e)
			{
			}
			return "";
		} 	
		
	/**
	 * Writes both size keys and clears the cached bands of every bmid, not only this one.
	 */
	public void setInfoBandSize(Connection con, String width, String height, int bmid)
	{
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript.SetScript(con, "wise_config", unit + "oa\\infobandwidth" + bm, width);
		WiseScript.SetScript(con, "wise_config", unit + "oa\\infobandheight" + bm, height);
		this.InfoBand.clear();

	}

	public void setBlankBand(Connection con, String filename, String pos, String height, String url, int bmid)
	{
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript.SetScript(con, "wise_config", unit + "oa\\blankband\\" + pos + bm + "\\file", filename);
		WiseScript.SetScript(con, "wise_config", unit + "oa\\blankband\\" + pos + bm + "\\height", height);
		WiseScript.SetScript(con, "wise_config", unit + "oa\\blankband\\" + pos + bm + "\\url", url);
		if (pos.equals("left"))
		{
			this.LeftBlank.clear();
		}

		if (pos.equals("right"))
		{
			this.RightBlank.clear();
		}
		this.getBlankBand(pos, bmid);
	}

	/**
	 * Builds a linked banner. An .swf file goes through FF.BuildFlashURL at width 100, with height
	 * defaulting to 100. Any other file becomes an img of width 100 with an optional height
	 * attribute. Both are wrapped in an anchor that opens url in a new window. An empty file name
	 * gives "", and only left and right results are cached.
	 */
	public String getBlankBand(String pos, int bmid)
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			// 判断缓存中是否已有对应的 bmid，有就直接返回
			if (pos.equals("left") && this.LeftBlank.containsKey(new Integer(bmid)))
				return ((String) this.LeftBlank.get(new Integer(bmid)));
			if (pos.equals("right") && this.RightBlank.containsKey(new Integer(bmid)))
				return ((String) this.RightBlank.get(new Integer(bmid)));
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			String File = WiseScript.GetScript(con, "wise_config", unit + "oa\\blankband\\" + pos + bm + "\\file");
			String height = WiseScript.GetScript(con, "wise_config", unit + "oa\\blankband\\" + pos + bm + "\\height");
			String url = WiseScript.GetScript(con, "wise_config", unit + "oa\\blankband\\" + pos + bm + "\\url");

			if (!File.equals(""))
			{
				String t = File.toLowerCase();
				if (t.endsWith(".swf"))
				{
					if (height.equals(""))
						height = "100";
					ret = FF.BuildFlashURL(this.AppSubPath + File, "100", height);
				} else
				{
					if (!height.equals(""))
						height = "height=" + height;
					ret = "<img border=0 src=\"" + this.AppSubPath + File + "\"  width=100  " + height + ">";
				}
				ret = "<a href=\"" + url + "\"  target=\"_blank\">" + ret + "</a>";
			}
			if (pos.equals("left"))
			{
				this.LeftBlank.put(new Integer(bmid), ret);
			}

			if (pos.equals("right"))
			{
				this.RightBlank.put(new Integer(bmid), ret);
			}
			return ret;
		} catch (Exception e)
		{
		} finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Stores the file and both sizes, then clears all cached info bands.
	 */
	public void setInfoBand(Connection con, String filename, String width, String height, int bmid)
	{
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript.SetScript(con, "wise_config", unit + "oa\\infoband" + bm, filename);
		WiseScript.SetScript(con, "wise_config", unit + "oa\\infobandwidth" + bm, width);
		WiseScript.SetScript(con, "wise_config", unit + "oa\\infobandheight" + bm, height);
		this.InfoBand.clear();
	}

	/**
	 * Returns "" when the stored width is exactly "0". Otherwise it looks in the upload folder for
	 * custom images named custom_infoband_<unit>[_<bmid>]_<i>.<ext>, with i from 0 to 9 and ext
	 * gif, jpg or png; unit 2 and bmid 0 gives custom_infoband_2_0.gif. Any matches go, in that
	 * order, to NewsUtil.buildImageLurar with the parsed width and height. With no matches, the
	 * stored file, or image/head_infoband.jpg when none is stored, becomes the markup.
	 */
	public String getInfoBand(int bmid)
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "<img   class='noresizeimg'  width='100%'  src='" + this.AppSubPath + "/image/tail_infoband.jpg'>";
		try
		{
			// 判断缓存中是否已有对应的 bmid，有就直接返回
			if (this.InfoBand.containsKey(new Integer(bmid)))
				return ((String) this.InfoBand.get(new Integer(bmid)));
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			ret = WiseScript.GetScript(con, "wise_config", unit + "oa\\infoband" + bm);

			String w = WiseScript.GetScript(con, "wise_config", unit + "oa\\infobandwidth" + bm);
			String h = WiseScript.GetScript(con, "wise_config", unit + "oa\\infobandheight" + bm);
			if (w.equals("0"))
				return "";
			// 定制图片为 upload/custom_infoband_Unit[_BMID]_序号.扩展名
			String uploadPath = ConfigPath.getUploadPath();
			String bm_ = "_" + String.valueOf(bmid);
			if (bmid == 0)
				bm_ = "";

			String file = "custom_infoband_" + this.Unit + bm_;
			// Ten indices times three extensions means at most 30 file checks.
			int max = 10;
			
			ArrayList<String> imgs = new ArrayList<String>();
			
			for (int i = 0; i < max; i++) {
				//定制扩展名 gif jpg png
				String[] ext = {"gif","jpg","png"};
				for(int j=0;j<ext.length;j++){
					String img = uploadPath + File.separator + file + "_" + i + "." + ext[j];
					if (FF.fileExists(img))
						imgs.add("upload/" + file + "_" + i + "." + ext[j]);
				}
			}
			if (imgs.size() > 0) {
				ret = NewsUtil.buildImageLurar(imgs, "homepagemainheaderinfoband", FF.String2Int(w), FF.String2Int(h),"left", 10);
			}			
			
			// When custom images built the markup, only the .swf check can still change it.
			// Otherwise the stored file gets width and height attributes for whichever values are
			// non-empty.
			if (ret.trim().equals("")) {
				ret = "<img   class='noresizeimg' src='" + this.AppSubPath + "/image/head_infoband.jpg'  border=0  " + w + " " + h + ">";
			} else {
				String t = ret.toLowerCase();
				if (t.endsWith(".swf")) {
					ret = FF.BuildFlashURL(this.AppSubPath + ret, w, h); 
				}else{
					// 已由定制图片构造时不再处理
					if(imgs.size()==0) {
						
					if (!w.equals("")) {
						w = " width=" + w;
					}
					if (!h.equals("")) {
						h = " height=" + h;
					}
					ret = "<img   class='noresizeimg' src='" + this.AppSubPath + ret + "'  " + w + " " + h + ">";
					}
				}
			}
			this.InfoBand.put(new Integer(bmid), ret);
			return ret;
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public void setTailInfoBand(Connection con, String filename, int bmid)
	{
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript.SetScript(con, "wise_config", unit + "oa\\tailinfoband" + bm, filename);
		this.TailInfoBand.clear();
	}

	/**
	 * Height defaults to "64" and is used only for .swf files, which are built at a fixed width of
	 * 760. Images are written without size. An empty stored name gives the default tail image.
	 */
	public String getTailInfoBand(int bmid)
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "<img   class='noresizeimg'  width='100%'  src='" + this.AppSubPath + "/image/tail_infoband.jpg'>";
		try
		{
			// 判断缓存中是否已有对应的 bmid，有就直接返回
			if (this.TailInfoBand.containsKey(new Integer(bmid)))
				return ((String) this.TailInfoBand.get(new Integer(bmid)));
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			ret = WiseScript.GetScript(con, "wise_config", unit + "oa\\tailinfoband" + bm);

			String h = WiseScript.GetScript(con, "wise_config", unit + "oa\\tailheight" + bm); 
			if(h.equals("")) h="64";
			
			if (ret.trim().equals(""))
			{
				ret = "<img   class='noresizeimg'  width='100%'  src='" + this.AppSubPath
						+ "/image/tail_infoband.jpg'>";
			} else
			{
				String t = ret.toLowerCase();
				if (t.endsWith(".swf"))
				{					
					// 宽度统一为760
					ret = FF.BuildFlashURL(this.AppSubPath + ret, "760", h);
				}else
					ret = "<img   class='noresizeimg'  src='" + this.AppSubPath + ret + "'>";
			}
			this.TailInfoBand.put(new Integer(bmid), ret);
			return ret;
		} catch (Exception e)
		{
		} finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Writes the file name, then clears the whole MenuBK cache.
	 */
	public void setMenuBK(Connection con, String filename, int bmid)
	{
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript.SetScript(con, "wise_config", unit + "oa\\menubk" + bm, filename);
		this.MenuBK.clear();

	}

	/**
	 * Writes the key and caches the file name as given, with no path added.
	 */
	public void setHomePageBackgroundImage(Connection con, String filename, int bmid) {
		String unit = String.valueOf(this.Unit) + "\\";
		if (this.Unit == 0)
			unit = "";
		String bm = String.valueOf(bmid);
		if (bmid == 0)
			bm = "";
		WiseScript.SetScript(con, "wise_config", unit + "oa\\HomePageBackgroundImage" + bm, filename);
		this.HomePageBackgroundImage.put(new Integer(bmid), filename);

	}

	//获取菜单背景图片URL #bmid为LoginMenuID
	public String getMenuBK(int bmid)
	{
		// Joins the stored name, or "image/mainmenubk.jpg" when blank, to AppSubPath with a slash:
		// AppSubPath "/oa" gives "/oa/image/mainmenubk.jpg", and "" gives "/image/mainmenubk.jpg".
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			// 判断缓存中是否已有对应的 bmid，有就直接返回
			if (this.MenuBK.containsKey(new Integer(bmid)))
				return ((String) this.MenuBK.get(new Integer(bmid)));
			con = dbf.getConnection();
			String unit = String.valueOf(this.Unit) + "\\";
			if (this.Unit == 0)
				unit = "";
			String bm = String.valueOf(bmid);
			if (bmid == 0)
				bm = "";
			ret = WiseScript.GetScript(con, "wise_config", unit + "oa\\menubk" + bm);
			if (ret.trim().equals(""))
			{
				ret = "image/mainmenubk.jpg";
			}
			ret = AppSubPath + "/" + ret;
			this.MenuBK.put(new Integer(bmid), ret);
			return ret;
		} catch (Exception e)
		{
		} finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Writes one option element per oa_unit row, with id as the value and name as the text, in the
	 * order the query returns.
	 */
	public static String BuildUnitHTML(Connection con)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_unit");
		ds.retrieve();
		StringBuffer sb = new StringBuffer(1024);
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			sb.append("<option value=\"").append(ds.getString(i, "id")).append("\">")
					.append(ds.getString(i, "name")).append("</option>\n");
		}
		return sb.toString();
	}

	/**
	 * On failure returns the invalid-unit message instead of option markup.
	 */
	public static String BuildUnitHTML()
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			return BuildUnitHTML(con);

		} catch (Exception e)
		{
			return "不是合法的核算单位";
		} finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * setIniConfig and getIniConfig share the class lock, so a read never runs during a write. The
	 * target is iniPath/<filename>.ini. For "wise", a missing file is first copied from
	 * WEB-INF/wise.template under AppRoot, and a failed copy is ignored before the property is set
	 * and saved.
	 */
	public static synchronized void setIniConfig(String filename, String section, String key, String value, String comment)
	{
		String iniTemplate = AppRoot + File.separator + "WEB-INF" + File.separator + "wise.template";
		String iniFile = iniPath + File.separator + filename + ".ini";
		File tf = new File(iniFile);
		if (!tf.exists() && filename.equals("wise"))
		//是wise配置文件并且ini文件不存在时 从模板新建ini文件
		{
			try
			{
				DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(iniTemplate)), new File(Encoding
						.FileName4ReadWrite(iniFile)));
			} catch (Exception e)
			{
			}
		}
		INIFile ini = new INIFile(iniFile);
		ini.setStringProperty(section, key, value, comment);
		ini.save();
	}

	/**
	 * Returns defaultValue without creating the file when the file is missing.
	 */
	public static synchronized String getIniConfig(String filename, String section, String key, String defaultValue)
	{
		String iniFile = iniPath + File.separator + filename + ".ini";
		File tf = new File(iniFile);
		if (!tf.exists()) return defaultValue;
		INIFile ini = new INIFile(iniFile);
		String ret = ini.getStringProperty(section, key, defaultValue);
		return ret;
	}

	/**
	 * The first call, with visitCount at -1, loads the stored count, adds one and returns it
	 * without saving. A failure there returns 0 and leaves -1, so the next call tries again. Later
	 * calls add one and save whenever the count is a multiple of 1000: a stored 1998 gives 1999,
	 * then 2000, which is saved.
	 */
	public static int getVisitCount() {
		if (visitCount == -1) {// first access
			DBF dbf = DBF.getInstance();
			Connection con = null;
			try {
				con = dbf.getConnection();
				visitCount = FF.String2Int(WiseScript.GetScript(con, "wise_config", "oa\\homepagevisitcount"));
				visitCount++;
				return visitCount;
			} catch (Exception e) {
			} finally {
				dbf.ReleaseConnection(con);
			}
			return 0;
		} else {
			visitCount++;
			if (visitCount % 1000 == 0) {// 每读1000次就保存一次
				saveVisitCount();
			}
			return visitCount;
		}
	}

	/**
	 * Increments the count without the save check that getVisitCount applies at each multiple of
	 * 1000.
	 */
	public static void incVisitCount() {
		visitCount++;
	}

	/**
	 * Writes the in-memory count to the homepagevisitcount key.
	 */
	public static void saveVisitCount() {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			WiseScript.SetScript(con, "wise_config", "oa\\homepagevisitcount", String.valueOf(visitCount));
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Takes the text of kno2doc.bat before "soffice.exe" and strips the surrounding quotes. A file
	 * starting "\"D:\tools\bin\soffice.exe\" -x" gives D:\tools\bin\. When the marker is missing
	 * or at position 0, the whole text is kept.
	 */
	public static String getOppenOfficePath() {
		String file = AppRoot + "/kno2doc.bat";
		String s = FF.ReadFile(file);
		int p = s.indexOf("soffice.exe");
		if (p > 0)
			s = s.substring(0, p).trim();
		if (s.startsWith("\""))
			s = s.substring(1);
		if (s.endsWith("\"")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		return s;
	}
	
	/**
	 * Set by Init from "oa\defaultDesktop" under the unit prefix.
	 */
	public String defaultDesktop="";
	
	public String getDefaultDesktop() {
		return defaultDesktop;
	}

	/**
	 * Looks up the desktop URL for the requesting user's id and unit. Returns "" on any failure.
	 */
	public String getCurrentUserDesktopUrl(HttpServletRequest request){
		String url="";
		User user=User.getUserFromRequest(request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			url=User.getDesktopUrl(con, user.getId(), user.getUnit());
		} catch (Exception e) { 
			 
		} finally {
			dbf.ReleaseConnection(con);
		}
		
		return url;
	}

	/**
	 * Set by Init, and forced to false when the check frequency parses to 0.
	 */
	public boolean onlineCheckNeeded =false;
	public int onlineCheckFrequence =0;	
	
}
