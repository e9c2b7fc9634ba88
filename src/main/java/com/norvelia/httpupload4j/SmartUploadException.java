/*
 * Checked exception carrying a message; it can be constructed only from within its own package.
 */
package com.norvelia.httpupload4j;

public class SmartUploadException extends Exception {
	SmartUploadException(String desc) {
		super(desc);
	}
}
