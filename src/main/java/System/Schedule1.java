package System;

import java.util.TimerTask;

import javax.swing.JWindow;

class  Schedule1 extends TimerTask { 	
    InfoWindow window = null;
    int  runCount = 0;
    
	public Schedule1(JWindow target){    
	    this.window = (InfoWindow)target;
	    window.AddRef();
	}

	public void run(){
	    try{
	        // the first tick is skipped so the window stays visible for one period
	        if(runCount==0)     
	        {
	            runCount++;
	            return;
	        }
	        
            if(window!=null)
            {
                window.Release();
                if(window.refCount==0)
    		      window.setVisible(false);
    		}
    		
    		this.cancel();
        }catch(Exception e){}
	}
}
