package dalnerio;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * Verification codes sent by SMS to a mobile number: newCode makes the code for a number (to put
 * into the message, e.g. through CallByJS.smsCode), smsCodeIsValid checks what the user typed.
 * A code holds for ten minutes and once.
 */
public class SMSValidate {

	private static final long VALID_MS = 10 * 60 * 1000L;

	private static final SecureRandom random = new SecureRandom();

	private static final Hashtable<String, String[]> codes = new Hashtable<String, String[]>();

	/** A new six-digit code for mobile; it replaces the one sent before. */
	public static String newCode(String mobile) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(mobile.trim(), new String[] { code, String.valueOf(System.currentTimeMillis() + VALID_MS) });
		return code;
	}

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
