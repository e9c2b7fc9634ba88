/*
 * Loads a form template from the server over RPC and builds a spreadsheet WorkBook from it through
 * ZExcelTool. It then applies rights, default and auto-fill values and lookup configurations, and
 * runs the template's JavaScript in one Rhino scope that cell formulas, workbook events and
 * data-store parameter lookups all call back into. start() runs init() either on the calling
 * thread or on a daemon thread, and builds the Swing view afterwards on the event thread. stop()
 * disables the book and drops the scope, so script calls return null from then on. Rights are read
 * from rightMap keys made of sheet GUID, element name and rightAction, with node-keyed lists as a
 * fallback when useOldFlowSecurity is set. UI2XML walks the same book to produce a compressed XML
 * snapshot for export.
 */
package dalnerio.flow.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.nfunk.jep.ParseException;

import jun.db.core.ColumnProperty;
import jun.db.core.DataStoreActionAdapter;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base64Coder;
import jun.db.util.Escape;

import sollevex.RPC;
import sollevex.RPCParameter;

import excel.brick.Brick;
import excel.brick.Chart;
import excel.brick.PageBar;
import excel.core.Cell;
import excel.core.DBBindConfig;
import excel.core.DataSourceConfig;
import excel.core.EditStyle;
import excel.core.Property;
import excel.core.Range;
import excel.core.RowPropertyManage;
import excel.core.WorkBook;
import excel.core.WorkSheet;
import excel.jep.function.PostfixMathCommand;

/**
 * 表单：从服务端装入模板（界面、数据源、绑定、编辑风格、控件、脚本与权限），建立工作簿，
 * 运行模板脚本并响应工作簿的事件。serverMode 为 true 时在服务端运行，不建立界面。
 */
public class FlowForm extends JPanel {

	/**
	 * Compared with the "type" parameter held in formType. FT_Flow enables the node-based brick
	 * lists, and FT_Report exempts bricks from the view-mode block in brickIsEnabled.
	 */
	public static final String FT_Flow = "flow";
	public static final String FT_Bill = "bill";
	public static final String FT_Report = "report";
	/** AutoDoSomething 参数：装入后检索报表数据以便导出 */
	public static final String CS_AUTODO_EXPORT = "export";
	/** 派工按钮的名称 */
	public static final String cs_vb_paigong = "flowform_vb_paigong";

	/**
	 * Relative to HomeURL. Used for the LoadConfig, ReloadScript and getProcessOwnerId calls.
	 */
	private static final String CONFIG_SERVLET = "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig";

	public String HomeURL = "";
	public String GUID = "";
	public String TemplateID = "";
	public String RedirectTemplateID = "";
	public WorkBook book = null;
	/** 工作表guid(或all)+单元格别名 -> AutoComplete */
	public HashMap autoCompleteConfig = new HashMap();
	/** RelativeData.buildKey -> RelativeData 的列表 */
	public HashMap relativeConfig = new HashMap();
	/** 工作表guid+单元格名(或别名) -> CodeHelpConfig */
	public HashMap codeHelpConfig = new HashMap();
	/** 交互下拉列表的缓存 */
	public HashMap dynamicDDLBMap = new HashMap();
	/** 数据表的上下级关系：表名 -> {parent:上级表, sub:[下级表]} */
	public HashMap tableTree = null;
	/**
	 * When false, applyColumnRights still writes the node-based column properties but skips the
	 * pass that hides bound cells.
	 */
	public boolean columnViewNeedCheck = true;
	public boolean doubleClickToSort = true;
	/**
	 * When true, start works synchronously, no Swing view is built, dialogs are skipped, and
	 * createDataStore reads through the database pool directly.
	 */
	public boolean serverMode = false;
	public boolean uiInitOK = false;
	/**
	 * A Boolean object: only TRUE forces synchronous start, so null behaves like FALSE.
	 */
	public Boolean initSync = Boolean.FALSE;
	public PrintStream systemout = null;

	/**
	 * Never null, because the constructor substitutes an empty object. It is read through p().
	 */
	private final JSONObject params;
	private final String param;
	private final Container parentContainer;
	/**
	 * Replaced by the loaded config in init when null, so auto-fill and getCurrentUserInfo then
	 * read the user keys from the template response.
	 */
	private RPCParameter userInfo;
	private RPCParameter config = null;
	/**
	 * Null before initScript and after stop. Each script entry point checks it first.
	 */
	private Scriptable scope = null;
	private GlobalFunction gf = null;
	private String formType = "";
	private String action = "new";
	/**
	 * Suffix of every rightMap key for bricks and cell clicks, derived in init from flow_action or
	 * action.
	 */
	private String rightAction = "edit";
	/**
	 * Prefix of every entry in the node-based rights lists. Empty outside a flow step.
	 */
	private String nodeGuid = "";
	private HashMap rightMap = new HashMap();
	private boolean useOldFlowSecurity = false;
	private ArrayList brickEnabledList = new ArrayList();
	private ArrayList cellClickDisabledList = new ArrayList();
	private ArrayList sheetUnVisibleList = new ArrayList();
	private ArrayList editableColumnList = new ArrayList();
	private ArrayList unVisibleColumnList = new ArrayList();
	private HashMap autoFillValueMap = new HashMap();
	private String autoTitleDefine = "";
	private String autoTitle = "";
	private boolean started = false;
	private boolean stopped = false;
	private JLayeredPane layers = null;
	private JLabel infoPane = null;

	/**
	 * Shared by every form in the JVM and guarded by its own monitor. logOut is also static, so
	 * the last form started with a systemout receives the output.
	 */
	private static final StringBuffer logBuffer = new StringBuffer();
	private static PrintStream logOut = null;

	/**
	 * @param homeURL 以“/”结束的系统地址
	 * @param js 表单参数：templateid、type(flow/bill/report)、action(new/edit/view)、guid、billtype 等
	 * @param param 调用者的参数（JSON文本），报表取数时作为参数的来源
	 * @param parent 显示表单的容器，服务端运行时为null
	 * @param userInfo 当前用户信息（LoadFlowFormConfig.initUserInfo），为null时取模板装入时服务端给出的
	 */
	public FlowForm(String homeURL, JSONObject js, String param, Container parent, RPCParameter userInfo) {
		this.HomeURL = homeURL == null ? "" : homeURL;
		// A trailing slash is needed so that HomeURL + CONFIG_SERVLET forms a path. An empty URL
		// stays empty.
		if (this.HomeURL.length() > 0 && !this.HomeURL.endsWith("/")) {
			this.HomeURL += "/";
		}
		this.params = js == null ? new JSONObject() : js;
		this.param = param == null ? "" : param;
		this.parentContainer = parent;
		this.userInfo = userInfo;
		// buildUI places the layered pane holding the book view in CENTER.
		setLayout(new BorderLayout());
	}

	// ------------------------------------------------------------ 日志

	/** 写表单日志：进入调试窗口的缓冲区，并输出到表单的 systemout */
	public static void $log(String s) {
		String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s;
		synchronized (logBuffer) {
			logBuffer.append(line).append('\n');
			// Trimming happens in batches: once the buffer passes 200000 characters, only the last
			// 150000 are kept. At 200010 characters, the first 50010 are deleted.
			if (logBuffer.length() > 200000) {
				logBuffer.delete(0, logBuffer.length() - 150000);
			}
		}
		// The static is read once into a local, so a stop() clearing it between the null check and
		// println cannot cause a NullPointerException.
		PrintStream out = logOut;
		if (out != null) {
			out.println(line);
		}
	}

	// ------------------------------------------------------------ 静态的配置工具

	/** 自动填充的取值来源及其名称（键为保存在权限配置中的值，同 FlowColumnRight2、FE_PassToNext.realAutoValue） */
	public static HashMap flowInfoMap() {
		// The LinkedHashMap keeps insertion order, so callers that list it show the sources in
		// this order, although the declared return type is HashMap.
		LinkedHashMap map = new LinkedHashMap();
		map.put("userid", "当前执行人ID");
		map.put("username", "当前执行人登录名");
		map.put("usershowname", "当前执行人实名");
		map.put("userssoname", "当前执行人单点登录名");
		map.put("content", "当前批注");
		map.put("departmentid", "当前执行人所属部门ID");
		map.put("departmentname", "当前执行人所属部门名称");
		map.put("groupid", "当前执行人当前上岗的岗位或部门ID");
		map.put("groupname", "当前执行人当前上岗的岗位或部门名称");
		map.put("ownerid", "当前工作执行步骤的工作属主");
		map.put("unitid", "当前执行人所属核算单位ID");
		map.put("unitname", "当前执行人所属核算单位名称");
		map.put("today", "当前日期(不包括时间)");
		map.put("now", "当前日期(包括时间)");
		return map;
	}

	/** 流程中某步骤是否启用某工作表上的控件：brickList 的项为“步骤guid 工作表guid 控件名” */
	public static boolean brickEnabledInFlow(String nodeGuid, String sheetGuid, String brickName, ArrayList brickList) {
		if (brickList == null) {
			return false;
		}
		// An exact match on a single-space-joined triple, case included.
		return brickList.contains(nodeGuid + " " + sheetGuid + " " + brickName);
	}

	/** 单据类型配置(billtype.xml)中该类型不可见的工作表guid（以逗号分隔） */
	public static String getUnVisibleForBillType(String billType, byte[] bs) {
		if (billType == null || billType.equals("")) {
			// A missing type is replaced by "-999999", so it matches only a billtype element
			// carrying that value.
			billType = "-999999";
		}
		if (bs == null || bs.length == 0) {
			return "";
		}
		try {
			KXML xml = KXML.newInstance(bs);
			Document doc = new Document();
			doc.parse(xml);
			Element root = doc.getRootElement();
			if (root == null) {
				return "";
			}
			Element[] es = root.getElements("billtype");
			for (int i = 0; i < es.length; i++) {
				// The first element with a matching value wins, and later duplicates are ignored.
				if (es[i].getAttributeValue("value", "").equals(billType)) {
					return es[i].getAttributeValue("unvisiblesheet", "");
				}
			}
		} catch (Exception e) {
			// On a parse failure the error is logged and "" is returned, so no sheet is hidden.
			$log("单据类型配置解析错误：" + e.getMessage());
		}
		return "";
	}

	// ------------------------------------------------------------ 启动与停止

	public String getHomeURL() {
		return HomeURL;
	}

	private String p(String key, String def) {
		try {
			// A missing key or any exception from the JSON map gives def. Any other value is
			// returned as its toString.
			Object v = params.getMap().get(key);
			return v == null ? def : v.toString();
		} catch (Exception e) {
			return def;
		}
	}

	/** 装入模板并建立表单。同步方式(initSync)或服务端运行时在当前线程中完成 */
	public void start() {
		// Calling start a second time does nothing, even if the first init failed.
		if (started) {
			return;
		}
		started = true;
		if (systemout != null) {
			logOut = systemout;
		}
		// Synchronous in server mode, when initSync is TRUE, or when there is no display.
		// Exceptions from init then reach the caller directly instead of becoming an alert.
		boolean sync = serverMode || Boolean.TRUE.equals(initSync) || GraphicsEnvironment.isHeadless();
		if (sync) {
			init();
			// With initSync on a desktop, the view is built on the calling thread right after
			// init.
			if (!serverMode && !GraphicsEnvironment.isHeadless()) {
				buildUI();
			}
			return;
		}
		// The slow RPC and script work runs off the event thread. Only buildUI, or the failure
		// alert, is queued back onto it.
		Thread t = new Thread("FlowForm-init") {
			public void run() {
				try {
					init();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							buildUI();
						}
					});
				} catch (final Exception e) {
					$log("表单装入失败：" + e.getMessage());
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							alert("表单装入失败：" + e.getMessage());
						}
					});
				}
			}
		};
		// A daemon thread, so a pending load does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private void init() {
		TemplateID = p("templateid", "");
		RedirectTemplateID = p("RedirectTemplateID", "");
		GUID = p("guid", "");
		formType = p("type", "");
		action = p("action", "new");
		// nodeinnerguid takes precedence over nodeguid.
		nodeGuid = p("nodeinnerguid", p("nodeguid", ""));
		int flowID = 0;
		try {
			// A non-numeric flowid leaves 0, which treats the form as not part of a flow.
			flowID = Integer.parseInt(p("flowid", "0").trim());
		} catch (Exception e) {
		}
		// With flowid 5, rightAction is flow_action, possibly "". With flowid 0, action "new"
		// gives "edit" and action "view" gives "view".
		rightAction = flowID > 0 ? p("flow_action", "") : (action.equals("new") ? "edit" : action);
		try {
			// If unescaping fails, the raw parameter is used as the title definition.
			autoTitleDefine = Escape.unescape(p("autotitle", ""));
		} catch (Exception e) {
			autoTitleDefine = p("autotitle", "");
		}

		RPCParameter rp = new RPCParameter();
		// Every form parameter is forwarded. Numbers and booleans keep their type, while nested
		// JSON values travel as their text.
		for (Iterator it = params.getMap().keySet().iterator(); it.hasNext();) {
			String k = (String) it.next();
			Object v = params.getMap().get(k);
			rp.put(k, v == null ? null : (v instanceof Number || v instanceof Boolean) ? v : v.toString());
		}
		rp.put("homeurl", HomeURL);
		rp.put("param", param);
		$log("装入表单模板 " + TemplateID);
		config = RPC.Call(HomeURL + CONFIG_SERVLET, "LoadConfig", rp);
		// In the asynchronous path this exception surfaces as the failure alert.
		if (!config.Success) {
			throw new IllegalStateException("表单模板装入失败：" + config.ErrorText);
		}
		if (userInfo == null) {
			userInfo = config;
		}

		// Scripts are evaluated before the workbook exists, so top-level script code cannot see
		// "book". It is added to the scope after InitUI.
		gf = new FormGlobalFunction(HomeURL);
		initScript();

		byte[] ui = (byte[]) config.get("ui");
		if (ui == null || ui.length == 0) {
			throw new IllegalStateException("表单模板没有界面定义");
		}
		// Only functions defined by the template scripts at this point become formula functions.
		// Each one resolves its script by name at call time.
		HashMap funcMap = buildScriptFunctionMap();
		try {
			book = ZExcelTool.InitUI(config, KXML.newInstance(ui), HomeURL, funcMap, false);
		} catch (Exception e) {
			throw new IllegalStateException("表单界面建立失败：" + e.getMessage(), e);
		}
		if (book == null) {
			throw new IllegalStateException("表单模板中没有工作表");
		}
		putScriptObject("book", book);

		ZExcelTool.InitBind(book, config, HomeURL, null);
		ZExcelTool.InitEditStyle(book, config, HomeURL);

		Object rm = config.get("rightmap");
		if (rm instanceof HashMap) {
			rightMap = (HashMap) rm;
		}
		// Must run before InitBrick, because brickIsEnabled consults useOldFlowSecurity and
		// brickEnabledList while bricks are created.
		loadSecurity();
		ZExcelTool.InitBrick(book, config, new BrickisEnable() {
			public boolean brickIsEnabled(String sheetGuid, String brickName) {
				return FlowForm.this.brickIsEnabled(sheetGuid, brickName);
			}
		}, "", HomeURL);

		// These come after InitUI because loadCodeHelp looks up cells in the book to register a
		// second key.
		loadAutoComplete((byte[]) config.get("autocomplete"));
		loadRelative((byte[]) config.get("relative"));
		loadCodeHelp((byte[]) config.get("codehelp"));
		Object tt = config.get("tableTree");
		if (tt instanceof HashMap) {
			tableTree = (HashMap) tt;
		}

		// Order matters: sheets and columns are hidden first, then defaults are loaded for new
		// forms, then auto-fill runs (skipped in view mode), and listeners are attached last so
		// parameter lookups can use the filled values.
		applySheetVisibility();
		applyColumnRights();
		if (action.equals("new")) {
			ZExcelTool.loadValueFromCellDefineAsDefaultValue(book);
		}
		if (!action.equals("view")) {
			applyAutoFill();
		}
		attachDataStoreListeners();

		// The listener gets the current scope object. A later reloadScript creates a new scope
		// that this listener does not receive.
		book.addWorkBookListener(new WorkBookEvent(this, scope));
		book.setAllBrickDisabled(false);
		book.setInitOK(true);
		// Set before flowOpen so isAutoCompleteEnabled and its siblings already report true while
		// the script runs.
		uiInitOK = true;
		RunScript("flowOpen", new Object[] {});
		if (CS_AUTODO_EXPORT.equals(p("AutoDoSomething", ""))) {
			retrieveForExport();
		}
		// With a null cell the title formula is evaluated unconditionally.
		buildAutoTitle(null);
		$log("表单装入完成");
	}

	private void buildUI() {
		// Skipped when init failed or the form was stopped before the queued call ran.
		if (book == null || stopped) {
			return;
		}
		removeAll();
		// Custom layout: the info pane is centered at its preferred size, and every other child,
		// such as the book view, fills the whole pane.
		layers = new JLayeredPane() {
			private static final long serialVersionUID = 1L;

			public void doLayout() {
				Component[] cs = getComponents();
				for (int i = 0; i < cs.length; i++) {
					if (cs[i] == infoPane) {
						Dimension d = infoPane.getPreferredSize();
						infoPane.setBounds((getWidth() - d.width) / 2, (getHeight() - d.height) / 2, d.width, d.height);
					} else {
						cs[i].setBounds(0, 0, getWidth(), getHeight());
					}
				}
			}
		};
		layers.add(book.getView(), JLayeredPane.DEFAULT_LAYER);
		add(layers, BorderLayout.CENTER);
		// The form adds itself to the container only once.
		if (parentContainer != null && getParent() == null) {
			parentContainer.add(this);
			parentContainer.validate();
		}
		revalidate();
		repaint();
	}

	/** 停止表单：不再响应事件，释放界面与脚本 */
	public void stop() {
		if (stopped) {
			return;
		}
		// Flags are cleared first, so concurrent RunScript calls see stopped and return null.
		stopped = true;
		uiInitOK = false;
		dynamicDDLBMap.clear();
		if (book != null) {
			book.setInitOK(false);
			book.setAllBrickDisabled(true);
		}
		// Detaching happens on the event thread, after this call returns.
		if (!serverMode && getParent() != null && !GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Container c = getParent();
					if (c != null) {
						c.remove(FlowForm.this);
						c.validate();
					}
				}
			});
		}
		scope = null;
		// The shared log stream is released only if no other form has claimed it since.
		if (systemout != null && logOut == systemout) {
			logOut = null;
		}
	}

	// ------------------------------------------------------------ 脚本

	/** 脚本中的“flow”对象：客户端全局函数，执行脚本与取当前用户信息由本表单提供 */
	class FormGlobalFunction extends GlobalFunction {
		/**
		 * Exposed to scripts as "flow". It routes script execution back to this form's scope.
		 * $eval ignores its single flag.
		 */
		FormGlobalFunction(String homeURL) {
			super(homeURL, null);
		}

		public Object RunScript(String funcName, Object[] functionArgs) {
			return FlowForm.this.RunScript(funcName, functionArgs);
		}

		public Object $eval(String script, boolean single) {
			return FlowForm.this.evalScript(script);
		}

		/**
		 * Numeric ids fall back to 0 and the rest to "". With no user info an empty map is
		 * returned.
		 */
		public HashMap getCurrentUserInfo() {
			HashMap map = new HashMap();
			if (userInfo != null) {
				map.put("id", Integer.valueOf(userInfo.get("currentuserid", 0)));
				map.put("name", userInfo.get("currentusername", ""));
				map.put("showname", userInfo.get("currentusershowname", ""));
				map.put("ssoname", userInfo.get("currentuserssoname", ""));
				map.put("unit", Integer.valueOf(userInfo.get("currentunitid", 0)));
				map.put("groupid", userInfo.get("groupid", ""));
				map.put("groupname", userInfo.get("groupname", ""));
				map.put("departmentid", userInfo.get("departmentid", ""));
				map.put("departmentname", userInfo.get("departmentname", ""));
			}
			return map;
		}
	}

	/**
	 * Does nothing before initScript. Each Rhino call needs its own Context.enter/exit pair on the
	 * current thread.
	 */
	private void putScriptObject(String name, Object o) {
		if (scope == null) {
			return;
		}
		Context.enter();
		try {
			ScriptableObject.putProperty(scope, name, Context.javaToJS(o, scope));
		} finally {
			Context.exit();
		}
	}

	/**
	 * Synchronized with RunScript and evalScript on this form, so the scope is never swapped
	 * during a call. Each call builds a new scope, so variables set by earlier script runs are
	 * lost.
	 */
	private synchronized void initScript() {
		Context cx = Context.enter();
		try {
			// Level -1 makes Rhino interpret scripts instead of compiling them.
			cx.setOptimizationLevel(-1);
			scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "flow", Context.javaToJS(gf, scope));
			ScriptableObject.putProperty(scope, "form", Context.javaToJS(this, scope));
			// The stream is fixed when the scope is built, falling back to System.out when no form
			// stream is set.
			ScriptableObject.putProperty(scope, "out", Context.javaToJS(logOut != null ? logOut : System.out, scope));
			if (book != null) {
				ScriptableObject.putProperty(scope, "book", Context.javaToJS(book, scope));
			}
			// Evaluated in this order, so a later block can redefine functions of an earlier one.
			// A failing block is logged and the rest still run.
			String[] keys = { "globalscript", "includescript", "selfscript", "script", "designScript" };
			for (int i = 0; i < keys.length; i++) {
				String s = config == null ? "" : config.get(keys[i], "");
				if (s.trim().length() == 0) {
					continue;
				}
				try {
					cx.evaluateString(scope, s, keys[i], 1, null);
				} catch (Exception e) {
					$log("脚本" + keys[i] + "错误：" + e.getMessage());
				}
			}
		} finally {
			Context.exit();
		}
	}

	/** 重新装入模板脚本、全局脚本与引用脚本 */
	public void reloadScript() {
		RPCParameter rp = new RPCParameter();
		// RedirectTemplateID, when set, takes the place of the original template.
		rp.put("templateid", RedirectTemplateID.equals("") ? TemplateID : RedirectTemplateID);
		rp.put("ttype", p("ttype", "form"));
		rp.put("type", formType);
		rp.put("homeurl", HomeURL);
		rp = RPC.Call(HomeURL + CONFIG_SERVLET, "ReloadScript", rp);
		if (!rp.Success) {
			$log("重新装入脚本失败：" + rp.ErrorText);
			return;
		}
		// Only these three blocks are replaced. selfscript and designScript stay as first loaded.
		config.put("globalscript", rp.get("globalscript", ""));
		config.put("includescript", rp.get("includescript", ""));
		config.put("script", rp.get("script", ""));
		// book already exists here, so initScript binds it into the new scope. Formula functions
		// keep calling by name, so a redefined function takes effect and a removed one yields "".
		initScript();
		$log("脚本已重新装入");
	}

	/** 执行脚本中的函数，函数不存在或出错时返回null */
	public synchronized Object RunScript(String funcName, Object[] args) {
		// No scope, a stopped form, an undefined name and a script error all give null, so callers
		// cannot tell them apart.
		if (scope == null || stopped) {
			return null;
		}
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			Object f = scope.get(funcName, scope);
			if (!(f instanceof Function)) {
				return null;
			}
			Object[] jsArgs = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < jsArgs.length; i++) {
				jsArgs[i] = Context.javaToJS(args[i], scope);
			}
			// The scope serves as both the function's scope and its "this".
			return ((Function) f).call(cx, scope, scope, jsArgs);
		} catch (Exception e) {
			$log("执行脚本函数" + funcName + "出错：" + e.getMessage());
			return null;
		} finally {
			Context.exit();
		}
	}

	synchronized Object evalScript(String script) {
		if (scope == null) {
			return null;
		}
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			// The raw Rhino value is converted to a Java object before it is returned.
			return RhinoTools.jsToJava(cx.evaluateString(scope, script, "eval", 1, null), cx);
		} catch (Exception e) {
			$log("执行脚本出错：" + e.getMessage());
			return null;
		} finally {
			Context.exit();
		}
	}

	/** 脚本中定义的函数，可在单元格公式中调用 */
	private HashMap buildScriptFunctionMap() {
		// Each top-level function in the scope becomes a formula command that takes the popped
		// arguments and pushes one converted result.
		HashMap map = new HashMap();
		if (scope == null) {
			return map;
		}
		Object[] ids = scope.getIds();
		for (int i = 0; i < ids.length; i++) {
			if (!(ids[i] instanceof String)) {
				continue;
			}
			final String name = (String) ids[i];
			if (!(scope.get(name, scope) instanceof Function)) {
				continue;
			}
			map.put(name, new PostfixMathCommand() {
				public void run(Stack stack) throws ParseException {
					Object[] ps = popParameters(stack);
					Object r = RunScript(name, ps);
					Context cx = Context.enter();
					try {
						r = RhinoTools.jsToJava(r, cx);
					} finally {
						Context.exit();
					}
					// Conversion of the result: null gives "", numbers give Double, true and false
					// give 1.0 and 0.0, arrays give JSON array text, a HashMap gives JSON object
					// text, and anything else gives its toString.
					if (r == null) {
						r = "";
					} else if (r instanceof Number) {
						r = Double.valueOf(((Number) r).doubleValue());
					} else if (r instanceof Boolean) {
						r = Double.valueOf(((Boolean) r).booleanValue() ? 1 : 0);
					} else if (!(r instanceof String)) {
						Object[] one = r instanceof Object[] ? (Object[]) r : null;
						r = one != null ? toJSON(one).toString() : (r instanceof HashMap ? new JSONObject((HashMap) r).toString() : r.toString());
					}
					stack.push(r);
				}
			});
		}
		return map;
	}

	/**
	 * Recurses into nested arrays and turns HashMap entries into JSON objects. Other elements are
	 * put as they are.
	 */
	private static JSONArray toJSON(Object[] a) {
		JSONArray ja = new JSONArray();
		for (int i = 0; i < a.length; i++) {
			Object v = a[i];
			if (v instanceof HashMap) {
				ja.put(new JSONObject((HashMap) v));
			} else if (v instanceof Object[]) {
				ja.put(toJSON((Object[]) v));
			} else {
				ja.put(v);
			}
		}
		return ja;
	}

	// ------------------------------------------------------------ 配置

	private Document parse(byte[] b) {
		// Empty bytes, unparsable XML and a document without a root all give null, so callers need
		// only one check.
		if (b == null || b.length == 0) {
			return null;
		}
		try {
			Document d = new Document();
			d.parse(KXML.newInstance(b));
			return d.getRootElement() == null ? null : d;
		} catch (Exception e) {
			return null;
		}
	}

	private void loadSecurity() {
		useOldFlowSecurity = config.get("useOldFlowSecurity", false);
		Document d = parse((byte[]) config.get("security"));
		// The node-based lists stay empty unless the flag is set and a security document exists.
		if (d == null || !useOldFlowSecurity) {
			return;
		}
		editableColumnList = ZExcelTool.LoadEditSecurity(d);
		unVisibleColumnList = ZExcelTool.LoadVisibleSecurity(d);
		autoFillValueMap = ZExcelTool.LoadAutoFillValue(d);
		sheetUnVisibleList = ZExcelTool.LoadSheetVisibleList(d);
		brickEnabledList = ZExcelTool.LoadBrickEnabledList(d);
		cellClickDisabledList = ZExcelTool.LoadCellClickDisabledList(d);
	}

	private void loadAutoComplete(byte[] b) {
		Document d = parse(b);
		if (d == null) {
			return;
		}
		Element[] es = d.getRootElement().getElements("autocomplete");
		for (int i = 0; i < es.length; i++) {
			AutoComplete ac = new AutoComplete();
			ac.id = es[i].getAttributeValue("id", "");
			ac.cellAlias = es[i].getAttributeValue("cellalias", "");
			ac.worksheet = es[i].getAttributeValue("worksheet", "all");
			ac.cons = es[i].getAttributeValue("connection", "default");
			ac.dataCol = es[i].getAttributeValue("data", "");
			ac.showCol = es[i].getAttributeValue("show", "");
			ac.sql = es[i].getText().trim();
			// The key is the sheet GUID, or "all" when none is given, plus the cell alias. A later
			// element with the same key replaces an earlier one.
			autoCompleteConfig.put(ac.worksheet + ac.cellAlias, ac);
		}
	}

	private void loadRelative(byte[] b) {
		Document d = parse(b);
		if (d == null) {
			return;
		}
		Element[] es = d.getRootElement().getElements("relative");
		for (int i = 0; i < es.length; i++) {
			Element e = es[i];
			RelativeData rd = new RelativeData();
			rd.id = e.getAttributeValue("id", "");
			rd.worksheet = e.getAttributeValue("worksheet", "all");
			rd.dataSource = e.getAttributeValue("datasource", "");
			rd.col = e.getAttributeValue("col", "");
			rd.cons = e.getAttributeValue("connection", "default");
			// clearifnodata defaults to true when the attribute is absent.
			rd.clearIfNoData = e.getAttributeValue("clearifnodata", true);
			Element sqlE = e.getElement("sql");
			rd.sql = sqlE == null ? "" : sqlE.getText().trim();
			Element[] cs = e.getElements("copy");
			for (int ci = 0; ci < cs.length; ci++) {
				rd.copyTo.add(new CopyTo(cs[ci].getAttributeValue("from", ""), cs[ci].getAttributeValue("datasource", ""),
						cs[ci].getAttributeValue("to", "")));
			}
			// Several entries can share a key. They are kept in document order in one list.
			String key = RelativeData.buildKey(rd.worksheet, rd.dataSource, rd.col);
			ArrayList list = (ArrayList) relativeConfig.get(key);
			if (list == null) {
				list = new ArrayList();
				relativeConfig.put(key, list);
			}
			list.add(rd);
		}
	}

	private void loadCodeHelp(byte[] b) {
		Document d = parse(b);
		if (d == null) {
			return;
		}
		Element[] es = d.getRootElement().getElements("codehelp");
		for (int i = 0; i < es.length; i++) {
			Element e = es[i];
			CodeHelpConfig chc = new CodeHelpConfig();
			chc.id = e.getAttributeValue("id", "");
			chc.cellAlias = e.getAttributeValue("cellalias", "");
			// Unlike autocomplete and relative, the worksheet defaults to "", so such entries can
			// only be found through the sheet GUID + key fallback in onTreeCodeHelp.
			chc.worksheet = e.getAttributeValue("worksheet", "");
			chc.codeTable = e.getAttributeValue("code", "");
			chc.filterCode = e.getAttributeValue("filtercode", "");
			chc.autoInsertRow = e.getAttributeValue("autoinsertrow", false);
			chc.clearIfNoData = e.getAttributeValue("clearifnodata", true);
			Element[] cs = e.getElements("copy");
			for (int ci = 0; ci < cs.length; ci++) {
				chc.copy.add(new String[] { cs[ci].getAttributeValue("from", ""), cs[ci].getAttributeValue("to", "") });
			}
			codeHelpConfig.put(chc.worksheet + chc.cellAlias, chc);
			WorkSheet ws = book.getWorkSheetByGuid(chc.worksheet);
			Cell c = ws == null ? null : ws.cells(chc.cellAlias);
			if (c != null) {
				// A second key under the cell's real name. Worksheet "S1" with alias "dept" naming
				// cell B3 registers both "S1dept" and "S1B3".
				codeHelpConfig.put(chc.worksheet + c.getName(), chc);
			}
		}
	}

	private void applySheetVisibility() {
		for (int i = 0; i < book.getWorkSheetCount(); i++) {
			WorkSheet ws = book.getWorkSheet(i);
			Object v = rightMap.get(ws.getGUID() + ".visible");
			// A sheet is hidden by a Boolean false under "<guid>.visible" or by a node-based
			// entry. This pass never makes a hidden sheet visible again.
			boolean visible = !(v instanceof Boolean) || ((Boolean) v).booleanValue();
			if (useOldFlowSecurity && sheetUnVisibleList.contains(nodeGuid + " " + ws.getGUID())) {
				visible = false;
			}
			if (!visible) {
				ws.setVisible(false);
			}
		}
	}

	/** 字段查看权限：不可查看的字段在单元格中不显示；旧式流程权限中的可编辑与不可见字段写入字段属性 */
	private void applyColumnRights() {
		DataSourceConfig[] dscs = book.getDataSources();
		for (int i = 0; i < dscs.length; i++) {
			DataStore_2 ds = dscs[i].getDataStore();
			if (ds == null) {
				continue;
			}
			for (int ci = 0; ci < ds.getColumnCount(); ci++) {
				ColumnProperty cp = ds.getColumnProperty(ci);
				// Properties are written only under node-based security in a flow step.
				if (cp == null || !useOldFlowSecurity || nodeGuid.equals("")) {
					continue;
				}
				String key = nodeGuid + " " + dscs[i].getName() + " " + cp.getName().toLowerCase();
				// Any column missing from the editable list is marked not editable. The key uses
				// the lowercased column name.
				cp.setProperty("column_editable", Boolean.valueOf(editableColumnList.contains(key)));
				cp.setProperty("column_visible", Boolean.valueOf(!unVisibleColumnList.contains(key)));
			}
		}
		if (!columnViewNeedCheck) {
			return;
		}
		for (int si = 0; si < book.getWorkSheetCount(); si++) {
			WorkSheet ws = book.getWorkSheet(si);
			for (int r = 0; r < ws.getRowCount(); r++) {
				for (int c = 0; c < ws.getColumnCount(); c++) {
					if (ws.isCellNull(r, c)) {
						continue;
					}
					Cell cell = ws.cells(r, c);
					DBBindConfig dbc = cell.getBind();
					// Bound cells whose column_visible property is false are blanked and locked.
					if (dbc != null && !columnVisible(dbc)) {
						cell.setProperty("display", "none");
						cell.setEditable(false);
					}
				}
			}
		}
	}

	private boolean columnVisible(DBBindConfig dbc) {
		DataSourceConfig dsc = book.getDataSource(dbc.getDataSource());
		// Unknown data sources or columns count as visible. Only an explicit Boolean false hides a
		// column.
		if (dsc == null || dsc.getDataStore() == null || !dsc.getDataStore().columnExists(dbc.getDBCol())) {
			return true;
		}
		ColumnProperty cp = dsc.getDataStore().getColumnProperty(dbc.getDBCol());
		Object v = cp == null ? null : cp.getProperty("column_visible");
		return !(v instanceof Boolean) || ((Boolean) v).booleanValue();
	}

	/** 自动填充：字段属性 column_formula 或旧式流程权限中的 autofill 指定的值 */
	private void applyAutoFill() {
		DataSourceConfig[] dscs = book.getDataSources();
		for (int i = 0; i < dscs.length; i++) {
			DataStore_2 ds = dscs[i].getDataStore();
			if (ds == null) {
				continue;
			}
			for (int ci = 0; ci < ds.getColumnCount(); ci++) {
				ColumnProperty cp = ds.getColumnProperty(ci);
				if (cp == null) {
					continue;
				}
				String what = null;
				Object f = cp.getProperty("column_formula");
				// A non-blank column_formula takes precedence over the node-based autofill entry.
				if (f != null && f.toString().trim().length() > 0) {
					what = f.toString().trim();
				}
				String key = nodeGuid + " " + dscs[i].getName() + " " + cp.getName();
				if (what == null && autoFillValueMap.containsKey(key)) {
					what = (String) autoFillValueMap.get(key);
				}
				if (what == null || what.length() == 0) {
					continue;
				}
				// Data sources of type 1 fill at most their first row (0 rows stays 0, 3 rows
				// gives 1). Other types fill every row.
				int rows = dscs[i].getDataSourceType() == 1 ? Math.min(1, ds.getRowCount()) : ds.getRowCount();
				for (int r = 0; r < rows; r++) {
					ds.setValue(r, cp.getName(), autoFillValue(what, r));
				}
			}
		}
	}

	private Object autoFillValue(String what, int row) {
		// A formula is evaluated on the active sheet at the given row, not on the sheet bound to
		// the column.
		if (what.startsWith("=")) {
			WorkSheet ws = book.getActiveSheet();
			return ws == null ? null : ws.evaluate(what, row);
		}
		if (what.equals("clear")) {
			return null;
		}
		if (what.equals("today")) {
			Date d = new Date();
			try {
				// The format-then-parse round trip drops the time of day and leaves midnight in
				// local time.
				return new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(d));
			} catch (Exception e) {
				return d;
			}
		}
		if (what.equals("now")) {
			return new Date();
		}
		if (what.equals("content")) {
			return "";
		}
		// the user's values as initUserInfo names them
		if (what.equals("ownerid")) {
			RPCParameter rp = new RPCParameter();
			rp.put("workguid", GUID);
			rp.put("nodeguid", nodeGuid);
			rp = RPC.Call(HomeURL + CONFIG_SERVLET, "getProcessOwnerId", rp);
			// Null when the RPC fails.
			return rp.Success ? rp.get("ownerid") : null;
		}
		String key = what.equals("userid") || what.equals("username") || what.equals("usershowname") || what.equals("userssoname")
				|| what.equals("unitid") || what.equals("unitname") ? "current" + what : what;
		if (userInfo != null && userInfo.get(key) != null) {
			return userInfo.get(key);
		}
		return what;
	}

	private void attachDataStoreListeners() {
		DataSourceConfig[] dscs = book.getDataSources();
		for (int i = 0; i < dscs.length; i++) {
			DataStore_2 ds = dscs[i].getDataStore();
			if (ds == null) {
				continue;
			}
			ds.getEvent().addDataStoreEventListener(new DataStoreActionAdapter() {
				public String parseInnerParameter(String parameterName) {
					// Each data store resolves placeholders in its retrieval text through
					// innerParameter.
					return innerParameter(parameterName);
				}
			});
		}
	}

	/** 检索语句中的参数：先问脚本，再取表单参数、查询参数，最后按第一个工作表上的表达式计算 */
	String innerParameter(String name) {
		// The script receives "flowform" and the name. A value that converts to null falls through
		// to the next source.
		Object v = RunScript("parseInnerParameter", new Object[] { "flowform", name });
		if (v != null) {
			Context cx = Context.enter();
			try {
				v = RhinoTools.jsToJava(v, cx);
			} finally {
				Context.exit();
			}
			if (v != null) {
				return v.toString();
			}
		}
		String s = p(name, null);
		if (s != null) {
			return s;
		}
		try {
			String q = p("jsonQueryString", "");
			if (q.length() > 0) {
				// jsonQueryString carries Base64-encoded JSON. Decoding or parse errors silently
				// fall through.
				JSONObject jq = new JSONObject(Base64Coder.decode(q));
				if (jq.getMap().containsKey(name)) {
					return String.valueOf(jq.getMap().get(name));
				}
			}
		} catch (Exception e) {
		}
		try {
			// param is tried only when it looks like a JSON object.
			if (param.trim().startsWith("{")) {
				JSONObject jp = new JSONObject(param);
				if (jp.getMap().containsKey(name)) {
					return String.valueOf(jp.getMap().get(name));
				}
			}
		} catch (Exception e) {
		}
		WorkSheet ws = book.getWorkSheet(0);
		// The name is evaluated as a formula on the first sheet, so "A1" returns that cell's value
		// as text.
		Object ev = ws == null ? null : ws.evaluate("=" + name);
		return ev == null ? null : PostfixMathCommand.toStr(ev);
	}

	private void retrieveForExport() {
		DataSourceConfig[] dscs = book.getDataSources();
		for (int i = 0; i < dscs.length; i++) {
			// Type 1 sources and sources without a store are not retrieved.
			if (dscs[i].getDataSourceType() == 1 || dscs[i].getDataStore() == null) {
				continue;
			}
			WorkSheet ws = sheetOfDataSource(dscs[i].getName());
			// Filters come from the first sheet that binds the source, or from sheet 0 when none
			// does.
			smartRetrieve(ws == null ? book.getWorkSheet(0) : ws, dscs[i].getName());
			PageBar pb = pageBarOf(dscs[i].getName());
			// When the page bar allows full export, the store reads again from row 0 with the
			// larger remote limit.
			if (pb != null && pb.isExportAllWithoutDataPageLimit()) {
				DataStore_2 ds = dscs[i].getDataStore();
				ds.setOnceRetrieveCount(ZExcelTool.REMOTE_RETRIEVE_LIMIT);
				ds.setAbsolute(0);
				ds.retrieveOnceMore();
			}
		}
	}

	/**
	 * Returns the first sheet, in row-major scan order, with a cell bound to the source, compared
	 * ignoring case.
	 */
	private WorkSheet sheetOfDataSource(String dsn) {
		for (int si = 0; si < book.getWorkSheetCount(); si++) {
			WorkSheet ws = book.getWorkSheet(si);
			for (int r = 0; r < ws.getRowCount(); r++) {
				for (int c = 0; c < ws.getColumnCount(); c++) {
					if (!ws.isCellNull(r, c)) {
						DBBindConfig dbc = ws.cells(r, c).getBind();
						if (dbc != null && dbc.getDataSource().equalsIgnoreCase(dsn)) {
							return ws;
						}
					}
				}
			}
		}
		return null;
	}

	private PageBar pageBarOf(String dsn) {
		for (int si = 0; si < book.getWorkSheetCount(); si++) {
			WorkSheet ws = book.getWorkSheet(si);
			for (int r = 0; r < ws.getRowCount(); r++) {
				for (int c = 0; c < ws.getColumnCount(); c++) {
					if (ws.isCellNull(r, c)) {
						continue;
					}
					ArrayList bs = ws.cells(r, c).getBricks();
					for (int i = 0; i < bs.size(); i++) {
						if (bs.get(i) instanceof PageBar && ((Brick) bs.get(i)).getDataSource().equalsIgnoreCase(dsn)) {
							return (PageBar) bs.get(i);
						}
					}
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------ 权限

	boolean brickIsEnabled(String sheetGuid, String brickName) {
		// Example key: "S1.brick.save.click.when.edit". A Boolean under it decides outright.
		Object v = rightMap.get(sheetGuid + ".brick." + brickName + ".click.when." + rightAction);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		// The node-based list applies only to flow forms at a node with at least one entry.
		if (useOldFlowSecurity && FT_Flow.equals(formType) && !nodeGuid.equals("") && brickEnabledList.size() > 0) {
			return brickEnabledInFlow(nodeGuid, sheetGuid, brickName, brickEnabledList);
		}
		if (action.equals("view") && !FT_Report.equals(formType)) {
			Brick b = findBrick(sheetGuid, brickName);
			// In view mode, bricks of forms other than reports are disabled unless their action is
			// none or retrieve.
			if (b != null && b.getAction() != Brick.ACTION_NONE && b.getAction() != Brick.ACTION_RETRIEVE) {
				return false;
			}
		}
		return true;
	}

	private Brick findBrick(String sheetGuid, String brickName) {
		WorkSheet ws = book.getWorkSheetByGuid(sheetGuid);
		if (ws == null) {
			return null;
		}
		for (int r = 0; r < ws.getRowCount(); r++) {
			for (int c = 0; c < ws.getColumnCount(); c++) {
				if (!ws.isCellNull(r, c)) {
					Brick b = ws.cells(r, c).getBrick(brickName);
					if (b != null) {
						return b;
					}
				}
			}
		}
		return null;
	}

	private String cellClickKey(WorkSheet sheet, Cell cell) {
		// The alias takes precedence over the cell name when it is non-empty.
		String name = cell.getAlias().length() > 0 ? cell.getAlias() : cell.getName();
		return sheet.getGUID() + ".cellclick." + name + ".click.when." + rightAction;
	}

	/** 单元格的点击是否受权限控制 */
	public boolean cellClickNeedRightVerify(WorkSheet sheet, Cell cell) {
		// The key's presence alone requires verification, even when its value is true.
		if (rightMap.containsKey(cellClickKey(sheet, cell))) {
			return true;
		}
		if (useOldFlowSecurity && cellClickDisabledList.size() > 0) {
			// "node all" covers every cell. The whole key is lowercased, GUIDs included, before
			// lookup.
			return cellClickDisabledList.contains(nodeGuid + " all")
					|| cellClickDisabledList.contains((nodeGuid + " " + sheet.getGUID() + " " + cell.getName()).toLowerCase())
					|| cellClickDisabledList.contains((nodeGuid + " " + sheet.getGUID() + " " + cell.getAlias()).toLowerCase());
		}
		return false;
	}

	/** 当前状态下是否允许点击该单元格 */
	public boolean canCellClick(WorkSheet sheet, Cell cell) {
		// A Boolean under the key decides. Otherwise the node-based entries deny, and everything
		// else is allowed.
		Object v = rightMap.get(cellClickKey(sheet, cell));
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (useOldFlowSecurity) {
			if (cellClickDisabledList.contains(nodeGuid + " all")) {
				return false;
			}
			if (cellClickDisabledList.contains((nodeGuid + " " + sheet.getGUID() + " " + cell.getName()).toLowerCase())
					|| cellClickDisabledList.contains((nodeGuid + " " + sheet.getGUID() + " " + cell.getAlias()).toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	/** 是否允许打印：当前工作表可打印，且脚本函数 printPermit（若定义）不反对 */
	public boolean printPermit(String guid) {
		WorkSheet ws = book == null ? null : book.getActiveSheet();
		if (ws != null) {
			Object v = rightMap.get(ws.getGUID() + ".printable");
			// Only an explicit false under "<guid>.printable" for the active sheet denies printing
			// before the script is asked.
			if (v instanceof Boolean && !((Boolean) v).booleanValue()) {
				return false;
			}
		}
		Object r = RunScript("printPermit", new Object[] { guid });
		if (r == null) {
			return true;
		}
		Context cx = Context.enter();
		try {
			Object j = RhinoTools.jsToJava(r, cx);
			// A null result, which also covers a missing function or a script error, permits
			// printing.
			return j == null || PostfixMathCommand.toBool(j);
		} finally {
			Context.exit();
		}
	}

	public boolean isAutoCompleteEnabled() {
		// All three lookups are off until init finishes, after stop, and in view mode.
		return uiInitOK && !action.equals("view");
	}

	public boolean isRelativeDataEnabled() {
		return uiInitOK && !action.equals("view");
	}

	public boolean isTreeCodeHelpEnabled() {
		return uiInitOK && !action.equals("view");
	}

	// ------------------------------------------------------------ 数据

	/** 经服务端取数的数据集 */
	public DataStore_2 createDataStore(String dsn, String sql) {
		if (serverMode) {
			// on the server the store reads its columns (at once) and its rows through the pool
			DataStore_2 ds = DataStoreFactory.newDataStore();
			// An empty data source name selects the "default" pool.
			ds.setDBPoolName(dsn == null || dsn.equals("") ? "default" : dsn);
			ds.setSelect(sql);
			return ds;
		}
		return DataStoreFactory.newDataStore(HomeURL, dsn, sql, "", "", -999999);
	}

	/**
	 * 按工作表上的动态检索条件（数据源定义中的whereDefine）检索数据源：各条件表达式以该工作表计算，
	 * 结果不为空的以 and 连接。
	 */
	public void smartRetrieve(WorkSheet sheet, String dsn) {
		DataSourceConfig dsc = book.getDataSource(dsn);
		if (dsc == null || dsc.getDataStore() == null) {
			$log("数据源" + dsn + "不存在");
			return;
		}
		DataStore_2 ds = dsc.getDataStore();
		StringBuffer where = new StringBuffer();
		// The store's "retrieveWhere" tag holds the condition expressions. Any other tag value
		// means no filter.
		Object wl = ds.getTag("retrieveWhere");
		if (wl instanceof ArrayList) {
			ArrayList list = (ArrayList) wl;
			for (int i = 0; i < list.size(); i++) {
				Object v = sheet.evaluate((String) list.get(i));
				String s = v == null ? "" : PostfixMathCommand.toStr(v).trim();
				// Conditions yielding "a=1" and "" give "(a=1)". With "b=2" as well, they give
				// "(a=1) and (b=2)".
				if (s.length() == 0 || s.equals("null")) {
					continue;
				}
				if (where.length() > 0) {
					where.append(" and ");
				}
				where.append("(").append(s).append(")");
			}
		}
		$log("检索" + dsn + "：" + where);
		if (where.length() > 0) {
			ds.retrieve(where.toString());
		} else {
			ds.retrieve();
		}
		if (ds.getRowCount() > 0) {
			// The first row becomes the bound row only when something was retrieved.
			dsc.setCurrentBindRow(0, true);
		}
		repaint();
	}

	/** 编辑中的单元格的值（编辑已写回时即单元格的值） */
	public String getCurrentEditCellValue(WorkSheet sheet, Cell cell) {
		return cell.getValueString();
	}

	// ------------------------------------------------------------ 代码选择

	private void writeCodeTarget(WorkSheet sheet, Cell cell, int row, String to, Object v) {
		DBBindConfig dbc = cell.getBind();
		DataStore_2 ds = cell.getDataStore();
		// A column of the cell's own store takes precedence. It is written only for a row inside
		// the store, and the method stops there even if the row is out of range.
		if (ds != null && ds.columnExists(to)) {
			if (row >= 0 && row < ds.getRowCount()) {
				ds.setValue(row, to, v);
			}
			return;
		}
		Cell target = sheet.cells(to);
		if (target != null) {
			target.setValue(v);
		} else if (dbc != null && ds != null && row >= 0 && row < ds.getRowCount() && to.equals("")) {
			ds.setValue(row, dbc.getDBCol(), v);
		}
	}

	/** 单元格的值清空时，清除代码选择填入的各项 */
	public void onTreeCodeClear(WorkSheet sheet, Cell cell, String key, int row) {
		CodeHelpConfig chc = (CodeHelpConfig) codeHelpConfig.get(key);
		// Every copy target is cleared only when clearIfNoData is set, which is the default.
		if (chc == null || !chc.clearIfNoData) {
			return;
		}
		for (int i = 0; i < chc.copy.size(); i++) {
			String[] cp = (String[]) chc.copy.get(i);
			writeCodeTarget(sheet, cell, row, cp[1], null);
		}
	}

	/**
	 * 按代码表中选中的代码(ids)填写；ids为null时先让用户从代码表中选择（服务端运行时不做任何事）。
	 */
	public void onTreeCodeHelp(WorkSheet sheet, Cell cell, String key, int row, JSONArray ids) {
		CodeHelpConfig chc = (CodeHelpConfig) codeHelpConfig.get(key);
		if (chc == null) {
			// Falls back to the sheet GUID + key, which covers entries registered with an empty
			// worksheet.
			chc = (CodeHelpConfig) codeHelpConfig.get(sheet.getGUID() + key);
		}
		if (chc == null || chc.codeTable.equals("")) {
			return;
		}
		if (ids == null) {
			// Without a display there is nobody to pick a code, so nothing happens.
			if (serverMode || GraphicsEnvironment.isHeadless()) {
				return;
			}
			DataStore_2 list = createDataStore("", "select id, classname from " + chc.codeTable);
			list.setOnceRetrieveCount(1000);
			String w = "isleaf=1";
			if (chc.filterCode.length() > 0) {
				// Only leaf codes under the filter prefix are listed. Single quotes are doubled
				// inside the literal.
				w += " and classcode like '" + chc.filterCode.replace("'", "''") + "%'";
			}
			list.retrieve(w);
			PopData pd = new PopData(list, "id", "classname");
			pd.setVisible(true);
			// An empty or null choice ends without changes.
			if (pd.ret == null || pd.ret.equals("")) {
				return;
			}
			ids = new JSONArray();
			ids.put(pd.ret);
		}
		if (ids.length() == 0) {
			return;
		}
		StringBuffer in = new StringBuffer();
		for (int i = 0; i < ids.length(); i++) {
			if (i > 0) {
				in.append(",");
			}
			// ids ["a","b'c"] give 'a','b''c'.
			in.append("'").append(ids.getString(i).replace("'", "''")).append("'");
		}
		DataStore_2 codes = createDataStore("", "select * from " + chc.codeTable);
		// One extra row is allowed beyond the requested ids.
		codes.setOnceRetrieveCount(ids.length() + 1);
		codes.retrieve("id in (" + in + ")");
		DataStore_2 ds = cell.getDataStore();
		DataSourceConfig dsc = cell.getBind() == null ? null : book.getDataSource(cell.getBind().getDataSource());
		for (int i = 0; i < codes.getRowCount(); i++) {
			int r = row;
			if (i > 0) {
				// Only the first code goes to 'row'. Further codes need autoInsertRow and a store
				// of another type than 1. They fill the following rows, and a row is appended once
				// the end is passed.
				if (!chc.autoInsertRow || ds == null || dsc == null || dsc.getDataSourceType() == 1) {
					break;
				}
				r = row + i;
				if (r >= ds.getRowCount()) {
					r = ds.insertRow(ds.getRowCount());
				}
			}
			// With no copy rules, the code id goes into the cell's bound column.
			if (chc.copy.size() == 0 && cell.getBind() != null && ds != null && r < ds.getRowCount()) {
				ds.setValue(r, cell.getBind().getDBCol(), codes.getString(i, "id"));
			}
			for (int k = 0; k < chc.copy.size(); k++) {
				String[] cp = (String[]) chc.copy.get(k);
				writeCodeTarget(sheet, cell, r, cp[1], codes.getValue(i, cp[0]));
			}
		}
		repaint();
	}

	// ------------------------------------------------------------ 界面动作

	public void alert(String msg) {
		$log("提示：" + msg);
		// The message is always logged. The dialog appears only with a display and outside server
		// mode.
		if (serverMode || GraphicsEnvironment.isHeadless()) {
			return;
		}
		JOptionPane.showMessageDialog(this, msg, "提示", JOptionPane.WARNING_MESSAGE);
	}

	/** 在表单中央显示一段提示（HTML） */
	public void showInfoPane(final String html, final int width, final int height) {
		// Needs the layered pane, so this does nothing before buildUI has run.
		if (serverMode || GraphicsEnvironment.isHeadless() || layers == null) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (infoPane == null) {
					infoPane = new JLabel();
					infoPane.setOpaque(true);
					infoPane.setBackground(new Color(0xFFFFF0));
					infoPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
					// Created once, on the popup layer above the book view. Later calls only
					// change the text and size.
					layers.add(infoPane, JLayeredPane.POPUP_LAYER);
				}
				infoPane.setText("<html>" + html + "</html>");
				infoPane.setPreferredSize(new Dimension(width, height));
				infoPane.setVisible(true);
				// Re-runs the custom layout so the pane is centered at its new size.
				layers.doLayout();
				layers.repaint();
			}
		});
	}

	public void hideInfoPane() {
		if (infoPane == null) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (infoPane != null) {
					infoPane.setVisible(false);
				}
			}
		});
	}

	/** 日志窗口 */
	public void showDebugWindow() {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		JFrame f = new JFrame("表单日志");
		JTextArea ta = new JTextArea();
		synchronized (logBuffer) {
			// A snapshot taken when the window opens. Later log lines do not appear in it.
			ta.setText(logBuffer.toString());
		}
		f.getContentPane().add(new JScrollPane(ta));
		f.setSize(800, 600);
		f.setVisible(true);
	}

	/** 数据窗口：各数据源中的数据 */
	public void showDebugWindow2() {
		if (GraphicsEnvironment.isHeadless() || book == null) {
			return;
		}
		JFrame f = new JFrame("表单数据");
		JTabbedPane tp = new JTabbedPane();
		DataSourceConfig[] dscs = book.getDataSources();
		for (int i = 0; i < dscs.length; i++) {
			DataStore_2 ds = dscs[i].getDataStore();
			if (ds == null) {
				continue;
			}
			// Values are copied once into arrays, so the tables do not follow later edits.
			int cc = ds.getColumnCount(), rc = ds.getRowCount();
			String[] names = new String[cc];
			Object[][] data = new Object[rc][cc];
			for (int c = 0; c < cc; c++) {
				names[c] = ds.getColumnName(c);
				for (int r = 0; r < rc; r++) {
					data[r][c] = ds.getValue(r, names[c]);
				}
			}
			tp.addTab(dscs[i].getName(), new JScrollPane(new JTable(data, names)));
		}
		f.getContentPane().add(tp);
		f.setSize(800, 600);
		f.setVisible(true);
	}

	/** 交互下拉列表的数据可能已变，清除缓存以便重新取得 */
	public void refreshEditStyleOfCell() {
		dynamicDDLBMap.clear();
		repaint();
	}

	/** 打印后的处理：交给脚本函数 afterPrint */
	public void afterPrint(WorkSheet sheet) {
		RunScript("afterPrint", new Object[] { sheet });
	}

	/** 派工：由模板脚本的 PaiGong 函数处理，模板没有定义时给出提示 */
	public void PaiGong() {
		// The function is checked before the call, so a missing handler produces an alert instead
		// of a silent null.
		if (scope != null && scope.get("PaiGong", scope) instanceof Function) {
			RunScript("PaiGong", new Object[] {});
		} else {
			alert("当前表单没有定义派工的处理。");
		}
	}

	/**
	 * 流程标题：参数autotitle以“=”开始时为公式；单元格变化（cell为null时无条件）后重新计算。
	 */
	public void buildAutoTitle(Cell cell) {
		// Only formula titles are computed, and always on the first sheet.
		if (book == null || !autoTitleDefine.trim().startsWith("=")) {
			return;
		}
		WorkSheet ws = book.getWorkSheet(0);
		if (cell != null) {
			ArrayList deps = ws.parseDependList(autoTitleDefine);
			boolean hit = false;
			for (int i = 0; i < deps.size(); i++) {
				excel.core.Depend d = (excel.core.Depend) deps.get(i);
				String local = d.node.getLocalName();
				// The formula is recomputed only when the changed cell is on a referenced sheet
				// and matches a reference by name (ignoring case) or by alias (exact).
				if (d.SheetGuid.equals(cell.getWorkSheet().getGUID())
						&& (local.equalsIgnoreCase(cell.getName()) || local.equals(cell.getAlias()))) {
					hit = true;
					break;
				}
			}
			if (!hit) {
				return;
			}
		}
		Object v = ws.evaluate(autoTitleDefine);
		String t = v == null ? "" : PostfixMathCommand.toStr(v);
		// The "autoTitle" property change fires only when the text actually changes.
		if (!t.equals(autoTitle)) {
			String old = autoTitle;
			autoTitle = t;
			firePropertyChange("autoTitle", old, t);
			$log("标题：" + t);
		}
	}

	/** 按模板重新建立某工作表（界面、绑定、编辑风格与控件） */
	public WorkSheet reCreateWorkSheet(WorkSheet sheet) {
		byte[] ui = (byte[]) config.get("ui");
		WorkSheet ns = ZExcelTool.reCreateWorkSheetUI(sheet, KXML.newInstance(ui), HomeURL);
		// Binding and bricks are rebuilt for the new sheet's GUID only. Edit styles are reapplied
		// to the whole book.
		ZExcelTool.InitBind(book, config, HomeURL, ns.getGUID(), null);
		ZExcelTool.InitEditStyle(book, config, HomeURL);
		ZExcelTool.InitBrick(book, config, new BrickisEnable() {
			public boolean brickIsEnabled(String sheetGuid, String brickName) {
				return FlowForm.this.brickIsEnabled(sheetGuid, brickName);
			}
		}, ns.getGUID(), HomeURL);
		return ns;
	}

	// ------------------------------------------------------------ 导出

	private static String xmlAttr(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			// Newlines become character references so XML attribute normalization does not turn
			// them into spaces. Single quotes are kept because attributes use double quotes.
			case '\n':
				sb.append("&#10;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void attr(StringBuffer sb, String name, Object v) {
		sb.append(' ').append(name).append("=\"").append(xmlAttr(v == null ? "" : v.toString())).append('"');
	}

	/**
	 * Java serialization followed by Base64. Any failure, such as a non-serializable element,
	 * gives "".
	 */
	private static String objectToBase64(Object o) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.close();
			return Base64.getEncoder().encodeToString(bos.toByteArray());
		} catch (Exception e) {
			return "";
		}
	}

	private static Object exportable(Object v) {
		// Other types become text, so the serialized lists hold only standard types.
		if (v == null || v instanceof String || v instanceof Number || v instanceof Date || v instanceof Boolean) {
			return v;
		}
		return v.toString();
	}

	/**
	 * 表单的当前内容（单元格的值与显示文字、行列尺寸、合并与显示属性）的XML，压缩为文本，
	 * 可由 WorkToExcel.InitUI 写成Excel。
	 */
	public String UI2XML() {
		StringBuffer sb = new StringBuffer(64 * 1024);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<workbook");
		attr(sb, "templateid", TemplateID);
		sb.append(">\n");
		for (int si = 0; book != null && si < book.getWorkSheetCount(); si++) {
			WorkSheet ws = book.getWorkSheet(si);
			RowPropertyManage rpm = ws.getRowPropertyManage();
			sb.append("<worksheet");
			attr(sb, "name", ws.getName());
			attr(sb, "guid", ws.getGUID());
			attr(sb, "visible", String.valueOf(ws.isVisible()));
			attr(sb, "rowcount", String.valueOf(ws.getRowCount()));
			attr(sb, "columncount", String.valueOf(ws.getColumnCount()));
			sb.append(">\n");
			// Rows bound to a data source report at least 1 inner row even when empty. cellXML
			// uses this count to choose between a multi-line cell and a single value.
			int[] dbRows = new int[ws.getRowCount()];
			for (int r = 0; r < ws.getRowCount(); r++) {
				boolean isDB = rpm.getMaximalDataSourceConfig(r) != null;
				dbRows[r] = isDB ? Math.max(1, rpm.getMaxDBRowCount(r)) : 0;
				sb.append("<row");
				attr(sb, "index", String.valueOf(r));
				attr(sb, "height", String.valueOf(rpm.getRowHeight(r)));
				attr(sb, "dbrowheight", String.valueOf(rpm.getDBRowHeight(r)));
				attr(sb, "dbrowcount", String.valueOf(isDB ? dbRows[r] : 1));
				sb.append("/>\n");
				if (isDB) {
					sb.append("<innerrow");
					attr(sb, "index", String.valueOf(r));
					attr(sb, "count", String.valueOf(dbRows[r]));
					sb.append("/>\n");
				}
			}
			for (int c = 0; c < ws.getColumnCount(); c++) {
				sb.append("<column");
				attr(sb, "index", String.valueOf(c));
				attr(sb, "width", String.valueOf(ws.getColumnPropertyManage().getColumnWidth(c)));
				sb.append("/>\n");
			}
			for (int r = 0; r < ws.getRowCount(); r++) {
				for (int c = 0; c < ws.getColumnCount(); c++) {
					if (ws.isCellNull(r, c)) {
						continue;
					}
					Cell cell = ws.cells(r, c);
					// A merged area is written once, from its master cell, with its spans.
					if (cell.isMerged() && cell.mergedBy() != cell) {
						continue;
					}
					cellXML(sb, ws, cell, dbRows[r]);
				}
			}
			sb.append("</worksheet>\n");
		}
		sb.append("</workbook>\n");
		// The XML is compressed with StringZIP before it is returned.
		return StringZIP.zip(sb.toString());
	}

	private void cellXML(StringBuffer sb, WorkSheet ws, Cell cell, int dbRowCount) {
		sb.append("<cell");
		attr(sb, "row", String.valueOf(cell.getRowIndex()));
		attr(sb, "col", String.valueOf(cell.getColumnIndex()));
		if (cell.isMerged()) {
			Range m = cell.getMergedRange();
			// A merge over rows 2 to 4 gives a rowspan of 3.
			attr(sb, "rowspan", String.valueOf(m.getEndRow() - m.getStartRow() + 1));
			attr(sb, "colspan", String.valueOf(m.getEndCol() - m.getStartCol() + 1));
		}
		Property prop = cell.getProperty();
		boolean hidden = prop.getString("display", "").equalsIgnoreCase("none");
		for (Iterator it = prop.names(); it.hasNext();) {
			String n = (String) it.next();
			// These names are skipped because position and spans are written from the cell itself.
			if (n.equals("rowspan") || n.equals("colspan") || n.equals("row") || n.equals("col")) {
				continue;
			}
			attr(sb, n, prop.get(n));
		}
		EditStyle es = cell.getEditStyle();
		if (es != null) {
			switch (es.getType()) {
			case EditStyle.NUMERIC:
				attr(sb, "edittype", "numeric");
				attr(sb, "show-comma", String.valueOf(es.isShowComma()));
				attr(sb, "decimal-count", String.valueOf(es.getDecimalCount()));
				break;
			case EditStyle.CHECKBOX:
				attr(sb, "edittype", "checkbox");
				attr(sb, "check-on-value", es.getCheckOnValue());
				attr(sb, "check-off-value", es.getCheckOffValue());
				attr(sb, "checkbox-tip-text", es.getCheckBoxTipText());
				break;
			case EditStyle.RICHEDIT:
				attr(sb, "edittype", "richedit");
				break;
			default:
			}
		}
		DataSourceConfig bdsc = cell.getBind() == null ? null : book.getDataSource(cell.getBind().getDataSource());
		String datatype = "string";
		// Multi-line output is used only for unmerged cells in data rows. Texts, values and
		// heights per inner row are serialized collections.
		if (dbRowCount > 0 && !cell.isMerged()) {
			HashMap texts = new HashMap();
			ArrayList values = new ArrayList();
			ArrayList heights = new ArrayList();
			for (int i = 0; i < dbRowCount; i++) {
				Object v = cell.getValue(i);
				if (v instanceof Vector) {
					Vector vec = (Vector) v;
					// A Vector value yields its i-th element, or null past its end.
					v = i < vec.size() ? vec.get(i) : null;
				}
				// Hidden cells export empty texts and null values.
				texts.put(Integer.valueOf(i), hidden ? "" : cell.getShowText(i));
				values.add(hidden ? null : exportable(v));
				heights.add(Integer.valueOf(ws.getRowPropertyManage().getDBRowHeight(cell.getRowIndex())));
			}
			attr(sb, "multiline", "true");
			attr(sb, "rowcount", String.valueOf(dbRowCount));
			attr(sb, "text", objectToBase64(texts));
			attr(sb, "value", objectToBase64(values));
			attr(sb, "grouprowno", objectToBase64(new ArrayList()));
			attr(sb, "innerrowheight", objectToBase64(heights));
		} else {
			// Unbound cells are read with row -1, and bound cells at their data source's current
			// row.
			Object v = cell.getValue(bdsc == null ? -1 : bdsc.getCurrentBindRow());
			if (v instanceof Vector) {
				Vector vec = (Vector) v;
				v = vec.size() > 0 ? vec.get(0) : null;
			}
			// The datatype comes from the single value. Multi-line cells stay "string".
			if (v instanceof Number) {
				datatype = "number";
			} else if (v instanceof Date) {
				datatype = "date";
			}
			String text = hidden ? "" : cell.getShowText(-1);
			String value = hidden ? "" : (v == null ? "" : PostfixMathCommand.toStr(v));
			attr(sb, "text", Base64Coder.encode(text));
			attr(sb, "value", Base64Coder.encode(value));
		}
		attr(sb, "datatype", datatype);
		ArrayList bricks = cell.getBricks();
		for (int i = 0; i < bricks.size(); i++) {
			if (bricks.get(i) instanceof Chart) {
				Chart ch = (Chart) bricks.get(i);
				Rectangle rb = ch.getRelativeBounds();
				// Only the first chart is rendered. It falls back to 400x260 when its bounds are
				// empty, and the PNG carries the image marker prefix.
				byte[] png = ch.toPNG(rb.width > 0 ? rb.width : 400, rb.height > 0 ? rb.height : 260);
				if (png != null) {
					attr(sb, "chart", "$#{image}#$" + Base64.getEncoder().encodeToString(png));
				}
				break;
			}
		}
		sb.append("/>\n");
	}
}
