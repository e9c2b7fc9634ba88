/*
 * Declares the calls a form script can make on its global object, from string and file helpers to
 * user, group, sequence, bill-number and messaging operations, and each implementation supplies
 * the abstract ones. Default methods give fallbacks: convenience forms that delegate to an
 * abstract method, and script-execution methods that throw UnsupportedOperationException until an
 * implementation overrides them. The script calls pass down in pairs, eval into $eval and the
 * timed RunScript into the untimed one, so overriding the inner method serves both.
 */
package dalnerio.flow.applet;

import java.awt.Color;
import java.util.HashMap;

import jun.db.core.DataStore_2;

/**
 * 表单脚本中“flow”对象提供的全局函数：客户端的 GlobalFunction 与服务端的 DalnerioTask 都实现它。
 * 带有默认实现的方法只有在有脚本引擎或有当前用户的实现中才有实际内容。
 */
public interface GlobalFunctionI {

	public String escape(String str);

	public String newJavaString(Object obj, String charset);

	public String unescape(String str);

	public String urlDecoder(String str, String charset);

	public String urlEncoder(String str, String charset);

	public String html2text(String html);

	public boolean fileExists(String fileName);

	public boolean deleteFile(String fileName);

	public void saveToFile(String fileName, String what, boolean append, String charset);

	public String someUserOfDepartment(int gwid, int bmid, String groupCode);

	public void sendQuickProcessWorkAction(int processid, int toUserid);

	public void sendQuickReceiveWorkAction(int userid);

	public String executeSQL(String dsn, Object sqls);

	public int theStepisOnlyOneCandidate(int workid, int priorStepUserId, int priorStepUserGroup, String nodeguid);

	public int importTF2006Flow(int toUnit, int spdxbm, int lch, int nodeid);

	public int newUser(int toUnit, String name, String showName, String ssoname, String password, int freezed, int oa);

	public int newGroup(int toUnit, int parentGroupId, String name, String code, String unitCode, boolean realGroup);

	public boolean addUserToGroup(int userid, int groupid);

	public String inputBox(String title, String tipInfo, String defaultValue, boolean isPassword, boolean isMultiRow);

	public void clearNewsListCacheOfSubjectAndItsParents(int subjectid);

	public String saveToServer(String what, String fullName);

	public void initSequence(String dsn, String key, String maxSQL);

	public int nextSequence(String dsn, String key);

	public String readXLS(String file);

	/**
	 * The two runTask forms are declared separately and neither delegates to the other here, so
	 * each implementation must supply both.
	 */
	public Object runTask(String taskCode, String args);

	public Object runTask(String taskCode, String args, int delayMS);

	public String sendInnerMail(String senderName, String title, String sendToList, String cc, String body,
			String attachmentFilePath, String referData);

	public void dispatchWork(int workid, String toList);

	public String callTaobaoTOP(String method, String request, int connectTimeout, int readTimeout);

	public String createCodeItem(String table, String pid, String internalCode, String className, String shortCut,
			boolean isLeaf, String summary);

	public String newTreeCode(String table, String parentID, String thisID, String internalCode, String classname,
			boolean isleaf, String jsonData);

	/**
	 * The full bill-number call; the three-argument default below forwards to it with an empty
	 * bill id.
	 */
	public String nextBillNo(String dsn, String tableName, int billType, String billid);

	public String getUserInfoFromActiveDirectory(String url, String username, String pwd);

	public String getServerIPAddress();

	public String getServerName();

	public String freemaker(String html, String jsonData);

	public String httpPost(String url, String config);

	/**
	 * There are two newColor forms, one from red, green and blue parts and one from a string; both
	 * are abstract, so implementations supply each.
	 */
	public Color newColor(int r, int g, int b);

	public Color newColor(String color);

	public boolean fileCopy(String fromFile, String toFile, boolean overWrite);

	public boolean mkDirs(String path);

	public String safeURL(String url);

	public String fillDataToXLS(String templateFile, DataStore_2 ds, String dsname, String descFile);

	public int sysFavoriteClassAddSub(int pid, String name, String shortName, String summary, int showOrder);

	public int sysFavoriteItemAddSub(int classid, String name, String url, String summary, int showOrder, String pos);

	public String getSysFavoriteItemInfo(int id);

	public String sysFavoriteItemEdit(int id, int pid, String name, String url, String summary, int showOrder, String pos);

	public String deleteSysFavoriteItem(int id);

	public String setFavoriteGrantStateForRole(String resourcetype, int roleid, int resourceid, int operationid,
			int grantstate);

	public String dd_sendMessage(int userid, String info);

	public String dd_sendLink(int userid, String title, String info, String href);

	/** 单据号，不指定单据id */
	public default String nextBillNo(String dsn, String tableName, int billType) {
		return nextBillNo(dsn, tableName, billType, "");
	}

	/** 汉字串的拼音首字母（小写） */
	public default String getFirstSpell(String s) {
		// Lowercases the uppercase initials from GetChinessFirstSpell, so "中国" yields "zg".
		return GetChinessFirstSpell.GetChineseSpell(s).toLowerCase();
	}

	/** 当前用户的信息；不知道当前用户的实现返回空的表 */
	public default HashMap getCurrentUserInfo() {
		// A fresh map is built on each call, so a caller that fills it does not affect later
		// calls.
		return new HashMap();
	}

	/** 停止正在执行的工作；没有后台工作的实现什么都不做 */
	public default void stop() {
	}

	/** 执行脚本中的函数 */
	public default Object RunScript(String funcName, Object[] functionArgs) {
		// The message names funcName so the failing script call can be traced.
		throw new UnsupportedOperationException("没有可用的脚本引擎，不能执行" + funcName);
	}

	/** 在限定的秒数内执行脚本中的函数 */
	public default Object RunScript(String funcName, Object[] functionArgs, int timeout) {
		// The default ignores timeout and runs with no limit, so an implementation that overrides
		// only the two-argument form gets no time limit.
		return RunScript(funcName, functionArgs);
	}

	/** 执行一段脚本 */
	public default Object eval(String script) {
		// Runs with single set to false, so the script may run alongside others.
		return $eval(script, false);
	}

	/** 执行一段脚本；single为true时不与其它脚本同时执行 */
	public default Object $eval(String script, boolean single) {
		// Both eval and this method end here unless overridden, so an implementation with an
		// engine need only override this one to support both.
		throw new UnsupportedOperationException("没有可用的脚本引擎，不能执行脚本");
	}
}
