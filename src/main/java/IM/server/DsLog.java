/*
 * Singleton logger whose four levels all write to FF.log without any distinction between them.
 */
package IM.server;

import dalnerio.util.FF;

 public class DsLog {
	 
	 public static DsLog dslog = new DsLog();

	 private DsLog(){
		 
	 }
	 
	public static DsLog getLog(){
		return dslog;
	}
	
	public void error(Object v){
		FF.log(v);
	}
	
	public void info(Object v){
		FF.log(v);
	}
	
	public void debug(Object v){
		FF.log(v);
	}
	public void warn(Object v){
		FF.log(v);
	}
}
