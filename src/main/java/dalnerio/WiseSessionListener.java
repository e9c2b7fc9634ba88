/*
 * Logs each session's creation with the current time, and its destruction with the show name of
 * its user attribute, or an empty string when none is bound.
 */
package dalnerio;

import java.util.Date;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import dalnerio.util.FF;

public class WiseSessionListener implements HttpSessionListener
{
	public void sessionCreated( HttpSessionEvent e)
	{
		FF.log( "session创建：" + new Date());
	}

	public void sessionDestroyed( HttpSessionEvent e)
	{
		User user= (User)e.getSession().getAttribute( "user");
		FF.log( "session销毁:" + (user == null ? "" : user.getShowName()));
	}

}
