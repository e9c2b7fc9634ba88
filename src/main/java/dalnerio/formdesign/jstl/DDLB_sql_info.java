/*
 * Loads an SQL-type dropdown definition for editing. The constructor decodes the Base32 path and
 * name from the request and builds the data-source select. It then checks that the target file
 * sits inside one of the three dropdown folders, and only after that reads the root's comment and
 * needcache attributes and the sql child's text and attributes. Any failed check or missing
 * element returns early with the remaining fields empty, exceptions are logged, and the connection
 * is released in finally.
 */
package dalnerio.formdesign.jstl;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.util.Base32Coder;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.home.DSNList;
import dalnerio.util.FF;

public class DDLB_sql_info {
	private User user;
	private HttpServletRequest request;
 	public ArrayList DDLB=new ArrayList();
 	public boolean isSuperAdmin=false;
 	public String name="";
 	public String path="";
 	public String bz="";
 	public String dsn="";
 	public String sql="";
 	public String datacol=""; 
 	public String showcol=""; 
 	public String filterby=""; 
 	/**
 	 * Stays a string; it defaults to "false" when the attribute is absent.
 	 */
 	public String needcache=""; //是否需要缓存
 	public String dsnHTML=""; 
	public DDLB_sql_info(HttpServletRequest req){
		this.request=req;
		this.user=User.getUserFromRequest(request);
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			this.path=new String(Base32Coder.decode(FF.GetStringFromRequest(request, "path", "")),"UTF-8");
			this.name=new String(Base32Coder.decode(FF.GetStringFromRequest(request, "name", "")),"UTF-8");
			con=dbf.getConnection();
			dsnHTML=DSNList.DSNHTML(con, "dsn"); 
			// The folder check runs on the decoded path and name before the file is read, so a
			// file outside the dropdown folders leaves every field but dsnHTML empty.
			if(!isInDDLBFolder(new File(path+"/"+name+".xml")))return;
			byte[] ui=FF.readBytesFromFile(path+"/"+name+".xml");
			if(ui.length==0)return;
			KXML xml=KXML.newInstance(ui);
			Document document = new Document();

			document.parse(xml);
			this.bz=document.getRootElement().getAttributeValue("comment", "");
			this.needcache=document.getRootElement().getAttributeValue("needcache", "false");
			Element sqlE=document.getRootElement().getElement("sql");
			// A static dropdown has no sql element, so only bz and needcache are filled.
			if(sqlE==null)return;
			this.sql=sqlE.getText().trim();
			this.datacol=sqlE.getAttributeValue("data", "");
			this.showcol=sqlE.getAttributeValue("show", "");
			this.datacol=sqlE.getAttributeValue("data", "");
			this.filterby=sqlE.getAttributeValue("filterby", "");
			// A missing datasource attribute falls back to "default".
			this.dsn=sqlE.getAttributeValue("datasource", "default");
					}catch(Exception e){
				FF.log(e);
			}finally{
				dbf.ReleaseConnection(con);
				
			}
		
	}
	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test. A
	 * path that resolves outside all three folders returns false.
	 */
	private boolean isInDDLBFolder(File file) throws Exception{
		String p=file.getCanonicalPath();
		String bases[]={LoadFlowFormConfig.getDDLBsystemLevelPath(request),
				LoadFlowFormConfig.getDDLBappLevelPath(request),
				LoadFlowFormConfig.getDDLBunitLevelPath(request,user.getUnit())};
		for(int i=0;i<bases.length;i++){
			// A level whose folder path is null is skipped rather than compared.
			if(bases[i]==null)continue;
			String b=new File(bases[i]).getCanonicalPath();
			// The trailing separator keeps a sibling folder from matching: a base ending in /ddlb
			// must not accept /ddlb2/x.xml.
			if(!b.endsWith(File.separator))b=b+File.separator;
			if(p.startsWith(b))return true;
		}
		return false;
	}
  
}
