/*
 * Builds the list of main-body layout rows for one page context, read from request parameters,
 * with an editing preview for each cell. The constructor resolves the display path for bmid and
 * loads the matching oa_mainbody rows in display order. It then calls BuildShow for cells 1 to 5
 * of each row. BuildShow fills computed columns in the same data store: a preview label plus
 * action buttons in showname<n>, and a percentage width in w<n>. ItemList holds the rows after
 * that pass, so readers get stored and computed columns together.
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
import dalnerio.mail.jstl.System_GroupInfo;
import dalnerio.news.jstl.NewsHome;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class HomeMainBodyItemList
{
	public int bmid;
	public String bmmc;
	/**
	 * Rows from the data store after BuildShow has filled their computed columns; stays null if
	 * loading throws before the assignment.
	 */
	public ArrayList ItemList;
	public String SubjectSelectHTML = "";
	public String type;
	/**
	 * Set only when type is "user", and used then as an extra row filter.
	 */
	public int userid=0;
	/**
	 * pid and pcol filter rows only for the "tab" type; pcol is also carried into each settings
	 * link.
	 */
	public int pid=0;
	public int pcol=0;
	
	public HomeMainBodyItemList(HttpServletRequest req)
	{
		User user = User.getUserFromRequest(req);
		this.bmid = FF.GetIntFromRequest(req, "bmid",0);
		this.pid = FF.GetIntFromRequest(req,"pid",0);
		this.pcol = FF.GetIntFromRequest(req,"pcol",0);
		
		this.type = FF.GetStringFromRequest(req, "type", "home");
		if (this.type.equals("user"))
			this.userid = user.getId();
		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
					
			if (this.bmid!=0)
			{ 
				this.bmmc = System_GroupInfo.GetPath(this.bmid, con);
				// The resolved path may begin with a backslash separator; dropping it keeps the
				// shown path from starting with one.
				if (this.bmmc.startsWith("\\"))
					this.bmmc = this.bmmc.substring(1);
				this.bmmc = FF.SafeScriptString(req,this.bmmc);
			}
			else
			{					
				this.bmmc = "";
			}

			/*---类型：home(首页)，mobile(手机主页)，user(用户主页)，tab(标签页)*/
			String sql = "select    ''  as  showname1   , ''  as showname2  , '' as showname3  , 0 as w1  ,0 as  w2 ,  0 as  w3   ,  0 as  w4  ,  0 as  w5, oa_mainbody.*  from oa_mainbody     ";
			sql+="order by displayorder";
			
			// The blank showname and zero w columns are placeholders, so BuildShow has slots to
			// write into; the row filter is passed separately to retrieve.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			// Every type is limited to this bmid and the user's unit; a type other than the four
			// below adds no further filter.
			String where = " bmid="+this.bmid+" and unit="+user.getUnit();
			if (this.type.equals("home"))
				where += "  and  type_ ='home' ";
			
			if (this.type.equals("mobile"))
				where += "  and  type_ ='mobile' ";
			
			if (this.type.equals("user"))
				where += " and type_='user' and userid="+this.userid;
			
			// Tab rows must also match the parent pid and column; a null pcol is compared as 0
			// through the database's null-substitution function.
			if (this.type.equals("tab"))
			{
				where += " and type_='tab' and pid="+this.pid+" and "+DBFunction.dbf_isnull(con)+"(pcol,0)="+this.pcol;
			}
			
			ds.retrieve(where);
			
			for (int i=0;i<ds.getRowCount();i++)
			{	
				// Cells run from 1 to 5, so the earlier w columns of a row are already set when
				// the last cell's width is computed from them.
				for (int j=1;j<=5;j++)
				{
					BuildShow(con, req, ds, i, j);
				}				
			}
			this.ItemList = ds.getData(); 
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
	 * Writes the preview HTML for one cell (row, col) into showname<col> and its width percentage
	 * into w<col>; column names are built by appending the cell number, e.g. itemtype2 and scale2
	 * for col 2.
	 */
	void BuildShow(Connection con ,HttpServletRequest  req  , DataStore_2   ds  ,int  row ,int  col)
	{   
		String AppSubPath = System_BaseInfo.getInstance(req).AppSubPath;
		
		
		String c = String.valueOf(col);
		String itemType = ds.getString(row, "itemtype"+c);
		// An unknown item type keeps this non-breaking space as its label.
		String t="&nbsp;";
		if (itemType.equals("system"))
			t = HomeSideBarItemList.SystemItemName(ds.getString(row, "system_itemname"+c));
		if (itemType.equals("marquee"))
			t = HomeSideBarItemList.BuildMarquee(ds.getString(row, "marquee"+c), 0);
		if (itemType.equals("research"))
			t="新闻调查："+NewsHome.NewsID2Title(con, ds.getInt(row, "news_id"+c));
		if (itemType.equals("subject"))
				t=NewsUtil.SubjectID2Name(con, ds.getInt(row, "subject_id"+c));
		if (itemType.equals("iframe"))
			t="嵌入窗口："+ds.getString(row, "iframe_title"+c);
		if (itemType.equals("tab"))
			t="Tab页 ";
		if (itemType.equals("html"))
			t="HTML源码 ";
		if (itemType.equals("dhtml"))
			t="占位符";
		if (itemType.equals("link"))
			t="<img id=imgs src='"+AppSubPath+ds.getString(row, "link_img"+c)+
					"' title='"+ds.getString(row, "link_title"+c)+"   链接到："+
					FF.SafeHTMLSource(req,ds.getString(row, "link_url"+c),true)+" '>";
		if (itemType.equals("icongroup"))
			t = "图标组";
		if (itemType.equals("picture"))
		{
			String img= ds.getString(row, "picture"+c);
			// A .swf picture is embedded at full width with the cell's stored height; any other
			// file becomes a plain image tag.
			if (img.toLowerCase().endsWith(".swf"))
			{
				t = FF.BuildFlashURL(AppSubPath+img, "100%" , ds.getString(row, "swf_height"+c));
			}
			else
			{
				t="<img id=imgs src='"+AppSubPath+img+"'>";
			}
		}
		
		// Every cell gets a settings link carrying the current context. Mobile layouts get only a
		// border button; the others also get width, border and four swap buttons (1 up, 2 down, 3
		// left, 4 right).
		t+="<br/><span class='asbutton' onclick='navigate(\"system_homepage_main_config.jsp?type="+this.type+"&bmid="+this.bmid+"&id="+ds.getString(row, "id")+"&pcol="+this.pcol+"&col="+c+"\");'>设置</span>&nbsp;";
		if (!this.type.equals("mobile"))
		{
			t+="<span class='asbutton' onclick='SetWidthScale("+ds.getString(row, "id")+","+c+");' title='设置该栏目的宽度=总宽度× 本栏目宽度比重/本行所有栏目宽度比重总和' >宽度</span>("+ds.getString(row, "scale"+c)+")&nbsp;<span class='asbutton' onclick='SetBorder("+ds.getString(row, "id")+","+c+");'>边框</span>";
			t+= "&nbsp;<img src='image/move_up.gif' title='与上一行交换' class='asbutton' onclick='swipItem("+ds.getString(row, "id")+","+c+",1);'>";
			t+= "&nbsp;<img src='image/move_down.gif' title='与下一行交换' class='asbutton' onclick='swipItem("+ds.getString(row, "id")+","+c+",2);'>";
			t+="&nbsp;<img src='image/ico_left.gif' title='与左边交换' class='asbutton' onclick='swipItem("+ds.getString(row, "id")+","+c+",3);'>";
			t+="&nbsp;<img src='image/ico_right.gif'  title='与右边交换' class='asbutton' onclick='swipItem("+ds.getString(row, "id")+","+c+",4);'>";
		}
		else
		{
			t+="&nbsp;<span class='asbutton' onclick='SetBorder("+ds.getString(row, "id")+","+c+");'>边框</span>";
		}
		
		//总宽度
		int total = 0;
		// Widths are shares of the sum of scale over the row's col cells; a zero sum becomes 1 to
		// avoid dividing by zero.
		int colCount = ds.getInt(row, "col");
		for (int k=1;k<=colCount;k++)
		{
			total +=ds.getInt(row, "scale"+String.valueOf(k));
		}
		if (total==0)
			total=1;
		int w = ds.getInt(row, "scale"+c);
		// Truncated to an int, e.g. scales 1,1,1 give 33 for each of the first two cells.
		int wp =(int)(w*100.0/(total*1.0));
		// A single-column row always gets 100 in w1, and its other cells get no width.
		if (colCount==1)
		{
			ds.setValue(row, "w1", 100.0);
		}
		if (colCount>1)
		{
			// The last cell, and any cell numbered past the row's column count, takes 100 minus
			// the earlier w values, so the truncation loss lands there: scales 1,1,1 give 33, 33,
			// 34 and scales 2,1,1 give 50, 25, 25.
			if (col>=colCount)
			{
				int total1=100;
				for (int m=1;m<colCount;m++)
				{
					total1-=ds.getInt(row, "w"+String.valueOf(m));
				}
				ds.setValue(row, "w"+c,total1 );
			}
			else
			{
				ds.setValue(row, "w"+c, wp);
			}
		}
		
		ds.setValue(row, "showname"+c, t);
	}
}
