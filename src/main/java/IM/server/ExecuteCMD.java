package IM.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import dalnerio.util.FF;

/**
 * Starts an external command (a batch file, a script host, ...) through the system's command
 * shell and does not wait for it; what it prints goes to the log.
 */
public class ExecuteCMD {

	/** Starts cmd; the started process, or null when it could not be started. */
	public Process execute(String cmd) {
		ArrayList<String> command = new ArrayList<String>();
		if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			command.add("cmd.exe");
			command.add("/c");
		} else {
			command.add("/bin/sh");
			command.add("-c");
		}
		command.add(cmd);
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		File f = new File(cmd.trim());
		if (f.isFile() && f.getAbsoluteFile().getParentFile() != null)
			pb.directory(f.getAbsoluteFile().getParentFile());
		try {
			final Process p = pb.start();
			p.getOutputStream().close();
			Thread t = new Thread("ExecuteCMD " + cmd) {
				public void run() {
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(),
								Charset.defaultCharset()));
						for (String line; (line = in.readLine()) != null;)
							FF.log(line);
						in.close();
					} catch (Exception e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();
			return p;
		} catch (Exception e) {
			FF.log("无法执行" + cmd + "：" + e.getMessage());
			return null;
		}
	}
}
