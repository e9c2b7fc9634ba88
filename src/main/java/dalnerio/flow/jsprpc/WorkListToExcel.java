/*
 * Exports a work-list query as an .xls download, and holds static helpers that build a workbook
 * from an XML layout or read values back from one. doPost decodes Base32 request parameters into
 * SQL, a where clause and comma-separated column, title and width lists. It writes a header row,
 * then one row per record with an id hyperlink in column 0. InitUI creates and sizes sheets first,
 * then sends every cell element through InitSheetCell and initCell, which share one style cache
 * and map logical rows to Excel rows via toExcelRowNo. readDataFromExcel fills configured
 * coordinates from uploaded workbook bytes.
 */
package dalnerio.flow.jsprpc;

import IM.server.Server;

import sollevex.RPCParameter;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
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
import jun.db.util.Base32Coder;
import jun.db.util.Base64Coder;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.util.CellRangeAddress;
import org.kxml.Attribute;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.CoordinateConfigForImportExcelData;
import dalnerio.util.FF;

@SuppressWarnings({"unused","unchecked","unchecked"})

public class WorkListToExcel extends HttpServlet
{


	// Delegates to doPost so GET and POST produce the same export.
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException
	{
		doPost(req,res);
	}


	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException
	{
		req.setCharacterEncoding("UTF-8");
	    FF.setResponseContentType(res);
		User u = User.getUserFromRequest(req);


		// p0 picks the column preset and defaults to "draft"; p1 to p5 are Base32 text for the
		// SQL, columns, titles, widths and where clause.
		String action = FF.GetStringFromRequest(req, "p0", "draft");
		String sqlEncoded = FF.GetStringFromRequest(req, "p1", "");
		String colsEncoded = FF.GetStringFromRequest(req, "p2", "");
		String colsTitleEncoded = FF.GetStringFromRequest(req, "p3", "");
		String colsWidthEncoded = FF.GetStringFromRequest(req, "p4", "");
		String whereEncoded = FF.GetStringFromRequest(req, "p5", "");


		String sql = new String(Base32Coder.decode(sqlEncoded));
		String cols_ = new String(Base32Coder.decode(colsEncoded));
		String colstitle_ = new String(Base32Coder.decode(colsTitleEncoded));
		String colswidth_ = new String(Base32Coder.decode(colsWidthEncoded));
		String where = new String(Base32Coder.decode(whereEncoded));

		
		
		// Draft exports get four fixed columns and titles; c_rq is not read from the query but
		// filled per row further down from rq.
		if (action.equals("draft"))
		{
			cols_+="subject,flowname,lasttip,c_rq";
			colstitle_+="主题,工作类型,当前状态,起草日期";
		}		
				
		// Widths pair with columns by position, so this search type puts three fixed widths ahead
		// of the supplied ones.
		if (action.equals("flowsearchbytype"))
		{
			colswidth_ = "200,200,60,"+colswidth_;
		}
		String[] cols = cols_.split(",");
		String[] colsTitle = colstitle_.split(",");
		String[] colsWidth = colswidth_.split(",");


		req.setCharacterEncoding("UTF-8");



		String mimeType = "application/vnd.ms-excel";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		BufferedInputStream bis = null;
	    BufferedOutputStream bos = null;

		try
		{
			con = dbf.getConnection();
			// The timestamp keeps repeated exports apart, and URL-encoding lets the non-ASCII name
			// pass through the Content-Disposition header.
			String filename = "工作清册" + FF.Get_yyyyMMddHHmmss_noDotFormatedString(new java.util.Date()) + ".xls";
			filename = URLEncoder.encode(filename, "UTF-8");
			res.setHeader("Content-Disposition", "attachment; filename=\"" + filename   + "\"");
			bos = new BufferedOutputStream(res.getOutputStream());
			HSSFWorkbook book = new HSSFWorkbook();
			try
			{
				int ss = 0;
				book.createSheet();
				HSSFSheet sheet1 = book.getSheetAt(ss);
				
				
				// After retrieving with the decoded where clause, each row's rq value is formatted
				// as MMdd and stored in both c_rq and s_rq, so a column list can name either
				// formatted field.
				DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
				ds.retrieve(where);
				for(int i = 0;i<ds.getRowCount();i++)
				{					
					Object v = ds.getValue(i,"rq");
					String s = FF.Get_MMdd_FormatedDate(v);
					ds.setValue(i, "c_rq", s);
					ds.setValue(i, "s_rq", s);
				}
				
				
				
				
				
				HSSFRow Hrow = sheet1.getRow(0);
				
				// Widths land one column to the right because column 0 holds the id link. A
				// missing width, one that parses to 0 or a non-number becomes 100, and a trailing
				// px or pt is cut: "120px" gives 120 × 36.889 = 4426.68, passed as 4426.
				float ff = 36.889F;
				
				int[] colsIndex1 = new int[cols.length];
				for(int icol=0;icol<cols.length;icol++){
					String cw = "100";
		            if (icol < colsWidth.length) {
		              cw = colsWidth[icol];
		            }
		            if ((cw.endsWith("px")) || (cw.endsWith("pt"))) {
		              cw = cw.substring(0, cw.length() - 2);
		            }
		            int iw = FF.String2Int(cw);
		            if (iw == 0) {
		              iw = 100;
		            }
					// The product is cast to short, so a width above 888 goes past 32767 and
					// wraps.
					sheet1.setColumnWidth((short) (icol+1), (short) ((float)iw * ff));
				}
				
				if (Hrow == null)Hrow = sheet1.createRow(0);
				// Row 0 is the header; titles pair with columns by position, surrounding double
				// quotes are trimmed, and a column without a title shows its own name.
				for (int icol = 0;icol < cols.length;icol++)
				{
					HSSFCell cell = Hrow.getCell((short) (icol+1));
					if (cell == null) cell = Hrow.createCell(icol+1);
					String t =  cols[icol];
					if (icol<colsTitle.length)
					{
						t = colsTitle[icol];
						if (t.startsWith("\"")) t = t.substring(1);
						if (t.endsWith("\"")) t = t.substring(0, t.length()-1);
					}
					cell.setCellValue(new HSSFRichTextString(t));
				}
				
				// map each requested column to its data store index; "table.column" falls back to
				// the bare column name, then to "table_column", and finally to column 0
				for (int icol = 0;icol < cols.length;icol++)
				{
					String colName = cols[icol];
					int ci = ds.col2Index(colName);
					if (ci >= 0)
					{
						colsIndex1[icol] = ci;
						continue;
					}
					int p = colName.indexOf(".");
					String tn = colName;
					if (p > 0)
					{
						colName = colName.substring(p + 1);
						tn = tn.substring(0, p);
					}
					ci = ds.col2Index(colName);
					if (ci < 0) ci = ds.col2Index(tn + "_" + colName);
					// An unresolved name therefore repeats the first data store column's values
					// instead of failing.
					colsIndex1[icol] = ci >= 0 ? ci : 0;
				}
				
				// One underlined blue style is created once and shared by every id cell.
				String homeURL = Server.getHomeURL();
				HSSFCellStyle linkStyle = book.createCellStyle();
				HSSFFont cellFont= book.createFont();
				cellFont.setUnderline(HSSFFont.U_SINGLE);
				cellFont.setColor(HSSFColor.BLUE.index);
				linkStyle.setFont(cellFont);
				
				// Record ir goes to Excel row ir + 1, below the header.
				for (int ir = 0;ir < ds.getRowCount();ir++)
				{
					Hrow = sheet1.getRow(ir + 1);
					if (Hrow == null) Hrow = sheet1.createRow(ir + 1);
					
					HSSFCell cell = Hrow.getCell((short) (0));
					if (cell == null) cell = Hrow.createCell(0);
					cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
					String url = "flow_step.jsp?toolbar=0&action=step&moreaction=view&id=" + ds.getString(ir, "id");
					// The record id is both the id parameter of the flow_step.jsp link and the
					// text the HYPERLINK formula shows.
					cell.setCellFormula("HYPERLINK(\""+homeURL  + url+"\",\""+ds.getString(ir, "id")+"\")");
					cell.setCellStyle(linkStyle); 
					
					for (int ic = 0;ic < colsIndex1.length;ic++)
					{
						cell = Hrow.getCell((short) (ic+1));
						if (cell == null) cell = Hrow.createCell((int) (ic+1));
						// Values are written as rich text, so numbers and dates appear as text in
						// the sheet.
						String v = ds.getString(ir, colsIndex1[ic]);
						cell.setCellValue(new HSSFRichTextString(v));
					}
				}				
			}
			catch (Exception e)
			{
				
			}
			// Reached even when filling the sheet threw, since the inner catch absorbs it; the
			// workbook then holds whatever rows were written before the failure.
			book.write(bos);
			bos.flush();
			bos.close();
			// Nulling the stream keeps the finally block from flushing and closing it a second
			// time.
			bos = null;
			bis = null;
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			// The connection is released on every path; bis is never opened here, so only bos can
			// still need closing.
			dbf.ReleaseConnection(con);
			try
			{
				if (bis != null) bis.close();
				if (bos != null) 
				{
					bos.flush();
					bos.close();
				}
			}
			catch (Exception ex)
			{
				;
			}
		}
	}









    // Builds sheets in book from a kXML layout whose root holds worksheet elements. One sheet is
    // created per element, and each element's index attribute (default 0) chooses the sheet it
    // configures, so indexes must lie in 0 to count − 1. Otherwise getSheetAt fails and the outer
    // catch silently stops the whole build. The first pass names the sheets, hides gridlines and
    // sets row heights and column widths. The second pass fills cells using a single propertyMap,
    // so a property id reuses one style across all sheets.
    public static void InitUI(KXML xml, HSSFWorkbook book) {
        try {
            Document document=new Document();
            document.parse(xml);
            Element uiConfig=document.getRootElement();

            HashMap propertyMap = new HashMap();

            Element[] sheetsE = uiConfig.getElements("worksheet");
            int sheetCount = sheetsE.length;
            // With no worksheet elements the workbook is left unchanged.
            if(sheetCount == 0)return;

            for (int i = 0; i < sheetCount; i++) {

                book.createSheet();
            }




            for (int si = 0;si < sheetsE.length;si++) {
                Element sheetE = sheetsE[si];
                int index = sheetE.getAttributeValue("index", 0);
                
                HSSFSheet sheet = book.getSheetAt(index);
                
                book.setSheetName(index, sheetE.getAttributeValue("name", ""));

                sheet.setDisplayGridlines(false);

               
                InitRowHeight(sheet, sheetE);
                InitColumnWidth(sheet, sheetE);

            }


            for (int si = 0;si < sheetsE.length;si++) {
                Element sheetE = sheetsE[si];
                int index = sheetE.getAttributeValue("index", 0);

                HSSFSheet sheet = book.getSheetAt(index);
                InitSheetCells(book, sheet, sheetE,propertyMap);
            }


        } catch (Exception e) {

        }
    }





    // Creates each declared row at its Excel position and sets its height. innerrow elements map a
    // logical row index to how many Excel rows it occupies, and toExcelRowNo converts positions
    // with that map. The height is multiplied by 15 into twentieths of a point, so the default 21
    // becomes 315, or 15.75 pt. When dbrowcount exceeds 1, dbrowheight is used instead, and only
    // the first Excel row of the group is created here.
    public static void InitRowHeight(HSSFSheet sheet, Element sheetE) {

        HashMap multiRowMap = new HashMap();
        Element[] innerrowsE = sheetE.getElements("innerrow");
        for (int ri = 0;ri < innerrowsE.length; ri++) {
            Element rowE = innerrowsE[ri];
            int index = rowE.getAttributeValue("index", 0);
            int count = rowE.getAttributeValue("count", 1);
            multiRowMap.put(new Integer(index), new Integer(count));
        }



        Element[] rowsE = sheetE.getElements("row");
        for (int ri = 0; ri < rowsE.length; ri++) {
            Element rowE = rowsE[ri];
                                int index = rowE.getAttributeValue("index", 0);
                                int height = rowE.getAttributeValue("height", 21);
                                int dbheight = rowE.getAttributeValue("dbrowheight", 21);
                                int dbrowcount = rowE.getAttributeValue("dbrowcount", 1);
                                HSSFRow row = sheet.createRow(toExcelRowNo(multiRowMap, index));
								if(dbrowcount>1)height = dbheight;
                                row.setHeight((short)(height*15));

        }


    }








    // Gives columns 0 to 19 a default of 72 × 36.889 ≈ 2656 width units, then applies each column
    // element's width (default 72) at its index. The same short cast applies here, so a width
    // above 888 wraps.
    public static void InitColumnWidth(HSSFSheet sheet, Element sheetE) {

        Element[] colsE = sheetE.getElements("column");
        float ff = 36.889F;
        
        for (int i = 0; i < 20; i++) {
            sheet.setColumnWidth((short) i, (short) ((float) 72.0 * ff));
        }


        for (int ci = 0; ci < colsE.length; ci++) {
            Element colE = colsE[ci];
            int index = colE.getAttributeValue("index", 0);
            int width = colE.getAttributeValue("width", 72);
            sheet.setColumnWidth((short) index, (short) ((float) width * ff));
        }


    }





    // Rebuilds the innerrow count map for this sheet and hands each cell element to InitSheetCell
    // with it and the workbook-wide style map.
    public static void InitSheetCells(HSSFWorkbook book, HSSFSheet sheet, Element sheetE, HashMap propertyMap) {
        HashMap multiRowMap = new HashMap();
        Element[] innerrowsE = sheetE.getElements("innerrow");
        for (int ri = 0;ri < innerrowsE.length; ri++) {
            Element rowE = innerrowsE[ri];
            int index = rowE.getAttributeValue("index", 0);
            int count = rowE.getAttributeValue("count", 1);
            multiRowMap.put(new Integer(index), new Integer(count));
        }


        Element[] cellsE = sheetE.getElements("cell");


        for (int ci = 0; ci < cellsE.length; ci++) {

            Element cellE = cellsE[ci];
            InitSheetCell(book, sheet,  cellE, multiRowMap, propertyMap);
        }
    }



    // Sums the Excel rows used by logical rows 0 to row − 1; a row absent from the map counts as
    // 1. With {1→3}, row 3 gives 1 + 3 + 1 = 5, and row 0 always gives 0.
    static int toExcelRowNo(HashMap multiRowMap, int row) {
        int ret = 0;
        for (int i = 0;i < row; i++) {
            if (multiRowMap.containsKey(new Integer(i))) {
                ret += ((Integer) multiRowMap.get(new Integer(i))).intValue();
            } else {
                ret++;
            }
        }

        return ret;
    }



    // Decodes one cell element and writes it through initCell. Plain cells decode their Base64
    // text and use sub-row 0. Multiline cells write rowcount consecutive Excel rows, one per
    // sub-row index. Any exception from the plain path or from initCell is absorbed by the outer
    // catch, and that cell is left as far as it got.
    public static void InitSheetCell(HSSFWorkbook book, HSSFSheet sheet, Element cellE, HashMap multiRowMap, HashMap propertyMap) {
        try {
            int row = cellE.getAttributeValue("row", 0);;
            int col = cellE.getAttributeValue("col", 0);
            Vector attrs = cellE.getAttributes();
            boolean multiLine = cellE.getAttributeValue("multiline", false);
            int multiRowCount = cellE.getAttributeValue("rowcount", 1);
            String cellValue = cellE.getAttributeValue("value", "");
            String cellText = cellE.getAttributeValue("text", "");
            
            
            
            if(!multiLine){
				cellText =Base64Coder.decode(cellText);
                initCell(book, sheet, cellE, attrs, cellValue, cellText, row, col, multiRowMap, 0, false, propertyMap);

            }else {
                try {


                    // Multiline text is Base64 of a Java-serialized HashMap from Integer sub-row
                    // index to String; an index missing from the map gives that sub-row a null
                    // text.
                    byte[] b = Base64Coder.decode(cellText.toCharArray());
                    ByteArrayInputStream bai = new ByteArrayInputStream(b);
                    ObjectInputStream oi = new ObjectInputStream(bai);
                    HashMap map = (HashMap) oi.readObject();
                    oi.close();

                    for (int i = 0; i < multiRowCount; i++) {
                        cellText = (String) map.get(new Integer(i));
                        initCell(book, sheet, cellE, attrs, cellValue, cellText, row, col, multiRowMap, i, true, propertyMap);
                    }

                } catch (Exception e) {
                    FF.log(e);
                }
            }

        } catch (Exception e) { }
    }


    /**
     * Writes one cell from its XML description, applies the cell style (shared per "property" id)
     * and merges spanned or multi-row cells.
     */
    public static void initCell(HSSFWorkbook book, HSSFSheet sheet, Element cellE, Vector attrs, String cellValue, String cellText, int row, int col, HashMap multiRowMap, int subRowIndex, boolean isMultiRow, HashMap propertyMap) {

        // These bounds are set only when a rowspan attribute is present; otherwise merged stays
        // false and they are unused.
        int r1 = 0;
        int r2 = 0;
        int c1 = 0;
        int c2 = 0;
        boolean merged = false;


        String propertyGUID = cellE.getAttributeValue("property", "");

        HSSFFont f = null;
        HSSFCellStyle cs = null;
        boolean needCreateProperty = false;
        // Style cache keyed by the property attribute: only the first cell with an id creates a
        // font and style and applies style attributes. Later cells reuse the stored style, f stays
        // null and every style branch below is skipped. Cells without a property all share the
        // empty id.
        if (propertyMap.containsKey(propertyGUID)) {
            cs = (HSSFCellStyle) propertyMap.get(propertyGUID);
            needCreateProperty = false;
        } else {
            needCreateProperty = true;
            f = book.createFont();
            cs = book.createCellStyle();
            propertyMap.put(propertyGUID, cs);
        }



        // A sub-row is offset from its logical row's first Excel row: with {1→3}, logical row 2
        // sub-row 1 gives 4 + 1 = 5.
        int excelRow = toExcelRowNo(multiRowMap, row) + subRowIndex;


        HSSFRow Hrow = sheet.getRow(excelRow);

        if (Hrow == null) Hrow = sheet.createRow(excelRow);

        HSSFCell cell = Hrow.getCell(col);
        if (cell == null) cell = Hrow.createCell(col);

        
        // Defaults are applied before the attribute loop, so font attributes override them.
        if(needCreateProperty){
			f.setFontHeightInPoints((short) 9);
			f.setFontName("宋体");
		}
        
        

        cs.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
        
        
        
        // Plain text goes in first; the checkbox and richedit edit types below replace it with
        // text derived from the value attribute.
        cell.setCellValue(new HSSFRichTextString(cellText));





        for (int ai = 0; ai < attrs.size(); ai++) {
            Attribute attr = (Attribute) attrs.get(ai);


            String attrName = attr.getName().toLowerCase().trim();
            String attrValue = attr.getValue();



            if (attrName.equals("row") || attrName.equals("col")) {
                continue;
            }


            // colspan is read only here, so colspan without rowspan never merges. Row 2, col 1,
            // rowspan 2, colspan 3 gives rows 2 to 3 and columns 1 to 3.
            if (attrName.equals("rowspan")) {
                int mr = (ObjectTool.toInt(cellE.getAttributeValue("rowspan", "1")));
                int mc = (ObjectTool.toInt(cellE.getAttributeValue("colspan", "1")));
                merged = true;
                r1 = row;
                r2 = row + mr - 1;
                c1 = col;
                c2 = col + mc - 1;
            }

            if (attrName.equals("edittype")) {

                if (attrValue.equalsIgnoreCase("numeric")) {
                    boolean showComma = cellE.getAttributeValue("showcomma", true);
                    int decimalCount = cellE.getAttributeValue("decimalcount", 2);
                    String dot = "";
                    if (decimalCount > 0) {
                        dot = ".";
                        for (int m = 0; m < decimalCount; m++) {
                            dot += "0";
                        }
                    } else {
                        dot = "";
                    }
                }

                // A value equal to check-on-value shows "[√] " plus the tip text; anything else
                // shows an empty box before the tip.
                if (attrValue.equalsIgnoreCase("checkbox")) {
                    String CheckOnValue = cellE.getAttributeValue("check-on-value", "");
                    String CheckOffValue = cellE.getAttributeValue("check-off-value", "");
                    String CheckBoxTipText = cellE.getAttributeValue("checkbox-tip-text", "");
                    if(cellValue.equals(CheckOnValue))
                    	cell.setCellValue(new HSSFRichTextString("[√] "+CheckBoxTipText));
                    else
                    	cell.setCellValue(new HSSFRichTextString("[  ]"+CheckBoxTipText));
                }


                if (attrValue.equalsIgnoreCase("richedit")) {
					cell.setCellValue(new HSSFRichTextString(FF.HTML2Text(cellValue).toString()));
                }
            }




            if (needCreateProperty) {

                // Border widths 1, 2 and 3 map to thin, medium and thick; any other value,
                // including an unparsable one read as 0, leaves that side unset.
                if (attrName.equals("border-left-width")) {
                    int w = String2Int(attrValue.toString());
                    if (w == 1) cs.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                    if (w == 2) cs.setBorderLeft(HSSFCellStyle.BORDER_MEDIUM);
                    if (w == 3) cs.setBorderLeft(HSSFCellStyle.BORDER_THICK);
                }

                if (attrName.equals("border-right-width")) {
                    int w = String2Int(attrValue.toString());
                    if (w == 1) cs.setBorderRight(HSSFCellStyle.BORDER_THIN);
                    if (w == 2) cs.setBorderRight(HSSFCellStyle.BORDER_MEDIUM);
                    if (w == 3) cs.setBorderRight(HSSFCellStyle.BORDER_THICK);
                }

                if (attrName.equals("border-top-width")) {
                    int w = String2Int(attrValue.toString());
                    if (w == 1) cs.setBorderTop(HSSFCellStyle.BORDER_THIN);
                    if (w == 2) cs.setBorderTop(HSSFCellStyle.BORDER_MEDIUM);
                    if (w == 3) cs.setBorderTop(HSSFCellStyle.BORDER_THICK);
                }

                if (attrName.equals("border-bottom-width")) {
                    int w = String2Int(attrValue.toString());
                    if (w == 1) cs.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                    if (w == 2) cs.setBorderBottom(HSSFCellStyle.BORDER_MEDIUM);
                    if (w == 3) cs.setBorderBottom(HSSFCellStyle.BORDER_THICK);
                }
               


                // Horizontal codes are 0 left, 1 right, 2 center; other codes keep the style's
                // current alignment.
                if (attrName.equals("align-h")) {
                    switch (String2Int(attrValue)) {
                        case 0:
                            cs.setAlignment(HSSFCellStyle.ALIGN_LEFT);
                            break;
                        case 1:
                            cs.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
                            break;
                        case 2:
                            cs.setAlignment(HSSFCellStyle.ALIGN_CENTER);
                            break;
                    }
                }

                if (attrName.equals("align-v")) {
                    switch (String2Int(attrValue)) {
                        case 0:
                            cs.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
                            break;
                        case 1:
                            cs.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);
                            break;
                        case 2:
                            cs.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
                            break;
                    }

                }






                if (attrName.equals("font-name")) {
                    f.setFontName(attrValue);
                }

                // The size is divided by 4 before multiplying by 3 in integer arithmetic: "12" and
                // "14" both give 9 pt, "16" gives 12.
                if (attrName.equals("font-size")) {
                    f.setFontHeightInPoints((short)(String2Int(attrValue)/4*3));
                }

                if (attrName.equals("font-bold")) {
                    f.setBoldweight(String2Bool(attrValue) ? HSSFFont.BOLDWEIGHT_BOLD : (short) 0);
                }

                if (attrName.equals("font-italic")) {
                    f.setItalic(String2Bool(attrValue));
                }

                if (attrName.equals("font-underline")) {
                    // A true underline uses the single accounting style, not plain single.
                    f.setUnderline(String2Bool(attrValue) ? HSSFFont.U_SINGLE_ACCOUNTING : HSSFFont.U_NONE);
                }


                if (attrName.equals("word-wrap")) {
                    cs.setWrapText(String2Bool(attrValue));
                }


                // White is the only color mapped; other colors keep the default font color, and an
                // unparsable value decodes to black, which also leaves it unchanged.
                if (attrName.equals("font-color")) {
                    Color textcolor = Hex2Color(attrValue.toString());
                    if (textcolor.equals(Color.WHITE)) {
                        f.setColor(HSSFColor.WHITE.index);
                    }
                }
            }

        }








        // The font is attached only to a newly created style; reused styles keep the font they got
        // the first time.
        if (needCreateProperty) {
            cs.setFont(f);
        }
        cell.setCellStyle(cs);

        if (merged) {

            int rr1 = 0;
            int rr2 = 0;

            // For the first sub-row the span counts Excel rows from the cell's start: logical row
            // 3 at Excel row 5 with rowspan 2 merges rows 5 to 6. Later sub-rows merge only across
            // columns on their own row.
            if (subRowIndex == 0) {
                rr1 = toExcelRowNo(multiRowMap, r1);
                rr2 = rr1 + (r2 - r1);
            } else {
                rr1 = excelRow;
                rr2 = excelRow;
            }



            // Every cell in the region gets the same style so borders and alignment cover the
            // whole merged area.
            for (int rr = rr1; rr <= rr2; rr++) {
                for (int cc = (short) c1; cc <= (short) c2; cc++) {
                    HSSFRow hr = sheet.getRow(rr);
                    if (hr == null) hr = sheet.createRow(rr);


                    HSSFCell hc = hr.getCell(cc);
                    if (hc == null) hc = hr.createCell(cc);

                    hc.setCellType(HSSFCell.CELL_TYPE_STRING);                   
                    hc.setCellStyle(cs);				
                }
            }


            sheet.addMergedRegion(new CellRangeAddress(
            		(short) rr1, //first row (0-based)
                          (short) rr2, //last row  (0-based)
                          (short) c1, //first column (0-based)
                          (short) c2 //last column  (0-based)
                          ));

                    return;
        } else {
            // A single-line cell whose logical row covers several Excel rows is merged down the
            // column over that group.
            if(isMultiRow == false){
                // When the row has no innerrow entry, unboxing null throws a NullPointerException;
                // the cell is already written and styled, and InitSheetCell's outer catch absorbs
                // it.
                int dbrc = (Integer)multiRowMap.get(new Integer(row));
                // With a count of 3 at Excel row 5, rows 5 to 7 in this column become one region.
                if(dbrc>1){
                    int rr1 = excelRow;;
                    int rr2 = rr1+dbrc-1;


                    for (int rr = rr1; rr <= rr2; rr++) {

                        HSSFRow hr = sheet.getRow(rr);
                        if (hr == null) hr = sheet.createRow(rr);


                        HSSFCell hc = hr.getCell((short) col);
                        if (hc == null) hc = hr.createCell((short) col);
                        
                        hc.setCellStyle(cs);
                        hc.setCellType(HSSFCell.CELL_TYPE_STRING);

                    }



                    sheet.addMergedRegion(new CellRangeAddress(
            		(short) rr1, //first row (0-based)
                          (short) rr2, //last row  (0-based)
                          (short) col, //first column (0-based)
                          (short) col //last column  (0-based)
                          ));


                    return;
                }
            }
        }
    }



    // Parses a decimal int; null, empty, fractional or otherwise unparsable text returns 0, which
    // callers treat as no setting or a default.
    public static int String2Int(String s) {
        try {
            return new Integer(s).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    // True only for "true" in any letter case; everything else, null included, is false.
    public static boolean String2Bool(String b) {
        try {
            return ((Boolean) Boolean.valueOf(b)).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }


    // Color.decode accepts forms such as "#FFFFFF" or "0xFFFFFF"; anything it rejects becomes
    // black.
    public static Color Hex2Color(String c) {
        try {
            Color color = Color.decode(c);
            return color;
        } catch (Exception e) {
            return Color.BLACK;
        }
    }
    
    // Reads values from uploaded workbook bytes into CoordinateConfigForImportExcelData objects
    // grouped by sheet name in map, storing each result in the config's value field in place.
    // Numeric cells yield a Date when date-formatted and a Double otherwise; other types yield
    // their text. A cell that can't be read stores the exception message instead. Success turns
    // false only when a whole-workbook step fails.
    public static RPCParameter readDataFromExcel(HashMap map,byte[] b) 
    {
        
    	RPCParameter ret = new RPCParameter();
    	ret.Success = true;
    	try
    	{
    		  String guid = DataStoreFactory.newGUID();
	          // The bytes are written to a GUID-named .xls under the user's home directory, and
	          // the workbook is opened from that file.
	          String tmpFile = System.getProperty("user.home")+File.separator+guid+".xls";
	          FileOutputStream fw = new FileOutputStream(new File(tmpFile));
	          fw.write(b);
	          fw.close();
	
	          HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(tmpFile));
	          
	          Iterator it = map.keySet().iterator();
	          while(it.hasNext())
	          {
	        	  String sheetName = (String)it.next();
	        	  // An unknown sheet name gives a null sheet, and the next access throws. The
	        	  // outer catch then marks the result failed, while configs read before it keep
	        	  // their values.
	        	  HSSFSheet sheet = workbook.getSheet(sheetName);
	        	  ArrayList configs = (ArrayList)map.get(sheetName);
	        	  for(int i=0;i<configs.size();i++)
	        	  {
	        		  
	        		  CoordinateConfigForImportExcelData   cfg = (CoordinateConfigForImportExcelData )configs.get(i);
	        		  
	        		  // A missing row or cell leaves that config's value untouched.
	        		  HSSFRow row = sheet.getRow(cfg.excelRow);
	        		  if(row != null)
	        		  {
	        			  HSSFCell cell = row.getCell((short)cfg.col);
	        			  if(cell != null)
	        			  {
	        				  int ct = cell.getCellType();
	        				  try
	        				  {
	        					  switch(ct)
	        					  {
	        					  case HSSFCell.CELL_TYPE_NUMERIC:
	        						  {
	        							  if(HSSFDateUtil.isCellDateFormatted(cell))
	        							  {
	        								  Date date = cell.getDateCellValue();
	        								  cfg.value = date;
	        							  }
	        							  else
	        							  {
	        								  cfg.value = new Double(cell.getNumericCellValue());
	        							  }
	        							  break;
	        						  }
	        					  default:cfg.value = cell.getRichStringCellValue().getString();break;
	        					  }
	        				  }
	        				  catch (Exception e) 
	        				  {
	        					  cfg.value = e.getMessage();
			        		  }
	        			  }
	        		  }
	        	  }
	          }
	          
    	}
    	catch(Exception e)
    	{
    		ret.Success = false;
    		ret.ErrorText = e.getMessage();
    	}
        // The map is returned on success and failure alike, so callers should check Success before
        // trusting the values.
        ret.put("map", map);
        return ret;
    }

}
