/*
 * Loads the settings of one code-help entry of a form template. It follows the same steps as
 * AutoCompleteInfo: the id comes from request parameter id2 or a new GUID, the worksheet select is
 * built from ui.xml, and the matching codehelp element is looked up in codehelp.xml. Its
 * attributes then go into the public fields. Each copy child becomes a map in copyTo. Early
 * returns and logged exceptions leave the remaining fields at their defaults, and the connection
 * is released in finally.
 */
package dalnerio.formdesign.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class CodeHelpInfo {
	private User user;
	private HttpServletRequest request;
 	public String  worksheet  ="";
	public String workSheetHTML="";
 	public String templateid ="";
	public String ttype ="" ;
	public String id="";
	public String bz="";
	public String cellalias;
	 public String codeTable;
	 /**
	  * Both flags start as true and use true as the attribute default, so they turn off only when
	  * the XML says so.
	  */
	 public boolean autoInsertRow=true;
	 public boolean clearIfNoData=true;
	 public String filterClass="";
	 public String filterCode="";
	 /**
	  * Each entry is a HashMap with keys "from" and "tocol", in document order.
	  */
	 public ArrayList copyTo=new ArrayList();
	public CodeHelpInfo(HttpServletRequest req ,  String ttype_,String templateid_ ){
		this.request=req;
		this.user=User.getUserFromRequest(request);
		this.templateid=templateid_;
		ttype=ttype_;
		this.id=FF.GetStringFromRequest(request, "id2", DataStoreFactory.newGUID());
		// An empty id2 is replaced too, so a new entry always gets a fresh GUID.
		if(this.id.equals(""))this.id=DataStoreFactory.newGUID();
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
		con=dbf.getConnection(); 
		String path=LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, ttype);
		this.workSheetHTML=AutoCompleteInfo.getWorkSheetHTML(path);
		// An empty select means ui.xml had no root, so codehelp.xml is not read.
		if(this.workSheetHTML.equals(""))return;
		byte[] ui=FF.readBytesFromFile(path+"/codehelp.xml");
		if(ui.length==0)return;
		KXML xml=KXML.newInstance(ui);
		Document document = new Document();
		document.parse(xml);
		Element root=document.getRootElement();
		if(root==null)return;
		Element acs[]=root.getElements("codehelp");
		Element thisAc=null;
		// Only the first codehelp element with a matching id is used.
		for(int ai=0;ai<acs.length;ai++){
			Element ac=acs[ai];
			String aid=ac.getAttributeValue("id", "");
			if(aid.equals(this.id)){
				thisAc=ac;
				break;
			}
		}
		if(thisAc==null)return;
		this.worksheet=thisAc.getAttributeValue("worksheet", "");
		this.cellalias  =thisAc.getAttributeValue("cellalias", "");
		this.codeTable=thisAc.getAttributeValue("code", "");
		this.autoInsertRow=thisAc.getAttributeValue("autoinsertrow", true);
		this.clearIfNoData=thisAc.getAttributeValue("clearifnodata", true);
		this.bz=thisAc.getAttributeValue("comment", "");
		this.filterClass=thisAc.getAttributeValue("filterclass", "");
		this.filterCode=thisAc.getAttributeValue("filtercode", "");
		Element cts[]=thisAc.getElements("copy");
		for(int ci=0;ci<cts.length;ci++){
			Element ct =cts[ci];
			HashMap map=new HashMap();
			map.put("from", ct.getAttributeValue("from", ""));
			// The XML attribute is named "to" but is stored under the key "tocol".
			map.put("tocol", ct.getAttributeValue("to", ""));
			copyTo.add(map);
		}
		}catch(Exception e){
			FF.log(e);
		}finally{
			dbf.ReleaseConnection(con);
		}
		
				
	}
}
