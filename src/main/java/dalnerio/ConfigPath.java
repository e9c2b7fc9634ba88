/*
 * Builds absolute paths to the configuration files under System_BaseInfo.iniPath and to the upload
 * directory, joining the parts with the platform file separator. Each call reads the current
 * iniPath, so a value set after startup takes effect, and changing dbConfigFileName selects
 * another pool file.
 */
package dalnerio;

import java.io.File;

import dalnerio.mail.jstl.System_BaseInfo;

public class ConfigPath {

  public static String dbConfigFileName = "proxool.xml";
  
  public static String getDBConfigFileName(){
    return System_BaseInfo.iniPath+File.separator+"dbpool"+File.separator+dbConfigFileName;
  }
  
  public static String getWiseINIFileName(){
    return System_BaseInfo.iniPath+File.separator+"wise.ini";
  }
  
  public static String getPortMapConfigFile(){
    return System_BaseInfo.iniPath+File.separator+"PortMap.cfg";
  }
  
  public static String getWiseIMINIFileName(){
    return System_BaseInfo.iniPath+File.separator+"wiseim.ini";
  }
  
  public static String getResetTaskINIFileName(){
    return System_BaseInfo.iniPath+File.separator+"resettask.ini";
  }
  
  public static String getUploadPath(){
    return System_BaseInfo.getUploadParentPath() + File.separator+"upload";    
  }

}
