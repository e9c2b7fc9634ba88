/*
 * Reports work passes for the current user in two directions. Passes addressed to the user
 * (userid_to) fill flowList and Count, and passes where the user is relayreceive fill flowList2
 * and Count2. The first constructor loads rows with the work subject and the other party's name.
 * The second constructor only counts. Failures leave the fields at their defaults, and the
 * connection is always released.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowRelayList {
	private User user;

	private HttpServletRequest request;

	public ArrayList flowList;//转移给他的
	
	public int Count;//转移给他的
	
	public ArrayList flowList2;//从他转移出去的
	
	public int Count2;//从他转移出去的

	public FlowRelayList(HttpServletRequest req) {
		this.request = req;
		user = User.getUserFromRequest(req);
		// Being local, this SimpleDateFormat is not shared between requests.
		java.text.SimpleDateFormat SDF=new java.text.SimpleDateFormat("MM月dd日hh:mm");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			//转移给他的
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"	select   '' as  commitdate_s  ,  a.subject , b.commitdate , c.showname , b.id  from oa_mywork_pass  b , oa_mywork a  , news_user c     where   b.workid=a.id  and  "+

					DBFunction.dbf_isnull(con)+"(b.removed,0)=0"+
					
					" and b.relayreceive=c.id and b.userid_to="+user.getId());
			
			FF.log(ds.getSelect());
			ds.retrieve();
			for(int i=0;i<ds.getRowCount();i++){
				Object d=ds.getValue(i, "commitdate");
				// Rows with a null commitdate keep the empty commitdate_s.
				if(d!=null){
					ds.setValue(i,"commitdate_s",SDF.format(d));
				}
			}
			this.flowList=ds.getData();
			this.Count=ds.getRowCount();
			//从他转移出去的
			DataStore_2 ds2=DataStoreFactory.newDataStore(con,
					"	select  '' as commitdate_s, a.subject , b.commitdate , c.showname , b.id  "+
					"from oa_mywork_pass  b , oa_mywork a  , news_user c     "+
					"where   b.workid=a.id  and  "+
					DBFunction.dbf_isnull(con)+"(b.removed,0)=0"+

					" and b.userid_to=c.id and b.relayreceive="+user.getId());
			ds2.retrieve();
			FF.log(ds2.getSelect());
			for(int i=0;i<ds2.getRowCount();i++){
				Object d=ds2.getValue(i, "commitdate");
				if(d!=null){
					ds2.setValue(i,"commitdate_s",SDF.format(d));
				}
			}
			this.flowList2=ds2.getData();
			this.Count2=ds2.getRowCount();
			
			
		}
		catch(Exception ex){
			
		}
		finally {
			dbf.ReleaseConnection(con);
		}
	}
	public FlowRelayList(HttpServletRequest req,boolean onlyCount) {
		this.request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			//转移给他的
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"	select  count(*)   from oa_mywork_pass     where  removed=0 and  userid_to="+user.getId());
			ds.retrieve();
			// The aggregate returns a single row; getInt(0, 0) reads its first column.
			this.Count=ds.getInt(0, 0);
			//从他转移出去的
			DataStore_2 ds2=DataStoreFactory.newDataStore(con,
					"select  count(*)   from oa_mywork_pass    where  removed=0 and  relayreceive="+user.getId());
			ds2.retrieve();
			this.Count2=ds2.getInt(0,0);
			
			
		}
		catch(Exception ex){
			
		}
		finally {
			dbf.ReleaseConnection(con);
		}
	}
}
