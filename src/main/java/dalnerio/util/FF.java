/*
 * Collects static helpers shared across the application. Logging goes to log4j, or to standard
 * output when no appender is configured, and can be echoed to user 1 through PushServer. The SQL
 * helpers borrow pooled connections from DBF, release them in finally, and report failures as "",
 * 0, null or a message instead of throwing. Text files are written as UTF-8 and read back with a
 * UTF-8 check and a fallback decoder. Every date formatter goes through the private format, which
 * also accepts text parsed by DateTool. The encryption keys are generated at class load, so
 * encrypted text from one process run cannot be decrypted by another.
 */
package dalnerio.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import jun.db.core.DataStore_2;
import jun.db.core.RhinoTools;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Element;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import IM.server.PushServer;
import IM.server.Server;
import dalnerio.CommonScriptEngine;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.applet.Tools;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;

/**
 * 全程序共用的小工具：日志、取请求参数、执行 SQL、日期格式、文件读写、加密、HTML 处理等。
 * 日期文字的格式为 yyyy.MM.dd（与 DateTool.date2yyyymmdd 相同）。
 * 文本文件按 UTF-8 写；读时按 UTF-8，不是合法的 UTF-8 时按 GBK。
 */
public class FF {

	/**
	 * The log4j logger named "dalnerio"; log writes to it at INFO level.
	 */
	private static final Logger logger = Logger.getLogger("dalnerio");

	/** 为 true 时 log 的内容同时推送给系统管理员（用户 1）的客户端，见 Admin_System_Base.openServerlogView。 */
	public static boolean log2sa = false;

	/**
	 * Set while this thread is pushing a log line to user 1. A log call made from inside
	 * PushServer.sendMessage therefore does not push again and recurse.
	 */
	private static final ThreadLocal<Boolean> inLog = new ThreadLocal<Boolean>();

	/** 本进程的默认加密密钥（每次启动随机生成），EncryptString(String) 等使用。 */
	private static final String DEFAULT_KEY = randomKey();

	/** 本进程加密服务器文件名用的密钥（每次启动随机生成）。 */
	private static final String FILE_KEY = randomKey();

	/**
	 * Maps plain text to its EncryptString result under DEFAULT_KEY. It is never trimmed, and it
	 * lives exactly as long as the key.
	 */
	private static final ConcurrentHashMap<String, String> encryptedCache = new ConcurrentHashMap<String, String>();

	/**
	 * The shared generator behind temporary table names, random and buildRandom.
	 */
	private static final Random random = new Random();

	private static String randomKey() {
		// Two SecureRandom longs written in hex. Long.toHexString drops leading zeros, so the key
		// has at most 32 characters and may be shorter.
		SecureRandom r = new SecureRandom();
		return Long.toHexString(r.nextLong()) + Long.toHexString(r.nextLong());
	}

	// ------------------------------------------------------------------ 日志

	public static void log(String s) {
		// When neither the root logger nor the "dalnerio" logger has an appender, the message goes
		// to standard output so that it is not lost.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements() && !logger.getAllAppenders().hasMoreElements())
			System.out.println(s);
		else
			logger.info(s);
		// The push happens only when log2sa is on and this thread is not already pushing. Any
		// Throwable from it is swallowed, so log never fails because of the push.
		if (log2sa && inLog.get() == null) {
			inLog.set(Boolean.TRUE);
			try {
				PushServer.sendMessage(1, "", s);
			} catch (Throwable e) {
			} finally {
				// The flag is cleared in finally so the next log call on this thread can push
				// again.
				inLog.remove();
			}
		}
	}

	public static void log(Object o) {
		// Throwables are logged with their stack trace; anything else goes through String.valueOf,
		// so null logs as "null".
		if (o instanceof Throwable)
			log((Throwable) o);
		else
			log(String.valueOf(o));
	}

	public static void log(Throwable e) {
		log(exceptionMessage(e));
	}

	/** 异常的类名、信息和调用栈。 */
	public static String exceptionMessage(Throwable e) {
		if (e == null)
			return "";
		StringWriter sw = new StringWriter();
		// printStackTrace also writes the chain of causes, so the result includes the nested
		// exceptions.
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** 记下超时的操作：写日志，并追加到文件根目录下的 logs/timeout-log.txt。 */
	public static void timeoutLog(String tip) {
		// Each entry is appended with a "yyyy.MM.dd HH:mm" timestamp and CRLF. A failure to find
		// the file root is ignored, and SaveToFile logs its own write errors.
		log(tip);
		try {
			String root = System_BaseInfo.GetFileRoot();
			SaveToFile(root + File.separator + "logs" + File.separator + "timeout-log.txt",
					Get_yyyyMMdd_HHmm_FormatedDate(new Date()) + " " + tip + "\r\n", true);
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------ 请求参数

	public static String GetStringFromRequest(HttpServletRequest request, String name, String defaultValue) {
		// A null request yields the default, so these helpers also work outside a request.
		if (request == null)
			return defaultValue;
		String s = request.getParameter(name);
		return s == null ? defaultValue : s;
	}

	/** 先按 charset 设置请求的字符集（参数尚未读过时有效），再取参数。 */
	public static String GetStringFromRequest(HttpServletRequest request, String name, String defaultValue,
			String charset) {
		if (request == null)
			return defaultValue;
		try {
			// The encoding affects parameters only if none have been read yet on this request;
			// errors such as an unknown encoding are ignored.
			if (charset != null && charset.length() > 0)
				request.setCharacterEncoding(charset);
		} catch (Exception e) {
		}
		return GetStringFromRequest(request, name, defaultValue);
	}

	public static String getStringFromRequest(HttpServletRequest request, String name, String defaultValue) {
		return GetStringFromRequest(request, name, defaultValue);
	}

	/** 参数转为整数，没有或转不了时为默认值。 */
	public static int GetIntFromRequest(HttpServletRequest request, String name, int defaultValue) {
		String s = GetStringFromRequest(request, name, null);
		if (s == null)
			return defaultValue;
		s = s.trim();
		try {
			// " 7 " gives 7 and "12.9" is truncated to 12; a missing or unparsable value gives
			// defaultValue.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return defaultValue;
			}
		}
	}

	public static int getIntFromRequest(HttpServletRequest request, String name, int defaultValue) {
		return GetIntFromRequest(request, name, defaultValue);
	}

	/** 请求的全部参数（每个取第一个值）写成 JSON 文字。 */
	public static String QueryString2JSON(HttpServletRequest request) {
		JSONObject js = new JSONObject();
		if (request != null) {
			Enumeration names = request.getParameterNames();
			// Parameters with several values contribute only their first value, because
			// getParameter is used.
			while (names.hasMoreElements()) {
				String n = (String) names.nextElement();
				String v = request.getParameter(n);
				js.put(n, v == null ? "" : v);
			}
		}
		return js.toString();
	}

	/** 网址 url 的查询串中参数 key 的值；charset 不空时按它解码，为空时原样返回。 */
	public static String GetStringFromQueryString(HttpServletRequest request, String url, String key,
			String defaultValue, String charset) {
		if (url == null)
			return defaultValue;
		int p = url.indexOf('?');
		// Text without '?' is treated as a query string as a whole, and everything after '#' is
		// dropped.
		String qs = p >= 0 ? url.substring(p + 1) : url;
		int h = qs.indexOf('#');
		if (h >= 0)
			qs = qs.substring(0, h);
		String[] t = qs.split("&");
		for (int i = 0; i < t.length; i++) {
			int e = t[i].indexOf('=');
			String k = e >= 0 ? t[i].substring(0, e) : t[i];
			// Keys match exactly and case-sensitively, and the first match wins; a key without '='
			// yields "".
			if (!k.equals(key))
				continue;
			String v = e >= 0 ? t[i].substring(e + 1) : "";
			// With url "a.jsp?x=1&n=a%20b#top" and key "n", charset "UTF-8" gives "a b", while an
			// empty charset gives "a%20b". A decoding failure keeps the raw value.
			if (charset != null && charset.length() > 0) {
				try {
					v = URLDecoder.decode(v, charset);
				} catch (Exception ex) {
				}
			}
			return v;
		}
		return defaultValue;
	}

	public static String getClientIpAddr(HttpServletRequest request) {
		// Proxy headers are tried in this order, and the first one that is non-empty and not
		// "unknown" wins. Only its first comma-separated entry is used, so "a, b" gives "a". With
		// no such header the socket's remote address is returned.
		String[] headers = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "X-Real-IP" };
		for (int i = 0; i < headers.length; i++) {
			String ip = request.getHeader(headers[i]);
			if (ip != null && ip.length() > 0 && !ip.equalsIgnoreCase("unknown")) {
				int p = ip.indexOf(',');
				return (p >= 0 ? ip.substring(0, p) : ip).trim();
			}
		}
		return request.getRemoteAddr();
	}

	public static void setResponseCharacterEncoding(HttpServletRequest request, HttpServletResponse response,
			String charset) {
		try {
			// Errors from setting the request encoding are ignored, so the response encoding is
			// still set.
			if (request != null)
				request.setCharacterEncoding(charset);
		} catch (Exception e) {
		}
		if (response != null)
			response.setCharacterEncoding(charset);
	}

	public static void setResponseContentType(HttpServletResponse response) {
		response.setContentType("text/html;charset=UTF-8");
	}

	public static void pageContextSetAttribute(PageContext pageContext, String name, Object value) {
		pageContext.setAttribute(name, value);
	}

	// ------------------------------------------------------------------ 路径

	/** 应用的根目录（末尾不带分隔符）。 */
	public static String GetAppRootRealPath(HttpServletRequest request) {
		String s = null;
		try {
			// getRealPath can return null when the application is not deployed as a directory;
			// System_BaseInfo.AppRoot is then used.
			if (request != null)
				s = request.getServletContext().getRealPath("/");
		} catch (Exception e) {
		}
		if (s == null)
			s = System_BaseInfo.AppRoot;
		return trimSeparator(s);
	}

	/** 应用中 path 的实际路径（path 为空时是应用的根目录，末尾不带分隔符）。 */
	public static String getAppRealPath(ServletContext context, String path) {
		// An empty path means the root. When the container cannot map the path, it is appended to
		// AppRoot.
		String s = context.getRealPath(path == null || path.length() == 0 ? "/" : path);
		if (s == null)
			s = System_BaseInfo.AppRoot + (path == null ? "" : path);
		return trimSeparator(s);
	}

	private static String trimSeparator(String s) {
		// Trailing separators are stripped but at least one character is kept, so "/" stays "/"
		// and "/data/app//" becomes "/data/app".
		while (s.length() > 1 && (s.endsWith("/") || s.endsWith("\\")))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** 上级目录。 */
	public static String parentPath(String path) {
		String s = trimSeparator(path);
		// "/a/b/" gives "/a". A path whose only separator is at position 0, such as "/a", or that
		// has none, comes back unchanged apart from trimming.
		int p = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
		return p > 0 ? s.substring(0, p) : s;
	}

	/** 模板 templateid 的定义目录。 */
	public static String getFlowDefineDir(HttpServletRequest request, int unit, int templateid) {
		return LoadFlowFormConfig.getTemplatePath(request, unit, String.valueOf(templateid));
	}

	/**
	 * 文件名中的 {webroot}、{flowformroot}、{fileroot}、{DalneRioFileRoot} 换成应用根目录、
	 * 结构化模板根目录和文件根目录。
	 */
	public static String replaceTokerInFileName(String fileName) {
		if (fileName == null)
			return "";
		String s = fileName;
		// Each token is replaced only when present. {fileroot} and {DalneRioFileRoot} both map to
		// the file root, so "{fileroot}/logs/x.txt" becomes a path under it.
		if (s.indexOf("{webroot}") >= 0)
			s = s.replace("{webroot}", System_BaseInfo.AppRoot);
		if (s.indexOf("{flowformroot}") >= 0)
			s = s.replace("{flowformroot}", LoadFlowFormConfig.getFlowFormRoot());
		if (s.indexOf("{fileroot}") >= 0)
			s = s.replace("{fileroot}", System_BaseInfo.GetFileRoot());
		if (s.indexOf("{DalneRioFileRoot}") >= 0)
			s = s.replace("{DalneRioFileRoot}", System_BaseInfo.GetFileRoot());
		return s;
	}

	/** 把文件名中不能用的字符 \ / : * ? " < > | 和控制字符换成 _。 */
	public static String checkStringAsFileName(String name) {
		if (name == null)
			return "";
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// "a/b:c?" becomes "a_b_c_"; the result is trimmed, so surrounding spaces are also
			// removed.
			if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0)
				sb.append('_');
			else
				sb.append(c);
		}
		return sb.toString().trim();
	}

	// ------------------------------------------------------------------ 文件

	public static boolean fileExists(String file) {
		return file != null && new File(file).exists();
	}

	public static boolean DirExists(String dir) {
		return dir != null && new File(dir).isDirectory();
	}

	public static boolean MkDirs(String dir) {
		File f = new File(dir);
		// An existing directory counts as success, so callers may call this repeatedly.
		return f.isDirectory() || f.mkdirs();
	}

	public static boolean DeleteFile(String file) {
		if (file == null)
			return false;
		File f = new File(file);
		// Only plain files are deleted; a directory or a missing path gives false.
		return f.isFile() && f.delete();
	}

	/** 删除目录及其下全部内容（也可以是一个文件）。 */
	public static boolean DelTree(String path) {
		if (path == null)
			return false;
		return delTree(new File(path));
	}

	private static boolean delTree(File f) {
		if (!f.exists())
			return false;
		// Symbolic links are deleted as links and not followed, so content outside the tree is
		// left alone. The result is that of the final delete, which fails if any child could not
		// be removed.
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] fs = f.listFiles();
			if (fs != null) {
				for (int i = 0; i < fs.length; i++)
					delTree(fs[i]);
			}
		}
		return f.delete();
	}

	/** 复制文件；成功时为 ""，否则为出错信息。overwrite 为 false 时目标已存在即出错。 */
	public static String fileCopy(String from, String to, boolean overwrite) {
		try {
			File src = new File(from);
			File dest = new File(to);
			// The source must be a plain file. With overwrite false an existing target is reported
			// as an error rather than skipped.
			if (!src.isFile())
				return from + " 不存在";
			if (dest.exists() && !overwrite)
				return to + " 已经存在";
			File p = dest.getAbsoluteFile().getParentFile();
			if (p != null)
				p.mkdirs();
			// Missing parent directories are created first. REPLACE_EXISTING is always passed
			// because the overwrite rule has already been checked, and file attributes are not
			// copied.
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return "";
		} catch (Exception e) {
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	/** 文件的全部字节，文件不存在或读不了时为空数组。 */
	public static byte[] readBytesFromFile(String file) {
		try {
			File f = new File(file);
			// A missing path, a directory and an unreadable file all give an empty array, so they
			// cannot be told apart from an empty file.
			if (!f.isFile())
				return new byte[0];
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** 读文本文件（UTF-8 或 GBK），转为 charset 的字节；文件不存在时为空数组。 */
	public static byte[] readBytesFromFile(String file, String charset) {
		byte[] b = readBytesFromFile(file);
		if (b.length == 0)
			return b;
		// An unknown charset name throws from Charset.forName, because only the read itself is
		// guarded.
		Charset cs = Charset.forName(charset);
		// Valid UTF-8 requested as UTF-8 is returned byte for byte, with any BOM kept. Other input
		// is decoded, without its BOM, and re-encoded in the target charset.
		if (cs.equals(StandardCharsets.UTF_8) && isUTF8(b))
			return b;
		return decodeText(b).getBytes(cs);
	}

	/** 读文本文件，不存在或读不了时为 ""。 */
	public static String ReadFile(String file) {
		byte[] b = readBytesFromFile(file);
		// An empty file and a missing file both give "".
		return b.length == 0 ? "" : decodeText(b);
	}

	public static String ReadFile(String file, String charset) {
		byte[] b = readBytesFromFile(file);
		if (b.length == 0)
			return "";
		try {
			// An unsupported charset name throws and falls back to decodeText. Bytes that are
			// invalid in a supported charset are replaced while decoding, without an error.
			String s = new String(b, charset);
			if (s.length() > 0 && s.charAt(0) == '\uFEFF')
				s = s.substring(1);
			return s;
		} catch (Exception e) {
			return decodeText(b);
		}
	}

	private static boolean isUTF8(byte[] b) {
		try {
			// REPORT makes any malformed or unmappable sequence throw, so the whole buffer must be
			// valid UTF-8 to pass.
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	private static String decodeText(byte[] b) {
		String s = INIFile.decode(b);
		// A leading byte-order mark is dropped after decoding, so content read from files with and
		// without one compares equal.
		if (s.length() > 0 && s.charAt(0) == '\uFEFF')
			s = s.substring(1);
		return s;
	}

	/** 写文本文件（UTF-8），需要时建立目录。 */
	public static boolean SaveToFile(String file, String content) {
		return SaveToFile(file, content, false);
	}

	/** append 为 true 时追加到文件末尾。 */
	public static boolean SaveToFile(String file, String content, boolean append) {
		// Null content writes an empty file. Text is always written as UTF-8 without a BOM, and
		// append adds to the end instead of truncating.
		return writeBytes(new File(file), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8), append);
	}

	/** 在目录 path 下写文本文件 name。 */
	public static boolean SaveToFile(String path, String name, String content) {
		return SaveToFile(new File(path, name).getPath(), content, false);
	}

	/** 在目录 path 下写文件 name。 */
	public static boolean SaveToFile(String path, String name, byte[] content) {
		return writeBytes(new File(path, name), content == null ? new byte[0] : content, false);
	}

	private static boolean writeBytes(File f, byte[] b, boolean append) {
		try {
			// Missing parent directories are created first. Any failure is logged and reported as
			// false rather than thrown, and the stream is closed in finally.
			File p = f.getAbsoluteFile().getParentFile();
			if (p != null && !p.exists())
				p.mkdirs();
			OutputStream os = new FileOutputStream(f, append);
			try {
				os.write(b);
			} finally {
				os.close();
			}
			return true;
		} catch (Exception e) {
			log("写文件" + f.getPath() + "失败：" + e.getMessage());
			return false;
		}
	}

	/** 在目录 path 下建立名为 name 的空文件，用来标明该目录是什么（如单位名、流程名）。 */
	public static void makeSignFile(String path, String name) {
		MkDirs(path);
		// The name is passed through checkStringAsFileName, and an existing file is left
		// untouched.
		File f = new File(path, checkStringAsFileName(name));
		if (!f.exists())
			writeBytes(f, new byte[0], false);
	}

	/** 应用目录（或 template 子目录）中模板文件的内容。 */
	public static String GetTemplateFileHTML(HttpServletRequest request, String name) {
		return GetTemplateFileHTML(GetAppRootRealPath(request), name);
	}

	public static String GetTemplateFileHTML(String root, String name) {
		String f = root + File.separator + name;
		// root/name is preferred; root/template/name is used only when it exists and the first
		// does not. When neither exists, ReadFile gives "".
		if (!fileExists(f) && fileExists(root + File.separator + "template" + File.separator + name))
			f = root + File.separator + "template" + File.separator + name;
		return ReadFile(f);
	}

	/**
	 * 把脚本中的包含行 "//#include 文件名" 或 "#include 文件名"（文件名可加引号或尖括号）换成
	 * 结构化模板根目录下 include 目录中该文件的内容（被包含的文件也可以再包含）。
	 */
	public static String parseScriptInclude(String script) {
		return parseScriptInclude(script, 0);
	}

	/**
	 * Matches a whole line, with optional indentation and an optional "//" before "#include", and
	 * a name optionally in quotes or angle brackets. "//#include <common.js>" captures
	 * "common.js", and the whole line is replaced.
	 */
	private static final Pattern INCLUDE = Pattern.compile("(?m)^[ \\t]*(?://)?[ \\t]*#include[ \\t]+[\"'<]?([^\"'>\\r\\n]+?)[\"'>]?[ \\t]*$");

	private static String parseScriptInclude(String script, int depth) {
		if (script == null)
			return "";
		// Included text is expanded again up to depth 10. Past that, the text comes back with its
		// directives unexpanded, which ends files that include each other.
		if (depth > 10 || script.indexOf("#include") < 0)
			return script;
		String root = LoadFlowFormConfig.getFlowFormRoot() + File.separator + "include";
		Matcher m = INCLUDE.matcher(script);
		StringBuffer sb = new StringBuffer(script.length());
		while (m.find()) {
			String name = m.group(1).trim();
			String content = "";
			File f = new File(root, name);
			try {
				// The canonical path must lie inside the include directory, so a name like "../x"
				// resolves outside and is replaced with "". A missing file also yields "".
				if (f.getCanonicalPath().startsWith(new File(root).getCanonicalPath() + File.separator))
					content = parseScriptInclude(ReadFile(f.getPath()), depth + 1);
			} catch (Exception e) {
			}
			// quoteReplacement keeps $ and \ in the included text literal, instead of treating
			// them as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(content));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 把图片缩成 width x height。图片本来不大于这个尺寸时不动，为 0；jpg、png、gif 缩小后存回原文件，
	 * 为 1；其它格式（如 bmp）缩小后另存为同名的 .jpg 文件，为 2；出错时为 -1。
	 */
	public static int resizePicture(String file, int width, int height) {
		try {
			if (width <= 0 || height <= 0)
				return 0;
			File f = new File(file);
			BufferedImage img = ImageIO.read(f);
			if (img == null)
				return -1;
			// Images already within both limits are not touched. Larger images are drawn into
			// exactly width by height, so 800x600 into 200x200 comes out 200x200 with the
			// proportions changed.
			if (img.getWidth() <= width && img.getHeight() <= height)
				return 0;
			String name = f.getName();
			int p = name.lastIndexOf('.');
			String ext = p >= 0 ? name.substring(p + 1).toLowerCase() : "";
			boolean keepFormat = ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif");
			// PNG and GIF keep an alpha channel. JPEG and the converted formats are drawn without
			// alpha, since the output is JPEG.
			boolean alpha = keepFormat && !ext.startsWith("jp");
			BufferedImage out = new BufferedImage(width, height,
					alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, width, height, null);
			g.dispose();
			if (keepFormat) {
				// A ".jpeg" file is written with the "jpg" format name. The original file is
				// overwritten in its own format.
				ImageIO.write(out, ext.equals("jpeg") ? "jpg" : ext, f);
				return 1;
			}
			// "photo.bmp" yields "photo.jpg" in the same directory, and the original file is kept.
			File jpg = new File(f.getParentFile(), (p >= 0 ? name.substring(0, p) : name) + ".jpg");
			ImageIO.write(out, "jpg", jpg);
			return 2;
		} catch (Exception e) {
			log("缩小图片" + file + "出错：" + e.getMessage());
			return -1;
		}
	}

	// ------------------------------------------------------------------ 网络

	/** 在本服务器上调用程序自己的地址（如 servlet/类名 或某个 jsp），默认在后台线程中进行。 */
	public static void runService(String relativeUrl) {
		runService(relativeUrl, true);
	}

	/** inNewThread 为 false 时在当前线程中调用，调用完才返回。 */
	public static void runService(final String relativeUrl, boolean inNewThread) {
		Runnable r = new Runnable() {
			public void run() {
				String base = Server.getHomeURLOnServer();
				// The server-side home URL is preferred. When it is missing or not an http
				// address, the public home URL is used instead.
				if (base == null || !base.startsWith("http"))
					base = Server.getHomeURL();
				if (!base.endsWith("/"))
					base = base + "/";
				// Slashes are joined so exactly one separates the base and the path: a base ending
				// in "app" with "/servlet/X" gives "app/servlet/X".
				String u = relativeUrl.startsWith("/") ? relativeUrl.substring(1) : relativeUrl;
				try {
					URLConnection con = new URL(base + u).openConnection();
					con.setConnectTimeout(10000);
					// The read timeout is 10 × 60 × 1000 = 600000 ms, allowing ten minutes for
					// long jobs.
					con.setReadTimeout(10 * 60 * 1000);
					con.setUseCaches(false);
					InputStream is = con.getInputStream();
					try {
						byte[] buf = new byte[4096];
						// The response body is read to the end and discarded, so the call
						// completes before the stream is closed.
						while (is.read(buf) >= 0)
							;
					} finally {
						is.close();
					}
				} catch (Exception e) {
					log("调用服务" + base + u + "出错：" + e.getMessage());
				}
			}
		};
		if (inNewThread) {
			Thread t = new Thread(r, "runService " + relativeUrl);
			// A daemon thread does not keep the JVM running at shutdown. Errors are only logged,
			// since no caller waits for the result.
			t.setDaemon(true);
			t.start();
		} else {
			r.run();
		}
	}

	/** 把首页地址中的主机换成本机（127.0.0.1），端口和路径不变，供服务器访问自己。 */
	public static String homeUrl2LocalUrl(String homeUrl) {
		try {
			URL u = new URL(homeUrl);
			// getFile keeps the path and query. getPort is -1 when the URL has no explicit port,
			// and then no port is written. Malformed input comes back unchanged.
			return u.getProtocol() + "://127.0.0.1" + (u.getPort() >= 0 ? ":" + u.getPort() : "") + u.getFile();
		} catch (Exception e) {
			return homeUrl;
		}
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "";
		}
	}

	/** GET 取网址的内容（按 charset 解码），出错时记日志并为 ""。 */
	public static String getStringFromURL(String url, String charset) {
		try {
			URLConnection con = new URL(url).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(60000);
			con.setUseCaches(false);
			// A connection or HTTP error from getInputStream is logged and yields "", just like an
			// empty body.
			return new String(readAll(con.getInputStream()), charset);
		} catch (Exception e) {
			log("访问" + url + "出错：" + e.getMessage());
			return "";
		}
	}

	/**
	 * POST 文字 data（按 charset 编码；needBase64Encode 时发送其 Base64 编码）到网址，返回应答内容，
	 * 出错时记日志并为 ""。
	 */
	public static String postStringToURL(String url, String data, String charset, boolean needBase64Encode) {
		try {
			byte[] body = (data == null ? "" : data).getBytes(charset);
			if (needBase64Encode)
				body = java.util.Base64.getEncoder().encode(body);
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(60000);
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			String t = data == null ? "" : data.trim();
			// Unencoded bodies that start with { or [ are sent as application/json, and everything
			// else as form-urlencoded. The charset is appended in both cases.
			con.setRequestProperty("Content-Type", (!needBase64Encode && (t.startsWith("{") || t.startsWith("["))
					? "application/json" : "application/x-www-form-urlencoded") + ";charset=" + charset);
			OutputStream os = con.getOutputStream();
			try {
				os.write(body);
			} finally {
				os.close();
			}
			return new String(readAll(con.getInputStream()), charset);
		} catch (Exception e) {
			log("POST到" + url + "出错：" + e.getMessage());
			return "";
		}
	}

	/** 下载网址上的图片（或任何文件）存为 fileName；成功时为 true。 */
	public static boolean getImageFromURLAndSave(String url, String fileName) {
		try {
			URLConnection con = new URL(url).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(60000);
			// Missing parent directories are created by writeBytes, and a write failure is
			// returned as false.
			return writeBytes(new File(fileName), readAll(con.getInputStream()), false);
		} catch (Exception e) {
			log("下载" + url + "出错：" + e.getMessage());
			return false;
		}
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The stream is read until it reports no more bytes and is closed in finally, even
			// when reading fails.
			while ((n = is.read(buf)) > 0)
				bo.write(buf, 0, n);
			return bo.toByteArray();
		} finally {
			is.close();
		}
	}

	// ------------------------------------------------------------------ SQL

	private static Connection connect(String dsn) throws Exception {
		// A null or empty pool name means the "default" pool.
		return DBF.getInstance().getConnection(dsn == null || dsn.length() == 0 ? "default" : dsn);
	}

	/** 执行 sql 的第一行第一列，没有数据或出错时为 null。 */
	public static Object GetValueFromSQL(Connection con, String sql) {
		Statement st = null;
		try {
			// The caller's connection is left open. Only the statement is closed here, in finally.
			st = con.createStatement();
			ResultSet rs = st.executeQuery(sql);
			Object v = null;
			if (rs.next())
				v = rs.getObject(1);
			rs.close();
			return v;
		} catch (Exception e) {
			// Errors are logged together with the failing SQL and reported as null, the same as an
			// empty result.
			log(sql + " 执行出错：" + e.getMessage());
			return null;
		} finally {
			close(st);
		}
	}

	/** 第一行第一列的整数值，没有数据或出错时为 0。 */
	public static int GetIntFromSQL(Connection con, String sql) {
		Object v = GetValueFromSQL(con, sql);
		if (v instanceof Number)
			return ((Number) v).intValue();
		// Values that are not numbers are parsed as text, so "12.5" gives 12; null gives 0.
		return v == null ? 0 : String2Int(v.toString());
	}

	public static int GetIntFromSQL(String dsn, String sql) {
		Connection con = null;
		try {
			con = connect(dsn);
			return GetIntFromSQL(con, sql);
		} catch (Exception e) {
			log(e.getMessage());
			return 0;
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	public static double GetDoubleFromSQL(Connection con, String sql) {
		Object v = GetValueFromSQL(con, sql);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		// Values that are not numbers go through String2Double, so "1,234.5" gives 1234.5.
		return v == null ? 0 : String2Double(v.toString());
	}

	/** 第一行第一列的文字，没有数据、为 null 或出错时为 ""。 */
	public static String GetStringFromSQL(Connection con, String sql) {
		Object v = GetValueFromSQL(con, sql);
		if (v == null)
			return "";
		if (v instanceof java.sql.Clob) {
			try {
				java.sql.Clob c = (java.sql.Clob) v;
				// Clob positions start at 1, so this reads the whole text.
				return c.getSubString(1, (int) c.length());
			} catch (Exception e) {
				return "";
			}
		}
		return v.toString();
	}

	public static String GetStringFromSQL(String sql) {
		// Uses the default connection pool.
		return GetStringFromSQL("", sql);
	}

	/** dsn 为数据连接池名，空时为默认连接池。 */
	public static String GetStringFromSQL(String dsn, String sql) {
		Connection con = null;
		try {
			// The pooled connection is released in finally, even when the query fails.
			con = connect(dsn);
			return GetStringFromSQL(con, sql);
		} catch (Exception e) {
			log(e.getMessage());
			return "";
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	/** 执行 sql，成功时为 ""，出错时为出错信息（并记日志）。 */
	public static String SafeExecute(Connection con, String sql) {
		return SafeExecute(con, sql, true);
	}

	/** needLog 为 false 时出错不记日志（如删除可能不存在的索引）。 */
	public static String SafeExecute(Connection con, String sql, boolean needLog) {
		Statement st = null;
		try {
			st = con.createStatement();
			st.execute(sql);
			return "";
		} catch (Exception e) {
			if (needLog)
				log(sql + " 执行出错：" + e.getMessage());
			// The message falls back to toString when the exception has none, so a failure never
			// returns "".
			return e.getMessage() == null ? e.toString() : e.getMessage();
		} finally {
			close(st);
		}
	}

	public static String SafeExecute(String dsn, String sql) {
		Connection con = null;
		try {
			con = connect(dsn);
			return SafeExecute(con, sql);
		} catch (Exception e) {
			log(e.getMessage());
			return e.getMessage();
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	/**
	 * 依次执行多条 sql。inTransaction 为 true 时作为一个事务：遇到错误即停止，
	 * 连接原为自动提交时由这里提交或回滚，原已关闭自动提交时（调用方管理事务）不提交也不回滚；
	 * 为 false 时每条单独执行，出错的跳过。全部成功时为 ""，否则为出错信息。
	 */
	public static String SafeExecute(Connection con, List sqls, boolean inTransaction) {
		StringBuilder err = new StringBuilder();
		if (!inTransaction) {
			for (int i = 0; i < sqls.size(); i++) {
				// Without a transaction every statement runs. Each failure adds its message on its
				// own line, and an empty result means all succeeded.
				String e = SafeExecute(con, String.valueOf(sqls.get(i)));
				if (e.length() > 0)
					err.append(e).append("\n");
			}
			return err.toString();
		}
		boolean autoCommit = true;
		Statement st = null;
		String sql = "";
		try {
			autoCommit = con.getAutoCommit();
			// Example: with auto-commit on and statements a, b, c where b fails, c never runs, a
			// is rolled back, auto-commit is restored and b's message is returned. With
			// auto-commit already off, a stays pending for the caller to commit or roll back.
			if (autoCommit)
				con.setAutoCommit(false);
			st = con.createStatement();
			for (int i = 0; i < sqls.size(); i++) {
				sql = String.valueOf(sqls.get(i));
				st.execute(sql);
			}
			if (autoCommit)
				con.commit();
			return "";
		} catch (Exception e) {
			log(sql + " 执行出错：" + e.getMessage());
			if (autoCommit) {
				try {
					con.rollback();
				} catch (Exception e2) {
				}
			}
			return e.getMessage() == null ? e.toString() : e.getMessage();
		} finally {
			close(st);
			// Auto-commit is switched back on only when it was on before, so a caller's
			// transaction is not ended here.
			if (autoCommit) {
				try {
					con.setAutoCommit(true);
				} catch (Exception e) {
				}
			}
		}
	}

	public static String SafeExecute(String dsn, List sqls, boolean inTransaction) {
		Connection con = null;
		try {
			con = connect(dsn);
			return SafeExecute(con, sqls, inTransaction);
		} catch (Exception e) {
			log(e.getMessage());
			return e.getMessage();
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	/**
	 * Errors while closing are ignored, so cleanup never hides the original result.
	 */
	private static void close(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (Exception e) {
			}
		}
	}

	/** 表是否存在。 */
	public static boolean tableExists(Connection con, String table) {
		if (table == null || table.length() == 0)
			return false;
		try {
			DatabaseMetaData md = con.getMetaData();
			// The name is tried as given, upper-cased and lower-cased, because databases store
			// unquoted names in different cases. Tables and views both count.
			String[] names = { table, table.toUpperCase(), table.toLowerCase() };
			for (int i = 0; i < names.length; i++) {
				ResultSet rs = md.getTables(null, null, names[i], new String[] { "TABLE", "VIEW" });
				boolean b = rs.next();
				rs.close();
				if (b)
					return true;
			}
		} catch (Exception e) {
			log(e.getMessage());
		}
		return false;
	}

	/** 数据库中是否已有名为 name 的表、视图或索引。 */
	public static boolean dbObjectNameExists(Connection con, String name) {
		if (tableExists(con, name))
			return true;
		// The three catalogs cover different databases. The first query that runs decides the
		// answer, and a query that fails because its catalog does not exist falls through to the
		// next.
		String[] sqls = { "select count(*) from information_schema.indexes where upper(index_name)=?",
				"select count(*) from information_schema.statistics where upper(index_name)=?",
				"select count(*) from sysindexes where upper(name)=?" };
		for (int i = 0; i < sqls.length; i++) {
			PreparedStatement ps = null;
			try {
				ps = con.prepareStatement(sqls[i]);
				ps.setString(1, name.toUpperCase());
				ResultSet rs = ps.executeQuery();
				int n = rs.next() ? rs.getInt(1) : 0;
				rs.close();
				return n > 0;
			} catch (Exception e) {
				// 该数据库没有这个系统表，换下一种
			} finally {
				close(ps);
			}
		}
		return false;
	}

	/**
	 * 建一张与 table 结构相同的空表（名为 table_tmp加数字），主键为 primaryKey，返回其名。
	 */
	public static String cloneTempTable(Connection con, String table, String primaryKey) throws Exception {
		// Both names must look like identifiers because they are joined into SQL text. The table
		// may carry a schema prefix with dots, while the key may not.
		if (!table.matches("[A-Za-z_][A-Za-z0-9_.]*") || !primaryKey.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new Exception("表名或主键名不合法：" + table + "," + primaryKey);
		String tmp;
		do {
			// "hr.staff" gives names such as "hr_staff_tmp483920". The suffix is 100000–999999,
			// and a new one is drawn until the name is unused.
			tmp = table.replace('.', '_') + "_tmp" + (100000 + random.nextInt(900000));
		} while (dbObjectNameExists(con, tmp));
		Statement st = con.createStatement();
		try {
			// SQL Server and Sybase use select into, and other databases use create table as
			// select. "where 1=0" copies the columns without any rows.
			if (DBFunction.isSqlServer(con) || DBFunction.isSybase(con))
				st.execute("select * into " + tmp + " from " + table + " where 1=0");
			else
				st.execute("create table " + tmp + " as select * from " + table + " where 1=0");
		} finally {
			close(st);
		}
		// Adding the primary key is best effort: a failure is not logged, and the table name is
		// still returned.
		SafeExecute(con, "alter table " + tmp + " add primary key (" + primaryKey + ")", false);
		return tmp;
	}

	/**
	 * 给用户 userid 加一条提醒（oa_schedule_alarm），在 when 那一分钟发出（when 为 null 时在下一分钟）；
	 * byEmail、byChat、bySMS 为 1 时分别用邮件、即时消息、短信提醒。
	 */
	public static void AddAlarm(Connection con, Date when, int userid, String info, int byEmail, int byChat,
			int bySMS) {
		Calendar c = Calendar.getInstance();
		if (when != null) {
			c.setTime(when);
		} else {
			c.add(Calendar.MINUTE, 1);
		}
		// Seconds are cleared, so a null when at 10:15:40 becomes 10:16:00. That stores beginhour
		// 10 and beginminute 16, with full and date-only texts in yyyy.MM.dd form.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("insert into oa_schedule_alarm (guid, scheduleid, user_id, rq_full, alarm_date,"
					+ " beginhour, beginminute, alarm_info, byemail, bychat, bysms) values (?,?,?,?,?,?,?,?,?,?,?)");
			ps.setString(1, java.util.UUID.randomUUID().toString());
			// scheduleid is written as 0. Errors are logged and never thrown to the caller.
			ps.setInt(2, 0);
			ps.setInt(3, userid);
			ps.setString(4, new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(c.getTime()));
			ps.setString(5, new SimpleDateFormat("yyyy.MM.dd").format(c.getTime()));
			ps.setInt(6, c.get(Calendar.HOUR_OF_DAY));
			ps.setInt(7, c.get(Calendar.MINUTE));
			ps.setString(8, info);
			ps.setInt(9, byEmail);
			ps.setInt(10, byChat);
			ps.setInt(11, bySMS);
			ps.executeUpdate();
		} catch (Exception e) {
			log("增加提醒出错：" + e.getMessage());
		} finally {
			close(ps);
		}
	}

	/** 把邮件地址（可多个，以逗号、分号或空白分开）加入用户的地址簿（addressbook），已有的不再加。 */
	public static void AddToAddressBook(Connection con, String emails, int userid) {
		if (emails == null)
			return;
		// Splitting on whitespace separates "Name <a@b>" into "Name", which has no '@' and is
		// skipped, and "<a@b>", which is unwrapped to "a@b".
		String[] t = emails.split("[,;\\s]+");
		for (int i = 0; i < t.length; i++) {
			String email = t[i].trim();
			int lt = email.indexOf('<');
			if (lt >= 0 && email.endsWith(">"))
				email = email.substring(lt + 1, email.length() - 1).trim();
			// Addresses with no '@', or with '@' first, are skipped.
			if (email.indexOf('@') <= 0)
				continue;
			PreparedStatement ps = null;
			try {
				ps = con.prepareStatement("select count(*) from addressbook where user_id=? and email=?");
				ps.setInt(1, userid);
				ps.setString(2, email);
				ResultSet rs = ps.executeQuery();
				int n = rs.next() ? rs.getInt(1) : 0;
				rs.close();
				close(ps);
				ps = null;
				// An address the user already has is not added again.
				if (n > 0)
					continue;
				String name = email.substring(0, email.indexOf('@'));
				ps = con.prepareStatement("select count(*) from addressbook where user_id=? and name=?");
				ps.setInt(1, userid);
				ps.setString(2, name);
				rs = ps.executeQuery();
				n = rs.next() ? rs.getInt(1) : 0;
				rs.close();
				close(ps);
				ps = null;
				// The name is the part before '@'. If the user already has an entry with that
				// name, the full address is used as the name instead.
				if (n > 0)
					name = email;
				ps = con.prepareStatement(
						"insert into addressbook (name, email, tel, im, black, user_id, firstchar) values (?,?,?,?,?,?,?)");
				ps.setString(1, name);
				ps.setString(2, email);
				ps.setString(3, "");
				ps.setString(4, "");
				ps.setInt(5, 0);
				ps.setInt(6, userid);
				// firstchar takes the first letter from GetFirstPY of the chosen name.
				ps.setString(7, GetFirstPY(name));
				ps.executeUpdate();
			} catch (Exception e) {
				log("加入地址簿出错：" + e.getMessage());
			} finally {
				close(ps);
			}
		}
	}

	/** 把条件 s 用 and / or 接到 where 后面。 */
	public static String appendWhere(String where, String s, String andOr) {
		if (s == null || s.trim().length() == 0)
			return where == null ? "" : where;
		// An empty where yields " ( s ) ". Appending "b=2" with "or" to " ( a=1 ) " gives " ( a=1
		// )  or ( b=2 ) ", and an empty s leaves where unchanged.
		if (where == null || where.trim().length() == 0)
			return " ( " + s + " ) ";
		return where + " " + andOr + " ( " + s + " ) ";
	}

	/** 单引号写成两个，可放进 SQL 的字符串常量。 */
	public static String encodeForSQL(String s) {
		// "it's" becomes "it''s"; null becomes "".
		return s == null ? "" : s.replace("'", "''");
	}

	/** JSON 中全部文字值（含下级）的单引号写成两个，供拼入 SQL。 */
	public static void JSONEncodeForSQL(JSONObject js) {
		if (js == null)
			return;
		Map<String, Object> m = js.getMap();
		// Values are replaced through setValue on the map's entries. Nested objects are handled
		// recursively, as are objects and strings held directly in arrays.
		for (Map.Entry<String, Object> e : m.entrySet()) {
			Object v = e.getValue();
			if (v instanceof String)
				e.setValue(encodeForSQL((String) v));
			else if (v instanceof JSONObject)
				JSONEncodeForSQL((JSONObject) v);
			else if (v instanceof JSONArray) {
				ArrayList<Object> a = ((JSONArray) v).getArrayList();
				for (int i = 0; i < a.size(); i++) {
					if (a.get(i) instanceof String)
						a.set(i, encodeForSQL((String) a.get(i)));
					else if (a.get(i) instanceof JSONObject)
						JSONEncodeForSQL((JSONObject) a.get(i));
				}
			}
		}
	}

	/** 去掉 SQL 文字中的控制字符、全角空格等（换行、制表符换为空格），去掉末尾的分号。 */
	public static String removeInvalidCharOfSQL(String sql) {
		if (sql == null)
			return "";
		StringBuilder sb = new StringBuilder(sql.length());
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			// Example: "select 1;\r\n;" becomes "select 1;  ;", which trims to "select 1" after
			// repeatedly removing the trailing semicolons and spaces.
			if (c == '\r' || c == '\n' || c == '\t' || c == '\u3000' || c == '\u00A0')
				sb.append(' ');
			else if (c >= 32 && c != '\uFEFF')
				sb.append(c);
		}
		String s = sb.toString().trim();
		while (s.endsWith(";"))
			s = s.substring(0, s.length() - 1).trim();
		return s;
	}

	// ------------------------------------------------------------------ 数据与 JSON

	/**
	 * 把数据写成脚本：myData 为各行的数组（每行是各列的文字），getValueFromGrid(row, col) 按列名取值。
	 */
	public static String BuildDataScript(DataStore_2 ds) {
		StringBuilder sb = new StringBuilder(1024);
		int rc = ds.getRowCount();
		int cc = ds.getColumnCount();
		sb.append("var myData=new Array();\n");
		for (int row = 0; row < rc; row++) {
			sb.append("myData[").append(row).append("]=[");
			for (int col = 0; col < cc; col++) {
				if (col > 0)
					sb.append(',');
				// Every value, numbers included, is written as a quoted script string.
				sb.append('"').append(jsString(valueText(ds.getValue(row, col)))).append('"');
			}
			sb.append("];\n");
		}
		sb.append("function getValueFromGrid(row,col)\n{\nvar colindex=-1;\n");
		for (int col = 0; col < cc; col++) {
			// Both sides are lower-cased, so getValueFromGrid finds columns regardless of case; an
			// unknown column returns ''.
			sb.append(" if (col.toLowerCase()=='").append(jsString(ds.getColumnName(col).toLowerCase()))
					.append("') colindex=").append(col).append(";\n");
		}
		sb.append("if (colindex<0) return '';\nreturn myData[row][colindex];\n}\n");
		return sb.toString();
	}

	private static String valueText(Object v) {
		if (v == null)
			return "";
		if (v instanceof Date)
			return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format((Date) v);
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		return v.toString();
	}

	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '<':
				// '<' is written as \x3C so that a literal "</script>" in the data cannot end the
				// surrounding script element.
				sb.append("\\x3C");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** 每行一个 JSON 对象（键为小写列名），日期写作 yyyy-MM-dd HH:mm:ss，null 写作 ""。 */
	public static JSONArray dataStore2JSONArray(DataStore_2 ds) {
		JSONArray ja = new JSONArray();
		int rc = ds.getRowCount();
		for (int row = 0; row < rc; row++)
			ja.put(dataStoreRow2JSONObject(ds, row));
		return ja;
	}

	public static JSONObject dataStoreRow2JSONObject(DataStore_2 ds) {
		return dataStoreRow2JSONObject(ds, 0);
	}

	public static JSONObject dataStoreRow2JSONObject(DataStore_2 ds, int row) {
		JSONObject js = new JSONObject();
		// A row outside the data yields an empty object.
		if (row < 0 || row >= ds.getRowCount())
			return js;
		int cc = ds.getColumnCount();
		for (int col = 0; col < cc; col++) {
			Object v = ds.getValue(row, col);
			String name = ds.getColumnName(col).toLowerCase();
			// Dates here use dashes, unlike valueText. Numbers, including BigDecimal, and booleans
			// keep their JSON types, and null becomes "".
			if (v == null)
				js.put(name, "");
			else if (v instanceof Date)
				js.put(name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
			else if (v instanceof Number || v instanceof Boolean)
				js.put(name, v);
			else
				js.put(name, valueText(v));
		}
		return js;
	}

	public static JSONObject map2JSONObject(Map map) {
		return new JSONObject(map);
	}

	public static JSONArray list2JSONArray(List list) {
		return new JSONArray(list);
	}

	/** JSON 对象转为 HashMap，下级的对象、数组也转为 HashMap、ArrayList。 */
	public static HashMap json2map(JSONObject js) {
		HashMap ret = new HashMap();
		// Nested objects and arrays are converted recursively by fromJSON into HashMap and
		// ArrayList; other values are kept as they are.
		addJSON2Map(js, ret);
		return ret;
	}

	public static void addJSON2Map(JSONObject js, Map map) {
		if (js == null)
			return;
		for (Map.Entry<String, Object> e : js.getMap().entrySet())
			map.put(e.getKey(), fromJSON(e.getValue()));
	}

	public static void addJSONArray2List(JSONArray ja, List list) {
		if (ja == null)
			return;
		for (int i = 0; i < ja.length(); i++)
			list.add(fromJSON(ja.get(i)));
	}

	private static Object fromJSON(Object v) {
		if (v instanceof JSONObject)
			return json2map((JSONObject) v);
		if (v instanceof JSONArray) {
			ArrayList l = new ArrayList();
			addJSONArray2List((JSONArray) v, l);
			return l;
		}
		return v;
	}

	/** 把 Map 中（含下级 Map、List）为 null 的值换成 ""（模板引擎不接受 null）。 */
	public static void checkNullObjectOfMap(Map map) {
		if (map == null)
			return;
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Object v = e.getValue();
			// Lists are cleaned one level deep: null items become "" and Map items are recursed,
			// while lists inside lists are left as they are.
			if (v == null)
				e.setValue("");
			else if (v instanceof Map)
				checkNullObjectOfMap((Map) v);
			else if (v instanceof List) {
				List l = (List) v;
				for (int i = 0; i < l.size(); i++) {
					if (l.get(i) == null)
						l.set(i, "");
					else if (l.get(i) instanceof Map)
						checkNullObjectOfMap((Map) l.get(i));
				}
			}
		}
	}

	public static int getIntFromMap(Map map, String key, int defaultValue) {
		if (map == null)
			return defaultValue;
		Object v = map.get(key);
		if (v == null)
			return defaultValue;
		if (v instanceof Number)
			return ((Number) v).intValue();
		// A Boolean counts as 1 or 0. Text such as "3.7" is truncated to 3, and unparsable text
		// gives defaultValue.
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue() ? 1 : 0;
		String s = v.toString().trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return defaultValue;
			}
		}
	}

	public static String getStringFromMap(Map map, String key, String defaultValue) {
		if (map == null)
			return defaultValue;
		Object v = map.get(key);
		// Any non-null value is converted with toString.
		return v == null ? defaultValue : v.toString();
	}

	/**
	 * 数据串 "&lt;列名&gt;值&lt;/列名&gt;..."（见 ZDataParser）中的各列名，按出现的顺序。
	 */
	public static ArrayList getColumnList(String data) {
		ArrayList ret = new ArrayList();
		if (data == null)
			return ret;
		int p = 0;
		while (true) {
			int lt = data.indexOf('<', p);
			if (lt < 0)
				break;
			int gt = data.indexOf('>', lt);
			if (gt < 0)
				break;
			String name = data.substring(lt + 1, gt);
			// Closing tags and empty "<>" are skipped, and so is an opening tag with no matching
			// close.
			if (name.length() == 0 || name.startsWith("/")) {
				p = gt + 1;
				continue;
			}
			int end = data.indexOf("</" + name + ">", gt + 1);
			if (end < 0) {
				p = gt + 1;
				continue;
			}
			if (!ret.contains(name))
				ret.add(name);
			// The scan jumps past "</name>" (name length + 3), so tags nested inside a value are
			// not listed. "<a><b>1</b></a><c>2</c><a>3</a>" gives [a, c].
			p = end + name.length() + 3;
		}
		return ret;
	}

	public static String xml2json(String xml) {
		return Tools.xml2json(xml);
	}

	public static String json2xml(String json) {
		return Tools.json2xml(json);
	}

	/** 各项写成 &lt;键&gt;值&lt;/键&gt;；cdataKeys（逗号分开）中的键，值放在 CDATA 中。 */
	public static String map2xml(Map<String, String> map, String cdataKeys) {
		StringBuilder sb = new StringBuilder();
		// The key list is wrapped in commas so that only whole keys match: with "name,memo", the
		// key "me" looks for ",me," and is not found.
		String keys = "," + (cdataKeys == null ? "" : cdataKeys) + ",";
		for (Map.Entry<String, String> e : map.entrySet()) {
			String k = e.getKey();
			String v = e.getValue() == null ? "" : e.getValue();
			sb.append('<').append(k).append('>');
			// CDATA values are written raw. Other values are escaped, & first, so the entities
			// added afterwards are not escaped again.
			if (keys.indexOf("," + k + ",") >= 0)
				sb.append("<![CDATA[").append(v).append("]]>");
			else
				sb.append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			sb.append("</").append(k).append('>');
		}
		return sb.toString();
	}

	/**
	 * 单据表 tableName 的单据类型（billtype 列）下拉列表的 值→显示名，取自模板目录 path 中的配置。
	 */
	public static HashMap getBillTypeDDLBMap(HttpServletRequest request, HttpServletResponse response, String path,
			String tableName) {
		HashMap ret = new HashMap();
		try {
			HashMap editStyleMap = BillUtil.getEditStyleConfig(path);
			HashMap config = BillUtil.getConfig(path, tableName, null, editStyleMap);
			Element e = (Element) config.get("billtype");
			if (e == null)
				return ret;
			String editstyle = e.getAttributeValue("editstyle", "");
			// No list is returned when the billtype column has no edit style or uses "selfvalue".
			if (editstyle.equals("") || editstyle.equals("selfvalue"))
				return ret;
			User user = User.getUserFromRequest(request);
			LinkedHashMap map = new LinkedHashMap();
			LoadFlowFormConfig.getDDLBMap(request, user.getUnit(), editstyle, map, null);
			// The LinkedHashMap is copied into a HashMap, so the order in which getDDLBMap listed
			// the choices is not kept.
			ret.putAll(map);
		} catch (Exception e) {
			log("取单据类型列表出错：" + e.getMessage());
		}
		return ret;
	}

	// ------------------------------------------------------------------ 脚本

	/** 模板 scriptID 的服务端脚本（script.js，先载入单位的全局脚本）所在的脚本引擎。 */
	private static CommonScriptEngine templateEngine(String scriptID, HttpServletRequest request,
			HttpServletResponse response, String currentGUID, String templateid) {
		User user = User.getUserFromRequest(request);
		String script = LoadFlowFormConfig.getTemplateScript(request, user.getUnit(), scriptID, MyFile.FORM);
		// A new engine is built on each call, carrying the request's parameters as JSON.
		CommonScriptEngine cse = new CommonScriptEngine(user, script, QueryString2JSON(request));
		Scriptable scope = cse.getScope();
		if (scope != null) {
			// Rhino needs a Context entered on this thread to set properties. exit in finally
			// keeps enter and exit balanced when a put fails.
			Context.enter();
			try {
				ScriptableObject.putProperty(scope, "request", Context.javaToJS(request, scope));
				ScriptableObject.putProperty(scope, "response", Context.javaToJS(response, scope));
				ScriptableObject.putProperty(scope, "currentGUID", currentGUID == null ? "" : currentGUID);
				ScriptableObject.putProperty(scope, "templateid", templateid == null ? "" : templateid);
			} finally {
				Context.exit();
			}
		}
		return cse;
	}

	/** 脚本的返回值转为 Java：对象、数组转为 JSON 文字，其余见 RhinoTools.jsToJava。 */
	private static Object scriptResult(CommonScriptEngine cse, Object v) {
		if (v == null)
			return null;
		Context cx = Context.enter();
		try {
			// Script objects and arrays come back as JSON text; other values are converted to Java
			// by RhinoTools.jsToJava.
			if (v instanceof NativeObject || v instanceof NativeArray)
				return NativeJSON.stringify(cx, cse.getScope(), v, null, null);
			return RhinoTools.jsToJava(v, cx);
		} finally {
			Context.exit();
		}
	}

	/**
	 * 执行模板 scriptID 的服务端脚本中的函数 funcName（参数为 args 的各项），返回其结果；
	 * 脚本中可用 request、response、currentGUID、templateid。
	 */
	public static Object runFunction(String scriptID, String funcName, JSONArray args, HttpServletRequest request,
			HttpServletResponse response, String currentGUID, String templateid) {
		CommonScriptEngine cse = templateEngine(scriptID, request, response, currentGUID, templateid);
		Object[] a = new Object[args == null ? 0 : args.length()];
		for (int i = 0; i < a.length; i++) {
			Object v = args.get(i);
			// JSON objects and arrays reach the script as their JSON text, so the script must
			// parse them itself.
			a[i] = (v instanceof JSONObject || v instanceof JSONArray) ? v.toString() : v;
		}
		return scriptResult(cse, cse.RunScript(funcName, a));
	}

	/**
	 * 在模板 scriptID 的服务端脚本中求表达式的值；retrieveContext 的各项可按名直接使用，
	 * 整个对象为 retrieveContext。
	 */
	public static Object evaluateExpression(String scriptID, String expression, HttpServletRequest request,
			HttpServletResponse response, String currentGUID, String templateid, JSONObject retrieveContext)
			throws Exception {
		CommonScriptEngine cse = templateEngine(scriptID, request, response, currentGUID, templateid);
		if (cse.getScope() == null)
			throw new Exception("脚本引擎初始化失败");
		JSONObject ctx = retrieveContext == null ? new JSONObject() : retrieveContext;
		// With {"qty":3,"unit-price":2}, the prelude declares retrieveContext and "var
		// qty=retrieveContext['qty'];". "unit-price" is not an identifier, so it is reachable only
		// as retrieveContext['unit-price'].
		StringBuilder sb = new StringBuilder("var retrieveContext=").append(ctx.toString()).append(";\n");
		for (Iterator<String> it = ctx.keys(); it.hasNext();) {
			String k = it.next();
			if (k.matches("[A-Za-z_$][A-Za-z0-9_$]*"))
				sb.append("var ").append(k).append("=retrieveContext['").append(k).append("'];\n");
		}
		cse.SafeAddScript(sb.toString());
		return scriptResult(cse, cse.$eval(expression, true));
	}

	/** 执行一段任务脚本（参数 p），见 FlowEngine.runTask；出错时记日志并为 null。 */
	public static Object runScript(String scriptCode, JSONObject p, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			// Errors from the task are logged and turned into null; response is not passed on.
			return FlowEngine.runTask(scriptCode, p, request);
		} catch (Exception e) {
			log("执行脚本出错：" + e.getMessage());
			return null;
		}
	}

	// ------------------------------------------------------------------ 加密

	public static String EncryptString(String s) {
		// Uses the per-process DEFAULT_KEY, so the result can be decrypted only by this process
		// run.
		return EncryptString(s, DEFAULT_KEY);
	}

	public static String DecryptString(String s) {
		return DecryptString(s, DEFAULT_KEY);
	}

	/** 见 IM.util.Tools.EncryptString。 */
	public static String EncryptString(String s, String key) {
		return IM.util.Tools.EncryptString(s, key);
	}

	/** 解不开时为 ""。 */
	public static String DecryptString(String s, String key) {
		return IM.util.Tools.DecryptString(s, key);
	}

	/** EncryptString(s)，同一个 s 只加密一次。 */
	public static String getCachedEncryptedString(String s) {
		// A null input is cached under "". Each distinct text is encrypted at most once, unless
		// two threads both miss the cache at the same time.
		if (s == null)
			s = "";
		String v = encryptedCache.get(s);
		if (v == null) {
			v = EncryptString(s);
			encryptedCache.put(s, v);
		}
		return v;
	}

	/** 加密服务器上文件名用的密钥。 */
	public static String getEncryptKey() {
		// FILE_KEY is generated at class load and is separate from DEFAULT_KEY.
		return FILE_KEY;
	}

	/** MD5 摘要（小写十六进制，UTF-8）。 */
	public static String MD5(String s) {
		return Tools.MD5(s, "UTF-8");
	}

	public static String MD5(String s, String charset) {
		return Tools.MD5(s, charset);
	}

	// ------------------------------------------------------------------ 日期

	private static String format(Object d, String pattern) {
		if (d == null)
			return "";
		Date date;
		if (d instanceof Date)
			date = (Date) d;
		else {
			// Text is parsed by String2Date. Text that cannot be parsed, such as "abc", is
			// returned unchanged rather than as "".
			date = String2Date(d.toString());
			if (date == null)
				return d.toString();
		}
		// A new SimpleDateFormat is created per call because that class is not thread-safe.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String date2String(Date d, String pattern) {
		return format(d, pattern);
	}

	/** yyyy.MM.dd；null 为 ""。 */
	public static String Get_yyyyMMdd_Date(Object d) {
		return format(d, "yyyy.MM.dd");
	}

	/** yyyy.MM.dd（与 Get_yyyyMMdd_Date 相同）。 */
	public static String GetChineseFormatedDate(Object d) {
		return format(d, "yyyy.MM.dd");
	}

	public static String Get_yyyyMMdd_HH_FormatedDate(Object d) {
		return format(d, "yyyy.MM.dd HH");
	}

	public static String Get_yyyyMMdd_HHmm_FormatedDate(Object d) {
		return format(d, "yyyy.MM.dd HH:mm");
	}

	public static String Get_MMdd_FormatedDate(Object d) {
		return format(d, "MM.dd");
	}

	public static String Get_MMdd_HHmm_FormatedDate(Object d) {
		return format(d, "MM.dd HH:mm");
	}

	public static String Get_HHmm_FormatedDate(Object d) {
		return format(d, "HH:mm");
	}

	public static String Get_yyyyMMddHHmmss_noDotFormatedString(Date d) {
		return format(d, "yyyyMMddHHmmss");
	}

	/** 日期写作整数 yyyyMMdd，如 20240105。 */
	public static int Get_yyyyMMdd_Int(Date d) {
		// The eight digits of the formatted date are parsed as an int.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(d));
	}

	public static int Get_yyyyMMdd_DateInt(Date d) {
		return Get_yyyyMMdd_Int(d);
	}

	/** 日期文字（年月日以 . - / 分开或 yyyyMMdd，可带时间）转为日期，转不了时为 null。 */
	public static Date String2Date(String s) {
		return new DateTool().toDate(s);
	}

	public static Date yyyyMMdd2Date(String s, Date defaultValue) {
		Date d = String2Date(s);
		return d == null ? defaultValue : d;
	}

	public static Date NextDay(Date d, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// A negative n moves back. Calendar rolls across month and year ends.
		c.add(Calendar.DAY_OF_MONTH, n);
		return c.getTime();
	}

	/** 去掉时间（当天 0 点）。 */
	public static Date NoTimeDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** big 比 small 晚的日历天数。 */
	public static int DaysBetween(Date big, Date small) {
		return new DateTool().daysBetween(big, small);
	}

	public static long HoursBetween(Date big, Date small) {
		// Integer division truncates toward zero, so 90 minutes gives 1. The result is negative
		// when big is earlier.
		return (big.getTime() - small.getTime()) / (60L * 60 * 1000);
	}

	public static long MinutesBetween(Date big, Date small) {
		return (big.getTime() - small.getTime()) / (60L * 1000);
	}

	/** 从 d1 到 d2 经过的时间，如 "2天3小时15分钟"。 */
	public static String TimeBetweenTwoDate(Date d1, Date d2) {
		if (d1 == null || d2 == null)
			return "";
		// The order of the two dates does not matter. 3000 minutes gives 2 days (2880), 2 hours
		// (120) and 0 minutes, written "2天2小时0分钟". Minutes are always written and seconds are
		// dropped.
		long m = Math.abs(d2.getTime() - d1.getTime()) / 60000L;
		long days = m / (24 * 60);
		long hours = (m % (24 * 60)) / 60;
		long minutes = m % 60;
		StringBuilder sb = new StringBuilder();
		if (days > 0)
			sb.append(days).append("天");
		if (hours > 0)
			sb.append(hours).append("小时");
		sb.append(minutes).append("分钟");
		return sb.toString();
	}

	/** Calendar 的星期（星期日为 1）转为 1（星期一）到 7（星期日）。 */
	public static int WeekNo(int dayOfWeek) {
		// SUNDAY (1) gives 7, MONDAY (2) gives 1, and SATURDAY (7) gives 6.
		return dayOfWeek == Calendar.SUNDAY ? 7 : dayOfWeek - 1;
	}

	// ------------------------------------------------------------------ 文字

	public static int String2Int(String s) {
		return Tools.String2Int(s);
	}

	public static long String2Long(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		try {
			// "12.9" is truncated to 12, and unparsable text gives 0.
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	public static double String2Double(String s) {
		if (s == null)
			return 0;
		try {
			// Commas are removed, so "1,234.5" gives 1234.5; unparsable text gives 0.
			return Double.parseDouble(s.trim().replace(",", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** s 为 null 或空时为 defaultValue。 */
	public static String isnull(String s, String defaultValue) {
		return s == null || s.length() == 0 ? defaultValue : s;
	}

	/** 按正则表达式 regex 替换全部匹配处，replacement 按原样放入。 */
	public static String replaceAll(String s, String regex, String replacement) {
		if (s == null)
			return "";
		// quoteReplacement makes "$1" in the replacement literal text. An invalid regex throws
		// PatternSyntaxException.
		return Pattern.compile(regex).matcher(s).replaceAll(Matcher.quoteReplacement(replacement == null ? "" : replacement));
	}

	/** 替换全部的 what（按原样，不是正则表达式）。 */
	public static String replaceAll2(String s, String what, String replacement) {
		if (s == null)
			return "";
		if (what == null || what.length() == 0)
			return s;
		return s.replace(what, replacement == null ? "" : replacement);
	}

	/** s 中 sub 出现的次数。 */
	public static int countOfStr(String s, String sub) {
		if (s == null || sub == null || sub.length() == 0)
			return 0;
		int n = 0;
		int p = 0;
		// Occurrences are counted without overlap: "aaaa" contains "aa" twice.
		while ((p = s.indexOf(sub, p)) >= 0) {
			n++;
			p += sub.length();
		}
		return n;
	}

	public static String right(String s, int n) {
		if (s == null)
			return "";
		// When n is at least the length, the whole string is returned.
		return s.length() <= n ? s : s.substring(s.length() - n);
	}

	/** 四舍五入到 n 位小数。 */
	public static double round(double d, int n) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return d;
		// Going through Double.toString rounds the decimal that is shown. 2.675 gives 2.68, while
		// the binary value of 2.675 lies just below it. NaN and infinity are returned unchanged
		// because BigDecimal cannot hold them.
		return new BigDecimal(Double.toString(d)).setScale(n, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	/** 0 到 n（含 n）之间的随机整数。 */
	public static int random(int n) {
		// n = 3 gives 0 to 3 inclusive; zero or a negative n gives 0.
		return n <= 0 ? 0 : random.nextInt(n + 1);
	}

	/** n 位的随机整数（首位不为 0）。 */
	public static int buildRandom(int n) {
		if (n <= 0)
			return 0;
		// n is capped at 9 so that min * 9, at most 900000000, fits in an int. n = 3 gives min 100
		// and a result of 100 to 999.
		if (n > 9)
			n = 9;
		int min = 1;
		for (int i = 1; i < n; i++)
			min *= 10;
		return min + random.nextInt(min * 9);
	}

	/** 文字中最后一段数字加 1，位数不变（不够时加一位），如 "0009" 得 "0010"，"A09" 得 "A10"。 */
	public static String stringInc(String s) {
		if (s == null || s.length() == 0)
			return "1";
		int end = s.length();
		// Only the last run of digits changes: "A09B" gives "A10B", "99" gives "100", and text
		// without digits, such as "A", gets "1" appended. BigInteger keeps long runs from
		// overflowing.
		while (end > 0 && !Character.isDigit(s.charAt(end - 1)))
			end--;
		if (end == 0)
			return s + "1";
		int start = end;
		while (start > 0 && Character.isDigit(s.charAt(start - 1)))
			start--;
		String num = s.substring(start, end);
		String inc = new java.math.BigInteger(num).add(java.math.BigInteger.ONE).toString();
		while (inc.length() < num.length())
			inc = "0" + inc;
		return s.substring(0, start) + inc + s.substring(end);
	}

	/** a 和 b 以 sep 相连（有一个为空、或相接处已有 sep 时不加 sep）。 */
	public static String stringAdd(String a, String b, String sep) {
		if (a == null || a.length() == 0)
			return b == null ? "" : b;
		if (b == null || b.length() == 0)
			return a;
		// With sep "/", "a/" + "b" and "a" + "b" both give "a/b".
		return a + (a.endsWith(sep) || b.startsWith(sep) ? "" : sep) + b;
	}

	public static void stringBufferAppendLine(StringBuffer sb, String line) {
		sb.append(line).append("\r\n");
	}

	/** 按每段最多 n 个字符切开。 */
	public static String[] splitString2Array(String s, int n) {
		if (s == null || s.length() == 0)
			return new String[0];
		ArrayList<String> list = new ArrayList<String>();
		// "abcde" with n 2 gives ["ab", "cd", "e"].
		for (int i = 0; i < s.length(); i += n)
			list.add(s.substring(i, Math.min(s.length(), i + n)));
		return list.toArray(new String[list.size()]);
	}

	/** 以字母开头，由字母、数字、下划线组成（表名、字段名）。 */
	public static boolean isValidName(String s) {
		return s != null && s.matches("[A-Za-z][A-Za-z0-9_]*");
	}

	/** 由字母、数字、下划线组成。 */
	public static boolean isValidLetter(String s) {
		return s != null && s.matches("[A-Za-z0-9_]+");
	}

	/** 连续的空白（含全角空格）换成一个空格，去掉首尾的空白。 */
	public static String removeMoreSpace(String s) {
		if (s == null)
			return "";
		// Full-width spaces are turned into plain spaces first, because Java's \s matches only
		// ASCII whitespace.
		return s.replace('\u3000', ' ').replaceAll("\\s+", " ").trim();
	}

	/** 回车、换行、制表符换成空格。 */
	public static String removeNRTab(String s) {
		if (s == null)
			return "";
		return s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
	}

	public static String HTMLSpace(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append("&nbsp;");
		return sb.toString();
	}

	/** 转为可放进 HTML 文字、属性和脚本字符串中的文字：&amp; &lt; &gt; " ' 写成实体。 */
	public static String Escape(String s) {
		if (s == null)
			return "";
		// Each character is replaced once in a single pass, so an existing "&amp;" becomes
		// "&amp;amp;" rather than being left alone.
		StringBuilder sb = new StringBuilder(s.length() + 16);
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
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 转为可安全放进页面的文字（见 Escape）；inScript 为 true 时（放在脚本的字符串中），
	 * 另把 \ 和换行写成实体。
	 */
	public static String SafeHTMLSource(HttpServletRequest request, String s, boolean inScript) {
		String t = Escape(s);
		// CRLF is replaced before single CR and LF, so a Windows line break becomes a single
		// &#10;.
		if (inScript)
			t = t.replace("\\", "&#92;").replace("\r\n", "&#10;").replace("\n", "&#10;").replace("\r", "&#10;");
		return t;
	}

	/** 转为可放进脚本字符串常量中的文字（\ ' " 和换行加转义）。 */
	public static String SafeScriptString(HttpServletRequest request, String s) {
		if (s == null)
			return "";
		// Uses jsString, which also writes '<' as \x3C.
		return jsString(s);
	}

	/** 去掉 HTML 标记（脚本、样式整段去掉，br、p、div、tr、li 换成换行），实体还原为字符。 */
	public static String HTML2Text(String html) {
		if (html == null)
			return "";
		// Script and style blocks are removed first so their text does not survive. Block ends
		// become newlines before the remaining tags are stripped, and entities are decoded last,
		// so a decoded "<" is never taken for a tag. "<p>a&lt;b</p>" gives "a<b\n".
		String s = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
		s = s.replaceAll("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</tr\\s*>|</li\\s*>", "\n");
		s = s.replaceAll("(?s)<!--.*?-->", "");
		s = s.replaceAll("(?s)<[^>]*>", "");
		return decodeEntities(s);
	}

	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	private static String decodeEntities(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer(s.length());
		while (m.find()) {
			String e = m.group(1);
			String r = null;
			try {
				// A numeric reference with an invalid code point throws inside toChars and is kept
				// as written. So are unknown names such as &copy;. &nbsp; becomes a plain space.
				if (e.startsWith("#x") || e.startsWith("#X"))
					r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
				else if (e.startsWith("#"))
					r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
				else if (e.equals("nbsp"))
					r = " ";
				else if (e.equals("lt"))
					r = "<";
				else if (e.equals("gt"))
					r = ">";
				else if (e.equals("amp"))
					r = "&";
				else if (e.equals("quot"))
					r = "\"";
				else if (e.equals("apos"))
					r = "'";
			} catch (Exception ex) {
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r == null ? m.group() : r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** GBK 表示不了的字符写成 &amp;#编码; 。 */
	public static String ToGBKHTML(String s) {
		if (s == null)
			return "";
		CharsetEncoder enc = Charset.forName("GBK").newEncoder();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length();) {
			// The text is walked by code points, so a character outside the BMP becomes a single
			// reference: U+1F600 gives "&#128512;".
			int cp = s.codePointAt(i);
			String ch = new String(Character.toChars(cp));
			if (enc.canEncode(ch))
				sb.append(ch);
			else
				sb.append("&#").append(cp).append(';');
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	/** 去掉 html 中本站的绝对地址前缀（http://主机:端口/应用/），使链接成为相对地址。 */
	public static String removeAbsoluteURLPath(HttpServletRequest request, String html) {
		if (html == null)
			return "";
		String s = html;
		// The home URL of this request is removed first; the configured home URL is also removed
		// when it ends with '/'.
		if (request != null)
			s = replaceAll2(s, Server.getHomeURL(request), "");
		String home = Server.getHomeURL();
		if (home.endsWith("/"))
			s = replaceAll2(s, home, "");
		return s;
	}

	/** 首字的拼音首字母（小写），不是汉字时为该字符的小写。 */
	public static String GetFirstPY(String s) {
		if (s == null || s.length() == 0)
			return "";
		// Only the first character is converted.
		return CnToSpell.getFirstSpell(s.substring(0, 1)).toLowerCase();
	}

	public static String URLEncoder(String s) {
		return URLEncoder(s, "UTF-8");
	}

	public static String URLEncoder(String s, String charset) {
		try {
			// Form encoding is used, so a space becomes '+'. An unknown charset returns the input
			// unchanged, null included.
			return java.net.URLEncoder.encode(s == null ? "" : s, charset);
		} catch (Exception e) {
			return s;
		}
	}

	/** 嵌入 Flash 动画的 HTML。 */
	public static String BuildFlashURL(String url, String width, String height) {
		// The same url and size are written into both the object and the embed element.
		return "<object classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000' width='" + width + "' height='" + height
				+ "'><param name='movie' value='" + url + "'><param name='quality' value='high'>"
				+ "<param name='wmode' value='transparent'><embed src='" + url + "' width='" + width + "' height='"
				+ height + "' quality='high' wmode='transparent' type='application/x-shockwave-flash'></embed></object>";
	}

	// ------------------------------------------------------------------ 分页

	/** 翻页条：各页链接到 url 加参数 page=页号。 */
	public static String BuildPageNavigateHTML(int pageNo, int countPerPage, int pageCount, String url) {
		return BuildPageNavigateHTML(pageNo, countPerPage, 10, pageCount, url, "");
	}

	/** showCount 为当前页前后显示的页号个数。 */
	public static String BuildPageNavigateHTML(int pageNo, int countPerPage, int showCount, int pageCount, String url) {
		return BuildPageNavigateHTML(pageNo, countPerPage, showCount, pageCount, url, "");
	}

	/** align 为翻页条的对齐（如 center），空时不指定。 */
	public static String BuildPageNavigateHTML(int pageNo, int countPerPage, int showCount, int pageCount, String url,
			String align) {
		String u = url == null ? "" : url;
		// "list.jsp" becomes "list.jsp?" and "list.jsp?t=1" becomes "list.jsp?t=1&"; a URL already
		// ending in ? or & is kept as it is.
		if (!(u.endsWith("?") || u.endsWith("&")))
			u = u + (u.indexOf('?') >= 0 ? "&" : "?");
		return navigate(pageNo, showCount, pageCount, u, null, align);
	}

	/** 翻页条：各页调用脚本函数 func(页号)。 */
	public static String BuildPageNavigateHTML2(int pageNo, int countPerPage, int pageCount, String func) {
		return BuildPageNavigateHTML2(pageNo, countPerPage, 10, pageCount, func, "");
	}

	public static String BuildPageNavigateHTML2(int pageNo, int countPerPage, int showCount, int pageCount, String func) {
		return BuildPageNavigateHTML2(pageNo, countPerPage, showCount, pageCount, func, "");
	}

	public static String BuildPageNavigateHTML2(int pageNo, int countPerPage, int showCount, int pageCount,
			String func, String align) {
		// A null func becomes "", which is still non-null, so the links always call a script
		// function.
		return navigate(pageNo, showCount, pageCount, null, func == null ? "" : func.trim(), align);
	}

	private static String pageLink(int page, String text, String url, String func) {
		// A non-null func selects script links, which is why the URL version passes null.
		if (func != null)
			return "<a href='javascript:" + func + "(" + page + ");'>" + text + "</a>";
		return "<a href='" + url + "page=" + page + "'>" + text + "</a>";
	}

	private static String navigate(int pageNo, int showCount, int pageCount, String url, String func, String align) {
		// Inputs are clamped: pageCount is at least 1, pageNo lies within 1..pageCount, and a
		// showCount below 1 becomes 5.
		if (pageCount < 1)
			pageCount = 1;
		if (pageNo < 1)
			pageNo = 1;
		if (pageNo > pageCount)
			pageNo = pageCount;
		if (showCount < 1)
			showCount = 5;
		StringBuilder sb = new StringBuilder(512);
		sb.append("<div class='pagenavigate'");
		if (align != null && align.length() > 0)
			sb.append(" align='").append(align).append("'");
		sb.append(">");
		if (pageNo > 1) {
			sb.append(pageLink(1, "首页", url, func)).append("&nbsp;");
			sb.append(pageLink(pageNo - 1, "上一页", url, func)).append("&nbsp;");
		}
		// pageNo 7 with showCount 2 and 20 pages lists pages 5 to 9, with 7 in bold between the
		// first/previous and next/last links.
		int from = Math.max(1, pageNo - showCount);
		int to = Math.min(pageCount, pageNo + showCount);
		for (int i = from; i <= to; i++) {
			if (i == pageNo)
				sb.append("<b>").append(i).append("</b>");
			else
				sb.append(pageLink(i, String.valueOf(i), url, func));
			sb.append("&nbsp;");
		}
		if (pageNo < pageCount) {
			sb.append(pageLink(pageNo + 1, "下一页", url, func)).append("&nbsp;");
			sb.append(pageLink(pageCount, "末页", url, func)).append("&nbsp;");
		}
		sb.append("共").append(pageCount).append("页</div>");
		return sb.toString();
	}

	// ------------------------------------------------------------------ 其它

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	public static void delay(int ms) {
		// Same as sleep.
		sleep(ms);
	}
}
