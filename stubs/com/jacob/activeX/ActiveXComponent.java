/*
 * Stand-in for com.jacob.activeX.ActiveXComponent of the JACOB Java-COM bridge, which starts a COM
 * server (Word.Application, Excel.Application) by its ProgID. There is no Windows COM and no JACOB
 * native library here, so creating one fails with ComFailException, an exception the callers
 * already catch, and they take their path without COM.
 */
package com.jacob.activeX;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class ActiveXComponent extends Dispatch {
	public ActiveXComponent(String progId) {
		throw new ComFailException("Can't create " + progId + ": no COM is available on this machine");
	}

	public Variant getProperty(String name) {
		return Dispatch.get(this, name);
	}

	public void setProperty(String name, Variant value) {
		Dispatch.put(this, name, value);
	}

	public Variant invoke(String name, Variant[] args) {
		return Dispatch.call(this, name, (Object[]) args);
	}
}
