/*
 * Loads a table-type data source from db.xml for editing and builds HTML option elements for
 * choosing a parent table. The constructor walks every datasource and skips the sql type. The one
 * whose name matches the "dsn" parameter fills the fields. Every other multi-row datasource that
 * has no parent of its own becomes an option in parentTableHTML. Exceptions are swallowed, and
 * parentTableHTML stays "" if a failure comes before the loop ends.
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

public class WorkBookDBTable{
	
	private User user;
    private HttpServletRequest request;
	public String templateid,ttype;
	public String name,comment,connection,rowcount;
	public Boolean isMaster;
	public Integer defaultrowcount;
	public String parent;
	public Integer exportrowcountonce;
	/**
	 * parentTableHTML holds option elements whose value is the table name and whose text is the
	 * name followed by its comment in brackets.
	 */
	public String parentTableHTML="",listshow;
	public String orderby;
	public boolean autoTrim;
	public ArrayList whereList=new ArrayList();

	public WorkBookDBTable(HttpServletRequest req,String ttype_,String templateid_){
		this.request=req;
		this.user=User.getUserFromRequest(req);
		this.templateid=templateid_;
		this.ttype=ttype_;
		name=FF.GetStringFromRequest(request,"dsn","");
		StringBuffer sb=new StringBuffer();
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
				String type=e.getAttributeValue("type","table");
				// A datasource with no type attribute counts as "table". Only the sql type is left
				// out, both from the match and from the parent options.
				if (type.equalsIgnoreCase("sql"))continue;
				
				String rc=e.getAttributeValue("rowcount","");
				String cm=e.getAttributeValue("comment","");
				String tn=e.getAttributeValue("name","");
				String pt=e.getAttributeValue("parent","");
				if (dsname.equals(name)){
					comment=cm;
					connection=e.getAttributeValue("connection","");
					rowcount=rc;
					// When the attributes are absent, defaultrowcount defaults to 0 and
					// exportrowcountonce defaults to 2000.
					defaultrowcount=new Integer(e.getAttributeValue("defaultrowcount",0));
					exportrowcountonce=new Integer(e.getAttributeValue("exportrowcountonce",2000));
					autoTrim=e.getAttributeValue("autotrim",true);
					listshow=e.getAttributeValue("listshow","");
					Element tableE=e.getElement("table");
					isMaster=tableE.getAttributeValue("master",false);
					orderby=tableE.getAttributeValue("orderby","");
					parent=pt;
					// A parent is kept only for multi-row tables. For example, any rowcount other
					// than "multi" with parent="orders" gives parent "".
					if (!rowcount.equals("multi"))parent="";
					Element where=e.getElement("whereDefine");
					if (where!=null){
						Element wheres[]=where.getElements("where");
						for(int i=0;i<wheres.length;i++){
							whereList.add(wheres[i].getText());
						}
					}
					for(int i=0;i<3;i++){
						whereList.add("");
					}
					// continue keeps the edited table out of its own list of parent choices.
					continue;
				}
				// Only multi-row, top-level datasources, that is those with an empty parent, are
				// offered as parents.
				if (rc.equals("multi")){
					if (pt.equals("")){
						String selected="";
						sb.append("<option value='").append(tn).append("' ").append(">")
							.append(tn).append(" [").append(cm).append("]</option>");
					}
				}
			}
			parentTableHTML=sb.toString();
		}catch(Exception e){}
	}

}
