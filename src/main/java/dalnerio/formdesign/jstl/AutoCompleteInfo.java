/*
 * Loads the settings of one autocomplete entry of a form template for an editing page. The
 * constructor picks the entry id from the request and builds data-source select HTML. It then
 * builds a worksheet select from the template's ui.xml, finds the autocomplete element with that
 * id in autocomplete.xml, and copies its attributes into the public fields. Each early return, and
 * any logged exception, leaves the remaining fields at their empty defaults. The connection is
 * released in every case. getWorkSheetHTML is static and is also used by CodeHelpInfo.
 */
package dalnerio.formdesign.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.home.DSNList;
import dalnerio.util.FF;

public class AutoCompleteInfo {
	private User user;
	private HttpServletRequest request;
public String templateid ="" ;
public String ttype ="" ;
public String id =""; 
public String cellalias="";
public String comment=""; 
public String worksheet="";
public String workSheetHTML="";
public String dsn="";
public String datacol=""; 
public String showcol=""; 
public String sql="";
public String dsnHTML="";
public String bz="";
public AutoCompleteInfo (HttpServletRequest req ,  String ttype_,String templateid_ ){
	this.request=req;
	this.user=User.getUserFromRequest(request);
	this.templateid=templateid_;
	ttype=ttype_;
	// A new GUID is used both when id2 is absent and when it is present but empty, so an entry
	// being created gets a fresh id.
	this.id=FF.GetStringFromRequest(request, "id2", DataStoreFactory.newGUID());
	if(this.id.equals(""))this.id=DataStoreFactory.newGUID();
	DBF dbf=DBF.getInstance();
	Connection con=null;
	try{
	con=dbf.getConnection();
	// Built before any template file is read, so the data-source select is available even when a
	// later step returns early.
	dsnHTML=DSNList.DSNHTML(con, "dsn");
	String path=LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, ttype);
	this.workSheetHTML=getWorkSheetHTML(path);
	// An empty result means ui.xml had no root element, so nothing further is loaded.
	if(this.workSheetHTML.equals(""))return;
	byte[] ui=FF.readBytesFromFile(path+"/autocomplete.xml");
	if(ui.length==0)return;
	KXML xml=KXML.newInstance(ui);
	Document document = new Document();
	document.parse(xml);
	Element root=document.getRootElement();
	if(root==null)return;
	Element acs[]=root.getElements("autocomplete");
	Element thisAc=null;
	// The first element whose id attribute matches wins; any later duplicates are ignored.
	for(int ai=0;ai<acs.length;ai++){
		Element ac=acs[ai];
		String aid=ac.getAttributeValue("id", "");
		if(aid.equals(this.id)){
			thisAc=ac;
			break;
		}
	}
	if(thisAc==null)return;
	this.cellalias=thisAc.getAttributeValue("cellalias", "");
	this.bz=thisAc.getAttributeValue("comment", "");
	this.worksheet=thisAc.getAttributeValue("worksheet", "");
	// A missing connection attribute falls back to "default".
	this.dsn=thisAc.getAttributeValue("connection", "default");
	this.datacol=thisAc.getAttributeValue("data", "");
	this.showcol=thisAc.getAttributeValue("show", "");
	// The SQL is the element's text body, not an attribute.
	this.sql=thisAc.getText();
	}catch(Exception e){
		FF.log(e);
	}finally{
		dbf.ReleaseConnection(con);
	}
	
			
}
/**
 * Turns each worksheet element of ui.xml into an option whose value is its guid and whose label is
 * its name. It returns "" only when there is no root element; a template with no worksheets yields
 * an empty select.
 */
public static String getWorkSheetHTML(String path) throws Exception{
	byte[] ui=FF.readBytesFromFile(path+"/ui.xml");
	KXML xml=KXML.newInstance(ui);
	Document document = new Document();
	document.parse(xml);
	Element root=document.getRootElement();
	if(root==null)return "";
	Element sheets[]=root.getElements("worksheet");
	StringBuffer sb=new StringBuffer(1024);
	sb.append("<span class='selectspan' ><select class='flatselect'  id='worksheet'   name='worksheet'    style='font-size:12px' >");
	for(int si=0;si<sheets.length;si++){
		Element sheet=sheets[si];
		String guid=sheet.getAttributeValue("guid", "");
		String name=sheet.getAttributeValue("name", "");
		sb.append("<option value='"+guid+"'    > "+ name    + "</option>");
		
	}
	sb.append("</select></span>");
	return sb.toString();			
}
}
