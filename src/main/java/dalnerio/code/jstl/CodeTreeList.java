/*
 * Builds JavaScript d.add(...) calls for a tree of code categories and codes, limited to codes
 * with template_id above 0 that the current user owns. The constructor first gathers the owned
 * code ids into allFlows and every category on their parent chains into allTypes. Both are SQL
 * "in" lists that start with -1, so they are never empty. BuildTreeHTML then walks categories from
 * root 0, restricted to those lists and the user's unit. It emits each category, its
 * subcategories, then its codes through AddLeaf. Both lists must be filled before the tree is
 * built, because the tree queries read them.
 */
package dalnerio.code.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class CodeTreeList
{
private User user;
private HttpServletRequest request;
public String TreeHTML;
int root = 0;
private String allTypes;
private String allFlows;

	public CodeTreeList(HttpServletRequest req)
	{
		request=req;		
	    user=User.getUserFromRequest(request);
		DBF dbf = DBF.getInstance();
		Connection con=null;
		
		try
		{
	    con = dbf.getConnection();		
	    DataStore_2 ds=DataStoreFactory.newDataStore (con,
	    		"select  id , typeid   from oa_code where  template_id>0 and  id in ( select code_id from oa_code_owner   where   user_id="+user.getId()+")");
	    ds.retrieve();
	    ArrayList typeList=new ArrayList();   
	    StringBuffer sb=new StringBuffer(1024);
	    sb.append("(-1");
	    for(int i=0;i<ds.getRowCount();i++)
	    {	    
		    int typeid=ds.getInt(i,"typeid");
		    GetTypeID(con,typeid,typeList);		    
		    sb.append(",").append(ds.getInt(i,"id"));
	    }
	    sb.append(")");
	    this.allFlows=sb.toString();
	    
	    sb.delete(0,sb.length());
	    sb.append("(-1");
	    for(int i=0;i<typeList.size();i++)
		    	sb.append(",").append(typeList.get(i));
	    sb.append(")");
	    this.allTypes=sb.toString();
		    
	    TreeHTML=BuildTreeHTML(con);		    	
		} catch (Exception e) { }
		finally { dbf.ReleaseConnection(con); }
		}
	
	
	/**
	 * Adds typeid and then its ancestors by following pid until it reaches 0, a missing row, or an
	 * id already in the list. The contains check also stops a cycle in pid links.
	 */
	public void  GetTypeID(Connection con ,int typeid,ArrayList list)
	{	
		if(list.contains(new Integer(typeid))) return;
		
		list.add(new Integer(typeid));
		DataStore_2 ds=DataStoreFactory.newDataStore (con,
    		"select   pid from oa_codetype  where   id="+typeid);
		ds.retrieve();
		if(ds.getRowCount()!=1) return;
		if(ds.getInt(0,"pid")==0) return;
		GetTypeID(con,ds.getInt(0,"pid"),list);
	}
	
	private String BuildTreeHTML(Connection con)
	{		
		StringBuffer html=new StringBuffer(1024);	
		BuildTreeHTML(html,root,"treecode",con);				    
		return html.toString();
	}
	
	/**
	 * Category nodes are named "treecode_item_" plus the id, under the root parent "treecode". The
	 * codes whose typeid equals pid are appended after that level's subcategories, so codes with
	 * typeid 0 appear at the top level.
	 */
	public void BuildTreeHTML(StringBuffer html, int pid,String pnode,Connection con)
	 {		       
	        String node;
	        String sql="select * from oa_codetype   where  pid="+String.valueOf(pid)+"  and  id in "+this.allTypes+" order by no";
	        DataStore_2 ds=DataStoreFactory.newDataStore (con,sql);
	        ds.retrieve(" unit="+user.getUnit());
	        for (int i = 0; i<ds.getRowCount(); i++)	            
	           {
                int id=ds.getInt(i,"id");
	            node="treecode_item_"+String.valueOf(id);	           
	            html.append("d.add('"+node+"','"+pnode+"','"+ds.getString(i,"name")+"','','','' ,'image/folderclosed.gif', 'image/folderopened.gif')     ;\n"); 
	            BuildTreeHTML(html,id,node,con);
	           }
	        AddLeaf(html,pid,pnode,con);
	}
		
	
	private void AddLeaf(StringBuffer html,int classid,String pnode,Connection con)
	{		
			  String sql="select  id , name  from oa_code  where typeid="+String.valueOf(classid)+"  and  id in "+this.allFlows+"   order by displayorder  asc ";
			  DataStore_2 ds=DataStoreFactory.newDataStore (con,sql);
		      ds.retrieve();	        
		      for (int i = 0; i<ds.getRowCount(); i++)
		         {
		          int id=ds.getInt(i,"id");
		          String node="treecode_code_"+String.valueOf(id);		          		          		          
		          // Each code links to treecode_frame.jsp with tableid set to the code id and
		          // opens in the "mainFrame" target. The name is used both as the span's title and
		          // as its text.
		          html.append("d.add('"+node+"','"+pnode+"','<span title=\"" +ds.getString(i,"name")+ "\">"+ds.getString(i,"name")+"</span>','treecode_frame.jsp?tableid="+String.valueOf(id)+"','','mainFrame' ,'image/boxes.gif' )     ;\n");
		         }	      
	}
	
}
