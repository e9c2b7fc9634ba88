/*
 * Passes servlet context start and shutdown to the AppRunner singleton.
 */
package IM.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
	
	public void contextInitialized(ServletContextEvent event) {
		AppRunner.getInstance().contextInitialized(event.getServletContext());
    }

	public void contextDestroyed(ServletContextEvent event) {
		AppRunner.getInstance().contextDestroyed(event.getServletContext());
	}

}
