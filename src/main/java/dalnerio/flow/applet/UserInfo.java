/*
 * A serializable record of a user's id and names; toString returns showname, so lists and combo
 * boxes display that name.
 */
package dalnerio.flow.applet;

import java.io.Serializable;

/**
 * 用户的简要信息，经RPC在服务端与表单之间传递。
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name = "";
	public String showname = "";
	public String ssoname = "";

	public String toString() {
		return showname;
	}
}
