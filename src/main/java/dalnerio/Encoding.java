/*
 * Holds file-name and file-content charset settings in static fields and converts file names
 * between the client and server charsets. init fills the fields: on Windows conversion is turned
 * off, otherwise encoding.ini is read, or, when it is absent, the charset pair is detected from a
 * marker file. FileName4ReadWrite and FileName4Show then convert in opposite directions, returning
 * the name unchanged when conversion is off or fails.
 */
package dalnerio;

import java.io.File;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

/**
 * 文件编码设置。非Windows服务器上读取System_BaseInfo.iniPath目录内的encoding.ini，文件格式参照
 * 
 * 
 * [filename]
 * 
 * enabled =true
 *  
 * server =ISO8859-1
 * 
 * ; <span style="color:red">此处应该对应客户端的操作系统编码</span>
 * 
 * client =GBK
 * 
 * [filecontent]
 * 
 *  
 * enabled =true
 * 
 * 
 * readBytesWithCharset=UTF8
 * 
 * 没有encoding.ini时，根据附件根目录下charsetdetect目录中的检测文件自动判断。
 */

public class Encoding {
	public static String osName = System.getProperty("os.name");// 服务器端操作系统名称
	/**
	 * Computed once at class load from os.name, matching "window" in any case.
	 */
	private static boolean isWindow = osName.toLowerCase().indexOf("window")>=0;  


	public static String iniFile = "";

	public static boolean FileNameNeedEncoding = false;

	public static String FileNameCharsetOnServer = "";

	public static String FileNameCharsetForClient = "";

	public static boolean fileContentNeedEncoding = false;

	public static String readByteWithCharset = "";

	public static boolean isWindows() {
		return isWindow;
	}

	public static void init() {
		if (isWindow) {
			FileNameNeedEncoding = false;
			fileContentNeedEncoding = false;
			return;
		}
		iniFile = System_BaseInfo.iniPath + File.separator + "encoding.ini";
		if (FF.fileExists(iniFile)) {
			FF.log("编码转换配置：" + iniFile);
			INIFile ini = new INIFile(iniFile);
			FileNameNeedEncoding = ini
					.getBooleanProperty("filename", "enabled", false);
			FileNameCharsetOnServer = ini.getStringProperty("filename",
					"server", "");
			FileNameCharsetForClient = ini.getStringProperty("filename",
					"client", "");
			fileContentNeedEncoding = ini.getBooleanProperty("filecontent",
					"enabled", false);
			readByteWithCharset = ini.getStringProperty("filecontent",
					"readBytesWithCharset ", "");

		} else {
			// 自动检测
			try {
				File f = new File(System_BaseInfo.GetFileRoot()
						+ File.separator + "charsetdetect");
				if (f.exists()) {
					FF.log("自动检测文件名称是否需要编码转换");
					String[] fs = f.list();
					// Detection needs exactly one file in charsetdetect; each server/client pair
					// of the three charsets is tried, and a pair matches when encoding the listed
					// name in the first and decoding in the second gives the expected marker name.
					if (fs.length == 1) {
						String[] c = { "ISO8859-1", "UTF-8", "GBK" };
						for (int m = 0; m < c.length; m++) {
							for (int n = 0; n < c.length; n++) {
								if (new String(fs[0].getBytes(c[m]), c[n])
										.equals("字符集检测勿删.txt")) {
									FileNameCharsetOnServer = c[m];
									FileNameCharsetForClient = c[n];
									// Equal charsets mean no conversion is needed. The break ends
									// only the inner loop, so a match under a later server charset
									// replaces an earlier one.
									FileNameNeedEncoding = !FileNameCharsetOnServer
											.equals(FileNameCharsetForClient);
									break;
								}
							}
						}
					}
				}

			} catch (Exception e) {
			}
		}
		FF.log(toStr());
	}

	public static String toStr() {
		return "操作系统是：" + osName + "\r\n<br>" + "FileNameNeedEncoding= "
				+ FileNameNeedEncoding + "\r\n<br>"
				+ "FileNameCharsetOnServer=" + FileNameCharsetOnServer
				+ "\r\n<br>" + "FileNameCharsetForClient="
				+ FileNameCharsetForClient + "\r\n<br>"
				+ "fileContentNeedEncoding=" + fileContentNeedEncoding
				+ "\r\n<br>" + "readByteWithCharset=" + readByteWithCharset
				+ "\r\n<br>";
	}

	/**
	 * 用于读写的文件名称
	 */
	public static String FileName4ReadWrite(String fileName) {
		if (FileNameNeedEncoding == false)
			return fileName;
		try {
			// Example: with client GBK and server ISO8859-1, the name's GBK bytes are reread one
			// byte per character, so each two-byte Chinese character becomes two characters.
			return new String(fileName
					.getBytes(FileNameCharsetForClient), FileNameCharsetOnServer);
		} catch (Exception e) {
			FF.log("FileName4ReadWrite 错误" + e.getMessage());
			return fileName;
		}
	}

	/**
	 * 界面显示的文件名称
	 */
	public static String FileName4Show(String fileName) {
		if (FileNameNeedEncoding == false)
			return fileName;
		try {
			// The reverse of FileName4ReadWrite: server-charset bytes are reread in the client
			// charset for display.
			return new String(fileName
					.getBytes(FileNameCharsetOnServer), FileNameCharsetForClient);
		} catch (Exception e) {
			FF.log("FileName4Show 错误" + e.getMessage());
			return fileName;
		}
	}

}
