/*
 * Loads the settings of one computed column from the template's db.xml. The data source is chosen
 * by name (the request "dsn" by default). Within it, the column is the first "computer" element
 * whose name equals the column (the request "col"). For table-type sources the computer elements
 * are read under the nested "table" element; otherwise they are read directly under the
 * datasource. A match fills label, expression, fillback and the three flags. Any failure, such as
 * an unreadable file, is silently ignored and leaves the fields unset.
 */
package dalnerio.formdesign.jstl;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class WorkBookDBComputer
{
	private User user ;
	private javax.servlet.http.HttpServletRequest request;
	String templateid;
	String ttype ;
	public String name ; 
	public String label;
	public String expression;
	public String fillback;
	/**
	 * This is a boxed Boolean, so it stays null when no computer element matches, while the two
	 * primitive flags stay false.
	 */
	public Boolean reserved;
	public boolean usedAsGroupCol ;
	public boolean usedAsAggregateCol ;
	public WorkBookDBComputer( javax.servlet.http.HttpServletRequest req ,String ttype_ ,String templateid_ )
	{
		this(req,ttype_,templateid_,FF.GetStringFromRequest(req,"dsn",""),FF.GetStringFromRequest(req,"col","")) ;
	}
	public WorkBookDBComputer( javax.servlet.http.HttpServletRequest req ,String ttype_ ,String templateid_ , String table , String col )
	{
		request=req ;
		user=User.getUserFromRequest(request) ;
		this.templateid=templateid_ ;
		this.ttype=ttype_;
        String dsn=table;
        name=col;
        
        try
        {
        	String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
	        byte[] db=FF.readBytesFromFile(path+"/db.xml");
			 KXML xml=KXML.newInstance(db);
			 Document document = new Document();
			 document.parse(xml);
			 Element[] dsc=document.getRootElement().getElements("datasource");
			 String firstTable="" ;
			 String masterTableName="" ;
			 for(int di=0 ;di<dsc.length;di++)
			 {
				 Element de=dsc[di];
				 String dsname=de.getAttributeValue("name", "");
				 // Every data source with this name is scanned, not just the first, because the
				 // break only leaves the inner loop. A later duplicate therefore overwrites values
				 // found earlier.
				 if( dsname.equals( dsn ))
				 {
					 String type=de.getAttributeValue("type","");
					 Element[] colEs=null;
					 if( type.equals("table") )
					 {
						 Element tableE=de.getElement("table");
						 colEs=tableE.getElements("computer");
					 }
					 else
						 colEs=de.getElements("computer");
					 for(int ei=0;ei<colEs.length;ei++)
					 {
						 Element e=colEs[ei];
						 if( !e.getAttributeValue("name", "").equals( name ) )
							 continue;
						 this.label =e.getAttributeValue("label", ""); 
						 this.expression=e.getAttributeValue("expression", "");
						 this.fillback=e.getAttributeValue("fillback", "");
						 this.reserved =e.getAttributeValue("reserved", false);
                         this.usedAsGroupCol=e.getAttributeValue("usedAsGroupCol", false);
                         this.usedAsAggregateCol=e.getAttributeValue("usedAsAggregateCol", false);
						 break; 
					 }
				 }
			 }
        }
        catch( Exception e)
        {
        	
        }
	}
}
