/*
 * Loads the settings of one SQL-type data source from the template's db.xml into public fields for
 * a page to read. The constructor finds the template directory from the user's unit, the template
 * id and the template type, and parses db.xml. It then copies the attributes of the datasource
 * whose name matches the request's "dsn" parameter. Any exception is swallowed, so fields the loop
 * never reached keep their defaults: null strings, a null autoRetrieve, a false autoTrim and an
 * empty whereList.
 */
package dalnerio.formdesign.jstl;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class WorkBookDBSQL{
	
	private User user;
    private HttpServletRequest request;
	String templateid,ttype;
	public String name,comment,connection,rowcount,define,summary;
	public Boolean autoRetrieve;
	public String pk,table;
	public boolean autoTrim;
	public ArrayList whereList=new ArrayList();

	public WorkBookDBSQL(HttpServletRequest req,String ttype_,String templateid_){
		this.request=req;
		this.user=User.getUserFromRequest(req);
		this.templateid=templateid_;
		this.ttype=ttype_;
		// The "dsn" request parameter, or "" when it is absent, is the key compared with each
		// datasource's name attribute.
		name=FF.GetStringFromRequest(request,"dsn","");
		try{
			String path=LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
			byte[] db=FF.readBytesFromFile(path+"/db.xml");
			KXML xml=KXML.newInstance(db);
			Document document=new Document();
			document.parse(xml);
			Element[] dsc=document.getRootElement().getElements("datasource");
			String firstTable="",masterTableName="";
			for(int di=0;di<dsc.length;di++){
				Element e=dsc[di];
				String dsname=e.getAttributeValue("name","");
				if (dsname.equals(name)){
					comment=e.getAttributeValue("comment","");
					summary=e.getAttributeValue("summary","");
					connection=e.getAttributeValue("connection","");
					rowcount=e.getAttributeValue("rowcount","");
					pk=e.getAttributeValue("primarykey","");
					table=e.getAttributeValue("table","");
					// When an attribute is absent the boolean default applies: autotrim falls back
					// to true and autoretrieve to false.
					autoTrim=e.getAttributeValue("autotrim",true);
					autoRetrieve=e.getAttributeValue("autoretrieve",false);
					// If the matching datasource has no sql child, getText fails and the catch
					// below ends loading, so whereList stays empty.
					Element sqle=e.getElement("sql");
					define=sqle.getText();
					Element where=e.getElement("whereDefine");
					if (where!=null){
						Element wheres[]=where.getElements("where");
						for(int i=0;i<wheres.length;i++){
							whereList.add(wheres[i].getText());
						}
					}
					// Three blank entries follow the defined clauses. For example, two where
					// elements give a list of five, with the last three set to "".
					for(int i=0;i<3;i++){
						whereList.add("");
					}
				}
			}
		}catch(Exception e){}
	}

}
