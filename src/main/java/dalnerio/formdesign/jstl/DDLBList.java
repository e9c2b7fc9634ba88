/*
 * Collects every dropdown (DDLB) definition visible to the current user, from three folders in a
 * fixed order: system level, application level, then the user's unit level. Within each level,
 * names are sorted by ChineseComparator through a TreeMap. Each name becomes a map holding the raw
 * and Base32-encoded name and path, its type from getDDLBType, a level code and a display tip. If
 * any step throws, the list keeps the entries added so far.
 */
package dalnerio.formdesign.jstl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.util.Base32Coder;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.ChineseComparator;
import dalnerio.util.FF;

public class DDLBList {
	private User user;
	private HttpServletRequest request;
 	public ArrayList DDLB=new ArrayList();
 	/**
 	 * Set from the user's canManageUnit permission.
 	 */
 	public boolean isSuperAdmin=false;
 	/**
 	 * Base32 of the UTF-8 folder path; same for unitLevelPath.
 	 */
 	public String appLevelPath;
 	public String unitLevelPath;
	public DDLBList(HttpServletRequest req){
		this.request=req;
		this.user=User.getUserFromRequest(request);
		isSuperAdmin= user.canManageUnit();
		try{
			TreeMap ddlbNames=new TreeMap(new ChineseComparator());
			
			String path=LoadFlowFormConfig.getDDLBsystemLevelPath(request);
			LoadFlowFormConfig.getDDLBs(path, ddlbNames);
			Iterator it=ddlbNames.keySet().iterator();
			while(it.hasNext()){
				String s=(String)it.next();
				HashMap map=new HashMap();
				map.put("name", s);
				map.put("path", path);
				// The Base32 forms carry the name and path through request parameters; DDLBRefinfo
				// and DDLB_sql_info decode them the same way.
				map.put("name_", Base32Coder.encode(s.getBytes("UTF-8")));
				map.put("path_", Base32Coder.encode(path.getBytes("UTF-8")));
				map.put("type", getDDLBType(path,s));
				map.put("leveltip","系统内定");
				map.put("level", "system");
				DDLB.add(map);
			}
			
			// The map is cleared before each level, so every entry is labelled only with the level
			// it was read from.
			ddlbNames.clear();
			path=LoadFlowFormConfig.getDDLBappLevelPath(request);
			LoadFlowFormConfig.getDDLBs(path, ddlbNames);
			// Encoded once here and reused for every entry of this level.
			this.appLevelPath=Base32Coder.encode(path.getBytes("UTF-8"));
			it=ddlbNames.keySet().iterator();
			while(it.hasNext()){
				String s=(String)it.next();
				HashMap map=new HashMap();
				map.put("name", s);
				map.put("path", path);
				map.put("name_", Base32Coder.encode(s.getBytes("UTF-8")));
				map.put("path_", this.appLevelPath);
				map.put("type", getDDLBType(path,s));
				map.put("leveltip","全局共用");
				
				map.put("level", "app");
				DDLB.add(map);
			}
			ddlbNames.clear();
			path=LoadFlowFormConfig.getDDLBunitLevelPath(request,user.getUnit());
			LoadFlowFormConfig.getDDLBs(path, ddlbNames);
			this.unitLevelPath=Base32Coder.encode(path.getBytes("UTF-8"));
			it=ddlbNames.keySet().iterator();
			while(it.hasNext()){
				String s=(String)it.next();
				HashMap map=new HashMap();
				map.put("name", s);
				map.put("path", path);
				map.put("name_", Base32Coder.encode(s.getBytes("UTF-8")));
				map.put("path_", this.unitLevelPath);
				map.put("type", getDDLBType(path,s));
				map.put("leveltip","核算单位私有");
				
				map.put("level","unit");
				DDLB.add(map);
			}
		}catch(Exception e){
			
		}
		
		
	}
	/**
	 * Reads <ddlbname>.xml from the folder and returns "sql" when the root has a sql child,
	 * otherwise "static". A missing or empty file gives "". A parse failure returns the
	 * exception's message, so callers can see values other than the three above.
	 */
	public static String  getDDLBType(String path,String ddlbname){
		String ret="";
		byte[] ui=FF.readBytesFromFile(path+"/"+ddlbname+".xml");
		if(ui.length==0)return "";
		try{
			KXML xml=KXML.newInstance(ui);
			Document document = new Document();
			document.parse(xml);
			Element sqlE=document.getRootElement().getElement("sql");
			ret="static";
			if(sqlE!=null)ret="sql";
		}catch(Exception e){
			return e.getMessage();
		}
		return ret;
	}
 
}
