/*
 * Exposes remote admin calls that edit, create and delete user accounts and save per-unit page
 * configurations, all writing through DataStore_2 objects over pooled connections. The central
 * static Edit validates a user record, inserts or updates a news_user row, gives new users a
 * default role and, when the group root changes, reassigns the registerby field across the group
 * tree through setGroupManager. The recursive parent and sub-group tests keep group roots from
 * nesting. Every public call returns a small tagged string, with ok true on success or ok false
 * plus the exception message on failure, and each call releases its connection in a finally block.
 */
package dalnerio.mail.rpc;

import IM.server.Server;

import flow.ZDataParser;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class Admin_System_User extends RemoteScripting
{
    /**
     * No-op override: log calls made on this object write nothing.
     */
    @Override
    public void log(String logStr)
    {
        return;
    }

    /**
     * Takes creator id, role and unit-management right from the user bound to the current request,
     * and never creates a missing row because createIfNotExists is false.
     */
    public String Edit(HashMap data)
    {
        User user = User.getUserFromRequest(this);
        return Edit(data,user.getId(),user.getRole(),user.canManageUnit(),false);
    }

    /**
     * Ensures the unit has the default role, creating it with order 1 and parent 0 when no row
     * matches, and links the user to it only if the user has no role at all; a user who already
     * holds any role is left unchanged.
     */
    private static void addDefaultRoleIdToUser(Connection con,int userid,int unit)
    {
        String defaultRole = "基本角色";
        int defaultRoleId = 0;
        DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  *  from oa_role  where name='" + defaultRole 
        + "' and  unit="+unit);
        ds.retrieve();
        ds.setUpdateProperty("oa_role","id","*|~id","id");
        if (ds.getRowCount() ==0 )
        {
            ds.insertRow(0);
            ds.setValue(0,"name",defaultRole);
            ds.setValue(0,"unit",unit);
            ds.setValue(0,"no",1.0);
            ds.setValue(0,"pid",0.0);
            ds.setValue(0,"summary","系统缺省的角色");
            ds.update(true);
            // Retrieves again after insert so that getInt below reads the database-assigned id of
            // the new role row.
            ds.retrieve();
        }
        defaultRoleId = ds.getInt(0,"id");
        ds = DataStoreFactory.newDataStore(con," select * from  oa_user_role");
        ds.setUpdateProperty("oa_user_role","id","*|~id","id");
        // Filters by user id; the user's existing role links, whatever role they point to, block
        // adding the default one.
        ds.retrieve(" userid="+userid);
        if (ds.getRowCount() == 0)
        {
            int row = ds.insertRow(0);
            ds.setValue(row,"userid",userid);
            ds.setValue(row,"roleid",defaultRoleId);
            ds.update(true);
        }
    }

    /**
     * Validates and saves one user; data keys are column names, and the return string is built in
     * both outcomes rather than thrown. Error messages from any step, including a
     * NumberFormatException on a non-numeric id, end up in the error tag.
     */
    public static String Edit(HashMap data,int creatorId,int creatorRole,boolean canManageUnit,boolean createIfNotExists)
    {
        String id = getSafeString(data,"id")  ;
        String name = getSafeString(data,"name");

        String showname = getSafeString(data,"showname");

        DBF dbf = DBF.getInstance();
        Connection con = null;

        // An empty id becomes -1, which matches no row and so takes the insert path (or the
        // deleted-user error when creation is off).
        if ( id.equals("" ) ) id = "-1" ;

        String ret ;
        try
        {
            con = dbf.getConnection() ;
            id = String.valueOf(Integer.parseInt(id.trim()));
            if ( name.equals("" ) ) throw new Exception("名称不能为空。");
            if ( name.indexOf(" ") >= 0 )   throw new Exception("名称不能有空格。");
            // The duplicate-name check excludes the row being edited, so saving a user under its
            // own unchanged name passes.
            DataStore_2 ds = DataStoreFactory.newDataStore( con,"select  id  from news_user  where id<>" + id + " and  name='" + name.replace("'", "''") + "'");
            ds.retrieve() ;
            if ( ds.getRowCount() > 0 ) throw new Exception("名称已经存在.");

            ds.setSelect("select  *  from  news_user    where id=" + id ) ;
            ds.setUpdateProperty("news_user","id","*|~id","id") ;
            ds.retrieve();
            if (ds.getRowCount() == 0)
            {
                // A missing row during a plain edit means someone else deleted it, so the edit is
                // refused instead of silently recreating the user.
                if (!createIfNotExists)
                {
                    throw new Exception("该用户已经被其它人删除了。");
                }
                ds.insertRow(0);
                // Seeds the sequence from the current maximum id before drawing the next value, so
                // the new id follows the existing rows.
                Sequence.InitSequence(con,"news_user.id",  "select max(id) from news_user") ;
                ds.setValue(0,"id",Sequence.NextSequence(con,"news_user.id")) ;

                String unitname = FF.GetStringFromSQL(con,"select name from oa_unit where id="+getSafeString(data,"unit"));

                // For a unit whose name contains this marker, the id is the name minus its first
                // character: name "a1023" gives id "1023", overriding the sequence value.
                if (unitname.indexOf("赛尔富") >= 0) //该单位的用户以用户名去掉首字符作为id
                {
                    String t = name;
                    t = t.substring(1);
                    ds.setValue(0, "id", t);
                }

                // id is re-read from the row so the return string and role linking use the final
                // id, including the name-derived one.
                id = ds.getString(0, "id");

                ds.setValue(0,"registdate",new java.util.Date()) ;

                // Switches the updatable-column spec to include id, since the id was set by hand
                // on this new row.
                ds.setUpdateProperty("news_user","id","*","id") ;

                addDefaultRoleIdToUser(con,FF.String2Int(id),getSafeInt(data,"unit"));
            }
            else
            {
                // Editing an existing user requires unit-management right, role 1, or being the
                // user's recorded registerby; otherwise the save stops here.
                if ( !canManageUnit && creatorRole != 1 && creatorId != ds.getInt(0,"registerby")  ) throw new Exception("不是你群组的人，你无权修改");
            }
            
            String wxNickname = getSafeString(data,"wx_nickname").trim();
            

            // Copies every submitted key except id into a column of the same lowercased name; the
            // explicit setValue calls that follow overwrite these generic values for their own
            // columns.
            Iterator it = data.keySet().iterator() ;
            while ( it.hasNext() )
            {
                String col = ((String)it.next()).toLowerCase().trim() ;
                if ( col.equals("id") ) continue ;
                ds.setValue(0,col,data.get(col)) ;
            }

            ds.setValue(0,"name",name) ;
            ds.setValue(0,"email",getSafeString(data, "email"));
            if (canManageUnit)
            {
                //允许核算单位管理员修改自已单位的的人员，如果能修改成功，就标识能进行核算单位管理
                ds.setValue(0,"unitmanage",getSafeInt(data,"unitmanage")) ;

                // Read back after setting, so the check below uses the value as stored in the row
                // buffer.
                int unitmanage = ds.getInt(0,"unitmanage");
                if(unitmanage == 0)  //不能进行核算单位管理了，就看是不是所有的人都不能进行核算单位管理了
                {
                    // Counts other users who keep unit-management right; if clearing it here would
                    // leave zero, e.g. this is the only user with unitmanage=1, the save is
                    // refused.
                    DataStore_2 tds = DataStoreFactory.newDataStore(con,"select count(id) from news_user where unitmanage=1 and id<>"+ ds.getInt(0,"id"));
                    tds.retrieve();
                    if (tds.getInt(0,0) == 0) throw new Exception("如果他不能进行核算单位管理，那么就没有人能进行核算单位管理了。");
                }
            }
            // These fields are written unconditionally from data, so a key absent from data
            // overwrites the stored value with getSafeInt's or getSafeString's default.
            ds.setValue(0,"role_",getSafeInt(data,"role_")) ;

            ds.setValue(0,"state",getSafeInt(data,"state")) ;
            ds.setValue(0,"allgroup",getSafeInt(data,"allgroup")) ;
            ds.setValue(0,"oa" ,getSafeInt(data,"oa")) ;
            ds.setValue(0,"attendance" ,getSafeInt(data,"attendance")) ;
            ds.setValue(0,"name_firstchar",FF.GetFirstPY(name)) ;

            ds.setValue(0,"showname_firstchar",FF.GetFirstPY(showname)) ;
            ds.setValue(0,"freezed",0.0) ;
            ds.setValue(0,"headship",getSafeString(data,"headship") ) ;
            ds.setValue(0,"hostbind",getSafeString(data,"hostbind") );
            ds.setValue(0,"smscodepolicy",getSafeString(data,"smscodepolicy") ) ;
            ds.setValue(0,"mobile",getSafeString(data,"mobile") ) ;
            ds.setValue(0,"showname",getSafeString(data,"showname") ) ;
            ds.setValue(0,"nickname",getSafeString(data,"nickname") ) ;
            ds.setValue(0,"wx_nickname",getSafeString(data,"wx_nickname") ) ;
            ds.setValue(0, "unit",getSafeString(data,"unit") ) ;

            ds.setValue(0,"ssoname",getSafeString(data,"ssoname") ) ;
            ds.setValue(0,"ssopwd",getSafeString(data,"ssopwd") ) ;
            ds.setValue(0,"isteacher",getSafeString(data,"isteacher") ) ;
            ds.setValue(0,"wssdbdesign" , getSafeInt(data,"wssdbdesign") ) ;
            ds.setValue(0,"hiredday",getSafeString(data,"hiredday")) ;
            ds.setValue(0,"tel_office",getSafeString(data,"tel_office")) ;
            ds.setValue(0,"tel_inner",getSafeString(data,"tel_inner")) ;
            ds.setValue(0,"tel_virtual",getSafeString(data,"tel_virtual")) ;
            ds.setValue(0,"tel_home",getSafeString(data, "tel_home"));
            ds.setValue(0,"wssscriptrun",getSafeInt(data,"wssscriptrun")) ;

            // groupRoot 0 means the user manages no group; a positive value is a group whose tree
            // this user maintains.
            int groupRoot = getSafeInt(data, "grouproot");//此员工维护的群组ID
            int thisUserID = ds.getInt(0,"id");
            if (groupRoot < 0) throw new Exception("群组根部门必须是实体部门");
            if (groupRoot > 0)
            {
                // Only one user may hold a given group root; finding another holder stops the save
                // with that user's full name in the message.
                int otherUserID = FF.GetIntFromSQL(con, "select id from news_user where groupRoot=" + groupRoot +" and id>0 and  id<>" +thisUserID);
                if (otherUserID != thisUserID && otherUserID>0 )
                {
                    String t  = User.UserID2FullName(otherUserID);
                    throw new Exception("该部门的群组管理员已经是["+t+"]，必须先修改["+t+"]，取消["+t+"]的群组根部门设置");
                }
                // Rejects the root if any ancestor or descendant group is already someone's root,
                // keeping managed group trees disjoint.
                parentOrSubGroupIsGroupRootTest(con, groupRoot);
            } 
            ds.setValue(0, "grouproot", groupRoot);
            ds.setValue(0, "groupusercount", getSafeInt(data,"groupusercount"));
            
            ds.setValue(0, "registerby",getSafeInt(data,"registerby"));
            ds.setValue(0, "tag1",getSafeInt(data,"tag1"));
            ds.setValue(0, "tag2",getSafeString(data,"tag2"));
            ds.setValue(0, "tag3",getSafeString(data,"tag3"));
            ds.setValue(0, "tag4",getSafeString(data,"tag4"));
            ds.setValue(0, "qq",getSafeString(data,"qq"));
            ds.setValue(0,"password",getSafeString(data,"password"));
    
            if ( creatorId == 0 || creatorId == 1 )
            {
                if (data.containsKey("password"))
                    ds.setValue(0,"password",getSafeString(data,"password"));
            }
      {
                // Item statuses are read before update because they describe this pending change;
                // a new row (status 3) always clears the cache.
                boolean needClearCache = false ;
                // 1: 字段已修改, 3: 新插入的行
                if (ds.getPrimaryBuffer().getItemStatus(0, "email") == 1 ||
                    ds.getPrimaryBuffer().getItemStatus(0, "showname") == 1 ||
                    ds.getPrimaryBuffer().getItemStatus(0, "password") == 1 ||
                    ds.getPrimaryBuffer().getItemStatus(0, "mobile") == 1 ||
                    ds.getPrimaryBuffer().getRow(0).getRowStatus() == 3 
                  )
                {
                  needClearCache = true ;
                }
                // The email uniqueness check runs only when email changed, so an unchanged
                // duplicate already in the table does not block other edits; an empty email is
                // exempt.
                if(ds.getPrimaryBuffer().getItemStatus(0, "email") == 1  )
                {
                    String email = ds.getString(0,"email").trim();
                    if( ! email.equals("") )
                    {
                       if (FF.GetIntFromSQL(con,"select id from news_user where id<>"+thisUserID+" and email='"+email.replace("'", "''")+"'")>0)
                           throw new Exception("邮箱已经被使用，请重新设置一个邮箱。");
                    }
                }
          
    
                boolean needSetGroupManager = false ;
                int oldGroupRoot = 0 ;
                // The original (pre-edit) value is read; for a new row or a null column it stays
                // 0, so setting any positive root on a new user triggers reassignment.
                Object v = ds.getValue(0, "grouproot",true);//原值可能为null
                if(v != null )
                    oldGroupRoot = FF.String2Int(v.toString());
                if (groupRoot != oldGroupRoot) needSetGroupManager = true ;
                
                // update failures are turned into exceptions so the same error tag path reports
                // them.
                if ( ! ds.update(true) )
                {
                    throw new Exception(ds.getError().getMessage() ) ;
                }
    
    
    
                if(needClearCache)
                {
                    // Clears the helper cache of the unit the saved user belongs to.
                    UserAndGroupCache.getInstance(User.UserID2UnitID( FF.String2Int(id))).clearUserHelpCache();
                }
                // Example: old root 5, new root 8 marks every member of group 8's tree as
                // registered by this user, then resets group 5's tree to registerby 0; when only
                // one side is positive, only that side runs.
                if(needSetGroupManager)
                {
                	if (groupRoot >0)
                    setGroupManager(con,groupRoot,thisUserID);
                	if(oldGroupRoot>0)
                	    setGroupManager(con, oldGroupRoot, 0);
                }
            }
            // Runs on every successful save, changed fields or not.
            User.delayRefreshUserInfo();
            // Success returns the final id and the submitted name; the name is inserted as given,
            // without escaping.
            ret = "<ok>true</ok><id>" + id +"</id><name>" + name + "</name>"  ;
        } catch (Exception ee)
        {
            ret = "<ok>false</ok><error>"+ee.getMessage()+"</error>";
        }
        finally
        {
           dbf.ReleaseConnection(con) ;
        }
        return ret ;
    }



    /**
     * Both directions are checked; the first conflict found throws and ends the check.
     */
    public static void parentOrSubGroupIsGroupRootTest(Connection con ,int groupid)throws Exception
    {
        parentGroupIsGroupRootTest(con ,groupid) ;
        subGroupIsGroupRootTest(con ,groupid) ;
    }

    /**
     * Walks up the pid chain one level per recursion and stops when a parent id of 0 is read; each
     * ancestor that is a user's grouproot raises an error naming that ancestor.
     */
    public static void parentGroupIsGroupRootTest(Connection con ,int groupid) throws Exception
    {
        int pid = FF.GetIntFromSQL(con,"select pid from oa_mygroup where  id= "+groupid);
        if(pid==0) return  ;//自上而下已经直到0为止了。
        if (FF.GetIntFromSQL(con,"select id from news_user where grouproot="+pid) > 0 )
        {
            throw new Exception("它的上级部门："+FF.GetStringFromSQL(con,"select name from oa_mygroup where  id= "+pid)
                               +" 已经是一个群组的根，由于群组不允许互相包含，所以不允许将它设置成群组根部门" );
        }
        parentGroupIsGroupRootTest(con ,pid) ;
    }

    /**
     * Depth-first over all descendants: child ids are collected into an array first, then each
     * child is tested and then recursed into before its next sibling.
     */
    public static void subGroupIsGroupRootTest(Connection con ,int groupid) throws Exception
    {
        DataStore_2 ds  = DataStoreFactory.newDataStore(con,"select id  from  oa_mygroup where  pid= "+groupid );
        int n = ds.retrieve() ;
        int [] ids = new int[n];
        for (int i=0 ; i<n ;i++)
        {
            ids[i] = ds.getInt(i,"id")  ;
        }
        // The store is dropped before recursion so each level keeps only the plain id array while
        // deeper queries run.
        ds = null;
        for (int i=0 ; i<n ;i++)
        {
            if (FF.GetIntFromSQL(con,"select id from news_user where grouproot="+ids[i]) > 0 )
            {
                throw new Exception("它的下级部门："+FF.GetStringFromSQL(con,"select name from oa_mygroup where  id= "+ids[i])
                        +" 已经是一个群组的根，由于群组不允许互相包含，所以不允许将它设置成群组根部门" );
            }
            subGroupIsGroupRootTest(con ,ids[i]) ;
        }
    }

    /**
     * Sets registerby to managerID for every user who is a member of groupRoot, then repeats for
     * each child group, covering the whole subtree; managerID 0 clears the assignment.
     */
    public static void setGroupManager(Connection con,int groupRoot,int managerID)
    {
        FF.SafeExecute(con,"update  news_user set  registerby ="+managerID +
                           "   where id in (select user_id from oa_myfriend where group_id="+groupRoot+")");

        // Only child groups with id > 0 are followed.
        DataStore_2 ds = DataStoreFactory.newDataStore(con,"select id from oa_mygroup where  id>0 and pid="+groupRoot );
        for (int i=0,n=ds.retrieve() ;i<n;i++)
        {
            setGroupManager(con,ds.getInt(i,"id"), managerID);
        }
    }

    /**
     * Builds a minimal field map for a new account and saves it through Edit as a role-1 creator
     * with unit-management right and creation enabled, then wraps the tagged result string in a
     * ZDataParser for the caller to read.
     */
    public static ZDataParser newUser(int toUnit,String name,String showName,String ssoname,String password,int freezed,int oa)
    {
        HashMap map = new HashMap() ;
        // A non-positive unit falls back to the server's default unit.
        if ( toUnit <=0 )
        {
            toUnit = Server.getDefaultUnit();
        }
        // id -1 forces the insert path in Edit.
        map.put("id","-1") ;
        map.put("name",name) ;
        map.put("showname",showName) ;
        map.put("unit",""+toUnit) ;
        // Because canManageUnit is passed as true, Edit runs its unit-management check on this 0
        // value and refuses the new user when no other user has unitmanage=1.
        map.put("unitmanage","0") ;//是否能进行核算单位管理
        map.put("role_","0") ;
        map.put("state","1") ;
        map.put("allgroup","0") ;
        map.put("oa",""+oa) ;
        map.put("freezed",""+freezed ) ;
        map.put("ssoname",ssoname );
        map.put("password",password );


        // Regist.DEFAULT_REGISTERBY is used as creator id, so the admin password branch in Edit
        // applies only if that constant is 0 or 1.
        String s = Edit(map,Regist.DEFAULT_REGISTERBY,1,true,true);
         ZDataParser zdp = new ZDataParser(s);
        return zdp ;
    }

    public static void createMessageTable(int  userid )
    {
        DBF dbf = DBF.getInstance() ;
        Connection con = null ;
        try
        {
            // Opens the per-user H2 connection for this user; it is released in finally even when
            // the delegate throws.
            con = dbf.getH2Connection(userid) ;
            createMessageTable(con, userid) ;
        }
        finally
        {
          dbf.ReleaseConnection(con) ;
        }
    }

    public static void createMessageTable(Connection con_cache_h2_message,int userid)
    {
    }



    public static void createSMSTable(int  userid )
    {
        DBF dbf = DBF.getInstance() ;
        Connection con = null ;
        try
        {
            // Same per-user H2 connection lifecycle as createMessageTable.
            con = dbf.getH2Connection(userid) ;
            createSMSTable(con, userid) ;
        }
        finally
        {
          dbf.ReleaseConnection(con) ;
        }
    }


    /**
     * Creates oa_sms in the given connection only when it does not exist yet, so repeated calls
     * are harmless.
     */
    public static void createSMSTable(Connection con,int userid)
    {
        String table = "oa_sms" ;
        String sql  =
                " CREATE TABLE   "+ table+"  ( "+

             "	id  int   NOT NULL , "+
             "	userid   int   null, "+
             "	sender varchar (20)  NULL , "+
             "	receiver varchar (20)  NULL , "+
             "	rq datetime NULL , "+
             "	content varchar (255)  NULL , "+
             "	summary varchar (255)  NULL , "+
             "	type_ int NULL , "+
              "	primary key(id) "+


                ") ";
        if( ! FF.tableExists(con,table)  )
        {
           FF.SafeExecute(con,sql);
           // The sequence is seeded only right after creation, so an existing table's sequence is
           // left as is.
           Sequence.InitSequence(con, table + ".id", " select max(id) from "+ table );
        }
    }

    /**
     * Rewrites generic column types for the connected database: Oracle gets varchar2, number, date
     * and clob, and Postgres gets number and timestamp; IDENTITY is stripped on both, and other
     * databases get the text unchanged.
     */
    private static String checkSQL(Connection con , String sql)
    {

        if(DBFunction.isOracle(con))
        {
            sql = sql.replaceAll(" varchar"," varchar2");
            sql = sql.replaceAll(" numeric"," number");
            sql = sql.replaceAll(" decimal"," number");
            // The surrounding spaces mean only a type written as " datetime " is replaced; "rq
            // datetime NULL" matches, while "datetime," would not.
            sql = sql.replaceAll(" datetime "," date ");
            sql = sql.replaceAll(" text "," clob ");
            sql = sql.replaceAll(" IDENTITY "," ");

        }
        if (DBFunction.isPostgres(con))
        {
           sql = sql.replaceAll(" decimal"," number");
            sql = sql.replaceAll(" datetime "," timestamp ");
            sql = sql.replaceAll(" IDENTITY "," ");
        }
        return sql ;
    }


    /**
     * Deletes a user only after all guards pass, and returns the tagged result string; the name
     * argument is used only in messages.
     */
    public String Delete(String id,String name)
    {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(this);

        if ( id.equals("" ) ) id = "-1" ;

        String ret;
        try
        {
            con = dbf.getConnection() ;
            id = String.valueOf(Integer.parseInt(id.trim()));
            int ii = FF.String2Int(id) ;
            // User id 0 is never deletable.
            if (ii == 0 )   throw new Exception("超级管理员不允许被删除");

            DataStore_2 ds  = DataStoreFactory.newDataStore( con,"select  count(*) from  oa_myfriend where user_id="+id) ;
            ds.retrieve();

            // A user who appears in anyone's contact list is kept.
            if (ds.getRowCount()==1 && ds.getInt(0,0) >0 )    throw new Exception(name+"已经成为其它人的联系人，不能删除。");
            ds.setSelect("select     id from news_news where user_id="+id);
            // Only existence of a post matters, so at most one row is fetched.
            ds.setOnceRetrieveCount(1);
            ds.retrieve();
            if ( ds.getRowCount()  > 0) throw new Exception(name+"已经发表了信息，不允许删除。可以使用查封功能禁止他/她登录");

            ds.setSelect("select count(*)  from news_user where role_=1 and id<>"+id);
            ds.retrieve();
            // Counts role-1 users other than this one; deletion is refused when none would remain.
            if (ds.getInt(0,0) == 0) throw new Exception("删除了"+name+"，就没有人能做系统设置了。不允许删除。");

            FF.SafeExecute(con,"delete from news_user    where  id="+id) ;
            // Role links are removed together with the user row so no orphaned oa_user_role rows
            // remain.
            FF.SafeExecute(con,"delete from oa_user_role  where  userid="+id) ;//删除了用户，将用户的所有角色删除。

            // The cache is keyed by the unit of the deleted id.
            UserAndGroupCache.getInstance(User.UserID2UnitID(ii)).clearUserHelpCache();
            User.delayRefreshUserInfo();
            ret = "<ok>true</ok>";
        }catch (Exception e)
        {
            ret = "<ok>false</ok><error>"+ e.getMessage() +"</error>";
        }
        finally
        {
               dbf.ReleaseConnection(con) ;
        }
        return ret ;
    }

     /**
      * Replaces a user's non-master department memberships with the departments flagged in data,
      * keeping master rows untouched.
      */
     public String SetDepartment(HashMap data)
     {
        String ret = "";

        DBF dbf = DBF.getInstance();
        Connection con = null;

        try
        {
            con = dbf.getConnection() ;
            String id = String.valueOf(getSafeInt(data,"id"));
            // Master rows (ismaster non-zero) survive the delete, so they stay in the retrieved
            // buffer and block duplicate inserts below.
            FF.SafeExecute(con,"delete from oa_group_master  where ( ismaster is null or  ismaster=0 ) and user_id="+id) ;

            DataStore_2 ds = DataStoreFactory.newDataStore( con ,"select * from oa_group_master" );
            ds.setUpdateProperty("oa_group_master","id","*|~id","id");
            ds.retrieve("user_id="+id) ;

            String k,v;
            Iterator it = data.keySet().iterator() ;
            while ( it.hasNext() )
            {
                k = (String)it.next() ;
                // Keys containing depart_ are treated as depart_<groupId>; e.g. "depart_12" with
                // value "1" adds group 12.
                if ( k.indexOf("depart_") < 0 ) continue ;
                // Each flag value must parse as an integer; a non-numeric value throws and the
                // whole call returns an error before update.
                v = String.valueOf(new Integer((String)data.get(k)).intValue());
                k = k.substring(7,k.length() ) ;
                // Only value 1 adds a row; any other value leaves the department out, and since
                // non-master rows were deleted above, that removes it.
                if ( v.equals("1") )
                {
                    int fr = ds.find(  " group_id ==" +k,0,9999999);
                    if ( fr >=0 )continue ;
                    int row = ds.insertRow(9999999) ;
                    ds.setValue(row,"user_id",id) ;
                    ds.setValue(row,"group_id",k);
                    ds.setValue(row,"ismaster",0.0);
                }
            }
            ds.update(true) ;
            ret = "<ok>true</ok>";
        } catch (Exception e)
        {
            ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
        }
        finally
        {
           dbf.ReleaseConnection(con) ;
        }
        return ret;
    }

    /**
     * Same flag protocol as SetDepartment, but scoped by typeid: the user's rows for that type are
     * deleted and the flagged departments are reinserted with the type attached.
     */
    public String SetDepartmentMap(HashMap data)
    {
       String ret = "";

       DBF dbf = DBF.getInstance();
       Connection con = null;

       try
       {
           con = dbf.getConnection() ;
           String id = String.valueOf(getSafeInt(data,"id"));
           String typeid = String.valueOf(getSafeInt(data,"typeid"));
           FF.SafeExecute(con,"delete from oa_group_master_map  where  typeid="+typeid+"  and user_id="+id) ;

           DataStore_2 ds = DataStoreFactory.newDataStore( con ,"select * from oa_group_master_map" );
           ds.setUpdateProperty("oa_group_master_map","id","*|~id","id");
           ds.retrieve("user_id="+id) ;

           String k,v;
           Iterator it = data.keySet().iterator() ;
           while ( it.hasNext() )
           {
               k = (String)it.next() ;
               if ( k.indexOf("depart_") < 0 ) continue ;
               v = String.valueOf(new Integer((String)data.get(k)).intValue());
               k = k.substring(7,k.length() ) ;
               if ( v.equals("1") )
               {
                   int fr = ds.find(  " group_id ==" +k,0,9999999);
                   if ( fr >=0 )continue ;
                   int row = ds.insertRow(9999999) ;
                   ds.setValue(row,"user_id",id) ;
                   ds.setValue(row,"group_id",k);
                   ds.setValue(row,"typeid",typeid);
               }
           }
           ds.update(true) ;
           ret = "<ok>true</ok>";
       } catch (Exception e)
       {
           ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
       }
       finally
       {
          dbf.ReleaseConnection(con) ;
       }
       return ret;
    }

    /**
     * Upserts the current unit's user page entries from a JSON object of parallel arrays id, name
     * and url, matched by index.
     */
    public String setUserPageConfig(String config)
    {
        DBF dbf = DBF.getInstance() ;
        User user = User.getUserFromRequest(this);
        Connection con = null ;
        String ret ;
        try
        {
            con = dbf.getConnection() ;
            int unit = user.getUnit() ;

            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  * from  oa_user_pageconfig where unit="+unit );
            ds.setUpdateProperty("oa_user_pageconfig","id","*","id") ;
            ds.retrieve();

            JSONObject js = new JSONObject(config);
            JSONArray ja_id = js.getJSONArray("id",null);
            JSONArray ja_name = js.getJSONArray("name",null);
            JSONArray ja_url = js.getJSONArray("url",null);

            // The id array drives the loop, so name and url need at least as many entries; a
            // shorter one makes getString throw and nothing is saved.
            for (int i=0; i<ja_id.length(); i++)
            {
                String id = ja_id.getString(i);
                String name = ja_name.getString(i);
                String url = ja_url.getString(i);

                // An existing row with the same id is updated; otherwise a row is appended. Rows
                // absent from the config are neither changed nor deleted.
                int fr= ds.find(" id=="+id,0,999);
                if ( fr< 0)fr = ds.insertRow(999) ;
                ds.setValue(fr,"id",id);
                ds.setValue(fr,"name",name);
                ds.setValue(fr,"url",url) ;
                // The unit is set from the request's user, not from the config, so entries always
                // land in the caller's unit.
                ds.setValue(fr,"unit",unit);
            }
            if ( ! ds.update(true))
            {
                throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e)
        {
            ret = "<ok>false</ok><error>"+ e.getMessage() +"</error>";
        }
        finally
        {
              dbf.ReleaseConnection(con) ;
        }
        return ret ;
    }
    /**
     * Same upsert as setUserPageConfig, applied to the group page table.
     */
    public String setGroupPageConfig(String config)
    {
        DBF dbf = DBF.getInstance() ;
        User user = User.getUserFromRequest(this);
        Connection con = null ;
        String ret ;
        try
        {
            con = dbf.getConnection() ;
            int unit = user.getUnit() ;

            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  * from  oa_group_pageconfig where unit="+unit );
            ds.setUpdateProperty("oa_group_pageconfig","id","*","id") ;
            ds.retrieve();

            JSONObject js = new JSONObject(config);
            JSONArray ja_id = js.getJSONArray("id",null);
            JSONArray ja_name = js.getJSONArray("name",null);
            JSONArray ja_url = js.getJSONArray("url",null);

            for (int i=0; i<ja_id.length(); i++)
            {
                String id = ja_id.getString(i);
                String name = ja_name.getString(i);
                String url = ja_url.getString(i);

                int fr= ds.find(" id=="+id,0,999);
                if ( fr< 0)fr = ds.insertRow(999) ;
                ds.setValue(fr,"id",id);
                ds.setValue(fr,"name",name);
                ds.setValue(fr,"url",url) ;
                ds.setValue(fr,"unit",unit);
            }
            if ( ! ds.update(true))
            {
                throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e)
        {
            ret = "<ok>false</ok><error>"+ e.getMessage() +"</error>";
        }
        finally
        {
              dbf.ReleaseConnection(con) ;
        }
        return ret ;
    }
    /**
     * Same upsert as setUserPageConfig, applied to the task page table.
     */
    public String setTaskPageConfig(String config)
    {
        DBF dbf = DBF.getInstance() ;
        User user = User.getUserFromRequest(this);
        Connection con = null ;
        String ret ;
        try
        {
            con = dbf.getConnection() ;
            int unit = user.getUnit() ;

            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  * from  oa_task_pageconfig where unit="+unit );
            ds.setUpdateProperty("oa_task_pageconfig","id","*","id") ;
            ds.retrieve();

            JSONObject js = new JSONObject(config);
            JSONArray ja_id = js.getJSONArray("id",null);
            JSONArray ja_name = js.getJSONArray("name",null);
            JSONArray ja_url = js.getJSONArray("url",null);

            for (int i=0; i<ja_id.length(); i++)
            {
                String id = ja_id.getString(i);
                String name = ja_name.getString(i);
                String url = ja_url.getString(i);

                int fr= ds.find(" id=="+id,0,999);
                if ( fr< 0)fr = ds.insertRow(999) ;
                ds.setValue(fr,"id",id);
                ds.setValue(fr,"name",name);
                ds.setValue(fr,"url",url) ;
                ds.setValue(fr,"unit",unit);
            }
            // As in the other page-config calls, a failed update is reported through the error tag
            // rather than returned as false.
            if ( ! ds.update(true))
            {
                throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e)
        {
            ret = "<ok>false</ok><error>"+ e.getMessage() +"</error>";
        }
        finally
        {
              dbf.ReleaseConnection(con) ;
        }
        return ret ;
    }

}
