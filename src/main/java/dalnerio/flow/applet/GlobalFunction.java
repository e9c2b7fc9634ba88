/*
 * Gives scripts running in a browser applet one object for server work, dialogs and small
 * utilities. Most methods pack their arguments into an RPCParameter, call a named function on a
 * servlet under HomeURL through RPC.Call, and turn the reply into a plain value: often "" for
 * success and the error text otherwise, or a fallback such as 0, -1, "" or null. Dialog and
 * navigation methods reach the page through JSObject on the applet, and alert and confirm fall
 * back to Swing dialogs when that fails. A static map holds script variables shared by every
 * instance, and updateAll sends the pending SQL of several DataStore_2 objects in one server call.
 */
package dalnerio.flow.applet;

import sollevex.RPC;
import sollevex.RPCParameter;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import jun.db.util.Base64Coder;
import jun.db.util.Escape;

import netscape.javascript.JSObject;

import org.apache.regexp.RE;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import org.mozilla.javascript.Context;

public class GlobalFunction implements GlobalFunctionI {
	public String HomeURL;
	/**
	 * Parent for Swing dialogs and the source of the browser window for JSObject calls. It may be
	 * null, as in main, where dialogs get no parent and JSObject calls fail into their catch
	 * blocks.
	 */
	public JApplet applet;
	
	/**
	 * 根据相对名称或编码获得部门ID号，失败时返回0
	 */
	public int relativeDepartmentId(String groupCode, String relativeNameOrCode){
		RPCParameter p = new RPCParameter();
		
		p.put("groupcode", groupCode);
		p.put("path", relativeNameOrCode);
		// The reply's "groupid" is read with a default of 0, so a successful call that returns no
		// id gives the same 0 as a failed one.
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "relativeDepartmentId", p);
		
		if (p.Success){
			return p.get("groupid",0);
		}else{
			System.out.println(p.ErrorText);
			return 0;
		}
		
	}
	
	/**
	 * 
	 * @param homeURL 格式为 http://oa.example/dalnerio/ 必须以“/”结束
	 */
	public GlobalFunction(String homeURL, JApplet applet){
		// Neither argument is checked here; a homeURL without the trailing slash only shows up
		// later, as failing RPC calls.
		this.HomeURL = homeURL;
		this.applet = applet;
	}
	
	/**
	 * Shows a warning message. A small applet uses the page's own alert; otherwise, or when that
	 * call throws, a Swing dialog is used.
	 */
	public void alert(String msg){
		// applet 尺寸很小时改用浏览器的 alert
		boolean needAlert = false;
		if (this.applet!=null){
			Rectangle rc = this.applet.getBounds();
			System.out.println("alert : " + rc );
			// Either side of 100 pixels or less is enough: a 300x80 applet takes the browser path,
			// and a 300x200 one goes straight to Swing.
			if ((rc.width<=100) || ((rc.height<=100))){
				needAlert = true;
			}
		}
		
		if (needAlert){
			try{
		      	// Throws when there is no browser window behind the applet (for example a null
		      	// applet or no JavaScript bridge), and the catch then shows the same Swing dialog
		      	// as the other branch.
		      	JSObject win = JSObject.getWindow(this.applet);
		      	win.call("alert", msg);
			}catch(Exception e){
				JOptionPane.showMessageDialog(this.applet, msg, "提示", JOptionPane.WARNING_MESSAGE);
			}
		}else{
			JOptionPane.showMessageDialog(this.applet, msg, "提示", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public boolean confirm(String msg){
		// The true passed here has no effect, because the two-argument version never reads
		// defaultValue.
		return confirm(msg, true);
	}
	
	public boolean confirm(String msg, boolean defaultValue){
		// defaultValue无效
		int result;
		if (applet!=null){
			Rectangle rc =  applet.getBounds();
			// applet 不可见时改用浏览器的 confirm
			if ((rc.width<=1) || ((rc.height<=1))){
		      	try{
		      		JSObject win = JSObject.getWindow(applet);
		      		Object ret = win.call("confirm", msg);
		      		// The page returns a JavaScript value, which ObjectTool converts to Boolean;
		      		// pressing Cancel in the browser gives false.
		      		return (Boolean)ObjectTool.ChangeType(ret,"java.lang.Boolean");		      	
		      	}catch(Exception e){
		      		// Swing fallback for the hidden-applet case; YES_OPTION is 0, so only the
		      		// first button gives true.
		      		result = JOptionPane.showConfirmDialog(applet, msg , "请选择", JOptionPane.YES_NO_OPTION);
		      		if (result==0)
		      			return true;
		      		else
		      			return false;
		      	}
			}
		}
		// Custom captions replace the usual Yes/No buttons. options[1], the second button, is the
		// initial selection, so pressing Enter at once answers false; closing the window returns
		// -1, which is also false.
		Object[] options = {"  是  ","  否  "};
		result = JOptionPane.showOptionDialog(applet, msg, "请选择", JOptionPane.YES_NO_OPTION ,JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		if (result==0)
			return true;
		else
			return false;
	}

	public DataStore_2 createDataStore(String dbpool, String sql, String dbCharset, String charset){
		// Passes HomeURL so the datastore reaches the same server, plus the pool, SQL and both
		// charsets; the last argument is fixed for every datastore built here.
		return DataStoreFactory.newDataStore(HomeURL, dbpool, sql, dbCharset, charset , -999999);
	}
	
	public DataStore_2 createDataStore(String dbpool, String sql){
		// Empty strings are passed for both charsets and are handed unchanged to the four-argument
		// version.
		return createDataStore(dbpool, sql, "", "");
	}
	
	/**
	 * Blocks the calling thread for the given milliseconds; an interrupt ends the sleep early and
	 * the exception is swallowed without a trace.
	 */
	public void delay(int delay){
		try{
			Thread.sleep(delay);
		}catch(Exception e){}
	}
	
	/**
	 * Returns a fixed 0 with no server call. The other current-user, current-unit and
	 * current-group getters here likewise return 0 or null, so callers cannot learn real values
	 * from them.
	 */
	public int currentLoginDepartmentIdOfCurrentUser(){
		return 0;
	}
	
	public int getCurrentUnitId(){
		return 0;
	}
	
	public String getCurrentUnitName(){
		return null;
	}
	
	public int getCurrentUserId(){
		return 0;
	}
	
	public String getCurrentUserName(){
		return null;
	}
	
	public String getCurrentUserShowName(){
		return null;
	}
	
	public String getCurrentUserSsoName(){
		return null;
	}

	public String getStringFromFile(String file){
		// Defaults the file charset to UTF-8.
		return getStringFromFile(file, "UTF-8");
	}

	public String getStringFromFile(String file, String charset) {
		RPCParameter p = new RPCParameter();
		
		p.put("file", file);
		p.put("charset", charset);
		// The file is read by the server, so the path is resolved there, not on the client
		// machine. An empty file and a failed call both return "", and only a failure prints the
		// error.
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "GetStringFromFile", p);
		
		if (p.Success){
			return p.get("string", "");
		}else{
			System.out.println(p.ErrorText);
			return "";
		}
		
	}

	/**
	 * Chains the server read into parseXML; if the read fails, the "" it returns is parsed and the
	 * result is null.
	 */
	public Element getXMLConfig(String file) {
		String s = this.getStringFromFile(file);
		return parseXML(s);
	}

	/**
	 * Parses the text with kXML into a DOM and returns its root element. Any parse error is
	 * printed and turned into null, so callers must check for null before walking the tree.
	 */
	public Element parseXML(String s){
		try{
			KXML xml = KXML.newInstance(s);
			Document document = new Document();
			document.parse(xml);
			Element ret = document.getRootElement();
			return ret;
		}catch(Exception e){
			System.out.println(e.getMessage());
			return null;
		}
	}

	public String getUnitProperty(int unit, String propertyName) {
		RPCParameter p = new RPCParameter();
		
		p.put("unit", unit);
		p.put("property", propertyName);
		// On failure the error text itself is returned, so a caller cannot tell a property value
		// from an error message by the result alone.
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "getUnitProperty", p);
		
		if (p.Success){
			return p.get("value", "");
		}else{
			System.out.println(p.ErrorText);
			return p.ErrorText;
		}
		
	}
	
	public String newGUID(){
		// Delegates to the same generator that newWork uses when its data carries no guid.
		return DataStoreFactory.newGUID();
	}

	public Date newDate(){
		RPCParameter p = new RPCParameter();
		
		// Asks the server for its clock. A failure, or a reply with no "serverdate", falls back to
		// the local time, so the result is never null but may come from the client machine.
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "getServerDate", p);
		
		if (p.Success){
			return p.get("serverdate", new Date());
		}else{
			System.out.println(p.ErrorText);
			return new Date();
		}

	}

	public String newWork(Object flowid, int templateid, int owner,
			String subject, String querymobile, int level, String rq,
			String data, String thirdData, String firstStepThirdData, int pworkid) {
		// A "guid" already present in the form data is reused, so the work record and the form
		// share one key; only when it is missing or empty is a fresh GUID made here.
		ZDataParser zdp = new ZDataParser(data);
		String guid = zdp.get("guid", "");
		if (guid.equals("")){
			guid = DataStoreFactory.newGUID();
		}
		RPCParameter p = new RPCParameter();
		
		p.put("flowid", flowid);
		p.put("templateid", templateid);
		p.put("owner", owner);
		p.put("subject", subject);
		p.put("querymobile", querymobile);
		p.put("guid", guid);
		p.put("level", level);
		p.put("rq", rq);
		p.put("data", data);
		p.put("thirddata", thirdData);
		p.put("firststepthirddata", firstStepThirdData);
		p.put("pworkid", pworkid);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "CreateWork", p);
		
		if (p.Success){
			// The guid is returned, not a server id, because it was chosen before the call; ""
			// marks a failed creation.
			return guid;
		}else{
			System.out.println(p.ErrorText);
			return "";
		}
		
	}

	/**
	 * Returns "" on success and the server's error text otherwise.
	 */
	public String commitFirstStep(String workGuid, int toWhom, int groupId){
		RPCParameter p = new RPCParameter();
		
		p.put("workGuid", workGuid);
		p.put("toWhom", toWhom);
		p.put("groupid", groupId);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "commitFirstStep", p);
		
		if (p.Success){
			return "";
		}else
			return p.ErrorText;
	}
	
	/**
	 * A new Random is made on each call. The result lies in 0 to n-1, and n of 0 or less makes
	 * nextInt throw IllegalArgumentException, which is not caught.
	 */
	public int random(int n){
		Random r = new Random();
		return r.nextInt(n);
	}

	/**
	 * Calls the page's own refreshWorkCount function; when there is no page or no such function,
	 * the exception message is only printed.
	 */
	public void refreshWorkCount(){
		try{
			JSObject win = JSObject.getWindow(this.applet);
			win.call("refreshWorkCount") ;	
		}catch(Exception e){
			System.out.println(e.getMessage());
		}	
	}

	public int getCurrentUserGroupId() {
		return 0;
	}

	public String getCurrentUserGroupName() {
		return null;
	}


    /**
     * Small console check: prints the text with each newline turned into "---", then ten numbers
     * from 0 to 7. An empty home URL and a null applet are enough, because random makes no server
     * call.
     */
    public static void main(String[] args){
            String s = "aaa\nbbb\nccc\nddd";
            s = s.replaceAll("\n", "---");
            System.out.println(s);

            GlobalFunction gf = new GlobalFunction("",null);
            for (int i=0;i<10;i++){
                    System.out.print(gf.random(8));
                    System.out.print("   ");
            }
            System.out.println();
    }

	/**
	 * Fire-and-forget: the RPC reply is discarded, so failures are neither reported nor printed.
	 * sendSMS3, sendSMS4, alert2, navigate2 and navigate3 behave the same way.
	 */
	public void sendSMS2(String info, int userid) {
		RPCParameter p = new RPCParameter();
		
		p.put("info", info);
		p.put("userid", userid);
		RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "sendSMS2", p);

	}

	public void sendSMS3(String info, String whom) {
		RPCParameter p = new RPCParameter();
		
		p.put("info", info);
		p.put("whom", whom);
		RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "sendSMS3", p);

	}

	public void sendSMS4(String info, String whom, String tel) {
		RPCParameter p = new RPCParameter();
		
		p.put("info", info);
		p.put("whom", whom);
		p.put("tel", tel);
		RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "sendSMS4", p);

	}

	public void alert2(String msg, int userid) {
		RPCParameter p = new RPCParameter();
		
		p.put("msg", msg);
		p.put("userid", userid);
		RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "alert2", p);
	}

	/**
	 * Opens a URL in a new browser window. A relative path is resolved against HomeURL before the
	 * call.
	 */
	public void navigate(String url) {
		String t = url.toLowerCase();
		if (!t.startsWith("http")){
			if (url.startsWith("/")||url.startsWith("\\")){
				url = url.substring(1);
			}
			url = HomeURL + url;
		}

		try{
			JSObject win = JSObject.getWindow(this.applet);
			// Runs window.open with the URL; without a page behind the applet the exception
			// message is printed and nothing opens.
			win.call("open", url);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}	
	}

	public void navigate2(String url, int userid) {
		RPCParameter p = new RPCParameter();
		
		p.put("url", url);
		p.put("userid", userid);
		RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "navigate2", p);
	}

	public void navigate3(String oaurl, int userid) {
		RPCParameter p = new RPCParameter();
		
		p.put("url", oaurl);
		p.put("userid", userid);
		RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "navigate3", p);
	}

	/**
	 * Returns "" on failure and also when the server has no "value", so a missing setting and a
	 * failed call look the same.
	 */
	public String getConfig(String name) {
		RPCParameter p = new RPCParameter();
		
		p.put("name", name);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "getConfig", p);
		
		if (p.Success){
			return p.get("value", "");
		}else{
			return "";
		}
		
	}

	/**
	 * The reply is assigned but never read, so a failed delete is silent; setConfig likewise
	 * ignores its result.
	 */
	public void deleteConfig(String name) {
		RPCParameter p = new RPCParameter();
		
		p.put("name", name);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "deleteConfig", p);
		
	}

	public void setConfig(String name, String value) {
		RPCParameter p = new RPCParameter();
		
		p.put("name", name);
		p.put("value", value);
		RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "setConfig", p);
		
	}

	/**
	 * Downloads the whole response into memory and returns it as text in the given charset, or as
	 * Base64 when needBase64Encode is set, which suits binary content.
	 */
	public String getStringFromURL(String surl, String charset, boolean needBase64Encode) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		ByteArrayOutputStream bas = null;
		try{
			URL  url = new URL(surl); 

			URLConnection  urlcon = url.openConnection(); 

			urlcon.setRequestProperty("Content-Type", "application/octet-stream");

			// Turns off cached responses so each call fetches fresh content.
			urlcon.setUseCaches(false); 

			bis = new BufferedInputStream(urlcon.getInputStream()); 

			bas = new ByteArrayOutputStream();
			bos = new BufferedOutputStream(bas);

			byte buffer[] = new byte[4096];
			int actually = 0;
			
			actually = bis.read(buffer);

			// read returns -1 at end of stream, which ends the loop; each chunk holds at most 4096
			// bytes.
			while(  actually>0 ){ 
				bos.write(buffer, 0, actually);
				actually = bis.read(buffer);
			} 
			bos.flush();
			// Closing the buffered stream flushes it into the byte array, whose contents stay
			// readable after close.
			bos.close();
			bis.close();
			
			if (!needBase64Encode){
				String t = new String(bas.toByteArray(), charset);
				return t;
			}else{
				return new String( Base64Coder.encode(bas.toByteArray()));
			}
		    
		}catch(Exception er){
			// Any failure, such as a bad URL, a network error or an unknown charset, returns the
			// exception message itself, so callers cannot tell an error from page content by type.
			return er.getMessage();
		}finally{
			// The streams may already be closed on the normal path; closing them again does no
			// harm and any exception here is ignored.
			try{
				if (bis != null)
					bis.close();
			}catch(Exception e){}
			try{
				if (bos != null)
					bos.close();
			}catch(Exception e){}
		}
		
	}
	
	/**
	 * Static, so every GlobalFunction instance loaded by the same class loader reads and writes
	 * one map. Keys are variable names; values are whatever the setters stored, converted on the
	 * way out by the typed getters.
	 */
	private static HashMap localVar = new HashMap();	
	
	/**
	 * Returns null when the name is absent, holds null, or its value cannot be converted to a Date
	 * by ObjectTool.
	 */
	public Date getDateVar(String var){
		Object v = localVar.get(var);
		if (v==null)
			return null;
		
		try{
			v = ObjectTool.ChangeType(v, "java.util.Date");
			return (Date)v;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Numbers are read directly; other values go through ObjectTool. A missing name or a failed
	 * conversion gives 0, the same as a stored zero.
	 */
	public double getDoubleVar(String var){
		Object v = localVar.get(var);
		if (v==null)
			return 0;
		
		try{
			if (v instanceof Number){
				return ((Number)v).doubleValue();
			}
			v = ObjectTool.ChangeType(v, "java.lang.Double");
			return ((Number)v).doubleValue();
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * Number values are truncated toward zero, so 3.9 gives 3. Other values are parsed from their
	 * text: "42" gives 42, while "3.5" or "abc" throws and gives 0.
	 */
	public int getIntVar(String var){
		Object v = localVar.get(var);
		if (v==null)
			return 0;
		
		try{
			if (v instanceof Number){
				return ((Number)v).intValue();
			}
			return (new Integer(v.toString())).intValue();
		}catch(Exception e){
			return 0;
		}
	}

	/**
	 * Returns the stored object without any conversion, or null when the name is absent.
	 */
	public Object getVar(String var){
		return localVar.get(var);
	}
	
	/**
	 * Uses toString of whatever was stored, so a Date comes back in Date's default text form; a
	 * missing name gives null, not "".
	 */
	public String getStringVar(String var){
		Object v = localVar.get(var);
		if (v==null)
			return null;
		return v.toString();
	}
	
	/**
	 * Storing null is allowed by HashMap; the typed getters then treat the name as absent.
	 */
	public void setDateVar(String var, Date value){
		localVar.put(var, value);
	}
	
	public void setDoubleVar(String var, double value){
		localVar.put(var, new Double(value));
	}
	
	public void setIntVar(String var, int value){
		localVar.put(var, new Integer(value));
	}

	/**
	 * Any object may be stored; later typed getters attempt the conversion when the value is read.
	 */
	public void setVar(String var, Object value){
		localVar.put(var, value);
	}
	
	public void setStringVar(String var, String value){
		localVar.put(var, value);
	}
	
	/**
	 * Returns only the success flag of the server call; the error text is dropped.
	 */
	public boolean addLog(String file, String info){
		
		RPCParameter p = new RPCParameter();
		
		p.put("file", file);
		p.put("info", info);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "addLog", p);
		
		boolean ret = p.Success;
		p = null;
		return ret;
		
	}
	
	public String updateAll2(DataStore_2 ds1, DataStore_2 ds2){
		// Instance form that supplies this object's HomeURL to the static version; updateAll3 to
		// updateAll5 do the same for more datastores.
		return updateAll2(HomeURL, ds1, ds2);
	}
	
	public String updateAll3(DataStore_2 ds1, DataStore_2 ds2,
							DataStore_2 ds3){
		return updateAll3(HomeURL, ds1, ds2, ds3);
	}
	
	public String updateAll4(DataStore_2 ds1, DataStore_2 ds2,
			DataStore_2 ds3, DataStore_2 ds4){
		return updateAll4(HomeURL, ds1, ds2, ds3, ds4);
	}
	
	public String updateAll5(DataStore_2 ds1, DataStore_2 ds2,
							DataStore_2 ds3, DataStore_2 ds4, DataStore_2 ds5){
		return updateAll5(HomeURL, ds1, ds2, ds3, ds4, ds5);
	}
	
	
	/**
	 * Puts the datastores into a list in argument order and hands it to updateAll, so their SQL
	 * reaches the server in that order within each pool.
	 */
	public static String updateAll2(String HomeURL,DataStore_2 ds1, DataStore_2 ds2){
		ArrayList dsList = new ArrayList();
		dsList.add(ds1);
		dsList.add(ds2);
		String ret = updateAll(HomeURL, dsList);
		// updateAll has already cleared the list in its finally block; clearing it again here
		// changes nothing.
		dsList.clear();
		dsList = null;
		return ret;
	}
	
	public static String updateAll3(String HomeURL, DataStore_2 ds1, DataStore_2 ds2,
									DataStore_2 ds3){
		ArrayList dsList = new ArrayList();
		dsList.add(ds1);
		dsList.add(ds2);
		dsList.add(ds3);
		String ret = updateAll(HomeURL, dsList);
		dsList.clear();
		dsList = null;
		return ret;
	}
	
	public static String updateAll4(String HomeURL, DataStore_2 ds1, DataStore_2 ds2,
			DataStore_2 ds3, DataStore_2 ds4){
		ArrayList dsList = new ArrayList();
		dsList.add(ds1);
		dsList.add(ds2);
		dsList.add(ds3);
		dsList.add(ds4);
		String ret = updateAll(HomeURL, dsList);
		dsList.clear();
		dsList = null;
		return ret;
	}
	
	public static String updateAll5(String HomeURL, DataStore_2 ds1, DataStore_2 ds2,
									DataStore_2 ds3, DataStore_2 ds4, DataStore_2 ds5){
		ArrayList dsList = new ArrayList();
		dsList.add(ds1);
		dsList.add(ds2);
		dsList.add(ds3);
		dsList.add(ds4);
		dsList.add(ds5);
		String ret = updateAll(HomeURL, dsList);
		dsList.clear();
		dsList = null;
		return ret;
	}
	
	/**
	 * Collects the pending update SQL of each datastore, groups it by database pool and sends
	 * everything in one ExecuteBatch call. Returns "" on success, else an error text. If any
	 * datastore cannot build its SQL, an exception stops the loop before the server is called, so
	 * nothing is sent.
	 */
	@SuppressWarnings("unchecked")
	public static String updateAll(String HomeURL,ArrayList dsList){
		HashMap sqlMap = new HashMap();
		try{
			for (int di=0;di<dsList.size();di++){
				DataStore_2 ds = (DataStore_2)dsList.get(di);
				// Datastores that share a pool name end up in the same group of the map.
				String dbpool = ds.getDBPoolName();
				ArrayList list = new ArrayList();
				// getUpdateSQL fills the list with this datastore's statements and returns false
				// when it cannot build them.
				if (!ds.getUpdateSQL(list)){
					throw new Exception("无法构建" + ds.getUpdatableTable() + "的SQL语句");
				}
				
				ArrayList listlist;
				// Shape of the map: pool name to a list of lists, one inner list per datastore.
				// With ds1 and ds2 on pool "a" and ds3 on "b", it becomes {a: [sql of ds1, sql of
				// ds2], b: [sql of ds3]}.
				if (sqlMap.containsKey(dbpool)){
					listlist = (ArrayList)sqlMap.get(dbpool);
				}else{
					listlist = new ArrayList();
					sqlMap.put(dbpool, listlist);
				}
				
				listlist.add(list);
			}
			
			RPCParameter p = new RPCParameter();
			
			p.put("list", sqlMap);
			p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "ExecuteBatch", p);
			
			// Only after the server reports success are the datastores reset, so a failed batch
			// leaves their pending changes in place for another try.
			if (p.Success){
				for (int di=0;di<dsList.size();di++){
					DataStore_2 ds = (DataStore_2)dsList.get(di);
					ds.resetUpdate();
				}
				return "";
			}else{
				return p.ErrorText;
			}
		}catch(Exception e){
			return e.getMessage();
		}finally{
			// Empties the caller's list as well as the local map, so a list passed in directly
			// cannot be reused after this call.
			dsList.clear();
			sqlMap.clear();
			sqlMap = null;
		}
	}
	
	/**
	 * Instance entry point for $stringInc, for callers that hold an object rather than the class.
	 */
	public String stringInc(String code){
		return $stringInc(code);
	}
	
	/**
	 * Increments a code string like an odometer: digits and letters roll over within their own
	 * kind and carry to the left, and any other character is kept and passes the carry on.
	 * Examples: "A9" gives "B0", "99" gives "100", "zz" gives "1aa", "ab-" gives "ac-", "--" gives
	 * "--0001", "" gives "0001".
	 */
	public static String $stringInc(String code){
		String newcode = "";
		int delta = 1;
		int len = code.length();
		char c;
		int n;
		// Walks from the rightmost character; delta is the carry, starting at 1 for the increment
		// itself.
		for (int i=len-1;i>=0;i--){
			c = code.charAt(i);
			if (delta==1){
				if (c>='0' && c<='9'){
					n = (int)c;
					// 57 is the character code of '9', so any lower digit is bumped and the carry
					// stops; '9' turns into '0' and carries on.
					if (n<57){
						c++;
						delta = 0;
					}else{
						c='0';
						delta = 1;
					}
				}else if (c>='a' && c<='z'){
					if (c<'z'){
						c++;
						delta = 0;
					}else{
						c = 'a';
						delta = 1;
					}
				}else if (c>='A' && c<='Z'){
					if (c<'Z'){
						c++;
						delta = 0;
					}else{
						c = 'A';
						delta = 1;
					}
				}	
			}
			// Characters are added to the front, so newcode is rebuilt right to left, with
			// untouched characters copied as they are.
			newcode = c + newcode;
			// A carry left over after the first character means the code rolled over. If nothing
			// changed at all (the code has no digits or letters), "0001" is appended; otherwise
			// "1" is prefixed, as in "99" giving "100".
			if (delta==1 && i==0){
				if (code.equals(newcode)){
					newcode = newcode + "0001";
				}else{
					newcode = "1" + newcode;
				}
			}
		}
		
		// Catches the empty string, where the loop never runs: "" stays equal to newcode and
		// becomes "0001".
		if (code.equals(newcode)){
			code = newcode + "0001";
		}else
			code = newcode;
		
		return code;
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	/**
	 * The success flag is not checked; the result is whatever "returnValue" the reply carries, or
	 * "" when it has none.
	 */
	public String exportTable(String dsn, String path, String table, String pk, String where, boolean forceToLower, String logFile){
		RPCParameter p = new RPCParameter();
		
		p.put("dsn", dsn);
		p.put("table", table);
		p.put("path", path);
		p.put("primarykey", pk);
		p.put("where", where);
		p.put("logfile", logFile);
		p.put("forcetolower", forceToLower);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "exportTable", p);

		return p.get("returnValue","");
		
	}
	
	/**
	 * Shortcut for importTableSafely with fixed values for deltaunit and policy and with no remote
	 * server settings.
	 */
	public String importTable(String dsn, String path, String table, String pk, String where, boolean forceToLower, String logFile, int rowCountCheck,  int delta){
		return importTableSafely(dsn, path, table, pk, where, forceToLower, logFile, rowCountCheck, delta, 0, -9999, "", "");
	}
	
	public String importTableSafely(String dsn, String path, String table, 
			String pk, String where, boolean forceToLower, String logFile,
			int rowCountCheck, int delta, int deltaunit, int policy, String remoteHomeURL, String remoteDSN){

		// Sends every argument under its own key, including the remote URL and DSN when importing
		// from another server; returns "" on success and prints and returns the error text
		// otherwise.
		RPCParameter p = new RPCParameter();
		
		p.put("dsn", dsn);
		p.put("table", table);
		p.put("path", path);
		p.put("primarykey", pk);
		p.put("logfile", logFile);
		p.put("forcetolower", forceToLower);
		p.put("policy", policy);
		p.put("rowcount", rowCountCheck);
		p.put("where", where);
		p.put("delta", delta);
		p.put("deltaunit", deltaunit);
		p.put("remoteHomeURL", remoteHomeURL);
		p.put("remoteDSN", remoteDSN);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "importTable", p);
		
		if (p.Success){
			return "";
		}else{
			System.out.println(p.ErrorText);
			return p.ErrorText;
		}
	}
	
	public String exportData(String dsn, String path, String sql, String newTableName, String pk, boolean forceToLower, 
			String logFile, String columndefine, int rowCountOnce, int timeoutOnce, int sleepOnce){
		// Like exportTable, this returns the reply's "returnValue" without checking the success
		// flag.
		RPCParameter p = new RPCParameter();
		
		p.put("dsn", dsn);
		p.put("path", path);
		p.put("sql", sql);
		p.put("forcetolower", forceToLower);
		p.put("table", newTableName);
		p.put("primarykey", pk);
		p.put("logfile", logFile);
		p.put("columndefine", columndefine);
		p.put("rowcountonce", rowCountOnce);
		p.put("timeoutonce", timeoutOnce);
		p.put("sleeponce", sleepOnce);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "exportData", p);

		return p.get("returnValue","");
	}
	
	public void databaseBackup(){
		// The reply is discarded, so the caller gets no sign of whether the backup ran.
		RPCParameter p = new RPCParameter();
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "databaseBackup", p);
	}

	/**
	 * Returns the new item's id, or -1 when the call fails or the reply has no "id".
	 */
	public int createNews(int userid, String title, String rq, int subjectId,
					int topicId, boolean canRevert, String content, String tag){
		RPCParameter p = new RPCParameter();
		
		p.put("userid", userid);
		p.put("title", title);
		p.put("rq", rq);
		p.put("subjectId", subjectId);
		p.put("topicId", topicId);
		p.put("canRevert", canRevert);
		p.put("content", content);
		p.put("tag", tag);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "createNews", p);
		
		if (p.Success){
			return p.get("id",-1);
		}else{
			System.out.println(p.ErrorText);
			return -1;
		}
	}
	
	/**
	 * Returns the server's "ids" text, or "" on failure.
	 */
	public String someUserOfDepartment(int gwid, int bmid, String groupCode){
		RPCParameter p = new RPCParameter();
		
		p.put("gwid", gwid);
		p.put("bmid", bmid);
		p.put("groupCode", groupCode);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "someUserOfDepartment", p);
		
		if (p.Success){
			return p.get("ids","");
		}else{
			System.out.println(p.ErrorText);
			return "";
		}
	}
	
	/**
	 * Fire-and-forget, as is sendQuickReceiveWorkAction below.
	 */
	public void sendQuickProcessWorkAction(int processid, int toUserid){
		RPCParameter p = new RPCParameter();
		
		p.put("processid", processid);
		p.put("userid", toUserid);
		RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "sendQuickProcessWorkAction", p);
	}
	
	/**
	 * Returns "" on success and the error text otherwise.
	 */
	public String saveToServer(String what, String fullName){
		RPCParameter p = new RPCParameter();
		
		p.put("what", what);
		p.put("fullName", fullName);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "saveToServer", p);
		
		if (p.Success){
			return "";
		}else{
			return p.ErrorText;
		}
	}
	
	public void sendQuickReceiveWorkAction(int userid){
		RPCParameter p = new RPCParameter();
		
		p.put("userid", userid);
		RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "sendQuickReceiveWorkAction", p);
	}
	
	/**
	 * Returns the reply's ErrorText without checking the success flag; the other workflow_ methods
	 * below do the same, so callers judge the outcome from that text alone.
	 */
	public String workflow_passto(int processid, String toNodeGuid, int toUserid,
			String comment, boolean unconditionally, boolean forceReceive, int days){
		
		RPCParameter p = new RPCParameter();
		
		p.put("processid", processid);
		p.put("tonodeguid", toNodeGuid);
		p.put("touserid", toUserid);
		p.put("comment", comment);
		p.put("unconditionally", unconditionally);
		p.put("forceReceive", forceReceive);
		p.put("days", days);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "workflow_passto", p);
		return p.ErrorText;
	}
	
	/**
	 * Same as workflow_passto except that toUserid is a String, so more than one receiver can be
	 * named in it.
	 */
	public String workflow_passtoMore(int processid, String toNodeGuid, String toUserid,
			String comment, boolean unconditionally, boolean forceReceive, int days){
		RPCParameter p = new RPCParameter();
		
		p.put("processid", processid);
		p.put("tonodeguid", toNodeGuid);
		p.put("touserid", toUserid);
		p.put("comment", comment);
		p.put("unconditionally", unconditionally);
		p.put("forceReceive", forceReceive);
		p.put("days", days);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "workflow_passtoMore", p);
		return p.ErrorText;		
	}
	
	public String workflow_receivePass(int passId){
		RPCParameter p = new RPCParameter();
		
		p.put("passId", passId);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "workflow_receivePass", p);
		return p.ErrorText;
	}
	
	public String workflow_untread(int passid, String reason, boolean unconditionally){

		RPCParameter p = new RPCParameter();
		
		p.put("passid", passid);
		p.put("reason", reason);
		p.put("unconditionally", unconditionally);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "workflow_untread", p);
		return p.ErrorText;

	}
	
	public String workflow_cancelProcess(int processid){

		RPCParameter p = new RPCParameter();
		
		p.put("processid", processid);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "workflow_cancelProcess", p);
		return p.ErrorText;

	}
	
	/**
	 * Runs raw SQL on one data source. sqls may be a script string or a script array and is turned
	 * into Java values with Rhino first; blank statements are dropped. Returns "" on success, else
	 * an error text.
	 */
	@SuppressWarnings("unchecked")
	public String executeSQL(String dsn, Object sqls){
		HashMap sqlMap = new HashMap();
		ArrayList list = new ArrayList();
		try{

			// Context.enter pairs with the Context.exit in the finally block, so the Rhino context
			// is released even when the conversion throws.
			Context cx = Context.enter();
			Object v = RhinoTools.jsToJava(sqls,cx);
			
			// A single string is added untrimmed when it is not blank, while array entries below
			// are trimmed first.
			if (v instanceof String){
				if (!((String)v).trim().equals("")){
					list.add(v);
				}
			}
			
			// Null entries are skipped and the rest are converted with toString, so non-string
			// array items are sent as their text.
			if (v instanceof Object[]){
				Object[] vs = (Object[])v;
				for (int i=0;i<vs.length;i++){
					Object s = vs[i];
					if (s==null)
						continue;
					String t = s.toString().trim();
					if (!t.equals(""))
						list.add(t);
				}
			}
		}catch(Exception e){
			return e.getMessage();
		}finally{
			Context.exit();
		}
		
		// Nothing usable was given, so the server is not called and a fixed message is returned.
		if (list.size()==0){
			return "必须有一个合法的SQL语句";
		}
		
		ArrayList listlist;
		listlist = new ArrayList();
		// Uses the same pool-to-list-of-lists shape as updateAll, with one pool and one inner
		// list.
		sqlMap.put(dsn, listlist);
		listlist.add(list);

		RPCParameter p = new RPCParameter();
		
		p.put("list", sqlMap);
		// These two flags are extra to what updateAll sends and are passed to ExecuteBatch as they
		// are.
		p.put("needToLocalSyntax", true);
		p.put("needLogin", false);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "ExecuteBatch", p);
		
		if (p.Success){
			return "";
		}else{
			return p.ErrorText;
		}

	}

	/**
	 * Returns the reply's "yes" value, or -1 on failure or when the key is missing; the failure is
	 * logged with the work id and node guid.
	 */
	public int theStepisOnlyOneCandidate(int workid, int priorStepUserId, int priorStepUserGroup, String nodeguid) {
		RPCParameter p = new RPCParameter();
		
		p.put("workid", workid);
		p.put("nodeguid", nodeguid);
		p.put("priorStepUserId", priorStepUserId);
		p.put("priorStepUserGroup", priorStepUserGroup);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "theStepisOnlyOneCandidate", p);
		
		if (p.Success){
			return p.get("yes",-1);
		}else{
			System.out.println("theStepisOnlyOneCandidate(" +
							   workid +
							   "," +
							   nodeguid +
							   ") 返回错误：" +
							   p.ErrorText);
			return -1;
		}
		

	}

	/**
	 * Returns the new flow id, or -1 on failure.
	 */
	public int importTF2006Flow(int toUnit, int spdxbm, int lch, int nodeid) {
		RPCParameter p = new RPCParameter();
		
		p.put("unit", toUnit);
		p.put("spdxbm", spdxbm);
		p.put("lch", lch);
		p.put("nodeid", nodeid);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "importTF2006Flow", p);
		
		if (p.Success){
			return p.get("flowid",-1);
		}else{
			System.out.println("importTF2006Flow( ) 返回错误：" +
							   p.ErrorText);
			return -1;
		}
	}
	
	/**
	 * Returns the new user id, or -1 on failure.
	 */
	public int newUser(int toUnit, String name, String showName, 
						String ssoname, String password, int freezed, int oa){
		RPCParameter p = new RPCParameter();
		
		p.put("unit", toUnit);
		p.put("name", name);
		p.put("showName", showName);
		p.put("ssoname", ssoname);
		p.put("password", password);
		p.put("freezed", freezed);
		p.put("oa", oa);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "newUser", p);
		
		if (p.Success){
			return p.get("userid",-1);
		}else{
			System.out.println("newUser( ) 返回错误：" + p.ErrorText);
			return -1;
		}
	}
	
	/**
	 * Unlike newUser, failure here returns 0, not -1.
	 */
	public int newGroup(int toUnit, int parentGroupId, 
						String Name, String code, String unitCode, boolean realGroup){

		RPCParameter p = new RPCParameter();
		
		p.put("unit", toUnit);
		p.put("parentGroupId", parentGroupId);
		p.put("name", Name);
		p.put("code", code);
		p.put("unitCode", unitCode);
		p.put("realGroup", realGroup);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "newGroup", p);
		
		if (p.Success){
			return p.get("groupid",0);
		}else{
			System.out.println("newGroup( ) 返回错误：" + p.ErrorText);
			return 0;
		}
	}
	
	/**
	 * Returns only the success flag; the error text is dropped.
	 */
	public boolean addUserToGroup(int userid, int groupid){
		RPCParameter p = new RPCParameter();
		
		p.put("userid", userid);
		p.put("groupid", groupid);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "addUserToGroup", p);
		
		return p.Success;
	}
	
	public String inputBox(String title, String tipInfo, String defaultValue,boolean isPassword, boolean isMultiRow){
		// Returns "" with no prompt shown, whatever the arguments.
		return "";
	}

	/**
	 * Delegates to Escape; unescape below does the reverse.
	 */
	public String escape(String str){
		return Escape.escape(str);
	}

	/**
	 * Takes the string's UTF-8 bytes and decodes them with another charset; for example "é" read
	 * as ISO-8859-1 gives "Ã©". A null object gives "", and an unknown charset gives the exception
	 * message.
	 */
	public String newJavaString(Object obj, String charset) {
		if (obj==null)
			return "";
		
		String s = obj.toString();
		
		try{
			return new String(s.getBytes("UTF-8"), charset);
		}catch(Exception e){
			return e.getMessage();
		}
	}

	public String unescape(String str){
		return Escape.unescape(str);
	}
	
	/**
	 * A bad escape or an unknown charset returns the exception message instead of throwing.
	 */
	public String urlDecoder(String str, String charset){
		try{
			return URLDecoder.decode(str, charset);
		}catch(Exception e){
			return e.getMessage();
		}
	}
	
	public String urlEncoder(String str, String charset){
		try{
			// For UTF-8 only, a plain "a" is appended before encoding and cut off afterwards. "a"
			// encodes to itself, so the last character removed is always that letter: "a b"
			// becomes "a ba", then "a+ba", then "a+b".
			boolean isUTF8 = charset.equals("UTF-8");
			if (isUTF8)
				str = str + "a";
			String t = URLEncoder.encode(str, charset);
			if (isUTF8)
				t = t.substring(0, t.length()-1);
			return t;
		}catch(Exception e){
			return e.getMessage();
		}
	}
	
	/**
	 * String form of HTML2Text.
	 */
	public String html2text(String html){
		return HTML2Text(html).toString();
	}
	
	/**
	 * Drops everything between '<' and '>', the brackets included, then turns &nbsp;, &lt; and
	 * &gt; into characters and removes all CR and LF. For example "<p>a&lt;b</p>\r\n" gives "a<b".
	 * A null input gives an empty buffer.
	 */
	public static StringBuffer HTML2Text(String s){
		StringBuffer sb = new StringBuffer(1024);
		if (s == null) return sb;

		int len = s.length();
		char c;
		boolean inTag = false;
		// Tags are not parsed: any '>' ends a tag, so "a > b" outside a tag loses its '>'.
		for (int i = 0; i < len; i++){
			c = s.charAt(i);
			if (c == '<') inTag = true;
			else if (c == '>') inTag = false;
			else if (!inTag){
				sb.append(c);
			}
		}
		// Entities are decoded only after tags are stripped, so "&lt;b&gt;" stays as the text
		// "<b>" instead of being removed as a tag.
		s = sb.toString();
		s = replaceAll(s, "&nbsp;", " ");
		s = replaceAll(s, "&lt;", "<");
		s = replaceAll(s, "&gt;", ">");
		s = replaceAll(s, "\r", "");
		s = replaceAll(s, "\n", "");

		sb = new StringBuffer(s);
		return sb;
	}
	
	/**
	 * what is a pattern for the org.apache.regexp engine, not literal text.
	 */
	public static String replaceAll(String source, String what, String to){
		RE re = new RE(what);
		// Each pass rescans the whole string from the start and replaces only its leftmost match,
		// so the loop runs once per replacement.
		while (re.match(source)){
			source = source.substring(0, re.getParenStart(0)) + to +
					 source.substring(re.getParenEnd(0));
		}
		return source;
	}
	
	public void clearNewsListCacheOfSubjectAndItsParents(int subjectid){
		RPCParameter p = new RPCParameter();
		
		p.put("subjectid", subjectid);
		// The reply is discarded.
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "clearNewsListCacheOfSubjectAndItsParents", p);
	}
	
	/**
	 * Checks the file system of the machine running this code, unlike fileExistsOnServer, which
	 * asks the server.
	 */
	public boolean fileExists(String fileName){
        File nextFile = new File(fileName);
        return nextFile.exists(); 
	}

	/**
	 * Despite the local-sounding name, the delete is done by the server; the result is the call's
	 * success flag.
	 */
	public boolean deleteFile(String fileName){
		RPCParameter p = new RPCParameter();
		
		p.put("fileName", fileName);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "fileDelete" , p);
		if (p.Success){
			return true;
		}
		System.out.println("fileDelte发生异常：" + p.ErrorText);
		return false;
	}
	
	/**
	 * Writes text to a file on the local machine, creating the parent folders first. Every
	 * exception, including an unknown charset, is swallowed, so the caller gets no signal of
	 * failure.
	 */
	public void saveToFile(String fullFileName, String what, boolean append, String charset){
		try{
			int p1 = fullFileName.lastIndexOf("/");
			int p2 = fullFileName.lastIndexOf("\\");
			int p = Math.max(p1, p2);
			// The last "/" or "\" marks the folder part; a separator at position 0, as in
			// "/a.txt", skips folder creation.
			if (p>0){
				String path = fullFileName.substring(0, p);
				mkDirs(path);
			}
			// append chooses between adding to the end of the file and replacing it.
			OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(fullFileName, append), charset);
		    fw.write(what);
		    fw.close();
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Returns true when something exists at the path afterwards, so it is also true for an
	 * existing folder and even for a plain file of that name.
	 */
	public boolean mkDirs(String path){
        File nextFile = new File(path);
        if (!nextFile.exists()){
        	nextFile.mkdirs();
        }
        return nextFile.exists(); 
	}

	/**
	 * Returns the SQL text, or "" on failure.
	 */
	public String getSQLFromTemplate(int unit, int templateid, String queryName, boolean formatIt){
		RPCParameter p = new RPCParameter();
		
		p.put("unit", unit);
		p.put("templateid", templateid);
		p.put("queryName", queryName);
		p.put("formatit", formatIt);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "getSQLFromTemplate", p);
		
		if (p.Success){
			return p.get("sql","");
		}else{
			System.out.println("getSQLFromTemplate( ) 返回错误：" + p.ErrorText);
			return "";
		}
	}
	
	/**
	 * Returns the reply's "result" text, or "" on failure.
	 */
	public String ctaisEJB(String url, String user, String pwd, String param){
		RPCParameter p = new RPCParameter();
		
		p.put("url", url);
		p.put("user", user);
		p.put("pwd", pwd);
		p.put("param", param);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "ctaisEJB", p);
		
		if (p.Success){
			return p.get("result","");
		}else{
			System.out.println("ctaisEJB( ) 返回错误：" + p.ErrorText);
			return "";
		}
	}

	/**
	 * Only prints the error text; the caller gets no result.
	 */
	public void initSequence(String dsn, String key, String maxSQL){
		RPCParameter p = new RPCParameter();
		
		p.put("dsn", dsn);
		p.put("key", key);
		p.put("maxSQL", maxSQL);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "initSequence", p);
		
		if (!p.Success){
			System.out.println("initSequence  返回错误：" + p.ErrorText);
		}
	}
	
	/**
	 * Returns the next value, or -1 on failure.
	 */
	public int nextSequence(String dsn, String key){
		RPCParameter p = new RPCParameter();
		
		p.put("dsn", dsn);
		p.put("key", key);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "nextSequence", p);

		if (p.Success){
			return p.get("next",-1);
		}else{
			System.out.println("nextSequence  返回错误：" + p.ErrorText);
			return -1;
		}	
	}

	/**
	 * Sends the file's bytes to the server and returns the JSON text it builds. On failure an
	 * error object string is built here with success set to false.
	 */
	public String readXLS(String file){
		RPCParameter p = new RPCParameter();
		
		// The file is read from the local machine; if it cannot be read, readFile returns null and
		// that is what gets sent.
		p.put("xls", readFile(file));
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "readXLS", p);
		
		if (!p.Success){
			return "{success:false,\"description\":\""+p.ErrorText+"\"}";
		}

		return p.get("json","");
	}
	
	/**
	 * Reads a local file completely into memory in 1024-byte chunks; any failure, such as a
	 * missing file, returns null.
	 */
	public static byte[] readFile(String filename){
		byte[] ret = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		try{
			bis = new BufferedInputStream(new FileInputStream(filename));
			bos = new ByteArrayOutputStream();
			int once = 1024;
			byte[] buffer = new byte[once];
			int actually = 0;
			while (true){
				actually = bis.read(buffer);
				if (actually<=0){
					break;
				}
				bos.write(buffer, 0, actually);
			}
			bos.flush();
			bis.close();
			ret = bos.toByteArray();
			bos.close();
			return ret;
		}catch(Exception e){
			return null;
		}finally{
			try{
				if (bis!=null) bis.close();
				if (bos!=null) bos.close();
			}catch(Exception er){
				;
			}
		}
	}
	
	/**
	 * Shortcut with no client guid and no delay; the three-argument form adds only the delay.
	 */
	public Object runTask(String taskCode, String args){
		return runTask(taskCode, args, "", 0); 
	}
	
	public Object runTask(String taskCode, String args, int delayMS){
		return runTask(taskCode, args, "", delayMS);
	}
	
	public Object runTask(String taskCode, String args, String clientGuid, int delayMS){
		RPCParameter p = new RPCParameter();
		
		p.put("taskCode", taskCode);
		p.put("args", args);
		p.put("clientguid", clientGuid);
		p.put("delayms", delayMS);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "runTask", p);

		// Returns the reply's "ret" value whatever the outcome; the success flag is not checked.
		return p.get("ret");
	}

	/**
	 * Returns the mail's guid on success, or "" after printing the error.
	 */
	public String sendInnerMail(String senderName, String title, String sendToList, 
			String cc, String body, String attachmentConfig, String refData){
		
		RPCParameter p = new RPCParameter();
		
		p.put("senderName", senderName);
		p.put("title", title);
		p.put("sendToList", sendToList);
		p.put("cc", cc);
		p.put("body", body);
		p.put("attachmentConfig", attachmentConfig);
		p.put("refdata", refData);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "sendInnerMail", p);
		
		if (p.Success){
			return p.get("guid", "");
		}else{
			System.out.println("发送内部邮件失败，原因是：" + p.ErrorText);
			return "";
		}
	}
	
	/**
	 * Fire-and-forget: the reply is not read.
	 */
	public void dispatchWork(int workid, String toList){
		RPCParameter p = new RPCParameter();
		
		p.put("workid", workid);
		p.put("toList", toList);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "dispatchWork", p);
		
	}
	
	/**
	 * Returns the remote service's response text, or an error object string holding the error
	 * text.
	 */
	public String callTaobaoTOP(String method, String request, int connectTimeout, int readTimeout){
		RPCParameter p = new RPCParameter();
		
		p.put("method", method);
		p.put("request", request);
		p.put("connectTimeout", connectTimeout);
		p.put("readTimeout", readTimeout);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "callTaobaoTOP", p);
		
		if (p.Success){
			return p.get("response","");
		}else{
			return "{error:true, message:\"" + p.ErrorText + "\"}";
		}		
	}
	
	/**
	 * Always answers with JSON text: success true with the new id, or success false with the
	 * message.
	 */
	public String createCodeItem(String table, String pid, String internalCode,
			String className, String shortCut, boolean isLeaf, String summary){
		
		RPCParameter p = new RPCParameter();
		
		p.put("table", table);
		p.put("pid", pid);
		p.put("internalCode", internalCode);
		p.put("className", className);
		p.put("shortCut", shortCut);
		p.put("isLeaf", isLeaf);
		p.put("summary", summary);
		
		JSONObject ret = new JSONObject();
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "createCodeItem", p);
		if (p.Success){
			ret.put("id", p.get("id",""));
			ret.put("success", true);
		}else{
			ret.put("success", false);
			ret.put("message", p.ErrorText);
		}
		
		return ret.toString();
		
	}
	
	/**
	 * Uses the bill-number servlet rather than the flow servlets. On failure the error text is
	 * returned, so it can be mistaken for a bill number.
	 */
	public String nextBillNo(String dsn, String tableName, int billType, String tableid){
		RPCParameter p = new RPCParameter();
		
		p.put("tablename", tableName);
		p.put("billtype", billType);
		p.put("tableid", tableid);
		p.put("dsn", dsn);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.bill.engine.BillNoFactory", "nextBillNo", p);
		
		if (p.Success){
			return p.get("nextbillno","");
		}else{
			return p.ErrorText;
		}
	}
	
	/**
	 * Returns the server's "data" text on success, or a JSON object with success false and the
	 * message.
	 */
	public String getUserInfoFromActiveDirectory(String url,String username, String pwd){
		RPCParameter p = new RPCParameter();
		
		p.put("url", url);
		p.put("username", username);
		p.put("pwd", pwd);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "getUserInfoFromActiveDirectory", p);
		
		if (p.Success){
			return p.get("data","");
		}else{
			JSONObject ret = new JSONObject();
			ret.put("success", false);
			ret.put("message", p.ErrorText);
			return ret.toString();
			
		}
	}
	
	/**
	 * Returns the server's address, or "" on failure; getServerName below does the same for the
	 * host name.
	 */
	public String getServerIPAddress(){
		RPCParameter p = new RPCParameter();
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "getServerIPAddress", p);
		
		if (p.Success){
			return p.get("serverIPAddress","");
		}else{
			return "";
		}
	}
	
	public String getServerName(){
		RPCParameter p = new RPCParameter();
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "getServerName", p);
		
		if (p.Success){
			return p.get("serverName","");
		}else{
			return "";
		}
	}

	/**
	 * Fire-and-forget: the reply is not read.
	 */
	public void clearDDLBCache(String ddlbName){
		RPCParameter p = new RPCParameter();
		
		p.put("ddlb", ddlbName);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "clearDDLBCache", p);
	}

	public String base32Encode(String s) {
		return Base32Coder.encode(s);
	}
	
	/**
	 * Decoded bytes become a String with the platform's default charset.
	 */
	public String base32Decode(String s) {
		return new String(Base32Coder.decode(s));
	}
	
	public String base64Encode(String s){
		return Base64Coder.encode(s);
	}
	
	public String base64Decode(String s){
		return Base64Coder.decode(s);
	}
	
	/**
	 * Both directions are delegated to StringZIP.
	 */
	public String stringZip(String s){
		return StringZIP.zip(s);
	}
	
	public String stringUnZip(String s){
		return StringZIP.unzip(s);
	}

	/**
	 * Returns the rendered HTML, or the error text, in the same channel.
	 */
	public String freemaker(String html, String jsonData) {
		RPCParameter p = new RPCParameter();
		
		p.put("html", html);
		p.put("data", jsonData);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "freemaker", p);
		
		if (p.Success){
			return p.get("html","");
		}else{
			return p.ErrorText;
		}
		
	}

	/**
	 * Returns the raw response, or a JSON object with success false and the error text under
	 * "response".
	 */
	public String httpPost(String url, String config) {
		RPCParameter p = new RPCParameter();
		
		p.put("url", url);
		p.put("config", config);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "httpPost", p);
		
		if (p.Success){
			return p.get("response","");
		}else{
			JSONObject ret = new JSONObject();
			ret.put("success", false);
			ret.put("response", p.ErrorText);
			return ret.toString();
		}
	}

	public Color newColor(int r, int g, int b) {
		return new Color(r,g,b);
	}

	/**
	 * Color.decode accepts forms such as "#FF0000", "0xFF0000" or a decimal number; anything else
	 * gives black.
	 */
	public Color newColor(String c) {
		try{
			Color color = Color.decode(c);
			return color;
		}catch(Exception e){
			return Color.BLACK;
		}
	}
	
	/**
	 * The copy is done on the server; returns the success flag and prints the error on failure.
	 */
	public boolean fileCopy(String fromFile, String toFile, boolean overWrite){
		RPCParameter p = new RPCParameter();
		
		p.put("fromFile", fromFile);
		p.put("toFile", toFile);
		p.put("overWrite", overWrite);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "fileCopy" , p);
		if (p.Success){
			return true;
		}
		System.out.println("fileCopy发生异常：" + p.ErrorText);
		return false;
	}
	
	/**
	 * Falls back to the input URL both on failure and when the reply has no "url".
	 */
	public String safeURL(String url){
		RPCParameter p = new RPCParameter();
		
		p.put("url", url);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "safeURL" , p);
		if (p.Success){
			return p.get("url",url);
		}
		System.out.println("safeURL发生异常：" + p.ErrorText);
		return url;
	}
	
	/**
	 * Returns the new schedule's guid, or "" on failure.
	 */
	public String newSchedule(String configs){
		RPCParameter p = new RPCParameter();
		
		p.put("configs", configs);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "newSchedule" , p);
		if (p.Success){
			return p.get("guid","");
		}
		System.out.println("newSchedule发生异常：" + p.ErrorText);
		return "";
	}

	/**
	 * Returns "" on success and the error text otherwise.
	 */
	public String setParentSchedule(String guid, String parentGuid){
		RPCParameter p = new RPCParameter();
		
		p.put("guid", guid);
		p.put("parentGuid", parentGuid);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "setParentSchedule" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}

	/**
	 * Returns the server's "exists" flag; a failed call gives false, the same as a missing file.
	 */
	public boolean fileExistsOnServer(String fileName){
		RPCParameter p = new RPCParameter();
		
		p.put("fileName", fileName);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "fileExistsOnServer" , p);
		if (p.Success){
			return p.get("exists",false);
		}
		System.out.println("safeURL发生异常：" + p.ErrorText);
		return false;
	}
	
	/**
	 * Returns the server's "ok" flag, or false on failure.
	 */
	public boolean deleteFileOnServer(String fileName){
		RPCParameter p = new RPCParameter();
		
		p.put("fileName", fileName);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "deleteFileOnServer" , p);
		if (p.Success){
			return p.get("ok",false);
		}
		System.out.println("safeURL发生异常：" + p.ErrorText);
		return false;		
	}

	/**
	 * The work is done on the server; failure returns "", so an empty result cannot be told from
	 * encrypting an empty string. decrypt below follows the same rules.
	 */
	public String encrypt(String str, String key){
		RPCParameter p = new RPCParameter();
		
		p.put("str", str);
		p.put("key", key);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "encrypt" , p);
		if (p.Success){
			return p.get("ret","");
		}
		System.out.println("encrypt发生异常：" + p.ErrorText);
		return "";
	
	}
	
	public String decrypt(String str, String key){
		RPCParameter p = new RPCParameter();
		
		p.put("str", str);
		p.put("key", key);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "decrypt" , p);
		if (p.Success){
			return p.get("ret","");
		}
		System.out.println("decrypt发生异常：" + p.ErrorText);
		return "";
	}
	
	/**
	 * The return value is "" whether or not the call succeeds; a failure shows only in the console
	 * output.
	 */
	public String mergeImagesOnServer(String jsonSoureFiles, String toFile, int dir){
		RPCParameter p = new RPCParameter();
		
		p.put("jsonSoureFiles", jsonSoureFiles);
		p.put("toFile", toFile);
		p.put("dir", dir);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "mergeImagesOnServer" , p);
		if (p.Success){
			return "";
		}
		System.out.println("mergeImagesOnServer发生异常：" + p.ErrorText);
		return "";		
	}
	
	/**
	 * Returns "" on success; the error text is both printed and returned.
	 */
	public String newTreeCode(String table, String parentID, String thisID, String internalCode,
			String classname, boolean isleaf, String jsonData){
		RPCParameter p = new RPCParameter();
		
		p.put("table", table);
		p.put("parentID", parentID);
		p.put("thisID", thisID);
		p.put("internalCode", internalCode);
		p.put("classname", classname);
		p.put("isleaf", isleaf);
		p.put("jsonData", jsonData);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "newTreeCode" , p);
		if (p.Success){
			return "";
		}
		System.out.println("newTreeCode发生异常：" + p.ErrorText);
		return p.ErrorText;
	}
	
	/**
	 * Returns the server's "success" flag when the call itself succeeds, and false otherwise.
	 */
	public boolean sendOuterMail(String fromMailAddress, String fromSMTP,
            String name, String pwd, String sendto, String bc, String cc,
            String title, String body){
		RPCParameter p = new RPCParameter();
		
		p.put("fromMailAddress", fromMailAddress);
		p.put("fromSMTP", fromSMTP);
		p.put("name", name);
		p.put("pwd", pwd);
		p.put("sendto", sendto);
		p.put("bc", bc);
		p.put("cc", cc);
		p.put("title", title);
		p.put("body", body);	
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "sendOuterMail" , p);
		if (p.Success){
			return p.get("success", false);
		}
		System.out.println("newTreeCode发生异常：" + p.ErrorText);
		return false;
	}
	
	/**
	 * Returns the service's "return" text, or "" after printing the error.
	 */
	public String callWebService(String endPointReference, String targetNameSpace, String serviceName, String param){
		RPCParameter p = new RPCParameter();
		
		p.put("endPointReference", endPointReference);
		p.put("targetNameSpace", targetNameSpace);
		p.put("serviceName", serviceName);
		p.put("param", param);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "callWebService" , p);
		if (p.Success){
			return p.get("return", "");
		}
		System.out.println("callWebService 发生异常：" + p.ErrorText);
		return "";
	}

	public String MD5(String str, String charset) {
		return Tools.MD5(str, charset);
	}

	public String json2xml(String str) {
		return Tools.json2xml(str);
	}

	/**
	 * The converted text is printed to the console as well as returned.
	 */
	public String xml2json(String str) {
		String t = Tools.xml2json(str);
		System.out.println(t);
		return t;
	}

	/**
	 * Returns the folder path from the reply, or "" on failure.
	 */
	public String getDalneRioFileRoot() {
		RPCParameter p = new RPCParameter();

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "getDalneRioFileRoot" , p);
		if (p.Success){
			return p.get("DalneRioFileRoot", "");
		}
		return "";
	}

	public String getDalneRioAppRoot() {
		RPCParameter p = new RPCParameter();

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "getDalneRioFileRoot" , p);
		if (p.Success){
			return p.get("DalneRioAppRoot", "");
		}
		return "";
	}

	public int currentTaskId(){
		// Returns a fixed 0 with no server call.
		return 0;
	}

	/**
	 * Returns the server's "info" text on success, else the error text, in the same channel;
	 * ftpDownload below does the same.
	 */
	public String ftpUpload(String url, int port, String name, String password,
			String srcFullName, String destPath, String renameTo, int onceSize) {
		RPCParameter p = new RPCParameter();

		p.put("url", url);
		p.put("port", port);
		p.put("name", name);
		p.put("password", password);
		p.put("srcFullName", srcFullName);
		p.put("destPath", destPath);
		p.put("renameTo", renameTo);
		p.put("onceSize", onceSize);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "ftpUpload" , p);
		if (p.Success){
			return p.get("info", "");
		}
		return p.ErrorText;
	}

	public String ftpDownload(String url, int port, String name, String password,
			String srcFullName, String destFullName, int onceSize) {
		RPCParameter p = new RPCParameter();

		p.put("url", url);
		p.put("port", port);
		p.put("name", name);
		p.put("password", password);
		p.put("srcFullName", srcFullName);
		p.put("destFullName", destFullName);
		p.put("onceSize", onceSize);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "ftpDownload" , p);
		if (p.Success){
			return p.get("info", "");
		}
		return p.ErrorText;
	}

	/**
	 * Returns only the success flag.
	 */
	public boolean delTreeOnServer(String path){
		RPCParameter p = new RPCParameter();

		p.put("path", path);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "delTreeOnServer" , p);
		return p.Success;
	}

	/**
	 * Generic bridge: the server runs the named class and function with param, and the "return"
	 * text comes back without any check of the success flag.
	 */
	public String RPC(String className, String funcName, String param) {
		RPCParameter p = new RPCParameter();

		p.put("class", className);
		p.put("function", funcName);
		p.put("param", param);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction", "javaRPC" , p);
		return p.get("return", "");
	}

	/**
	 * Returns the new template's id, or 0 when the reply has none.
	 */
	public int newTemplate(String path, String name, String code) {
		RPCParameter p = new RPCParameter();

		p.put("path", path);
		p.put("name", name);
		p.put("code", code);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "newTemplate" , p);
		return p.get("return", 0);
	}

	/**
	 * ttype is fixed to "form"; returns "" on success and the error text otherwise, as do the
	 * template edit methods below.
	 */
	public String addTableToTemplate(String templateid, String tablename,
			boolean isMaster, String comment, String dsn, boolean multi,
			int defaultRowCount, boolean autoTrim) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("table", tablename);
		p.put("master", isMaster);
		p.put("ttype", "form");
		p.put("comment", comment);
		p.put("connection", dsn);
		p.put("multirow", multi);
		p.put("defaultrowcount", defaultRowCount);
		p.put("autotrim", autoTrim);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "addTableToTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}

	public String addQueryToTemplate(String templateid, String queryName,
			String comment, String dsn, boolean multi, String define,
			boolean autoRetrieve, boolean autoTrim, String table, String pk) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("queryname", queryName);
		p.put("comment", comment);
		p.put("dsn", dsn);
		// The server expects the words "multi" or "single", not a boolean.
		p.put("multi", (multi ? "multi" : "single"));
		p.put("define", define);
		p.put("autoretrieve", autoRetrieve);
		p.put("autotrim", autoTrim);
		p.put("table", table);
		p.put("primarykey", pk);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "addQueryToTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	/**
	 * Both define getters return null with no server call.
	 */
	public String getTableDefineFromTemplate(String templateid, String tablename) {
		return null;
	}
	public String getQueryDefineFromTemplate(String templateid, String tablename) {
		return null;
	}
	public String setMasterTableToTemplate(String templateid, String tablename) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("tablename", tablename);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "setMasterTableToTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	public String addColumnToTemplate(String templateid, String table, String col,
			String caption, String type, int size, int decimalCount) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("table", table);
		p.put("col", col);
		p.put("caption", caption);
		p.put("type", type);
		p.put("size", size);
		p.put("decimalCount", decimalCount);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "addColumnToTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	public String deleteTableOrQueryFromTemplate(String templateid,
			String tablename) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("table", tablename);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "deleteTableOrQueryFromTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	public String addComputerToTemplate(String templateid, String table, String col,
			String caption, String define, String fillback) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("table", table);
		p.put("col", col);
		p.put("caption", caption);
		p.put("define", define);
		p.put("fillback", fillback);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "addComputerToTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	public String refreshQueryColumnForTemplate(String templateid, String table) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("table", table);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "refreshQueryColumnForTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	public String refreshTableColumnForTemplate(String templateid, String table) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("table", table);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "refreshTableColumnForTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	/**
	 * Shares the server function editColumnForTemplate with editQueryColumnForTemplate; this table
	 * form always sends both group and aggregate flags as false.
	 */
	public String editTableColumnForTemplate(String templateid,
			String tablename, String col, String label, String description,
			String defaultvalue, String showwidth, boolean search,
			boolean modifylog, boolean checknull, String synchro) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("tablename", tablename);
		p.put("col", col);
		p.put("label", label);
		p.put("description", description);
		p.put("defaultvalue", defaultvalue);
		p.put("showwidth", showwidth);
		p.put("search", search);
		p.put("modifylog", modifylog);
		p.put("checknull", checknull);
		p.put("usedAsGroupCol", false);
		p.put("usedAsAggregateCol", false);
		p.put("synchro", synchro);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "editColumnForTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	/**
	 * Sends only the label and the two flags, so the table-only settings are not part of this
	 * request.
	 */
	public String editQueryColumnForTemplate(String templateid,
			String tablename, String col, String label, boolean usedAsGroupCol, boolean usedAsAggregateCol) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("tablename", tablename);
		p.put("col", col);
		p.put("label", label);
		p.put("usedAsGroupCol", usedAsGroupCol);
		p.put("usedAsAggregateCol", usedAsAggregateCol);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "editColumnForTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	public String editComputerForTemplate(String templateid, String tablename,
			String col, String newName, String label, String expression, String fillback, boolean usedAsGroupCol, boolean usedAsAggregateCol) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("tablename", tablename);
		p.put("col", col);
		p.put("newName", newName);
		p.put("label", label);
		p.put("expression", expression);
		p.put("fillback", fillback);
		p.put("usedAsGroupCol", usedAsGroupCol);
		p.put("usedAsAggregateCol", usedAsAggregateCol);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "editComputerForTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	
	/**
	 * This and editMoreQueryColumnForTemplate call the same server function with the same keys.
	 */
	public String editMoreTableColumnForTemplate(String templateid, String config){
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("config", config);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "editMoreColumnForTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;		
	}
	public String editMoreQueryColumnForTemplate(String templateid, String config){
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("config", config);

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "editMoreColumnForTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;		
	}
	/**
	 * Returns the definition text, or "" after printing the error; the query and computer versions
	 * below do the same.
	 */
	public String getTableColumnDefineFromTemplate(String templateid,
			String table, String col) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("table", table);
		p.put("col", col);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "getTableColumnDefineFromTemplate" , p);
		if (p.Success){
			return p.get("return","");
		}else{
			System.out.println(p.ErrorText);
			return "";
		}
	}
	
	public String getQueryColumnDefineFromTemplate(String templateid,
			String table, String col) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("table", table);
		p.put("col", col);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "getQueryColumnDefineFromTemplate" , p);
		if (p.Success){
			return p.get("return","");
		}else{
			System.out.println(p.ErrorText);
			return "";
		}
	}

	public String getComputerDefineFromTemplate(String templateid,
			String table, String col) {
		RPCParameter p = new RPCParameter();

		p.put("templateid", templateid);
		p.put("table", table);
		p.put("col", col);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.TemplateUtil" , "getComputerDefineFromTemplate" , p);
		if (p.Success){
			return p.get("return","");
		}else{
			System.out.println(p.ErrorText);
			return "";
		}
	}
	/**
	 * Fire-and-forget: the reply is not read.
	 */
	public void pushMessage(String msg, int toWhom){
		RPCParameter p = new RPCParameter();

		p.put("msg", msg);
		p.put("userid", toWhom);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "pushMessage" , p);		
	}
	/**
	 * On success the reply's "ret" JSON text is parsed and success true is added; if that text is
	 * not valid JSON, the JSONObject constructor throws and the exception is not caught here.
	 */
	public String sapCall(String funcName, String config) {
		RPCParameter p = new RPCParameter();

		p.put("funcName", funcName);
		p.put("config", config);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "sapCall" , p);
		JSONObject ret;

		if (p.Success){
			 ret = new JSONObject(p.get("ret","{}"));
			 ret.put("success", true);
		}else{
			ret = new JSONObject();
			ret.put("success", false);
			ret.put("error", p.ErrorText);
		}
		
		return ret.toString();
	}
	/**
	 * The datastore object itself is put into the request, not its SQL.
	 */
	public String fillDataToXLS(String templateFileOnServer, DataStore_2 ds,
			String dsname, String descFileOnServer) {
		RPCParameter p = new RPCParameter();

		p.put("templateFile", templateFileOnServer);
		p.put("datastore", ds);
		p.put("dsname", dsname);
		p.put("descFile", descFileOnServer);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "fillDataToXLS" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}
	/**
	 * Returns the processed source, or the error text, in the same channel.
	 */
	public String newsCompile(String source) {
		RPCParameter p = new RPCParameter();

		p.put("source", source);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "newsCompile" , p);
		if (p.Success){
			return p.get("source","");
		}
		return p.ErrorText;
	}

	public String rebuildUserGroupFlatInfo() {
		RPCParameter p = new RPCParameter();

		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "rebuildUserGroupFlatInfo" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}

	public String cloneTemplate(int fromTemplateid, int toTemplateid) {
		RPCParameter p = new RPCParameter();

		p.put("fromTemplateid", fromTemplateid);
		p.put("toTemplateid", toTemplateid);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "cloneTemplate" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}

	/**
	 * Returns "" on success and the error text otherwise.
	 */
	public String resetUserPassword(int userid, String pwd,	boolean mustChangeAfterFirstLogin) {
		RPCParameter p = new RPCParameter();

		p.put("userid", userid);
		p.put("pwd", pwd);
		p.put("mustChangeAfterFirstLogin", mustChangeAfterFirstLogin);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "resetUserPassword" , p);
		if (p.Success){
			return "";
		}
		return p.ErrorText;
	}

	/**
	 * Reads a local file and returns its bytes as Base64 text in one string; any failure returns
	 * "".
	 */
	public String readImageFile(String file) {
		FileInputStream fis = null;
		BufferedOutputStream bos = null;
		try{
			fis = new FileInputStream(new File(file));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bos = new BufferedOutputStream(baos);
			int actually = 0;
			byte[] buffer = new byte[65536];
			while (true){
				actually = fis.read(buffer);
				if (actually<=0){
					break;
				}
				bos.write(buffer, 0, actually);
			}
			bos.flush();
			fis.close();
			byte[] b = baos.toByteArray();
			return new String(Base64Coder.encode(b));
		}catch(Exception e){
			return "";
		}finally{
			if (bos!=null){
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
			if (fis!=null){
				try {
					fis.close();
				} catch (Exception e) {
				}				
			}
		}
	}

	/**
	 * Returns the new id, 0 if a successful reply has none, or -1 on failure.
	 */
	@Override
	public int sysFavoriteClassAddSub(int pid, String name, String shortName,
			String summary, int showOrder) {
		RPCParameter p = new RPCParameter();

		p.put("pid", pid);
		p.put("name", name);
		p.put("shortName", shortName);
		p.put("summary", summary);
		p.put("showOrder", showOrder);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "sysFavoriteClassAddSub" , p);
		if (p.Success){
			return p.get("id", 0);
		}else{
			System.out.println(p.ErrorText);
			return -1;
		}
	}

	/**
	 * Returns the info text, or "" after printing the error; getSysFavoriteItemInfo does the same.
	 */
	public String getSysFavoriteClassInfo(int id) {
		RPCParameter p = new RPCParameter();

		p.put("id", id);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "getSysFavoriteClassInfo" , p);
		if (p.Success){
			return p.get("info", "");
		}else{
			System.out.println(p.ErrorText);
			return "";
		}
	}
	
	public String sysFavoriteClassEdit(int id, int pid, String name,String shortName,
									String summary, int showOrder) {
		RPCParameter p = new RPCParameter();

		p.put("id", id);
		p.put("pid", pid);
		p.put("name", name);
		p.put("shortName", shortName);
		p.put("summary", summary);
		p.put("showOrder", showOrder);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "sysFavoriteClassEdit" , p);
		if (p.Success){
			return "";
		}else{
			return p.ErrorText;
		}
	}

	public String deleteSysFavoriteClass(int id) {
		RPCParameter p = new RPCParameter();

		p.put("id", id);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "deleteSysFavoriteClass" , p);
		if (p.Success){
			return "";
		}else{
			return p.ErrorText;
		}		
	}

	/**
	 * Same return rules as sysFavoriteClassAddSub: the id, 0 if missing, or -1 on failure.
	 */
	@Override
	public int sysFavoriteItemAddSub(int classid, String name, String url,
			String summary, int showOrder, String pos) {
		RPCParameter p = new RPCParameter();

		p.put("classid", classid);
		p.put("name", name);
		p.put("url", url);
		p.put("summary", summary);
		p.put("showOrder", showOrder);
		p.put("pos", pos);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "sysFavoriteItemAddSub" , p);
		if (p.Success){
			return p.get("id", 0);
		}else{
			System.out.println(p.ErrorText);
			return -1;
		}		
	}

	@Override
	public String getSysFavoriteItemInfo(int id) {
		RPCParameter p = new RPCParameter();

		p.put("id", id);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "getSysFavoriteItemInfo" , p);
		if (p.Success){
			return p.get("info", "");
		}else{
			System.out.println(p.ErrorText);
			return "";
		}				
	}

	@Override
	public String sysFavoriteItemEdit(int id, int pid, String name,	String url, 
									String summary, int showOrder, String pos) {
		RPCParameter p = new RPCParameter();

		p.put("id", id);
		p.put("pid", pid);
		p.put("name", name);
		p.put("url", url);
		p.put("summary", summary);
		p.put("showOrder", showOrder);
		p.put("pos", pos);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "sysFavoriteItemEdit" , p);
		if (p.Success){
			return "";
		}else{
			return p.ErrorText;
		}				
	}

	@Override
	public String deleteSysFavoriteItem(int id) {
		RPCParameter p = new RPCParameter();

		p.put("id", id);
		
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "deleteSysFavoriteItem" , p);
		if (p.Success){
			return "";
		}else{
			return p.ErrorText;
		}						
	}

	/**
	 * Returns "" on success and the error text otherwise.
	 */
	@Override
	public String setFavoriteGrantStateForRole(String resourcetype, int roleid,
											int resourceid, int operationid, int grantstate) {
		RPCParameter p = new RPCParameter();

		p.put("resourcetype", resourcetype);
		p.put("roleid", roleid);
		p.put("resourceid", resourceid);
		p.put("operationid", operationid);
		p.put("grantstate", grantstate);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "setFavoriteGrantStateForRole" , p);
		if (p.Success){
			return "";
		}else{
			return p.ErrorText;
		}										
		
	}

	/**
	 * Fire-and-forget: the reply is not read.
	 */
	public void setUserInfo(int userid, String what, String value){
		RPCParameter p = new RPCParameter();

		p.put("userid", userid);
		p.put("what", what);
		p.put("value", value);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "setUserInfo" , p);		
	}
	
	/**
	 * Unlike most getters here, failure returns null rather than "".
	 */
	public String getUserInfo(int userid, String what){
		RPCParameter p = new RPCParameter();

		p.put("userid", userid);
		p.put("what", what);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "getUserInfo" , p);
		if (p.Success){
			return p.get("value", "");
		}else{
			return null;
		}										

	}
	
	/**
	 * Reads the name of the machine running this code, or "" when the lookup throws; getIPAddress
	 * does the same for its address.
	 */
	public String getComputerName(){
		try {
		    InetAddress ia = InetAddress.getLocalHost();
		    return ia.getHostName();
		} catch (Exception e) {
		    return "";
		}
	}
	
	public String getIPAddress(){
		try {
		    InetAddress ia = InetAddress.getLocalHost();
		    return ia.getHostAddress();
		} catch (Exception e) {
		    return "";
		}
	}
	
	/**
	 * Formats the hardware address of the interface that holds the local host address as uppercase
	 * hex pairs joined by "-". Any failure, including no matching interface or no hardware
	 * address, returns "".
	 */
	public String getMACAddress(){
		try {
		    InetAddress ia = InetAddress.getLocalHost();
		    byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
		    System.out.println("mac数组长度："+ mac.length);
		    StringBuffer sb = new StringBuffer("");
		    for(int i=0; i<mac.length; i++) {
		        if(i!=0) {
		            sb.append("-");
		        }
		        //字节转换为整数
		        int temp = mac[i]&0xff;
		        String str = Integer.toHexString(temp);
		        System.out.println("每8位:"+str);
		        // Short hex values are padded to two digits: byte 0x0A gives "a", padded to "0a",
		        // and finally "0A" after toUpperCase.
		        if(str.length()==1) {
		            sb.append("0"+str);
		        }else {
		            sb.append(str);
		        }
		    }
		    return sb.toString().toUpperCase();
		} catch (Exception e) {
		    return "";
		}		
	}
	
	/**
	 * Returns the reply's "ret" text without checking the success flag; dd_sendLink does the same.
	 */
	@Override
	public String dd_sendMessage(int userid, String info) {
		RPCParameter p = new RPCParameter();

		p.put("userid", userid);
		p.put("info", info);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "dd_sendMessage" , p);
		return p.get("ret", "");
	}

	@Override
	public String dd_sendLink(int userid, String title, String info, String href) {
		RPCParameter p = new RPCParameter();

		p.put("userid", userid);
		p.put("title", title);
		p.put("info", info);
		p.put("href", href);
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction" , "dd_sendLink" , p);
		return p.get("ret", "");
	}
	
}
