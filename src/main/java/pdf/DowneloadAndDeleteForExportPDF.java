package pdf;

import java.security.SecureRandom;

/**
 * 导出的 PDF 的下载地址 downeloadAndDeleteForExportPDF?sourcename=...（见 PDFTask）中，
 * sourcename 是用 pwd 以 FF.EncryptString 加密的服务器文件名，下载方以 FF.DecryptString(sourcename, pwd)
 * 还原。pwd 每次启动随机生成，只在本进程中有效，外面无法伪造 sourcename。
 */
public class DowneloadAndDeleteForExportPDF {

	public static final String pwd = Long.toHexString(new SecureRandom().nextLong())
			+ Long.toHexString(new SecureRandom().nextLong());
}
