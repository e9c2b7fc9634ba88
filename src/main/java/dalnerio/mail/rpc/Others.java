/*
 * Serves assorted remote calls: marking oa_message rows read, mailing a work reminder, user
 * lookups, switching unit and group, saving the user's work state, SMS and instant-messaging
 * server settings, and broadcasting popups. Most methods borrow a DBF connection, do one piece of
 * work and release the connection in finally. Each reply is an <ok>…</ok> fragment. A thrown
 * exception becomes <ok>false</ok><error>message</error>. The SMS setters store values through
 * WiseScript under wise_config and then call SMSDefault.init, so the saved values take effect.
 * smsConfig depends on the port count that setPortCount stores.
 */
package dalnerio.mail.rpc;

import IM.client.ChatApplet;
import IM.server.PushServer;
import IM.server.Server;
import IM.smsprovider.SMSDefault;
import IM.util.ZDataParser;

import System.WiseScript;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.OnlineCheckLog;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.flow.engine.FE_Util;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.Escape;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class Others extends RemoteScripting
{
	public void log(String s)
	{}
	/**
	 * Sets hadread=1 on one oa_message row. The connection is requested with the caller's user id,
	 * unlike most methods here.
	 */
	public String Hadread(String id)
	{
		User user=User. getUserFromRequest(this);
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try
		{
			con=dbf.getConnection(user.getId());
			String table="oa_message";
			DataStore_2 f=DataStoreFactory.newDataStore(con, "select * from "+table+"  where id="+Integer.parseInt(id.trim()));
			f.retrieve();
			if(f.getRowCount()==0) throw new Exception("记录已经不存在");            
			
            f.setUpdateProperty(table,"id", "*|~id", "id");
            f.setValue(0,"hadread",1d);	             
             if(f.update(true)==false)
             {
                 throw new Exception("设置已读时，保存失败。");
             }	
             
			// Returning inside try still runs finally, so the connection is released on success
			// too.
			return "<ok>true</ok>";
		}
		catch(Exception e)
		{
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}


	/**
	 * A blank ids string marks every unread row read with one statement. Otherwise each
	 * comma-separated part is parsed as an integer: "3, 7" becomes "3,7". An empty part, as in
	 * "3,,7", throws and returns the error fragment.
	 */
	public String HadreadSome(String ids)
	{
		User user=User. getUserFromRequest(this);
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try
		{
			con=dbf.getConnection(user.getId());
			String table="oa_message";
			if(ids.trim().equals(""))
			{
				FF.SafeExecute(con, "update "+table+" set hadread=1 where hadread=0");
				return "<ok>true</ok>";
			}
			// only numeric ids go into the query
			StringBuilder idList=new StringBuilder();
			for(String part:ids.split(","))
			{
				if(idList.length()>0) idList.append(",");
				idList.append(Integer.parseInt(part.trim()));
			}
			DataStore_2 f=DataStoreFactory.newDataStore(con, "select * from "+table+"  where id in ( "+idList+")");
			f.retrieve();
			// The error is raised only when none of the ids exist; if some match, just those rows
			// are updated.
			if(f.getRowCount()==0) throw new Exception("记录已经不存在");            
			
            f.setUpdateProperty(table,"id", "*|~id", "id");
            for(int i=0;i<f.getRowCount();i++)
                f.setValue(i,"hadread",1d);	             
             if(f.update(true)==false)
             {
                 throw new Exception("设置已读时，保存失败。");
             }	
             
			return "<ok>true</ok>";
		}
		catch(Exception e)
		{
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}	


	
	/**
	 * Sends an inner mail from the caller to the user with id userid. The mail has a title and an
	 * HTML body linking to flow_step.jsp for the work item. The connection is used only to look up
	 * the work subject. A non-numeric workid throws and returns the error fragment.
	 */
	public String WorkAlarm(String userid,String workid)
	{
		User user=User. getUserFromRequest(this);
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try
		{
			con=dbf.getConnection();

			String s=FE_Util.getMyWorkSubject(con,new Integer(workid).intValue());
			String title="请尽快办理："+s;
			String info=user.getShowName()+"["+user.getName()+"]"+"督促您：请尽快办理“"+s+"”<br><br>"
		    +"<a href='flow_step.jsp?id="+workid+"&action=step&moreaction=todo' target='_blank' >点击这里开始受理</a>";
			ExtendedFunction.sendInnerMail(request(),user.getName(),title,User.UserID2Name(FF.String2Int(userid)),"",info,"","workalarm,id="+workid, false);
			return "<ok>true</ok>";
		}
		catch(Exception e)
		{
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}	
	


	 public String GetUserInfo(String username)
	  {
		 // UserName2ID returns -1 for an unknown name, which the string comparison below detects.
		 String userid=User.UserName2ID(username)+"";
	     if(userid.equals("-1")) return "<ok>false</ok><error>该用户不存在。</error>";
	     String usershowname=User.UserName2ShowName(username);
	     String ret="<ok>true</ok><state><id>"+userid+"</id><showname>"+usershowname+"</showname><name>"+username+"</name>"; 
		 return ret; 
	  }

	 /**
	  * The user read from the request is not used afterwards. The work state is escaped with
	  * Escape.escape before it goes into the reply.
	  */
	 public String GetUserWorkState(String userid)
	  {
		 User.getUserFromRequest(this);
		 DBF dbf=DBF.getInstance();
		 Connection con=null;
		 String ret="";
		  try
		  {
			  con=dbf.getConnection();
			  String s=Escape.escape(User.GetWorkState(con, new Integer(userid).intValue()));
		      ret="<ok>true</ok><state>"+s+"</state>"; 
		  }
		  catch(Exception e){
			  ret="<ok>false</ok><error>"+e.getMessage()+"</error>"; 
		  	  return ret;
		  }		  	  	 
		  finally{dbf.ReleaseConnection(con);}
		 return ret; 
	  }

	 public String Test(String nouse)
	  {
		 
		 return "<ok>true</ok><info>测试测试abc</info>";
	  }	
	
	 /**
	  * The session user's unit is changed, and System_BaseInfo rebuilt for it, before lastunit is
	  * written. If the database write fails, the in-memory unit stays changed and the error
	  * fragment is returned.
	  */
	 public String ChangeUnit(String unitid)
	 {
		 User user=User. getUserFromRequest(this);
		 int oldunit=user.getUnit();
		 user.setUnit(new Integer(unitid).intValue());
		 
		 String s=System_BaseInfo.AppRoot;
		 System_BaseInfo.newInstance(user.getUnit(),request());		 
		 String ret="<ok>true</ok>";
	      DBF dbf=DBF.getInstance();
			Connection con=null;
			try 
			{
				con=dbf.getConnection();
		    	FF.SafeExecute(con, "update news_user set lastunit="+unitid+" where  id="+user.getId());		    	
			}
		    catch(Exception e)
			{
				ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			  return ret;
			}
			finally
			{ dbf.ReleaseConnection(con);}

			
			return ret;		 
	 }
	 /**
	  * Changes the current group only on the in-memory user. When forceRefresh is "1", a
	  * workflow-refresh action is pushed to that user's own client.
	  */
	 public String switchGroup(String groupid,String forceRefresh)
	 {
		 int gid=FF.String2Int(groupid);
		 User user=User.getUserFromRequest(this);
		 user.setCurrentGroupId(gid);
		 if(forceRefresh.equals("1"))
			    Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);

		 return "<ok>true</ok>";
	 }
	 /**
	  * Unlike switchGroup, this passes a connection so User.setDefaultGroupId can store the group
	  * in the database.
	  */
	 public String setDefaultGroup(String groupid)
	 {
		 DBF dbf=DBF.getInstance();
		 Connection con=null;
		 User user=User.getUserFromRequest(this);
		 try
		 {
			 con=dbf.getConnection();
			 int gid=FF.String2Int(groupid);			 
			 user.setDefaultGroupId(gid,con);
		}catch(Exception e)
		{return "<ok>false</ok><error>"+e.getMessage()+"</error>";	}
		finally{dbf.ReleaseConnection(con);}
		return "<ok>true</ok>";
	 }
	 public String setMyWorkState(String state)
	 {
		 User user=User. getUserFromRequest(this);
		      DBF dbf=DBF.getInstance();
				Connection con=null;
		String ret;
				try 
				{
					con=dbf.getConnection();
					FF.SafeExecute(con, "update news_user set workstate="+Integer.parseInt(state.trim())+"  where  id="+user.getId());		
					// Reached only after the update succeeded, since a failing SafeExecute or
					// parse jumps to catch.
					User.delayRefreshUserInfo();
					 ret="<ok>true</ok>";						
				}
			    catch(Exception e)
				{
					ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
				  return ret;
				}
				finally
				{ dbf.ReleaseConnection(con);}

			    return ret;
				 
	 }

	 /**
	  * Reads the port count n stored by setPortCount and requires keys port1, sms1, tel1 … portn,
	  * smsn, teln in data. For n=2 that is six keys. A blank centre number or phone number for any
	  * port aborts the whole save before anything is written.
	  */
	 public String smsConfig(HashMap data)
	 {
		 String ret="";
	      DBF dbf=DBF.getInstance();
			Connection con=null;
			try 
			{
				con=dbf.getConnection();
				int n =FF.String2Int(WiseScript.GetScript(con,"wise_config","oa\\comportcount"));
				ZDataParser zdp=new ZDataParser();
				for(int i=1;i<=n;i++)
				{
					int port=getSafeInt(data,"port"+i);
					String center=getSafeString(data,"sms"+i).trim();
					String tel=getSafeString(data,"tel"+i).trim();
					if(center.length()==0)
					{
						throw new Exception("请设置短信中心号码");
					}
					if(tel.length()==0)
					{
						throw new Exception("请设置对应手机号码");
					}
					zdp.put("port"+i, port);
					zdp.put("sms"+i, center);
					zdp.put("tel"+i, tel);
				}
				// The serialized ZDataParser is stored only after every port has been validated,
				// then SMSDefault.init reloads from the application root path.
				WiseScript.SetScript(con,"wise_config","oa\\smspoolconfig",zdp.toString());
				SMSDefault.init(FF.GetAppRootRealPath(request()));
				return "<ok>true</ok>";	
			}
		    catch(Exception e)
			{
				ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			}
			finally
			{ dbf.ReleaseConnection(con);}
			return ret;
		}
	    public String setPortCount(String n)
	    {
	    	DBF dbf=DBF.getInstance();
			Connection con=null;
			String ret="";
			try
			{
				con=dbf.getConnection();
			   int count=FF.String2Int(n);
			   // The raw string n is stored, not the parsed count; smsConfig later converts it
			   // with FF.String2Int.
			   WiseScript.SetScript(con, "wise_config", "oa\\comportcount", n);
			   SMSDefault.init(FF.GetAppRootRealPath(request()));
				ret="<ok>true</ok>";
			}
			catch(Exception e)
			{
				ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			}
			finally
			{dbf.ReleaseConnection(con);				
			}
			return ret;
	    }
	    public String setSMSClient(String n)
	    {
	    	DBF dbf=DBF.getInstance();
			Connection con=null;
			String ret="";
			try
			{
				con=dbf.getConnection();
			   WiseScript.SetScript(con, "wise_config", "oa\\smsclients", n);
			   SMSDefault.init(FF.GetAppRootRealPath(request()));
				ret="<ok>true</ok>";
			}
			catch(Exception e)
			{
				ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			}
			finally
			{dbf.ReleaseConnection(con);				
			}
			return ret;
	    }
	    public String setSMSProxy(String n)
	    {
	    	DBF dbf=DBF.getInstance();
			Connection con=null;
			String ret="";
			try
			{
				con=dbf.getConnection();
			   WiseScript.SetScript(con, "wise_config", "oa\\smsproxy", n);
			   SMSDefault.init(FF.GetAppRootRealPath(request()));
				ret="<ok>true</ok>";
			}
			catch(Exception e)
			{
				ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			}
			finally
			{dbf.ReleaseConnection(con);				
			}
			return ret;
	    }
	    /**
	     * Saves port and server name to the IM INI file. It captures the default unit and home URL
	     * before stopping the server, because restart and setHomeURL need them afterwards.
	     */
	    public String ResetWiseIMService(String port,String serverName)
	    {
	    	String ret;
	    	try
	    	{
	    		String path=FF.GetAppRootRealPath(request());	    		
	    		String iniFile=ConfigPath.getWiseIMINIFileName();
	    		INIFile ini=new INIFile(iniFile);
	    		int portNum=FF.String2Int(port);
	    		int unit=Server.getDefaultUnit();
	    		String homeURL=Server.getHomeURL();
	    		ini.setIntegerProperty("IM", "port",portNum,"即时通使用的端口号，如果有防火墙，请开放该端口");
	    		ini.setStringProperty("IM","servername",serverName,"即时通服务所在服务器名或IP地址或虚拟主机名");
	    		ini.save();
	    		Server.stop();
	    		FF.log("即时通服务复位");    		
	    		// Waits 5000 ms between stop and start.
	    		Thread.sleep(5000);
	    		Server.start(portNum, serverName, path, unit);
	    		Server.setHomeURL(homeURL);    		
	    		 ret= "<ok>true</ok>";
	    	}
	    	catch(Exception e)
	    	{
	    		ret= "<ok>false</ok><error>"+e.getMessage()+"</error>";
	    	}
	    	return ret;
	    }
	    public String setWiseIMLogged(String b)
	    {
	    	String ret="";
	    	try {
	    		// Only "1" enables logging; any other value disables it.
	    		boolean logged=b.equals("1");
	    		Server server=Server.getInstance();
	    		// A null instance means the IM server is stopped, so the setting cannot be
	    		// applied.
	    		if(server==null)
	    		{
	    			throw new Exception("即时通已经停止");
	    		}
	    		server.setImLogged(logged);
	    		ret="<ok>true</ok>";
	    	}catch(Exception e)
	    	{
	    		ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
	    	}
	    	return ret;
	    }
	    public String clearWiseIMLog(String b)
	    {
	    	DBF dbf=DBF.getInstance();
			Connection con=null;
			String ret;
			try {
				con=dbf.getConnection();
				// Truncate removes every row of oa_wiseim_log; the argument is ignored.
				FF.SafeExecute(con, "truncate table  oa_wiseim_log ");
				ret="<ok>true</ok>";
			}
			catch(Exception e)
			{ret="<ok>false</ok><error>"+e.getMessage()+"</error>";}
			finally
			{ dbf.ReleaseConnection(con);}
			return ret;
	    	
	    }
	    public String forceSaveOnlineTimeToDB(String noUse)
	    {
	    	// Calls saveToDB with true and replies true whenever that call returns normally.
	    	OnlineCheckLog.saveToDB(true);
	    	return "<ok>true</ok>";
	    }
	    // pushes a popup message to every user with a recent push request
	    public String sendPopMsgToOnlineUser(String msg)
	    {
	    	// The message is escaped once, then the same text goes into an action fragment for
	    	// each user.
	    	msg=Escape.escape(msg);
	    	List idList=new ArrayList();
	    	 // Recipients are the keys of PushServer's last-request map, each cast to Integer as a
	    	 // user id.
	    	 for(Iterator it=PushServer. getLastRequestMap().keySet().iterator();it.hasNext();)
	    	 {
	    		 Integer userid=(Integer)it.next();
	    		 Server.SystemFeedbackAction(userid.intValue(),"<action>message</action><info>"+msg+"</info>" );
	    	 }
	    	 return "<ok>true</ok>";
	    }
}
