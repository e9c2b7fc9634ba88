/*
 * Computes MD5 hex digests of the .js and .css files under four fixed resource directories and
 * lets a JSP tag print the digest for one file path. cacheFileMD5 must run first. It walks the
 * directories through the recursive cacheFileMD5At, fills the shared static fileMD5Map and stores
 * a JSON snapshot of the digests with a timestamp. The tag buffers its body, uses that text as the
 * lookup key, and prints the cached digest, or "1" when the key is unknown.
 */
package tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

import dalnerio.util.FF;

public class SourceVersionTag extends BodyTagSupport
{

	/**
	 * Each key is the relative path given to cacheFileMD5At joined to a file name with '/', and it
	 * must match the tag body exactly for a lookup to hit.
	 */
	public static HashMap<String, String> fileMD5Map = new HashMap<String, String>();
	/**
	 * Holds a pretty-printed JSON copy (indent 4) of the last full scan; it stays empty until
	 * cacheFileMD5 finishes.
	 */
	public static volatile String fileMD5Code2Script = "";
	public static volatile long fileMD5Code2ScriptLastModifiedDate = -1;
	/**
	 * Holds relative paths that cacheFileMD5At skips. They are compared by exact string equality,
	 * so entries need the same '/'-joined form with no trailing slash.
	 */
	public static ArrayList<String> ignoreList = new ArrayList<String>();

	static
	{
		ignoreList.add("renreVia/js/spreadsheet/brick");
		ignoreList.add("renreVia/js/spreadsheet/cmd");
		ignoreList.add("renreVia/js/spreadsheet/core");
		ignoreList.add("renreVia/js/spreadsheet/db");
		ignoreList.add("renreVia/js/spreadsheet/edit");
		ignoreList.add("renreVia/js/spreadsheet/eval");
		ignoreList.add("renreVia/js/spreadsheet/fonts");
		ignoreList.add("renreVia/js/spreadsheet/gdi");
		ignoreList.add("renreVia/js/spreadsheet/img");
		ignoreList.add("renreVia/js/spreadsheet/mouse");
		ignoreList.add("renreVia/js/spreadsheet/node.js");
		ignoreList.add("renreVia/js/spreadsheet/plugin");
		ignoreList.add("renreVia/js/spreadsheet/tab");
		ignoreList.add("renreVia/js/spreadsheet/util");
	}

	public static void cacheFileMD5(String root)
	{
		long startTime = System.currentTimeMillis();
		FF.log("扫描资源文件开始");
		JSONObject result = new JSONObject();
		cacheFileMD5At(root + "/renreVia/AdminLTE", "renreVia/AdminLTE", result);
		cacheFileMD5At(root + "/renreVia/css", "renreVia/css", result);
		cacheFileMD5At(root + "/renreVia/js", "renreVia/js", result);
		cacheFileMD5At(root + "/renreVia/globalscript", "renreVia/globalscript", result);
		// The elapsed time is integer-divided to whole seconds, so a 900 ms scan logs 0.
		FF.log("扫描资源文件结束，耗时：" + (System.currentTimeMillis() - startTime) / 1000 + "秒");
		// The snapshot string is assigned once, after all four scans end, whereas fileMD5Map is
		// filled file by file while the scan runs.
		fileMD5Code2Script = result.toString(4);
		fileMD5Code2ScriptLastModifiedDate = System.currentTimeMillis();
	}

	public static void cacheFileMD5At(String path, String relativePath, JSONObject result)
	{
		File root = new File(path);
		String files[] = root.list();
		// File.list() returns null for a missing path or a non-directory, which ends the recursion
		// on that branch.
		if (files == null)
		{
			return;
		}
		// The ignore check runs on the relative path, so an ignored directory and everything below
		// it are skipped.
		if (ignoreList.contains(relativePath))
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			String name = files[i].toLowerCase();
			File f = new File(path, files[i]);
			// When relativePath is empty, the bare file name becomes the key.
			String key = relativePath.equals("") ? files[i] : relativePath + "/" + files[i];
			if (f.isDirectory())
			{
				cacheFileMD5At(path + "/" + files[i], key, result);
			}
			// The extension test uses the lowercased name, so ".JS" also counts, but the key keeps
			// the original case.
			if (f.isFile() && (name.endsWith(".js") || name.endsWith(".css")))
			{
				String md5 = fileMD5(f.getPath());
				fileMD5Map.put(key, md5);
				result.put(key, md5);
			}
		}
	}

	public static String fileMD5(String inputFile)
	{
		try (InputStream inputStream = new FileInputStream(inputFile))
		{
			return DigestUtils.md5Hex(inputStream);
		} catch (Exception e)
		{
			// An unreadable file gives an empty digest, which is still stored under its key.
			return "";
		}
	}

	@Override
	public int doStartTag() throws JspException
	{
		// Buffering the body lets doEndTag read it as the lookup key.
		return BodyTag.EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException
	{
		try
		{
			// The body text is used verbatim, so whitespace around the path in the page makes the
			// lookup miss.
			String source = getBodyContent().getString();
			String md5 = fileMD5Map.get(source);
			if (md5 == null)
			{
				md5 = "1";
			}
			pageContext.getOut().print(md5);
		} catch (Exception e)
		{
			try
			{
				// On failure the exception message is written into the page in place of a digest.
				pageContext.getOut().println(e.getMessage());
			} catch (Exception e2)
			{
			}
		}
		return Tag.SKIP_BODY;
	}
}
