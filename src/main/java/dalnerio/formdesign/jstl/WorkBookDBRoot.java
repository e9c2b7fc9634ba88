/*
 * Collects what the workbook query page needs for one template: its name, its master table, option
 * tags for the template's single-row table data sources in HTML, and the smart-query text and tip.
 * db.xml and query.xml are each parsed inside their own try block. Because of this, a db.xml that
 * fails to parse leaves HTML empty but still lets query.xml be read. An error outside those blocks
 * ends construction early, and the connection is released in every case.
 */
package dalnerio.formdesign.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class WorkBookDBRoot
{
	private User user;
	private javax.servlet.http.HttpServletRequest request;
	public String Name;
	public String masterTable;
	public String ID;
	public String TYPE;
	public String HTML="" ;
	public String smartQuery="" ;
	public String smartQueryTip="请输入单据号，或制单日期（请遵循 yyyy.mm.dd格式，例如2006.01.01）" ;

	
	public WorkBookDBRoot( javax.servlet.http.HttpServletRequest req, String ttype , String id )
	{
		request = req;
		user = User.getUserFromRequest(request);
		this.TYPE = ttype;
		this.ID = id;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			this.Name = LoadFlowFormConfig.getWorkBookTemplateName(con, ID,
					ttype);
			this.masterTable = FlowUtil.getTemplateMasteTable(request, ID, TYPE,
					user.getUnit());
			String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),ID ,TYPE);
			byte[] db=FF.readBytesFromFile(path+"/db.xml");
			ArrayList dblist=new ArrayList() ;
			ArrayList namelist=new ArrayList() ;
			if(db!=null&&db.length>0)
			{
			  try
			  {
				 KXML xml=KXML.newInstance(db);
				 Document document = new Document();
				 document.parse(xml);
				 Element[] dsc=document.getRootElement().getElements("datasource");
				 String firstTable="" ;
				 String masterTableName="" ;
				 for(int di=0 ;di<dsc.length;di++)
				 {
					 Element e=dsc[di];
					 String comment=e.getAttributeValue("comment","") ;
					 String type=e.getAttributeValue("type","table");
				     if( type.equalsIgnoreCase("sql") )
				      continue ;
				     if( !type.equalsIgnoreCase("table"))
				    	 continue ;
				     // Multi-row sources are skipped, so only single-row tables appear; single-row
				     // is the default when rowcount is absent. Types other than table, including
				     // sql, are skipped above.
				     boolean isMultiRow=e.getAttributeValue("rowcount","single").equals("multi");
				     if( isMultiRow)
					    	continue ;
				     Element tableE=e.getElement("table");
				     
				     String cons=e.getAttributeValue("connection","default");
				     String tablename=tableE.getAttributeValue("name", "") ;
				     // The first single-row table on the default connection is remembered as the
				     // fallback selection.
				     if(  cons.equals("default") && firstTable.equals("") && !isMultiRow )
				     {
				    	 firstTable=tablename ;
				     }
				     // If several tables are marked master, the last one wins.
				     if( tableE.getAttributeValue("master" , false) )
				     {
				    	 masterTableName=tablename ;
				     }
				     dblist.add(tablename) ;
				     namelist.add(comment) ;
				 }
				 // For example, take table A on connection "other" and table B on "default", with
				 // neither marked master. firstTable is then B, so B's option gets the selected
				 // flag.
				 if( masterTableName.equals("") )
					 masterTableName=firstTable ;
				 StringBuffer sb=new StringBuffer(1024);
				 for(int i=0 ;i<dblist.size();i++)
				 {
					 String selected="" ;
					 if( dblist.get(i).equals(masterTableName))
						 selected=" selected " ;
					 // The option text joins the table name and the datasource comment, e.g.
					 // "orders [Orders]".
					 sb.append("<option value='"+dblist.get(i)+"' "+selected+">"+dblist.get(i)+" ["+namelist.get(i)+"]</option>");
				 }
				 HTML=sb.toString();
			  }
			  catch(Exception e)
			  {
				  FF.log(e.getMessage());
			  }
			}
			db=null;
			db=FF.readBytesFromFile(path+"/query.xml");
			if(db!=null&&db.length>0)
			{
			  try
			  {
				 KXML xml=KXML.newInstance(db);
				 Document document = new Document();
				 document.parse(xml);
				 // The smartquery element's text replaces smartQuery. Its tip attribute replaces
				 // the default hint only when it is non-empty.
				 Element smart=document.getRootElement().getElement("smartquery");
				 if( smart!=null)
				 {
					  String t=smart.getAttributeValue("tip","");
					  if( !t.equals(""))
						 this.smartQueryTip=t ;
					 this.smartQuery=smart.getText();  
				 }
			  }
			  catch(Exception e){}
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

}
