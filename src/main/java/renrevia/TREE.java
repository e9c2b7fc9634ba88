/*
 * Serves tree definitions stored in app_treedefine. getAllTreeNameList returns the sorted names of
 * leaf definitions. getTREENodes loads one definition by name and builds its nodes by type: sql
 * runs the stored query on the definition's own data source with the filter, static parses the
 * stored JSON, script runs the stored script with the filter, and formula returns the formula text
 * with no nodes. Failures give success false and a message.
 */
package renrevia;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.util.FF;


public class TREE extends RPCBase {
	
	public JSONObject getAllTreeNameList(
			JSONObject param
			)
	{
		JSONObject ret= new JSONObject("{"+
				"success:true"+
				"}");
		DBF dbf=DBF.getInstance();
		Connection con=null;
		JSONArray ja=new JSONArray();
		// The array is attached before the query, so the trees key is present even when the query
		// fails.
		ret.put("trees", ja);
		try
		{
			con=dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select name  from app_treedefine where nodetype='leaf' order by name ");
			int n=ds.retrieve();
			for(int i=0;i<n;i++)
				ja.put(ds.getString(i, "name"));
		}
		catch(Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	public JSONObject getTREENodes(
			JSONObject param
			)
	{
		JSONObject ret= new JSONObject("{"+
				"success:true"+
				"}");
		DBF dbf=DBF.getInstance();
		Connection con=null;
		Connection ddlb_con=null;
		JSONArray ja=new JSONArray();
		try
		{
			con=dbf.getConnection();
			String name=param.getString("name","",false);
			String filter=param.getString("filter","");
			// Single quotes are doubled so the name stays inside the SQL literal.
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select *  from v_app_treedefine where  name ='"+name.replace("'", "''")+"'"  );
			int n=ds.retrieve();
			if(n==0)
				throw new Exception("树【"+name+"】不存在");
			String type=ds.getString(0, "type");
			ret.put("type", type);
			FF.log(name+" 的 type:"+type);
			if(type.equals("sql"))
			{
				String dsn=ds.getString(0, "dsn").trim();
				String sql=ds.getString(0, "sqldefine");
				// This second connection is the one named by the definition, and finally releases
				// it along with the main one.
				ddlb_con=dbf.getConnection(dsn);
				DataStore_2 dds=DataStoreFactory.newDataStore(ddlb_con, sql);
				int dn=dds.retrieve(filter);
				for(int i=0;i<dn;i++)
				{
					JSONObject one=dds.getJSON(i,true);
					ja.put(one);
				}
				ret.put("treeNodes", ja);
				// The sql path returns early with only type and treeNodes set; finally still runs.
				return ret;
			}
			String statcNodes=null;
			if(type.equals("static"))
				statcNodes=ds.getString(0, "statictree");
			
			if(type.equals("script"))
			{
				String scriptCode=ds.getString(0, "scriptcode");
				JSONObject p=new JSONObject();
				p.put("filter", filter);
				Object v=FF.runScript(scriptCode, p, request, response);
				// A null script result becomes an empty array.
				if(v==null)
					v="[ ]";
				statcNodes=v.toString();
			}
			
			// Types other than static and script leave the node list empty.
			if(statcNodes!=null)
				ja=new JSONArray(statcNodes);
			ret.put("formula", "");
			if(type.equals("formula"))
				ret.put("formula", ds.getString(0, "formula"));
			ret.put("treeNodes", ja);
		}
		catch(Exception e)
		{
			FF.log(e);
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(ddlb_con);
		}
		return ret;
	}
	
	
	
}
