/*
 * Looks up one column of an SQL-type data source in the template's db.xml and exposes its label
 * and its group and aggregate flags. The short constructor takes the data source and column names
 * from the "dsn" and "col" request parameters and passes them to the long one. The long
 * constructor parses db.xml and scans the column elements that sit directly under the matching
 * datasource. Errors are swallowed, which leaves label null and both flags false.
 */
package dalnerio.formdesign.jstl;

import javax.servlet.http.HttpServletRequest;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class WorkBookDBSQLColumn{
	
	private User user;
    private HttpServletRequest request;
	String templateid,ttype;
	public String name,label;
	public boolean usedAsGroupCol,usedAsAggregateCol;

	public WorkBookDBSQLColumn(HttpServletRequest req,String ttype_,String templateid_){
		this(req,ttype_,templateid_,FF.GetStringFromRequest(req,"dsn",""),FF.GetStringFromRequest(req,"col",""));
	}

	/**
	 * The table argument is compared with the datasource name attribute, not with a table element.
	 */
	public WorkBookDBSQLColumn(HttpServletRequest req,String ttype_,String templateid_,String table,String col){
		this.request=req;
		this.user=User.getUserFromRequest(req);
		this.templateid=templateid_;
		this.ttype=ttype_;
		String dsn=table;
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
					// Here columns are read directly under the datasource element, not under a
					// table child as the table-type classes do.
					Element colEs[]=de.getElements("column");
					for(int ei=0;ei<colEs.length;ei++){
						Element e=colEs[ei];
						if (e.getAttributeValue("name","").equals(name)){
							label=e.getAttributeValue("label","");
							usedAsGroupCol=e.getAttributeValue("usedAsGroupCol",false);
							usedAsAggregateCol=e.getAttributeValue("usedAsAggregateCol",false);
							// The break stops at the first column with that name. The outer loop
							// goes on, so a later datasource with the same name can overwrite the
							// values.
							break;
						}
					}
				}
				
			}
		}catch(Exception e){}
	}
}
