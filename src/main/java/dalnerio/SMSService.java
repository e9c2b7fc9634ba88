/*
 * Servlet that accepts a text message over HTTP, hands it to the SMS pool for sending, and answers
 * ok or an error message. The local host's addresses are resolved once, when the class loads, and
 * a request is refused when it comes from one of them. POST is handled as GET.
 */
package dalnerio;

import IM.smsprovider.SMSDefault;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sms.SMSMsg;
import sms.SMSPool;

import dalnerio.util.FF;

public class SMSService extends HttpServlet
{
   private static InetAddress[] addrs = null;

   static
   {
      try
      {
         // If resolution fails, addrs stays null.
         addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
      }
      catch (Exception e)
      {

      }
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse res)
         throws ServletException, IOException
   {
      ServletOutputStream out = res.getOutputStream();
      DBF dbf = DBF.getInstance();
      Connection con = null;
      try
      {

         con = dbf.getConnection();

         req.getRemoteHost();
         String addr = req.getRemoteAddr();
         for (int i = 0; i < addrs.length; i++)
         {
            if (addr.equals(addrs[i].getHostAddress()))
            {
               throw new Exception("不能自己作为自己的代理，这将导致死循环");
            }
         }
         FF.log(SMSDefault.clients);
         // sender and unit default to 0, and tel and msg default to empty.
         int sender = FF.GetIntFromRequest(req, "sender", 0);
         int unit = FF.GetIntFromRequest(req, "unit", 0);
         String tel = FF.GetStringFromRequest(req, "tel", "");
         String msg = FF.GetStringFromRequest(req, "msg", "");
         // A missing number or text ends the request with an empty body and nothing queued.
         if (tel.equals("") || msg.equals(""))
            return;
            SMSMsg shortMessage=new SMSMsg(sender,unit,tel,msg);
               // The message is queued using the connection taken above, which finally releases.
               SMSPool.newSendTask(con, shortMessage);
               out.write("ok".getBytes());
               out.flush();
               out.close();
      }
      catch (Exception e)
      {
         FF.log(e.getMessage());
         out.write(e.getMessage().getBytes());
         out.flush();
         out.close();
      }
      finally
      {
         dbf.ReleaseConnection(con);
      }
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse res)
         throws ServletException, IOException
   {
      doGet(req, res);
   }

}
