/*
 * Builds the mobile home page body and two small HTML helpers. The constructor works out the
 * current user and a bmid, then stores the markup from NewsHome.BuildMainBodyHTML in the public
 * homeHTML field. Each database call borrows a DBF connection and releases it in a finally block.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.news.mobile.NewsHome;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

/**
 * 类功能描述：手机版整体Html框架布局
*/
public class MobileHomeLayout {
    private User user;
    private HttpServletRequest request;
    public String homeHTML;

    public MobileHomeLayout(HttpServletRequest req) {
        request = req;
        user=User.getUserFromRequest(req);

        String iniFile=ConfigPath.getWiseINIFileName();
        INIFile ini=new INIFile(iniFile);
        // This INI value is only the fallback; a bmid request parameter overrides it.
        String defaultBMID=ini.getStringProperty("CONFIG","mobile_bmid","0");
        
        DBF dbf = DBF.getInstance();
        Connection con = null;

        try {
            con = dbf.getConnection();
            int bmid = FF.GetIntFromRequest(request, "bmid",  FF.String2Int(defaultBMID));
            FF.log("特别注意 ："+"当前移动工作台，使用的是"+"bmid=  "+bmid + "   ****************************************************");
            homeHTML= NewsHome.BuildMainBodyHTML("MobileBodyHTML_",  "mobile", request, user ,con, 1, bmid , false);
        } catch (Exception e) {
            // Failures are printed and swallowed, so homeHTML stays null.
            e.printStackTrace();
        } finally {
            dbf.ReleaseConnection(con);
        }

    }

/**
 * 随机取背景色
 * @return String
 */
public static String  randomBGColor(){
	ArrayList<String> bgcolor=new  ArrayList<String>();
	bgcolor.add("#409da5");
	bgcolor.add("#4849a6");
	bgcolor.add("#cd432d");
	bgcolor.add("#da8515");
	bgcolor.add("#7d9f2a");
	bgcolor.add("#672c9b");
	bgcolor.add("#621354");
	bgcolor.add("#03417a");
	bgcolor.add("#008040");

	// The factor is size-1, so for nine colours the product lies in [0, 8) and the cast gives 0 to
	// 7; the clamps only guard the index.
	int i=(int) (Math.random()*(bgcolor.size()-1));
	if(i<0) i=0;
	if(i>=bgcolor.size()) i=bgcolor.size()-1;

	return bgcolor.get(i);
}

	/**
	 * 显示图标分组下拉框
	 * @param id
	 * @return Select
	 */
	
	public static String buildIconGroupSelect(String id){
		StringBuffer sb=new StringBuffer();
        DBF dbf = DBF.getInstance();
        Connection con = null;
		try{
			con = dbf.getConnection();
			// Lists top-level (pid=0) mobile rows with a positive no, in ascending no order.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_metroscreen where pid=0 and formobile=1 and no>0 order by no ");
			int n=ds.retrieve();
			
			sb.append("<select id="+id+" name="+id+" >");
			for(int i=0;i<n;i++){
				sb.append("<option value=\""+ds.getString(i,"id")+"\">"+FF.SafeHTMLSource(null, ds.getString(i,"name"), false)+"</option>");
			}
			sb.append("</select>");
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			dbf.ReleaseConnection(con);
		}
		
		
		
		return sb.toString();
	}




}
