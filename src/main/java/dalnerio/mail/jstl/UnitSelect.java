/*
 * For a user who belongs to more than one unit, builds dTree add calls that offer a switch to each
 * unit other than the current one. Each call links to ChangeUnit(id, name), with the name looked
 * up in oa_unit. UnitCount records how many units the user belongs to, and with one unit or none
 * dataScript stays "".
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class UnitSelect
{
	private User user;
	private HttpServletRequest request;
	public String dataScript = "";
	public int UnitCount ;

	public UnitSelect(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			
			int [] units=User.getAllUnitBelongTo(con,user.getId());
			this.UnitCount= units.length;
			int currentUnit=user.getUnit();
			if(units.length>1)
			{
				String sql = "select    name ,   id  from  oa_unit  ";
				DataStore_2 ds = DataStoreFactory.newDataStore(   con,sql);
				ds.retrieve();
				StringBuffer sb = new StringBuffer(1024); 
				for(int i=0;i<units.length;i++)
				{
					if(units[i]!=currentUnit)
					{
						// The unit's row is found by scanning rows 0..999 of the oa_unit result
						// for a matching id, and that row supplies both the label and the
						// ChangeUnit argument.
						int fr=ds.find(" id=="+units[i], 0, 999);
						sb.append(" d.add('selectunit"+units[i]+"','currentunit','切换到："+ds.getString(fr,"name")+"',\"javascript:ChangeUnit("+units[i]+",'"+ds.getString(fr,"name")+"')\",'','','image/refresh811.gif');\n");
					}
				}
				dataScript = sb.toString();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
	
}
