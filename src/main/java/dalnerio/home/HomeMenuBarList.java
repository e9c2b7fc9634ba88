/*
 * Loads the menu bar entries of the current user's unit for the bmid request parameter, in display
 * order, and adds each entry's normal and focus image paths as img1 and img2. It also builds
 * subjectHTML: fixed option tags with value 0 and negative values, followed by the options
 * NewsInfo.BuildSubjectHTML produces for the unit. menuBarImgURL is the file-name lookup behind
 * both image columns.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsInfo;
import dalnerio.util.FF;

public class HomeMenuBarList
{
	
	private User user;
	private HttpServletRequest request;
	
	public ArrayList menuList;
	public String subjectHTML = "";
	public int bmid;
	public HomeMenuBarList(HttpServletRequest req)
	{
		this.request = req;
		this.user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.bmid = FF.GetIntFromRequest(req, "bmid", 0);
		try
		{
			con = dbf.getConnection();
			String sql = "select  oa_menubar.*  ";
			// The empty img1 and img2 columns give setValue slots to fill per row.
			sql+=",  ''  as   img1 , ''   as   img2 ";
			sql+=" from oa_menubar  where unit="+this.user.getUnit()+" and  bmid="+this.bmid+"   order by displayorder asc";
			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
			ds.retrieve();
				
			// Files are looked up under the upload parent path but stored relative to it; an entry
			// without an image gets an empty string.
			String appRoot = System_BaseInfo.getUploadParentPath();
			for (int i=0;i<ds.getRowCount();i++)
			{
				int id = ds.getInt(i, "id");
				String img1 = menuBarImgURL(appRoot,id,false);
				String img2 = menuBarImgURL(appRoot,id,true);
				ds.setValue(i, "img1", img1);
				ds.setValue(i, "img2", img2);				
			}
			// If loading throws, menuList can stay null and subjectHTML empty.
			this.menuList = ds.getData();
			this.subjectHTML = "<option value='0'> 请选择</option><option value='-1'>首页</option><option value='-2'>搜索</option><option value='-3'>论坛</option><option value='-4'>登录</option><option value='-6'>学习考试</option><option value='-7'>财税英语</option>"
					+NewsInfo.BuildSubjectHTML(con,0, user.getUnit(), true, false, 1);	
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
	
	/**
	 * appRoot: 上传根目录
	 * id: 表中的ID
	 * focus:是否为焦点所在
	 * 返回相对于 appRoot的图片文件名。
	 * */
	public static String menuBarImgURL(String appRoot ,int id, boolean focus)
	{
		String t = focus ? "focus" : "normal";
		String f = "upload/menuitem_"+id+"_"+t;
		String ff = appRoot+"/"+f;
		String[] ext = {".gif",".jpg",".png",".swf"};
		// Extensions are tried in the order .gif, .jpg, .png, .swf and the first existing file
		// wins; e.g. for id 7 with only a .png focus file, the result is
		// upload/menuitem_7_focus.png.
		for (int i=0;i<ext.length;i++)
		{
			String t2 = ff+ext[i];
			if (FF.fileExists(t2))
				return f+ext[i];
		}
		return "";
	}
}
