/*
 * Server-side calls for news comments: creating and editing comments, replying, deleting one or
 * several comments or replies, locking them, and recording agree or disagree votes. Each public
 * call takes a pooled connection from DBF, checks rights through canEdit or canLockOrUnLock, and
 * writes news_critique, news_news and related tables. It then recounts the stored totals, clears
 * the subject's list cache and, in some calls, rebuilds the article's cache through EditNews.
 * Every call returns an XML-like fragment: "<ok>true</ok>" on success, or
 * "<ok>false</ok><error>…</error>" carrying the exception message, and releases the connection in
 * finally.
 */
package dalnerio.news.rpc;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.FF;

public class NewsComment extends RemoteScripting
{

	public NewsComment()
	{
	}

	/**
	 * Returning false lets calls through without a login, so methods handle a user whose id is
	 * below zero themselves: agree rejects it, and EditComment checks the article's
	 * critiqueanonymous flag.
	 */
	public boolean mustLogin()
	{
		return false;
	}
	
	
	/**
	 * Builds the tail of an SQL IN list by passing each comma-separated part through FF.String2Int
	 * and putting a comma before it, skipping blank parts; for example "5,,9 " gives ",5,9". The
	 * caller puts "-1" in front, so the list stays valid even when nothing is left.
	 */
	private static String toIdList(String ids)
	{
		StringBuffer sb = new StringBuffer();
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() > 0)
			{
				sb.append(",").append(FF.String2Int(part));
			}
		}
		return sb.toString();
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal; for example it's
	 * becomes it''s.
	 */
	private static String sqlText(String value)
	{
		return value.replaceAll("'", "''");
	}

	/**
	 * Empty body, so messages passed here are dropped.
	 */
	public void log(String message)
	{

	}
 	

	//	检查是否有权限编辑评论(锁定的评论不允许操作；需要判断该用户是否是对应记录的创建者或者该用户是对应栏目的管理员)
    public static boolean canEdit(Connection con,int id, int userid) throws Exception
    {                              
		// Joins the comment with its article to get the article's subject, which the admin check
		// needs.
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select " 
				+ "   a.news_id , a.user_id , a.locked, b.subject_id "
				+ " from   news_critique a , news_news b "
				+ " where   a.news_id = b.id and "
				+ "  a.id="+id);
		ds.retrieve();
		// A missing comment is the only case that returns false; every other denial is thrown, so
		// the caller's error text is the message thrown here.
		if(ds.getRowCount()==0)
		{
			return false;
		}
		// Locked comments are refused before the owner and admin checks, so no one can edit them.
		if(ds.getInt(0,"locked")==1)
		{
	   		throw new Exception("已经锁定的不允许操作");
		}
		if(ds.getInt(0,"user_id")==userid)
		{
			return true;
		}			
    	// Users who do not own the comment still pass if they administer the article's subject;
    	// everyone else gets an exception.
    	boolean isAdmin = NewsUtil.IsAdminOfSubject(con, userid, ds.getInt(0, "subject_id"));
		if(isAdmin)
		{
			return true;
		}
		else
		{
			throw new Exception(" 无权操作");
		}
	}	      	        

	/**
	 * Same lookup as canEdit, but it ignores the lock flag and lets only subject admins through,
	 * not the comment's author.
	 */
	public  boolean canLockOrUnLock(Connection con,int id,int userid) throws Exception
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select "
				+ "   a.news_id , a.user_id , a.locked, b.subject_id "
				+ " from   news_critique a , news_news b "
				+ " where   a.news_id = b.id and " + "  a.id=" + id);
		ds.retrieve();
		if (ds.getRowCount() == 0)
		{
			return false;
		}

		boolean isAdmin = NewsUtil.IsAdminOfSubject(con, userid, ds
				.getInt(0, "subject_id"));
		if (isAdmin)
		{
			return true;
		} else
		{
			throw new Exception(" 无权操作");
		}
	}

	//	修改评论       
	public String EditComment(String newsid, String commentid, String comment)
	{
		// Web entry point: passes a regular (non-research) comment with no research id and the
		// caller's remote address.
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			con = dbf.getConnection();
            ret = EditComment(con,request(), newsid,commentid,comment,0,"",request().getRemoteAddr());
        }
		catch (Exception ex)
		{
			ret = ex.getMessage();
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

    public static String EditComment(Connection con, HttpServletRequest request, String newsid, String commentid, String comment,int isresearch,String researchid,String ipaddr)
	{
		User user = User.getUserFromRequest(request);
		String ret = "";
		try
		{
			// Selects the whole table only to set up the update target; the retrieve below narrows
			// it to one id.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_critique  ");
			ds.setUpdateProperty("news_critique", "id", "*|~id", "id");
			// Both ids go through FF.String2Int so that only integers are joined into the SQL
			// below.
			newsid = String.valueOf(FF.String2Int(newsid));
			commentid = String.valueOf(FF.String2Int(commentid));
			ds.retrieve("id=" + commentid);
			String guid = "";
			// No row for the given id means a new top-level comment: pid 0, level 0, unlocked,
			// with no replies yet.
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
				ds.setValue(0, "news_id", newsid);
				guid = DataStoreFactory.newGUID();
				ds.setValue(0, "guid", guid);
				ds.setValue(0, "rq", new java.util.Date());
				ds.setValue(0, "user_id", user.getId());
				ds.setValue(0, "locked", 0.0);
				ds.setValue(0, "pid", 0.0);
				ds.setValue(0, "level_", 0.0);
				ds.setValue(0, "detailcount", 0.0);
                ds.setValue(0, "isresearch",isresearch);					
                ds.setValue(0, "researchid",researchid);
                ds.setValue(0, "ipaddr",ipaddr);
				//  如果是研究，不用检查是否需要匿名评论				
				if(isresearch==0 && user.getId()< 0)
				{
					// An anonymous user (id below zero) may post only when the article's
					// critiqueanonymous is nonzero; research comments skip this check.
					int critiqueanonymous = FF.GetIntFromSQL(con,"select critiqueanonymous  from  news_news where id="+newsid);
					if(critiqueanonymous==0)
					{
						throw new Exception("登录后才能发表评论。");
					}
				}							
			}
			else
			{
				// An existing comment keeps its guid, and editing it requires canEdit.
				guid = ds.getString(0, "guid");
				if (!canEdit(con,FF.String2Int(commentid), user.getId()))
				{
					throw new Exception("禁止操作");
				}
			}
			// The modify date and content are set on both the insert path and the edit path.
			ds.setValue(0, "lastmodifydate", new java.util.Date());
			//  移除路径
			comment = FF.removeAbsoluteURLPath(request, comment);
			ds.setValue(0, "content", comment);
			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}
			
			//  更新 评论时间
			ds.setSelect("select  id , lastcritiquedate , subject_id "
					+ "  from news_news  where id="+newsid);
			// Reuses the same DataStore for the article row; the subject_id read here is used
			// later for clearing the cache.
			ds.retrieve();

			// The update target must be switched to news_news, or the save would aim at
			// news_critique.
			ds.setUpdateProperty("news_news", "id", "*|~id", "id");
			ds.setValue(0, "lastcritiquedate", new java.util.Date());
			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}				
			
			//更新该条新闻总计评论数目
			FF.SafeExecute(con, "update news_news set critiquecount   = "
					+ "	( select count(*) from news_critique where news_id="
					+ newsid + ") where  id=" + newsid);
			
			//		清空缓存
		      int subjectid = ds.getInt(0, "subject_id");
		      // Clears the cached news lists of the article's subject and its parent subjects so
		      // they pick up the new count and date.
		      SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subjectid, "");
			  ret = "<ok>true</ok>";

			  //  按 guid 重新查询刚保存的评论
			  ds.retrieve("guid='"+guid+"'");			  
		}
		catch (Exception ex)
		{
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		}
		return ret;
	}

    

	//  删除评论

	public String Delete(String id)
	{
		// Deletes a single comment, lowers the linked research score, recounts the article's
		// comments and rebuilds its caches.
		HttpServletRequest request = request();
		String ret = "";
		User user = User.getUserFromRequest(this);

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();
			//  检查各种权限
			if (!canEdit(con,FF.String2Int(id), user.getId()))
			{
				throw new Exception("禁止操作");
			}

			// The id is changed to an integer before it is put into the SQL statements that
			// follow.
			id = String.valueOf(FF.String2Int(id));
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select news_id, researchid from   news_critique where id=" + id);

			ds.retrieve();
			if (ds.getRowCount() == 0)
			{
				throw new Exception("评论已经不存在了");
			}
			// These values are read before the delete, because the row is gone afterwards.
			int newsID = ds.getInt(0, "news_id");
			int researchid = ds.getInt(0,"researchid");
			
			//执行各种业务逻辑
			FF.SafeExecute(con, "delete from news_critique where   id=" + id);
			//  处理研究和研究项目分数情况
			FF.SafeExecute(con, "update news_research  set  score=score-1 where   id=" + researchid);
			
			//更新该条新闻总计评论数目
			FF.SafeExecute(con, "update news_news set critiquecount   = "
					+ "	( select count(*) from news_critique where news_id="
					+ newsID + ") where  id=" + newsID);
			
			ret = "<ok>true</ok>";
			//  清理缓存	  
			  int subjectid = FF.GetIntFromSQL(con, "select subject_id from news_news where id="+newsID);
			  SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subjectid, "");
			  
			  //  重新生成缓存			  
			  String surl = request.getRequestURL().toString();
			  // Keeps everything before the first "servlet/" in the request URL, so a URL ending
			  // in "/ctx/servlet/X" gives a prefix ending in "/ctx/". If the text is not present,
			  // substring throws and the call returns an error.
			  int p = surl.indexOf("servlet/");
			  surl = surl.substring(0,p);
			  // Rebuilds the article's cached output after the comment is removed.
			  EditNews.createCache(request, con, newsID, EditNews.getCacheRoot(request), surl);			  
		}
		catch (Exception ex)
		{
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;

	}

	//	 删除多条评论
	public  String DeleteMore(String ids)
	{
		// Deletes several comments from a comma-separated id string; ids with no matching row are
		// skipped.
		User user = User.getUserFromRequest(this);
		String ret = "";

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			//  检查各种权限
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select "
					+ " id , news_id  ,researchid from   news_critique where id  in ( " + "-1"
					+ toIdList(ids) + ")");
			// The leading -1 keeps the IN list valid when toIdList returns an empty string.
			ds.retrieve();

			// All rights are checked before anything is deleted, so one refused id stops the whole
			// batch with no rows removed.
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				int id = ds.getInt(i, "id");
				if (!canEdit(con,id, user.getId()))
				{
					throw new Exception("禁止操作");
				}
			}

			// For each deleted comment, the article total is recounted with count(*) rather than
			// decremented, so it matches the table after each step.
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				int id = ds.getInt(i, "id");
				//重新统计相关新闻的评论数,相关研究的得分相应减1
				int researchid = ds.getInt(i,"researchid");				
				int newsID = ds.getInt(i, "news_id");
				
				//执行各种业务逻辑
				FF.SafeExecute(con, "delete from news_critique where   id=" + id);
				//  处理研究和研究项目分数情况
				FF.SafeExecute(con, "update news_research  set  score=score-1 where   id=" + researchid);
				
				//更新该条新闻总计评论数目
				FF.SafeExecute(con, "update news_news set critiquecount   = "
						+ "	( select count(*) from news_critique where news_id="
						+ newsID + ") where  id=" + newsID);
				
				//		清空缓存
				int subjectid = FF.GetIntFromSQL(con, "select subject_id from news_news where id="+newsID);
				SubjectInfoCache
						.clearNewsListCacheOfSubjectAndItsParents(con, subjectid, "");
			}
			ret = "<ok>true</ok>";
		}
		catch (Exception ex)
		{
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	//	写回复

	public String Writeback(String id, String comment)
	{
		// Adds a reply under an existing comment and updates the parent's reply count and the
		// article's last comment date.
		String ret = "";
		HttpServletRequest request = request();
		User user = User.getUserFromRequest(this);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
            id = String.valueOf(FF.String2Int(id));
            // Loads the parent comment so its news_id and level_ can be copied, and so its
            // detailcount can be updated later.
            DataStore_2 ds1 = DataStoreFactory.newDataStore(con, "select * from news_critique  where id=" + id);
            ds1.setUpdateProperty("news_critique", "id", "*|~id", "id");
            ds1.retrieve();
            if (ds1.getRowCount() == 0)
            {
                throw new Exception("评论已经不存在了");
            }
            int newsID = ds1.getInt(0, "news_id");
            //  检查各种权限

			if (!canEdit(con,FF.String2Int(id), user.getId()))
			{
				throw new Exception("禁止操作");
			}				

            //取出父回复的层数然后加1
            int level = ds1.getInt(0, "level_");

			// The reply is a new row with pid set to the parent id and a level one deeper than the
			// parent; for example, replying to a level-0 comment gives level 1.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_critique  ");
			ds.setUpdateProperty("news_critique", "id", "*|~id", "id");
			ds.insertRow(0);
			ds.setValue(0, "news_id", newsID);
			String guid = DataStoreFactory.newGUID();
			ds.setValue(0, "guid", guid);
			ds.setValue(0, "rq", new java.util.Date());
			ds.setValue(0, "user_id", user.getId());
			ds.setValue(0, "locked", 0.0);
            ds.setValue(0, "pid", id);
            ds.setValue(0, "level_", level + 1);
			ds.setValue(0, "detailcount", 0.0);
			ds.setValue(0, "lastmodifydate", new java.util.Date());
			//  移除路径
			comment = FF.removeAbsoluteURLPath(request, comment);
			
			ds.setValue(0, "content", comment);
			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}
			
			//重新统计父回复的明细条数
			ds1.setValue(0, "lastmodifydate", new java.util.Date());
			// Counts the direct children of the parent after the insert, so the new reply is
			// included.
			ds1.setValue(0, "detailcount",FF.GetIntFromSQL(con,"select count(id) from news_critique where pid="+id));
			if (!ds1.update(true))
			{
				throw new Exception(ds1.getError().getMessage());
			}
			
			
			//  更新 评论时间
			ds.setSelect("select  id , lastcritiquedate , subject_id "
					+ "  from news_news  where id="+newsID);
			// Loads the article row to set lastcritiquedate; the same row supplies the subject for
			// clearing the cache.
			ds.retrieve();

			ds.setUpdateProperty("news_news", "id", "*|~id", "id");
			ds.setValue(0, "lastcritiquedate", new java.util.Date());
			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}
			
			//		清空缓存
			int subjectid = ds.getInt(0, "subject_id"); //  顺便就查询过来了，不需要再查询了
			SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subjectid, "");
			
			ret = "<ok>true</ok>";
		}
		catch (Exception ex)
		{
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	//			删除回复

	public String DeleteWriteback(String id)
	{
		// Deletes one reply, then recounts its parent's children and rebuilds the article caches.
		String ret = "";
		HttpServletRequest request = request();
		User user = User.getUserFromRequest(this);

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();
			//  检查各种权限            	            	  
			if (!canEdit(con,FF.String2Int(id), user.getId()))
			{
				throw new Exception("禁止操作");
			}

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  *  from   news_critique where id=" + FF.String2Int(id));
			ds.setUpdateProperty("news_critique", "id", "*|~id", "id");
			ds.retrieve();
			if (ds.getRowCount() == 0)
			{
				throw new Exception("回复已经不存在了");
			}
            // Reads pid and news_id before deleteRow, because they are needed after the row is
            // gone.
            int pid = ds.getInt(0, "pid");
			int newsID = ds.getInt(0, "news_id");
			
			ds.deleteRow(0);
			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}
            
			//重新统计父回复的明细条数            	
            DataStore_2 ds1 = DataStoreFactory.newDataStore(con, "select * from news_critique  where id=" + pid);
            // Reloads the parent comment and sets its detailcount from a fresh count taken after
            // the delete.
            ds1.setUpdateProperty("news_critique", "id", "*|~id", "id");
            ds1.retrieve();
            if (ds1.getRowCount() == 0)
            {
                throw new Exception("评论已经不存在了");
            }
			ds1.setValue(0, "lastmodifydate", new java.util.Date());
			ds1.setValue(0, "detailcount",FF.GetIntFromSQL(con,"select count(id) from news_critique where pid="+pid));
			if (!ds1.update(true))
			{
				throw new Exception(ds1.getError().getMessage());
			}                     
            ret = "<ok>true</ok>";
            
					//		 清空缓存      
		      int subjectid = FF.GetIntFromSQL(con, "select subject_id from news_news where id="+newsID);
		      SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subjectid, "");
			  
			  //  重新生成缓存			  
			  String surl = request.getRequestURL().toString();
			  int p = surl.indexOf("servlet/");
			  surl = surl.substring(0,p);
			  EditNews.createCache(request, con, newsID, EditNews.getCacheRoot(request), surl);			  

		}
		catch (Exception ex)
		{
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
  
	//  锁定/解锁 评论
	public  String Lock(String id,String State)
	{
		// Sets or clears a comment's lock; only subject admins pass canLockOrUnLock.
		HttpServletRequest request = request();
		String ret = "";
		User user = User.getUserFromRequest(this);

		DBF dbf = DBF.getInstance();
		Connection con = null;          	

		try
		{
			con = dbf.getConnection();        	         	
			
			//  检查各种权限
			if (!canLockOrUnLock(con,FF.String2Int(id), user.getId()))
			{
				throw new Exception("禁止操作");
			}

			//取出新闻ID			  
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select news_id from   news_critique where id=" + FF.String2Int(id));
			ds.retrieve();
			if (ds.getRowCount() == 0)
			{
				throw new Exception("已经不存在了");
			}
			int newsID = ds.getInt(0, "news_id");
			
			// State is written as an integer; canEdit treats only the value 1 as locked.
			FF.SafeExecute(con, "update news_critique set  locked   = "+FF.String2Int(State)+" where  id=" + FF.String2Int(id));
			
			ret = "<ok>true</ok>";
			//  重新生成缓存  	  
			  String surl = request.getRequestURL().toString();
			  int p = surl.indexOf("servlet/");
			  surl = surl.substring(0,p);
			  // Rebuilds the article cache so the lock change shows up.
			  EditNews.createCache(request, con, newsID, EditNews.getCacheRoot(request), surl);						  
		}
		catch (Exception ex)
		{
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Records one agree or disagree vote by a logged-in user on an article or a comment, then
	 * returns the current agree total.
	 */
	public  String agree(String type,String newsID,String critiqueID,String agreeOrNot){
        request();
        User user = User.getUserFromRequest(this);
        
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret = "";
        try{
            int userid = user.getId();
            // Users with an id below zero are treated as not logged in and refused before a
            // connection is taken.
            if(userid<0)
            {
                throw new Exception("请先登录。");
            }            
                                    
            con = dbf.getConnection();
			newsID = String.valueOf(FF.String2Int(newsID));
			critiqueID = String.valueOf(FF.String2Int(critiqueID));
			// type is escaped here for the SQL text only; the raw value is stored in the row and
			// echoed back in the response.
			String typeText = sqlText(type);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from  news_agree  where news_id =" + newsID + " and critique_id=" + critiqueID +" and user_id="+ userid);
			ds.retrieve();
			//  首先判断一下当前这个用户点没点过
			if(ds.getRowCount()>0)
			{
				// One vote per user for each news/critique pair, whatever the type or direction.
				throw new Exception("对同一个评论不允许重复赞同或反对。");
			}
            ds.setUpdateProperty("news_agree", "id", "*|~id", "id");
            
			ds.insertRow(0);
			ds.setValue(0, "news_id", newsID);
			ds.setValue(0, "critique_id", critiqueID);
			ds.setValue(0, "user_id", userid);
			ds.setValue(0, "agree", agreeOrNot);
			ds.setValue(0, "rq", new java.util.Date());
			ds.setValue(0, "type", type);
			
			// When type is "critique", the comment's agree and disagree counters are recounted;
			// any other type updates the article's counters.
			if(type.equals("critique"))
			{

				//更新该条评论总计赞同和反对等相关数据
				ds.executeAfterUpdate( "update news_critique set agreecount= (select count(*) from news_agree where type='"+typeText+"' and agree=1 and news_id=" + newsID + " and  critique_id=" + critiqueID +")  where id="+critiqueID);
				ds.executeAfterUpdate( "update news_critique set unagreecount=( select count(*) from news_agree where type='"+typeText+"' and  agree=-1 and news_id=" + newsID + " and  critique_id=" + critiqueID +")  where id="+critiqueID);				
			}else{
				//更新该条新闻总计赞同和反对等相关数据
				ds.executeAfterUpdate( "update news_news set agreecount= (select count(*) from news_agree where  type='"+typeText+"' and agree=1 and news_id=" + newsID + " and  critique_id=" + critiqueID +")  where id="+newsID);
				ds.executeAfterUpdate( "update news_news set unagreecount= (select count(*) from news_agree where type='"+typeText+"' and  agree=-1 and news_id=" + newsID + " and  critique_id=" + critiqueID +")  where id="+newsID);
			}

			ds.update(true);


			//统计出目前总的赞同数目
            int total = FF.GetIntFromSQL(con,"select sum(agree) from  news_agree  where   agree=1 and type='"+typeText+"' and news_id ="+newsID+" and critique_id=" +critiqueID);
		    ret = "<ok>true</ok><newsid>" + newsID + "</newsid><critiqueid>" +  critiqueID  + "</critiqueid><count>"+ total +"</count><type>"+ type  +"</type>";
		}
		catch (Exception ex)
		{
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;        
        
    }
	  
}
