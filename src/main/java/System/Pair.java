/*
 * Holds an untyped key and value together as one serializable object.
 */
package System;

import java.io.Serializable;

public class Pair implements Serializable{
    public Object key = null;
    public Object value = null;
    
    public Pair(Object k,Object v){
        key = k;
        value = v;
    }
    public Pair(){
        
    }
    
}
