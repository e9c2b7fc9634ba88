/*
 * Remote calls that save and delete rows of oa_car_apply and reply with small XML fragments. Edit
 * loads the row by numeric id, or inserts one with a new guid and state 0, then copies each
 * parameter whose key names a column. It saves the row and re-reads it by guid to report the
 * stored id. It then notifies either the assessors or the applicant, depending on whether the
 * caller is the applicant. Delete removes a row only when its user_id is the caller's.
 */
package dalnerio.car.rpc;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.engine.FE_Util;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class CarApplyManage  extends RemoteScripting  {

	@Override
	public void log(String s) {

	}
	public String Edit(HashMap param) {
		User user=User.getUserFromRequest(request());

		DBF dbf=DBF.getInstance();
		Connection con=null;
		String ret;
		int userid=user.getId();
		try {			
			con=dbf.getConnection();			
			int id=getSafeInt(param, "id");						

			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  * from oa_car_apply ");
			// A missing or unmatched id leaves zero rows, which is what sends Edit down the insert
			// branch.
			ds.retrieve("id="+id);
				String guid;
				if (ds.getRowCount()==0) {
					ds.insertRow(0);
					guid=DataStoreFactory.newGUID();
					ds.setValue(0,"guid",guid);
					ds.setValue(0,"state",0.0);
				}else {
					// An existing row keeps its guid, so the re-read after saving finds the same
					// record.
					guid=ds.getString(0,"guid");
				}
				
				ds.setUpdateProperty("oa_car_apply","id","*|~id","id");
				
				for (Iterator it=param.keySet().iterator();it.hasNext();) {
					String col=(String)it.next();	
					// Parameter keys that name no column are skipped, so extra request fields are
					// ignored.
					if (ds.col2Index(col)<0) continue;
					ds.setValue(0,col,param.get(col));
				}
				
				// This is read after the copy loop, so a user_id sent in the parameters decides
				// who counts as the applicant.
				int applyUserID=ds.getInt(0,"user_id");								
				
				if (!ds.update(true)) throw new Exception(ds.getError().getMessage());
				
				// The row is re-read by guid so that the reply carries the id as it is stored.
				// More or fewer than one match is reported as an error.
				ds.retrieve("guid='"+guid+"'");
				if (ds.getRowCount()!=1) throw new Exception("数据无法取出");
				
				ret="<ok>true</ok><id>"+ ds.getString(0,"id") +"</id>";
				
				String t=System_BaseInfo.getInstance(request()).CarAssessUserNameList;
				// The list is wrapped in commas so that the LIKE below matches whole names. With
				// the list A and B the string becomes ,A,B, and name B matches through %,B,%.
				t=","+FF.replaceAll(t,"\\s",",")+",";
				DataStore_2 leader=DataStoreFactory.newDataStore(con,"select id from news_user where   '" +
						t+"'  like '%,'+name+ ',%'  ");
				// When the applicant saves, an alert goes to each assessor row. When someone else
				// saves, they are taken to be replying, and only the applicant is alerted.
				if (applyUserID==userid) {
					for (int i=0;i<leader.getRowCount();i++) {
							int leaderid=leader.getInt(i,"id");
							
							FE_Util.SendAlarmInfoAndMail(con,									
									user.getId(),
									user.getName(),
									leaderid,
									User.UserID2Name(leaderid),
									User.getMobile(leaderid),
									null,user.getName()+"申请用车，请"+"<a href='car_apply_list.jsp?action=assess'>"+"批复"+"</a>"+"。","");								
					}				
				}else {
							FE_Util.SendAlarmInfoAndMail(con,									
									user.getId(),
									user.getName(),
									applyUserID,
									User.UserID2Name(applyUserID),
									User.getMobile(applyUserID),
									null,user.getName()+"对您的用车申请作了批复。","");
				}						
		}catch(Exception e) {
			// Every failure, including the row-count check, becomes an ok false reply that carries
			// the exception message.
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";			
		}		
		finally	{
			dbf.ReleaseConnection(con);
		}
		return ret;		
	}

	public String Delete(String id) 
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;		
		user=User.getUserFromRequest(request());
		
		try {			
			con=dbf.getConnection();			
			con.createStatement();
			
			// The user_id condition limits deletion to the caller's own rows. A non-numeric id
			// makes parseInt throw, which produces the error reply.
			FF.SafeExecute(con," delete  from oa_car_apply " +
							" where  user_id="+user.getId()+"  and id=  "+Integer.parseInt(id.trim()));								
					
			ret="<ok>true</ok>";
		}catch(Exception e) {
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			return ret;
		}		
		finally	{
			dbf.ReleaseConnection(con);
		}
		return ret;		
	}

	private User user;
	
}
