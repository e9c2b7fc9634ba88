/*
 * Keeps one in-memory cache per unit of role-based access rules read from the database: role
 * parents, grant states, per-role resource config strings, the favorite folder tree and favorite
 * URLs. Favorite URLs are indexed both by full encoded URL and by path plus query parameters.
 * getInstance creates the instance for a unit and fills it through check. rebuildCache reads each
 * table in batches into local maps and assigns them to the fields only after every query has
 * finished, and the volatile flags let a newer rebuild cancel one still running. onCommission
 * answers permission questions by walking grant states up the role parent chain and then up the
 * folder tree.
 */
package dalnerio.RBAC;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.apache.regexp.RE;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.SystemFavoriteRBAC;
import dalnerio.news.jstl.NewsHome;
import dalnerio.util.FF;

/**
 * <p>
 * Title: OA项目
 * </p>
 * <p>
 * Description:
 * 使用本类，请先调用getInstance(Connection,int)方法来初始化，这保证了对数据库的调用总是在check()方法里。
 * </p>
 */
public class RBAC_cache  implements IGrantState{

  public static String RESOURCE_TYPE_COLUMN="column";//参数ID表示栏目ID
  public static String RESOURCE_TYPE_BRICK="brick";//参数ID表示砌块ID
  public static String RESOURCE_TYPE_CELLCLICK="cellclick";//参数ID表示单元格ID
  public static String RESOURCE_TYPE_SHEETVISIBLE="sheetvisible";//参数ID表示子表ID
  public static String RESOURCE_TYPE_COLUMN_VIEW=  "column-view";//参数id表示栏目ID
  public static String RESOURCE_TYPE_COLUMN_EDIT=  "column-edit";//参数ID表示栏目ID
  public static String RESOURCE_TYPE_COLUMN_CHECKNULL=  "column-checknull";//参数ID表示栏目ID
  public static String RESOURCE_TYPE_COLUMN_FORMULA= "column-formula";//参数ID表示栏目ID

  public static String RESOURCE_ACTION_VIEW="view";
  public static String RESOURCE_ACTION_EDIT="edit";

  /**
   * Role id to parent role id, both Integer; a parent of 0 marks a top-level role in onCommission.
   */
  private Hashtable map_roleid2pid=null;
  /**
   * Key from buildKey to Integer grant state; the states logged in onCommission are 0 unset, 1
   * granted, 2 revoked, 3 inherit.
   */
  private Hashtable map_grantstate=null;
  /**
   * Key from buildRoleResourceKey to the concatenated config text of a role-right row.
   */
  private Hashtable map_roleRight_config=null;
  /**
   * Favorite folder id to parent folder id; 0 means the folder is a root.
   */
  private Hashtable map_favoriteclassID2pId=null;
  /**
   * Favorite id to the id of the folder holding it; 0 means it sits at the root.
   */
  private Hashtable map_favoriteID2ClassID=null;
  /**
   * URL-encoded favorite URL to an ArrayList of favorite ids, since several favorites may share
   * one URL.
   */
  private Hashtable map_favoriteURL2ID=null;
  /**
   * Resource name to Integer id; when names repeat, the row read last wins.
   */
  private Hashtable map_rbac_resourceName2ID=null;
  /**
   * URL path to a HashMap whose keys are parameter maps from splitURL and whose values are
   * ArrayLists of favorite ids.
   */
  private Hashtable map_url2parammap=null;


  /**
   * Unit number put into each SQL filter; getInstance turns 0 into 1 before it gets here.
   */
  private int UNIT;
  /**
   * Loading goes through check, which does nothing on a null connection, so the fields stay null
   * until a later getInstance or checkValid supplies one.
   */
  private RBAC_cache(Connection con,int unit) {
   UNIT=unit;
   check(con);
  }
  /**
   * Loads only the name-to-id map, and only while it is still null, so once loaded this method
   * never refreshes it; rebuildCache is what replaces it.
   */
  public synchronized void reset_rbac_resourceName2ID(Connection con){
    if(con==null) return;
    if(this.map_rbac_resourceName2ID!=null) return;
    this.map_rbac_resourceName2ID=new Hashtable();
    DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id, name from oa_rbac_resource ");
    ds.retrieve();
    for (int i = 0; i < ds.getRowCount(); i++) {
      this.map_rbac_resourceName2ID.put(ds.getString(i, "name"), new Integer(ds.getInt(i,"id")));
    }
  }
  /**
   * Returns 0 for an unknown name or when no connection was available to load the map; name must
   * be non-null, because Hashtable rejects null keys.
   */
  public int rbacResourceName2Id(Connection con,String name){
    if(this.map_rbac_resourceName2ID==null) this.reset_rbac_resourceName2ID(con);
    if(this.map_rbac_resourceName2ID==null) return 0;
    if(this.map_rbac_resourceName2ID.containsKey(name)) return ((Integer)this.map_rbac_resourceName2ID.get(name)).intValue();
    return 0;
  }
  /**
   * Fast path: when all eight maps are present it returns at once. Otherwise it stops any running
   * rebuild and rebuilds on the calling thread.
   */
  private void check(Connection con){
    if(this.map_roleid2pid!=null && this.map_grantstate!=null && this.map_roleRight_config!=null && this.map_favoriteclassID2pId!=null && this.map_favoriteID2ClassID!=null && this.map_favoriteURL2ID!=null&&this.map_rbac_resourceName2ID!=null&&this.map_url2parammap!=null) return;
    if(con==null) return ;
    this.breakReduildCache();
    rebuildCache(con);
  }
  //refreshIng：正在重建缓存；refreshBreak：要求中断正在进行的重建。
  private volatile boolean refreshIng=false;
  private volatile boolean refreshBreak=false;


  /**
   * Returns at once when no rebuild is running. Otherwise it raises refreshBreak and polls every
   * 100 ms until the running rebuild's finally block clears refreshIng. It then lowers
   * refreshBreak so the next rebuild does not cancel itself.
   */
  public  void breakReduildCache(){
      if(this.refreshIng){
        refreshBreak=true;
        FF.log("已经在缓存权限，又有新的刷新命令过来， 因此上一次的刷新需要中断。");
        while(this.refreshIng){
          try {
            Thread.sleep(100);
          }
          catch (Exception e) {}
        }
      }
      refreshBreak=false;
  }

  /**
   * Each query is read in batches of oc rows, with the result set kept open between batches, and
   * refreshBreak is checked after each batch. Any exception, cancellation included, is only logged
   * and leaves the previous maps in the fields.
   */
  public void rebuildCache(Connection con){

      String cancelInfo="在缓存权限的过程中，另一个进程要求重新缓存权限，所以本次缓存被放弃";
      try{
        refreshIng=true;

      //在至多等待5秒的时间内，等待另一个刷新过程被中断。
      int wait=50;
      int wi=0;
      while (true){
        if(wi==wait) break;
        wi++;
        Thread.sleep(100);
        if(refreshBreak) throw new Exception(cancelInfo);
      }

    TimeMark tm=new TimeMark();
    DataStore_2 ds=null;
    // Rows fetched per batch.
    int oc=2000;
    int n=0;

    Hashtable t_map_roleid2pid=null;
    Hashtable t_map_grantstate=null;
    Hashtable t_map_roleRight_config=null;
    Hashtable t_map_favoriteclassID2pId=null;
    Hashtable t_map_favoriteID2ClassID=null;
    Hashtable t_map_favoriteURL2ID=null;
    Hashtable t_map_rbac_resourceName2ID=null;
    Hashtable t_map_url2parammap=null;

    t_map_rbac_resourceName2ID=new Hashtable();
    ds=DataStoreFactory.newDataStore(con,"select id, name from oa_rbac_resource ");
    ds.setOnceRetrieveCount(oc);
    ds.setCloseResultsetAfterRetrieveOnce(false);
    // retrieve returns the row count of the first batch and retrieveOnceMore returns the count of
    // the next; a count of 0 ends the loop.
    n=ds.retrieve();
    while(n>0){
     tm.stamp("缓存"+n+"笔数据，数据来源是："+ds.getSelect());
      for(int i=0;i<n;i++){
        t_map_rbac_resourceName2ID .put(ds.getString(i, "name"),new Integer(ds.getInt(i,"id")));
      }
      if (refreshBreak) throw new Exception(cancelInfo);
      // Clearing the buffer before the next batch makes row indexes 0 to n-1 refer to the new rows
      // only.
      ds.clearBuffer();
      n=ds.retrieveOnceMore();
    }

    t_map_roleid2pid =new Hashtable();
    ds=DataStoreFactory.newDataStore(con,"select id, pid from oa_role  where unit="+UNIT);
    ds.setOnceRetrieveCount(oc);
    ds.setCloseResultsetAfterRetrieveOnce(false);
    n=ds.retrieve();
    while(n>0){
      tm.stamp("缓存"+n+"笔数据，数据来源是："+ds.getSelect());
      for(int i=0;i<n;i++){
      Integer id=new Integer(ds.getInt(i,"id"));
      Integer pid=new Integer(ds.getInt(i,"pid"));
      t_map_roleid2pid.put(id,pid);
      }
      if (refreshBreak) throw new Exception(cancelInfo);
      ds.clearBuffer();
      n=ds.retrieveOnceMore();
    }

    t_map_grantstate=new Hashtable();
    t_map_roleRight_config=new Hashtable();
    // Rows with roleid 0 are loaded together with this unit's roles; getGrantStateForFlowResource
    // reads those role-0 entries.
    ds=DataStoreFactory.newDataStore(con," select * from oa_role_right where  (roleid=0 or roleid in ( select id from oa_role where unit="+UNIT+"))");
    ds.setOnceRetrieveCount(oc);
    ds.setCloseResultsetAfterRetrieveOnce(false);
    n=ds.retrieve();
    while(n>0){
      tm.stamp("缓存"+n+"笔数据，数据来源是："+ds.getSelect());
      for(int i=0;i<n;i++){
      // For role 5, type "url", resource 12 and operation 0 the key is "5-url-12-0"; when rows
      // repeat, the last one read wins.
      String key=this.buildKey(ds.getInt(i,"roleid"),ds.getString(i,"resourcetype"),ds.getInt(i,"resourceid"),ds.getInt(i,"operationid"));
      t_map_grantstate.put(key,new Integer(ds.getInt(i,"grantstate")));

      String key2=RBAC_cache.buildRoleResourceKey(ds.getInt(i,"roleid"),ds.getInt(i,"resourceid"));
      // The three config columns are joined, and a row whose joined text is exactly "," is not
      // stored, so getRoleResourceConfig returns "" for it.
      String t= ds.getString(i,"config")+ds.getString(i,"config2")+ds.getString(i,"config3");
      // This key holds only role and resource, so rows that differ only in type or operation share
      // one entry, and the last row read wins.
      if(!t.equals(",")) t_map_roleRight_config.put(key2,t);
      }

      if (refreshBreak) throw new Exception(cancelInfo);
      ds.clearBuffer();
      n=ds.retrieveOnceMore();
      tm.stamp("缓存到map");
    }

    t_map_favoriteclassID2pId=new Hashtable();
    ds=DataStoreFactory.newDataStore(con," select  id,  pid from oa_favorite_sys_class   where unit="+UNIT);
    ds.setOnceRetrieveCount(oc);
    ds.setCloseResultsetAfterRetrieveOnce(false);
    n=ds.retrieve();
    while(n>0){
      tm.stamp("缓存"+n+"笔数据，数据来源是："+ds.getSelect());
      for(int i=0;i<n;i++){
      Integer id=new Integer(ds.getInt(i,"id"));
      Integer pid=new Integer(ds.getInt(i,"pid"));
      t_map_favoriteclassID2pId.put(id,pid);
      }
      if (refreshBreak) throw new Exception(cancelInfo);
      ds.clearBuffer();
      n=ds.retrieveOnceMore();
    }

    t_map_favoriteID2ClassID=new Hashtable();
    t_map_favoriteURL2ID=new Hashtable();
    // URLs are stored after FF.URLEncoder, so needVerify and url2idlist find exact matches only
    // when given URLs in that same encoded form.
    ds=DataStoreFactory.newDataStore(con," select  id,  class_id ,  url from oa_favorite_sys   where unit="+UNIT);
    ds.setOnceRetrieveCount(oc);
    ds.setCloseResultsetAfterRetrieveOnce(false);
    n=ds.retrieve();
    while(n>0){
      tm.stamp("缓存"+n+"笔数据，数据来源是："+ds.getSelect());
      for(int i=0;i<n;i++){
      Integer id=new Integer(ds.getInt(i,"id"));
      Integer pid=new Integer(ds.getInt(i,"class_id"));
      t_map_favoriteID2ClassID.put(id,pid);

      String url=ds.getString(i,"url");
      url=FF.URLEncoder(url);
      ArrayList list;
      if (t_map_favoriteURL2ID.containsKey(url))
        list=(ArrayList)t_map_favoriteURL2ID.get(url);
      else{
        list=new ArrayList();
        t_map_favoriteURL2ID.put(url,list);
      }
      list.add(new Integer(ds.getInt(i,"id")));
      }
      if (refreshBreak) throw new Exception(cancelInfo);
      ds.clearBuffer();
      n=ds.retrieveOnceMore();
    }

    t_map_url2parammap=new Hashtable();
    // A second pass over the favorites builds the path-and-parameters index that url2idlist
    // searches when no exact URL matches.
    ds=DataStoreFactory.newDataStore(con," select  id, url  from oa_favorite_sys   where unit="+UNIT);
    ds.setOnceRetrieveCount(oc);
    ds.setCloseResultsetAfterRetrieveOnce(false);
    n=ds.retrieve();
    while(n>0){
      tm.stamp("缓存"+n+"笔数据，数据来源是："+ds.getSelect());
      for(int i=0;i<n;i++){

        int id=ds.getInt(i,"id");
        String url=ds.getString(i,"url");
        url=FF.URLEncoder(url);
        // The parameter map serves as a HashMap key, and map equality ignores order, so "a=1&b=2"
        // and "b=2&a=1" under one path share one id list.
        LinkedHashMap paramMap =new LinkedHashMap();
        String pureUrl=RBAC_cache.splitURL(url,paramMap);

        HashMap param2idListMap=null;
        if(t_map_url2parammap.containsKey(pureUrl))
          param2idListMap=(HashMap)t_map_url2parammap.get(pureUrl);
        else {
          param2idListMap=new HashMap();
          t_map_url2parammap.put(pureUrl,param2idListMap);
        }
        ArrayList idList=null;
        if(param2idListMap.containsKey(paramMap))
          idList=(ArrayList) param2idListMap.get(paramMap);
        else{
          idList=new ArrayList();
          param2idListMap.put(paramMap,idList);
        }
        idList.add(new Integer(id));
      }
      if (refreshBreak) throw new Exception(cancelInfo);
      ds.clearBuffer();
      n=ds.retrieveOnceMore();
    }

      // Assigned only after every query has completed; a cancelled or failed rebuild never gets
      // here, so readers keep the previous maps.
      map_roleid2pid=t_map_roleid2pid;
      map_grantstate=t_map_grantstate;
      map_roleRight_config=t_map_roleRight_config;
      map_favoriteclassID2pId=t_map_favoriteclassID2pId;
      map_favoriteID2ClassID=t_map_favoriteID2ClassID;
      map_favoriteURL2ID=t_map_favoriteURL2ID;
      map_rbac_resourceName2ID=t_map_rbac_resourceName2ID;
      map_url2parammap=t_map_url2parammap;

      tm.stamp("RBAC权限缓存刷新完成。");
  }
  catch (Exception e){
    FF.log(e.getMessage());
  }
  finally
  {
    // Must run even on failure, or breakReduildCache would poll forever.
    refreshIng=false;
  }
}
  // "http://host.example/path/aaa.jsp?tt=12&aa=c3cde99b5$cc'ffffee" => "http://host.example/path/aaa.jsp" , ("tt"="12","aa"="c3cde99b5$cc'ffffee")
  public static String splitURL(String url,LinkedHashMap map){
    int p=url.indexOf("?");
    if(p<0) return url;
    String ret=url.substring(0,p).trim();
    String source=url.substring(p);
    boolean useRE=false;
    if(useRE){
      RE re=new RE("([&?]){1}([a-zA-Z0-9_$]+)=([^&]*)");
      while(re.match(source)){
        String name=source.substring(re.getParenStart(2),re.getParenEnd(2));
        String value=source.substring(re.getParenStart(3),re.getParenEnd(3));
        source=source.substring(0,re.getParenStart(0))+source.substring(re.getParenEnd(0));
        map.put(name,value);
        if(source.equals("")) break;
      }
    }else{
     // Trace of "?x=1&y=2": the '?' is dropped, name x, rest "1&y=2", value "1", rest "y=2"; then
     // name y, value "2", and no '&' remains, so the loop stops. A value runs up to the next '&',
     // a repeated name overwrites the earlier value, and leading spaces of a value are trimmed.
     while(source.length()>0){
      if(source.startsWith("?") || source.startsWith("&")) source=source.substring(1);
      int p1=source.indexOf("=");
      // A trailing piece with no '=' ends parsing, so "?x=1&flag" yields only x=1; a piece without
      // '=' followed by others becomes part of the next name ("flag&x").
      if(p1<0) break;
      String name=source.substring(0,p1).trim();
      source=source.substring(p1+1).trim();
      int p2=source.indexOf("&");
      if(p2<0) p2=source.length();
      String value=source.substring(0,p2);
      map.put(name,value);
      if(p2==source.length()) break;
      source=source.substring(p2+1);
     }
    }
    return ret;
  }
  /**
   * Manual check that prints the encoding and splitting of sample strings; no other method in the
   * class calls it.
   */
  public static void main(String[] args) {
    String p="system_report.jsp?id=10000040&where=rq>='2011.11.11' and name like '%张三%'&aaa=123";
    System.out.println(FF.URLEncoder(p));
    LinkedHashMap map=new LinkedHashMap();
    String t=splitURL(p,map);
    System.out.println(t);
    String p2="runtask.jsp?task=teest1&a=JHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8IyR81eNCNzkwNTh8MTIwLjYyNDU0OHwzMC4xMDIzMDd8MHwyMDEyMDIwOHwwODUwMDZ8MTguMHw5OTk5fCMkfNXjQjc5MDU4fDEyMC42MjQ1NDh8MzAuMTAyMzA3fDB8MjAxMjAyMDh8MDg1MDA2fDE4LjB8OTk5OXwjJHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8IyR81eNCNzkwNTh8MTIwLjYyNDU0OHwzMC4xMDIzMDd8MHwyMDEyMDIwOHwwODUwMDZ8MTguMHw5OTk5fCMkfNXjQjc5MDU4fDEyMC42MjQ1NDh8MzAuMTAyMzA3fDB8MjAxMjAyMDh8MDg1MDA2fDE4LjB8OTk5OXwjJHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8IyR81eNCNzkwNTh8MTIwLjYyNDU0OHwzMC4xMDIzMDd8MHwyMDEyMDIwOHwwODUwMDZ8MTguMHw5OTk5fCMkfNXjQjc5MDU4fDEyMC42MjQ1NDh8MzAuMTAyMzA3fDB8MjAxMjAyMDh8MDg1MDA2fDE4LjB8OTk5OXwjJHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8IyR81eNCNzkwNTh8MTIwLjYyNDU0OHwzMC4xMDIzMDd8MHwyMDEyMDIwOHwwODUwMDZ8MTguMHw5OTk5fCMkfNXjQjc5MDU4fDEyMC42MjQ1NDh8MzAuMTAyMzA3fDB8MjAxMjAyMDh8MDg1MDA2fDE4LjB8OTk5OXwjJHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8IyR81eNCNzkwNTh8MTIwLjYyNDU0OHwzMC4xMDIzMDd8MHwyMDEyMDIwOHwwODUwMDZ8MTguMHw5OTk5fCMkfNXjQjc5MDU4fDEyMC42MjQ1NDh8MzAuMTAyMzA3fDB8MjAxMjAyMDh8MDg1MDA2fDE4LjB8OTk5OXwjJHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8IyR81eNCNzkwNTh8MTIwLjYyNDU0OHwzMC4xMDIzMDd8MHwyMDEyMDIwOHwwODUwMDZ8MTguMHw5OTk5fCMkfNXjQjc5MDU4fDEyMC42MjQ1NDh8MzAuMTAyMzA3fDB8MjAxMjAyMDh8MDg1MDA2fDE4LjB8OTk5OXwjJHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8IyR81eNCNzkwNTh8MTIwLjYyNDU0OHwzMC4xMDIzMDd8MHwyMDEyMDIwOHwwODUwMDZ8MTguMHw5OTk5fCMkfNXjQjc5MDU4fDEyMC42MjQ1NDh8MzAuMTAyMzA3fDB8MjAxMjAyMDh8MDg1MDA2fDE4LjB8OTk5OXwjJHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8IyR81eNCNzkwNTh8MTIwLjYyNDU0OHwzMC4xMDIzMDd8MHwyMDEyMDIwOHwwODUwMDZ8MTguMHw5OTk5fCMkfNXjQjc5MDU4fDEyMC42MjQ1NDh8MzAuMTAyMzA3fDB8MjAxMjAyMDh8MDg1MDA2fDE4LjB8OTk5OXwjJHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8IyR81eNCNzkwNTh8MTIwLjYyNDU0OHwzMC4xMDIzMDd8MHwyMDEyMDIwOHwwODUwMDZ8MTguMHw5OTk5fCMkfNXjQjc5MDU4fDEyMC42MjQ1NDh8MzAuMTAyMzA3fDB8MjAxMjAyMDh8MDg1MDA2fDE4LjB8OTk5OXwjJHzV40I3OTA1OHwxMjAuNjI0NTQ4fDMwLjEwMjMwN3wwfDIwMTIwMjA4fDA4NTAwNnwxOC4wfDk5OTl8Iw==";
    map.clear();
    String t2=splitURL(p2,map);
    System.out.println(t2);
    System.out.println(map.toString());
    String t3="$|浙A12345|120.624548|30.102307|0|20120208|085006|18.0|9999|#$|浙A12345|120.624548|30.102307|0|20120208|085006|18.0|9999|#$|浙A12345|120.624548|30.102307|0|20120208|085006|18.0|9999|#";
    String[] t3s=t3.split("[$]");
    for(int i=0;i<t3s.length;i++){
      System.out.println((i+1)+" $"+t3s[i]);
    }

  }


 /**
  * Example: (5, "url", 12, 0) gives "5-url-12-0", matching the keys rebuildCache stores.
  */
 public static String buildKey(int roleid,String resourcetype,int resourceid,int operationid) {
   return roleid+"-"+resourcetype+"-"+resourceid+"-"+operationid;
 }

  /**
   * Read and written only inside the synchronized getInstance.
   */
  private static Hashtable map_unit2instance=new Hashtable();

  //每个单位只创建一个实例，之后的调用都返回缓存中的实例。
  public synchronized static RBAC_cache getInstance(Connection con,int unit) {
    // Units 0 and 1 therefore share one instance.
    if(unit==0) unit=1;
    RBAC_cache ret;
    Integer key=new Integer(unit);
    if(map_unit2instance.containsKey(key)){
      ret=(RBAC_cache) map_unit2instance.get(key);
    }else{
      ret=new RBAC_cache(con,unit);
      map_unit2instance.put(key,ret);
    }
    // check also runs on a cached instance, so one created without a connection gets loaded once a
    // connection arrives; an already loaded instance returns immediately.
    ret.check(con);
    return ret;
  }


  /**
   * Only when the role map is null or empty does it borrow a pooled connection and call check; any
   * failure is swallowed, and the caller continues with whatever maps exist.
   */
  public void checkValid(){
    if( this.map_roleid2pid==null || map_roleid2pid.size()==0 ){
      DBF dbf=DBF.getInstance();
      Connection con=null;
      try {
        con=dbf.getConnection();
        this.check(con);
      } catch (Exception e) {
        return ;
      }
      finally{
        dbf.ReleaseConnection(con);
      }
    }
  }

  //刷新权限缓存
  public static void service_clearCache(int unit){
      DBF dbf=DBF.getInstance();
      Connection con=null;
      try {
        con=dbf.getConnection();
        FF.log("刷新权限设置缓存开始");
        RBAC_cache cache=RBAC_cache.getInstance(con,unit);
        cache.breakReduildCache();
        cache.rebuildCache(con);
        NewsHome.clearAllNewsCache();
        FF.log("刷新权限设置缓存结束");
      }
      catch(Exception e){
        FF.log("刷新权限设置缓存异常："+e.getMessage());
      }
      finally{
        dbf.ReleaseConnection(con);
      }
      FF.log("清除缓存目录开始");
      SystemFavoriteRBAC.clearAllSysFavoriteForUser();
      FF.log("清除缓存目录结束");
}

  /**
   * Returns true when the encoded URL matches a favorite exactly, or when url2idlist returns ids
   * or the -1 marker; it returns false while the URL map is not loaded.
   */
  public boolean needVerify(String url){
    this.checkValid();
    if(map_favoriteURL2ID==null) return false;
    if( map_favoriteURL2ID.containsKey(url) ) return true;
    if( url2idlist(url).size()>0 ) return true;
    return false;
  }

  /**
   * On an exact match it returns the cached list itself, not a copy. Otherwise each parameter set
   * stored under the same path adds its ids when the request contains all of its pairs. Example:
   * "r.jsp?id=5" stored as id 7 and a request for "r.jsp?id=5&x=1" gives [7]. A request for
   * "r.jsp" gives [-1], because its empty parameter set is a strict subset of {id=5}.
   */
  public ArrayList url2idlist(String url) {
    this.checkValid();
    if(map_favoriteURL2ID.containsKey(url)) return (ArrayList)map_favoriteURL2ID.get(url);
    ArrayList ret=new ArrayList();
    LinkedHashMap paramMap=new LinkedHashMap();
    String pureUrl=RBAC_cache.splitURL(url,paramMap);
    HashMap param2idListMap=null;
    if(map_url2parammap.containsKey(pureUrl))
          param2idListMap=(HashMap)map_url2parammap.get(pureUrl);
    else
      return ret;

    Iterator it= param2idListMap.keySet().iterator();
    while(it.hasNext()){
      LinkedHashMap params=(LinkedHashMap) it.next();
      if(this.contains(paramMap,params)){
        ArrayList list=(ArrayList)param2idListMap.get(params);
        ret.addAll(list);
      }
      // 缓存中的参数是url参数的真子集以外的情况：url参数少于配置参数时加入-1标记
      if(this.contains(params,paramMap)&&params.size()!=paramMap.size()){
        if(!ret.contains(new Integer(-1))) ret.add(new Integer(-1));
      }

    }
    return ret;
  }
  /**
   * True when every key of map2 is in map1 with an equal value; an empty map2 is always contained.
   */
  private static boolean contains(LinkedHashMap map1,LinkedHashMap map2){
      Iterator it=map2.keySet().iterator();
      while(it.hasNext()){
        String paramName=(String) it.next();
        if(!map1.containsKey(paramName)) return false;
        String paramValue2=(String)map2.get(paramName);
        String paramValue1=(String)map1.get(paramName);
        if (!paramValue1.equals(paramValue2)) return false;
      }
      return true;
  }



  /**
   * Returns 0 for a role not in the map, which onCommission then treats as top-level.
   */
  public int getRolePID(int roleid) {
    Integer key=new Integer(roleid);
    if(!map_roleid2pid.containsKey(key)) return 0;
    return ( (Integer)map_roleid2pid.get(key) ).intValue();
  }

  /**
   * Reads the role-0 entry for type "url", operation 0, for example key "0-url-12-0", and returns
   * 0 when it is absent.
   */
  public int getGrantStateForFlowResource(int resourceid){
    int grantstate=0;
    {
      if (grantstate == 0) {
        int roleid = 0, operationid = 0;
        String resourcetype = "url";
        String key = buildKey(roleid, resourcetype, resourceid, operationid);
        if (map_grantstate.containsKey(key)) grantstate = ( (Integer)map_grantstate.get(key)).
            intValue();
      }
    }
    return grantstate;
  }

 /**
  * The IGrantState lookup used when onCommission gets no igs; 0 when no row was stored.
  */
 public int getGrantState(int roleid,String resourcetype,int resourceid,int operationid){
   int grantstate=0;
   {
      String key= buildKey(roleid, resourcetype, resourceid, operationid);
      if (map_grantstate.containsKey(key)) grantstate = ( (Integer)map_grantstate.get(key)).intValue();
    }
    return grantstate;
 }

  /**
   * Resource id 0 is always granted. With a dependency name, at least one id from url2idlist must
   * be granted at operation 0 and, when dependOperationId is not 0, at that operation too; an
   * empty list denies. Grant states come from igs, or from this cache when igs is null. Example:
   * role 5 with parent 2, url 12 unset for role 5 but granted for role 2. The unset case asks role
   * 2, gets true and falls into the granted case. That case then checks the folder of url 12 for
   * role 5.
   */
  public boolean onCommission(int roleid, String resourcetype, int resourceid,
                              int operationid,IGrantState igs,String dependResourceName,int dependOperationId) {
    this.checkValid();
    if (resourceid == 0) return true;
    if(dependResourceName!=null){
      ArrayList list=url2idlist(dependResourceName);
      boolean granted=false;
      for(int i=0;i<list.size();i++){
        int dependResourceId=((Integer) list.get(i)).intValue();
        granted=this.onCommission(roleid, "url", dependResourceId, 0, igs);
        if(granted) break;
      }
      if(granted && dependOperationId!=0){
        for(int i=0;i<list.size();i++){
          int dependResourceId=((Integer) list.get(i)).intValue();
          granted=this.onCommission(roleid, "url", dependResourceId, dependOperationId, igs);
          if(granted) break;
        }
      }
      if (!granted) return false;
    }

    int rolepid = getRolePID(roleid);
    if (igs==null) igs=this;
    // 资源本身被剥夺时，其下的任何操作都没有授权
    if(operationid!=0&&igs.getGrantState(roleid,resourcetype,resourceid,0)==2) return false;
    int grantstate=igs.getGrantState(roleid,resourcetype,resourceid,operationid);
    {
      if (FF.log2sa) {
        User.rightCheckLog("角色" + roleid + "对" + resourcetype + "中，id=" + resourceid +
                           " operationid=" + operationid +
                           " 的授权状态是：" + grantstate +
                           " (0=未设置,1=授与,2=剥夺,3=继承)");
      }
    }
    // Unset and inherit share the top-level defaults: a positive id is denied and a non-positive
    // id is granted.
    switch (grantstate) {
      case 0: {
        if (rolepid == 0) {
          if(resourceid>0) {
            User.rightCheckLog("工作台上的资源，对于顶级角色，在没有显式设置时，缺省是不拥有授权");
            return false;
          }
          if(resourceid<=0) {
            User.rightCheckLog("工作流表单资源，对于顶级角色，在没有显式设置时，缺省是拥有授权");
            return true;
          }
        }
        // 没有显式设置权限，因此需要获取上级授权角色的授权状态，上级已授权时按授与继续检查
        boolean v=onCommission(rolepid, resourcetype, resourceid, operationid, igs);
        // A parent's denial is final; otherwise there is no break, so control falls into the
        // granted case and this role's folder chain is still checked.
        if(!v) return v;
      }
      case 1: {
        if( resourceid<=0 ) {
          return true;
        }
        // A folder is granted only when every ancestor folder up to the root is also granted to
        // the same role.
        if( resourcetype.equals( "folder" ) ){
          Integer id=new Integer(resourceid);
          int pclassid = ( (Integer)map_favoriteclassID2pId.get(id)).intValue();
          if (pclassid == 0) return true;  //根目录没有父目录。
          if( FF.log2sa ) User.rightCheckLog("继续检测上级目录的权限, pclassid="+pclassid);
          return onCommission(roleid,"folder",pclassid,0,igs,null,0);
        }else if( resourcetype.equals( "url" ) ){
          Integer urlid=new Integer(resourceid);
          // A URL favorite is checked through the folder that holds it; class_id 0 means it sits
          // at the root.
          int class_id = ( (Integer)map_favoriteID2ClassID.get(urlid)).intValue();
          if(class_id == 0) return true;  //这个url是一个根目录
          if( FF.log2sa ) User.rightCheckLog("继续检测上级目录的权限, class_id="+class_id);
          return onCommission(roleid, "folder",class_id,0,igs,null,0);
        }
        break;
      }
      case 2: {
        break;
      }
      case 3: {
        if (rolepid == 0 ) {
          if(resourceid>0) {
            return false;
          }
          if(resourceid<=0) {
            return true;
          }
        }
        // 不属于顶级角色，继承上级授权角色的授权状态
        return onCommission(rolepid, resourcetype, resourceid, operationid, igs);
      }
      default:
        return false;
    }
    if (FF.log2sa) {
      User.rightCheckLog("权限没有授与");
    }
    return false;
  }

  /**
   * Same check with no dependency.
   */
  public boolean onCommission(int roleid, String resourcetype, int resourceid,
                              int operationid, IGrantState igs) {
    return onCommission(roleid,  resourcetype,  resourceid,  operationid,igs,null,0);
  }

  /**
   * Returns "" when nothing was stored for this role and resource; the key ignores resource type
   * and operation.
   */
  public String getRoleResourceConfig(int roleid,int resID){
    String key=RBAC_cache.buildRoleResourceKey(roleid,resID);
    this.checkValid();
    if (map_roleRight_config.containsKey(key))
      return (String) map_roleRight_config.get(key);
    else
      return "";
  }

  /**
   * Example: (3, 2, 0, "t", "a", "b", "view") gives
   * "templateid:3,billtype:2,flowid:0,type:t,key1:a,key2:b,action:view," with a trailing comma.
   * When flowid is above 0, billType becomes -999999, so names for one flow do not vary by bill
   * type.
   */
  public static String buildTemplateResourceName(int templateID,int billType,int flowid,String type, String key1,String key2,String action){
    if(flowid>0) billType=-999999;
    String resName="templateid:"+templateID+","+
                "billtype:"+billType+","+
                "flowid:"+flowid+","+
                "type:"+type+","+
                "key1:"+key1+","+
                "key2:"+key2+","+
                "action:"+action+",";
    return resName;
  }

  /**
   * Example: (5, 12) gives "5-12", the key used by map_roleRight_config.
   */
  public static String buildRoleResourceKey(int roleid,int resID){
    return roleid+"-"+resID;
  }

 }
