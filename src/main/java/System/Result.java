/*
 * Carries a serializable success flag, numeric error code and error text, all set by the single
 * constructor.
 */
package System;

import java.io.Serializable;

public class Result implements Serializable {
    public boolean  Success = false ;
    public int   ErrorCode = -1;
    public String ErrorText = "error";
    
    public Result(boolean res,int ec,String et){
        Success = res;
        ErrorCode = ec;
        ErrorText = et;
    }
    
}
