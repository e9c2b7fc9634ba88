/*
 * Generates the script that builds an MzTreeView tree of flow types, limited to the user's unit,
 * with the flows of each type beneath it. The constructor opens a connection and passes it through
 * the recursive builder and AddDoc, then releases it. TreeHTML stays null if anything throws.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowHelp 
{
	private User user;
	
	private HttpServletRequest request;
	
	/**
	 * Script text that ends with document.write of the finished tree.
	 */
	public String TreeHTML;
	
	/**
	 * 传如一个request,得到上有关的参数.
	 * @param req
	 */
	public FlowHelp( HttpServletRequest req )
	{
		request = req;
		
		user =User.getUserFromRequest( req );
		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{			
			con = dbf.getConnection();
			
			TreeHTML = BuildTreeHTML( con );
		}
		catch(Exception e)
		{

		}
		finally
		{
			dbf.ReleaseConnection( con );
		}		
	}
	/**
	 * 
	 * @param con
	 * @return
	 */
	private String BuildTreeHTML( Connection con )
	{		
		StringBuffer html = new StringBuffer(1024);
		html.append( "var tree = new MzTreeView('tree');\n");
		html.append( "tree.icons['group']  = 'folder.gif';\n");
		html.append(" tree.setIconPath('fasttree/'); \n");		

		html.append( "tree.nodes['root_sysroot'] = 'text:工作流; data:type:group';\n");
			
		// Starts the recursion at parent id 0 under the node named "sysroot", whose entry is
		// "root_sysroot".
		BuildTreeHTML( html, 0 ,"sysroot", con );
		html.append( "  document.write(tree.toString());\n");
		
		return html.toString();
	}
	/**
	 * 
	 * @param html
	 * @param pid
	 * @param pnode
	 * @param con
	 */
	public void BuildTreeHTML( StringBuffer html, int pid, String pnode ,Connection con )
	{
		
		// Child types of pid come in "no" order, and the retrieve filter restricts them to the
		// user's unit.
		DataStore_2 ds = DataStoreFactory.newDataStore( con, "select * from oa_flowtype   where  pid="+ String.valueOf(pid)+ "  order by no");
		ds.retrieve( " unit="+user.getUnit() );
			
		for ( int i = 0 ; i < ds.getRowCount() ; i++ )
		{
			int id = ds.getInt( i,"id" );
			// Tree keys join the parent node name and this node name. Type 5 under the root
			// becomes "sysroot_pid0id5", and its child type 9 becomes "pid0id5_pid5id9".
			String node = "pid"+pid+"id" + String.valueOf(id);
		
			html.append("tree.nodes['" +pnode+ "_"+node+"'] = 'text:" ); 
			html.append( FF.Escape( ds.getString( i,"name" ) ) ); 
			html.append( "; icon:group;  checked:false;groupid:" );
			html.append( ds.getString( i,"id" ) ); 
			html.append( "; type:group'  ;\n" ); 			

			// Subtypes are emitted before the flows of this type, depth first.
			BuildTreeHTML( html, id, node ,con);
						
			AddDoc( html, id, node ,con);
		}
	}
	/**
	 * 取得某类型的
	 * @param html
	 * @param classid
	 * @param pnode
	 * @param con
	 */
	private void AddDoc(  StringBuffer html, int classid, String pnode ,Connection con )
	{
		// Flows are selected by type id only and ordered by displayorder.
		String sql = "select  id , name  from oa_flow  where typeid=" + String.valueOf(classid) + "  order by displayorder  asc "; 
				
		DataStore_2 ds = DataStoreFactory.newDataStore( con, sql );		
		ds.retrieve();
		
		for ( int i = 0 ; i < ds.getRowCount() ; i++ )
		{					
				int id = ds.getInt( i,"id" );
				String name = FF.Escape( ds.getString( i,"name" ) ) ;
					
				// Flow 12 under type 9 gets the key "pid5id9_pid9userid12".
				String node = "pid"+classid+"userid" + String.valueOf( id ) ;
				String text = name ;

				html.append("tree.nodes['" +pnode +"_"+node+"'] = 'text:" ); 
				html.append(text); 
				// The Java "\\'" emits \' so the quote survives inside the single-quoted node
				// string.
				html.append( "; method:Select( \\'" );
				html.append( pnode +"_"+node );
				html.append( "\\'   );  checked:false;" );
				html.append( "  type:user ;" );
      			html.append(" flowid:" + id );
      			html.append("; flowname:"+ name +";';\n" );
		}	
	}	
}
