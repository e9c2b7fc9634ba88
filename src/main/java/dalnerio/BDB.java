/*
 * Wraps a Berkeley DB JE environment as a string key-value store. init must run first: it opens
 * the static environment at a root directory that every instance shares. Each BDB instance then
 * opens one named database inside its own transaction, and close commits that transaction and
 * closes the database. set, get and delete pass a null transaction, so each runs on its own rather
 * than inside that transaction. Errors are logged and turned into false, a default value or
 * NOTFOUND instead of being thrown; shutdown closes the environment once instances are done.
 */
package dalnerio;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.EnvironmentStats;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import java.io.File;

import jun.db.util.TimeMark;

import dalnerio.util.FF;

public class BDB {

  
  /**
   * Stays null if init fails or is never called, in which case each constructor fails and only
   * logs the error.
   */
  private static Environment myDbEnvironment = null;
  private static String rootPath;
  
  public static void init(String path){
    FF.log("Berkekey DB 初始化根目录："+path);
    rootPath = path;
    FF.MkDirs(rootPath);
    // The lock file name is appended directly to the path, so the path needs a trailing separator
    // for this to reach the file.
    FF.DeleteFile(rootPath+"je.lck");//删除锁文件
    
    try{
      EnvironmentConfig envConfig = new EnvironmentConfig();
      envConfig.setAllowCreate(true);
      envConfig.setTransactional(true);
      // The cache is limited to 1048576 bytes, which is 1 MiB.
      envConfig.setCacheSize(1048576);
      // Setting both no-sync flags to false means each commit is written and synced to disk.
      envConfig.setTxnNoSync(false);
      envConfig.setTxnWriteNoSync(false);
      myDbEnvironment = new Environment(new File( rootPath ), envConfig);
    }catch(Exception e){
      FF.log("初始化Berkeley DB发生异常："+e.getMessage());
      
    }
  }
  
  public BDB(){
    this("default");
  }
  
  public BDB(String dbname){
    try{
      tm = new TimeMark();
      // This transaction stays open until close commits it or rolls it back.
      trans = myDbEnvironment.beginTransaction(null, null);
      DatabaseConfig dbConfig = new DatabaseConfig();
      dbConfig.setAllowCreate(true);
      dbConfig.setTransactional(true);
      db = myDbEnvironment.openDatabase( trans, dbname, dbConfig ); 
    }catch(Exception e){
      FF.log("初始化Berkeley DB发生异常："+e.getMessage());
      
    }
  }
  
  public boolean set(String key , String value){
    try{
      // Keys and values use the platform default charset, as get does, so reads must run under the
      // same charset as the writes.
      OperationStatus status= db.put(null,new DatabaseEntry(key.getBytes()),new DatabaseEntry(value.getBytes()));
      if(status != OperationStatus.SUCCESS){
        return false;
      }
      return true;
    }catch(Exception e){
      FF.log("在设置"+key+"="+value+"时发生异常："+e.getMessage());
      return false;
    }    
  }
  
  public String get(String key){
    return get(key,"");
  }
  
  public static String getENVState(){
    try{
      EnvironmentStats envs = myDbEnvironment.getStats(null);
      String s = envs.toString();
      s = FF.replaceAll(s, "\r", "<br>");
      s = FF.replaceAll(s, "\n", "<br>");
      return s;
    }catch(Exception e){
      return e.getMessage();
    }
  }
  
  public String get(String key,String defaultValue){
    try{
      DatabaseEntry  theData = new DatabaseEntry();
      // Any status other than SUCCESS, such as a missing key, yields defaultValue.
      if(db.get(null,new DatabaseEntry( key.getBytes()), theData, LockMode.DEFAULT)!= OperationStatus.SUCCESS) {
        return defaultValue;
      }
      byte[] retData = theData.getData();
      String foundData = new String(retData);
      return foundData;
    }catch(Exception e){
      FF.log("BDBDB 在得到"+key+"的值时发生异常："+e.getMessage());
      return defaultValue;
    }
  }
  
  public OperationStatus delete(String key){
    try{
      return db.delete(null,new DatabaseEntry( key.getBytes()) );
    }catch(Exception e){
      FF.log("BDBDB 在删除"+key+"的值时发生异常："+e.getMessage());
      return OperationStatus.NOTFOUND;
    }
  }
  
  private Database db = null;
  private Transaction trans = null;
  
  private TimeMark tm = null;
  
  public void close(){
    try{       
      // commit catches its own errors, so the rollback below runs only when db.close throws.
      commit();
      db.close();            
    }catch(Exception e){
      rollback();
      FF.log("关闭Berkeley DB发生异常："+e.getMessage());
    }
    // Records the time elapsed since the constructor created tm.
    tm.stamp("bdb生命周期");
  }
  
  private void commit() {      
    try {
      trans.commit();
    }catch (Exception e2){
      FF.log( "commit error: " + e2.getMessage() );
    }
  }
  
  private void rollback() {
    try {
      trans.abort();
    }catch (Exception e2){
      FF.log( "commit error: " + e2.getMessage() );
    }   
  }
  
  public static void shutdown(){
    try{ 
      // cleanLog runs before close so the log cleaning happens while the environment is still
      // open.
      myDbEnvironment.cleanLog();
      myDbEnvironment.close();   
    }catch(Exception e){
      FF.log("关闭Berkeley DB发生异常："+e.getMessage());
    }    
  }
  
}
