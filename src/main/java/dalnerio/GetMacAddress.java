/*
 * Finds this machine's network hardware address by running the platform's network-configuration
 * command and scanning its text output. On Windows, execute runs ipconfig /all through Start and
 * collects every output line, then parseCommand cuts the address out of the joined text. On other
 * systems getMacAddress runs ifconfig itself and takes the first colon-separated address on the
 * first line containing "HWaddr".
 */
package dalnerio;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalnerio.util.FF;

public class GetMacAddress {
	/**
	 * Holds the process most recently launched by Start, which destroys any previous one before
	 * starting the next.
	 */
	Process p;
	/**
	 * Returns all output lines in order, or null on any exception; if Start fails, p is left null,
	 * so p.getInputStream throws and the result is null.
	 */
	private Vector execute(String shellCommand)
	{
	    try
	    {
	        Start(shellCommand);
	        Vector    vResult = new Vector();
	        DataInputStream in = new DataInputStream(p.getInputStream());
	        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	        while (true)
	        {
	        	String line = reader.readLine();
	            if (line == null)
	                break;
	            vResult.addElement(line);
	        }
	        reader.close();
	        
	        return vResult;
	    }
	    catch (Exception e)
	    {
	    }
	    return null;
	}
	private void Start(String shellCommand)
	{
	    try
	    {
	        if (p != null)
	        {
	            p.destroy();
	            p = null;
	        }
	        Runtime sys = Runtime.getRuntime();
	        p = sys.exec(shellCommand);
	    }
	    catch (Exception e)
	    {
	    	FF.log(e.toString());
	    }
	}
	
    /**
    * 获取MAC地址的功能，网卡的实际地址
    */
   public String getMacAddress() {
       // Lower-casing first means any OS name containing "windows", in any case, takes this
       // branch.
       if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
           String cmd;

           //以区分Nt和95/98
           if (!System.getProperty("os.name").equals("Windows NT")) {
               cmd = new String("cmd.exe /c ipconfig /all");
           } else {
               cmd = new String("command.com /c ipconfig /all");
           }

          Vector resultCmd = this.execute(cmd);
          // Vector.toString joins the lines as "[line1, line2, ...]", so parseCommand searches one
          // string covering the whole output.
          return parseCommand(resultCmd.toString());
          
       }
       else
       {
    	   String mac = "";  
    	    String line = null;  
    	    String cmd = "ifconfig";  
    	    try {  
    	        Process p = Runtime.getRuntime().exec(cmd);  
    	        InputStream in = p.getInputStream();  
    	        BufferedReader br = new BufferedReader(new InputStreamReader(in));  
    	        while ((line = br.readLine()) != null)  
    	        {  
    	            if (line.indexOf("HWaddr") == -1)  
    	                continue;  
    	            // Matches six two-digit upper-case hex groups joined by colons, e.g.
    	            // 00:1A:2B:3C:4D:5E; lower-case hex digits do not match.
    	            Pattern p1 = Pattern.compile("([0-9A-F]{2,2}:){5,5}[0-9A-F]{2,2}");  
    	            Matcher m = p1.matcher(line);  
    	            if (m.find())  
    	            {  
    	                mac = m.group();  
    	            }  
    	            // Stops at the first HWaddr line even without a match, leaving mac as "".
    	            break;  
    	        }  
    	        in.close();  
    	        br.close();  
    	        System.out.println("mac="+mac);
    	        return mac;
    	    } catch(IOException e) {  
    	        e.printStackTrace();
    	        return "";
    	    }  
      }
   }
   private String parseCommand(String s)
   {
	   String find = "Physical Address. . . . . . . . . :";
	   int findIndex = s.indexOf(find);
	   if (findIndex==-1)
	   {
		   // Fallback label for Chinese-localized ipconfig output.
		   find = "物理地址. . . . . . . . . . . . . :";
		   findIndex = s.indexOf(find);
	   }
	   // The +1 skips the space after the colon, and 17 characters cover six two-digit groups plus
	   // five separators, e.g. "00-1A-2B-3C-4D-5E"; substring throws if fewer characters follow.
	   if (findIndex!=-1)
		 return s.substring(findIndex + find.length()+1, findIndex + find.length()+1+17);
	   else
		 return "not find macAddress";
   }

  public static void main(String[] args) {
      GetMacAddress test1 = new GetMacAddress();
      System.out.print(test1.getMacAddress());
  }
}
