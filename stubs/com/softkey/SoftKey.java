/*
 * Stand-in for com.softkey.SoftKey, the licence dongle vendor's string cipher used to check what a
 * dongle holds. The vendor's cipher is not available here, and with no dongle present (see
 * jsyunew3) there is nothing to check against, so StrEnc refuses rather than invent a value.
 */
package com.softkey;

public class SoftKey {
	public SoftKey() {
	}

	public String StrEnc(String in, String key) {
		throw new UnsupportedOperationException("the licence dongle's cipher is not available on this machine");
	}
}
