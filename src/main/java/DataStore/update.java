/*
 * Applies a list of data-changing statements sent as "sqls" on one connection from the named pool.
 * Every statement must pass SQLSafe.isSafe; plain statements are batched and run by a single
 * executeBatch, and only afterwards a second pass writes the entries starting with "updateblob"
 * through the data adapter's clobModify. The reply carries success and, on failure, the statement
 * being processed together with the error text.
 */
package DataStore;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataAdapter;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ZDataParser;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.util.TimeStamp;

@WebServlet(name="update",urlPatterns="/DataStore/update")
public class update extends RPC 	{

	@Override
	protected JSONObject execute(HttpServletRequest request, HttpServletResponse response,JSONObject parm) throws ServletException, IOException {

		new TimeStamp(true);
		JSONObject ret = new JSONObject();
		DBF dbf=DBF.getInstance();
		Connection con = null;
		// Declared outside the try so the catch block can report the statement reached when the
		// failure happened.
		String sql = "";
		try {
			parm.getString("name","");
			parm.getString("id","");
			String dbpool=parm.getString("dsn","");
			boolean executeBatch = true;
			con=dbf.getConnection(dbpool);
			Statement cmd = con.createStatement();
			JSONArray sqlList = parm.getJSONArray("sqls");
			boolean printSQL = false;
			boolean includeUpdateBlob = false;
			for (int h= 0 ; h< sqlList.length();h++){
				sql = sqlList.getString(h);
				//增删改安全判断
				if(SQLSafe.isSafe(sql) == false){throw new Exception(sql+"，禁止执行");}
				//增删改
				if(sql.startsWith("updateblob")){
					includeUpdateBlob =true;
				}else{//如果不是updateblob
					if(executeBatch == true){
						cmd.addBatch(sql);
					}else{
						cmd.execute(sql);
					}
				}
			}
			// All non-blob statements run together here, before any blob write, so the blob pass
			// works on the same connection after the batch changes.
			cmd.executeBatch();//执行
			if(includeUpdateBlob== true){
				//updateblob
				DataAdapter da  = DataStoreFactory.createDataAdapter(con);
				for (int h= 0 ; h< sqlList.length();h++){
					sql = (String)sqlList.get(h);
					//增删改安全判断
					if(SQLSafe.isSafe(sql) == false){throw new Exception(sql+"，禁止执行");}
					//update blob
					if(sql.startsWith("updateblob")){
						// "updateblob" is ten characters, so substring(10) leaves the payload that
						// ZDataParser reads for table, col, where and value.
						ZDataParser zdp = new ZDataParser(sql.substring(10));
						String table=zdp.get("table","");
						String col=zdp.get("col","");
						String where=zdp.get("where","");
						String value=zdp.get("value","");
						da.clobModify(con, table, col, where, value,printSQL);
					}
				}
			}

			ret.put("success", true);
			ret.put("message", "");
			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			// The message names the last statement reached, which for a batch failure is the final
			// entry of the list.
			ret.put("message", "语句是:"+sql+"\n错误是："+e.getMessage());
		} finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

}
