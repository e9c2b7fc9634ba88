/*
 * Reads, edits and deletes database connection-pool settings that live as "proxool" elements in
 * one XML file whose path comes from ConfigPath, and hands them out as JSON. getConfig starts from
 * createDefault's values and overlays the children of the proxool whose alias matches. save and
 * deleteConfig parse the same file, drop the matching proxool and write the whole document back as
 * UTF-8. testconfig opens a one-off JDBC connection to check settings, getList lists alias and
 * description pairs, and restart and restartpool hand off to AppRunner. save, testconfig,
 * deleteConfig, restart and restartpool catch their exceptions and, once the reply object exists,
 * set success to false and message to the exception text.
 */
package dalnerio;

import IM.server.AppRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.kxml.Attribute;
import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class DBConfig extends ZRPC {
	
	/**
	 * Holds the JSON text from the request constructor or the last getConfig call that found the
	 * file; getConfig assigns it only after parsing succeeds.
	 */
	public String config="";
	
	public DBConfig(){
		
	}
	/**
	 * Takes the alias from the "alias" request parameter, uses "test_alias" when it is empty, and
	 * stores the merged settings in config.
	 */
	public DBConfig(HttpServletRequest _request){
		String dsn=FF.GetStringFromRequest(_request, "alias", "");
		if(dsn.equals("")){ dsn="test_alias";}
		this.config=getConfig(dsn);
	}
	/**
	 * Builds the fallback settings used before the file is read. An empty alias becomes the main
	 * application alias, and only that alias gets a description; any other alias keeps its name
	 * with an empty description. Times are in milliseconds, so 3600*1000 gives one hour of active
	 * time.
	 */
	public JSONObject createDefault(String dsn){
		String description="";
		if(dsn.equals("") ||dsn.equals("jdbc/wisestudio_oa") ){
			dsn="jdbc/wisestudio_oa";
			description="本应用的主数据库";
		}
		
		JSONObject json=new JSONObject();		
		try{
			//说明信息
			json.put("description", description);
			//数据库标识ALIAS
			json.put("alias", dsn);
			// driver_url is set to a fixed label rather than a JDBC URL, so only a matching file
			// entry supplies a real one.
			json.put("driver_url", "自动配置");
			//数据库驱动类
			json.put("driver_class", "org.h2.Driver");
			
			//数据库最多连接数
			json.put("maximum_connection_count", 30);
			//数据库最少连接数
			json.put("minimum_connection_count", 5);
			
			//同时连接数的时长 &ms 60s * 60
			json.put("maximum_active_time", 3600*1000);
			//所有连接的生命周期长度 &ms , 此参数为控制该连接海活着的时间 , 超过此时长 连接自动释放 连接池自动新建一个连接
			json.put("maximum_connection_lifetime", 5000);
			
			//测试，保存前数据库连接
			json.put("test_before_use", true);
			//保持活动状态
			json.put("house_keeping_test_sql", "select  getdate()");

			//数据库字符集设置
			json.put("database_charset", "");
			
			//客户端字符集设置
			json.put("client_charset", "");
			
			//驱动配置
			JSONObject p=new JSONObject();
			// These default credentials are replaced as a whole object, not key by key, when a
			// file entry has a driver-properties block.
			p.put("user", "sa");
			p.put("password", "");
			json.put("driver_properties", p);
			
		}catch(Exception e){
			FF.log( e.getMessage());
		}		
		return json;
	}
	/**
	 * Returns the defaults for dsn overlaid with the file's matching proxool entry, as JSON text.
	 * Each child element name has hyphens turned into underscores, so <maximum-connection-count>
	 * becomes the key maximum_connection_count and overwrites the default; file values arrive as
	 * text, so 30 becomes "30". An alias that matches no entry returns the defaults unchanged.
	 */
	public String getConfig(String dsn){
		
		JSONObject json=createDefault(dsn );	
		try{
			
			String path=ConfigPath.getDBConfigFileName();
			
			// 读配置文件
			byte[] s=FF.readBytesFromFile(path);			 
			
			Element root=null;
			try{
				// Any parse failure leaves root null and is swallowed here, so the null check
				// below decides what happens next.
				KXML xml = KXML.newInstance(s);
				 
		    	Document document = new Document();
		    	document.parse(xml);
		    	root=document.getRootElement();		    	
			}catch(Exception e){//读取配置错误
			}
			if(root==null){
				// Throwing skips the config assignment and the log line, but the outer catch falls
				// through and the defaults are still returned.
				throw new Exception("not exist file ,create a default");
			}else{
				
				//找到proxool
				Element[] proxools=root.getElements("proxool");			 
				// Every proxool with the alias is applied in order, so a later duplicate
				// overwrites keys from an earlier one.
				for(int si=0;si<proxools.length;si++){
					Element e=proxools[si];
					Element e1=e.getElement("alias");
					if(e1 != null && e1.getText().equals(dsn)){
						//找到项目，并开始解析
						for(int j=0;j<e.getChildCount();j++){
							// getChild can return non-element nodes such as text between tags;
							// only Element children become settings.
							Object obj= e.getChild(j);
							if(obj instanceof Element){
								Element ce=e.getElement(j);
								String name=ce.getName();
								// driver-properties is nested, so its property elements are
								// gathered as name/value attribute pairs into one object; continue
								// keeps the element from also being stored as a plain text key.
								if(name.equals("driver-properties")){									
									Element[] ps=ce.getElements("property");									
									JSONObject p=new JSONObject();
									for(int pi=0;pi<ps.length;pi++){										
										p.put( ps[pi].getAttributeValue("name", "") , ps[pi].getAttributeValue("value", "") );
									}
									json.put("driver_properties", p);
									continue;
								}
								String value=ce.getText();
								name=FF.replaceAll(name, "-", "_");
								json.put(name, value );
							}
							
						}
					}
				}
			}
			this.config=json.toString();
			// 日志中不输出密码
			JSONObject logged=new JSONObject(config);
			// The logged copy is reparsed from config, so masking the password leaves the returned
			// json untouched.
			logged.getJSONObject("driver_properties").put("password", "***");
			FF.log(logged.toString());
		}catch(Exception e){
			FF.log( e.getMessage());
		}
		
		return json.toString();
	}
	
	/**
	 * Writes one proxool entry built from p. Action "edit", the default, replaces an entry with
	 * the same alias, while "new" fails with a message if one exists. A missing or unparseable
	 * file yields a fresh document with a root element. When autoconfigh2 is true for the main
	 * alias, an existing entry whose driver-class is absent or not the H2 driver makes the method
	 * return null.
	 */
	public JSONObject save(JSONObject p){
		JSONObject ret=null;
		try{
			String action=p.getString("action", "edit");
			String dsn=p.getString("alias","");
			
			boolean isAutoConfigH2=p.getBoolean("autoconfigh2", false);
			
			ret = new JSONObject("{success:true , message:''}");
			
			String path=ConfigPath.getDBConfigFileName();
			
			// 读配置文件
			byte[] s=FF.readBytesFromFile(path);			 
			
			Element root=null;
			Document document = new Document();
			boolean newFile=false;
			try{
				KXML xml = KXML.newInstance(s);				 
		    	
		    	document.parse(xml);
		    	root=document.getRootElement();		    	
			}catch(Exception e){//读取配置错误
			}
			if(root==null){
				root = new Element();
				root.setName("root");	
				document.addChild(4, root);
				newFile=true;
			}
			
			for(int si=0;si<root.getChildCount();si++){
				Object child= root.getChild(si);
				if(child instanceof Element){
					Element e=(Element) child;
					if(e.getName().equals("proxool")){
						//找到一个配置
						Element e1=e.getElement("alias");
						if(e1 != null && e1.getText().equals(dsn)){
							//找到项目系统配置
							
							if(isAutoConfigH2 && dsn.equals("jdbc/wisestudio_oa")){
								Element e2=e.getElement("driver-class");
								 
								// Returning null here leaves the file untouched, because nothing
								// has been removed or written yet.
								if(e2==null){ 
									return null;
								}else{
									if(!e2.getText().equals("org.h2.Driver")){
										return null;
									}
								}
							}
							
							if(action.equals("new")){
								throw new Exception("new dsn exists , please rename ");
							}else{
								// removeChild shifts the later indexes, so the loop breaks right
								// after it; only the first matching entry is replaced.
								root.removeChild(si);
							}
							break;
						}
					}
				}
			}
 
			//新建
			Element E=new Element();
			// The rebuilt entry is appended at the end of root, so an edited alias moves after the
			// other entries.
			E.setName("proxool");
			
			root.addChild(4, E);
			
			//<alias>test_alias</alias>
			Element aliasE=new Element();
			aliasE.setName("alias");
			aliasE.addChild(128, p.getString("alias"));
			E.addChild(4, aliasE);
			
			//<description>本测试的主数据库</description>
			Element descriptionE=new Element();
			descriptionE.setName("description");
			descriptionE.addChild(128, p.getString("description",""));
			E.addChild(4, descriptionE);
			
			//<driver-url>jdbc:sqlserver://localhost:1435; DatabaseName=ForJavaHybirdDB_test</driver-url>
			Element driverurlE=new Element();
			driverurlE.setName("driver-url");
			driverurlE.addChild(128, p.getString("driver_url") );
			E.addChild(4, driverurlE );
			
			//<driver-class>com.microsoft.jdbc.sqlserver.SQLServerDriver</driver-class>
			Element driverclassE=new Element();
			driverclassE.setName("driver-class");
			driverclassE.addChild(128, p.getString("driver_class") );
			E.addChild(4, driverclassE);
			
			
			//<!-- driver properties-->
			//mysql - jdbcdbc:mysql://localhost:3306, com.mysql.jdbc.Driver
			//oracle - jdbcdbc:oracle:this:@localhost:1521:orcl, oracle.jdbc.driver.OracleDriver
			//sqlserver - jdbcdbc:microsoft:sqlserver://localhost:1433; DatabaseName=sample, com.microsoft.jdbc.sqlserver.SQLServerDriver
			//postgresql- jdbcdbc:postgresql://localhost:5432/sample, org.postgresql.Driver
			

			//最大连接数 <maximum-connection-count>40</maximum-connection-count>
			Element maximumconnectioncountE=new Element();
			maximumconnectioncountE.setName("maximum-connection-count");
			maximumconnectioncountE.addChild(128, p.getString("maximum_connection_count","") );
			E.addChild(4, maximumconnectioncountE);
			
			//最小连接数 <minimum-connection-count>5</minimum-connection-count>
			Element minimumconnectioncountE=new Element();
			minimumconnectioncountE.setName("minimum-connection-count");
			minimumconnectioncountE.addChild(128, p.getString("minimum_connection_count","") );
			E.addChild(4, minimumconnectioncountE);
			
			//同时连接数的时长<maximum-active-time>3600000</maximum-active-time>
			Element maximumactivetimeE=new Element();
			maximumactivetimeE.setName("maximum-active-time");
			maximumactivetimeE.addChild(128, p.getString("maximum_active_time","") );
			E.addChild(4, maximumactivetimeE);
			
			//<!-- 所有连接的生命周期长度 , 此参数为控制该连接海活着的时间 , 超过此时长 连接自动释放 连接池自动新建一个连接 (单位为ms, 或者 10" = 10s)-->
 			Element maximumconnectionlifetimeE=new Element();
			maximumconnectionlifetimeE.setName("maximum-connection-lifetime");
			maximumconnectionlifetimeE.addChild(128, p.getString("maximum_connection_lifetime","") );
			E.addChild(4, maximumconnectionlifetimeE);
			
			//测试，保存前数据库连接
			Element test_before_useE=new Element();
			test_before_useE.setName("test-before-use");
			test_before_useE.addChild(128, p.getString("test_before_use","") );
			E.addChild(4, test_before_useE);
			
			//保持活动状态
			Element housekeepingtestsqlE=new Element();
			housekeepingtestsqlE.setName("house-keeping-test-sql");
			housekeepingtestsqlE.addChild(128, p.getString("house_keeping_test_sql","") );
			E.addChild(4, housekeepingtestsqlE);
			
			//数据库字符集设置
			//<database-charset>cp1251</database-charset>
			addChild(E, "database-charset", p.getString("database_charset","") ); 
			
			//客户端字符集设置
			//<client-charset>cp1251</client-charset>
			addChild(E, "client-charset", p.getString("client_charset","") ); 
			
			//驱动配置
			Element E2= new Element(); 
			// Only user and password are written from p's driver_properties object; any other
			// property that getConfig had read from the old entry is not carried over.
			E2.setName("driver-properties");
			 
			Element E21= new Element(); 
			E21.setName("property");
			
			E21.setAttribute( new Attribute("name", "user"));
			E21.setAttribute( new Attribute("value", p.getJSONObject("driver_properties").getString("user","") )); 
			E2.addChild(4, E21 );
			
			
			Element E22= new Element(); 
			E22.setName("property");			
			E22.setAttribute( new Attribute("name", "password"));
			E22.setAttribute( new Attribute("value", p.getJSONObject("driver_properties").getString("password","") )); 
			E2.addChild(4, E22 );
			E.addChild(4, E2 );
			
			StringWriter sw=new StringWriter();
			XmlWriter xw= new XmlWriter(sw);
			// The XML declaration is added only when the document was created here rather than
			// parsed.
			if(newFile){
				xw.writeLegacy(32 ,"xml version=\"1.0\" encoding=\"UTF-8\"" );
			}
			document.write(xw);
			
			// The dbpool directory under iniPath is created and the old file deleted before the
			// new text is written as UTF-8.
			FF.MkDirs(System_BaseInfo.iniPath + File.separator + "dbpool");
			FF.DeleteFile(path);
			
			FileOutputStream fos=new FileOutputStream(new File(path));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.flush();
			fos.close();
			
		}catch(Exception e){
			try {
				ret.put("success", false);
				ret.put("message", e.getMessage());
			} catch (Exception e1) {}
		}
		return ret;
	}
	/**
	 * Appends a child element named name that holds value as text; save uses it for the two
	 * charset fields.
	 */
	void addChild(Element E , String name,String value){		
		Element e=new Element();
		e.setName(name);
		e.addChild(128, value);
		E.addChild(4, e );		
	}
	
	/**
	 * Opens a direct DriverManager connection from driver_class, driver_url, user and password,
	 * which sit at the top level of p, unlike save's nested driver_properties. Success means a
	 * connection came back and was not closed. In finally the connection goes to DBF's
	 * ReleaseConnection whether or not it opened, so con can be null there.
	 */
	public JSONObject testconfig(JSONObject p){
		JSONObject ret=null;
		Connection con=null;
		try{
			ret = new JSONObject("{success:true , message:''}");
			
			String driver=p.getString("driver_class");
			String url=p.getString("driver_url");
			String username=p.getString("user");
			String password=p.getString("password");
			// Loading the class lets the driver register with DriverManager; an unknown class name
			// fails here with its message.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			if(con==null){
				throw new Exception("无法连接");
			}else{
				if(con.isClosed()){
					throw new Exception("无法连接");
				}
			}
		}catch(Exception e){
			try{
				ret.put("success", false);				
				ret.put("message", e.getMessage());
			}catch(Exception e1){}
		}
		finally{
			DBF.getInstance().ReleaseConnection(con);
		}
		
		return ret;
	}
	public static void main(String[] args){
		
	}
	/**
	 * Returns one HashMap with alias and description keys per proxool entry. Entries lacking
	 * either element are left out, and a missing or unreadable file is logged and gives an empty
	 * list.
	 */
	public static ArrayList getList(){
		ArrayList ret=new ArrayList();
		try {
			String path=ConfigPath.getDBConfigFileName();
			// 读配置文件
			byte[] s=FF.readBytesFromFile(path);			 
			
			Element root=null;
			try{
				KXML xml = KXML.newInstance(s);
				 
		    	Document document = new Document();
		    	document.parse(xml);
		    	root=document.getRootElement();		    	
			}catch(Exception e){//读取配置错误
			}
			if(root==null){
				throw new Exception("not exist file");						
			}else{
				 
					//找到proxool
					Element[] proxools=root.getElements("proxool");			 
					for(int si=0;si<proxools.length;si++){						
						HashMap map=new HashMap();
						map.put("alias", "");
						map.put("description", "");
						Element e=proxools[si];
						Element e1=e.getElement("alias");
						if(e1 != null){
							map.put("alias", e1.getText());
							Element e2=e.getElement("description");
							if(e2!=null){
								map.put("description", e2.getText());
								ret.add(map);
							}							
						}
					}
				 
			}
		} catch (Exception e) {
			FF.log(e.getMessage());
		}
		return ret;
	}

	/**
	 * Removes the first proxool whose alias equals p's "dsn" and rewrites the file. An unreadable
	 * file is replaced by a document with an empty root, and when no entry matches, the same
	 * entries are written back. Unlike save, no declaration is added and no directory is created.
	 */
	public JSONObject deleteConfig(JSONObject p) {
		 
		JSONObject ret=null;
		try{
			String dsn=p.getString("dsn");
			ret = new JSONObject("{success:true , message:''}");
			
			String path=ConfigPath.getDBConfigFileName();
			
			// 读配置文件
			byte[] s=FF.readBytesFromFile(path);			 
			
			Element root=null;
			Document document = new Document();
			try{
				KXML xml = KXML.newInstance(s);				 
		    	document.parse(xml);
		    	root=document.getRootElement();		    	
			}catch(Exception e){//读取配置错误
			}
			if(root==null){
				root = new Element();
				root.setName("root");	
				document.addChild(4, root);				
			}
			
			for(int si=0;si<root.getChildCount();si++){
				Object child= root.getChild(si);
				if(child instanceof Element){
					Element e=(Element) child;
					if(e.getName().equals("proxool")){
						//找到一个配置
						Element e1=e.getElement("alias");
						if(e1 != null && e1.getText().equals(dsn)){							
							root.removeChild(si);							
							break;
						}
					}
				}
			} 
			StringWriter sw=new StringWriter();
			XmlWriter xw= new XmlWriter(sw);				
			document.write(xw);
			
			FileOutputStream fos=new FileOutputStream(new File(path));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.flush();
			fos.close();
			
		}catch(Exception e){
			try {
				ret.put("success", false);
				ret.put("message", e.getMessage());
			} catch (Exception e1) {}
		}
		return ret;
	}

	/**
	 * Calls AppRunner's contextDestroyed and then contextInitialized with the servlet context of
	 * the inherited request's session; this order tears the old state down before the new start.
	 */
	public JSONObject restart(JSONObject p) {
		 
		JSONObject ret=null;
		try{			 
			ret = new JSONObject("{success:true , message:''}");		
			AppRunner.getInstance().contextDestroyed( request.getSession().getServletContext() );
			AppRunner.getInstance().contextInitialized( request.getSession().getServletContext() );
		}catch(Exception e){
			try {
				ret.put("success", false);
				ret.put("message", e.getMessage());
			} catch (Exception e1) {}
		}
		return ret;
	}
	/**
	 * Asks AppRunner to reset the database pool, without the context calls that restart makes.
	 */
	public JSONObject restartpool(JSONObject p) {
		 
		JSONObject ret=null;
		try{			 
			ret = new JSONObject("{success:true , message:''}");		
			AppRunner.getInstance().resetDBPool() ;
		}catch(Exception e){
			try {
				ret.put("success", false);
				ret.put("message", e.getMessage());
			} catch (Exception e1) {}
		}
		return ret;
	}
}
