/*
 * Measures elapsed time and logs it through FF.log when enabled. Each instance takes a label
 * "No.n" from a shared atomic counter. Each stamp call reports the time since the previous stamp
 * and the time since construction.
 */
package dalnerio.util;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeStamp
{
  long t;
  long t0;
  boolean enabled=true;
  String guid;

  public static AtomicInteger index = new AtomicInteger(1);

  public TimeStamp()
  {
    this(true);

  }

  public TimeStamp(boolean enabled_)
  {
    t = System.currentTimeMillis();
    t0 = t;
    this.enabled=enabled_;
    if  (enabled)
    {
      FF.log("开始时间：" + new java.util.Date());
    }
    this.guid="No."+ index.getAndIncrement();
  }

  public void stamp(String tip)
  {
    if (!enabled)
    {
      return;
    }
    long now = System.currentTimeMillis();
    FF.log( this.guid + " "+ tip + "。耗时：" + (now - t) + "毫秒，累计耗时：" +
           (now - t0) + "毫秒");
    // Moving t forward makes the next stamp report only the interval since this one, while t0
    // keeps the running total.
    t = now;
  }

}
