/*
 * Serves remote-scripting calls for user self-service: registering accounts, editing profile
 * columns, changing or resetting passwords, setting SMS and desktop preferences, mailing a
 * registration-code request and deleting face images. Most methods borrow a connection from DBF,
 * work on news_user through DataStore_2 or direct SQL, and release the connection in a finally
 * block. Text is spliced into SQL through sqlQuote, and numbers through sqlNumber, which rejects
 * anything not shaped like a decimal. Results come back as strings, either plain message text or
 * an <ok>…</ok> fragment. After writes, cached user data is refreshed through User or
 * UserAndGroupCache.
 */
package dalnerio.mail.rpc;

import IM.server.Server;

import System.WiseScript;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.apache.regexp.RE;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.jni.TestNative;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.util.FF;
import dalnerio.util.SendMail;

public class Regist extends RemoteScripting {
	/**
	 * Value written to registerby for self-registrations; NewUser replaces it with the
	 * registrant's id when that registrant has a group root.
	 */
	public static int DEFAULT_REGISTERBY = 0;//各单位默认注册个人
	
				@Override
				public boolean mustLogin() {
					// Returning false means callers need not be logged in, so registration and
					// password reset can be reached before an account exists.
					return false;
				}
				@Override
				public void log(String msg){
				}
				
				// 转义SQL字符串常量中的单引号
				private static String sqlQuote(String s) {
					// Doubling each single quote keeps the value inside a '...' literal, so O'Neil
					// becomes O''Neil; null stays null.
					return s == null ? null : s.replace("'", "''");
				}
				
				// 判断是否为数值常量
				private static boolean isSqlNumber(String s) {
					// After trimming, accepts an optional minus sign, digits and an optional
					// fraction: "12", "-3" and " 4.5 " pass, while "1e3", ".5" and "" fail.
					return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
				}
				
				// 取得可用于SQL的数值常量
				private static String sqlNumber(String s) throws Exception {
					// Throws instead of returning, so a malformed parameter aborts the whole call
					// before any SQL is built.
					if (!isSqlNumber(s)) throw new Exception("参数格式不正确");
					return s.trim();
				}
				
				public String NewUser(String name,String pwd,String email,String mobile,String showname,String unit,String autoAddToGroup) {
				         // Delegates with tag1 "0" and an empty tag2.
				         return  NewUser(name,pwd,email,mobile,showname,unit,autoAddToGroup,"0","");
				}
				/**
				 * Returns an empty string on success and otherwise the first exception's message;
				 * a registration still awaiting review also comes back as a message.
				 */
				public String NewUser(String name,String pwd,String email,String mobile,String showname,String unit,String autoAddToGroup,String tag1,String tag2) {
					String ret = "";
				 DBF dbf = DBF.getInstance();
					Connection con = null;
					
					User user=User.getUserFromRequest(this);
					
					try {
						if( name == null ) 		throw new Exception("请输入用户名");
						name=name.trim();
			        	// An empty email falls back to the user name, so the email check below
			        	// also blocks a name that equals an existing email.
			        	if(email.equals("")) email=name;
						con = dbf.getConnection();
						
						// 检查用户名、邮箱是否存在
						DataStore_2 ds = DataStoreFactory.newDataStore(con,
								"select * from news_user  ");
						ds.retrieve("  name ='" + sqlQuote(name) + "'");
						// The same store is re-queried with different where clauses; a name counts
						// as taken only when exactly one row matches, while the email check
						// rejects any match.
						if (ds.getRowCount() == 1) {
							throw new Exception("该用户名已经存在");
						}
						ds.retrieve("  email ='" + sqlQuote(email) + "'");
						if (ds.getRowCount() >= 1) {
							throw new Exception("该邮箱已经存在");
						}
						ds.setUpdateProperty("news_user", "id", "*", "id");
						// Row 0 becomes the new record; the buffer is otherwise empty here,
						// because any email match has already thrown.
						ds.insertRow(0);
						ds.setValue(0,  "name", name); 
 
						// The sequence is seeded with the max(id) query before NextSequence
						// supplies the id.
						Sequence.InitSequence(con, "news_user.id","select max(id) from news_user");
						ds.setValue(0,  "id", Sequence.NextSequence(con, "news_user.id"));
						
						//特定单位的用户ID取用户名去掉首字符后的部分
						if (FF.GetStringFromSQL(con,"select name from oa_unit where id="+FF.String2Int(unit)).indexOf("赛尔富")>=0){
							String t =name;
							t=t.substring(1);
							ds.setValue(0, "id", t);
						}
						
						ds.setValue(0, "password", pwd);
						ds.setValue(0, "email", email);
						ds.setValue(0, "role", 0.0); // 默认一般用户
						ds.setValue(0, "state", 1.0); // 默认未处理
						ds.setValue(0, "allgroup", 0.0); // 默认不能查看其他分组
						
						ds.setValue(0, "mobile", mobile);
						 ds.setValue(0, "showname", showname);
						 ds.setValue(0, "receivesms", 1.0);  //新用户默认允许接受短信
						 ds.setValue(0, "receivesms2", 1.0);  //新用户默认允许接受短信
						 ds.setValue(0, "smscount", 0.0);  
						 ds.setValue(0, "unit", unit);      
						 ds.setValue(0, "tag1", tag1);      
						 ds.setValue(0, "tag2", tag2);      
						
						 //判断是否要求使用中文真实姓名
						 if(FF.getIntFromMap(System_BaseInfo.getInstance(request()).GlobalConfig,"usetruename",0)==1){
						 		// The pattern matches runs of CJK characters, commas and digits,
						 		// and match succeeds on the first such run anywhere in the name.
						 		RE r=new RE("[\u4e00-\ufa29,0-9]+");
						 		if(!r.match(name)) throw new Exception("请使用中文姓名");
						 		// Group 0 spans that first run, so the equality test rejects
						 		// trailing text: 张三abc matches 张三 and fails, while 张三1 passes
						 		// because digits are in the class.
						 		if(r.getParenCount()>0){
						 				int p1=r.getParenStart(0);
						 				int p2=r.getParenEnd(0);
						 				if(!name.substring(p1,p2).equals(name)) throw new Exception("姓名中只允许现出中文");
						 		}
						 }
						 
						 // Tracks whether the account is usable at once; a review requirement
						 // clears it, and a group registrant sets it again.
						 boolean immediately=true;
						 if(FF.getIntFromMap(System_BaseInfo.getInstance(request()).GlobalConfig,"newusermustassess",0)==1){
				        	 ds.setValue(0, "freezed",1.0);
				         immediately=false;
						 }else{
					 	ds.setValue(0, "freezed",0.0);
						 }
						 
						 ds.setValue(0, "registerby",DEFAULT_REGISTERBY);
						 int userid = user.getId();
						 int grouproot= FF.String2Int(User.getUserInfo(userid, "grouproot"));
						 
						 
						 // A registrant with a nonzero grouproot registers for their group: the
						 // account is unfrozen even when review is on, and registerby records the
						 // registrant.
						 if(grouproot!=0){
						//限定用户数
				        	
				        	if(user.getRole()!=1){
			              // Unless the registrant's role is 1, they may have groupusercount minus
			              // one active (state=1) accounts; with groupusercount 5 the limit is 4,
			              // so the attempt made when the count is already 4 throws.
			              int c1=FF.String2Int(User.getUserInfo(userid, "groupusercount"));
				        		int c2=FF.GetIntFromSQL(con, "select count(*) FROM news_user where  state=1 and  registerby="+userid);
			              if(c2>=(c1-1)){
			            	throw new Exception("您仅允许注册"+(c1-1)+"个用户。");
			          		 }
				        	}
			          		
						 	ds.setValue(0, "freezed",0.0);
						 	immediately=true;
						 	ds.setValue(0, "registerby",userid);
						 }
						 ds.setValue(0, "oa",0.0);
						ds.setValue(0, "needresetpwd", 0.0);
						
						// A fresh GUID fills pwdresetguid, the column that ChangePWD falls back to
						// when its id is not a user id.
						ds.setValue(0, "pwdresetguid", DataStoreFactory.newGUID());
						String s=FF.GetFirstPY(name); 
						ds.setValue(0, "name_firstchar",s); 
						ds.setValue(0, "showname_firstchar",FF.GetFirstPY(showname)); 
						
						if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
						
						// Re-reads by name to get the stored id, which the unit-specific rule may
						// have set to something other than the sequence value.
						ds.retrieve("  name ='" + sqlQuote(name) + "'");
						if (ds.getRowCount() == 1) {
							//nothing
						}else{
					    	throw new Exception("意外,无法取得该用户的信息");
						}
						int newUserId=ds.getInt(0, "id");
						
						//自动将新用户加入注册人的分组
						if(grouproot!=0&&FF.String2Int(autoAddToGroup)==1){
							DataStore_2 friendDs=DataStoreFactory.newDataStore(con, "select * from oa_myfriend");
							friendDs.setUpdateProperty("oa_myfriend", "id", "*|~id", "id");
							friendDs.insertRow(0);
							friendDs.setValue(0, "user_id", newUserId);
							friendDs.setValue(0, "group_id", grouproot);
							friendDs.setValue(0, "displayorder", 9999.0);
							friendDs.update(true);
							//各IM客户端重装入
							UserAndGroupCache.getInstance(FF.String2Int(unit)).clearAllCache();
						}
						
						if(immediately) User.delayRefreshUserInfo();//延迟刷新缓存
						// When review is pending, the notice is raised as an exception so it lands
						// in ret; by then update has already written the row.
						if(!immediately) throw new Exception("注册成功，但您的注册在被审核后才能生效。");
						
						
					} catch (Exception e) {
						ret = e.getMessage();
					} finally {
						dbf.ReleaseConnection(con);
					}
					
					// Logs every outcome; an empty ret means the registration took effect
					// immediately.
					FF.log("注册新用户："+name+" 提示："+ret);
					return ret;
				}
				
				
				/**
				 * Every key in param is written as a column of the user row, so the map may hold
				 * only news_user column names; id and showname are required, and the result is an
				 * <ok> fragment.
				 */
				public String EditUser(HashMap param) {
					String ret = "";
					DBF dbf = DBF.getInstance();
					Connection con = null;
					
					String id=getSafeString(param, "id");
					getSafeString(param, "name");	
					String showname=getSafeString(param, "showname");	
					
					try {
						con = dbf.getConnection();
						
						// The id must parse to a positive integer; sqlNumber then yields the
						// trimmed text used in the SQL.
						if( FF.String2Int(id)<=0)  throw new Exception("请重新登录后再修改");
						id=sqlNumber(id);
						
						if( showname == null ) 		throw new Exception("请输入用户真实姓名");
						showname=showname.trim();
						DataStore_2 ds = DataStoreFactory.newDataStore(con,
								"select * from news_user");
						ds.retrieve(" id="+id);
						if (ds.getRowCount() != 1) {
							throw new Exception("意外,无法取得该用户的信息");
						}
						ds.setUpdateProperty("news_user", "id", "*|~id", "id");
						Iterator it=param.keySet().iterator();
						while(it.hasNext()){  
							String  col=(String)it.next();
							ds.setValue(0,  col, param.get(col)); 
						}
						//检查需要更新相关缓存
						boolean needClearCache=false;
						// Only status 1 on email, showname or mobile triggers the address-book
						// cache clear after saving.
						if(ds.getPrimaryBuffer().getItemStatus(0, "email")==1
								||ds.getPrimaryBuffer().getItemStatus(0, "showname")==1
								||ds.getPrimaryBuffer().getItemStatus(0, "mobile")==1
								){
							needClearCache=true;
						}
					
						//检查邮箱是否唯一
						if(ds.getPrimaryBuffer().getItemStatus(0, "email")==1){
							String email=ds.getString(0, "email").trim();
							// An emptied email is allowed; otherwise any other row holding the
							// same email yields an id above zero and rejects the change.
							if(!email.equals("")&& FF.GetIntFromSQL(con,"select id from news_user where id<>"+id+" and email='"+sqlQuote(email)+"'")>0){
								throw new Exception("邮箱已经被使用，请重新设置一个邮箱。");
							}
						}
						
						if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
						
						//清空用户通讯录的各客户端一样的cache
						if(needClearCache){
							// Clears the help cache of the unit that this user id belongs to.
							UserAndGroupCache.getInstance(User.UserID2UnitID(FF.String2Int(id))).clearUserHelpCache();
						}
						User.delayRefreshUserInfo();//延迟刷新缓存
						 ret="<ok>true</ok>";
						
					} catch (Exception e) {
						ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
						return ret;
					} finally {
						dbf.ReleaseConnection(con);
					}
					return ret;
				}
				
				/**
				 * id may be a numeric user id or a reset GUID: a numeric value is tried as an id
				 * first, and if that finds no row, or id is not numeric, the same string is
				 * matched against pwdresetguid.
				 */
				public String ChangePWD(String id, String pwd) {
					String ret = "";
					DBF dbf = DBF.getInstance();
					Connection con = null;
					try {
						con = dbf.getConnection();

						if (pwd == null) pwd = "";
						if (pwd.equals("")) throw new Exception("必须设置密码");

						DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from news_user");
						ds.setUpdateProperty("news_user", "id", "*", "id");
						if (isSqlNumber(id)) {
							ds.retrieve(" id=" + id.trim());
						}
						if (ds.getRowCount() == 0) {
							ds.retrieve(" pwdresetguid='" + sqlQuote(id) + "'");
						}
						if (ds.getRowCount() == 0) throw new Exception("非法的用户信息，修改密码失败。");

						 // With pwdnumalpha set to 1, the password needs at least one digit and
						 // one letter: abc123 passes, 123456 fails.
						 if(FF.getIntFromMap(System_BaseInfo.getInstance(request()).GlobalConfig,"pwdnumalpha",0)==1){
						 		RE re=new RE("[0-9]");
						 		if(!re.match(pwd)) throw new Exception("密码中必须包含数字");
						 		re=new RE("[a-zA-Z]");
						 		if(!re.match(pwd)) throw new Exception("密码中必须包含字母");

						 }
						 
						// Only the MD5 hash is stored, and needresetpwd is cleared in the same
						// update.
						pwd = FF.MD5(pwd);
						ds.setValue(0, "password", pwd);
						
						ds.setValue(0, "needresetpwd", 0.0);
						ds.update(true);
						
						//刷新内存中的
						Hashtable data=User.getUserInfoMap(ds.getString(0, "name"));
						// Updates the cached map in place, so later reads of cached user info see
						// the new hash without waiting for a refresh.
						data.put("needresetpwd", 0);
						data.put("password", pwd);
					} catch (Exception e) {
						ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
						return ret;
					} finally {
						dbf.ReleaseConnection(con);
					}
					ret = "<ok>true</ok>";
					return ret;
				}
				
				
				public String permitReceiveSMS(String id,String receivesms,String receivesms2) {
					String ret = "";
					DBF dbf = DBF.getInstance();
					Connection con = null;
					try {
						con = dbf.getConnection();
						
						// All three values must be numeric; any malformed one throws before the
						// statement runs.
						FF.SafeExecute(con, "update news_user set receivesms= "+sqlNumber(receivesms)+" , receivesms2= "+sqlNumber(receivesms2)+"   where id="+sqlNumber(id));
						User.delayRefreshUserInfo();
					} catch (Exception e) {
						ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
						return ret;
					} finally {
						dbf.ReleaseConnection(con);
					}
					ret = "<ok>true</ok>";
					return ret;
				}
				
				public String SetDefaultDesktop(String v,String DesktopUrl) {
					String ret = "";
					DBF dbf = DBF.getInstance();
					Connection con = null;

					User user=User.getUserFromRequest(this);
					try {
						con = dbf.getConnection();
						// A non-integer v makes the Integer constructor throw, and that error is
						// returned as an <ok>false</ok> fragment.
						User.setDefaultPaneOnDesktop(con,user.getId(),new Integer(v));
						User.setDesktopUrl(con,user.getId(), DesktopUrl);
							ret="<ok>true</ok>";
					} catch (Exception e) {
						ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
						return ret;
					} finally {
						dbf.ReleaseConnection(con);
					}
					return ret;
				}
				
				/**
				 * Stores a new GUID in pwdresetguid for the account with this email and mails a
				 * resetpwd.jsp link carrying it, which ChangePWD then accepts in place of an id.
				 */
				public String AskForPWD(String email) {
				       String ret = "";
					DBF dbf = DBF.getInstance();
					Connection con = null;
					
					try {
						con = dbf.getConnection();

						DataStore_2 ds = DataStoreFactory.newDataStore(con, 
								"select * from news_user where email='"
										+ sqlQuote(email) + "'");
						ds.setUpdateProperty("news_user", "id", "*", "id");
						ds.retrieve();
						
						String pwd = ds.getString(0, "password");
						
						int unit=ds.getInt(0,"lastunit");
						// A lastunit of 0 is treated as unit 1.
						if(unit==0) unit=1;
						
						if(!pwd.trim().equals("")) pwd=FF.DecryptString(pwd,"DECRYPT_KEY_PLACEHOLDER");
						
						
						String guid=DataStoreFactory.newGUID();
						ds.setValue(0, "pwdresetguid", guid);					
						if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
						
						// The link is built from the home URL that Server derives from the current
						// request.
						String url=Server.getHomeURL(request())+"/resetpwd.jsp?id="+guid;
					
						if (ds.getRowCount() == 0) {
							throw new Exception("该email地址没有注册");
						}
										
						String mailbody="<meta http-equiv=Content-Type content=text/html; charset=UTF-8>"+
				        			"<p>尊敬的"+ds.getString(0,"name")
				        			+":<br>&nbsp;&nbsp;&nbsp;&nbsp;请点击如下链接复位登录密码<a href=\""+url+"\" target='_blank'>"+url+"</a>";
						// SMTP host, account, password and sender address come from static fields
						// of System_BaseInfo.
						SendMail themail = new SendMail(System_BaseInfo.SysMailSMTP);
						themail.setNamePass(System_BaseInfo.SysMailAccounts,
								System_BaseInfo.SysMailPassword);
						themail.setNeedAuth(true);
						themail.setSubject("密码复位");
						themail.setBody(mailbody);
						themail.setTo(email);
						themail.setFrom(System_BaseInfo.SysMailAddress); 			
						if(!themail.sendout()) throw new Exception("发送失败");
					} catch (Exception e) {
						ret = e.getMessage();
						return ret;
					} finally {
						dbf.ReleaseConnection(con);
					}
					return ret;
				}
				
				public String RequestSN(String unit, String email) {
					String ret = "";
					DBF dbf = DBF.getInstance();
					Connection con = null;
					
					try {
						con = dbf.getConnection();
						// Formats the request time to the minute for the mail body.
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd HH:mm");
						// The body carries the unit name, the reply address, the machine id from
						// TestNative, the install path and the time.
						String mailbody="申请注册单位名称： "+unit+"<br>" +
								"接收注册码的邮箱： "+email+"<br>" +
								"服务器机器识别码："+TestNative.HardID()+"<br>"+
								"软件完整安装路径："+FF.GetAppRootRealPath(request())+"<br>"+
								"申请时间："+sdf.format(new Date());
										
						SendMail themail = new SendMail("smtp.yeah.net");
						themail.setNamePass("MAIL_USER_PLACEHOLDER","MAIL_PASSWORD_PLACEHOLDER");
						themail.setNeedAuth(true);
						themail.setSubject("申请注册");
						themail.setBody(mailbody);
						themail.setTo("registration@mail.example");
						themail.setFrom("registration@mail.example"); 			
						if(!themail.sendout()) throw new Exception("发送失败");
					} catch (Exception e) {
						ret = e.getMessage();
						return ret;
					} finally {
						dbf.ReleaseConnection(con);
					}
					return ret;
				}
				
				
				
				public String normalPageLoad(String b1,String b2,String b3,String b4) {
					String ret = "";
					DBF dbf = DBF.getInstance();
					Connection con = null;
					User user=User.getUserFromRequest(this);
					try {
						con = dbf.getConnection();
						int userid=user.getId();
						
						// b1 is saved as a wise_config script under the key "<userid>/autoloadim".
						WiseScript.SetScript(con, "wise_config", user.getId()+"/autoloadim", b1);
						// b2 to b4 must be numeric; the same values are then copied into cached
						// user info, so the cache agrees with the row.
						FF.SafeExecute(con, "update news_user  set  showmyinfocenter="+sqlNumber(b2)+" ,  showmyfile="+sqlNumber(b3)+"   ,  autofullscreen="+sqlNumber(b4)+"   where  id="+user.getId());
					
							// 刷新内存中的用户信息
					    User.setUserInfo(userid,"showmyinfocenter",b2);
					    User.setUserInfo(userid,"showmyfile",b3);
					    User.setUserInfo(userid,"autofullscreen",b4);
							ret="<ok>true</ok>";
					} catch (Exception e) {
						ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
						return ret;
					} finally {
						dbf.ReleaseConnection(con);
					}
					return ret;
				}
				
				
				//注销 个人的 头像 
	public String setDefaultIcon(String id){
		User user=User.getUserFromRequest(this);
		 // Face images sit in folders of 10000, keyed by the caller's id, so user 123456 uses
		 // folder 12, while the file name comes from the id argument.
		 int nn=user.getId()/10000;
				
				 String nf=FF.GetAppRootRealPath(request())+"/upload/userface/"+nn+"/"+id;
				 
				 // Tries each of the four image extensions and reports true whatever the deletions
				 // do.
				 FF.DeleteFile(nf+".gif");
				 FF.DeleteFile(nf+".jpg");
				 FF.DeleteFile(nf+".png");
				 FF.DeleteFile(nf+".bmp");
				 
				 return "<ok>true</ok>";
	} 
}
