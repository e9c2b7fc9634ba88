/*
 * Logs the name of each session attribute as it is added or removed through FF.log; replacements
 * are received but ignored.
 */
package dalnerio;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import dalnerio.util.FF;

public class WiseSessionAttributeListener implements HttpSessionAttributeListener
{
	public void attributeAdded( HttpSessionBindingEvent e)
	{
		FF.log( "create name=" + e.getName());
	}

	public void attributeRemoved( HttpSessionBindingEvent e)
	{
		FF.log( "destroy  name=" + e.getName());
	}

	public void attributeReplaced( HttpSessionBindingEvent e)
	{

	}
}
