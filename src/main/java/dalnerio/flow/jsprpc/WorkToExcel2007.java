/*
 * Builds an XLSX workbook from a zipped XML layout, using Apache POI's streaming SXSSF model. The
 * layout holds worksheet elements with row, column, innerrow and cell children. doPost unzips the
 * layout and dispatches on the action: export streams the file to the browser, innerMail and
 * outterMail attach it to a new mail draft and redirect to that draft's editor, and exportToFile
 * writes it to disk. Every path builds a fresh SXSSFWorkbook and hands it to InitUI, which sets up
 * sheets, row heights and column widths, then fills cells through InitSheetCells, InitSheetCell
 * and initCell. readDataFromExcel works the other way, reading cell values back into coordinate
 * configs.
 */
package dalnerio.flow.jsprpc;

import sollevex.RPCParameter;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base64Coder;
import jun.db.util.TimeMark;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.CoordinateConfigForImportExcelData;
import dalnerio.flow.applet.StringZIP;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.rpc.InnerMailManage;
import dalnerio.mail.rpc.SaveMail;
import dalnerio.util.FF;

/**
 *  2007版EXCEL文件导出类
 */
public class WorkToExcel2007 extends HttpServlet {
    /**
     * Delegates to doPost, so GET and POST take the same parameters.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
    	doPost(req,res);
	}

    /**
     * Each action is tested on its own, so an action that matches none of the three names produces
     * no response body. The layout is unzipped once, before any action runs.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        req.setCharacterEncoding("UTF-8");
        FF.setResponseContentType(res);
        User user=User.getUserFromRequest(req);
        String id=FF.GetStringFromRequest(req,"toexcel_id","0");
        String s =FF.GetStringFromRequest(req,"toexcel_xml","");
        String xmlSource = StringZIP.unzip(s);
        String action= FF.GetStringFromRequest(req,"action","export");
        String subject= FF.GetStringFromRequest(req,"subject","");
        String fileType= FF.GetStringFromRequest(req,"type","xls");//xls,xlsx
        FF.log("export-excel "+action);
        if(action.equals("export")){
            export(req,res,id,xmlSource,user,subject,fileType);
        }
        if(action.equals("innermail")){
        	String emlbody= FF.GetStringFromRequest(req,"emlbody","");
        	innerMail(req,res,xmlSource,subject,id,user,emlbody);
        }
        if(action.equals("outtermail")){
        	int account=FF.GetIntFromRequest(req,"account",0);
        	outterMail(req,res,xmlSource,subject,account,user);
        }
    }

    /**
     * Writes the workbook to a GUID-named temp file under AppRoot/temp and inserts an unsent
     * oa_mail_send draft for the user. It then stores the file as the draft's attachment, reads
     * the row back by guid to get its database id, deletes the temp file and answers with a page
     * that redirects to innermail_edit.jsp. The file must be closed before SaveFileToDB reads it,
     * and the row must be saved before retrieve can find it. Any exception ends the method with an
     * empty response, and the connection is always released in finally.
     */
    public void innerMail(HttpServletRequest req,HttpServletResponse res,String xmlSource,String subject,String attachmentName,User user,String emlbody){
    	DBF dbf = DBF.getInstance();
        Connection con = null;
        BufferedOutputStream bos = null;
        TimeMark tm=new TimeMark(false);
        try {
            req.setCharacterEncoding("UTF-8");
            con = dbf.getConnection();
            String mimeType = "application/vnd.ms-excel";
            String filename=System_BaseInfo.AppRoot+"/temp/";
            FF.MkDirs(filename);
            filename=filename+DataStoreFactory.newGUID()+".xls";
            bos = new BufferedOutputStream(new FileOutputStream(new File(filename)));
            // SXSSF keeps only a window of rows in memory and spills the rest to temporary files,
            // which setCompressTempFiles gzips.
            SXSSFWorkbook book = new SXSSFWorkbook();
            book.setCompressTempFiles(true);
            // A layout that fails to parse is caught here, so an empty workbook is still written
            // and the mail is still created.
            try{
                KXML xml = KXML.newInstance(xmlSource);
                InitUI(xml, book, tm);
            } catch (Exception e) {
            }
            book.write(bos);
            
            bos.flush();
            bos.close();
            // Clearing bos stops the finally block from flushing a stream that is already closed.
            bos=null;

            DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from  oa_mail_send");
            ds.setUpdateProperty("oa_mail_send","id","*|~id","id");
            // insertRow(0) adds the new record at index 0, and every setValue below targets that
            // index.
            ds.insertRow(0);
            String guid = DataStoreFactory.newGUID();
            ds.setValue(0,"guid",guid);
            ds.setValue(0,"hadsend",0.0);
            ds.setValue(0,"needreceipt",1.0);
            ds.setValue(0,"userid",user.getId());
            ds.setValue(0,"delaysend",0.0);
            ds.setValue(0,"emltitle",subject);
            ds.setValue(0,"sendto","");
            ds.setValue(0,"cc","");
            ds.setValue(0,"deleteflag",0.0);
            ds.setValue(0,"emldate",new Date());
            emlbody=FF.removeAbsoluteURLPath(req, emlbody);
            ds.setValue(0,"emlbody",emlbody);
            ds.setValue(0,"attachmentcount","1");
            
            // A failed save becomes an exception, which the outer catch swallows, so no attachment
            // is stored and no redirect page is written.
            if(!ds.update(true)){
                throw new Exception(ds.getError().getMessage());
            }
            // A missing config entry reads as 0, so attachments are stored in the database only
            // when the setting is exactly 1.
            boolean innermailattachmentsavetodb = FF.getIntFromMap(System_BaseInfo.getInstance(req).GlobalConfig,"innermailattachmentsavetodb",0)==1;
            // attachmentName is the toexcel_id request value, cleaned into a file name; ".xls" is
            // appended when the attachment is saved.
            attachmentName=FF.checkStringAsFileName(attachmentName);
            // With an empty layout no attachment is saved, although attachmentcount is already set
            // to "1".
            if(!xmlSource.equals("")){
            	InnerMailManage.SaveFileToDB(filename,attachmentName+".xls",con,guid,0,user.getId(),innermailattachmentsavetodb);
            }
            // The id is generated by the database, so the row is fetched again by its guid to
            // learn the id for the redirect.
            ds.retrieve(" guid='"+guid+"'");
            int mailid=ds.getInt(0,"id");
            FF.DeleteFile(filename);
            PrintWriter out = res.getWriter();
            out.write("<html><head>");
            out.write("<meta http-equiv=\"Content-Language\" content=\"UTF-8\">");
            out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
            out.write("</head>");
            out.write("<script language=\"javascript\">\n");
            out.write(" window.onload = function()\n");
            out.write("{\n");
            out.write("	window.location.href=('../innermail_edit.jsp?id="+mailid+"&action=edit' )   ;\n");
            out.write("}\n");
            out.write("</script>");
            out.write("</html> ");
        } catch (Exception e) {
        } finally {
            dbf.ReleaseConnection(con);
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Same flow as innerMail, but for wise_mail_eml. The row id is a GUID set here, so no
     * read-back is needed. The draft goes to mailbox 3 of the given account, and the attachment is
     * named subject plus ".xls". The redirect opens editemail.jsp with that account, mailbox 3 and
     * the new id.
     */
    public void outterMail(HttpServletRequest req,HttpServletResponse res,String xmlSource,String subject,
    						int account,User user){
    	DBF dbf = DBF.getInstance();
        Connection con = null;
        BufferedOutputStream bos = null;
        try {
            req.setCharacterEncoding("UTF-8");
            con = dbf.getConnection();
            String mimeType = "application/vnd.ms-excel";
            String filename=System_BaseInfo.AppRoot+"/temp/";
            FF.MkDirs(filename);
            filename=filename+DataStoreFactory.newGUID()+".xls";
            bos = new BufferedOutputStream(new FileOutputStream(new File(filename)));
            SXSSFWorkbook book = new SXSSFWorkbook();
            book.setCompressTempFiles(true);
            TimeMark tm=new TimeMark(false);
            try{
                KXML xml = KXML.newInstance(xmlSource);
                InitUI(xml, book, tm);
            } catch (Exception e) {
            }
            book.write(bos);
            bos.flush();
            bos.close();
            bos=null;

            String ID=DataStoreFactory.newGUID();
            DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from  wise_mail_eml");
            ds.setUpdateProperty("wise_mail_eml","id","*","id");
            ds.insertRow(0);
            ds.setValue(0,"id",ID);
            ds.setValue(0,"accounts_id",account);
            ds.setValue(0,"emltitle",subject);
            ds.setValue(0,"emlcc","");
            ds.setValue(0,"emlbcc","");
            ds.setValue(0,"user_id",user.getId());
            ds.setValue(0,"emladdress","");

            ds.setValue(0,"ishtml",1.0);
            String emlbody="请看附件";
            emlbody=FF.removeAbsoluteURLPath(req, emlbody);
            ds.setValue(0,"emlbody",emlbody);

            // On a freshly inserted row these fields hold whatever the data store defaults to, so
            // the checks fill in mailbox 3, wisemail 0 and the current time only when no value is
            // present.
            if(ds.getInt(0,"mailbox_id")==0){
                ds.setValue(0,"mailbox_id",3.0); //发件夹
            }
            if(ds.getInt(0,"wisemail")==0){
                ds.setValue(0,"wisemail",0.0);
            }
            if(ds.getValue(0,"emldatetime")==null){
                Date d=new Date();
                ds.setValue(0,"emldatetime",d);
                // emldate receives FF.NoTimeDate applied to the same instant stored in
                // emldatetime.
                ds.setValue(0,"emldate",FF.NoTimeDate(d));
            }
            if(!ds.update(true)){
                throw new Exception(ds.getError().getMessage());
            }
            SaveMail.SaveFileToDB(filename,subject+".xls",con,ID);
            FF.DeleteFile(filename);
        PrintWriter out = res.getWriter();
        out.write("<html><head>");
        out.write("<meta http-equiv=\"Content-Language\" content=\"UTF-8\">");
        out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        out.write("</head>");
        out.write("<script language=\"javascript\">\n");
        out.write(" window.onload = function()\n");
        out.write("{\n");
        out.write("	window.location.href=('../editemail.jsp?accounts="+account+"&mailbox=3&id="+ID+"&page=1' )   ;\n");
        out.write("}\n");
        out.write("</script>");
        out.write("</html> ");
        } catch (Exception e) {
        } finally {
            dbf.ReleaseConnection(con);
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Streams the workbook to the response as an attachment. The file name comes from
     * oa_mywork.subject only when id is a canonical integer; "42" passes, but "042" and "abc" fail
     * the round-trip test. For example, id 42 with work subject "Quarterly report summary" gives
     * "Quarterly report" after the 16-character cut, then "Quarterly report.xls", URL-encoded to
     * "Quarterly+report.xls". A non-empty subject parameter replaces the whole name, with no
     * extension added.
     */
    public static void export(HttpServletRequest req, HttpServletResponse res, String id, String xmlSource, User user,String subject,String fileType){
        DBF dbf = DBF.getInstance();
        Connection con = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        TimeMark tm=new TimeMark(false);
        try {
            tm.stamp("export to excel  ==============start ========= ");
            con = dbf.getConnection();
            tm.stamp("export to excel  得到数据库连接");
            String mimeType = fileType.equals("xls")?"application/vnd.ms-excel":"html/text";
            String filename = "";
            // String2Int followed by String.valueOf only reproduces id when it is a plain integer,
            // so the id text can only reach the SQL in that form.
            if(String.valueOf(FF.String2Int(id)).equals(id)){
                filename=FF.GetStringFromSQL(con,"select subject from oa_mywork where id="+id);
            }
            if(filename.length()>16){
                filename=filename.substring(0,16);
            }
            // An id that is not numeric, or a work row with an empty subject, falls back to the id
            // itself as the name.
            if(filename.equals("")){
                filename=id;
            }
            filename=filename+"."+fileType;
            if(!subject.equals("")){
                filename=subject;
            }
            filename=URLEncoder.encode(filename, "UTF-8");
            res.setHeader("Content-Disposition","attachment; filename=\""+ filename+"\"");
            bos = new BufferedOutputStream(res.getOutputStream());
            tm.stamp("创建excel文件");
            SXSSFWorkbook book = new SXSSFWorkbook();
            book.setCompressTempFiles(true);

            try{
                KXML xml = KXML.newInstance(xmlSource);
                InitUI(xml, book, tm);
            } catch (Exception e) {
            }
            if(fileType.equals("xlsx")){
                book.write(bos);
            }
            bos.flush();
            bos.close();
            tm.stamp("结束 ＝＝＝＝＝＝＝＝ ");

            bis = null;
            bos = null;
        } catch (Exception e) {
        } finally {
            dbf.ReleaseConnection(con);
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * ff converts layout pixel widths into POI column-width units, which are 1/256 of a character.
     * The default 72 px becomes (int)(72*36.889) = 2656. initCell divides by ff to turn widths
     * back into pixels when sizing images.
     */
    public static float ff=36.889f;
    /**
     * Row heights are multiplied by hh because Row.setHeight takes twentieths of a point. The
     * default 21 becomes 315, which is 15.75 points. Image sizing divides by hh to get back to
     * pixels.
     */
    public static int hh=15;

    /**
     * Reads a zipped layout string from a local file and exports it through exportToFile.
     */
    public static void main(String[] arg){
        String s =FF.ReadFile("F:\\Tencent Files\\sample\\FileRecv\\a1.txt");
        String xmlSource = StringZIP.unzip(s);
        exportToFile(xmlSource,"c:/a.xls");
    }

    /**
     * Never overwrites: it returns false at once if toFile exists. The parent directory is taken
     * from the last platform separator or '/', whichever comes later, and p>0 skips creating it
     * for names with no directory part. Errors are swallowed, and the result is simply whether the
     * file exists afterwards.
     */
    public static boolean exportToFile(String xmlSource,String toFile){
        if(FF.fileExists(toFile)){
            return false;
        }
        int p1=toFile.lastIndexOf(File.separator);
        int p2=toFile.lastIndexOf("/");
        int p=Math.max(p1,p2);
        if(p>0){
            String path=toFile.substring(0,p);
            FF.MkDirs(path);
        }
        BufferedOutputStream bos = null;
        TimeMark tm=new TimeMark(false);
        try {
            tm.stamp("export to excel  ==============start ========= ");
            bos = new BufferedOutputStream(new FileOutputStream(new File(toFile)));
            tm.stamp("创建excel文件");
            SXSSFWorkbook book = new SXSSFWorkbook();
            book.setCompressTempFiles(true);
            try{
                KXML xml = KXML.newInstance(xmlSource);
                InitUI(xml, book, tm);
            } catch (Exception e) {
            }
            book.write(bos);
            bos.flush();
            bos.close();
            tm.stamp("结束 ＝＝＝＝＝＝＝＝ ");
            bos=null;
        } catch (Exception e) {
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (Exception e) {
            }
        }
        return FF.fileExists(toFile);
    }

    /**
     * Convenience overload that supplies its own TimeMark, built with the no-argument constructor.
     */
    public static void InitUI(KXML xml,SXSSFWorkbook book){
        TimeMark tm=new TimeMark();
        InitUI(xml,book,tm);
    }

    /**
     * Creates one sheet per worksheet element up front, with GUID names so the placeholders never
     * clash, since POI rejects duplicate sheet names. Two passes then walk only the visible
     * worksheets in the same order, so excelI points to the same sheet in both. Pass one sets the
     * name, row heights and column widths, and pass two builds cells. Rows created in pass one are
     * reused by initCell through getRow. Unused trailing sheets are removed at the end; for
     * example, three worksheets with the middle one hidden fill sheets 0 and 1 and drop sheet 2.
     * Any exception is logged and leaves a partly built workbook.
     */
    public static void InitUI(KXML xml,SXSSFWorkbook book,TimeMark tm){
        try {
            Document document = new Document();
            document.parse(xml);
            Element uiConfig = document.getRootElement();
            // Cell styles belong to the workbook in POI, so this style cache is shared by every
            // sheet and grows for the whole export.
            HashMap propertyMap=new HashMap();
            
            Element[] sheetsE = uiConfig.getElements("worksheet");
            int sheetCount=sheetsE.length;
            
            if (sheetCount == 0) {
                return;
            }
            for (int i=0;i<sheetCount;i++){
                book.createSheet();
                book.setSheetName(i,DataStoreFactory.newGUID());
            }
            int excelI=0;
            for (int si = 0; si < sheetsE.length; si++) {
                Element sheetE = sheetsE[si];
                if(!sheetE.getAttributeValue("visible",true)){
                    continue;
                }
                SXSSFSheet sheet = book.getSheetAt(excelI);
                book.setSheetName(excelI, sheetE.getAttributeValue("name", ""));
                sheet.setDisplayGridlines(false);
                InitRowHeight(sheet, sheetE);
                InitColumnWidth(sheet, sheetE);

                excelI++;
            }
            tm.stamp("设置行高");
            excelI=0;
            for (int si = 0; si < sheetsE.length; si++) {
                Element sheetE = sheetsE[si];
                if(!sheetE.getAttributeValue("visible",true)){
                    continue;
                }
                SXSSFSheet sheet = book.getSheetAt(excelI);
                SXSSFDrawing pa = sheet.createDrawingPatriarch();

                InitSheetCells(book, sheet, pa,sheetE, propertyMap,tm);
                excelI++;
            }
            for (int si=book.getNumberOfSheets()-1;si>=excelI;si--){
                book.removeSheetAt(si);
            }
        } catch (Exception e) {
            FF.log(e);
        }
    }

    /**
     * Maps each innerrow index to the number of Excel rows that logical row occupies, then creates
     * the first Excel row of each row element and sets its height. dbrowheight replaces height
     * when dbrowcount is above 1. For example, with innerrow index 2 count 3, row index 4 lands on
     * Excel row 6: rows 0, 1 and 3 add 1 each and row 2 adds 3. Heights for the remaining sub-rows
     * come later from initCell.
     */
    public static void InitRowHeight(SXSSFSheet sheet, Element sheetE){
        HashMap multiRowMap=new HashMap();
        Element[] innerrowsE = sheetE.getElements("innerrow");
        for(int ri=0;ri<innerrowsE.length;ri++){
            Element rowE=innerrowsE[ri];
            int index=rowE.getAttributeValue("index",0);
            int count=rowE.getAttributeValue("count",1);
            multiRowMap.put(new Integer(index),new Integer(count));
        }
        Element[] rowsE = sheetE.getElements("row");
        for (int ri = 0; ri < rowsE.length; ri++) {
            Element rowE = rowsE[ri];
            int index=rowE.getAttributeValue("index",0);
            int height=rowE.getAttributeValue("height",21);
            int dbheight=rowE.getAttributeValue("dbrowheight",21);
            int dbrowcount=rowE.getAttributeValue("dbrowcount",1);

            SXSSFRow row = sheet.createRow(toExcelRowNo(multiRowMap,index));
            if(dbrowcount>1){
                height=dbheight;
            }
            row.setHeight((short)(height*hh));
        }
    }

    /**
     * The first 20 columns get the 72 px default, then each column element overrides its own
     * index. A missing width attribute also means 72.
     */
    public static void InitColumnWidth(SXSSFSheet sheet, Element sheetE){
        Element[] colsE = sheetE.getElements("column");
        for(int i=0;i<20;i++){
            sheet.setColumnWidth(i,(short)(int)(72*ff));
        }
        for(int ci=0;ci<colsE.length;ci++){
            Element colE=colsE[ci];
            int index=colE.getAttributeValue("index",0);
            int width=colE.getAttributeValue("width",72);
            sheet.setColumnWidth(index,(short)(int)(width*ff));
        }
    }

    /**
     * Rebuilds the same innerrow map as InitRowHeight, so cells land on the Excel rows whose
     * heights were set there. Cells are processed in document order.
     */
    public static void InitSheetCells(SXSSFWorkbook book, SXSSFSheet sheet, SXSSFDrawing pa,Element sheetE, HashMap propertyMap,TimeMark tm){
        HashMap multiRowMap=new HashMap();
        Element[] innerrowsE = sheetE.getElements("innerrow");
        for(int ri=0;ri<innerrowsE.length;ri++){
            Element rowE=innerrowsE[ri];
            int index=rowE.getAttributeValue("index",0);
            int count=rowE.getAttributeValue("count",1);
            multiRowMap.put(new Integer(index),new Integer(count));
        }
        Element[] cellsE = sheetE.getElements("cell");
        for (int ci = 0; ci < cellsE.length; ci++) {
            Element cellE = cellsE[ci];
            InitSheetCell(book, sheet, pa, cellE,multiRowMap,propertyMap,tm);
        }
    }

    /**
     * Sums the Excel row counts of every logical row before row: its innerrow count if it has one,
     * otherwise 1. Row 0 always maps to 0. The cost is linear in row, and this runs for every
     * cell.
     */
    static int toExcelRowNo(HashMap multiRowMap,int row){
        int ret=0;
        for(int i=0;i<row;i++){
            if(multiRowMap.containsKey(new Integer(i))){
                ret=ret+((Integer)multiRowMap.get(new Integer(i))).intValue();
            }else{
                ret++;
            }
        }
        return ret;
    }

    /**
     * A single-line cell has Base64-decoded text and value strings and makes one initCell call,
     * with sub-row 0 and -1 meaning no height override. A multiline cell carries serialized
     * objects: text is a HashMap from Integer to String, value an ArrayList, grouprowno a list of
     * Integer sub-row indexes, and innerrowheight a list of Integer heights. Each map entry
     * becomes one initCell call on consecutive Excel rows. The map size sets the count, so each
     * list needs at least that many entries. A decode failure logs the error and skips the whole
     * cell.
     */
    public static void InitSheetCell(SXSSFWorkbook book, SXSSFSheet sheet,  SXSSFDrawing pa,Element cellE,HashMap multiRowMap, HashMap propertyMap,TimeMark tm){
        try {
            int row = cellE.getAttributeValue("row", 0);
            int col = cellE.getAttributeValue("col", 0);
            if (row==11){
                if(col==11){
                    int i=1;
                }

            }
            Vector attrs = cellE.getAttributes();
            boolean multiLine=cellE.getAttributeValue("multiline",false);
            int multiRowCount=cellE.getAttributeValue("rowcount",1);
            String cellValue= cellE.getAttributeValue("value","");
            String groupRowNo= cellE.getAttributeValue("grouprowno","");
            String innerRowHeight= cellE.getAttributeValue("innerrowheight","");
            String cellText = cellE.getAttributeValue("text", "");
            String dataType = cellE.getAttributeValue("datatype", "");
            
            if(!multiLine){
                cellText=Base64Coder.decode(cellText);
                cellValue=Base64Coder.decode(cellValue);
                initCell(book, sheet, pa,cellE, attrs, cellValue, cellText,dataType, row, col, multiRowMap,0,false, propertyMap,tm,false,-1);
            }else{
                try{
                    HashMap map=(HashMap)Base64String2Object(cellText);
                    ArrayList list=(ArrayList)Base64String2Object(cellValue);
                    ArrayList groupRowNoList=(ArrayList)Base64String2Object(groupRowNo);
                    ArrayList rowHeightList=(ArrayList)Base64String2Object(innerRowHeight);
                    multiRowCount=map.size();
                    for(int i=0;i<multiRowCount;i++){
                        String t=(String)map.get(new Integer(i));
                        Object v=list.get(i);
                        if(v==null){
                            v="";
                        }
                        initCell(book, sheet, pa,cellE, attrs, v.toString(), t,dataType, row, col, multiRowMap,i,true, propertyMap,tm, groupRowNoList.contains(new Integer(i)),((Integer)rowHeightList.get(i)).intValue());
                    }
                } catch (Exception e) {
                    FF.log(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes Base64 and reads one Java-serialized object. resolveClass rejects any class name
     * missing from CELL_DATA_CLASSES with InvalidClassException before the class is resolved. The
     * stream is closed only when reading succeeds.
     */
    public static Object Base64String2Object(String s) throws Exception{
        byte[] b = Base64Coder.decode(s.toCharArray());
        ByteArrayInputStream bai = new ByteArrayInputStream(b);
        ObjectInputStream oi = new ObjectInputStream(bai) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isCellDataClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unsupported cell data type");
                }
                return super.resolveClass(desc);
            }
        };
        Object obj=oi.readObject();
        oi.close();
        return obj;
    }

    /**
     * Class names accepted by Base64String2Object. Number must be listed because serialized
     * Integer, Double and BigDecimal objects also carry their Number superclass descriptor. "[B"
     * is the JVM name for byte[].
     */
    private static final String[] CELL_DATA_CLASSES = {
        "java.util.HashMap", "java.util.ArrayList", "java.lang.String", "java.lang.Number",
        "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
        "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character",
        "java.math.BigDecimal", "java.math.BigInteger", "java.util.Date", "java.sql.Date",
        "java.sql.Timestamp", "[B"
    };

    /**
     * Exact, case-sensitive match by linear scan.
     */
    private static boolean isCellDataClass(String name) {
        for (int i = 0; i < CELL_DATA_CLASSES.length; i++) {
            if (CELL_DATA_CLASSES[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the text between the first "<url>" and the first "</url>", so "a<url>x.png</url>"
     * gives "x.png". Text without a closing tag comes back whole, and null becomes "".
     */
    public static String extractValue(String s){
        if(s==null){
            return "";
        }
        int p1=s.indexOf("<url>");
        if(p1>=0){
            int p2=s.indexOf("</url>");
            if(p2>0){
                return s.substring(p1+5,p2);
            }
        }
        return s;
    }
    
    /**
     * Applied to every string written as a cell's text, checkbox tip or rich-edit text before it
     * reaches Excel.
     */
    private static String removeEscapedEnterChar(String s){
        s=FF.replaceAll(s,"\\\\n","\n");
        return s;
    }
    /**
     * Writes one cell into Excel row toExcelRowNo(row)+subRowIndex, picks or builds its style,
     * merges spans, and places an image when the text carries the image marker. The first pass
     * over attributes only builds the style cache key. The second pass sets the value for numeric,
     * checkbox and richedit cells. Font, border and alignment attributes are applied only when the
     * style is new, so the first cell with a given key decides the look of every later cell that
     * shares it.
     */
    public static void initCell(SXSSFWorkbook book, SXSSFSheet sheet,  SXSSFDrawing pa, Element cellE, Vector attrs, String cellValue, String cellText,String dataType, int row, int col, HashMap multiRowMap,int subRowIndex,boolean isMultiRow, HashMap propertyMap, TimeMark tm, boolean isGroupRow, int innerRowHeight) {
        int r1=0;
        int r2=0;
        int c1=0;
        int c2=0;
        boolean merged=false;
        if (cellValue==null) cellValue="";
        if (cellText==null) cellText="";

        String propertyGUID = cellE.getAttributeValue("property", "");

        Font f = null;
        CellStyle cs = null;
        boolean needCreateProperty=false;
        String propertyKey=propertyGUID;
        for (int ai = 0; ai < attrs.size(); ai++) {
            org.kxml.Attribute attr = (org.kxml.Attribute) attrs.get(ai);
            String attrName = attr.getName().toLowerCase().trim();
            String attrValue = attr.getValue();
            if(attrName.equals("edittype")){
                if(attrValue.equalsIgnoreCase("numeric")){
                    boolean showComma= cellE.getAttributeValue("show-comma",true);
                    int decimalCount= cellE.getAttributeValue("decimal-count",2);
                    propertyKey= propertyKey+showComma+"-"+decimalCount;
                }
                if(attrValue.equalsIgnoreCase("checkbox")){
                    propertyKey= propertyKey+"checkbox";
                }
                if(attrValue.equalsIgnoreCase("richedit")){
                    propertyKey= propertyKey+"richedit";
                }
            }
        }
        // Example: property "p1" with a numeric edit type and default attributes gives the key
        // "p1true-2-false". Adding isGroupRow keeps yellow group-row styles apart from normal
        // ones.
        propertyKey=propertyKey+"-"+String.valueOf(isGroupRow);
        if(propertyMap.containsKey(propertyKey)){
            cs = (CellStyle) propertyMap.get(propertyKey);
            needCreateProperty=false;
        }else{
            needCreateProperty=true;
            f = book.createFont();
            cs = book.createCellStyle();
            propertyMap.put(propertyKey,cs);
        }

        // Example: innerrow index 2 count 3, logical row 3, sub-row 1 gives 5+1 = Excel row 6.
        int excelRow=toExcelRowNo(multiRowMap,row)+subRowIndex;
        FF.log(" row="+excelRow);
        // createRow on a row that exists replaces it (with its cells): the row is taken first.
        SXSSFRow Hrow = sheet.getRow(excelRow);
        if (Hrow == null) {
            Hrow = sheet.createRow(excelRow);
        }
        // Only multiline sub-rows pass a height of 0 or more. The -1 from single-line cells keeps
        // the height set in InitRowHeight.
        if(innerRowHeight>=0){
            Hrow.setHeight((short)(innerRowHeight*hh));
        }
        SXSSFCell cell = null;
        try {
            cell = Hrow.createCell(col);
        } catch (Exception ee) {
            cell = Hrow.getCell(col);
        }
        if(needCreateProperty){
            f.setFontHeightInPoints((short) 9);
            f.setFontName("宋体");
        }
        // Vertical centering is set on every call, including cached styles. A new style's align-v
        // attribute can still override it later in this method.
        cs.setVerticalAlignment((short) XSSFCellStyle.VERTICAL_CENTER);

            cell.setCellType(XSSFCell.CELL_TYPE_STRING);

        cellText=extractValue(cellText);
        boolean hadSetValue=false;
        r1=row;
        r2=row;
        c1=col;
        c2=col;
        // The second pass skips row and col. A merge is set up only when a rowspan attribute
        // exists; colspan is read only alongside it. Example: rowspan 2 and colspan 3 at row 1,
        // col 1 give logical rows 1–2 and columns 1–3.
        for (int ai = 0; ai < attrs.size(); ai++) {
            org.kxml.Attribute attr = (org.kxml.Attribute) attrs.get(ai);
            String attrName = attr.getName().toLowerCase().trim();
            String attrValue = attr.getValue();

            if (!attrName.equals("row") && !attrName.equals("col")) {
                if(attrName.equals("rowspan")){
                    int mr= ObjectTool.toInt(cellE.getAttributeValue("rowspan","1"));
                    int mc= ObjectTool.toInt(cellE.getAttributeValue("colspan","1"));
                    merged=true;
                    r1=row;
                    r2=row+mr-1;
                    c1=col;
                    c2=col+mc-1;
                }
                if(attrName.equals("edittype")){
                    // The format is "#,##0" followed by a dot and decimal-count zeros, so 2 gives
                    // "#,##0.00" and 0 gives "#,##0". Only text of 1 to 15 characters is parsed,
                    // with commas removed. Text that is not a number throws in BigDecimal, which
                    // aborts this cell in InitSheetCell's catch before its style and merge are
                    // applied. Empty or long text falls through to the plain-text write below.
                    if(attrValue.equalsIgnoreCase("numeric")){
                        boolean showComma= cellE.getAttributeValue("show-comma",true);
                        int decimalCount= cellE.getAttributeValue("decimal-count",2);
                        String dot = "";
                        if (decimalCount > 0) {
                            dot = ".";
                            for (int m = 0; m < decimalCount; m++) {
                                dot = dot + "0";
                            }
                        } else {
                            dot = "";
                        }
                        if(cellText.length()>0 && cellText.length()<16){
                            String ns=cellText.replaceAll(",","");
                            
                            double dv = new BigDecimal(ns).doubleValue();
                            cell.setCellValue(dv);
                            hadSetValue=true;

                            cell.setCellType(XSSFCell.CELL_TYPE_NUMERIC);
                            DataFormat format = book.createDataFormat();
                            String fk="#,##0"+dot;

                            short ft = format.getFormat(fk);
                            cs.setDataFormat(ft);
                        }
                    }
                    // The trimmed value is compared with check-on-value. A match writes "[√]"
                    // followed by the tip text; anything else writes "[  ]" followed by the tip
                    // text.
                    if(attrValue.equalsIgnoreCase("checkbox")){
                        String CheckOnValue= cellE.getAttributeValue("check-on-value","").trim();
                        String CheckOffValue=cellE.getAttributeValue("check-off-value","").trim();
                        String CheckBoxTipText=cellE.getAttributeValue("checkbox-tip-text","").trim();
                        if(cellValue.trim().equals(CheckOnValue)){
                            cell.setCellValue(new XSSFRichTextString("[√]"+removeEscapedEnterChar(CheckBoxTipText)));
                        }else{
                            cell.setCellValue(new XSSFRichTextString("[  ]"+removeEscapedEnterChar(CheckBoxTipText)));
                        }
                        hadSetValue=true;
                    }
                    // Uses cellValue, not cellText, converting its HTML to plain text.
                    if(attrValue.equalsIgnoreCase("richedit")){
                        cell.setCellValue(new XSSFRichTextString(removeEscapedEnterChar(FF.HTML2Text(cellValue).toString())));
                        hadSetValue=true;
                    }
                }

                // Border widths 1, 2 and 3 map to thin, medium and thick; any other width leaves
                // that side unset. String2Int returns 0 for bad input, so an unreadable align-h or
                // align-v selects left or top. font-size becomes points by integer math, size/4*3:
                // 12 gives 9, 13 gives 9, 16 gives 12.
                if (needCreateProperty) {
                    if (attrName.equals("border-left-width")) {
                        int w = String2Int(attrValue.toString());
                        if (w == 1) {
                            cs.setBorderLeft(XSSFCellStyle.BORDER_THIN);
                        }
                        if (w == 2) {
                            cs.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);
                        }
                        if (w == 3) {
                            cs.setBorderLeft(XSSFCellStyle.BORDER_THICK);
                        }
                    }
                    if (attrName.equals("border-right-width")) {
                        int w = String2Int(attrValue.toString());
                        if (w == 1) {
                            cs.setBorderRight(XSSFCellStyle.BORDER_THIN);
                        }
                        if (w == 2) {
                            cs.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
                        }
                        if (w == 3) {
                            cs.setBorderRight(XSSFCellStyle.BORDER_THICK);
                        }
                    }
                    if (attrName.equals("border-top-width")) {
                        int w = String2Int(attrValue.toString());
                        if (w == 1) {
                            cs.setBorderTop(XSSFCellStyle.BORDER_THIN);
                        }
                        if (w == 2) {
                            cs.setBorderTop(XSSFCellStyle.BORDER_MEDIUM);
                        }
                        if (w == 3) {
                            cs.setBorderTop(XSSFCellStyle.BORDER_THICK);
                        }
                    }
                    if (attrName.equals("border-bottom-width")) {
                        int w = String2Int(attrValue.toString());
                        if (w == 1) {
                            cs.setBorderBottom(XSSFCellStyle.BORDER_THIN);
                        }
                        if (w == 2) {
                            cs.setBorderBottom(XSSFCellStyle.BORDER_MEDIUM);
                        }
                        if (w == 3) {
                            cs.setBorderBottom(XSSFCellStyle.BORDER_THICK);
                        }
                    }
                    if (attrName.equals("align-h")) {
                        switch (String2Int(attrValue)) {
                            case 0:
                                cs.setAlignment(XSSFCellStyle.ALIGN_LEFT);
                                break;
                            case 1:
                                cs.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
                                break;
                            case 2:
                                cs.setAlignment(XSSFCellStyle.ALIGN_CENTER);
                                break;
                        }
                    }
                    if (attrName.equals("align-v")) {
                        switch (String2Int(attrValue)) {
                            case 0:
                                cs.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
                                break;
                            case 1:
                                cs.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
                                break;
                            case 2:
                                cs.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
                                break;
                        }
                    }
                    if (attrName.equals("font-name")) {
                        f.setFontName(attrValue);
                    }
                    if (attrName.equals("font-size")) {
                        f.setFontHeightInPoints((short) (String2Int(attrValue)/4*3));
                    }
                    if (attrName.equals("font-bold")) {
                        f.setBoldweight(String2Bool(attrValue) ? Font.BOLDWEIGHT_BOLD : (short) 0);
                    }
                    if (attrName.equals("font-italic")) {
                        f.setItalic(String2Bool(attrValue));
                   }
                    if (attrName.equals("font-underline")) {
                        f.setUnderline(String2Bool(attrValue) ? Font.U_SINGLE_ACCOUNTING : Font.U_NONE);
                    }
                    if (attrName.equals("word-wrap")) {
                        cs.setWrapText(String2Bool(attrValue));
                    }
                    // Only a color that decodes exactly to white changes the font. Any other
                    // color, or an unreadable one (which Hex2Color makes black), keeps the
                    // default.
                    if (attrName.equals("font-color")) {
                        Color textcolor = Hex2Color(attrValue.toString());
                        if (textcolor.equals(Color.WHITE)) {
                            f.setColor(IndexedColors.WHITE.getIndex());
                        }
                    }
                }
            }
        }
        // Plain text is written only when no edit type has set a value and the text is not an
        // image marker, so image cells stay empty.
        if(!hadSetValue){
            if(!cellText.startsWith("$#{image}#$")){
                cell.setCellValue(new XSSFRichTextString(removeEscapedEnterChar(cellText)));
            }
        }
        // The font is attached after all attributes are read. The yellow fill goes only on styles
        // created for group rows, which the key keeps separate.
        if(needCreateProperty){
            cs.setFont(f);
            if(isGroupRow){
                cs.setFillForegroundColor(HSSFColor.LIGHT_YELLOW.index);
                cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
            }
        }
        cell.setCellStyle(cs);
        int rr1=excelRow;
        int rr2=excelRow;
        // For a single-line cell or the first sub-row, the logical start row is mapped to Excel
        // and rr2 = rr1+(r2-r1). Later sub-rows merge only their own Excel row across c1..c2.
        // Every covered cell that is missing is created blank with the same style, so borders show
        // across the whole region.
        if(merged){
            if(subRowIndex==0){
                 rr1=toExcelRowNo(multiRowMap,r1);
                 rr2=rr1+(r2-r1);
            }else{
                 rr1=excelRow;
                 rr2=excelRow;
            }
            for(int rr=rr1;rr<=rr2;rr++){
                for(int cc=c1;cc<=c2;cc++){
                    SXSSFRow hr = sheet.getRow(rr);
                    if(hr==null){
                        hr=sheet.createRow(rr);
                    }
                    SXSSFCell hc=hr.getCell(cc);
                    if(hc==null){
                        hc=hr.createCell(cc);
                        hc.setCellType(XSSFCell.CELL_TYPE_BLANK);
                        hc.setCellStyle(cs);
                    }
                }
            }
            sheet.addMergedRegion(new CellRangeAddress((short)rr1, (short)rr2, (short)c1,(short) c2));
        }else{
            // A single-line cell whose logical row spans several Excel rows is merged down that
            // column. For example, count 3 at Excel row 5 merges rows 5 to 7.
            if(!isMultiRow){
                // rows without an innerrow entry span a single excel row
                int dbrc=multiRowMap.containsKey(new Integer(row))?((Integer)multiRowMap.get(new Integer(row))).intValue():1;
                if(dbrc>1){
                    rr1 = excelRow;
                    rr2 = rr1+dbrc-1;
                    for (int rr = rr1; rr <= rr2; rr++) {
                        SXSSFRow hr = sheet.getRow(rr);
                        if (hr == null) {
                            hr = sheet.createRow(rr);
                        }
                        SXSSFCell hc = hr.getCell(col);
                        if (hc == null) {
                            hc = hr.createCell(col);
                            hc.setCellStyle(cs);
                            hc.setCellType(XSSFCell.CELL_TYPE_BLANK);
                        }
                    }
                    sheet.addMergedRegion(new CellRangeAddress((short)rr1,(short)rr2,(short)col,(short)col));
                }
            }
        }
        
        // A non-empty chart attribute replaces the cell text, so it goes through the image check
        // below.
        String chart=cellE.getAttributeValue("chart", "");
        if(chart.length()>0){
        	FF.log(chart);
        	cellText=chart;
        }
        
        // After the marker comes Base64 image data, which AWT loads asynchronously. The polling
        // loop waits 100 ms at a time until both dimensions are positive. The target box is the
        // merged area converted back to pixels through hh and ff, less 4 px on each axis. A larger
        // image is scaled by the smaller ratio; for example, 400x100 in a 200x150 box gives
        // min(0.5, 1.5) = 0.5. The rows rr1..rr2 must already exist, since getRow is used without
        // a null check.
        if (cellText.startsWith("$#{image}#$")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String t = cellText.substring("$#{image}#$".length());
            char[] tb = t.toCharArray();
            byte[] b = IM.util.Base64Coder.decode(tb);
            java.awt.Image internalImage=java.awt.Toolkit.getDefaultToolkit().createImage(b);
            // wait until the image dimensions are available
            while (true) {
                int w = internalImage.getWidth(null);
                int h = internalImage.getHeight(null);
                if (w <= 0 || h <= 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                } else {
                    double scale=1f;
                    int rectWidth = 0;//图片宽度限制，单位pixel
                    int rectHeight = 0;//图片高度限制，单位pixel
                    for(int i=rr1;i<=rr2;i++){
                        rectHeight+=sheet.getRow(i).getHeight()/hh;
                    }
                    for(int i=c1;i<=c2;i++){
                        rectWidth+=sheet.getColumnWidth(i)/ff;
                    }
                    rectWidth=rectWidth-4;
                    rectHeight=rectHeight-4;
                    if(w>rectWidth || h>rectHeight){
                        double sw=rectWidth*1.0/w;
                        double sh=rectHeight*1.0/h;
                        scale=Math.min(sw,sh);
                    }
                    scale=scale*1f;
                    insertImage(book, pa, b, rr1, c1,rr2,c2,0,scale);
                    break;
                }
            }
        }
        cell.setCellStyle(cs);
    }
    
    /**
     * Anchors the picture in a single cell, using 35 and 15 as start offsets and w and h as end
     * offsets, then scales it by scale. The data is registered as PNG.
     */
    private static void insertImage(SXSSFWorkbook wb, SXSSFDrawing pa, byte[] data, int row, int column,int w,int h,double scale) {
        int x1=35;
        int y1=15;

        int x2=w;
        int y2=h;

        XSSFClientAnchor anchor = new XSSFClientAnchor(x1,y1,x2,y2,(short)column,row,(short)column,row);
        anchor.setAnchorType(2);
        pa.createPicture(anchor, wb.addPicture(data, Workbook.PICTURE_TYPE_PNG)).resize(scale);
    }
    
    
    /**
     * The anchor runs from (column, row) to (endColumn+1, endRow), and its x offset grows by 250
     * per index; initCell always passes 0. POI's resize(scale) sizes the picture relative to its
     * natural size, so the scale computed in initCell fits it inside the cell area.
     */
    private static void insertImage(SXSSFWorkbook wb, SXSSFDrawing pa, byte[] data, int row, int column,int endRow,int endColumn,int index,double scale) {
        int x1=35+index*250;
        int y1=15;

        int x2=0;
        int y2=0;

        XSSFClientAnchor anchor = new XSSFClientAnchor(x1,y1,x2,y2,(short)column,row,(short)(endColumn+1),endRow);
        anchor.setAnchorType(1);
        pa.createPicture(anchor, wb.addPicture(data, Workbook.PICTURE_TYPE_PNG)).resize(scale);
    }

    /**
     * Returns 0 for anything Integer cannot parse, including null, "", "1.5" and " 2". Callers
     * then treat 0 as left or top alignment, or as no border.
     */
    public static int String2Int(String s) {
        try {
            return new Integer(s).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True only for "true" in any letter case; null and anything else give false.
     */
    public static boolean String2Bool(String b) {
        try {
            return Boolean.valueOf(b).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Color.decode accepts "#RRGGBB", "0x…" or decimal text. Null or unparseable input falls back
     * to black.
     */
    public static java.awt.Color Hex2Color(String c) {
        try {
            java.awt.Color color = java.awt.Color.decode(c);
            return color;
        } catch (Exception e) {
            return java.awt.Color.BLACK;
        }
    }

    /**
     * Expects map to hold sheet names mapped to ArrayLists of CoordinateConfigForImportExcelData.
     * The bytes are written to a GUID-named temp file under the file root and opened as a
     * workbook. Each config's cell is looked up at excelRow and col. Date-formatted numbers become
     * Date, other numbers Double, and everything else its string text. A failing read stores the
     * exception message as the value, and a missing row or cell leaves the value untouched. The
     * configs are filled in place and returned under "map". Any outer failure, such as an unknown
     * sheet name, sets Success to false, and the temp file is always deleted.
     */
    public static RPCParameter readDataFromExcel(HashMap map,byte[] b){
        RPCParameter ret=new RPCParameter();
        ret.Success=true;
        String guid = DataStoreFactory.newGUID();
        String tempPath=System_BaseInfo.GetFileRoot()+File.separator+"temp";
        FF.MkDirs(tempPath);
        String tmpFile=tempPath+File.separator+guid+".xls";
        try {
            FileOutputStream fw=new FileOutputStream(new File(tmpFile));
            fw.write(b);
            fw.close();
            SXSSFWorkbook workbook=new SXSSFWorkbook(new XSSFWorkbook(new FileInputStream(tmpFile)));
            Iterator it=map.keySet().iterator();
            while(it.hasNext()){
                String sheetName=(String)it.next();
                SXSSFSheet sheet=workbook.getSheet(sheetName);
                ArrayList configs=(ArrayList)map.get(sheetName);
                for(int i=0;i<configs.size();i++){
                    CoordinateConfigForImportExcelData cfg=(CoordinateConfigForImportExcelData)configs.get(i);
                    SXSSFRow row=sheet.getRow(cfg.excelRow);
                    if(row!=null){
                        SXSSFCell cell=row.getCell(cfg.col);
                        if(cell!=null){
                            int ct=cell.getCellType();
                            try{
                                switch(ct){
                                    case XSSFCell.CELL_TYPE_NUMERIC:
                                        if(DateUtil.isCellDateFormatted(cell)){
                                            Date date=cell.getDateCellValue();
                                            cfg.value=date;
                                        }else{
                                            cfg.value=new Double(cell.getNumericCellValue());
                                        }
                                        break;
                                    default:
                                        cfg.value=cell.getRichStringCellValue().getString();
                                        break;
                                }
                            }catch(Exception e1){
                                cfg.value=e1.getMessage();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ret.Success=false;
            ret.ErrorText=e.getMessage();
        }finally{
            FF.DeleteFile(tmpFile);
        }
        ret.put("map",map);
        return  ret;
    }
}
