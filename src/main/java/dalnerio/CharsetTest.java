/*
 * Reads the request parameter name, reverses its Escape encoding, logs it and keeps the result in
 * the public name field.
 */
package dalnerio;

import javax.servlet.http.HttpServletRequest;

import jun.db.util.Escape;

import dalnerio.util.FF;

public class CharsetTest {

  
  public String name ="";
  public CharsetTest(HttpServletRequest req){

    name = FF.GetStringFromRequest(req, "name", "");
    name = Escape.unescape(name);
   
    FF.log(name);
  }
  
 

}
