/*
 * Servlet that writes the stored script of one SMS service, chosen by the "id" parameter, to the
 * response as UTF-8 bytes. GET is handled exactly like POST. If the stored script is shorter than
 * four characters, it sends a commented template instead, with an empty main(serviceNumber,
 * phoneNumber, serviceTelNumber, args) function. The connection is released in finally.
 */
package dalnerio.sms.jstl;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SMSScript extends HttpServlet {
   private String name = "";

   protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

      doPost(req, res);
   }
   
   protected void doPost(HttpServletRequest req, HttpServletResponse res)
         throws ServletException, IOException {

   	
   	 User.getUserFromRequest(req);
     int id = FF.GetIntFromRequest(req,"id",0);

     DBF dbf = DBF.getInstance();
     Connection con = null;
     BufferedOutputStream bos = null;
     try
     { con = dbf.getConnection();
     
       DataStore_2 ds = DataStoreFactory.newDataStore( con, "select taskscript from oa_sms_service  where id="+id);
       ds.retrieve();
       // Sets the response encoding to UTF-8, matching the getBytes("UTF-8") call used for the
       // body.
       FF.setResponseCharacterEncoding(req,res,"UTF-8");
       String mimeType = "text/html";
      
       
       bos = new BufferedOutputStream(res.getOutputStream());
       String s=ds.getString(0,"taskscript");
       // 脚本为空时输出默认模板
       if(s.length()<4) s= 
          "/* \n"+
          "serviceNumber 服务代码\n"+
          "phoneNumber 发信人电话\n"+
          "serviceTelNumber 提供服务的手机号\n"+
          "args 参数:  args.size() 参数个数，args.get(0) 得到第1个参数\n"+
          "*/\n"+
          "function main( serviceNumber  , phoneNumber , serviceTelNumber,args )\n"+
          "{\n"+
          "    \n"+
          "    \n"+
          "}\n";
       bos.write( s.getBytes( "UTF-8" ) );
       bos.flush();
       // bos is set to null after close; the finally block releases only the connection.
       bos.close();
       bos = null;
     }
     catch( Exception e )
     {
     }
     finally
     {
         dbf.ReleaseConnection(con);
     }
   }
}
