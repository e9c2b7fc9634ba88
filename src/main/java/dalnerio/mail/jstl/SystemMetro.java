/*
 * Loads the metro tiles for desktop (formobile 0) or mobile (1) screens and groups them into
 * pages. The query orders tiles by screen no, then tile no. Each tile's name and summary come from
 * a favorite class or a favorite link, chosen by type_. Each tile gets an image, extra info from
 * its layout, a clamped icon span and possibly a random colour. Tiles the user's roles lack
 * permission for are dropped. The rest are packed in order into pages that hold rowcount_*colcount
 * span units. Pages go into info and their screen names into screenList.
 */
package dalnerio.mail.jstl;

import excel.jep.function.VBScript.Round;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.CommonScriptEngine;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class SystemMetro {
	private User user;
	public ArrayList info = new ArrayList(); 
	public ArrayList screenList = new ArrayList(); 
	private HttpServletRequest request;
	public SystemMetro(HttpServletRequest req) {
		this(req,0);
	}
	public SystemMetro(HttpServletRequest req,int formobile) {
		request = req;
		user = User.getUserFromRequest(req);
		// The engine runs with this user's context for layout-2 tile scripts.
		CommonScriptEngine cse = new CommonScriptEngine(user,"","");
		DBF dbf = DBF.getInstance(); 
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, " select  a.*, m.name as screen , m.colcount , m.rowcount_,  ' '  as c_img ,'' as moreinfo, c.url , "
					+DBFunction.dbf_isnull(con)+" (b.name , c.name) as name ," 
					+DBFunction.dbf_isnull(con)+"(b.summary , c.summary) as summary  from  oa_favorite_metro a    \n"
					+"  left join oa_favorite_sys_class b on (a.ref_id=b.id and a.type_='oa_favorite_sys_class')  \n"
					+"  left join oa_favorite_sys c on (a.ref_id=c.id and a.type_='oa_favorite_sys')  \n"
					+" , oa_metroscreen z ,oa_metroscreen m \n"
					+"  where a.ref_id>0 and z.no>0 and  a.ref_id=z.favorite_id and z.pid=m.id and m.no>0  and  "+DBFunction.dbf_isnull(con)+"(m.formobile,0)="+formobile+"  order by m.no asc , z.no   asc "
			);
			
			int rowCount = ds.retrieve(); 
			FF.log(ds.getSelectLastRetrieved());
			ArrayList roleList = user.getRoleList();
			int spanSum = 0;
			ArrayList oneScreen = new ArrayList();
			int unit=user.getUnit();
			String lastScreen = "";
			for (int i = 0; i < rowCount; i++) {
				// Page capacity in span units, for example 2 rows times 3 columns gives 6; mobile
				// pages are fixed at 4.
				int countForScreen = ds.getInt(i, "rowcount_") * ds.getInt(i, "colcount");
				if(formobile ==1){
					countForScreen=4;
				}
				String img = SystemFavoriteMetro.getImg(request,ds.getInt(i,"id"),ds.getDate(i,"wiseoalastmodifydate"),false);
				ds.setValue(i, "c_img", img);
				String screen = ds.getString(i, "screen");
				
				int layout = ds.getInt(i,"layout");
				String script = ds.getString(i,"script");
				// Layout 1 shows the script text as is, while layout 2 runs the script's main
				// function with a limit of 60 and shows the result only when it is non-null.
				if(layout ==1){
					ds.setValue(i, "moreinfo",script);
				}
				if(layout ==2){
					cse.SafeAddScript(script);
					Object result = cse.RunScript("main", new Object[]{},60);
					if(result != null){
						ds.setValue(i, "moreinfo",result.toString());
					}
				}
				int colspan = ds.getInt(i, "colspan");
				int iconcolspan = ds.getInt(i, "iconcolspan");
				// An icon wider than its tile is reset to a span of 1.
				if(iconcolspan > colspan){
					iconcolspan = 1;
				}
				ds.setValue(i, "iconcolspan",iconcolspan);
				String bgcolor  = ds.getString(i,"bgcolor");
				// The value '随机' (random) is replaced with one of the fixed palette colours.
				if(bgcolor.equals("随机")){ 
					ds.setValue(i,"bgcolor",randomBGColor());
				}
				String type_ = ds.getString(i, "type_");
				int ref_id = ds.getInt(i, "ref_id");
				if ((type_.equals("oa_favorite_sys_class") && ! SystemFavoriteRBAC.onCommission(con,unit, roleList,
						"folder", ref_id)) || (type_.equals("oa_favorite_sys") && ! SystemFavoriteRBAC.onCommission(con,unit, roleList,
								"url", ref_id))) {
					//权限不足
					
				}else{
					// Folder tiles open the frame page with the class as menuid, while link tiles
					// use the link's own url after slash normalisation, encoding and quote
					// removal.
					if(type_.equals("oa_favorite_sys_class")){
						ds.setValue(i, "url", "frame-main2.jsp?menuid="+ds.getString(i, "ref_id"));
					}
					if(type_.equals("oa_favorite_sys")){
						String url = ds.getString(i,"url"); 
						url = url.replaceAll("\\\\", "/"); //把所有的 "\" 换成成"/"
						url = FF.URLEncoder(url,"UTF-8");
	 					url = FF.replaceAll(url, "'", "");
						ds.setValue(i, "url", url);
					}
					// An empty lastScreen marks the start of a new page, so the screen name is
					// recorded once per page.
					if(lastScreen.equals("")){
						lastScreen=screen;  
						screenList.add(screen);
					} 
					// Tracing capacity 6 with spans 2,2,2: sums 2 and 4 stay open, and the third
					// span hits 6 exactly, which closes the page and resets lastScreen.
					if (spanSum+colspan<countForScreen&&lastScreen.equals(screen)) {
						HashMap oneRow = (HashMap) ds.getData(i, 1).get(0);
						oneScreen.add(oneRow);
						spanSum=spanSum+colspan;
					} else if (spanSum+colspan==countForScreen&&lastScreen.equals(screen)) { 
						HashMap oneRow = (HashMap) ds.getData(i, 1).get(0);
						oneScreen.add(oneRow);
						info.add(oneScreen);
						oneScreen = new ArrayList();
						spanSum=0;
						lastScreen="";
					} else 
						if (spanSum+colspan>countForScreen||!lastScreen.equals(screen)) {
						HashMap oneRow = (HashMap) oneScreen.get(oneScreen.size()-1);
						// Widens the page's last tile to fill the remaining cells, capped at
						// colcount; for example, span 2, colcount 3, rowcount_ 2 and spanSum 4
						// gives min(3, 2+6-4)=3.
						oneRow.put("colspan", Math.min(FF.getIntFromMap(oneRow,"colcount",1), FF.getIntFromMap(oneRow,"colspan",1)+(FF.getIntFromMap(oneRow,"rowcount_",1)*FF.getIntFromMap(oneRow,"colcount",1)-spanSum)));
						info.add(oneScreen);
						oneScreen = new ArrayList();
						HashMap newRow = (HashMap) ds.getData(i, 1).get(0);
						oneScreen.add(newRow);
						screenList.add(screen);
						lastScreen=screen;    
						spanSum=colspan;    
					} 
				}
			}
			// The last page is kept even when it is not full.
			if(oneScreen.size()>0){
				info.add(oneScreen); 
			}   
			
			FF.log(info.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}

	}
	
	public String randomBGColor(){
		ArrayList<String> bgcolor = new ArrayList<String>();     
		bgcolor.add("#409da5");
		bgcolor.add("#4849a6");
		bgcolor.add("#cd432d");
		bgcolor.add("#da8515");
		bgcolor.add("#7d9f2a");
		bgcolor.add("#672c9b");
		bgcolor.add("#621354");
		bgcolor.add("#03417a");
		bgcolor.add("#008040"); 
		
 		// Nine colours give an index from 0 to 8 after rounding; the checks below keep it inside
 		// the list.
 		int i = (int) Round.round(Math.random() * (bgcolor.size()-1),0);
 		
 		if(i<0){
 			i=0; 
 		}
 		if(i>=bgcolor.size()){ 
 			i = bgcolor.size()-1; 
 		}
 		return bgcolor.get(i);  
	}
	
}
