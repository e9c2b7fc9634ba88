/*
 * Loads every row of edu_librarylist once into a static Hashtable, keyed by its id column and
 * stored as a JSONObject, then serves lookups from that map. clearCache_edu_librarylist empties
 * the map, so the next lookup reloads the whole table.
 */
package educ.util;

import java.sql.Connection;
import java.util.Hashtable;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.util.FF;

public class EducCache{

private static Hashtable edu_librarylist = new Hashtable();

  public static synchronized void clearCache_edu_librarylist(){
	  if( edu_librarylist.size()==0 )return;
	  edu_librarylist.clear();
  }


public static JSONObject getLibraryConfig(Connection con,String libraryId ){
	
	if(edu_librarylist.size()== 0){
	synchronized(EducCache.class){
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from edu_librarylist");
		ds.retrieve();
		for(int i=0;i<ds.getRowCount();i++){
			edu_librarylist.put(ds.getString(i,"id"), FF.dataStoreRow2JSONObject(ds,i) );
		}
	}
	}
	
	if(edu_librarylist.containsKey(libraryId)){
		return  (JSONObject)edu_librarylist.get(libraryId);
	}else{
		// An unknown id gets a new empty object rather than null.
		return new JSONObject();
	}
}
	


}
