/*
 * Applet entry point that fills its content pane with a single FormMain, passing the applet's code
 * base URL as the server home.
 */
package WiseReport;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JApplet;

public class AppletWiseReport extends JApplet {
    //Initialize the applet
    public void init() {
        Container cc = getContentPane();
        cc.setLayout(new BorderLayout());
        String s = getCodeBase().toString();
        FormMain f = new FormMain(s);
        cc.add(f,BorderLayout.CENTER);
    }
}
