/*
 * Prepares what a page needs to show or create one car-use application from the second application
 * table: the record as a map, flags for who may act on it, and HTML for picking cars and drivers.
 * The constructor reads the id as a string and loads the row with the requester and three assessor
 * names joined in as showname[name]. When no row exists, it builds a new defaulted row with a
 * number from CarApplyManage2.newNo. It then derives ownership and three assessment permissions,
 * and passes four buffers to getCarHTML, which fills the car and driver widgets. A single
 * connection serves every step and is released in finally.
 */
package dalnerio.car.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.car.rpc.CarApplyManage2;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class CarApplyInfo2 {
	 
	public static SimpleDateFormat SDF = new SimpleDateFormat( "yyyy.MM.dd HH:mm");
	private User user;
	public  int  UserID;
	private HttpServletRequest  request;

	public HashMap Info;
	
	public String ID;
	public String Action ;
	
	public String CarNoSelectHTML;
	public Boolean isMine ;
	public Boolean canAssess1 ;
	public Boolean canAssess2 ;
	public Boolean canAssess3 ;
	
	 
	public Boolean isNew;
	
	  

	 public   String  carHTML         ;
	 
	 public String  driverHTML         ;
	 public   String carHTML2         ;
	 public String  driverHTML2        ;
 

		 
	 
	
	public CarApplyInfo2(HttpServletRequest req  ){
		
		 this.request=req;
		 user     = User.getUserFromRequest(req);
		 UserID   = user.getId();
		 // The default is a run of dashes rather than an empty string, and single quotes in the id
		 // are doubled before it goes into the SQL literal below.
		 ID       = FF.GetStringFromRequest(req,"id", "------");
		
		 DBF dbf  = DBF.getInstance();
		 
		 Connection con = null;
		 try {
			con = dbf.getConnection();
			
			// dbf_plus builds a concatenation expression for the connection's database, so each
			// label column reads as showname followed by the login name in square brackets.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, 
					"Select    " +
					"  a.* , "+
					 
				 DBFunction.dbf_plus(con, 
						 "b.showname" , " '[' ", " b.name " , " ']'  " ) +"  as user_name , "+
				 DBFunction.dbf_plus(con, 
						 " c.showname " , " '[' ", " c.name " , " ']' " ) +" as assess1_name ,"+
				 DBFunction.dbf_plus(con, 
						 " d.showname " , " '[' ", " d.name " , " ']' " ) +"  as assess2_name ,"+
				 DBFunction.dbf_plus(con, 
						 " e.showname " , " '[' ", " e.name " , " ']' " ) +"  as assess3_name ,"+
					 "''  as s_rq  , ''  as  s_use_rq " +
						"     from oa_car_apply2  a "+
                " left join   news_user b  on ( a.userid =b.id) " +
                " left join   news_user c  on ( a.userid_assess1=c.id) " +
                " left join   news_user d  on ( a.userid_assess2=d.id) " +
                " left join   news_user e  on ( a.userid_assess3=e.id) " +
                 "    where a.id='"+ID.replace("'", "''")+"'");
			
			ds.retrieve();
			
			
			 
			
			isNew=false;
			// For a new record the id is empty, the use date is today with the time stripped by
			// FF.NoTimeDate, user_count and usedays are 1, all three assess values are 0 and the
			// use time is hour 8, minute 0. isNew lets the page tell creating apart from editing.
			if (ds.getRowCount()==0){
				
				isNew=true;
				ds.insertRow(0);
				
				ds.setValue(0, "id", "");
				 
				Date d = new Date(); 
				ds.setValue(0, "userid", UserID);  
				
				ds.setValue(0, "user_name", user.getShowName()+"["+user.getName()+"]"  );
				
				ds.setValue(0, "rq",d);  
				
				ds.setValue(0, "use_rq",FF.NoTimeDate(d)    );
				
				ds.setValue(0, "user_count", Double.valueOf(1)   );
				
				ds.setValue(0, "assess1", Double.valueOf(0)   );
				ds.setValue(0, "assess2", Double.valueOf(0)   );
				ds.setValue(0, "assess3", Double.valueOf(0)   );
				
				ds.setValue(0, "usedays", Double.valueOf(1)   );
				 
				ds.setValue(0, "use_sd",   Double.valueOf(1)   );

				ds.setValue(0, "use_hour", Double.valueOf(8)   );
				ds.setValue(0, "use_minute", Double.valueOf(0)   );
				
				ds.setValue(0, "no",CarApplyManage2.newNo(con)   );
			}
			 
			// s_rq shows both date and time, while s_use_rq shows only the date, which matches how
			// rq and use_rq are filled above.
			ds.setValue(0, "s_rq", SDF.format( ds.getDate(0,"rq") ) );   
			
			ds.setValue(0, "s_use_rq", FF.Get_yyyyMMdd_Date( ds.getValue(0,"use_rq") ) );   
			 
                
                 
			    Info = (HashMap)ds.getSafeData().get(0);
			   
			    int  ownerid=ds.getInt(0, "userid");
			    
			    // Compares the stored requester with the logged-in user, so for a new row isMine
			    // is true because userid was just set from UserID.
			    isMine= (ownerid==UserID);
			    
			    //判断是否可以审核
			    canAssess1 =User.SomeoneIsMasterOfOtherOne(con, UserID,  ownerid);
			    // The configured list is padded with spaces and searched for " name ", so a list
			    // "ab cd" matches user cd but not user c. Names in the list are therefore expected
			    // to be separated by spaces.
			    String s=" "+System_BaseInfo.getInstance(req).CarAssessUserNameList+" ";
			    canAssess2 =s.indexOf(" "+user.getName()+" ")>=0;
			    
			    s=" "+System_BaseInfo.getInstance(req).CarCost2UserNameList+" ";
			    canAssess3 =s.indexOf( " "+user.getName()+" ")>=0;
			    
			    
			    
			   
			    StringBuffer sbCar         =new StringBuffer();
			    StringBuffer sbDriver      =new StringBuffer();
			    StringBuffer sbCar2         =new StringBuffer();
			    StringBuffer sbDriver2   =new StringBuffer();
			    
			    // The saved carno and driver strings are passed in so that matching checkboxes
			    // come out checked, and ownerid, not the viewer, decides which car group is shown
			    // first.
			    getCarHTML(con, user.getUnit(), 
                        ds.getString(0, "carno"), 
                        ds.getString(0, "driver"),
                        ownerid,
                        sbCar,
            			 sbDriver,
            			 sbCar2,
            			 sbDriver2);
			    
			    carHTML          =sbCar.toString();
				driverHTML           =sbDriver.toString();
				carHTML2             =sbCar2.toString();
				driverHTML2          =sbDriver2.toString();
			  
		} 
		catch (Exception e) {
			
			FF.log(e.getMessage() );
			
			
		}
		finally{dbf.ReleaseConnection(con);}
	}
	 
	
/**
 * Fills four buffers. sbCar and sbDriver get checkboxes for the owner's group cars or already
 * chosen cars. sbCar2 and sbDriver2 get select options for the unit's other available cars and
 * their drivers. Drivers not tied to any listed car are then added to both driver widgets.
 */
public static void getCarHTML(Connection con,int unit,String selectedCars,String selectedDriverss,int userid ,
 		
		StringBuffer sbCar         ,
						 StringBuffer sbDriver      ,
						 StringBuffer sbCar2         ,
						 StringBuffer sbDriver2  ){
		
	
	// Looks up the group of the application's owner, which narrows the first car listing.
	int groupid=FF.GetIntFromSQL(con, "select groupid from news_user where id="+userid);
		
		ArrayList carList=new ArrayList();
		ArrayList driverList=new ArrayList();
				
		// Splits the saved cars on whitespace and builds a quoted IN list ending in an empty
		// literal. For example, "A1 B2" gives ('A1','B2',''), and an empty string gives ('',''),
		// so the list is never empty.
		String carNos[]=selectedCars.split("\\s", 1000);
	      StringBuffer sb = new StringBuffer (1024);
	      for(  int i = 0;i<carNos.length;i++){
	    	    sb.append("'").append( carNos[i].trim().replace("'", "''") ).append( "',");
	      }
	      
	      sb.append("'')" );
	      sb.insert(0, "(");
	      String sCarNos=sb.toString();
		
		
			DataStore_2 ds = DataStoreFactory.newDataStore(con, 
					"select *  from oa_car   where  unit="+unit+
					" and  state='可用'   "+ 
					"order by displayorder asc ");
	        // The first retrieve is given a condition on the owner's group or the already chosen
	        // cars. If that yields no rows, the plain query is retrieved again, so the checkboxes
	        // fall back to the unit's available cars.
	        ds.retrieve(  "groupid="+groupid+"  or no in "+ sCarNos );
	        
	        
	        if ( ds.getRowCount()==0 ) {
	        	 ds.retrieve();
	        }
	         
		
			//显示于选择框中 
			for (int i=0;i< ds.getRowCount();i++){
				String no = ds.getString(i, "no");
				String driver = ds.getString(i, "driver");
				
				carList.add(no);
				driverList.add(driver);
				
				String noShow = no;
				// The fetched display name replaces the raw driver name, and the raw name is kept
				// when the lookup returns an empty string.
				String driverShowname = FF.GetStringFromSQL(con, " select name ,showname  from oa_car_driver where name='"+driver+"'");
				if (driverShowname.equals(""))driverShowname=driver;
				
				 
				 
				 // A car is checked when its number occurs anywhere in the saved car string, and
				 // drivers are tested the same way against the saved driver string.
				 String  checked = selectedCars.indexOf(no)>=0 ? " checked " : "";
				 sbCar.append("<div style='float:left; width:100px;'><input type='checkbox' id='car' name='car'  value='"+no+"' "+checked+" >"+noShow+"</div>");
				 
				 checked = selectedDriverss.indexOf(driver)>=0 ? " checked " : "";
				  
				 sbDriver.append("<div style='float:left; width:100px;'><input type='checkbox' id='drivers'  name='drivers'  value='"+driver+"' "+checked+" >"+driverShowname+"</div>");
			}
			
			// Second pass over the unit's available cars with no group condition. Cars already
			// shown as checkboxes are skipped, so the dropdown offers only the rest, each with a
			// driver attribute for onCarNoChanged.
			ds.setSelect (
					"select *  from oa_car   where  unit="+unit+
                    " and  state='可用'   "+    
					"order by displayorder asc ");
			ds.retrieve();
			
			
			for (int i=0;i< ds.getRowCount();i++){
				String no = ds.getString(i, "no");
				String driver = ds.getString(i, "driver");
				if (carList.contains(no))  continue;
				
		        
				// Records the driver so the third pass does not list it again.
				driverList.add(driver);
				
				String noShow = no;
				String driverShowname = FF.GetStringFromSQL(con, " select name ,showname  from oa_car_driver where name='"+driver+"'");
				if (driverShowname.equals(""))driverShowname=driver;
				
				sbCar2.append("<option value='"+no+"'"+" "+" driver='"+driver+"'"+">"+noShow+"</option>" );
				sbDriver2.append("<option value='"+driver +"'"+">"+driverShowname+"</option>" );
			}
			 
			
			// Third pass over all drivers: drivers that are not linked to a listed car and have a
			// non-empty name are appended to both the checkbox list and the dropdown.
			ds.setSelect("select *  from oa_car_driver    order by displayorder asc ");
			ds.retrieve();
			
			
			for (int i=0;i< ds.getRowCount();i++){
				String driver = ds.getString(i, "name");
				ds.getString(i, "showname"); 
				if (driverList.contains(driver)  ||  driver.equals("")  ) {
					continue;
				}
					String driverShowname = FF.GetStringFromSQL(con, " select name ,showname  from oa_car_driver where name='"+driver+"'");
					if (driverShowname.equals(""))driverShowname=driver;
					sbDriver2.append("<option value='" +driver +"'>"+driverShowname+"</option>" );
					sbDriver.append("<div style='float:left; width:100px;'><input type='checkbox' id='drivers'  name='drivers'  value='"+driver+"'  >"+driverShowname+"</div>");
				 
				
			} 
			
			// The select wrappers are added only when other cars exist. Otherwise the driver
			// options are cleared as well, so no driver dropdown appears without a car dropdown,
			// while the driver checkboxes stay.
			if (sbCar2.length()>0){
				sbCar2.insert(0, "<div style='float:left; width:120px;'><select  id='car' name='car'  onchange='onCarNoChanged(this);'>" +
						"<option value=''>选择其它车辆</option>");
				sbCar2.append("</select></div>" );
			    sbDriver2.insert(0, "<div style='float:left; width:120px;'><select  id='drivers' name='drivers'><option value=''>选择其它司机</option>");
				sbDriver2.append("</select></div>" );
			}else{
				
				
				sbDriver2.delete(0, sbDriver2.length());
			}
			
	}
	


/**
* nbsp  n非负数 
 
*/
public static String nbsp(int n){
  
  // Returns n copies of the non-breaking space entity, and zero or a negative n gives an empty
  // string.
  StringBuffer sb = new StringBuffer();
  for (int i=0;i<n;i++){
    
    sb.append("&nbsp;");
  }
  return sb.toString();
  
  
}
	 


}
