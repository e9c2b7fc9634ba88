/*
 * Servlet that turns a JSON array of tab-separated row strings into a one-sheet XLSX workbook and
 * streams it as a download. GET is handled like POST, which reads the filename and data parameters
 * and passes them to export. Exceptions inside export are caught and not reported to the client.
 */
package renrevia.export;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.util.TimeMark;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;

import dalnerio.util.FF;

/**
 * Servlet implementation class ExportDataToXLSX
 */
@WebServlet(name = "ExportDataToXLSX", urlPatterns = "/ExportDataToXLSX")
public class ExportDataToXLSX extends HttpServlet {


    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        this.doPost(req, res);
    }


    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        req.setCharacterEncoding("UTF-8");
        String fileName = FF.getStringFromRequest(req, "filename", "");
        String data = FF.getStringFromRequest(req, "data", "");
        export(req, res, fileName, data);
    }

    public static void export(HttpServletRequest req, HttpServletResponse res, String fileName, String data) {

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        TimeMark tm = new TimeMark(false);
        try {
            tm.stamp("export to excel  ==============start ========= ");

            String mimeType = "application/vnd.ms-excel";
            //设置下载的文件名称
            res.setHeader("Content-Disposition", "attachment; filename=" + "\"" + URLEncoder.encode(fileName, "UTF-8") + "\"");

            bos = new BufferedOutputStream(res.getOutputStream());
            tm.stamp("创建excel文件");
            try {

                SimpleDateFormat dateFormat = new SimpleDateFormat("YYYYMMDDhhmmss");
                String dates = dateFormat.format(new Date());

                // Cuts at the first dot, so "sales.2023.xls" becomes "sales"; p > 0 keeps a name
                // that starts with a dot, such as ".xls", unchanged.
                int p = fileName.indexOf(".");
                if (p > 0) {
                    fileName = fileName.substring(0, p);
                }

                String xlsxFileName = fileName + ".xlsx";
                XSSFWorkbook workBook = null;
                workBook = new XSSFWorkbook();
                XSSFSheet sheet = workBook.createSheet();
                workBook.setSheetName(0, fileName);

                // Each array element is one row and each tab starts a new cell, so "a\tb" fills
                // columns A and B; String.split drops trailing empty fields, so "a\t\t" gives only
                // one cell.
                JSONArray ja = new JSONArray(data);
                for (int i = 0; i < ja.length(); i++) {
                    XSSFRow row = sheet.createRow(i);
                    String tr = ja.getString(i);
                    String td[] = tr.split("\t");
                    for (int j = 0; j < td.length; j++) {
                        row.createCell(j).setCellValue(td[j]);
                    }
                }
                // Writing goes straight to the response stream, so the workbook is never held as a
                // separate file.
                workBook.write(bos);
            } catch (Exception e) {
            }
            bos.flush();
            bos.close();
            tm.stamp("结束 ＝＝＝＝＝＝＝＝ ");
            // Nulling the streams after closing stops the finally block from closing them a second
            // time.
            bis = null;
            bos = null;
        } catch (Exception e) {
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                // Reached with a live stream only when an exception stopped the normal flush and
                // close above.
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (Exception e) {
            }

        }
    }

}
