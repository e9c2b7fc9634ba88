/*
 * On class load, hands java.library.path to FF.log and loads the native library test; HardID
 * returns the trimmed HDID result, or CPUID's when that is empty.
 */
package dalnerio.jni;

import dalnerio.util.FF;

public class TestNative
{
  private native static String HDID();
  private native static String CPUID();
  
  static {
		FF.log(System.getProperty("java.library.path"));
		System.loadLibrary("test");
	}
  
  public static String HardID()
  {
	  String s = HDID().trim();
	  if(s.length()==0)
	  {
		  s = CPUID().trim();
	  }
	  return s;
  }
  
  public static void main(String[] args)
  {
    new TestNative();
    FF.log("result = " + TestNative.HardID());
  }
}
