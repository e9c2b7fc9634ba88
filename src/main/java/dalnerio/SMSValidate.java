package dalnerio;

import java.util.Hashtable;

/**
 * Verification codes sent by SMS to a mobile number: smsCodeIsValid checks what the user typed
 * against the code held for that number ({code, expiry in ms}); a code holds until its expiry
 * and once.
 */
public class SMSValidate {

	private static final Hashtable<String, String[]> codes = new Hashtable<String, String[]>();

	/** true when code is the one sent to mobile and still valid; otherwise it throws the reason. */
	public static boolean smsCodeIsValid(String mobile, String code) throws Exception {
		if (mobile == null || mobile.trim().equals(""))
			throw new Exception("没有手机号码");
		String[] c = codes.get(mobile.trim());
		if (c == null || Long.parseLong(c[1]) < System.currentTimeMillis())
			throw new Exception("短信验证码已过期，请重新获取");
		if (code == null || !c[0].equals(code.trim()))
			throw new Exception("短信验证码错误");
		codes.remove(mobile.trim());
		return true;
	}
}
