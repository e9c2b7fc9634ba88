/*
 * Exports a multi-page document as one PDF in two phases. Each onePage call queues a task on a
 * thread pool sized to the CPU count. The task draws that page's commands through GraphicsLogic
 * into its own file, outputFile-N.pdf, and records its index. allPageOver polls until the recorded
 * count equals the config's pageCount, merges the page files in order and returns a download or
 * view URL. The constructor must run first, because init fixes the temp base name and font
 * configuration that every task uses.
 */
package pdf;

import IM.server.Server;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import jun.db.impl.DataStoreFactory;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.commons.io.IOUtils;
import org.apache.fop.svg.PDFDocumentGraphics2D;
import org.apache.fop.svg.PDFDocumentGraphics2DConfigurator;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.util.UnitConv;
import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class PDFTask {
	private JSONObject config;
	private String pdfFileName = "";
	private String outputFile = "";
	Configuration cfg;

	/**
	 * Keys are zero-based page indices, so a page recorded twice counts once; only the key count
	 * is read.
	 */
	ConcurrentHashMap<Integer, Integer> hadExportedPage = new ConcurrentHashMap<Integer, Integer>();

	ExecutorService fixedThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	class OnePageTask implements Runnable{
		JSONObject param;

		public OnePageTask(JSONObject param) {
			this.param = param;
		}


		@Override
		public void run() {
			// pageIndex is zero-based; the file suffix adds 1 so it matches the 1..count loop in
			// mergePDF.
			int pageIndex = param.getInt("pageIndex", 0);
			try {
				OutputStream out = null;
				out = new FileOutputStream(outputFile + "-" + (pageIndex+1) + ".pdf");
				out = new BufferedOutputStream(out);

				PDFDocumentGraphics2D g2d = null;
				g2d = new PDFDocumentGraphics2D(false);

				g2d.setGraphicContext(new GraphicContext());
				// first set page paper
				JSONObject paper = config.getJSONObject("pageConfig", null);
				configure(g2d, cfg);
				// Defaults are A4 in points: 210 mm is about 595.3 pt, rounded up to 596, and 297
				// mm is about 841.9 pt, rounded up to 842.
				pageWidth = paper.getInt("pageWidth", (int) Math.ceil(UnitConv.mm2pt(210))); // A4
				pageHeight = paper.getInt("pageHeight", (int) Math.ceil(UnitConv.mm2pt(297))); // A4
				pageSize = new Dimension(pageWidth, pageHeight);
				g2d.setupDocument(out, pageSize.width, pageSize.height);
				// Drawing goes through a child graphics object, which is disposed before finish
				// completes the page.
				Graphics2D g = (Graphics2D) g2d.create();
				JSONArray onePage = param.getJSONArray("pageCommand", null);
				GraphicsLogic.parse(onePage, g);
				g.dispose();
				g2d.finish();
				IOUtils.closeQuietly(out);
				FF.delay(300);
				// Recorded only after the file is closed, so each counted page file is complete; a
				// page that throws is logged and not recorded.
				hadExportedPage.put(pageIndex, 1);
			} catch (Exception e) {
				FF.log(FF.exceptionMessage(e));
			}
			
		
		}

		/**
		 * Renders the same command list to a PNG file instead of a PDF. The first RGB image only
		 * supplies the device configuration, which creates a translucent image of the same size to
		 * replace it. The PNG is encoded in memory and then written to the file; failures are
		 * swallowed.
		 */
		public void outputToImage(int pageWidth, int pageHeight, JSONArray onePage, String fileName) {

			BufferedImage img = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = (Graphics2D)img.getGraphics();
			GraphicsConfiguration gc = graphics.getDeviceConfiguration();
			// Create an image that supports transparent pixels
			img = gc.createCompatibleImage(pageWidth, pageHeight, Transparency.TRANSLUCENT);
			graphics.dispose();
			graphics = img.createGraphics();
			GraphicsLogic.parse(onePage, graphics);
			try {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(bo);
				ImageIO.write(img, "png", bos);
				bos.flush();
				bos.close();
				byte[] ret =  bo.toByteArray();
				File file = new File(fileName);
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(ret);
				fos.close();
			} catch (Exception e) {
			} finally {
				graphics.dispose();
			}
		}

	}

	Dimension pageSize;
	int pageWidth, pageHeight;

	public PDFTask(JSONObject param) {
		this.config = param;
		init();
	}


	public void init() {
		// exec once
		String tempPath = System_BaseInfo.GetFileRoot() + "/temp/";
		FF.MkDirs(tempPath);

		// A GUID gives each export its own base name, so separate exports in the temp folder do
		// not share page files.
		pdfFileName = DataStoreFactory.newGUID();
		outputFile = tempPath + pdfFileName;
		FF.log(outputFile);
		try {
			// Passing null adds no bundled font folders, so only system fonts are auto-detected;
			// on failure cfg stays null.
			cfg = createAutoFontsConfiguration(null);
		} catch (Exception e) {
		}
	}

	public JSONObject onePage(JSONObject param) {
		// The returned object always reports success false; rendering runs asynchronously, and
		// completion is observed only through allPageOver.
		JSONObject ret = new JSONObject().put("success", false);
		fixedThreadPool.execute(new OnePageTask(param));
		return ret;
	}

	public JSONObject allPageOver(JSONObject param) {
		JSONObject ret = new JSONObject().put("success", false);
		int pageCount = config.getInt("pageCount", 0);
		// Polls every 100 ms, blocking the caller until every expected page index is recorded.
		while (hadExportedPage.size() != pageCount) {
			FF.sleep(100);
		}
		try {
			mergePDF(outputFile, pageCount);
			String action = config.getString("action", "");
			// Only "print" maps to download; every other action, including an empty one, previews.
			if (action.equals("print"))
				action = "download";
			else
				action = "view";
			// download or preview
			String name = URLEncoder.encode(config.getString("name", ""), "UTF-8");
			// The visible file name is the URL-encoded name plus a timestamp, while the real path
			// is passed encrypted with FF.EncryptString.
			name += "-" + FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date()) + ".pdf";
			String url = Server.getHomeURL() + "/downeloadAndDeleteForExportPDF?"
					+ "sourcename=" + FF.EncryptString(outputFile + ".pdf", DowneloadAndDeleteForExportPDF.pwd)
					+ "&filename=" + name+ "&action=" + action;
			ret.put("success", true);
			ret.put("url", url);
			return ret;
		} catch (Exception e) {
			ret.put("message", e.getMessage());
			return ret;
		}
	}

	/**
	 * Appends sourceFileName-1.pdf through sourceFileName-count.pdf, in that order, into
	 * sourceFileName.pdf with zero margins. Each reader is freed and closed right after copying. A
	 * missing page file throws to the caller.
	 */
	private void mergePDF(String sourceFileName, int count) throws Exception {
		String mergedPDFFileName = sourceFileName + ".pdf";
		Document mergedDoc = new Document();
		mergedDoc.setMargins(0, 0, 0, 0);
		OutputStream mergedBOS = new FileOutputStream(mergedPDFFileName);
		PdfCopy copy = new PdfCopy(mergedDoc, mergedBOS);
		mergedDoc.open();
		for (int i = 1; i <= count; i++) {
			String file = sourceFileName + "-" + i + ".pdf";
			PdfReader reader = new PdfReader(file);
			copy.addDocument(reader);
			copy.freeReader(reader);
			reader.close();
		}
		copy.close();
		mergedDoc.close();
		mergedBOS.flush();
		mergedBOS.close();
	}

	/**
	 * Builds the renderer font configuration as in-memory XML: one directory entry per fontList
	 * name under the app's fop/fonts folder, then auto-detect for system fonts. Returns null if
	 * the build fails.
	 */
	private Configuration createAutoFontsConfiguration(JSONArray fontList) {
		// Setup default configuration
		DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();

		// Build a configuration which holds the font info (i.e. all fonts that
		// are in the  directory will be added to the PDF output)
		// Note: <directory> tag can be repeated for more than one font directory

		// AutoDetectFontsResolver 会自动检测到操作系统的字体目录
		InputStream is = null;

		try {

			StringBuilder sb = new StringBuilder();

			sb.append("<renderers>");
			sb.append("     <renderer mime=\"application/pdf\">");
			sb.append("     <fonts>");
			if (fontList != null) {
				for (int i = 0;i < fontList.length(); i++) {
					sb.append("           <directory>" + System_BaseInfo.AppRoot
							+ "/fop/fonts/" + fontList.getString(i) + "</directory>");
				}
			}
			sb.append("             <auto-detect/>");
			sb.append("     </fonts>");
			sb.append("    </renderer>");
			sb.append("</renderers>");
			is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
			return cfgBuilder.build(is);
		} catch (Exception e) {
			FF.log(FF.exceptionMessage(e));
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void configure(PDFDocumentGraphics2D g2d, Configuration cfg) throws ConfigurationException {
		PDFDocumentGraphics2DConfigurator configurator = new PDFDocumentGraphics2DConfigurator();
		boolean useComplexScriptFeatures = false;
		configurator.configure(g2d, cfg, useComplexScriptFeatures);
	}

}
