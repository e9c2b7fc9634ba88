/*
 * Loads the settings of one column of a table-type data source from the template's db.xml. The
 * short constructor takes the data source and column names from the "dsn" and "col" request
 * parameters. The long constructor finds the datasource with that name and scans the column
 * elements under its table child. Exceptions are swallowed, so values not yet read keep their
 * defaults.
 */
package dalnerio.formdesign.jstl;

import javax.servlet.http.HttpServletRequest;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class WorkBookDBTableColumn{
	
	private User user;
    private HttpServletRequest request;
	public String ttype;
	String templateid;
	public String name,label,description,synchro,type;
	/**
	 * These wrapper Booleans, and reserved, stay null when no matching column is found.
	 */
	public Boolean search,modifylog,checknull;
	public String defaultvalue;
	public int showwidth;
	public Boolean reserved;
	
	public WorkBookDBTableColumn(HttpServletRequest req,String ttype_,String templateid_){
		this(req,ttype_,templateid_,FF.GetStringFromRequest(req,"dsn",""),FF.GetStringFromRequest(req,"col",""));
	}
	
	public WorkBookDBTableColumn(HttpServletRequest req,String ttype_,String templateid_,String tablename,String col){
		this.request=req;
		this.user=User.getUserFromRequest(req);
		this.templateid=templateid_;
		this.ttype=ttype_;
		String dsn=tablename;
		name=col;
		try{
			String path=LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
			byte[] db=FF.readBytesFromFile(path+"/db.xml");
			KXML xml=KXML.newInstance(db);
			Document document=new Document();
			document.parse(xml);
			Element[] dsc=document.getRootElement().getElements("datasource");
			String firstTable="",masterTableName="";
			for(int di=0;di<dsc.length;di++){
				Element de=dsc[di];
				String dsname=de.getAttributeValue("name","");
				if (dsname.equals(dsn)){
					// Column lookup goes through the table child. A datasource without one fails
					// here, and the catch leaves every field unset.
					Element tableE=de.getElement("table");
					Element colEs[]=tableE.getElements("column");
					for(int ei=0;ei<colEs.length;ei++){
						Element e=colEs[ei];
						if (e.getAttributeValue("name","").equals(name)){
							label=e.getAttributeValue("label","");
							description=e.getAttributeValue("description","");
							type=e.getAttributeValue("type","");
							defaultvalue=e.getAttributeValue("defaultvalue","");
							// showwidth falls back to 0 when the attribute is absent.
							showwidth=e.getAttributeValue("showwidth",0);
							search=e.getAttributeValue("search",false);
							modifylog=e.getAttributeValue("modifylog",false);
							checknull=e.getAttributeValue("checknull",false);
							synchro=e.getAttributeValue("synchro","");
							reserved=e.getAttributeValue("reserved",false);
							// Columns named "id" and "gguid" are always marked reserved, whatever
							// the attribute says.
							if (name.equals("id") || name.equals("gguid")){
								reserved=true;
							}
							break;
						}
					}
				}
				
			}
		}catch(Exception e){}
	}
	
}
