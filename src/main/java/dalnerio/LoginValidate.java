package dalnerio;

import dalnerio.util.FF;

public class LoginValidate {
	public String validate(String name, String pwd) {
		String ret;
		FF.log("=====   "+name);
		if (User.UserName2ID(name) < 0)
			return "用户不存在";

		String state = User.getUserInfo(name, "state");
		if (state.equals("1")) {
			String ts = User.getUserInfo(name, "password");

			if (ts.length() == 32)// md5 ciphertext 32 length
			{
				if (FF.MD5(ts).equalsIgnoreCase(pwd)) // pwd is md5
					ret = "";
				else if (ts.equals(pwd)) // pwd is plaintext
					ret = "";
				else if (ts.equalsIgnoreCase(FF.MD5(pwd))) // pwd is ciphertext
					ret = "";
				else
					ret = "密码错误";
			} else {
				if (ts.equals(pwd)) // pwd is plaintext
					ret = "";
				else if (FF.MD5(ts).equalsIgnoreCase(pwd)) // pwd is ciphertext
					ret = "";
				else
					ret = "密码错误";
			}

		} else
			ret = "用户被设置成禁止登录";

		return ret;
	}
}
