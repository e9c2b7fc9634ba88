/*
 * Decides whether the installation is registered and how many days of use remain, and separately
 * checks a hardware key. The constructor works only on Windows hosts. It reads or creates
 * encrypted install and login dates in the wise_config store, then reads the unit name, end date
 * and serial, and computes Registed and LeftDays. Each constructed object replaces the static
 * instance; getInstance starts a service run when none exists and then returns whatever instance
 * holds. On other systems the field defaults stand, IsValidSN accepts every serial and getLeftDays
 * reports 999. CheckDog reads IDs and a stored string from the key and compares that string with
 * an encoding of the IDs.
 */
package dalnerio;

import System.WiseScript;

import com.softkey.SoftKey;
import com.softkey.jsyunew3;

import java.net.InetAddress;
import java.sql.Connection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import dalnerio.util.SMD5;

/*
 * 软注册及加密锁校验类
 */
public class Test {

    /**
     * Holds the most recently constructed object, because the constructor assigns it; getInstance
     * reads it.
     */
    private static Test instance = null;
    /**
     * These defaults (registered, 100 days) remain when the constructor skips the checks or
     * GetRegInfo throws before assigning them.
     */
    private boolean Registed = true;
    private String UnitName = "";
    private int LeftDays = 100;
    private Date TerminateDate = new Date();
    private Date InstallDate = null;
    private Date LoginDate = null;
    
    private static Test gtest = null;
    private HttpServletRequest request ;
    
	/**
	 * Shared "yyyy.MM.dd" format used for the stored dates and for the date inside the serial
	 * hash, so both must keep this pattern.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd") ;
	private Connection con ;

	private static boolean isWindows = true ;
	static {
		// Logs every system property, then sets isWindows when os.name, lower-cased, starts with
		// "windows".
		FF.log("系统属性") ;
		Iterator it = System.getProperties().keySet().iterator() ;
		while(it.hasNext()) {
			String key = (String)it.next() ;
			String value = System.getProperty(key) ;
			FF.log(key+"="+value) ;
		}
		String OS = System.getProperty("os.name").toLowerCase();
		System.out.print(OS);
		isWindows = OS.startsWith("windows") ;
	}
    public static Test getInstance() {
        if (instance == null) {
        	FF.runService("servlet/dalnerio.service.Service_RegistTest") ;
        }

        return instance;
    }

    /**
     * Order matters: initLoginDate falls back on InstallDate, and GetRegInfo uses both dates.
     */
    public Test(Connection con_) { 
		con = con_ ;
		if(isWindows) {
	    	initInstallDate() ;
	    	initLoginDate() ;
	        GetRegInfo();
		}
	    instance = this;
    } 
    
    
    private void initInstallDate() {
    	try {
	       	String key1 = "{A363AD83-8BFF-4f64-AD03-4271114932A4}" ;
	       	String key2 = "{31F5AA44-0248-4f88-BBF9-7ED1DCCFCBB5}" ;
			
			// If the stored entry is empty, today's date is encrypted and saved, so the first run
			// counts as the install day. A null result makes t.equals throw NullPointerException,
			// and the catch then uses today.
			String t = WiseScript.GetScript(con, "wise_config", key1+"\\"+key2);
			if(t.equals("")) {
				t = sdf.format(new Date()) ;
				t = FF.EncryptString(t, "wisesoft") ;
				WiseScript.SetScript(con, "wise_config", key1+"\\"+key2, t) ;
			}
			t = FF.DecryptString(t, "wisesoft") ;
			// Passes today minus 60 days as the alternative date for a stored value that does not
			// convert.
			InstallDate = FF.yyyyMMdd2Date(t, FF.NextDay(new Date(),-60)) ;
    	}
    	catch(NullPointerException e) {
    		InstallDate = new Date() ;
    	}

    }
    private void initLoginDate() {

       	String key = "{7E1E39AB-51A9-41b2-A35A-89AD02192EF6}" ;
       	String RegPath = "{F58C75F6-8D19-4b33-B814-6F02CA0FCC25}" ;
		
		String t = WiseScript.GetScript(con, "wise_config", key+"\\"+RegPath);
		if(t.equals("")) {
			t = sdf.format(new Date()) ;
			t = FF.EncryptString(t, "wisesoft") ;
			WiseScript.SetScript(con, "wise_config", key+"\\"+RegPath, t) ;
		}
		
		t = FF.DecryptString(t, "wisesoft") ;

		// With a ParsePosition, parse returns null instead of throwing on bad text, which the null
		// check below relies on.
		ParsePosition p = new ParsePosition(0) ;
		LoginDate = sdf.parse(t,p) ;
		
		// 如果记录的登录日期有错，重置为安装日期+1天
		if(LoginDate==null) LoginDate = FF.NextDay(InstallDate,1) ;
		
		// 如果登录日期在今天之前，设为今天，否则为登录日期+1天
		Date now = new Date() ;
		if(LoginDate.before(now)) {
			LoginDate = now ;
		}
		else {
			LoginDate = FF.NextDay(LoginDate,1) ;
		}

		// 把登录日期强制设为当前时间
		LoginDate = new Date() ;
		// Writes today's date back, encrypted, so the next start reads it from the store.
		t = sdf.format(LoginDate) ;
		t = FF.EncryptString(t, "wisesoft") ;
		WiseScript.SetScript(con, "wise_config", key+"\\"+RegPath, t) ;

    }
    
    /**
     * Builds an MD5 over the unit name, fixed separator strings, the end date as yyyy.MM.dd, the
     * application path and a hardware ID. The first ID is the MD5 of the MAC address. SN only has
     * to contain the hash as a substring, so one SN value can hold several serials.
     */
    public static boolean IsValidSN(String UnitName, java.util.Date TerminateDate,String SN, String appPath) {
      if (!isWindows) return true;
      GetMacAddress test1 = new GetMacAddress();
      String mac = test1.getMacAddress();
      String hardID = SMD5.MD5(mac);
      
      FF.log("识别码："+hardID) ;
      FF.log(sdf.format(TerminateDate)) ;
      FF.log(appPath) ;
      String sn = SMD5.MD5(UnitName + "{D9878D72-F410-471d-9C56-0BF398BF1AD6}" + sdf.format(TerminateDate) +
          "{BABA005A-F835-4d07-A0A4-24FC8839271C}" +
          appPath + "{755F334A-2F37-4418-B801-CEACAFB67553}" +
          hardID);
      if (SN.indexOf(sn) >= 0) return true;
  	  // Second attempt: the hardware ID is the MD5 of the COMPUTERNAME environment variable, so a
  	  // serial made for either the MAC address or the computer name is accepted.
  	  Map<String, String>map= System.getenv();
  	  String name = map.get("COMPUTERNAME");
  	  hardID = SMD5.MD5(name);
      
      FF.log("识别码："+hardID) ;
      FF.log(sdf.format(TerminateDate)) ;
      FF.log(appPath) ;
      sn = SMD5.MD5(UnitName + "{D9878D72-F410-471d-9C56-0BF398BF1AD6}" + sdf.format(TerminateDate) +
          "{BABA005A-F835-4d07-A0A4-24FC8839271C}" +
          appPath + "{755F334A-2F37-4418-B801-CEACAFB67553}" +
          hardID);
      if (SN.indexOf(sn) >= 0) return true;
      return false;
    }

    private void GetRegInfo() {
    	try {
			 
			UnitName = WiseScript.GetScript(con, "wise_config", "oa\\unitname");
			// An end date that does not convert falls back to today.
			TerminateDate = FF.yyyyMMdd2Date(WiseScript.GetScript(con, "wise_config", "oa\\terminate"),new Date());
			String SN = WiseScript.GetScript(con, "wise_config", "oa\\serialno");
			String appPath = System_BaseInfo.AppRoot ;
			
			Registed = IsValidSN(UnitName, TerminateDate,SN, appPath);
			FF.log("软注册是否已注册："+Registed) ;	
			FF.log("到期日期："+TerminateDate) ;
			FF.log("登录日期："+LoginDate) ;
			
			LoginDate = new Date() ;
			
			if (Registed) {
				// Registered: days from now to the end date. Unregistered: a 30-day trial counted
				// from install; if 10 days have passed, LeftDays is 30 - 10 = 20.
				LeftDays = FF.DaysBetween(TerminateDate,LoginDate);
				
			} else {
				LeftDays = 30-FF.DaysBetween(LoginDate,InstallDate);
			}
			// 如果注册日期已到期，或者总天数低与安装的天数，返回0
			if(LeftDays<0) LeftDays = 0 ;
			
			String s = InetAddress.getLocalHost().getHostName();
			// A host named devhost3 always gets 999 days. Any exception in this method is
			// swallowed, and fields not yet assigned keep their defaults.
			if(s.equals("devhost3")) LeftDays = 999 ;
			FF.log("软注册剩余天数："+LeftDays) ;    		
    	}
    	catch(Exception e) {
    		
    	}

    }
	public int getLeftDays() {
		// Hosts whose name contains "devhost", and non-Windows hosts, always report 999 regardless
		// of the stored value.
		if(FF.getHostName().indexOf("devhost")>=0) return 999 ;
		if(!isWindows) return 999 ;
		return LeftDays;
	}
	public boolean isRegisted() {
		return Registed ;
	}
	public java.util.Date getTerminateDate() {
		return TerminateDate ;
	}
	/**
	 * Each key call is followed by get_LastError, and any nonzero error returns false. The ID
	 * string joins the two IDs in hex with no padding.
	 */
	public boolean CheckDog() {

		new jsyunew3();

		String FindString = "";
		int KEY_ID_1, KEY_ID_2;

		FindString = jsyunew3.FindPort(0);
		//查找加密锁
		if (jsyunew3.get_LastError() != 0)
		{
			System.out.println("未找到加密锁,请插入加密锁后，再进行操作。");
			return false;
		}

		KEY_ID_1 = (int) jsyunew3.GetID_1(FindString); //查单片机ID号
		if (jsyunew3.get_LastError() != 0) {
			System.out.println("返回ID1错误");
			return false;
		}

		KEY_ID_2 = (int) jsyunew3.GetID_2(FindString);
		if (jsyunew3.get_LastError() != 0) {
			System.out.println("返回ID1错误");
			return false;
		}
		String id = Integer.toHexString(KEY_ID_1) +
		            Integer.toHexString(KEY_ID_2) ;

		System.out.println("已成功返回锁的ID号:" + id) ;
		

//-----------------------------------------------------------------------------
//版本号的查找与读取

		int version = jsyunew3.GetVersion(FindString);
		if (jsyunew3.get_LastError() != 0) {
			System.out.println("返回版本号错误");
			return false;
		}
		System.out.println("已成功返回锁的版本号:" + Integer.toString(version));

//-----------------------------------------------------------------------------
//校验口令的生成与读取
		SoftKey mysoftkey = new SoftKey() ;
        // The expected content is the ID string encoded with a fixed key; the return value
        // compares it with the string stored in the key.
        String key = mysoftkey.StrEnc(id, "wisesoft");

		String KEY_Password = "ffffffff";

		byte buf[] = new byte[1];
		buf = new byte[1];
		// 先读取锁内字符串的长度，再按长度读取字符串
		int ret = jsyunew3.YReadEx((short) 0, (short) 1, KEY_Password, KEY_Password, FindString);
        int nlen = jsyunew3.GetBuf(0);
		if(ret!=0)
		{
			System.out.println("读取字符串长度错误。错误码：");
			return false;
		}
        String outString =jsyunew3.NewReadString(1,nlen,KEY_Password,KEY_Password,FindString);
		// A failed string read is only printed, and the final comparison still decides the result.
		if (jsyunew3.get_LastError() != 0) {
			System.out.println("读取字符串(带长度)错误。错误码：");
		}
		else
			System.out.println("已成功读取字符串(带长度)：" + outString);

		return key.equals(outString) ;
	}
    
    

}
