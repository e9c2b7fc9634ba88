/*
 * Finds every spreadsheet cell in every unit's flow templates that uses a given dropdown, for a
 * reference listing. The constructor decodes the Base32 path and name from the request and walks
 * each unit in oa_unit. It scans each template directory under that unit's flow-form folder for an
 * editstyle.xml and records each matching cell as a map in data. Helper methods look up the
 * template's class path and link, the flow using it, and the spreadsheet-style cell name.
 */
package dalnerio.formdesign.jstl;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class DDLBRefinfo {
	private User user;
	private HttpServletRequest request;
 	public String name="";
 	public String path="";
 	/**
 	 * Each map has the keys unitname, templateinfo, flowname, sheetindex, dir and cellname.
 	 */
 	public ArrayList data=new ArrayList();
	public DDLBRefinfo(HttpServletRequest req){
		this.request=req;
		this.user=User.getUserFromRequest(request);
		 DBF dbf=DBF.getInstance();
			Connection con=null;
			try{
				this.path=new String(Base32Coder.decode(FF.GetStringFromRequest(request, "path", "")),"UTF-8");
				this.name=new String(Base32Coder.decode(FF.GetStringFromRequest(request, "name", "")),"UTF-8");
				con=dbf.getConnection();
				String flowRoot =LoadFlowFormConfig.getFlowFormRoot();
				DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from oa_unit");
				ds.retrieve();
				for(int i=0;i<ds.getRowCount();i++){
					int unit=ds.getInt(i, "id");
					String unitName=ds.getString(i, "name");
					String flowUnitPath=flowRoot+"/"+unit;
					File flowDir=new File(flowUnitPath);
					String Dirs[]=null;
					if(flowDir.exists()){
						Dirs=flowDir.list();
						// Each subdirectory name is treated as a template id. A name that is not a
						// number makes new Integer throw inside the inner try, so that file's
						// remaining cells are skipped.
						for(int k=0;k<Dirs.length;k++){
							String fileName=flowUnitPath+"/"+Dirs[k]+"/editstyle.xml";
							byte[] b=FF.readBytesFromFile(fileName);
							if(b.length==0)continue;
							String str=new String(b);
							// A cheap text search rules out files that cannot reference this
							// dropdown before any XML parsing.
							if(str.indexOf("editstyle=\""+this.name+"\"")<0)continue;
							KXML xml=KXML.newInstance(b);
							try{
								Document document = new Document();
								document.parse(xml);
								Element sheetsE[]=document.getRootElement().getElements("worksheet");
								for(int si=0;si<sheetsE.length;si++){
									Element sheetE=sheetsE[si];
									int index=sheetE.getAttributeValue("index", 0);
									Element cellsE[]=sheetE.getElements("editstyle");
									for(int ei=0;ei<cellsE.length;ei++){
										Element cellE=cellsE[ei];
										String et=cellE.getAttributeValue("edittype", "");
										// A cell matches only when its edit type is ddlb and its
										// editstyle attribute equals the dropdown name exactly.
										if(et.equals("ddlb") && cellE.getAttributeValue("editstyle", "").equals(this.name)){
											HashMap map=new HashMap();
											map.put("unitname", unitName);
											// Each template lookup runs its own query per matching
											// cell, on the shared connection.
											map.put("templateinfo", getTemplateInfo(con,new Integer(Dirs[k])) );
											map.put("flowname", this.getTemplateFlowName(con,new Integer(Dirs[k])));
 											map.put("sheetindex", new Integer(index));
											// A path relative to the flow root, in the form
											// flowform/<unit>/<template>.
											map.put("dir", "flowform/"+unit+"/"+Dirs[k]);
											map.put("cellname", this.getCellName(cellE.getAttributeValue("row", 0),cellE.getAttributeValue("col", 0)));
											this.data.add(map);
										}
									}
									cellsE=null;
								}
								
								sheetsE=null;
							}catch(Exception e){}
							xml=null;
						}
					}
				}
			}catch(Exception e){
				FF.log(e);
			}finally{
				dbf.ReleaseConnection(con);
			}
	}
	String getTemplateInfo(Connection con,int templateid){
		
		// Returns the template's class path, a backslash, then a link to its configuration page.
		DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  *  from oa_workbook_template	 where id="+templateid);
		ds.retrieve();
		// Zero rows, or more than one, gives a notice that the template may no longer be in use.
		if(ds.getRowCount()!=1)return "ID为 "+templateid+" 模板可能已经不再使用";
		return WorkBookTemplateClassInfo.GetPath(ds.getInt(0, "class_id"), con)+"\\<a target='_blank' href='workbook_config_frame.jsp?id="+templateid+"'>"+ds.getString(0, "name")+"</a>";
		
	}
	String getTemplateFlowName(Connection con,int templateid){
		
		// Only flows with ttype 2 are considered. When several match, the first row's name is
		// returned.
		DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  name  from oa_flow	 where ttype=2 and template_id="+templateid);
		ds.retrieve();
		// A grey "not used" label is returned when no flow references the template.
		if(ds.getRowCount()==0)return " <font color='d0d0d0'>未被使用</font>";
		return ds.getString(0, "name");
	}
	String getCellName(int row,int col){
		// Rows are stored from 0, so row 0, col 2 gives "C1".
		return  getColumnName(col)+ String.valueOf(row+1);
	}
    //列序号(从0开始)转为列名，如 0->A、26->AA
    public String  getColumnName(int col) {  
    	
    	if(col<0)return "";
    	col++;
    	String s="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	// Example: col 27 becomes 28, so a = 27/26 = 1 and b = 28 − 26 = 2, giving "A" + "B" =
    	// "AB".
    	int a=(int)Math.floor((col-1)/26);
     	String ret="";
    	int b=col-a*26;
    	if (col>26){
    	    ret=s.substring(a-1, a)+s.substring(b-1, b);
    	}else
    		ret=s.substring(col-1, col);
    	 
    	return ret;
    }		
}
