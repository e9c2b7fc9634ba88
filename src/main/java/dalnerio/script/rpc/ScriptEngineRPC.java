/*
 * Remote-call handlers for script editing. One writes submitted script source to a file below the
 * application's exercisescript folder. The other expands includes in a script string and returns
 * the result. Each answers through a fresh RPCParameter whose Success flag reports the outcome.
 */
package dalnerio.script.rpc;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import java.io.File;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import dalnerio.util.FF;

public class ScriptEngineRPC extends RemoteCaller {

	/**
	 * 保存文件
	 */
	public RPCParameter Save(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) param.request();
		try {
			String file = param.get("file", "");
			// The name arrives URL-encoded, and one leading slash or backslash is dropped so the
			// name is read relative to the folder, e.g. "/a/b.js" becomes "a/b.js".
			file = URLDecoder.decode(file, "UTF-8");
			if (file.startsWith("/") || file.startsWith("\\"))
				file = file.substring(1, file.length());
			String path = FF.GetAppRootRealPath(request)
					+ "/exercisescript/";
			FF.MkDirs(path);
			File base = new File(path).getCanonicalFile();
			File target = new File(base, file).getCanonicalFile();
			// Both paths are made canonical, so "..", links and separators are resolved before the
			// prefix test. A name that resolves to the folder itself or outside it throws, and the
			// catch turns that into Success=false with the message.
			if (!target.getPath().startsWith(base.getPath() + File.separator))
				throw new IllegalArgumentException("invalid file: " + file);
			FF.SaveToFile(path + file, (String) param.get("source"));
			ret.Success = true;

		} catch (Exception e) {
			ret.Success = false;
			FF.log(e.getMessage());
			ret.ErrorText = e.getMessage();
		}
		return ret;
	}
	
	
	public RPCParameter parseScriptInclude(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		String script = param.get("script", "");
		script = FF.parseScriptInclude(script);
		ret.put("script", script);
		ret.Success = true; 
		return ret;
	}

}
