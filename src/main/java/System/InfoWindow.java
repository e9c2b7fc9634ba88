/*
 * Draws a borderless popup window that shows one text string inside a framed box and repaints
 * whenever the text changes. A reference count, raised by AddRef and lowered by Release, lets
 * several Schedule1 timers share the window, and Schedule1 hides it once the count falls back to
 * zero.
 */
package System;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JWindow;

class InfoWindow extends JWindow {  

    String info = "";
  
    Component pWnd;
    
    int  refCount = 0;
    
    public void  AddRef() {
    	refCount++;
    }
    
    public void  Release() {
    	refCount--;
    }
    
    public InfoWindow(Component parent){
        pWnd = parent;
    }
    
    public void paint(Graphics g){  
        Rectangle rc =  this.getBounds();
        
        g.setColor(new Color(234,234,225));
        g.fillRect(0,0,rc.width-1,rc.height-1);
        g.setColor(new Color(128,128,192));
        g.setColor(Color.GRAY);
        g.drawRect(0,0,rc.width-1,rc.height-1);
        g.drawRect(1,1,rc.width-3,rc.height-3);
        g.drawRect(2,2,rc.width-5,rc.height-5);
        g.setColor(new Color(245,245,240));
        g.drawRect(3,3,rc.width-7,rc.height-7);
      
        // The text box is inset four pixels per side to clear the four nested border rectangles,
        // e.g. a 200x50 window gives a 192x42 box at (4,4).
        rc.x=4;
        rc.y=4;
        rc.width-=2*rc.x;
        rc.height-=2*rc.y;
        
        GF.DrawString((Graphics2D)g,rc,info,0,null,Color.BLACK,"宋体",12,false,false,false,2,2,true);
    }  
    
    public void  SetInfo(String s){
        if(s==null)
            return;
        info = s;
        repaint();
    }
}
