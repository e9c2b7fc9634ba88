/*
 * Builds a dTree script that shows the shared group hierarchy (oa_mygroup rows with userid 0) as
 * checkboxes, ticking each group already linked to the topic named by the "id" request parameter.
 * The constructor loads that topic's news_topic_usergroup rows into topicGroupDS first, because
 * the recursive builder checks every group against it. It then reads the topic name, builds
 * GroupHTML and releases the connection in finally.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class Topic_Group
{
	private User user;
	private HttpServletRequest request; 
	public String GroupHTML = ""; 
	public int TopicID;
	public String TopicName;
	private DataStore_2 topicGroupDS;

	public Topic_Group(HttpServletRequest req)
	{
		this.request = req;
		user = User.getUserFromRequest(req);

		this.TopicID = FF.GetIntFromRequest(req, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			topicGroupDS = DataStoreFactory.newDataStore(  
					con,"select * from news_topic_usergroup where topic_id="+String.valueOf(this.TopicID));
			topicGroupDS.retrieve();
			this.TopicName=GetTopicName(  con,this.TopicID);
			this.GroupHTML = BuildGroupHTML(con);
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con); 
		}
	}

	private String BuildGroupHTML(Connection con)
	{
		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");
		html.append("d.add('root',-1,'根目录' );\n");
		BuildGroupHTML(html, 0, "root", con);
		html.append("document.write(d);\n");  
		return html.toString();
	} 

	/**
	 * The walk is depth-first. Each child of pid is added under pnode as "item_"+id, and then its
	 * own children are fetched with a fresh query, so a group's subtree follows it directly.
	 * Checkbox ids and names are "depart_"+id. A group is checked when find over topicGroupDS rows
	 * 0..99999 returns a row index of 0 or more.
	 */
	public void BuildGroupHTML(StringBuffer html, int pid, String pnode, Connection con)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(  
				con,
				"select * from oa_mygroup  where userid=0  and  pid="
						+ String.valueOf(pid) + "  order by no");
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			int id = ds.getInt(i, "id");
			String node = "item_" + String.valueOf(id);
			int fr=topicGroupDS.find(" group_id ==" +    String.valueOf(id),0,99999);
			String checked = fr>=0?" checked ":"";
			String t="<input  type=\"checkbox\"  id=\"depart_"+String.valueOf(id)+"\"   name=\"depart_"+String.valueOf(id)+"\"  "+checked+" >";
			html.append("d.add('" + node + "','" + pnode + "','" 
					+  t  +ds.getString(i, "name")+ 
					"' )     ;\n");  
			BuildGroupHTML(html, id, node, con);
		}
	}
	
	/**
	 * Retrieves news_topic by id, inserts a row at index 999, then returns the name in row 0.
	 */
	public String GetTopicName(Connection con, int id)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(  
				con,
				"select name from news_topic where id="+String.valueOf(id));
		ds.retrieve();
		ds.insertRow(999);
		return ds.getString(0,"name");
	}


}
