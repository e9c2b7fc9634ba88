/*
 * Turns an XML description of worksheets, posted in the formData field, into an .xlsx file sent as
 * an attachment. doPost reads the XML and file name, and export streams a workbook that InitUI
 * fills. InitUI creates the sheets and sizes their rows and columns first. It then passes each
 * cell element through InitSheetCells, InitSheetCell and initCell, which share a per-sheet
 * row-mapping cache and a workbook-wide style map. Logical rows are shifted by toExcelRowNo so
 * Excel row 0 stays free for the compressed bind info that setSheetBindComment hides there.
 */
package renrevia.export;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base64Coder;
import jun.db.util.TimeMark;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.Attribute;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.flow.applet.StringZIP;
import dalnerio.util.FF;

/**
 * Served at /ExportToXLS; doGet hands over to doPost, so both methods take the same formData and
 * toFileName parameters.
 */
@WebServlet(name = "ExportToXLS", urlPatterns = { "/ExportToXLS" })
public class ExportToXLS extends HttpServlet
{
	 
 
  // 列宽、行高的换算系数
  static  public  float ff = 38f;
  // Row height factor: a logical height times 17 gives the POI row height in twentieths of a
  // point, so the default 23 becomes 391 (19.55 pt). Image fitting in initCell divides by it again
  // to get back to logical units.
  static  public int hh = 17;
  // Used by InitRowHeight when a row element has no height attribute.
  static  public int defaultRowHeight = 23;
  // Used by InitColumnWidth when a column element has no width attribute.
  static  public int defaultColumnWidth = 80;
		
	    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
	            IOException
	    {
	        doPost(req, res);
	    }

	    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
	            IOException
	    {

	    	// Must run before any parameter is read, so that the UTF-8 XML and the file name
	    	// decode correctly.
	    	req.setCharacterEncoding("UTF-8");
	        try
	        {
	        	
	        	// The whole worksheet XML arrives as one string; it is empty when the parameter is
	        	// missing.
	        	String s = FF.getStringFromRequest(req, "formData", "");
	        	ByteArrayOutputStream a = new  ByteArrayOutputStream();
	        	
	        	String xmlSource = s;
	        	 
	          
	            // Becomes the download name in the Content-Disposition header.
	            String fileName = FF.getStringFromRequest(req, "toFileName", "");
	             
	            export(req, res, xmlSource, fileName);
	        }
	        catch (Exception e)
	        { 	
	        }
	    }

	    public void export(HttpServletRequest req, HttpServletResponse res,
	             String xmlSource, String fileName)
	            throws Exception
	    {

	        BufferedInputStream bis = null;
	        BufferedOutputStream bos = null;

	        TimeMark tm = new TimeMark(false);
	    	
	        try
	        {

	            tm.stamp("export to excel  ==============start ========= ");

	            String mimeType = "application/vnd.ms-excel";
	            // URL-encoding keeps non-ASCII names within the ASCII header; a space becomes '+'.
	            fileName = URLEncoder.encode(fileName, "UTF-8");
	            res.setHeader("Content-Disposition", new StringBuilder(
	                    "attachment; filename=\"").append(fileName).append("\"").toString());
 
	            // Headers are set before the stream is opened, because writing to the body commits
	            // the response.
	            bos = new BufferedOutputStream(res.getOutputStream()); 
 
	            tm.stamp("创建excel文件");
	           
	            // An XSSF (xlsx) workbook, so the row limit checked in toExcelRowNo is the Excel
	            // 2007 one.
	            XSSFWorkbook book = new  XSSFWorkbook();
	            
	        	try
	        	{ 
	        		KXML xml = KXML.newInstance(xmlSource);
	        		InitUI(xml,book,tm);
	        	  
	        	}
	        	catch(Exception ex)
	        	{
	        	}
	        	// The workbook is written even when parsing throws, and then holds whatever sheets
	        	// InitUI built before stopping.
	        	book.write(bos); 
	        	bos.flush();
	    	    bos.close();
	    	    
	            tm.stamp("结束 ＝＝＝＝＝＝＝＝ ");

	            // Nulling the stream after closing it stops the finally block from flushing and
	            // closing it a second time.
	            bis = null;
	            bos = null;

	             
	        }
	        catch (Exception e)
	        {
	            throw e;
	        }
	        finally
	        {
	            try
	            {
	                if (bis != null)
	                    bis.close();
	                if (bos != null)
	                {
	                    bos.flush();
	                    bos.close();
	                }
	            }
	            catch (Exception ex)
	            {
	            }
	        }
	    }
 
	  // Convenience overload that creates its own TimeMark for the stamps.
	  public static void InitUI(KXML xml,XSSFWorkbook book){	  
		  TimeMark tm = new TimeMark(); 
		  InitUI(xml, book,tm);		   
	  }
	    
	   // Runs in two passes over the worksheet elements. The first creates and sizes the sheets.
	   // The second fills the cells, because image fitting in initCell reads row heights and
	   // column widths that must already exist.
	   public static void InitUI(KXML xml,XSSFWorkbook book,TimeMark tm)
	   {
		try
        { 
		Document document = new Document();
        document.parse(xml);
        Element uiConfig = document.getRootElement();
        HashMap propertyMap = new HashMap();
        Element[] sheetsE = uiConfig.getElements("worksheet");
        int sheetCount = sheetsE.length;
        if (sheetCount == 0) return ; 
        
        
        for (int i = 0; i < sheetCount; i++)
        {
        	
            // Every worksheet element gets a sheet up front under a random GUID name, so renaming
            // one to its real name never clashes with a placeholder.
            book.createSheet();
            book.setSheetName(i, DataStoreFactory.newGUID());
        } 
        // excelI counts the kept sheets, so kept worksheets fill the first sheet slots in order:
        // with worksheets A (skipped), B and C, B goes to sheet 0 and C to sheet 1.
        int excelI = 0;
        for (int si = 0; si < sheetsE.length; si++)
        {
            Element sheetE = sheetsE[si];
            // A worksheet is skipped here only when visible is false (it defaults to true) and
            // visibleInTabContainer is also false.
            if  (!sheetE.getAttributeValue("visible", true) && !sheetE.getAttributeValue("visibleInTabContainer", false))
              continue;
              
            XSSFSheet page =  book.getSheetAt(excelI);
            book.setSheetName(excelI,sheetE.getAttributeValue("name",""));
            // Gridlines are hidden so that only the borders set in cell styles show.
            page.setDisplayGridlines( false);
            
            // Creates the rows and sets their heights; initCell later reuses these rows rather
            // than creating them again.
            InitRowHeight(page, sheetE); 
            InitColumnWidth(page, sheetE);
            
            excelI ++;

        } 
       
        tm.stamp("设置行高");

        // The cell pass counts kept sheets again from 0, keeping a worksheet by its visible
        // attribute alone.
        excelI = 0;
        //解析cells数据
        for (int si = 0; si < sheetsE.length; si++)
        {
            Element sheetE = sheetsE[si];
            if (!sheetE.getAttributeValue("visible", true))
            	continue;
            
            XSSFSheet page =  book.getSheetAt(excelI);
            // One drawing per sheet is passed down so that images for this sheet can be placed on
            // it.
            Drawing  pa = page.createDrawingPatriarch();
 
            // Collects "R<excelRow>C<col>" to bind-name entries from initCell, and is then stored
            // in the hidden first row.
            JSONObject excelBindInfo =  new JSONObject();
           
            InitSheetCells(book, page, pa, sheetE,propertyMap, tm,excelBindInfo);
           
            setSheetBindComment(page,pa,excelBindInfo.toString());
           
            excelI ++;
        }
        // Removes the placeholder sheets left for skipped worksheets. Counting down keeps the
        // indices of sheets not yet removed from shifting during the loop.
        for (int si = book.getNumberOfSheets() - 1; si >= excelI; si--)
        {
        	book.removeSheetAt(si);
        }
       
      
        
        }catch (Exception e)
        { 
        	// Errors are logged, and sheets built so far stay in the workbook.
        	FF.log(e);

        }
	  }
	    
	// 把压缩后的绑定信息分段写入隐藏的首行
	public static void setSheetBindComment(XSSFSheet sheet,Drawing pa,String bindInfo)
{  
	// The bind JSON is zipped with StringZIP and given a fixed prefix, so the hidden row can be
	// recognised when it is read back.
	bindInfo =  "spreadsheet.acmeforms." + StringZIP.zip(bindInfo) ; 
	ArrayList<String> strList = new ArrayList<String>();
	
	// Pieces of 25000 chars stay below Excel's 32767-char cell limit. For example, 60000 chars
	// split into 25000, 25000 and 10000, stored in row 0, columns 1 to 3.
	int K = 25000;
	while(bindInfo.length() > K)
	{
		String t = bindInfo.substring(0,K);
		strList.add(t);
		bindInfo = bindInfo.substring(K);
	}
	strList.add(bindInfo);
	//插入首行
	for (int i = 0; i < strList.size(); i++)
	{
		
		// Column 0 of row 0 stays empty; pieces start at column 1, and cells() creates row 0 if
		// needed.
		Cell cell = cells(sheet,0, 1+i); 
		cell.setCellValue(strList.get(i)); 
	}
	
	Row Hrow = sheet.getRow(0);
	// Height 0 hides row 0; since toExcelRowNo starts data at row 1, no cell content lands here.
	Hrow.setHeight((short) 0);
}
 
		

 

// Creates one Excel row per row element at its mapped position and sets its height. Rows covered
// by an innerrow block get copies of that height.
public static void InitRowHeight(XSSFSheet sheet, Element sheetE)
{
	HashMap<Integer,Element> multiRowMap = new HashMap<Integer,Element>();
	HashMap<Integer,Integer> cache = new HashMap<Integer,Integer>();
    
    // Maps innerrow index to its element; toExcelRowNo uses it to push later rows down by each
    // block's count.
    Element[] innerrowsE = sheetE.getElements("innerrow");
    for (int ri = 0; ri < innerrowsE.length; ri++)
    {
        Element rowE = innerrowsE[ri];
        int index = rowE.getAttributeValue("index", 0);
        multiRowMap.put(new Integer(index), rowE);
    }

    Element[] rowsE = sheetE.getElements("row");
    for (int ri = 0; ri < rowsE.length; ri++)
    {
        Element rowE = rowsE[ri];
        int index = rowE.getAttributeValue("index", 0);
        int height = rowE.getAttributeValue("height", defaultRowHeight);
        
        
        // Uses a cache local to this call, separate from the one in InitSheetCells; both give the
        // same mapping because the inputs are the same.
        int excelRow = toExcelRowNo(multiRowMap, cache, index);
 
        Row row = sheet.createRow(excelRow);
        
        // For example, a height of 30 becomes 30*17 = 510, i.e. 25.5 pt.
        height = height*hh;
        row.setHeight((short) height);
       
        // The innerrow lookup here is keyed by the row element's position ri in the list.
        if (multiRowMap.containsKey(ri))
	    {
	        Element mrowE = multiRowMap.get(ri);
	        int rowCount = mrowE.getAttributeValue("count", 1);
	        int rowspan = mrowE.getAttributeValue("rowspan", 1);
	        // Copies the height onto count rows spaced rowspan apart; excelRow 5, count 3 and
	        // rowspan 2 give rows 5, 7 and 9.
	        for (int ii = 0; ii < rowCount; ii++)
	        {
	            Row trow = sheet.createRow(excelRow+ ii * rowspan); 
	            trow.setHeight((short) height);
	        }
	    }
    }

}

// Column widths are in POI units of 1/256 character; logical pixels times ff (38) convert them.
public static void InitColumnWidth(XSSFSheet sheet, Element sheetE)
{ 
    Element[] colsE = sheetE.getElements("column");
    // The first 20 columns default to 72 px, i.e. 72*38 = 2736 units, before any column element
    // overrides them.
    for (int i = 0; i < 20; i++){
        
        sheet.setColumnWidth(i, (short)(72f*ff));
    }
    for (int ci = 0; ci < colsE.length; ci++)
    {
        Element colE = colsE[ci];
        int index = colE.getAttributeValue("index", 0);
        int width = colE.getAttributeValue("width", defaultColumnWidth);
        
        // A width of 100 becomes 3800 units; a column listed twice keeps its last width.
        sheet.setColumnWidth(index, (short)(width*ff));
        
    }
}

// Builds a fresh innerrow map and row cache for this sheet, so mappings never leak between sheets,
// then hands every cell element to InitSheetCell.
public static void  InitSheetCells(XSSFWorkbook book, XSSFSheet sheet,Drawing pa,
        Element sheetE, HashMap propertyMap,TimeMark tm,JSONObject excelBindInfo)
{
    HashMap<Integer,Element> multiRowMap = new HashMap<Integer,Element>();
  
    HashMap<Integer,Integer> cache = new HashMap<Integer,Integer>();
       
    Element[] innerrowsE = sheetE.getElements("innerrow");
    for (int ri = 0; ri < innerrowsE.length; ri++)
    {
        Element rowE = innerrowsE[ri];
        int index = rowE.getAttributeValue("index", 0);
        multiRowMap.put(index, rowE);
    } 

    Element[] cellsE = sheetE.getElements("cell");
    for (int ci = 0; ci < cellsE.length; ci++)
    {
        Element cellE = cellsE[ci];
 	    InitSheetCell(book, sheet, pa,cellE,multiRowMap,cache,propertyMap,tm,excelBindInfo);
      
    } 
 
}
// Maps a logical row to an Excel row by walking all earlier rows. Example: innerrow at index 2
// with count 3 and lastSameBindRow 0, asked for row 5: ret goes 2, 3, 6 (adding 3 at i=2), 7, 8,
// so row 5 becomes Excel row 8.
static int toExcelRowNo(HashMap<Integer,Element> multiRowMap,HashMap<Integer,Integer> cache,int row)
{ 
		
		 if (cache.containsKey(row))
			 return cache.get(row);

		 // Rejects rows past the xlsx limit before the loop runs.
		 if (row > SpreadsheetVersion.EXCEL2007.getLastRowIndex())
			 throw new IllegalArgumentException("Invalid row number " + row);

		 // Starts at 1, not 0, so that logical row 0 lands on Excel row 1 and row 0 stays for the
		 // bind info.
		 int ret = 1;  
		 for (int i = 0; i < row; i++)
		 { 
		    	if (multiRowMap.containsKey(i))
		    	{ 
		        	// An innerrow block adds its count only for rows after its lastSameBindRow;
		        	// rows at or before that see it as a single row.
		        	int lastSameBindRow = multiRowMap.get(i).getAttributeValue("lastSameBindRow", 0);  
		        	if (lastSameBindRow < row)
		             	ret = ret + multiRowMap.get(i).getAttributeValue("count", 1) ;
		         	else
		             	ret ++;
		    	}
		    	else
		         	ret ++;
		 }
		 // Memoised per row, since every cell in the same row asks for the same mapping.
		 cache.put(row, ret);
		 return ret;
}

public static void InitSheetCell( XSSFWorkbook book,XSSFSheet sheet,Drawing pa,
		Element cellE,HashMap<Integer, Element> multiRowMap,HashMap<Integer,Integer> cache, HashMap propertyMap,TimeMark tm,JSONObject excelBindInfo)
{
    try
    {
        // Logical row and column from the XML; both default to 0.
        int row = cellE.getAttributeValue("row", 0);
        int col = cellE.getAttributeValue("col", 0);
        if (row == 3 && col == 2){
        	int i = 1;
        }
        
        Vector attrs = cellE.getAttributes();

        // A multiline cell repeats one template cell over the rows of an innerrow block.
        boolean multiLine = cellE.getAttributeValue("multiline", false);
        int multiRowCount = cellE.getAttributeValue("rowcount", 1);
        
        String groupRowNo = cellE.getAttributeValue("grouprowno", "");
        String innerRowValue = cellE.getAttributeValue("innerrowheight", "");
        String cellText = cellE.getText();
        String dataType = cellE.getAttributeValue("datatype", "");
        

        if (!multiLine)
        {
        	 
            // A plain cell passes its text as both value and display text, at sub-row 0 with no
            // repetition.
            initCell(book,sheet,pa, cellE, attrs, cellText, cellText, dataType, row,
                    col,multiRowMap,cache, 0, 0, false, propertyMap,tm,false,-1,excelBindInfo);
            
        }
        else
        {
            try
            {
                // Multiline text must be a JSON array of strings, one per repeated row; its length
                // replaces the rowcount attribute.
                JSONArray ja =    new JSONArray(cellText);
                multiRowCount = ja.length();
	            
	            // Needs an innerrow whose index equals the cell's row, whose rowspan spaces the
	            // copies: items go to base, base+rowspan, base+2*rowspan.
	            Element mrowE = multiRowMap.get(row);
	            
	            int rowspan = mrowE.getAttributeValue("rowspan", 1);

                for (int i = 0; i < multiRowCount; i++)
                {
                    String t = ja.getString(i);
                    initCell(book,sheet,pa, cellE, attrs, t, t, dataType, row, col,multiRowMap,cache,
                             i, rowspan, true, propertyMap,tm,false,-1,excelBindInfo);
                }
            }
            catch (Exception ex)
            {
            	FF.log(ex);
            }

        }

    }
    catch (Exception ex1)
    {
    	// Any failure while writing one cell is printed, and processing continues with the next
    	// cell.
    	ex1.printStackTrace();
    }


}





	  	public static Object Base64String2Object(String s) throws  Exception
	    {
	        byte[] b = Base64Coder.decode(s.toCharArray());
	        ByteArrayInputStream bai = new ByteArrayInputStream(b);
	        ObjectInputStream oi = new ObjectInputStream(bai);
	        Object obj = oi.readObject();
	        oi.close();
	        return obj;
	    }
	  	
	  	// Returns the text between "<url>" and the first "</url>"; p1 + 5 skips the 5-char opening
	  	// tag, so "<url>abc</url>" gives "abc". Null gives "", and text without a closing tag is
	  	// returned unchanged.
	  	public static String extractValue(String s)
	  	{
	  		if (s == null)
	  			return "";
	  		int p1 = s.indexOf(ExportToXLS.$RichDate_URL);
	  		if (p1>=0)
	  		{
	  			int p2 = s.indexOf("</url>");
	  			if (p2>0)
	  				return s.substring(p1 + 5, p2);
	  		}
	  		return s;
	  	}
	  	
	  	// Turns the escaped newline sequence into a real line break, so multi-line text breaks
	  	// inside the Excel cell.
	  	private  static String removeEscapedEnterChar(String s)
	    {
	    	//处理\n
	        s =  FF.replaceAll(s ,"\\\\n","\n") ; 
	    	
	    	return s;	    	
	    }	
		 
	  	
// Get-or-create for a row and its cell, so callers always get a usable cell and never overwrite an
// existing row object.
public static Cell cells(XSSFSheet  sheet,  int excelRow, int col)
{
	Row Hrow = sheet.getRow(excelRow);
	if (Hrow== null)
	{
	    Hrow = sheet.createRow(excelRow);
	    
	}
	Cell cell = Hrow.getCell(col);
    if (cell == null){
        cell = Hrow.createCell(col);
        
    }
    return cell;   
}

//在指定的单元格写入一个文本对象
public static void initCell(XSSFWorkbook book,XSSFSheet  sheet, Drawing pa,
		                    Element cellE, Vector attrs,
                            String cellValue, String cellText, String dataType, int row, int col, 
                            HashMap<Integer,Element> multiRowMap,HashMap<Integer,Integer> cache,int subRowIndex, int rowspan,
                            boolean isMultiRow, HashMap propertyMap,TimeMark tm,
                            boolean isGroupRow, int innerRowHeight,JSONObject excelBindInfo)
{ 
	
	
	// Writes one value to one Excel cell. It picks or creates a shared style, converts the value
	// by edittype or datatype, records bind info, merges spanned areas and fits images into the
	// cell's area.
	CreationHelper createHelper = book.getCreationHelper();
    
    int r1 = 0;
    int r2 = 0;
    int c1 = 0;
    int c2 = 0;
    boolean merged = false;   

    if (cellValue == null)
        cellValue = "";
    if (cellText == null)
        cellText = ""; 
    String propertyGUID = cellE.getAttributeValue("property", "");
 
    Font f = null;
    
    CellStyle cs = null;
    
    boolean needCreateProperty = false;
    
    
    System.out.println(" 输出单元格： row =" + row +"  col=" + col + "   " +  cellText ) ;
    // Cells share a style when their property GUID, numeric settings, checkbox/richedit type and
    // group flag all match.
    String propertyKey = propertyGUID;
    for (int ai = 0; ai < attrs.size(); ai++)
    {
        Attribute attr = (Attribute) attrs.get(ai);
        String attrName = attr.getName().toLowerCase().trim();
        String attrValue = attr.getValue(); 
        if (attrName.equals("edittype"))
        {
            if (attrValue.equalsIgnoreCase("numeric"))
            {
            	
            	boolean showComma =  cellE.getAttributeValue("showComma", true);
            	
            	int decimalCount  = cellE.getAttributeValue("decimalCount", 2);
            	// For example, property "p1" with showComma true and 2 decimals gives "p1true-2",
            	// later "p1true-2-false".
            	propertyKey = propertyKey + showComma + "-" + decimalCount;
            }
        	if (attrValue.equalsIgnoreCase("checkbox"))
        	    propertyKey = propertyKey + "checkbox" ;
        	if (attrValue.equalsIgnoreCase("richedit"))
        		propertyKey = propertyKey + "richedit" ;
   
        }
    }
    propertyKey = propertyKey + "-" + String.valueOf(isGroupRow);
    // A cached style keeps the attributes of the first cell that created it; style attributes in
    // later cells with the same key are ignored.
    if (propertyMap.containsKey(propertyKey))
    {
    	cs = (CellStyle) propertyMap.get(propertyKey);
        needCreateProperty = false;
    }
    else
    {
        needCreateProperty = true;        
        f = book.createFont();
        cs = book.createCellStyle(); 
        // The style is stored before its attributes are set below; needCreateProperty makes the
        // attribute loop fill it in only this once.
        propertyMap.put(propertyKey, cs);
        cs.setFont(f);
    } 
   
    // For example, logical row 5 mapped to 8, with sub-row 2 and rowspan 2, gives Excel row 8 + 4
    // = 12.
    int excelRow = toExcelRowNo(multiRowMap,cache,row) + subRowIndex * rowspan;
   
    Row Hrow = sheet.getRow(excelRow);
	if (Hrow== null)
	{
	    Hrow = sheet.createRow(excelRow);
	    
	}
	// Both callers in this class pass -1, which leaves the row height as InitRowHeight set it.
	if (innerRowHeight >= 0)
	{
	    Hrow.setHeight((short) (innerRowHeight  * hh));
	}
	
    Cell cell = cells(sheet, excelRow, col); 
     
    if (needCreateProperty)
    {
        // New fonts default to 12 pt "宋体"; font attributes below may override them.
        f.setFontHeightInPoints((short) 12);
        f.setFontName("宋体");
    } 
    // Applied to cached and new styles alike; on a new style, a vertical-align attribute later in
    // the loop replaces it.
    cs.setVerticalAlignment(VerticalAlignment.CENTER);
    
    
    // datatype "1" (integer) and "2" (decimal) mark numeric cells; anything else is text.
    if (dataType.equals("1") || dataType.equals("2"))
    {
    	cell.setCellType(CellType.NUMERIC);
    }
    else
    {
    	 
        cell.setCellType(CellType.STRING);
    }  

    // Strips a <url> wrapper so that only the inner text is written.
    cellText = extractValue(cellText);
    boolean hadSetValue = false; 

    r1 = row;
    r2 = row;
    c1 = col;
    c2 = col;

    int mr = 0;
    int mc = 0;
      
    for (int ai = 0; ai < attrs.size(); ai++)
    {
        Attribute attr = (Attribute) attrs.get(ai);
        String attrName = attr.getName().toLowerCase().trim();
        String attrValue = attr.getValue();
                    
        if (attrName.equals("row") || attrName.equals("col"))
            continue; 

        
        //合并单元格
        if (attrName.equals("rowspan"))
        {
            // Merging starts only when a rowspan attribute is present; colspan is read alongside
            // it and defaults to 1.
            mr = ObjectTool.toInt(cellE.getAttributeValue("rowspan", "1"));
            mc = ObjectTool.toInt(cellE.getAttributeValue("colspan", "1"));
            merged = true;
            r1 = row;
            r2 = row + mr - 1;
            c1 = col;
            c2 = col + mc - 1;
        }
        //绑定字段映射
        if (attrName.equals("bind"))
        { 	
        	// For example, bind "amount" at Excel row 4, column 2, sub-row 0 records "R4C2" ->
        	// "amount.0".
        	excelBindInfo.put("R"+ excelRow +"C"+ col, attrValue+ "." +subRowIndex);
        }
        
        //处理特殊
        if (attrName.equals("edittype"))
        {
            if (attrValue.equalsIgnoreCase("numeric"))
            {
                boolean showComma =  cellE.getAttributeValue("showComma", true);
                int decimalCount  = cellE.getAttributeValue("decimalCount", 2);
                String dot = ""; 
                
                if (decimalCount  > 0){
                    // .00
                    dot = ".";
                    for (int m = 0; m < decimalCount; m++)
                    {
                        dot = dot + "0";
                    }
                }
                else
                {
                    dot = "";
                }
                // Only texts of 1 to 15 chars are parsed as numbers here; others fall through to
                // the datatype handling below. Commas are stripped first, and a non-numeric text
                // throws, ending this cell.
                if (cellText.length() > 0 &&  cellText.length() < 16)
                {
                	String ns = cellText.replaceAll(",", "");
                    double dv =   new BigDecimal(ns).doubleValue();
                	
                    cell.setCellValue(dv);
                    hadSetValue = true;
                    cell.setCellType(CellType.NUMERIC);
                    DataFormat format = book.createDataFormat();
                    // showComma true with 2 decimals gives "#,##0.00"; false with 0 decimals gives
                    // "###0".
                    String fk = "#"+(showComma ? "," : "")+ "##0" + dot;
                    
                    short ft = format.getFormat(fk);
                    // Changes the shared style, so every cell with the same key gets this format.
                    cs.setDataFormat(ft);
                    
                     
                }
               
            }
            //处理下拉列表
            if (attrValue.equalsIgnoreCase("ddlb"))
            {
   
                // Dropdown cells store their displayed text as plain rich text.
                cell.setCellType(CellType.STRING);
                cell.setCellValue(createHelper.createRichTextString(removeEscapedEnterChar(cellText)));
               

                hadSetValue = true;
            }
            //处理复选框
            if (attrValue.equalsIgnoreCase("checkbox"))
            {

                String CheckOnValue = cellE.getAttributeValue("checkOnValue", "").trim();
                String CheckOffValue = cellE.getAttributeValue("checkOffValue", "").trim();
                String CheckBoxTipText = cellE.getAttributeValue("checkboxtiptext", "").trim();  
                // Compares the raw cellValue with checkOnValue: a match writes "√" plus the tip
                // text, otherwise two spaces plus the tip text.
                if (cellValue.trim().equals(CheckOnValue))
                	
                    cell.setCellValue(createHelper.createRichTextString(  "√" + removeEscapedEnterChar(CheckBoxTipText)  ));
                else
                    cell.setCellValue(createHelper.createRichTextString( "  "+ removeEscapedEnterChar(CheckBoxTipText) ));
                
                hadSetValue = true;
            }
            
            //处理富文本
            if (attrValue.equalsIgnoreCase("richedit"))
            {
                // Rich-edit HTML is reduced to plain text before it is written.
                cell.setCellValue(createHelper.createRichTextString( removeEscapedEnterChar(FF.HTML2Text(cellValue).toString())));
                hadSetValue = true;
            }
        }
         
        // Style and font attributes apply only while the style is first being built for its key.
        if (needCreateProperty)
        {
            //如果需要统一设置属性
            
	        if (attrName.equals(ExportToXLS.border_left_width))
	        {
	            // Widths 1, 2 and 3 give thin, medium and thick borders; any other value sets no
	            // border. The same holds for the three sides below.
	            int w = String2Int(attrValue.toString());
	            if (w == 1) cs.setBorderLeft(BorderStyle.THIN);
	            if (w == 2) cs.setBorderLeft(BorderStyle.MEDIUM);
	            if (w == 3) cs.setBorderLeft(BorderStyle.THICK);
	        }
	        if (attrName.equals(ExportToXLS.border_right_width))
	        {
	            int w = String2Int(attrValue.toString());
	            if (w == 1) cs.setBorderRight(BorderStyle.THIN);
	            if (w == 2) cs.setBorderRight(BorderStyle.MEDIUM);
	            if (w == 3) cs.setBorderRight(BorderStyle.THICK);
	        }
	        if (attrName.equals(ExportToXLS.border_top_width))
	        {
	            int w = String2Int(attrValue.toString());
	            if (w == 1) cs.setBorderTop(BorderStyle.THIN);
	            if (w == 2) cs.setBorderTop(BorderStyle.MEDIUM);
	            if (w == 3) cs.setBorderTop(BorderStyle.THICK);
	        }
	
	        if (attrName.equals(ExportToXLS.border_bottom_width))
	        {
	            int w = String2Int(attrValue.toString());
	            if (w == 1) cs.setBorderBottom(BorderStyle.THIN);
	            if (w == 2) cs.setBorderBottom(BorderStyle.MEDIUM);
	            if (w == 3) cs.setBorderBottom(BorderStyle.THICK );
	        }	
	        if (attrName.equals(ExportToXLS.align_h)){
	        		// 0, 1 and 2 match the Left, Right and Center constants; a non-numeric value
	        		// parses as 0 and so aligns left.
	        		switch(String2Int(attrValue)){
	        		 case 0:cs.setAlignment(HorizontalAlignment.LEFT); break;
	        		 case 1:cs.setAlignment(HorizontalAlignment.RIGHT); break;
	        		 case 2:cs.setAlignment(HorizontalAlignment.CENTER); break;
	        		}	
	        	}
	        if (attrName.equals(ExportToXLS.align_v)){
		    		switch(String2Int(attrValue)){
		    		 case 0:cs.setVerticalAlignment(VerticalAlignment.TOP); break;
		    		 case 1:cs.setVerticalAlignment(VerticalAlignment.BOTTOM); break;
		    		 case 2:cs.setVerticalAlignment(VerticalAlignment.CENTER); break;
		    		}	
		        }
		    
	        if (attrName.equals(ExportToXLS.font_name))
	        	f.setFontName(attrValue);
	        
	        if (attrName.equals(ExportToXLS.font_size)){
	        	//按 4:3 换算为磅值
	        	short fs = (short)(int)Math.floor((0.5 + (float)(String2Int(attrValue)*1.0)/4.0*3.0));
	        	f.setFontHeightInPoints(fs);
	        }
	        if (attrName.equals(ExportToXLS.font_bold))
	            f.setBold(String2Bool(attrValue));
	        if (attrName.equals(ExportToXLS.font_italic))
	            f.setItalic(String2Bool(attrValue));
	        if (attrName.equals(ExportToXLS.font_underline))
	            f.setUnderline(String2Bool(attrValue) ? (byte) 0x21 : (byte) 0x00);
	
	        if (attrName.equals(ExportToXLS.word_wrap))
	            cs.setWrapText(String2Bool(attrValue));
	 
	        if (attrName.equals(ExportToXLS.font_color))
	        {
	            // Only white is mapped to a font colour; any other colour, or an unparsable one
	            // that decodes to black, keeps the default.
	            Color textcolor = Hex2Color(attrValue.toString());
	            if (textcolor.equals(Color.WHITE)) f.setColor(IndexedColors.WHITE.getIndex());
	        }
        }

    } 

    // Fallback for cells whose value no edittype branch wrote; empty text and image-marker text
    // are left blank here.
    if (!hadSetValue && !cellText.equals("") &&  !cellText.startsWith("$#{image}#$") )
    {
    	if (dataType.equals("1"))
        {
        	String ns = cellText.replaceAll(",", "");
            // Integer datatype: "1,234" becomes 1234 with format "###"; a text like "12.5" throws
            // and ends this cell.
            Integer dv = new Integer( ns); 

            cell.setCellType(CellType.NUMERIC);
            cell.setCellValue(dv);
            
            DataFormat format = book.createDataFormat();
            String fk = "###";
            
            short ft = format.getFormat(fk);
            cs.setDataFormat(ft);
            
        }
        else if (dataType.equals("2"))
        {      
        	String ns = cellText.replaceAll(",", "");
            // Decimals are counted from the text itself: "1,234.50" has its last '.' at 5 in 8
            // chars, giving 2 decimals. Its comma gives format "#,##0.00".
            int decimalCount = cellText.lastIndexOf(".") > 0 ? cellText.length() - cellText.lastIndexOf(".") - 1 : 0; 
            boolean showComma = cellText.indexOf(",") > 0;
            String dot = "";
            if (decimalCount > 0)
            {
                dot = ".0000000000000000000";
                // The template supplies up to 19 zeros; decimalCount + 1 keeps the dot plus that
                // many zeros.
                dot = dot.substring(0, decimalCount + 1); 
            }
              
            BigDecimal dv = new BigDecimal(ns);

            cell.setCellValue(dv.doubleValue());

            cell.setCellType(CellType.NUMERIC); 
            DataFormat format = book.createDataFormat();
            String fk = "#"+(showComma ? "," : "")+ "##0" + dot;
            
            short ft = format.getFormat(fk);
            cs.setDataFormat(ft);
            
             
        }
        else
        {
        	cell.setCellValue(createHelper.createRichTextString(removeEscapedEnterChar(cellText))); 
            
        }

    }
    
    // Set before merging so that the blank filler cells below can share the same style.
    cell.setCellStyle(cs);

    int rr1 = excelRow;
    int rr2 = excelRow + (mr - 1);
      

    //多行显示
    if (merged)
    {
		 
        // Fills every cell of the merged area with a styled blank, so borders show across the
        // whole area; rowspan 2 and colspan 3 at (4,1) cover rows 4 to 5 and columns 1 to 3.
        for (int rr = rr1; rr <= rr2; rr++)
        {
            for (int cc = c1; cc <= c2; cc++)
            {
            	
            	Row hr= sheet.getRow(rr);
            	if (hr==null)
            		hr=sheet.createRow(rr);
                Cell hc = hr.getCell(cc);
                    
                if (hc == null)
                {
                	hc = hr.createCell(cc);
                	hc.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BLANK);    
                	hc.setCellStyle(cs);
                }
            } 
        } 
        sheet.addMergedRegion(new CellRangeAddress((short) rr1, (short) rr2, (short) c1, (short) c2));
    }
    //普通单行或一列多行
    else if (!isMultiRow)
    { 
        // A single-row cell on an innerrow block is stretched down over the block's count rows,
        // for example rows 6 to 8 for count 3, and merged as one column.
        int dbrc = 1;
        if (multiRowMap.containsKey(row))
            dbrc = multiRowMap.get(row).getAttributeValue("count", 1);

        if (dbrc > 1)
        {
            rr1 = excelRow;
            rr2 = rr1 + dbrc - 1;

            for (int rr = rr1; rr <= rr2; rr++)
            {
            	Row hr= sheet.getRow(rr);
            	if (hr==null)
            		hr=sheet.createRow(rr);
            	org.apache.poi.ss.usermodel.Cell hc = hr.getCell(col) ;
                if (hc == null)
                {
                	hc = hr.createCell(col) ;
                	hc.setCellStyle(cs);
                	hc.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BLANK);
                }
            } 
            
            //竖行也合并 
            sheet.addMergedRegion(new CellRangeAddress((short) rr1, (short) rr2, (short) col, (short) col));
        }
    } 
 
    // Chart content replaces the cell text, so a chart carrying the image marker goes through the
    // image path below.
    String chart = cellE.getAttributeValue("chart", "");
    //chart 内容按图片处理
    if (chart.length() > 0)
    {
    	FF.log(chart);
        cellText = chart;
    }

     
	// The text after the marker is Base64 image bytes.
	if (cellText.startsWith(ExportToXLS.$RichDate_Image))
     { 
		 
		
		ByteArrayOutputStream a = new  ByteArrayOutputStream();
         
		//插入图片
		 String t = cellText.substring(ExportToXLS.$RichDate_Image.length()); 
	       
		 char[] tb = t.toCharArray();
         byte[] b = Base64Coder.decode(tb);
         Image internalImage=Toolkit.getDefaultToolkit().createImage(b);
         // 获取图象的画面大小
         while (true)
         {
        	 int w = internalImage.getWidth(null);
        	 int h = internalImage.getHeight(null);
        	 if ( w <=0 || h <= 0) 
        	 {
        		  int status = Toolkit.getDefaultToolkit().checkImage(internalImage, -1, -1, null);
        		  if ((status & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
        			  break;
        		  try
        		  {
        		    Thread.sleep(100);
        		  }
        		  catch(Exception ex)
        		  {}
        	 }
        	 else //计算相比按100%缩放的缩小比例
        	 {
        	    // Scales down only when the image is larger than the target area, minus a 4-unit
        	    // margin. For an area of 196x96 and an image of 392x96, sw = 0.5 and sh = 1.0, so
        	    // scale = 0.5.
        	    double scale = 1;
        	    int rectWidth=0, rectHeight =0;
                for (int i =rr1; i <= rr2; i++)
                	rectHeight += sheet.getRow(i).getHeight() / hh;
                for (int i =c1; i <=c2; i++)
                	rectWidth += (float)sheet.getColumnWidth(i) / ff;
                
                rectWidth = rectWidth - 4;
                rectHeight = rectHeight - 4;
                
        	    if (w > rectWidth || h > rectHeight)
        	    {
        	    	 double sw = rectWidth * 1.0 / w;
        	    	 double sh = rectHeight * 1.0 / h;
        	    	 scale =  Math.min(sw, sh);
        	    }
        	 
	            insertImage(book,pa,b,rr1,c1,rr2,c2,0,scale);
	            break;
        	 }
         } 
    }
    
    cell.setCellStyle(cs); 
}
private static void insertImage(XSSFWorkbook wb,Drawing pa,byte[] data,int row,int column,int w,int h,double scale) 
{
	int x1 = 35;
	int y1 = 15;

	int x2 = w;
	int y2 = h;
}
private static void insertImage(XSSFWorkbook wb,Drawing pa,byte[] data,int row,int column,int endRow,int endColumn,int index,double scale) 
{
	int x1 = 35 + index * 250;
	int y1 = 15;

	int x2 = 0;
	int y2 = 0;
	

}
     


// Parses a decimal integer: "12" gives 12, while "abc", "1.5" or null give 0.
public static int String2Int(String s)
{
    try
    { 
        return new Integer(s);
    
    }
    catch (Exception e)
    {
        return 0;
    } 
} 


// Only "true", in any letter case, gives true; null and any other text give false.
public static boolean String2Bool(String b)
{
    try
    { 
        return Boolean.valueOf(b).booleanValue();
     
    }
    catch (Exception e)
    {
        return false;
    } 
}

// Color.decode accepts forms such as "#FFFFFF" or "0xFFFFFF"; anything unparsable gives black.
public static Color Hex2Color(String c)
{
    try
    { 
        Color color = Color.decode(c);   
        return color;
    
    }
    catch (Exception e)
    {
        return Color.BLACK;
    } 
}

//常量定义
public static int Auto = 999; // 默认
// Left, Right and Center (0, 1, 2) and Top and Bottom (0, 1) are the same codes the text-align and
// vertical-align switches in initCell test.
public static int Left = 0;
public static int Right = 1;
public static int Center = 2;
public static int Top = 0;
public static int Bottom = 1;


// initCell decodes the text after this marker as Base64 image bytes and fits the image into the
// cell's area.
public static final  String $RichDate_Image = "$#{image}#$" ;//特殊标志符号，后跟Base64编码图片字符串
public static final  String $RichDate_URLImage ="$#{urlimage}#$";

// Opening tag that extractValue looks for; the text is taken up to the first "</url>".
public static final  String $RichDate_URL = "<url>";
public static final  String $RichDate_BARCODE = "{$zexcel_barcode:true,"; //二维码
public static final  String $InnerAction_URL = "url"; //URL地址


// Attribute names are compared with lower-cased, trimmed XML attribute names. initCell reads only
// the border widths, text-align, vertical-align, font family, size, bold, italic, underline,
// word-wrap and color.
public static String border_left_style = "border-left-style";
public static String border_left_width = "border-left-width";
public static String border_left_color = "border-left-color";
public static String border_right_color = "border-right-color";
public static String border_right_style = "border-right-style";
public static String border_right_width = "border-right-width";
public static String border_top_color = "border-top-color";
public static String border_top_style = "border-top-style";
public static String border_top_width = "border-top-width";
public static String border_bottom_color = "border-bottom-color";
public static String border_bottom_style = "border-bottom-style";
public static String border_bottom_width = "border-bottom-width";
public static String padding_bottom = "padding-bottom";
public static String padding_left = "padding-left";
public static String padding_right = "padding-right";

public static String padding_top = "padding-top";
public static String background_mode = "background-mode";
public static String background_color = "background-color";
public static String background_color_expression = "background-color-expression";
public static String background_image = "background-image";
public static String background_position_x = "background-position-x";
public static String background_position_y = "background-position-y";
public static String background_repeat_x = "background-repeat-x";
public static String background_repeat_y = "background-repeat-y";
public static String font_name = "font-family";
public static String font_size = "font-size";
public static String font_bold = "font-bold";
public static String font_italic = "font-italic";
public static String font_underline = "font-underline";


public static String word_wrap = "word-wrap";
public static String font_color = "color";
public static String font_color_expression = "color-expression";
public static String printable = "printable";
public static String display = "display";
public static String display_expression = "display-expression";
public static String align_h = "text-align";
public static String align_v = "vertical-align";

public static String auto_fit_height = "auto-fit-height";
public static String auto_fit_width = "auto-fit-width";
public static String show_corner_sign = "show-corner-sign";
public static String show_corner_sign_color = "show-corner-sign-color";

		
}
