/*
 * A sample ZRPC subclass whose hello method returns the value parameter with a greeting appended,
 * reporting success or failure in the returned JSON.
 */
package dalnerio;

import org.json.JSONObject;

public class ZRpcDemo extends ZRPC{
  public ZRpcDemo()
  {
  }

  public JSONObject hello( JSONObject p )
  {
    JSONObject ret = null;
    try
    {
      ret = new JSONObject( "{success:true , message:''}" );
      ret.put( "value" ,  p.getString("value")+" 你好!" );
      return ret;
    }catch(Exception e)
    {
      try
      {
        ret.put("success" , false);
        ret.put( "message" ,e.getMessage()  );
      }catch( Exception e2 )
      {
      }
      return ret;
    }
  }

}
