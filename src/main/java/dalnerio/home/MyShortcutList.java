/*
 * Builds an HTML table of the current user's shortcuts in displayorder, six per row. Each shortcut
 * shows an icon and a wrapped label, and both call exec for drive-letter paths or navigate for
 * anything else. The result is left in ShortcutHTML, which stays empty when the user has no
 * shortcuts or loading fails.
 */
package dalnerio.home;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyShortcutList {
    
    private User user;
    private HttpServletRequest request;
    public MyShortcutList(HttpServletRequest req)
    {
        request=req;
        user=User.getUserFromRequest(request);
        DBF dbf=DBF.getInstance();
        Connection con=null;
        try
        {
            con=dbf.getConnection();
            DataStore_2 ds=DataStoreFactory.newDataStore(
					con,"select  *  from oa_shortcut   where user_id="+user.getId()+" order by displayorder asc ");
			ds.retrieve();
			// Number of shortcuts per table row.
			int cn=6;
			StringBuffer sb=new StringBuffer(1024);
			sb.append("<TABLE BORDER=0 cellspacing='10'  width='100%' style='font-size:12px;'>");
			int last=ds.getRowCount()-1;
			for(int i=0;i<ds.getRowCount();i++)
			{
				// A row opens at every sixth item and closes after the sixth item or after the
				// last one. With 8 items, the first row holds items 0 to 5 and the second holds
				// items 6 and 7.
				if(i%cn==0)
					sb.append("<TR width='100%' >");
				sb.append("<TD align='left'>");
				String name=ds.getString(i, "name");
				String tip=ds.getString(i, "tip");
				String img=ds.getString(i, "img");
				if(img.equals(""))
					img="image/utils.png";
				String url=ds.getString(i, "url");
				String cmd="";
				// Backslashes become slashes and both quote kinds are removed, so url and param
				// can sit inside the single-quoted JavaScript arguments.
				url=url.replaceAll("\\\\", "/");
				url=url.replaceAll("\"", "");
				url=url.replaceAll("'", "");
				String param=ds.getString(i, "param");
				param=param.replaceAll("\\\\", "/");
				param=param.replaceAll("\"", "");
				param=param.replaceAll("'", "");
				// A drive-letter path such as "C:..." is run as a local program
				if(url.indexOf(":")==1)
				{
					cmd=" exec( '"+url+"', '"+param+"');";
				}
				else
				{
					cmd=" navigate( '"+url+"');";
				}
				name=WordWrap(name);
				sb.append(
				"<table style='cursor:hand;font-size:12px'   "+
				       "border='0' cellpadding='2' cellspacing='2'   >"+
				       "<tr><td height=32 width='100%' align='center'><img  onclick=\""+cmd+"\" border='0' src='"+img+"' style='cursor:hand' title='"+tip+"'  ></td></tr>"+
				  "  <tr><td  width='100%'  nowrap align='center' valign='middle' onmouseover='this.style.backgroundColor=\"#5050a0\";  this.style.color=\"#ffffff\"; '   "+
				"onmouseout='this.style.backgroundColor=\"#ffffff\";  this.style.color=\"#000000\"; '   style='cursor:hand' title='"+tip+"'  onclick=\""+cmd+"\"><span>&nbsp;"+name+"&nbsp;</span></td></tr></table>");
				sb.append("</TD>");
				if(i%cn==cn-1 || i==last)
				sb.append("<td width='90%'></td></TR>");
			}
			sb.append("</TABLE>");
			ShortcutHTML=sb.toString();
			// With no rows, the table would be empty markup, so it is dropped.
			if(ds.getRowCount()==0)
			    ShortcutHTML="";
            
        }
        catch(Exception e)
        {
          FF.log(e.getMessage());
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
    }
    public String ShortcutHTML="";
    /**
     * Splits s into 10-character chunks joined by <br>. A shorter last chunk is padded with (10 -
     * length) / 2 HTMLSpace units on each side. A 23-character name gives two full chunks, then 3
     * characters with a padding of 3 on each side. Names under 10 characters come back unchanged,
     * and a 20-character name ends without padding.
     */
    String WordWrap(String s)
    {
      int k=10;
      if(s.length()<k)
        return s;
      StringBuffer sb=new StringBuffer(1024);
      while(true)
      {
        String t=s.substring(0,k);
        s=s.substring(k);
        if(s.length()==0)
          return sb.append(t).toString();
        sb.append(t).append("<br>");
        if(s.length()<k)
        {
        	s=FF.HTMLSpace((k-s.length())/2)+s+FF.HTMLSpace((k-s.length())/2);
          sb.append(s);
          return sb.toString();
        }
      }
    }    
}
