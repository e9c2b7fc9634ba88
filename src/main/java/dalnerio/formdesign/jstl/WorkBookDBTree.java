/*
 * Generates JavaScript that builds a dTree navigation tree of a template's data sources, each with
 * its columns and computed columns. The constructor looks up the master table name and the
 * template path, reads db.xml and hands the bytes to BuildTreeHTML, which sets TreeHTML. Every
 * node links to a JSP page opened in mainFrame, with ttype, type, id, dsn and, for columns, col as
 * query parameters. If the constructor fails, TreeHTML stays null. A parse failure inside
 * BuildTreeHTML keeps the nodes emitted so far and still ends with document.write.
 */
package dalnerio.formdesign.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class WorkBookDBTree{
	
	private User user;
    private HttpServletRequest request;
	public String TreeHTML;
	String templateid,ttype,masterTable;
	int root=0;
    
	public WorkBookDBTree(HttpServletRequest req,String ttype_,String id){
		this.request=req;
		this.user=User.getUserFromRequest(req);
		this.ttype=ttype_;
		this.templateid=id;
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			// masterTable is used only to add a master-table marker to the matching datasource
			// node.
			masterTable=FlowUtil.getTemplateMasteTable(request,templateid,ttype,user.getUnit());
			String path=LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
			byte[] db=FF.readBytesFromFile(path+"/db.xml");
			TreeHTML=BuildTreeHTML(db);
		}catch(Exception e){
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
    
	private String BuildTreeHTML(byte[] db){
        StringBuffer html=new StringBuffer(1024);
        // The script variable is named from the template id's hashCode, but form templates use the
        // id converted to an int. For example, form id "12" gives template_12.
        int n=templateid.hashCode();
		if (ttype.equals("form")){
			n=FF.String2Int(templateid);
		}
        html.append("var template_"+n+" = new dTree(' template_"+n+"','tree/');\n");
        html.append("var d=template_"+n+";\n");
		// The root node has the id 'root' and parent -1. Every datasource node hangs from it.
		html.append("d.add('root'"+",-1,'数据库维护','workbook_db_root.jsp?ttype="+ttype+"&id="+ templateid+"','','mainFrame' );\n");
		// A null or empty db array gives a script with only the root node and the closing
		// document.write.
		if (db!=null && db.length>0){
			try{ 
				KXML xml=KXML.newInstance(db);
				Document document=new Document();
				document.parse(xml);
	            Element[] dsc=document.getRootElement().getElements("datasource");
				String firstTable="",masterTableName="";
				for(int di=0;di< dsc.length;di++){
					Element e=dsc[di];
					String dsname=e.getAttributeValue("name","");
					String type=e.getAttributeValue("type","table");
					String parent=e.getAttributeValue("parent","");
					// A non-empty parent attribute is shown in red next to the datasource name.
					if (!parent.equals("")){
						parent="<font color=red>[上级:"+parent+"]</font>";
					}
					String comment=e.getAttributeValue("comment","");
					if (dsname.equals(masterTable)){
						comment+="&nbsp;<font color=#ff8548>(主表)</font>";
					}
					// Node ids are "dsn_" plus the name, with columns as dsn_X_col_Y and computed
					// columns as dsn_X_computer_Y. They stay unique as long as the names within
					// each level differ.
					String dsnNode="dsn_"+ dsname;
					// The page is chosen by type. For example, "table" gives workbook_db_table.jsp
					// and "sql" gives workbook_db_sql.jsp.
					String url="workbook_db_"+ type+".jsp";
					String img="image/table.gif";
					if (type.equals("sql")){
						img="image/run3.gif";
					}
					html.append("d.add('"+dsnNode+"','root"+
						"'"+","+"'"+dsname+parent+
						"&nbsp;"+"<font color=blue>"+comment+"</font>"+"'"+","
									+"'"+url+"?ttype="+ttype+
									"&type="+ type+
									"&id="+ templateid+
									"&dsn="+ dsname+
									"','','mainFrame' ,"+"'"+img+"','"+img+"'"+" )     ;\n");
					// Both arrays start empty, so a datasource of any other type gets no child
					// nodes.
					Element[] colEs=new Element[0];
					Element[] computerEs=new Element[0];
					// Table sources keep their columns under a table child, while SQL sources keep
					// them directly under the datasource.
					if (type.equalsIgnoreCase("table")){
						Element tableE=e.getElement("table");
						colEs=tableE.getElements("column");
						computerEs=tableE.getElements("computer");
					}
					if (type.equalsIgnoreCase("sql")){
						colEs=e.getElements("column");
						computerEs=e.getElements("computer");
					}
					img="image/morepage.gif";
					for(int i=0;i<colEs.length;i++){
						String colName=colEs[i].getAttributeValue("name","");
						String colLabel=colEs[i].getAttributeValue("label","");
						if (colLabel.length()>0){
							colLabel="&nbsp;"+"<font color=blue>"+colLabel+"</font>";
						}
						String colNode=dsnNode+"_col_"+ colName;
						// Column pages follow the type as well, for example
						// workbook_db_table_column.jsp.
						String colURL="workbook_db_"+ type+"_column.jsp";
						html.append("d.add('"+colNode+"','"+dsnNode+
							"'"+","+"'"+colName+colLabel+"','"+colURL+"?ttype="+ttype+
								"&type="+ type+
								"&id="+ templateid+
								"&dsn="+ dsname+
								"&col="+colName+
								"','','mainFrame' ,"+"'"+img+"','"+img+"'"+" )     ;\n");
					}
					img="image/sum.gif";
					for(int i=0;i<computerEs.length;i++){
						String colName=computerEs[i].getAttributeValue("name","");
						String colLabel=computerEs[i].getAttributeValue("label","");
						if (colLabel.length()>0){
							colLabel="&nbsp;"+"<font color=blue>"+colLabel+"</font>";
						}
						String colNode=dsnNode+"_computer_"+ colName;
						// All computed columns use the same page, whatever the datasource type.
						String colURL="workbook_db_computer.jsp";
						html.append("d.add('"+colNode+"','"+dsnNode+
							"'"+","+"'"+colName+colLabel+"','"+colURL+"?ttype="+ttype+
								"&type="+ type+
								"&id="+ templateid+
								"&dsn="+ dsname+
								"&col="+colName+
								"','','mainFrame' ,"+"'"+img+"','"+img+"'"+" )     ;\n");
					}
				}
			}catch(Exception e){}
		}
		// The closing document.write is appended even after a parse failure, so the partial tree
		// still renders.
		html.append("document.write(d);\n");
		return html.toString();
    }
    
	
}
