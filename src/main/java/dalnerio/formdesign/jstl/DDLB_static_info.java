/*
 * Builds the option list for a static drop-down from an XML file whose folder and base name arrive
 * Base32-encoded in the request parameters "path" and "name". The constructor decodes both as
 * UTF-8, reads path/name.xml, keeps the root "comment" attribute in bz and turns each "item"
 * element into a map in DDLB, in document order. Any failure is logged. Afterwards a single empty
 * option is added if nothing was collected. DSNHTML is a separate static helper that renders the
 * rows of oa_dsn as a select element.
 */
package dalnerio.formdesign.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * 
 * 本类的功能
 * 下拉列表框的配置信息
 * 读取静态ddlb的xml配置，转换为页面上操作的 List 
 * 
 */
public class DDLB_static_info
{
	private User user ;
	private javax.servlet.http.HttpServletRequest request;
	
	/**
	 * Each entry is a HashMap with "data" (the option value) and "show" (the label). After
	 * construction it holds at least one entry.
	 */
	public ArrayList  DDLB=new ArrayList();
	public String name="";
	public String path="";
	public String bz="";
	public DDLB_static_info( javax.servlet.http.HttpServletRequest req )
	{
		request = req;
		user=User.getUserFromRequest(request);
	    DBF dbf=DBF.getInstance() ;
	    Connection con=null ;
	    try
	    { 
	    	this.path= new String(Base32Coder.decode(FF.GetStringFromRequest(request,"path","") ),"UTF-8");
	    	this.name= new String(Base32Coder.decode(FF.GetStringFromRequest(request,"name","") ),"UTF-8");
	    	con = dbf.getConnection();
	    	byte[] ui=FF.readBytesFromFile(path+"/"+name+".xml");
	    	
	    	// An empty file ends construction early. The finally block still releases the
	    	// connection and adds the empty option.
	    	if( ui.length==0 )
	    		return ;
	    	KXML xml=KXML.newInstance(ui);
	    	Document document = new Document();
	    	document.parse(xml);
	    	this.bz=document.getRootElement().getAttributeValue("comment","");
	    	Element[] dsc=document.getRootElement().getElements("item");
	    	for(int di=0 ;di<dsc.length;di++)
	    	{
	    		Element e =dsc[di];
	    		HashMap map=new HashMap();
	    		map.put("data", e.getAttributeValue("data",""));
	    		map.put("show", e.getAttributeValue("show",""));
	    		DDLB.add(map);
	    	}
	    }
	    catch( Exception e)
	    {
	       FF.log(e);
	    }
		finally
		{
			dbf.ReleaseConnection(con);
			// always leave at least one (empty) option for the page
			if( DDLB.size()==0 )
			{
				HashMap map=new HashMap();
	    		map.put("data", "");
	    		map.put("show", "");
	    		DDLB.add(map);
			}
		}

	}
	
	/**
	 * Emits a span-wrapped select whose id and name are tagName. It starts with a fixed option
	 * valued 'default', then adds one option per oa_dsn row in retrieval order, labelled "[ name ]
	 * bz". Rows whose name is empty are skipped. For example, name "crm" with bz "sales" gives
	 * value 'crm' and text "[ crm ] sales".
	 */
	public static String DSNHTML(Connection con,String tagName ) 
	{
  	  StringBuffer sb=new StringBuffer(1024) ;
  	  DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from oa_dsn   "  );
  	  ds.retrieve() ;
  	  sb.append("<span class='selectspan' ><select class='flatselect'  id='"+tagName+"'   name='"+tagName+"'    style='font-size:12px' >");
  	  sb.append("<option value='default'    >本数据库</option>");
  	  for ( int i=0;i<ds.getRowCount() ;i++)
  	  {
  		  String name=ds.getString(i,"name") ;
  		  String bz=ds.getString(i,"bz") ;
  		  if( !name.equals("") )
  		    sb.append("<option value='"+name+"'    >[ "+name+" ] "+bz+"</option>");
  	  }
  	  sb.append("</select></span>");
  	  return sb.toString();
	}
}
