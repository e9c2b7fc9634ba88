/*
 * Serves RPC calls that manage a tree of paper policy rows in one table, where category rows
 * (isleaf=0) and policy rows (isleaf=1) hang under a parent through pid. Most public methods take
 * a JSON parameter object, borrow a connection from DBF, read the caller with
 * User.getUserFromRequest(request) and release the connection in finally. Failures are caught and
 * returned as success=false with the exception text, except getTreeHTML, which returns an empty
 * string. Category calls return JavaScript that rebuilds an MzTreeView tree, and policy calls
 * load, clone, save and validate single rows. The static helpers getPath and getPolicyConfig use a
 * connection the caller supplies.
 */
package educ.paper;

import java.sql.Connection;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.ClassTreeUtil;
import dalnerio.util.FF;

public class PaperPolicy extends ZRPC{
    
    
    
    /**
     * Every query in this class is built on this name, including those in the static helpers.
     */
    static public String $TABLE="edu_paperpolicy";
    
    
    
    /**
     * Returns the tree-building script for the caller's categories, or an empty string if anything
     * throws.
     */
    public String getTreeHTML(){
        DBF dbf = DBF.getInstance();      
        User user = User.getUserFromRequest(request);   
        Connection con = null;
        try{
            con = dbf.getConnection();
            String ret = BuildTreetHTML(con,user);
            return ret;
        }catch(Exception e){
            return "";
        }finally{
            // Runs on both paths, so con is still null here when getConnection itself failed.
            dbf.ReleaseConnection(con);
        }                    
    }
    
    
    /**
     * Emits JavaScript that declares the tree, adds a fixed root node and then one node per
     * category keyed "pid_id". For example, a row with id 5 and pid 0 becomes tree.nodes['0_5'],
     * and clicking it calls $G.gotourl(5).
     */
    private String BuildTreetHTML(Connection con,User user){
                                  
        int unit = user.getUnit();   
        StringBuffer html = new StringBuffer(1024);

        html.append("tree = new MzTreeView('tree');\n");         
        html.append("tree.icons['group']  = 'folder.gif';\n"); 
        html.append(" tree.setIconPath('fasttree/'); \n"); 
        html.append("tree.nodes['root_0'] = 'text:策略分类根目录;method:$G.gotourl(0);';\n");


        // Only category rows of the caller's unit are selected, in showorder order.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , pid , name  from "+$TABLE + "  where  isleaf=0 and  unit="+unit + "  order by showorder asc" );


            // Role 1 gets every category of the unit. Other users pass " userid=..." to retrieve
            // as an extra filter, so they only see categories they created.
            if(user.getRole()==1)
                ds.retrieve();
            else
                ds.retrieve(" userid="+user.getId());

            for(int i = 0 ; i < ds.getRowCount() ; i ++){
                int id = ds.getInt(i,"id");
                int pid = ds.getInt(i,"pid");
                String node = String.valueOf(id);
                String pnode = String.valueOf(pid);
                // The name goes through FF.SafeHTMLSource before it is placed inside the
                // single-quoted script string.
                html.append("tree.nodes['" + pnode + "_"  + node + "'] = 'text:" 
                                 + FF.SafeHTMLSource(request,ds.getString(i,"name"),true)
                                + "; icon:group; method:$G.gotourl("   + id + ");'"  + "  ;\n" );
            }


        // The finished tree is written into the #treeContainer element.
        html.append("  $('#treeContainer').html(tree.toString());\n");
  
        return html.toString();

    }
    
    
    
    
    
    //增加子分类
    public JSONObject addSub(JSONObject p){
        // The result starts as a success and is flipped to failure by the catch block below.
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();                  
        User user = User.getUserFromRequest(request);                
        Connection con = null;
        
        try{
            
            con = dbf.getConnection();
                        
            // Parsing and re-formatting pid means only an integer reaches the SQL text. A
            // non-numeric pid throws and comes back as the failure message.
            String pid = String.valueOf(Integer.parseInt(p.getString("pid").trim()));
            String name = p.getString("name");
            
            // Seeds the sequence named after the id column from the table's current max(id) before
            // the insert further down.
            Sequence.InitSequence(con,$TABLE + ".id"," select max(id) from "+$TABLE);
            // Looks for a sibling with the same name in the same unit and parent. Single quotes in
            // the name are doubled for the SQL literal.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from "+$TABLE +"  where unit="+user.getUnit() + "  and pid="+pid + "  and  name='"+name.replace("'", "''") + "'");
            ds.retrieve();
            
            // The duplicate error fires only when exactly one matching row is found.
            if(ds.getRowCount()==1)
                throw new Exception("该子分类已经存在");
            
            //求最大showorder的值
            ds.setSelect("select  max(showorder ) from "+$TABLE+" where pid="+pid);
            ds.retrieve();            
            // Places the new category after its siblings. If the largest showorder under pid is
            // 30, the new row gets 40.
            int showorder = ds.getInt(0,0)+10;
            
           
            
            
            // A fresh datastore is used for the insert, with no rows retrieved.
            ds = DataStoreFactory.newDataStore(con, "select * from  "+$TABLE);
            ds.setUpdateProperty($TABLE, "id",  "*|~id", "id" );


            // The new row is built at index 0. isleaf=0 marks it as a category, not a policy.
            ds.insertRow(0);
            
            ds.setValue(0, "pid", pid);
            
            ds.setValue(0, "guid", DataStoreFactory.newGUID());
            
            ds.setValue(0, "isleaf", 0);
                        
            ds.setValue(0, "name", name);
                        
            ds.setValue(0, "showorder", showorder);
            
            ds.setValue(0, "unit", user.getUnit());
            
            ds.setValue(0, "userid", user.getId());
            
            Date d = new Date();
            ds.setValue(0, "createdate", d);      
            ds.setValue(0, "lastmodifydate", d);
            
            ds.setValue(0, "summary", "这是一个策略分类");
            
            ds.setValue(0, "disabled", 0);


            
            
            // update(true) writes the pending insert. On failure its error text becomes the
            // returned message.
            if(!ds.update(true)){
                throw new Exception(ds.getError().getMessage());
            }
            
            
            // Returns the rebuilt tree script so the client can redraw with the new node.
            ret.put("script" , BuildTreetHTML(con,user));
                
            return ret;
            
        }
        catch(Exception e){ 
            ret.put("success" , false);
            ret.put("message" , e.getMessage());
            return ret;
        }
        finally{
            dbf.ReleaseConnection(con);
        }
        
       
        
        
    }
    
    
    
    
    
    //删除某个分类
    public JSONObject deleteClass(JSONObject p ){
        // Deletes one category, but only when nothing at all still points to it as its parent.
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();                  
        User user = User.getUserFromRequest(request);                
        Connection con = null;
        
        try{
            con = dbf.getConnection();
            String id = String.valueOf(Integer.parseInt(p.getString("id").trim()));
            //先判断下是否还有子分类
            int c = FF.GetIntFromSQL(con,"select count(id) from  "+$TABLE  + "  where pid= " + id);
            if(c > 0)
                throw new Exception("该分类下已经有子项目，不允许删除");
            //ok 安全的
            FF.SafeExecute(con,"delete from "+ $TABLE+" where unit="+user.getUnit() + "  and id="+ id );
            return ret;
        }
        catch(Exception e){
            ret.put("success" , false);
            ret.put("message" , e.getMessage());    
            return ret;
        }
        finally{
            dbf.ReleaseConnection(con);
        }
        
    }
    
    
    
    /**
     * Wraps the static getPath in the JSON response format. A missing or non-integer "id" ends up
     * as the error message.
     */
    public JSONObject getPath(JSONObject p ){
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();                  
        User.getUserFromRequest(request);                
        Connection con = null;
        
        try{
            con = dbf.getConnection();  
            int id  = p.getInt("id");
            ret.put("path", getPath(con,id));
        }
        catch(Exception e){
            ret.put("success" , false);
            ret.put("message" , e.getMessage());    
            return ret;
        }
        finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
    
    
    //类别路径，用分隔符分开，根据寻找父类算法
    public static String getPath(Connection con , int id){
            // Walks up from id through each pid, prepending "name\" at each step, and stops at pid
            // 0. It then prefixes two backslashes. Example: id 7 "Math" with pid 3, and id 3
            // "Science" with pid 0, gives \\Science\Math\. An id of 0 gives just \\.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id , pid , name from  "+$TABLE);
            StringBuffer sb =  new StringBuffer();
            while(id!=0){
                ds.retrieve(" id="  + id );
                sb.insert(0,ds.getString(0,"name") + "\\");
                int pid = ds.getInt(0,"pid");
                if(pid==0)
                    break;
                id = pid;
            }
            sb.insert(0,"\\\\");
            return sb.toString();
    }
    


	
	
	
	
	
	
	
	
	
	// ==========================策略部分=========================================
	
	public JSONObject getItemList(JSONObject p)
	{
		// Lists the policy rows (isleaf=1) directly under the category given by "id". Each row
		// carries its creator's showname from news_user.
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf =	DBF.getInstance();                  
		User.getUserFromRequest(request);                  
		Connection con = null;         
		try
		{
			con	= dbf.getConnection();  
			int	id = p.getInt("id");			 
		 
			// The left join keeps policies whose creator has no news_user row; usershowname is
			// then empty. No unit filter is applied here.
			DataStore_2	ds = DataStoreFactory.newDataStore(con,"select a.id , a.name, a.summary , a.userid , b.showname as usershowname , a.createdate , a.isleaf , a.disabled  from       " +	$TABLE	+	"   a  left join  news_user b  on ( a.userid=b.id) where isleaf=1 and a.pid=" +	id);
			
			ds.retrieve();
			// count comes from getDBRowCount, while datas holds the retrieved rows converted by
			// FF.dataStore2JSONArray.
			ret.put("count", ds.getDBRowCount());
			JSONArray array	= FF.dataStore2JSONArray(ds);
			ret.put("datas", array);        
		}
		catch(Exception	ex)
		{
				ret.put("success",false);
			ret.put("message", ex.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}	
		return ret;
	}
	
	
	//根据id获取策略
	public JSONObject getItem(JSONObject p)
	{
		// Builds the editor config for one policy. First it tries the stored row, then a copy of
		// the course's latest policy, then an unsaved default row.
		JSONObject ret = new	JSONObject("{success:true , message:''}");	
		DBF	dbf	= DBF.getInstance();  
		User user =	User.getUserFromRequest(request);  
		Connection con = null;
		try
		{
			con	= dbf.getConnection();
			int	id = p.getInt("id");
			// pid and courseid are optional and default to 0. A courseid of 0 turns off the copy
			// step below.
			int	pid	= p.getInt("pid",0);
			int	courseid = p.getInt("courseid", 0);
			
			DataStore_2	ds = DataStoreFactory.newDataStore(con,"select  * from  "+$TABLE);
			 ds.retrieve("id="+id	);
			 //如果找不到该试卷，看看是否需要继承之前的试卷
			 if(ds.getRowCount()==0 && courseid > 0)
			 {
				// Newest first, so row 0 is the most recently modified policy of that course under
				// a positive parent.
				DataStore_2 tds = DataStoreFactory.newDataStore(con,"select * from  " + $TABLE + " where courseid="+courseid + " and isleaf=1 and pid>0 order by lastmodifydate desc"  );
				tds.retrieve();
				 ds.setUpdateProperty($TABLE,	 "id",   "*|~id",  "id");
				ds.insertRow(0);
				int policyid = tds.getInt(0,"id");
				// Copies every column except id, guid and pid, which the new row gets from the new
				// guid and the requested pid.
				for(int	ci = 0 ;	ci < ds.getColumnCount() ; ci ++)
				{
					String	colName	= ds.getColumnName(ci);
					if(colName.equalsIgnoreCase("id") || colName.equalsIgnoreCase("guid") || colName.equalsIgnoreCase("pid"))
						continue;
					ds.setValue(0,colName,	 tds.getValue(0,	 colName));
				}
			
				//试卷名称需要根据试卷编制里面的命名来 
				String name = FF.GetStringFromSQL(con, "select name from edu_exam_set where paperpolicyid=" + policyid + " and isleaf=1  order by lastmodifydate desc");
				if(name.length() > 0)
					ds.setValue(0,"name",  name);
				
				ds.setValue(0,"createdate",	 new Date());
				ds.setValue(0,"lastmodifydate",	 new Date());
				 ds.setValue(0,"userid", user.getId());
				 String guid = DataStoreFactory.newGUID();
				 ds.setValue(0,"guid", guid);
				 ds.setValue(0,"pid", pid);
				// The new row's generated id is not known after the write, so the row is read back
				// by its fresh guid.
				ds.update(true);
					
				ds.retrieve("guid='"+guid+"'");
				id = ds.getInt(0, "id");
					
			 }
			 
			 // Neither a stored nor a copied row exists, so an unsaved default is shown with total
			 // 100, pass 60 and showorder 10.
			 if(ds.getRowCount()==0){
				ds.insertRow(0);
				
				ds.setValue(0, "totalscore",	100);
				ds.setValue(0, "passscore",	60);
				ds.setValue(0, "showorder", 10);			
				ds.setValue(0,"guid",  DataStoreFactory.newGUID()); 
				ds.setValue(0,	"pid",	pid);	
			
			 }
			 // From here on, pid is taken from the row, so a stored policy reports its real parent
			 // rather than the requested one.
			 pid = ds.getInt(0,	 "pid");
			 JSONObject config =  FF.dataStoreRow2JSONObject(ds);
			 
			 
			 //如果没有出题人，则设置当前登录用户为出题人
			 int userid = ds.getInt(0, "userid");
			 // The current user is used only as the displayed creator name; the row itself is not
			 // changed.
			 if(userid == 0)
				 userid  = user.getId();
			 
			 config.put("username", User.UserID2FullName(userid));
			 // id is set explicitly because the default row has no id. In that case it echoes the
			 // requested id.
			 config.put("id",  id);
			 config.put("pid", pid);
			 //加上guid
			 config.put("guid", ds.getString(0,	"guid")); 
			 config.put("path",  getPath(con,pid));
			//如果策略名称为空值，设置为新策略
			//pid小于0的为测试策略
			String s = ds.getString(0,"name");
			// An empty name shows as a new-policy label. A negative pid marks a test policy, which
			// is labelled with the current yyyyMMdd HHmm time.
			if(s.equals(""))
			{
				s = "新策略";
				if(pid < 0)
					s =  FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()	)+"的测试";
			}
			 config.put("name",  s);
			 
			 // Missing dates are shown as today.
			 Object	d =	ds.getValue(0,	"createdate");
			 if(d == null) d = new Date();
			 config.put("createdate", FF.Get_yyyyMMdd_Date(d));
			 
			 d = ds.getValue(0,	"lastmodifydate");
			 if(d == null) d = new Date();
			 config.put("lastmodifydate", FF.Get_yyyyMMdd_Date(d));
			 
			 //coursename
			   courseid	= ds.getInt(0, "courseid");
			   if(courseid == 0)
				   config.put("coursename", "尚未指定课程");
			   else
				config.put("coursename",  NewsUtil.SubjectID2Name(con,courseid));	
				
				
				// Invalid or empty JSON text in librarylist becomes an empty array instead of
				// failing the whole call.
				String library = ds.getString(0, "librarylist");  
				JSONArray ar = null;
				try{
					ar =new JSONArray(library);
				}catch(Exception e){
					ar = new JSONArray();
				}
				config.put("librarylist", ar);
								
				config.put("knowledgepoint", ds.getString(0, "knowledgepoint"));
				
				// typeconfig falls back to an empty object the same way.
				String typeconfig = ds.getString(0, "typeconfig");
				JSONObject jTypeConfig = null;
				try{
					jTypeConfig = new JSONObject(typeconfig);		
				}catch(Exception e){
					jTypeConfig = new JSONObject();
				}
				config.put("typeconfig", jTypeConfig); 	 
			
			 
			 ret.put("config", config);
			 
		 }
		 catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
			 return ret;
		 }
		 finally{
			  dbf.ReleaseConnection(con);
		 }
		 
		
		 
		 
		 return ret;
	}
	
	
	
	
	public JSONObject deleteItem(JSONObject p )
	{
	
		// Deletes the row with the given id in the caller's unit. It has no child check, unlike
		// deleteClass.
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF	dbf	= DBF.getInstance();                  
	  User user =	User.getUserFromRequest(request);                
		Connection con = null;         
		 try
		 {    
					con	= dbf.getConnection();
					String id	= String.valueOf(Integer.parseInt(p.getString("id").trim()));
					FF.SafeExecute(con,"delete from " + $TABLE +" where unit="+ user.getUnit()  + "  and id="+	id );	
		 }   
		 catch(Exception e){
				ret.put("success", false);
				ret.put("message", e.getMessage());
		 }
		 finally{
						 dbf.ReleaseConnection(con);
		 }        
		  
		 return ret;
		
	}
	
	
	public JSONObject editItem(JSONObject p){
					// A successful result carries validate's message, so an invalid policy is
					// still saved but reported.
					JSONObject ret = new JSONObject("{success:true , message:'保存成功'}");
					DBF dbf = DBF.getInstance();                  
					User user = User.getUserFromRequest(request);           
					Connection con = null;         
					 try{

								con = dbf.getConnection();
								
								// An id of 0 or an unknown id means a new policy row is created
								// below.
								int  id = p.getInt("id",0);
								String guid = p.getString("guid");
								
								
								
								String name = p.getString("name");
								int pid = p.getInt("pid");
								
								
								if(name.trim().equals(""))
									throw new Exception("必须输入名称");
								
								
								//查询策略的创建者
								int creatorid = FF.GetIntFromSQL(con,  " select userid from " + $TABLE + "  where  id=" + id);
								if(creatorid == 0)
									creatorid	= user.getId();
								//新策略放到自己的目录下面，重名判断也只在自己的目录之下

								 //验证该用户需要判断输入名称在该目录下是否存在，是都存在不允许再使用
								 if(FF.GetIntFromSQL(con , "select count(id) from " + $TABLE + " where  userid="+creatorid + " and   id<>"+ id + "   and  pid="+pid + " and name='"+ name.replace("'", "''") +"'" ) > 0 && pid > 0)
								     throw new Exception("该名称已经存在");

								 Sequence.InitSequence(con,$TABLE+".id"," select max(id) from "+$TABLE);

								 DataStore_2 ds = DataStoreFactory.newDataStore(con,  "select  * from  " + $TABLE);
								 ds.setUpdateProperty($TABLE, "id",  "*|~id", "id" );    
								 ds.retrieve("id="+id);
								 boolean	isNew =	false;
								 // New rows get leaf type, the caller's unit and creator, and
								 // today's dates. Existing rows keep these fields.
								 if(ds.getRowCount()==0){
												isNew = true;
												ds.insertRow(0);                                                 
												ds.setValue(0,  "isleaf",  1);
												ds.setValue(0,"unit",  user.getUnit());
												ds.setValue(0,  "userid", user.getId());

												Date d = new Date();
												ds.setValue(0,  "createdate", d);      
												ds.setValue(0,  "lastmodifydate", d);

												ds.setValue(0,  "disabled", 0);   
								 }

								 // The editable fields below overwrite the row from the request.
								 // Optional ones default to 0, an empty string, an empty array or
								 // an empty object.
								 ds.setValue(0,  "pid",  p.getInt("pid") );
								  
									ds.setValue(0,"guid",  p.getString("guid"));
								 ds.setValue(0,  "name",  p.getString("name") );
								 ds.setValue(0,  "summary",  p.getString("summary") );
								 ds.setValue(0,  "lastmodifydate",  new Date());
								 ds.setValue(0, "totalscore", p.getInt("totalscore",0));
								 ds.setValue(0, "realtotalscore", p.getInt("realtotalscore",0));  
								 
								 int courseid =  p.getInt("courseid",0);
								 ds.setValue(0, "courseid", courseid);
								
								 
								ds.setValue(0,"passscore",  p.getInt("passscore",0));
								ds.setValue(0,"showorder",  p.getInt("showorder")  );
								ds.setValue(0,"disabled",  p.getInt("disabled",0)  );
								ds.setValue(0,"knowledgepoint",  p.getString("knowledgepoint",""));
								ds.setValue(0,"librarylist",  p.getJSONArray("librarylist", new JSONArray()).toString());
								ds.setValue(0,"typeconfig",  p.getJSONObject("typeconfig", new JSONObject()).toString());

								 //根据验证结果设置isvalidate属性
								 JSONObject v = validate(ds);
								 ds.setValue(0,"isvalidate", v.getInt("isvalidate"));
								 ret.put("message", v.getString("message"));
								
								 if(!ds.update(true))
																throw new Exception(ds.getError().getMessage());
								
								// A new row's id is read back through the guid the client sent, so
								// that guid must identify exactly this row.
								if(isNew )
									id = FF.GetIntFromSQL(con , "select id from "+ $TABLE + "  where guid='"+ guid.replace("'", "''") +"'");
								ret.put("id", id);
					
								return ret;

					}
					catch(Exception e){
									ret.put("success", false);
									ret.put("message", e.getMessage());
									return ret;
					}
					finally{
							   dbf.ReleaseConnection(con);
					}                  
			
	}
	
	
	/**
	 * Returns isvalidate=1 unless a policy row breaks a rule, in which case it returns 0 with the
	 * first rule's message.
	 */
	private JSONObject validate(DataStore_2 ds){
		JSONObject ret = new JSONObject();
		ret.put("isvalidate", 1);
		ret.put("message", "保存成功");
		
		//如果是容器则不进行验证
		if(ds.getInt(0,"isleaf")==0)
			return ret;
		
		// Scores are checked before the course. Total 50 with pass 60 fails here, even if courseid
		// is also 0.
		int totalscore = ds.getInt(0, "totalscore");
		int  passscore = ds.getInt(0, "passscore");
		if(totalscore < passscore){
			ret.put("isvalidate", 0);
			ret.put("message", "保存成功，但该策略定义不合法：总分不能小于合格分数线。因此该策略将不允许被使用");
			return ret;
		}
		
		//课程验证
		if(ds.getInt(0, "courseid")==0){
			ret.put("isvalidate", 0);
			ret.put("message", "保存成功，但该策略定义不合法：没有指定课程。因此该策略将不允许被使用");
			return ret;
		}
		
		  return ret;
	}
	
	
	/**
	 * Delegates tree building to ClassTreeUtil with this table, the start id, an optional where
	 * clause and the forSelectLeaf flag, which defaults to false.
	 */
	public JSONObject getClassTree(JSONObject p) {
			JSONObject ret = new JSONObject("{success:true , message:''}");
			DBF dbf	= DBF.getInstance();	 
			User user =	User.getUserFromRequest(request);	   
			Connection con = null;          
			try{         
					 con = dbf.getConnection();  	
					 int id = p.getInt("id");
					 String where = p.getString("where", "");
					 boolean forSelectLeaf = p.getBoolean("forSelectLeaf", false);
					 ret.put("html", ClassTreeUtil.BuildTreeHTML($TABLE, id, con, user, where,forSelectLeaf));
			}         
			catch(Exception e){                         
				 ret.put("success", false);                        
				 ret.put("message", e.getMessage());                
			 }        
			 finally{                         
					dbf.ReleaseConnection(con);         
			 }        
			 return ret;

	}
	
	
	
	
	/**
	 * Returns a datastore whose row 0 is the stored policy, or an unsaved default with total 100
	 * and pass 60. The connection stays owned by the caller.
	 */
	public static DataStore_2 getPolicyConfig(Connection con , int id){
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  "	+$TABLE);                       
		ds.retrieve("id="+id); 	
		if(ds.getRowCount()==0){
			 ds.insertRow(0);
			 ds.setValue(0, "totalscore",  100);
			 ds.setValue(0, "passscore",  60);			
		 }
		return ds;
	}
	
	
	
	
	
	
}
