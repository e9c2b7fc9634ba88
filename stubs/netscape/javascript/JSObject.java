/*
 * Stand-in for the browser's LiveConnect bridge (netscape.javascript.JSObject of the Java
 * plug-in). The applets' browser host is gone: getWindow finds no browser window and throws, as
 * the plug-in did outside a page; every caller catches that and goes on without the page.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public static JSObject getWindow(Applet applet) {
		throw new IllegalStateException("no browser window hosts this applet");
	}

	public abstract Object call(String methodName, Object... args);
}
