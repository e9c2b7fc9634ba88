/*
 * Holds one user's online span, from begin to end, queued by OnlineCheckLog.
 */
package dalnerio;

import java.util.Date;

class OntimeLog
{
   int userid;
   Date begin;
   Date end;
   public OntimeLog(int userid,Date begin,Date end)
   {
      this.userid=userid;
      this.begin=begin;
      this.end=end;
   }
}
