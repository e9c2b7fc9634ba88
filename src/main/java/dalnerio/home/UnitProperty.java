/*
 * Builds the property list for one unit, whose id comes from the request parameter "id" (default
 * 0), and records the unit's name. It reads the default items from data/unitproperty.xml under the
 * application root and inserts a row for each item name the unit lacks, with the item's value and
 * bz as defaults. It saves those rows and exposes all rows in PropertyList. Any exception is
 * swallowed, leaving PropertyList null.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class UnitProperty
{
	private User user;
	private HttpServletRequest request;
	public ArrayList PropertyList;
	public String UnitName="";	
	
	public UnitProperty(HttpServletRequest req)
	{
		request=req;
		user=User.getUserFromRequest(req);
		DBF dbf=DBF.getInstance();
		Connection con =null;
		try
		{ 
		  con=dbf.getConnection();
		  
		  int unitid=FF.GetIntFromRequest(req,"id",0);
		  
		  UnitName=System_BaseInfo.getUnitName(con,unitid);
		  
		  DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from oa_unit_property "+
		     "   order by name asc ");
		  // The unit filter is appended to the base select, so only this unit's properties load,
		  // sorted by name.
		  ds.retrieve("unit="+unitid);
		  
		  ds.setUpdateProperty("oa_unit_property","id","*","id");
		  
		  
		  String file=FF.GetAppRootRealPath(request)+"/data/"+"unitproperty.xml";
		  byte b[]=FF.readBytesFromFile(file);
		  KXML xml=KXML.newInstance(b);
		  Document document=new Document();
		  document.parse(xml);
		  Element scriptEs[]=document.getRootElement().getElements("item");
		  
		  for(int si=0;si<scriptEs.length;si++)
	      {
	       Element e=scriptEs[si];
	       String name=e.getAttributeValue("name",""); 
	       			
	       // Searches the current row count, which includes rows inserted earlier in this loop, so
	       // a name repeated in the XML is added only once.
	       int fr=ds.find(" name==\""+name+"\"",0,ds.getRowCount());
	       if(fr<0){
	    	   // Inserting at row 0 shifts existing rows down. The row index returned is used for
	    	   // the values that follow.
	    	   int row=ds.insertRow(0);
	    	   ds.setValue(row, "unit", unitid);
	    	   ds.setValue(row, "id", DataStoreFactory.newGUID());
	    	   ds.setValue(row, "name", name);
	    	   ds.setValue(row, "value", e.getAttributeValue("value",""));
	    	   ds.setValue(row, "bz", e.getAttributeValue("bz",""));
	       }
	  	  
         }
		  
		  // Saves the default rows added above. The result is not checked, and PropertyList is
		  // filled regardless.
		  ds.update(true);
		 
		  PropertyList=ds.getData();
		 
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
