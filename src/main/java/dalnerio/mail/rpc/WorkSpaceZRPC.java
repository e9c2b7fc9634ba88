/*
 * Serves one folder of a unit's system favorites as JSON: the breadcrumb path from the root to the
 * folder, plus the subfolders and links inside it that the user's roles may see. getIcons walks
 * parent ids up oa_favorite_sys_class, loads every oa_favorite_sys row into an id-to-row lookup,
 * runs one union query for subfolders and links, then drops rows the roles may not see and fills
 * in image, URL and target columns before turning each remaining row into JSON. Failures set
 * success to false with the exception message.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.mail.jstl.SystemFavoriteInfo;
import dalnerio.mail.jstl.SystemFavoriteMetro;
import dalnerio.mail.jstl.SystemFavoriteRBAC;
import dalnerio.util.FF;

public class WorkSpaceZRPC extends ZRPC {

    /**
     * Expects p to hold an integer pid, the folder to list; a pid of 0 yields a path with only the
     * root entry. Returns success, message, data and path.
     */
    public
    JSONObject getIcons (JSONObject p) {
           
           DBF dbf = DBF.getInstance() ;
           Connection con = null ;
           JSONObject ret = null ;
           User user = dalnerio.User.getUserFromRequest(this.request) ;
           
           try{
               con = dbf.getConnection() ;
               ret = new JSONObject("{success:true , message:''}") ;
              
               int pid = p.getInt("pid") ;
               //从当前目录向上收集到根的路径
               JSONArray path = new JSONArray() ;
               int path_id = pid ;
               DataStore_2 pathDS = DataStoreFactory.newDataStore(con,"select  id , name , pid  from oa_favorite_sys_class") ;
               // Each step records the current folder and moves to its parent until a pid of 0 or
               // below; e.g. pid 7 with parent 3, whose parent is 0, collects [7, 3].
               while(path_id> 0  ){
                   pathDS.retrieve(" id="+ path_id );
                   JSONObject one = new JSONObject() ;
                   one.put("id"  , path_id) ;
                   one.put("name" , pathDS.getString(0 , "name")) ;
                   path_id = pathDS.getInt(0 , "pid") ;
                   
                   path.put(one) ;
               }
               // The collected path runs from child to root, so it is reversed behind a fixed root
               // entry with id 0: [7, 3] becomes [0, 3, 7].
               JSONArray path2 = new JSONArray() ;
               path2.put(new JSONObject().put("id", 0).put("name", "根目录")) ;
               for(int i=path.length()-1 ; i>=0 ; i-- ){
                    path2.put(path.get(i)) ;
               }
               

               ArrayList roleList = User.getRoleList(user.getId()) ;
               int unit = user.getUnit() ;
               Hashtable favoriteCache = null ;
               //缓存 oa_favorite_sys 的 id 到行号
               favoriteCache = new Hashtable() ;
               // All links are loaded once and indexed by id string, so each visible leaf reads
               // its url, target and summary by row number instead of querying per row.
               DataStore_2 dsLeaf = DataStoreFactory.newDataStore(con,"select  id , url , target ,summary from oa_favorite_sys") ;
               dsLeaf.retrieve();
               for(int i=0 ; i< dsLeaf.getRowCount() ; i ++ ){
                   favoriteCache.put( dsLeaf.getString(i , "id") , new Integer(i) ) ;
               }
               // Folders are limited to the user's unit and to pid, links to class_id pid, and
               // both need no>0. Empty placeholder columns give the two halves the same shape;
               // they are filled in below, and type_ tells the halves apart.
               String sql = "select  a.id , a.name , a.no  ,  " +
               		"  'node' as type_  , summary , '' as target , '' as url,  '' as img , '' as img_little , b.id as metro_id ,b.wiseoalastmodifydate " +
               		"  from oa_favorite_sys_class  a  " +
               		"  left join  oa_favorite_metro b on ( a.id= b.ref_id and b.type_='oa_favorite_sys_class') " +
                    "    where  unit="+unit+" and a.no>0 and  pid="+pid+" " +
                    "  union  all select  a.id , a.name , a.no ,  'leaf' as type_  ," +
                    "summary , a.target as target, '' as url,  '' as img  , '' as img_little   , b.id as metro_id   ,b.wiseoalastmodifydate " +
                    "     from oa_favorite_sys  a " +
                    "     left join  oa_favorite_metro b on ( a.id= b.ref_id and b.type_='oa_favorite_sys')   " +
                    "     where a.no>0 and  class_id="+pid+"  order by a.no" ;
               DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
               ds.retrieve();
               // Walking from the last row down means deleteRow(i) only shifts rows already
               // processed.
               for (int i = ds.getRowCount() -1   ; i >=0   ;  i--) {
                   String type = ds.getString(i, "type_") ;
                   int id =    ds.getInt(  i , "id") ;
                   
                   
                   if(type.equals("node")){
                       
                       if( SystemFavoriteRBAC.onCommission(con , unit , roleList  , "folder" , id) == false  ) {
                              ds.deleteRow(i) ;
                       }else{
                           String img = SystemFavoriteMetro.getImg(request, ds.getInt(i, "metro_id") ,  ds.getDate(i, "wiseoalastmodifydate") , true ,false ) ;
                           String img_little = SystemFavoriteInfo.getImg( null , unit ,id ) ;
                           // An empty small image falls back to the large metro image; leaves
                           // below do the same.
                           if(img_little.equals("") ) img_little =  img ;
                           ds.setValue(i , "img" , img ) ;
                           ds.setValue(i , "img_little" , img_little ) ;
                       }
                       
                   }else{
                          boolean  c = SystemFavoriteRBAC.onCommission( con , unit , roleList  , "url" , id) ;
                          if( c == false ) {
                                ds.deleteRow(i) ;
                          }else{
                               //url
                              int fr ;

                              fr = ((Integer)favoriteCache.get(String.valueOf(id))  ).intValue() ;
                              if(fr<0) FF.log(" id="+id + "无法找到对应的行") ;
                              String url = dsLeaf.getString(fr , "url") ;
                                // Backslashes become forward slashes before the URL is encoded as
                                // UTF-8.
                                url = url.replaceAll("\\\\", "/") ;
                                url = FF.URLEncoder(url, "UTF-8") ;
                              String target = dsLeaf.getString(fr , "target") ;
                              
                              // An empty target and mainFrame both end up as _self.
                              if(target.equals("")){
                                  target = "mainFrame" ;
                              }
                              if (target.equals("mainFrame")) target = "_self" ;
                              
                              //去除单引号
                              String name = ds.getString(i, "name")  ;
                                    name = FF.replaceAll(name, "'" , "")  ;
                                    url = FF.replaceAll(url, "'", "") ;
                              String originalURL = url ;

                              
                              //图标
                              String img = SystemFavoriteMetro.getImg(request, ds.getInt(i, "metro_id") ,  ds.getDate(i, "wiseoalastmodifydate") , false  ,false  ) ;
                                  
                              String  img_little =  SystemFavoriteInfo.getImg( null , unit ,id ) ;
                              if(img_little.equals("") ) img_little =  img ;
                              String summary = dsLeaf.getString(fr , "summary") ;
                              summary = FF.replaceAll(summary,"'","") ;
                              summary = FF.replaceAll(summary,"\"","") ;
                              ds.setValue(i, "name", name) ;
                              ds.setValue(i, "url", url) ;
                              ds.setValue(i, "target", target) ;
                              ds.setValue(i, "img", img) ;
                              ds.setValue(i, "img_little", img_little) ;  
                        }
                   }
               }
               // Only rows that passed the permission check remain; each becomes one JSON object.
               JSONArray data = new JSONArray() ;
                for(int i =0 ; i< ds.getRowCount() ; i++){
                    JSONObject one = ds.getJSON(i , true) ;
                    data.put(one) ;
                }
                ret.put("data", data) ;
                ret.put("path", path2) ;
           }catch(Exception e){
               ret.put("success", false) ;
               ret.put("message" , e.getMessage()) ;
           }finally{
               dbf.ReleaseConnection(con) ;
           }
          return ret ;
    }
}
