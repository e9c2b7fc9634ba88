/*
 * Remote calls that save and delete rows of oa_car_apply2, keyed by a string id, and reply with ok
 * or error fragments. Edit loads the row, or creates one with a GUID id, the caller as userid and
 * the caller's unit. It copies every parameter that names a column, fills defaults, and assigns a
 * daily number when no is empty. It records the caller as assessor for each assess column changed
 * in this call, saves, and then sends system messages to the assessors for new applications and to
 * the applicant for decisions. Delete removes only the caller's rows.
 */
package dalnerio.car.rpc;

import IM.server.Server;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class CarApplyManage2  extends RemoteScripting  {

	@Override
	public void log(String s) {

	}
	public String Edit(HashMap param) {
		User user=User.getUserFromRequest(this);

		DBF dbf=DBF.getInstance();
		Connection con=null;
		String ret;
		int userid=user.getId();
		try {			
			con=dbf.getConnection();			
			boolean isNew=false,isAssess1=false,isAssess2=false;
			String id=getSafeString(param, "id");						

			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  * from oa_car_apply2 ");
			// Single quotes in id are doubled so that the value stays inside the SQL string
			// literal.
			ds.retrieve("id='"+(id==null?null:id.replace("'","''"))+"'");
				
				if (ds.getRowCount()==0) {
					isNew=true;
					ds.insertRow(0);
					id=DataStoreFactory.newGUID();
					ds.setValue(0,"id",id);
					ds.setValue(0,"userid",user.getId());
					ds.setValue(0,"unit",user.getUnit());
					
				}
				
				ds.setUpdateProperty("oa_car_apply2","id","*","id");
				
				for (Iterator it=param.keySet().iterator();it.hasNext();) {
					String col=(String)it.next();	
					if (ds.col2Index(col)<0) continue;
					ds.setValue(0,col,param.get(col));
				}
				// The id is set again after the copy loop, so a parameter named id cannot replace
				// the GUID chosen for a new row.
				ds.setValue(0,"id",id);
				// Null assessment flags become 0, which the checks below treat as no decision. The
				// later getInt calls and the update therefore see numbers rather than null.
				if (ds.getValue(0,"assess1")==null) ds.setValue(0,"assess1",0.0);		
				if (ds.getValue(0,"assess2")==null) ds.setValue(0,"assess2",0.0);		
				if (ds.getValue(0,"assess3")==null) ds.setValue(0,"assess3",0.0);
				
				if (ds.getValue(0,"carno")==null) ds.setValue(0,"carno","");
				if (ds.getValue(0,"driver")==null) ds.setValue(0,"driver","");
				
				// Only an empty no receives a generated number, so edits keep the number the row
				// already has.
				if (ds.getString(0,"no").equals("")) ds.setValue(0,"no",newNo(con));
				
				// These are read after the defaults, so an unset flag is 0 here.
				int assess1=ds.getInt(0,"assess1");
				int assess2=ds.getInt(0,"assess2");
				int assess3=ds.getInt(0,"assess3");																				
				int state1=ds.getPrimaryBuffer().getItemStatus(0,"assess1");
				int state2=ds.getPrimaryBuffer().getItemStatus(0,"assess2");
				int state3=ds.getPrimaryBuffer().getItemStatus(0,"assess3");
				// item status 1 or 3: the assessment was set in this request
				if (assess1!=0 && ( state1==1 || state1 ==3)) {
					ds.setValue(0,"userid_assess1",user.getId());
					isAssess1=true;
				}
				
				if (assess2!=0 && ( state2==1 || state2 ==3)) {
					ds.setValue(0,"userid_assess2",user.getId());
					isAssess2=true;
				}
					
				if (assess3!=0 && ( state3==1 || state3 ==3)) {
					ds.setValue(0,"userid_assess3",user.getId());
					isAssess2=true;
				}				
				
				if (!ds.update(true)) throw new Exception(ds.getError().getMessage());
				
				ret="<ok>true</ok>";
				
				if (isNew) {
				// The name list is padded with spaces so that %name% patterns match whole
				// space-separated names. In " A B " the name B matches through % B %.
				String s=" "+System_BaseInfo.getInstance(request()).CarAssessUserNameList+" ";
				DataStore_2 tds=DataStoreFactory.newDataStore(con,"select id from news_user where   '" +
						s+"'  like '% '+  name+' %'  ");
				tds.retrieve();
				// Every user the query matches gets a pending-approval message, and only when the
				// row was created in this call.
				for (int i=0;i<tds.getRowCount();i++) {
						int tid=tds.getInt(i,"id");
						Server.SystemFeedbackMessage(tid,null,"有新的用车申请等待您的审批");
				}
				}
				
				if (isAssess1) {
					// An assess value of 1 is reported as agreement, and any other non-zero value
					// as refusal.
					Server.SystemFeedbackMessage(ds.getInt(0,"userid"),null,user.getShowName()+ (assess1==1?"同意了您的用车申请":"拒绝了您的用车申请"));
				}
				
				if (isAssess2) {
					Server.SystemFeedbackMessage(ds.getInt(0,"userid"),null,user.getShowName()+ (assess2==1?"同意了您的用车申请":"拒绝了您的用车申请"));
				}
						
		}catch(Exception e) {
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";			
		}		
		finally	{
			dbf.ReleaseConnection(con);
		}
		return ret;		
	}
	
	/**
	 * Builds the next application number as today's yyyyMMdd plus a two-digit sequence. The
	 * max(no) over rows whose rq is on or after today gets 1 added and is left-padded with zeros,
	 * and the last two characters are kept. For a max of 7, s becomes 008, then 08, and the result
	 * is today's date string followed by 08.
	 */
	public static String newNo(Connection con) {
		DataStore_2 ds=DataStoreFactory.newDataStore(con,
				"select max(no) from oa_car_apply2 where rq>='"+FF.Get_yyyyMMdd_Date(new Date())+"'");
		ds.retrieve();
		String s="00"+String.valueOf(ds.getInt(0,0)+1);
		s=s.substring(s.length()-2,s.length());
		SimpleDateFormat SDF=new SimpleDateFormat("yyyyMMdd");
		return SDF.format(new Date())+s;
	}

	public String Delete(String id) 
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;		
		user=User.getUserFromRequest(this);
		
		try {			
			con=dbf.getConnection();			
			con.createStatement();
			
			// The userid condition limits deletion to the caller's rows, and quotes in id are
			// doubled to keep it inside the literal.
			FF.SafeExecute(con," delete  from oa_car_apply2 " +
							" where  userid="+user.getId()+"  and id='"+(id==null?null:id.replace("'","''"))+"'");								
					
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
