/*
 * Exposes administrator RPC operations that change system settings. A typical method takes client
 * strings and writes them into the wise_config script store through WiseScript.SetScript on a DBF
 * connection. It then copies the value into System_BaseInfo, either the instance returned for the
 * current request or a static field, so later reads see it without reloading. Most keys carry the
 * current unit number and a backslash as a prefix, dropped when the unit is 0. Methods report
 * their outcome as an XML fragment, <ok>true</ok>, or <ok>false</ok> with the exception message in
 * <error>. Some setters also rebuild dependent state, such as access tokens, user policy or saved
 * favorites.
 */
package dalnerio.mail.rpc;

import IM.util.ZDataParser;

import System.WiseScript;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import weixin.WX;

import belnotor.QYWX;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.encrypt.DESPlus;
import dalnerio.flow.applet.DelayRun;
import dalnerio.home.UserPolicy;
import dalnerio.mail.jstl.SystemFavorite;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * RPC handler whose methods rely on request(), getSafeString and getSafeInt, which come from
 * RemoteScripting.
 */
public class Admin_System_Base extends RemoteScripting {
	public void log(String msg) {
	}

	/**
	 * Stores the home page title under the unit-scoped key oa\hometitle and mirrors it into
	 * HomeTitle. With Unit 3 the key is 3\oa\hometitle; with Unit 0 it is oa\hometitle.
	 */
	public String SetHomeTitle(String title) {
		String unit = String.valueOf(System_BaseInfo.getInstance(request()).Unit) + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";

		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			// The store is written before the cached field, so if SetScript throws, the cached
			// title keeps its old value and the catch block reports the error.
			WiseScript.SetScript(con, "wise_config", unit + "oa\\hometitle", title);
			System_BaseInfo.getInstance(request()).HomeTitle = title;			
	        ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			// Runs on success and failure alike; con is still null here if getConnection itself
			// threw.
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Same write-then-cache pattern for the key oa\defaultDesktop. Concatenating the int Unit with
	 * "\\" gives the same prefix as String.valueOf does in the other setters.
	 */
	public String SetDefaultDesktop(String url) {
		String unit = System_BaseInfo.getInstance(request()).Unit + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();
		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			WiseScript.SetScript(con, "wise_config", unit + "oa\\defaultDesktop", url);
			System_BaseInfo.getInstance(request()).defaultDesktop = url;
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}
	
	/**
	 * Both raw strings are stored, but the cache keeps parsed forms: a boolean for needed and an
	 * int for frequence.
	 */
	public String setOnlineCheckNeeded(String needed, String frequence) {
		String unit = System_BaseInfo.getInstance(request()).Unit + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();
		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			WiseScript.SetScript(con, "wise_config", unit + "oa\\onlineCheckNeeded", needed);
			WiseScript.SetScript(con, "wise_config", unit + "oa\\onlineCheckFrequence", frequence);
			
			System_BaseInfo sb=System_BaseInfo.getInstance(request());
			// The comparison ignores case, so "TRUE" and "true" enable the check and any other
			// text disables it.
			sb.onlineCheckNeeded=needed.equalsIgnoreCase("true");
    		sb.onlineCheckFrequence=FF.String2Int(frequence);
    		// A frequency of 0 forces the check off. For example, needed "true" with frequence "0"
    		// stores "true" in wise_config but caches onlineCheckNeeded as false.
    		if(sb.onlineCheckFrequence==0){
    			sb.onlineCheckNeeded=false;
    		}
			
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}
	/**
	 * Clears the blank band for one position and bmid by writing empty values, then calls
	 * getBlankBand for the same pair. No unit prefix is built here.
	 */
	public String DeleteBlankGIF(String pos, String bmid) {
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			int bm_id = FF.String2Int(bmid);
			// getBlankBand runs only after setBlankBand returns. If the write throws, the read is
			// skipped and the error is reported.
			System_BaseInfo.getInstance(request()).setBlankBand(con, "", pos, "", "", bm_id);
			System_BaseInfo.getInstance(request()).getBlankBand(pos, bm_id);
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Stores the news handling title under unit\oa\newshandletitle and mirrors it into
	 * NewsHandleTitle.
	 */
	public String SetNewsHandleTitle(String title) {
		String unit = String.valueOf(System_BaseInfo.getInstance(request()).Unit) + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			WiseScript.SetScript(con, "wise_config", unit + "oa\\newshandletitle", title);
			System_BaseInfo.getInstance(request()).NewsHandleTitle = title;
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Saves five mail settings under keys with no unit prefix and copies them into static
	 * System_BaseInfo fields rather than the per-request instance. The password is stored as
	 * received.
	 */
	public String SetSystemMailAccounts(String SysMailAddress, String SysMailAccounts, String SysMailPassword, String SysMailSMTP, String SysMailPOP3) {
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			WiseScript.SetScript(con, "wise_config", "oa\\SysMailAddress", SysMailAddress);
			WiseScript.SetScript(con, "wise_config", "oa\\SysMailAccounts", SysMailAccounts);
			WiseScript.SetScript(con, "wise_config", "oa\\SysMailPassword", SysMailPassword);
			WiseScript.SetScript(con, "wise_config", "oa\\SysMailSMTP", SysMailSMTP);
			WiseScript.SetScript(con, "wise_config", "oa\\SysMailPOP3", SysMailPOP3);
			// The static fields change only after all five writes succeed. If a later write
			// throws, the earlier keys are already stored, but every cached field keeps its old
			// value.
			System_BaseInfo.SysMailAddress = SysMailAddress;
			System_BaseInfo.SysMailAccounts = SysMailAccounts;
			System_BaseInfo.SysMailPassword = SysMailPassword;
			System_BaseInfo.SysMailSMTP = SysMailSMTP;
			System_BaseInfo.SysMailPOP3 = SysMailPOP3;
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Saves four user-name lists for car management, each normalized the same way, under
	 * unit-scoped keys.
	 */
	public String SetCarManager(String CarAssessUserNameList, String CarCostUserNameList, String CarConfigUserNameList,String CarCost2UserNameList) {
		String unit = String.valueOf(System_BaseInfo.getInstance(request()).Unit) + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			// The character class holds only the full-width ideographic space. Each occurrence
			// becomes an ASCII space before trimming.
			String ChineseSpace = "[　]";
			String EnglishSpace = " ";
			CarAssessUserNameList = " " + CarAssessUserNameList.replaceAll(ChineseSpace, EnglishSpace).trim() + " ";

			CarCostUserNameList = " " + CarCostUserNameList.replaceAll(ChineseSpace, EnglishSpace).trim() + " ";
			
			CarCost2UserNameList = " " + CarCost2UserNameList.replaceAll(ChineseSpace, EnglishSpace).trim() + " ";

			CarConfigUserNameList = " " + CarConfigUserNameList.replaceAll(ChineseSpace, EnglishSpace).trim() + " ";
			
			// The keys are written in a different order from the parameters: CarConfigUserNameList
			// is the third argument but the last key stored.
			WiseScript.SetScript(con, "wise_config", unit + "oa\\carassessuserlist", CarAssessUserNameList);
			WiseScript.SetScript(con, "wise_config", unit + "oa\\carcostuserlist", CarCostUserNameList);
			WiseScript.SetScript(con, "wise_config", unit + "oa\\carcost2userlist", CarCost2UserNameList);
			WiseScript.SetScript(con, "wise_config", unit + "oa\\carconfiguserlist", CarConfigUserNameList);
			System_BaseInfo.getInstance(request()).CarAssessUserNameList = CarAssessUserNameList;
			System_BaseInfo.getInstance(request()).CarCostUserNameList = CarCostUserNameList;
			System_BaseInfo.getInstance(request()).CarCost2UserNameList = CarCost2UserNameList;
			System_BaseInfo.getInstance(request()).CarConfigUserNameList = CarConfigUserNameList;
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}
	
	/**
	 * Stores the dc manager list, normalized as in SetCarManager, plus a free-text tip that is
	 * stored unchanged.
	 */
	public String SetDCManager(String dcUserNameList, String tip) {
		String unit = String.valueOf(System_BaseInfo.getInstance(request()).Unit) + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			String ChineseSpace = "[　]";
			String EnglishSpace = " ";
			dcUserNameList = " " + dcUserNameList.replaceAll(ChineseSpace, EnglishSpace).trim() + " ";

			
			WiseScript.SetScript(con, "wise_config", unit + "oa\\dcuserlist", dcUserNameList);
			WiseScript.SetScript(con, "wise_config", unit + "oa\\dcinfo", tip);
			System_BaseInfo.getInstance(request()).DCManagerUserNameList = dcUserNameList;
			System_BaseInfo.getInstance(request()).DCInfo = tip;
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Stores start and end hour and minute as four unit-scoped keys under oa\dctime. The text is
	 * written as received; only the cache holds the FF.String2Int results.
	 */
	public String SetDCTime(String sh, String sm, String eh, String em) {
		String unit = String.valueOf(System_BaseInfo.getInstance(request()).Unit) + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();

			WiseScript.SetScript(con, "wise_config", unit + "oa\\dctime\\sh", sh);
			WiseScript.SetScript(con, "wise_config", unit + "oa\\dctime\\sm", sm);
			WiseScript.SetScript(con, "wise_config", unit + "oa\\dctime\\eh", eh);
			WiseScript.SetScript(con, "wise_config", unit + "oa\\dctime\\em", em);

			System_BaseInfo.getInstance(request()).dc_sh = FF.String2Int(sh);
			System_BaseInfo.getInstance(request()).dc_sm = FF.String2Int(sm);
			System_BaseInfo.getInstance(request()).dc_eh = FF.String2Int(eh);
			System_BaseInfo.getInstance(request()).dc_em = FF.String2Int(em);
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Stores the attendance manager list after the same full-width space replacement, trim and
	 * single-space padding used for the car lists.
	 */
	public String SetAttendanceManager(String NameList) {
		String unit = String.valueOf(System_BaseInfo.getInstance(request()).Unit) + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			String ChineseSpace = "[　]";
			String EnglishSpace = " ";
			NameList = " " + NameList.replaceAll(ChineseSpace, EnglishSpace).trim() + " ";
			WiseScript.SetScript(con, "wise_config", unit + "oa\\attendancemanagerlist", NameList);
			System_BaseInfo.getInstance(request()).AttendanceManagerList = NameList;
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}
	
	/**
	 * Stores the flow manager list with the same normalization, under unit\oa\flowmanagerlist.
	 */
	public String SetFlowManager(String NameList) {
		String unit = String.valueOf(System_BaseInfo.getInstance(request()).Unit) + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			String ChineseSpace = "[　]";
			String EnglishSpace = " ";
			NameList = " " + NameList.replaceAll(ChineseSpace, EnglishSpace).trim() + " ";
			WiseScript.SetScript(con, "wise_config", unit + "oa\\flowmanagerlist", NameList);
			System_BaseInfo.getInstance(request()).FlowManagerList = NameList;
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * The who argument is appended directly to the key, so with Unit 2 and who "box1" the key is
	 * 2\oa\box1. The HTML is rebuilt afterwards using the user's own unit, not the System_BaseInfo
	 * unit that built the prefix.
	 */
	public String SetSystemSubjectBox(String who, String boxid) {
		String unit = String.valueOf(System_BaseInfo.getInstance(request()).Unit) + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";

		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			WiseScript.SetScript(con, "wise_config", unit + "oa\\" + who, boxid);
			System_BaseInfo.getInstance(request()).LoadSystemSubjectBoxHTML(request(), con, user.getUnit());
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Resets the logo for the bmid by passing empty strings to setLogo.
	 */
	public String LoadDefaultLogo(String bmid) {
		User user = User.getUserFromRequest(this);
		
		DBF db = DBF.getInstance();
		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
	
			System_BaseInfo.getInstance(request()).setLogo(con, "", "", "", FF.String2Int(bmid));

			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}
	/**
	 * The argument is ignored; this one-parameter form delegates to the static method below.
	 */
	public String LoadDefaultMobileLogo(String nouse ) {
		return this.LoadDefaultMobileLogo();
	}
	/**
	 * Works without a database connection: deletes upload/mobile_logo with each of four extensions
	 * under the upload parent path, then resets the cached markup.
	 */
	public static String LoadDefaultMobileLogo( ) {
	       
		String ret="";
		try {
	        
	        String appRoot = System_BaseInfo.getUploadParentPath(); 
	        String f = "upload/mobile_logo";
	        String ff = appRoot + "/" + f;
	        String[] ext={".gif",".jpg",".png",".swf"};
	        for(int i=0;i<ext.length;i++){
	        	String t2 = ff + ext[i];
	        	// Each extension is checked separately, so several leftover files with different
	        	// extensions are all removed.
	        	if(FF.fileExists(t2)){
	        		FF.DeleteFile(t2);
	        	}
	        	
	        }
	        // The cached markup is nulled only after every matching file is gone, and before
	        // getMobileLogo is called.
	        System_BaseInfo.mobileLogoHTML=null;
	        System_BaseInfo.getMobileLogo();
			
	        ret =  "<ok>true</ok>";
		}catch(Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		return ret;
	}


	/**
	 * Resets the info band for the bmid by passing empty strings to setInfoBand.
	 */
	public String LoadDefaultInfoBand(String bmid) {
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			System_BaseInfo.getInstance(request()).setInfoBand(con, "", "", "", FF.String2Int(bmid));

			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}
	
	/**
	 * Resets the tail info band for the bmid by passing an empty string.
	 */
	public String LoadDefaultTailInfoBand(String bmid) {
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();

			System_BaseInfo.getInstance(request()).setTailInfoBand(con, "", FF.String2Int(bmid));

			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	public String SetCopyRight(String bmid, String s) {
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();

			System_BaseInfo.getInstance(request()).setCopyRight(con, s, FF.String2Int(bmid));
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Passes the menu background value and parsed bmid to setMenuBK.
	 */
	public String SetMenuBK(String bk, String bmid) {
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();

			System_BaseInfo.getInstance(request()).setMenuBK(con, bk, FF.String2Int(bmid));

			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Turns off the home page background for the bmid by setting its image to an empty string.
	 */
	public String UnUseBackGround(String bmid) {
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			System_BaseInfo.getInstance(request()).setHomePageBackgroundImage(con, "", FF.String2Int(bmid));
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}

	/**
	 * Rebuilds the whole global configuration from param, serializes it with ZDataParser and
	 * stores it under unit\oa\GlobalConfig.
	 */
	@SuppressWarnings("rawtypes")
	public String GlobalConfig(HashMap param) {
		String unit = String.valueOf(System_BaseInfo.getInstance(request()).Unit) + "\\";
		if (System_BaseInfo.getInstance(request()).Unit == 0)
			unit = "";
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();

			// The parser starts empty, so the stored string contains only what is read from param.
			// An omitted key is not carried over from the previous config.
			ZDataParser zdp = new ZDataParser();
			zdp.put("registnewuser", getSafeString(param, "registnewuser"));
			zdp.put("newusermustassess", getSafeString(param, "newusermustassess"));

			zdp.put("mail", getSafeString(param, "mail"));
			
			zdp.put("usetruename", getSafeString(param, "usetruename"));			
			zdp.put("workflow", getSafeString(param, "workflow"));
			zdp.put("news", getSafeString(param, "news"));
			zdp.put("attendance", getSafeString(param, "attendance"));
			zdp.put("schedule", getSafeString(param, "schedule"));
			zdp.put("logistics", getSafeString(param, "logistics"));
			zdp.put("report", getSafeString(param, "report"));
			
			zdp.put("imautostart", getSafeString(param, "imautostart"));
			zdp.put("flowsms", getSafeString(param, "flowsms"));
			zdp.put("wiseimsms", getSafeString(param, "wiseimsms"));
			
			zdp.put("onlyhomepage", getSafeString(param, "onlyhomepage"));
			zdp.put("autocheckjre", getSafeString(param, "autocheckjre"));
	        zdp.put("logintooa", getSafeString(param, "logintooa"));
	        zdp.put("loginneedvalidatecode", getSafeString(param, "loginneedvalidatecode"));
	        zdp.put("bi", getSafeString(param, "bi"));
	        zdp.put("canchangepwd", getSafeString(param, "canchangepwd"));
	        
	        zdp.put("pwdnumalpha", getSafeString(param, "pwdnumalpha"));
	        zdp.put("forceopenworkbook", getSafeString(param, "forceopenworkbook"));
	        
			zdp.put("newssearchlimit", getSafeString(param, "newssearchlimit"));
			

			zdp.put("todayandhotnewsviewlimit", getSafeString(param, "todayandhotnewsviewlimit"));
			
			zdp.put("openforlogineduser", getSafeString(param, "openforlogineduser"));
			
			// From here most flags go through getSafeInt and the rest through getSafeString. A
			// key's type depends on which helper reads it.
			zdp.put("autosaveinnermail", getSafeInt(param, "autosaveinnermail"));
			zdp.put("autosavenews", getSafeInt(param, "autosavenews"));
			zdp.put("autosavekno", getSafeInt(param, "autosavekno"));
			zdp.put("usernameautocomplete", getSafeInt(param, "usernameautocomplete"));	
			zdp.put("innermailattachmentsavetodb", getSafeInt(param, "innermailattachmentsavetodb"));
			
			zdp.put("attachmentinnewtab", getSafeInt(param,  "attachmentinnewtab"));
			zdp.put("sendbackmsgwhenfirstviewwork", getSafeInt(param,  "sendbackmsgwhenfirstviewwork"));
			zdp.put("showmyworkatnormal", getSafeInt(param,  "showmyworkatnormal"));
			
			zdp.put("exportreporttoexcelenabled", getSafeInt(param,  "exportreporttoexcelenabled"));
			
			zdp.put("pdfdownloadaddstamp", getSafeInt(param,  "pdfdownloadaddstamp"));
			
			zdp.put("infirststepcandeletework", getSafeInt(param,  "infirststepcandeletework"));
			
			zdp.put("workcannotdeleteforbill", getSafeInt(param, "workcannotdeleteforbill"));
			
			zdp.put("igonreneeddays", getSafeInt(param,  "igonreneeddays"));

			zdp.put("loginMode_normal", getSafeInt(param,  "loginMode_normal"));
			zdp.put("loginMode_smartcard", getSafeInt(param,  "loginMode_smartcard"));
			zdp.put("loginMode_sms", getSafeInt(param,  "loginMode_sms"));
			
			zdp.put("workcanunover", getSafeInt(param, "workcanunover"));
			zdp.put("worklogrightmode", getSafeInt(param, "worklogrightmode"));
			zdp.put("pushserver", getSafeInt(param,"pushserver"));
			zdp.put("tabmain", getSafeInt(param,"tabmain"));
			zdp.put("fullscreen", getSafeInt(param,"fullscreen"));

			zdp.put("confirmbeforesubmit", getSafeInt(param,"confirmbeforesubmit"));
			
			zdp.put("metrostyle", getSafeInt(param,"metrostyle"));
			zdp.put("autoclearlog", getSafeInt(param,"autoclearlog"));
			
			zdp.put("websphere_j_security_check", getSafeInt(param,"websphere_j_security_check"));
			
			zdp.put("showmysetting", getSafeInt(param,"showmysetting"));
			
			zdp.put("morebackup", getSafeInt(param,"morebackup"));
			
			zdp.put("scripteditwithhtml", getSafeInt(param,"scripteditwithhtml"));
			zdp.put("usenewnewseditor", getSafeInt(param,"usenewnewseditor"));			
			zdp.put("sharenewsapplist", getSafeString(param,"sharenewsapplist"));
			zdp.put("websphere_domain", getSafeString(param,"websphere_domain"));
			zdp.put("headstyle", getSafeString(param,"headstyle"));
			zdp.put("idlebacktohome", getSafeInt(param,"idlebacktohome"));
			
			zdp.put("worklogdays", getSafeInt(param,"worklogdays"));
			zdp.put("worklogdays2", getSafeInt(param,"worklogdays2"));
			zdp.put("worklogadmin", getSafeString(param,"worklogadmin"));
						
			zdp.put("newseditneedrecheck", getSafeString(param,"newseditneedrecheck"));
			zdp.put("innermailpermitdeleteall", getSafeString(param,"innermailpermitdeleteall"));
			zdp.put("ueditorwidthfornews", getSafeString(param,"ueditorwidthfornews"));
			zdp.put("sysmenu_syswiseim", getSafeInt(param,"sysmenu_syswiseim"));
			zdp.put("sysmenu_sms", getSafeInt(param,"sysmenu_sms"));
			zdp.put("sysmenu_smstask", getSafeInt(param,"sysmenu_smstask"));
			zdp.put("sysmenu_kq", getSafeInt(param,"sysmenu_kq"));
			zdp.put("sysmenu_rzrc", getSafeInt(param,"sysmenu_rzrc"));
			zdp.put("sysmenu_workflow", getSafeInt(param,"sysmenu_workflow"));
			zdp.put("sysmenu_commonreport", getSafeInt(param,"sysmenu_commonreport"));
			zdp.put("sysmenu_treecode", getSafeInt(param,"sysmenu_treecode"));
			zdp.put("sysmenu_bill", getSafeInt(param,"sysmenu_bill"));
			zdp.put("sysmenu_mapshow", getSafeInt(param,"sysmenu_mapshow"));
			zdp.put("sysmenu_systemformtemplate", getSafeInt(param,"sysmenu_systemformtemplate"));
			zdp.put("sysmenu_hq", getSafeInt(param,"sysmenu_hq"));
			zdp.put("sysmenu_task", getSafeInt(param,"sysmenu_task"));
			zdp.put("sysmenu_systemdoctemplate", getSafeInt(param,"sysmenu_systemdoctemplate"));
			zdp.put("sysmenu_homepage", getSafeInt(param,"sysmenu_homepage"));
			zdp.put("sysmenu_newsreport", getSafeInt(param,"sysmenu_newsreport"));
		    
			zdp.put("sysmenu_moretabproperty", getSafeInt(param,"sysmenu_moretabproperty"));
	
			zdp.put("flatrole",getSafeInt(param,"flatrole"));
			zdp.put("sso_login",getSafeInt(param,"sso_login"));
			

			zdp.put("sso_login_config", getSafeString(param,"sso_login_config"));
			zdp.put("forceautoreceive",getSafeInt(param,"forceautoreceive"));
			// tabmain 设置变化时,需要清除用户的主界面选项卡配置记录
			
		if(	FF.getIntFromMap(System_BaseInfo.getInstance(request()).GlobalConfig, "tabmain", 0)
			!=getSafeInt(param,"tabmain")){
			// The old tabmain is read from the cached GlobalConfig map, default 0, so this check
			// must run before LoadGlobalConfig replaces that map. Old 0 with new 1 clears the
			// favorites; old 1 with new 1 leaves them.
			SystemFavorite.clearAllSysFavoriteForUser();
		}
			zdp.put("showmenu",getSafeInt(param,"showmenu"));
			
			// topappkey and topappsecret are encrypted with DESPlus before serialization; the
			// server URL and session are stored as plain text.
			DESPlus des= new DESPlus("<DES_KEY>");
			zdp.put("topappkey", des.encrypt(getSafeString(param,"topappkey")));
			zdp.put("topappsecret", des.encrypt(getSafeString(param,"topappsecret")));
			zdp.put("topappserverurl", getSafeString(param,"topappserverurl"));
			zdp.put("topappsession", getSafeString(param,"topappsession"));

			// The same string is written to the store and loaded into the cache, so memory matches
			// what was persisted. UserPolicy.reInit runs after the cache load.
			String gs = zdp.toString();
			WiseScript.SetScript(con, "wise_config", unit + "oa\\GlobalConfig", gs);
			System_BaseInfo.getInstance(request()).LoadGlobalConfig(gs);
			UserPolicy.reInit();
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}
	
	/**
	 * Inserts or updates one oa_homepage row by id, writing every param entry, including id and
	 * unit, as a column value of row 0. Returns the row's id in <id>.
	 */
	public String setCustomHomePage(@SuppressWarnings("rawtypes") HashMap param) {
		DBF db = DBF.getInstance();
		Connection con = null;
		String ret="";
		String id=(String) param.get("id");
		String unit=(String) param.get("unit");
		try {
			// Both values are validated before they are concatenated into SQL. A null id passes
			// through and produces "where id=null", which matches no row under SQL null
			// comparison.
			id=requireNumber(id);
			unit=requireNumber(unit);
			con = db.getConnection();
			
			DataStore_2 ds=DataStoreFactory.newDataStore(con, " select * from  oa_homepage   where id="+id);
			ds.retrieve();
			// With no matching row, row 0 is inserted so the loop below has a row to fill.
			if(ds.getRowCount()==0){
				ds.insertRow(0);
			}
			ds.setUpdateProperty("oa_homepage", "id",  "*|~id",  "id");
			@SuppressWarnings("rawtypes")
			Iterator it=param.keySet().iterator();
			while(it.hasNext()){
				String col=(String) it.next();
				ds.setValue(0, col, param.get(col));
			}
			
		// A failed update becomes an exception carrying the datastore's error message, which the
		// catch block returns in <error>.
		if(!ds.update(true)){
			throw new Exception(ds.getError().getMessage());
		}
		// After saving, the datastore is re-read and the id returned is taken from row 0 of that
		// result.
		ds.retrieve("unit="+unit);			
        ds.retrieve();
        id=ds.getString(0,"id");
			ret =  "<ok>true</ok><id>"+id+"</id>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;		
	}

	/**
	 * Accepts an optional minus sign followed by digits after trimming: " 42 " gives "42" and "-7"
	 * passes, while "4.2" and "" throw. Null is returned as null.
	 */
	private static String requireNumber(String v) throws Exception {
		if (v == null) {
			return null;
		}
		String t = v.trim();
		if (!t.matches("-?\\d+")) {
			throw new Exception("invalid number: " + v);
		}
		return t;
	}
	
	/**
	 * Sets the custom head template for a bmid. When enabled is "0", the id is forced to 0
	 * whatever templateid says.
	 */
	public String setCustomHeadTemplate(String enabled,String bmid,String templateid) {
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
// A null enabled throws here and is reported as an error, so it is never treated as disabled.
if(enabled.equals("0")){
	templateid="0";
}
			System_BaseInfo.getInstance(request()).setCustomHeadTemplateId(FF.String2Int(bmid), FF.String2Int(templateid));
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
	}
	
	/**
	 * Rewrites kno2doc.bat under AppRoot with a command line that starts soffice.exe from the
	 * given folder. The old file is deleted first.
	 */
	public String SetOpenOfficePath(String path) {
		User user = User.getUserFromRequest(this);
		
		String ret="";
		try {
			String file =System_BaseInfo.AppRoot+"/kno2doc.bat";
			FF.DeleteFile(file);
			String s=path;
			// Surrounding quotes are stripped, e.g. "\"C:\\app\\program\"" becomes C:\app\program.
			if(s.startsWith("\"")){
				s=s.substring(1);
			}
			if(s.endsWith("\"")){
				s=s.substring(0, s.length()-1).trim();
			}
			// A separator is added only when the path ends with neither File.separator nor a
			// backslash, so C:\app\program becomes C:\app\program\.
			if(!s.endsWith(File.separator) && ! s.endsWith("\\")){
				s+=File.separator;	
			}
			// The folder is re-quoted together with the executable; %1, %2 and %3 are batch
			// arguments passed through to the macro call.
			s="\""+s+"soffice.exe\"  -invisible \"macro:///dalnerio.Conversion.ConvertHTMLToWordOrPDF(%1,%2,%3)\" ";
			FF.SaveToFile(file, s);
				ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}		
		
		return ret;
	}

	/**
	 * Any value other than "1" turns log forwarding off at once. With "1", it is turned on and a
	 * task is scheduled to turn it off after 1000*60*30 = 1,800,000 ms, i.e. 30 minutes.
	 */
	public String openServerlogView(String v){
		String ret =  "<ok>true</ok>";
		FF.log2sa=v.equals("1");
		if(v.equals("1")){
			//半小时后自动关闭服务器日志查看.
			DelayRun.delayRun("closeServerLog", new TimerTask(){ 
				 @Override
				public void run() {
					FF.log("关闭客户端查看服务器日志");
					
					FF.log2sa=false;
				}
			     
		     },1000*60*30);
		}	
		
		return ret;
	}
	/**
	 * Stores wx_appid under a key with no unit prefix and copies it into the static field.
	 */
	public String set_wx_appid(String appid){
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			WiseScript.SetScript(con, "wise_config", "oa\\wx_appid", appid);
			System_BaseInfo.wx_appid=appid;
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
		
	}
/**
 * Same pattern for wx_partner, with no unit prefix.
 */
public String set_wx_partner(String partner){
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();

		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			WiseScript.SetScript(con, "wise_config", "oa\\wx_partner", partner);
			System_BaseInfo.wx_partner=partner;
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}		
		return ret;
		
	}
/**
 * Same pattern for wx_partner_key; the value is stored as received.
 */
public String set_wx_partner_key(String partner_key){
	User user = User.getUserFromRequest(this);
	DBF db = DBF.getInstance();

	Connection con = null;
	String ret="";
	try {
		con = db.getConnection();
		WiseScript.SetScript(con, "wise_config", "oa\\wx_partner_key", partner_key);
		System_BaseInfo.wx_partner_key=partner_key;
		ret =  "<ok>true</ok>";
	} catch (Exception e) {
        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
	}finally{
		db.ReleaseConnection(con);
	}		
	return ret;
	
}

/**
 * Stores qywx_cropid, updates the static field, and only then calls QYWX.refreshAccessToken. A
 * refresh failure is reported as an error even though the key is already stored.
 */
public String set_qywx_cropid(String appid){
	User user = User.getUserFromRequest(this);
	DBF db = DBF.getInstance();

	Connection con = null;
	String ret="";
	try {
		con = db.getConnection();
		WiseScript.SetScript(con, "wise_config", "oa\\qywx_cropid", appid);
		System_BaseInfo.qywx_cropid=appid;
		QYWX.refreshAccessToken();
		ret =  "<ok>true</ok>";
	} catch (Exception e) {
        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
	}finally{
		db.ReleaseConnection(con);
	}		
	return ret;
	
}
/**
 * Same store, field update and refresh order as set_qywx_cropid, for qywx_agentid.
 */
public String set_qywx_agentid(String qywx_agentid){
	User user = User.getUserFromRequest(this);
	DBF db = DBF.getInstance();

	Connection con = null;
	String ret="";
	try {
		con = db.getConnection();
		WiseScript.SetScript(con, "wise_config", "oa\\qywx_agentid", qywx_agentid);
		System_BaseInfo.qywx_agentid=qywx_agentid;
		QYWX.refreshAccessToken();
		ret =  "<ok>true</ok>";
	} catch (Exception e) {
        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
	}finally{
		db.ReleaseConnection(con);
	}		
	return ret;
	
}
/**
 * The text is stored as received, while the static field holds the FF.String2Int value.
 */
public String set_wx_needBindInnerUser(String wx_needBindInnerUser){
	User user = User.getUserFromRequest(this);
	DBF db = DBF.getInstance();

	Connection con = null;
	String ret="";
	try {
		con = db.getConnection();
		WiseScript.SetScript(con, "wise_config", "oa\\wx_needBindInnerUser", wx_needBindInnerUser);
		System_BaseInfo.wx_needBindInnerUser=FF.String2Int(wx_needBindInnerUser);
		ret =  "<ok>true</ok>";
	} catch (Exception e) {
        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
	}finally{
		db.ReleaseConnection(con);
	}		
	return ret;
	
}
/**
 * Any value starting with "http" is rejected. One trailing slash is removed, so "host/" becomes
 * "host" but "host//" becomes "host/". The normalized value is returned in <domain>.
 */
public String set_wx_domain(String domain){
	User user = User.getUserFromRequest(this);
	DBF db = DBF.getInstance();

	Connection con = null;
	String ret="";
	try {
		con = db.getConnection();
		if(domain.startsWith("http")){
			throw new Exception("只要域名，不要http://");
		}
		if(domain.endsWith("/")){
			domain=domain.substring(0,domain.length()-1);
		}
		WiseScript.SetScript(con, "wise_config", "oa\\wx_domain", domain);
		System_BaseInfo.wx_domain=domain;
		ret =  "<ok>true</ok><domain>"+domain+"</domain>";
	} catch (Exception e) {
        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
	}finally{
		db.ReleaseConnection(con);
	}		
	return ret;
	
}
/**
 * Applies the same checks as set_wx_domain but writes the qywx_domain key and static field.
 */
public String set_wx_domain2(String domain){
	User user = User.getUserFromRequest(this);
	DBF db = DBF.getInstance();

	Connection con = null;
	String ret="";
	try {
		con = db.getConnection();
		if(domain.startsWith("http")){
			throw new Exception("只要域名，不要http://");
		}
		if(domain.endsWith("/")){
			domain=domain.substring(0,domain.length()-1);
		}
		WiseScript.SetScript(con, "wise_config", "oa\\qywx_domain", domain);
		System_BaseInfo.qywx_domain=domain;
		ret =  "<ok>true</ok><domain>"+domain+"</domain>";
	} catch (Exception e) {
        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
	}finally{
		db.ReleaseConnection(con);
	}		
	return ret;
	
}
/**
 * The secret is encrypted with FF.EncryptString before storage. No static field is set here;
 * initWX and WX.refreshAccessToken run after the write, and the encrypted form is returned in
 * <secret>.
 */
public String set_wx_secret(String secret){
	User user = User.getUserFromRequest(this);
	DBF db = DBF.getInstance();

	Connection con = null;
	String ret="";
	try {
		con = db.getConnection();
		secret=FF.EncryptString(secret, "<ENCRYPT_KEY>");
		WiseScript.SetScript(con, "wise_config", "oa\\wx_secret", secret);
		System_BaseInfo.initWX();
		WX.refreshAccessToken();
		
		
		ret =  "<ok>true</ok><secret>"+secret+"</secret>";
	} catch (Exception e) {
        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
	}finally{
		db.ReleaseConnection(con);
	}		
	return ret;
	
}
/**
 * Same order as set_wx_secret: encrypt, store under oa\qywx_secret, initQYWX, then refresh the
 * QYWX token.
 */
public String set_qywx_secret(String secret){
	User user = User.getUserFromRequest(this);
	DBF db = DBF.getInstance();

	Connection con = null;
	String ret="";
	try {
		con = db.getConnection();
		secret=FF.EncryptString(secret, "<ENCRYPT_KEY>");
		WiseScript.SetScript(con, "wise_config", "oa\\qywx_secret", secret);
		System_BaseInfo.initQYWX();
		QYWX.refreshAccessToken();
		
		
		ret =  "<ok>true</ok><secret>"+secret+"</secret>";
	} catch (Exception e) {
        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
	}finally{
		db.ReleaseConnection(con);
	}		
	return ret;
	
}


	/**
	 * Stores the whole configuration text unchanged under oa\sapjco and mirrors it into
	 * evvobexConfig.
	 */
	public String SetEVVOBEX(String v) {		
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();
				
		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			user.getUnit();
																						
           WiseScript.SetScript(con, "wise_config", "oa\\sapjco", v);	
           System_BaseInfo.evvobexConfig=v;
				
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}					
		
		return ret;
	}
	/**
	 * Rebuilds the configuration text with a new password. The store and evvobexConfig_encyped get
	 * the encrypted password; evvobexConfig keeps it in plain form.
	 */
	public String SetEVVOBEXWithPWD(String v,String pwd) {		
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();
				
		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			user.getUnit();
			// Text from the start through "passwd" is kept (p1+6), then " =" and the password, a
			// fixed comment line, and everything from "jco.client.lang" on. For "x passwd
			// =old\r\njco.client.lang=1" the result is "x passwd =P\r\n#语言\r\njco.client.lang=1".
			int p1=v.indexOf("passwd");
			// If "jco.client.lang" is absent, p2 is -1 and substring throws; the catch block
			// returns that as an error before anything is stored.
			int p2=v.indexOf("jco.client.lang");
			String pwd2=FF.EncryptString(pwd, "<ENCRYPT_KEY>");
			String ok=v.substring(0, p1+6)+" ="+pwd2 +"\r\n#语言\r\n"+v.substring(p2);
			System_BaseInfo.evvobexConfig=v.substring(0, p1+6)+" ="+pwd +"\r\n#语言\r\n"+v.substring(p2);
			System_BaseInfo.evvobexConfig_encyped=ok;			
           WiseScript.SetScript(con, "wise_config", "oa\\sapjco", ok);	
        ret =  "<ok>true</ok><sap>"+System_BaseInfo.evvobexConfig_encyped+"</sap>";
 
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}					
		
		return ret;
	}
	
	/**
	 * Key used by setAdditionalBackupScript; unlike the other keys it has no oa\ or unit prefix.
	 * Because it is static and not final, reassigning it changes the key that later calls write.
	 */
	public static String additional_backup_config="additional_backup_config";
	
	/**
	 * Stores the backup script text unchanged under additional_backup_config; no cached field is
	 * updated.
	 */
	public String setAdditionalBackupScript(String s) {		
		User user = User.getUserFromRequest(this);
		DBF db = DBF.getInstance();
				
		Connection con = null;
		String ret="";
		try {
			con = db.getConnection();
			user.getUnit();
																						
           WiseScript.SetScript(con, "wise_config", additional_backup_config, s);							
			ret =  "<ok>true</ok>";
		} catch (Exception e) {
	        ret =  "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			db.ReleaseConnection(con);
		}					
		
		return ret;
	}
}
