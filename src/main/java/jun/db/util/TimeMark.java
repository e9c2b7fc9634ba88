/*
 * Measures wall-clock milliseconds since the previous stamp and since construction, printing or
 * returning both figures.
 */
package jun.db.util;

public class TimeMark {
	long t;
	long t0;
	boolean enabled=true;
	public TimeMark(){
		this(true);
	}
	public TimeMark(boolean enabled){
		this.enabled=enabled;
		t=System.currentTimeMillis();
		t0=t;
	}
	
	public void stamp(String tip){
		if(!enabled)return ;
		long t2=System.currentTimeMillis();
		System.out.println(tip+"  耗时："+(t2-t)+"毫秒，累计耗时："+(t2-t0)+"毫秒");
		t=t2;
	}
	
	/**
	 * Unlike stamp(tip), ignores enabled and leaves the lap start unchanged.
	 */
	public String stamp(){
		long t2=System.currentTimeMillis();
		return "  耗时："+(t2-t)+"毫秒，累计耗时："+(t2-t0)+"毫秒";
	}
}
