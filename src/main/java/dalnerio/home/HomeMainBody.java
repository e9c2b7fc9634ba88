/*
 * Handles remote calls that edit rows of the oa_mainbody table, where each row carries a set of
 * slot columns with numeric suffixes such as itemtype1, scale2 or subject_id3. Each public entry
 * point resolves the requesting user, borrows a connection from DBF, loads the rows it needs into
 * a DataStore_2, changes values, writes them back with update(true) and releases the connection in
 * finally. After a successful write, most methods call NewsHome.clearMainBodyHTMLCache, and
 * several also clear news-list caches for the row's subject_id columns. Every method answers with
 * an XML-like fragment, either <ok>true</ok> or <ok>false</ok><error>message</error>, carrying the
 * caught exception's message.
 */
package dalnerio.home;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.news.jstl.NewsHome;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.FF;

/**
 * Exposes its public methods through RemoteScripting and turns every failure into a false fragment
 * instead of throwing.
 */
public class HomeMainBody extends RemoteScripting
{
    /**
     * Has an empty body, so messages passed here are not recorded anywhere.
     */
    public void log(String s)
    {
    }

    /**
     * Re-initialises the NewsHome main-body and sidebar cache refresh period whatever the value of
     * funcname.
     */
    public void afterCall(String funcname)
    {
        NewsHome.initMainBodyAndSideBarCacheRefreshPeriod();
    }

    /**
     * Wraps the connection-taking overload: a failure in getConnection becomes a false fragment,
     * and finally releases the connection on every path, including when it is still null.
     */
    public String SetItem(HashMap property)
    {
        User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
	Connection con = null;
        String s = null;

        try
        {
            con = dbf.getConnection();

            s =  SetItem(con,property);
        }
        catch (Exception e)
        {
            return "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;
    }
    
	/**
	 * Expects property to hold "id" and "colindex" plus column/value pairs; each key is suffixed
	 * with colindex, so with colindex "2" the key html writes column html2.
	 */
	public String SetItem(Connection con, HashMap property)
	{
       try
        {
            // The base query has no condition; retrieve on the next lines adds the id condition,
            // so at most the addressed row is loaded.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from oa_mainbody   ");
            String id = (String)property.get("id");
	        String colindex = (String)property.get("colindex");
	        
            String sql = "id=" + FF.String2Int(id) + "";
            ds.retrieve(sql);
            // Uses the same update settings as NewRow and cloneDefaultDesktop; the single-row
            // editors further down pass "*" as the third argument instead.
            ds.setUpdateProperty("oa_mainbody", "id", "*|~id","id");

            Iterator propNames = property.keySet().iterator();
            while (propNames.hasNext())
            {
			 	String col = (String) propNames.next();
				
				// Keys whose suffixed name is not a column of the store get a negative index and
				// are skipped, so unknown keys are ignored rather than rejected.
				int index = ds.col2Index(col+colindex);
				if (index<0)
					continue;
				
                // A null value makes toString throw, and the catch below turns that into a false
                // fragment before anything is written.
                String s = property.get(col).toString();

                // Only these three fields go through FF.replaceAll for single quotes; every other
                // value is stored as its toString form.
                if ( col.equals("html") || col.equals("dhtml") ||  col.equals("marquee") )
                    s = FF.replaceAll(s, "'", "");

				ds.setValue(0, col+colindex, s);
            }

            // A failed write throws with the store's own error so the catch reports it; caches are
            // cleared only after the write succeeds.
            if (ds.update(true) == false)
                throw new Exception(ds.getError().getMessage());
                
            NewsHome.clearMainBodyHTMLCache();
            
            // The subject ids are read from the row after the update, so caches for the newly set
            // subjects are cleared; this method and the other single-row editors cover slots 1 to
            // 3, while incItem and decItem cover 1 to 5.
            int subject_id1 = ds.getInt(0,"subject_id1");
            int subject_id2 = ds.getInt(0,"subject_id2");
            int subject_id3 = ds.getInt(0,"subject_id3");

            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id1, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id2, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id3, "");
            
            return "<ok>true</ok>";
        }
        catch (Exception e)
        {
            return "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
	}
	
	/**
	 * Creates a top-level row by defaulting pid and pcol to "0".
	 */
	public String NewRow(String colcount,String bmid,String type,String userid)
	{
		return NewRow(colcount,bmid,type,userid,"0","0");
	}
	
	/**
	 * Wraps the connection-taking overload and returns its fragment; a failure to get a connection
	 * becomes a false fragment.
	 */
	public String NewRow(String colcount,String bmid,String type,String userid,String pid,String pcol)
	{
		User user = User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String s = null;

        try
        {
            con = dbf.getConnection();

            s = NewRow(con,colcount,user,bmid,type,userid,pid,pcol);
        }
        catch (Exception e)
        {
            return "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;
	}
	    
    /**
     * Builds one new row in memory and inserts it, placing it after the unit's current items; no
     * subject caches are cleared, because the new row has no subject ids set here.
     */
    public String NewRow(Connection con,String colcount,User user, String bmid,String type,String userid,String pid,String pcol)
    {
        try
        {
        	String sql = "select  * from oa_mainbody"; 

            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

            ds.insertRow(0);		// 新增加一行.
            ds.setUpdateProperty("oa_mainbody", "id", "*|~id","id");
	        // Takes the highest displayorder in the user's unit plus one, so with a current
	        // maximum of 7 the new row gets 8 and sorts last in swipItem and ResetOrder.
	        ds.setValue(0,"displayorder",FF.GetIntFromSQL(con,"select max(displayorder) from oa_mainbody where unit="+user.getUnit())+1);
	        ds.setValue(0,"col",colcount);
	        // All three width scales start at 1.0; SetWidthScale changes them later one slot at a
	        // time.
	        ds.setValue(0,"scale1",1.0);
	        ds.setValue(0,"scale2",1.0);
	        ds.setValue(0,"scale3",1.0);
	        ds.setValue(0,"bmid",bmid);
	        ds.setValue(0,"type_",type);
	        ds.setValue(0,"userid",userid);
	        // Prefixing "0" keeps the stored text numeric in form: "5" becomes "05", and an empty
	        // pid becomes "0".
	        ds.setValue(0,"pid","0"+pid);
		 	ds.setValue(0,"pcol","0"+pcol);
	        ds.setValue(0,"unit",user.getUnit());
            if( ds.update(true) == false )
                throw new Exception( ds.getError().getMessage() );
			            
            NewsHome.clearMainBodyHTMLCache();
                
            return "<ok>true</ok>";
        }       
        catch( Exception e )
        {
            return "<ok>false</ok><error>"+ e.getMessage()+"</error>";
        }   
    }
    /**
     * Requires exactly one row with the id; zero rows throws before any file or row is touched.
     */
    public String Delete(String id)
	{      
        String s = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User.getUserFromRequest(this);
        
        try
        {
            con = dbf.getConnection();
 
            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mainbody  where id="+FF.String2Int(id));
            ds.retrieve();
            if( ds.getRowCount() !=1 )
            	throw new Exception("已经不存在");
            		        
            // Files are removed while the row is still loaded, because their paths come from its
            // link_img and picture columns; once the row is deleted those paths are gone.
            deletefile(ds,"1");
            deletefile(ds,"2");
            deletefile(ds,"3");	        
	        
            // Deletes the row directly by id rather than through the store, so no update settings
            // apply here.
            FF.SafeExecute(con," delete  from oa_mainbody  where id="+FF.String2Int(id)  );

            NewsHome.clearMainBodyHTMLCache();

			s="<ok>true</ok>";
        }
        catch (Exception e)
        {
            s = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;
    }
    
    /**
     * cn selects the slot suffix; only the item types "link" and "picture" have a file, taken from
     * link_img<cn> or picture<cn> and resolved under the application's real path.
     */
    void deletefile(DataStore_2 ds,String cn)
    {
    	String it = ds.getString(0,"itemtype"+cn);
        if( it.equals("link") )
        {
        	String file = ds.getString(0,"link_img"+cn);

            File f = new File(FF.getAppRealPath(getServletContext(),"")+"/"+file);
            // Errors from removing the file are swallowed, so a missing or locked file never stops
            // the row deletion in Delete.
            try{
                f.delete();
            }catch(Exception ee) {}          
        }
        
        if( it.equals("picture") )
        {
        	String file = ds.getString(0,"picture"+cn);
    
            File f = new File(FF.getAppRealPath(getServletContext(),"")+"/"+file);
            try{
                f.delete();
            }catch(Exception ee) {}          
        }
    }
    
	/**
	 * Writes w into scale<col> for the single row with this id, so col "2" and w "0.5" set scale2
	 * to "0.5"; col is not range-checked, and a suffix that names no column makes the write fail
	 * and come back as a false fragment.
	 */
	public String SetWidthScale(String id,String col,String w)
	{
        String s = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User.getUserFromRequest(this);
        
        try
        {
            con = dbf.getConnection();
            
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mainbody   where id="+FF.String2Int(id));
            ds.retrieve();
            if( ds.getRowCount() !=1 )
            	throw new Exception("数据无法取出");
            	
			ds.setUpdateProperty("oa_mainbody","id","*","id");
            ds.setValue(0,"scale"+col,w);
            
			if( ds.update(true) == false )
            	throw new Exception( ds.getError().getMessage() );

			NewsHome.clearMainBodyHTMLCache();

            int subject_id1 = ds.getInt(0,"subject_id1");
            int subject_id2 = ds.getInt(0,"subject_id2");
            int subject_id3 = ds.getInt(0,"subject_id3");

            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id1, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id2, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id3, "");

			s="<ok>true</ok>";
        }
        catch (Exception e)
        {
            s = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;
    }
	
	/**
	 * Writes boxid into box<col> for the single row with this id, in the same way SetWidthScale
	 * writes scale<col>.
	 */
	public String SetBox(String id,String col,String boxid)
	{
        String s = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User.getUserFromRequest(this);
        
        try
        {
            con = dbf.getConnection();
            
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mainbody   where id="+FF.String2Int(id));
            ds.retrieve();
            if( ds.getRowCount() !=1 )
            	throw new Exception("数据无法取出");
            	
			ds.setUpdateProperty("oa_mainbody","id","*","id");
            ds.setValue(0,"box"+col,boxid);
            
			if( ds.update(true) == false )
            	throw new Exception( ds.getError().getMessage() );

			NewsHome.clearMainBodyHTMLCache();

            int subject_id1 = ds.getInt(0,"subject_id1");
            int subject_id2 = ds.getInt(0,"subject_id2");
            int subject_id3 = ds.getInt(0,"subject_id3");

            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id1, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id2, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id3, "");

			s="<ok>true</ok>";
        }
        catch (Exception e)
        {
            s = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;
    }

	
	/**
	 * Raises the row's col value by one, capped at 5: 3 becomes 4, while 5 stays 5 but is still
	 * written and the caches are still cleared.
	 */
	public String incItem(String id)
	{
        String s = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User.getUserFromRequest(this);
        
        try
        {
            con = dbf.getConnection();
            
            
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mainbody   where id="+FF.String2Int(id));
            ds.retrieve();
            if( ds.getRowCount() !=1 )
            	throw new Exception("数据无法取出");
            	
			ds.setUpdateProperty("oa_mainbody","id","*","id");
			
			int col = ds.getInt(0,"col");
			col++;
			if( col > 5 )
				col = 5;
            ds.setValue(0,"col",col);
            
			if( ds.update(true) == false )
            	throw new Exception( ds.getError().getMessage() );
            	
			NewsHome.clearMainBodyHTMLCache();

            int subject_id1 = ds.getInt(0,"subject_id1");
            int subject_id2 = ds.getInt(0,"subject_id2");
            int subject_id3 = ds.getInt(0,"subject_id3");
            int subject_id4 = ds.getInt(0,"subject_id4");
            int subject_id5 = ds.getInt(0,"subject_id5");

            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id1, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id2, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id3, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id4, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id5, "");

			s="<ok>true</ok>";
        }
        catch (Exception e)
        {
            s = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;
    }
	
	/**
	 * Lowers the row's col value by one, with a floor of 1: 2 becomes 1, and 1 stays 1.
	 */
	public String decItem(String id)
	{
        String s = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User.getUserFromRequest(this);
        
        try
        {
            con = dbf.getConnection();
            
            
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mainbody   where id="+FF.String2Int(id));
            ds.retrieve();
            if( ds.getRowCount() !=1 )
            	throw new Exception("数据无法取出");
            	
			ds.setUpdateProperty("oa_mainbody","id","*","id");
			
			int col = ds.getInt(0,"col");
			col--;
			if( col < 1 )
				col = 1;
            ds.setValue(0,"col",col);
            
			if( ds.update(true) == false )
            	throw new Exception( ds.getError().getMessage() );
            	
			NewsHome.clearMainBodyHTMLCache();

            int subject_id1 = ds.getInt(0,"subject_id1");
            int subject_id2 = ds.getInt(0,"subject_id2");
            int subject_id3 = ds.getInt(0,"subject_id3");
            int subject_id4 = ds.getInt(0,"subject_id4");
            int subject_id5 = ds.getInt(0,"subject_id5");

            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id1, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id2, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id3, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id4, "");
            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id5, "");
            
			s="<ok>true</ok>";
        }
        catch (Exception e)
        {
            s = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;
    }
    /**
     * Copies every template row (bmid 0, type_ 'user', userid 0) into new rows owned by the
     * calling user's unit and id; it fails when no template rows exist, and it clears no caches.
     */
    public String cloneDefaultDesktop(String noUse)
	{
        String s = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(this);
        int unit = user.getUnit();
        int userid = user.getId();
        
        try
        {
 			con = dbf.getConnection();
 
            DataStore_2 tds = DataStoreFactory.newDataStore(con,"select * from oa_mainbody   where  bmid=0  and  type_='user'  and  userid=0");
            int rc = tds.retrieve();
            if( rc == 0 )
            	throw new Exception("admin用户没有定义桌面");
            
            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mainbody ");
            ds.setUpdateProperty("oa_mainbody","id","*|~id","id");
            
            for( int i=0;i<rc;i++ )
            {
            	// Uses the row index that insertRow returns, so each copy is filled in wherever
            	// the store placed it.
            	int row = ds.insertRow(9999);
            	// Copying by column index works because both stores select * from the same table;
            	// id is skipped so the copies get their own ids on insert.
            	for( int j=0;j<ds.getColumnCount();j++ )
            	{
            		if( ds.getColumnName(j).equals("id"))
            			continue;
            		
            		ds.setValue(row,j,tds.getValue(i,j));
            	}
            	// unit and userid are overwritten after the copy so that the new rows belong to
            	// the caller and not to the template.
            	ds.setValue(row,"unit",unit);
            	ds.setValue(row,"userid",userid);
            }
            
			if( ds.update(true) == false )
            	throw new Exception( ds.getError().getMessage() );
            
			s="<ok>true</ok>";
        }
        catch (Exception e)
        {
            s = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;
    }   	
    /**
     * Swaps the contents of one slot with a neighbouring slot, either in the adjacent row (up or
     * down) or in the same row (left or right), among the rows of bmid in the caller's unit
     * ordered by displayorder.
     */
    public String swipItem(String id,String c_,String dir_,String bmid)
    {
        String s = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(this);
        
        try
        {
            con = dbf.getConnection();
            
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mainbody      order by displayorder");
            ds.retrieve("  bmid= "+FF.String2Int(bmid)+"  and  unit="+user.getUnit());
            ds.setUpdateProperty("oa_mainbody","id","*","id");
            
            int c = FF.String2Int(c_);
            int dir = FF.String2Int(dir_);
            // Directions come in as numbers 1 to 4; left from slot 1 and right from slot 3 are
            // refused, so horizontal moves stay within slots 1 to 3.
            int up=1,down=2,left=3,right=4;
            if( c==1 && dir==left )
	        	throw new Exception("已经移到最左边，不能再左移。");
            if( c==3 && dir==right )
	        	throw new Exception("已经移到最右边，不能再右移。");
            	
            // find gives a negative result when no loaded row matches the id, which the check
            // below reports; fr is the row's position in display order.
            int fr = ds.find("  id=="+id,0,9999);
            if( fr <0 )
	        	throw new Exception("该项可能已经删除。");

            // Up from the first row and down from the last row are refused, so fr2 always lies
            // within the loaded rows for those directions.
            if( fr==0 && dir==up )
	        	throw new Exception("已经移到最上边，不能再上移。");
            if( fr==ds.getRowCount()-1  && dir==down )
	        	throw new Exception("已经移到最下边，不能再下移。");
            
            // For c 2 and direction 4 this gives fr2 = fr and c2 = 3, so slot 2 and slot 3 of the
            // same row trade contents; a direction outside 1 to 4 leaves fr2 0 and c2 1, the first
            // row's slot 1.
            int fr2 = 0;
            int c2 = 1;
            if( dir == up)
           	{	fr2 = fr-1;c2=c;	}
            if( dir == down)
           	{	fr2 = fr+1;c2=c;	}
            if( dir == left)
           	{	fr2 = fr;c2=c-1;	}
            if( dir == right)
           	{	fr2 = fr;c2=c+1;	}
            
            // Only these per-slot columns move; row-level columns such as displayorder, col and
            // unit stay with their rows.
            String c2name[] = { "itemtype","system_itemname","subject_id","subject_style",
		            "link_img","link_title","link_url",
		            "picture","swf_height","marquee",
		            "news_id","scale","box","announce_rc",
		            "iframe_title","iframe_url","iframe_height","iframe_refreshsecond",
		            "html","dhtml" 
            };
            for( int i=0;i<c2name.length;i++ )
            {
            	String col = c2name[i]+c;
            	String col2 = c2name[i]+c2;
            	// The old value is kept before it is overwritten so the two cells exchange values
            	// instead of both ending up with fr2's value.
            	Object value = ds.getValue(fr,col);
            	ds.setValue(fr,col,ds.getValue(fr2,col2));
            	ds.setValue(fr2,col2,value);
            }
            
            
            if( ds.update(true) == false )
            	throw new Exception( ds.getError().getMessage() );
            	
           // Only the main-body cache is cleared; subject caches are left as they are, since the
           // same subject ids only change places.
           NewsHome.clearMainBodyHTMLCache();
           
		   s="<ok>true</ok>";
        }
        catch (Exception e)
        {
            s = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;
    }

    /**
     * Moves a row up, down, to the top or to the bottom of the display order of bmid in the
     * caller's unit, writing new displayorder values to the rows whose position changes.
     */
    public String ResetOrder(String id,String move,String bmid)
    {
        String s = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(this);
        try
        {
            con = dbf.getConnection();
            
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mainbody      order by displayorder");
            ds.retrieve("  bmid= "+FF.String2Int(bmid)+"  and  unit="+user.getUnit());
            ds.setUpdateProperty("oa_mainbody","id","*","id");
			
			// Renumbers every row 0 to rc-1 in the current order first, so the moves below can
			// work with positions; any move value other than the four handled still saves this
			// renumbering.
			for( int i=0;i<ds.getRowCount();i++)
				ds.setValue(i,"displayorder",i);
			int rc = ds.getRowCount();
			
			int fr = ds.find(" id=="+id,0,999999);
			if( fr<0 )
	        	throw new Exception("该项目已经不存在。");
			
			// Up and down swap numbers with the neighbour; at the first or last row the guard
			// skips the swap, and only the renumbering is saved.
			if( move.equals("up") && fr>0 )
			{
				ds.setValue(fr-1,"displayorder",fr);
				ds.setValue(fr,"displayorder",fr-1);
			}
			if( move.equals("down") && fr+1<rc )
			{
				ds.setValue(fr+1,"displayorder",fr);
				ds.setValue(fr,"displayorder",fr+1);
			}
			// Top moves the row to 0 and shifts the rows above it down by one: for A,B,C,D with C
			// at fr 2, the orders become C 0, A 1, B 2, D 3.
			if( move.equals("top") )
			{
				ds.setValue(fr,"displayorder",(double)0);
				for( int i=0;i<fr;i++)
					ds.setValue(i,"displayorder",i+1);
			}
			// Bottom gives the row rc-1 and pulls the rows after it up by one: for A,B,C,D with B
			// at fr 1, the orders become A 0, C 1, D 2, B 3.
			if( move.equals("bottom") )
			{
				ds.setValue(fr,"displayorder",rc-1);
				for( int i=fr+1;i<rc;i++)
					ds.setValue(i,"displayorder",i-1);
			}
			
			if( ds.update(true) == false )
            	throw new Exception( ds.getError().getMessage() );
            
            NewsHome.clearMainBodyHTMLCache();

			s="<ok>true</ok>";
        }
        catch (Exception e)
        {
            // Returning from inside catch still runs finally, so the connection is released on
            // this path too.
            return "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return s;        
    }
}
