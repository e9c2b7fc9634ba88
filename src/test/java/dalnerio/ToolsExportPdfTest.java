/*
 * Checks three document outputs of the tools part, with a shared sa session that is logged in
 * once. The XLSX servlets are fetched as attachments and parsed with POI. A two-page spreadsheet
 * print job is built through successive RPC actions, then downloaded once and stamped. A Word
 * template is filled by WordReplace. The PDF job must run in the order print, onePage for each
 * page, then allPageOver before the download URL exists.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;

import dalnerio.poi.WordReplace;
import pdf.PDF_addstamp;

/** Exports to XLSX (renrevia/export), spreadsheet pages to PDF (pdf/*), stamping a PDF, Word templates. */
public class ToolsExportPdfTest {

	/**
	 * A logged-in sa session reused by every export call.
	 */
	static AppServer.Client sa;

	@BeforeClass
	public static void login() throws Exception {
		AppServer.start();
		sa = new AppServer.Client();
		sa.login("sa", "admin");
	}

	/**
	 * Takes name and value pairs from form, URL-encodes each value into the query, and requires an
	 * attachment response that parses as XLSX. An odd number of form strings fails with an index
	 * error.
	 */
	static XSSFWorkbook book(String path, String... form) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			q.append(i == 0 ? "?" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		HttpResponse<byte[]> r = ToolsCalls.bytes(sa, path + q);
		assertTrue(r.headers().firstValue("Content-Disposition").get().startsWith("attachment; filename="));
		return new XSSFWorkbook(new ByteArrayInputStream(r.body()));
	}

	@Test
	public void dataAndSpreadsheetsExportToXlsx() throws Exception {
		// The data is a JSON array of tab-separated lines with the header first. The sheet takes
		// the file name without its extension, and the cells stay as text, so 20 is read back as
		// "20".
		XSSFWorkbook data = book("ExportDataToXLSX", "filename", "销售清单.xls", "data", "[\"单号\\t金额\",\"B001\\t10.5\",\"B002\\t20\"]");
		XSSFSheet s = data.getSheetAt(0);
		assertEquals("销售清单", s.getSheetName());
		assertEquals("B002", s.getRow(2).getCell(0).getStringCellValue());
		assertEquals("20", s.getRow(2).getCell(1).getStringCellValue());

		// The form XML describes sheets, rows, columns and cells. The second worksheet is marked
		// invisible.
		XSSFWorkbook form = book("ExportToXLS", "toFileName", "报表.xlsx", "formData",
				"<workbook><worksheet name='销售' visible='true'><row index='0' height='30'/><column index='0' width='100'/>"
						+ "<cell row='0' col='0' rowspan='1' colspan='2'>销售报表</cell><cell row='1' col='0'>B001</cell>"
						+ "<cell row='1' col='1' datatype='1' edittype='numeric'>12.5</cell></worksheet><worksheet name='隐藏' visible='false'/></workbook>");
		// The invisible worksheet is left out, so only one sheet remains.
		assertEquals(1, form.getNumberOfSheets());
		XSSFSheet f = form.getSheet("销售");
		// Sheet row 0 holds the binding information at height 0, which shifts every form row down
		// by one. Form row 0 lands on sheet row 1.
		assertEquals(0, f.getRow(0).getHeight()); // the row holding the binding information is hidden
		assertEquals("销售报表", f.getRow(1).getCell(0).getStringCellValue());
		// The colspan of 2 on form row 0 becomes a merge of A2:B2 after the one-row shift.
		assertEquals("A2:B2", f.getMergedRegion(0).formatAsString());
		// A cell with the numeric edit type is written as a number, not as text.
		assertEquals(CellType.NUMERIC, f.getRow(2).getCell(1).getCellTypeEnum());
		assertEquals(12.5, f.getRow(2).getCell(1).getNumericCellValue(), 0);
		// XML that cannot be parsed still yields a workbook download, but it has no sheets.
		assertEquals(0, book("ExportToXLS", "toFileName", "x.xlsx", "formData", "not xml").getNumberOfSheets());
	}

	/**
	 * The calls must follow the job's order. Each onePage call adds the drawing commands of one
	 * page index to the job started by print.
	 */
	@Test
	public void spreadsheetPagesBecomeOnePdfDownloadedOnceThenStamped() throws Exception {
		String c = "pdf.SpreadSheet2PDF";
		// Opens job p9 for two pages with the given page size. Later actions refer to the job by
		// this id.
		assertTrue(ToolsCalls.rpc(sa, c, "onPrintToPDF", "{action:'print',id:'p9',name:'报表',pageCount:2,pageConfig:{pageWidth:595,pageHeight:842}}").getBoolean("success", false));
		ToolsCalls.rpc(sa, c, "onPrintToPDF", "{action:'onePage',id:'p9',pageIndex:0,pageCommand:[[6,'rgb(0,0,0)'],[3,1],[10,50,50,200,100],"
				+ "[24,60,60,180,30,'Page 1',0,'','rgb(0,0,255)','SansSerif',14,false,false,false,0,0]]}");
		ToolsCalls.rpc(sa, c, "onPrintToPDF", "{action:'onePage',id:'p9',pageIndex:1,pageCommand:[[11,10,10],[14,300,300],"
				+ "[23,60,400,120,80,'wrapped text on page two',0,'','rgb(255,0,0)','SansSerif',12,true,false,false,2,0]]}");
		// Once all pages are in, the pages are combined into one PDF, and the reply gives a
		// download URL.
		JSONObject over = ToolsCalls.rpc(sa, c, "onPrintToPDF", "{action:'allPageOver',id:'p9'}");
		String url = over.getString("url");
		// The file name is the URL-encoded report name followed by a dash.
		assertTrue(url, url.endsWith("&action=download") && url.contains("filename=%E6%8A%A5%E8%A1%A8-"));
		// Keeps only the servlet path and query, so the request goes through the test server's
		// root URL.
		String path = url.substring(url.indexOf("downeloadAndDeleteForExportPDF"));
		HttpResponse<byte[]> pdf = ToolsCalls.bytes(sa, path);
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").get());
		assertTrue(pdf.headers().firstValue("Content-Disposition").get().startsWith("attachment; filename=\"%E6%8A%A5%E8%A1%A8-"));
		assertEquals(2, new PdfReader(pdf.body()).getNumberOfPages());
		// The file is deleted after the first download, so a second fetch finds nothing.
		assertEquals(404, ToolsCalls.bytes(sa, path).statusCode());
		assertEquals(404, ToolsCalls.bytes(sa, "downeloadAndDeleteForExportPDF?sourcename=00&filename=a.pdf").statusCode());
		// onePage for a job id that was never started reports failure.
		assertFalse(ToolsCalls.rpc(sa, c, "onPrintToPDF", "{action:'onePage',id:'none',pageIndex:0}").getBoolean("success", true));

		File dir = new File("target/pdf-test/stamp");
		dir.mkdirs();
		File in = new File(dir, "in.pdf"), out = new File(dir, "stamped.pdf");
		Files.write(in.toPath(), pdf.body());
		// Stamps each page of the downloaded PDF with the given text, using dir as the folder for
		// the stamp's picture.
		PDF_addstamp.addStamp(in.getPath(), "张三 2025.01.02", dir.getPath(), out.getPath(), true);
		PdfReader stamped = new PdfReader(out.getPath());
		assertEquals(2, stamped.getNumberOfPages());
		// " Do" is the PDF operator that draws an XObject, here the stamp image, in page 2's
		// content.
		assertTrue(new String(stamped.getPageContent(2), "ISO-8859-1").contains(" Do")); // the stamp image drawn on the page
		// Only in.pdf and stamped.pdf remain, which shows that the temporary picture was deleted.
		assertEquals(2, dir.list().length); // the stamp's picture is removed again
	}

	/**
	 * Builds the template in code, so the placeholders sit in single runs and table cells.
	 */
	@Test
	public void wordTemplateFieldsAreReplacedAndRowsWithoutDataDropped() throws Exception {
		XWPFDocument d = new XWPFDocument();
		d.createHeaderFooterPolicy();
		d.createParagraph().createRun().setText("单位：${company}");
		// Three rows: a header, a month row that has values, and a month row whose placeholder has
		// no value.
		XWPFTable t = d.createTable(3, 2);
		t.getRow(0).getCell(0).setText("月份");
		t.getRow(1).getCell(0).setText("${MONTH.1}");
		t.getRow(1).getCell(1).setText("${FINANCIAL.1}");
		// ${MONTH.2} has no entry in the map, so its row is expected to be removed.
		t.getRow(2).getCell(0).setText("${MONTH.2}");
		File tpl = new File("target/pdf-test/tpl.docx");
		tpl.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(tpl)) {
			d.write(o);
		}
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("${company}", "示例公司");
		p.put("${MONTH.1}", "1月");
		p.put("${FINANCIAL.1}", "12.5");
		// Placeholders are looked up by their full ${...} text.
		XWPFDocument r = WordReplace.generateWord(p, tpl.getPath());
		assertEquals("单位：示例公司", r.getParagraphs().get(0).getText());
		XWPFTable rt = r.getTables().get(0);
		// The table shrinks from three rows to two once the row without data is dropped.
		assertEquals(2, rt.getNumberOfRows());
		assertEquals("12.5", rt.getRow(1).getCell(1).getText());
	}
}
