/*
 * Turns a worksheet layout, sent as compressed XML in a request parameter, into an Excel workbook
 * returned as a download, and reads values back out of an uploaded workbook. doPost unzips and
 * parses the XML and names the file from the oa_mywork subject. InitUI creates the sheets, sets
 * row heights and column widths, then fills cells through InitSheetCells, InitSheetCell and
 * initCell. A property-keyed map of cell styles is shared across all sheets of one export, and
 * toExcelRowNo maps form rows to Excel rows when a form row spans several Excel rows.
 */
package dalnerio.flow.jsprpc;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base64Coder;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.kxml.Attribute;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.CoordinateConfigForImportExcelData;
import dalnerio.flow.applet.StringZIP;
import dalnerio.util.FF;

public class WorkToHTML extends HttpServlet {

	/**
	 * GET requests are handled exactly like POST.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		this.doPost(req, res);

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		User.getUserFromRequest(req);

		// With no toexcel_id parameter the id defaults to "0", which is also what the filename
		// falls back to.
		String id = FF.GetStringFromRequest(req, "toexcel_id", "0");

		String xmlSource = FF.GetStringFromRequest(req, "toexcel_xml", "");
		// The layout XML arrives packed and is passed through StringZIP.unzip before parsing; a
		// missing parameter starts as an empty string.
		xmlSource = StringZIP.unzip(xmlSource);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			con = dbf.getConnection();

			String mimeType = "application/vnd.ms-excel";

			// the id is put into the SQL unquoted, so only an integer is accepted
			String sqlId = (id != null && id.matches("-?\\d+")) ? id : "0";
			String filename = FF.GetStringFromSQL(con,
					"select subject from oa_mywork where id=" + sqlId);
			// The subject is cut to 16 characters before the extension, e.g. "Quarterly budget
			// review" becomes "Quarterly budget.xls".
			if (filename.length() > 16)
				filename = filename.substring(0, 16);
			filename += ".xls";
			// An empty subject leaves only ".xls", so the request id is used as the file name
			// instead.
			if (filename.equals(".xls")) {
				filename = id + ".xls";
			}

			// URL-encoding turns non-ASCII characters into %XX sequences and spaces into "+".
			filename = URLEncoder.encode(filename, "UTF-8");

			res.setHeader("Content-Disposition",
					"attachment; filename=\"" + filename + "\"");

			bos = new BufferedOutputStream(res.getOutputStream());
				
			HSSFWorkbook book = new HSSFWorkbook();
			// Any parse or layout failure is swallowed here, so the workbook is still written,
			// possibly with no sheets or only some cells filled.
			try {
			
			  KXML xml = KXML.newInstance(xmlSource);
			  InitUI(xml, book);
			  
			} catch (Exception e) {
			}
			book.write(bos);
			
			bos.flush();
			bos.close();

			bis = null;
			bos = null;

		} catch (Exception e) {
			dbf.ReleaseConnection(con);
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.flush();
					bos.close();
				}
			} catch (Exception ex) {
			}
			return;

		} catch(Throwable e) {
			dbf.ReleaseConnection(con);
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.flush();
					bos.close();
				}
			} catch (Exception ex) {
			}
			throw e;
		}

		// Normal path: the stream was already closed and nulled above, so only the connection
		// needs releasing here.
		dbf.ReleaseConnection(con);

		try {
			if (bis != null) {
				bis.close();
			}
			if (bos != null) {
				bos.flush();
				bos.close();
			}
		} catch (Exception ex) {
		}

	}
	
  /**
   * Parses the XML into a DOM and builds the workbook in three passes: it creates one sheet per
   * worksheet element, then names each sheet and sets its row heights and column widths, then
   * fills cells. Sheets are addressed by their "index" attribute, which must lie below the
   * worksheet count; an out-of-range index throws, and the catch ends the build with the remaining
   * sheets unfilled. One style map is passed to every sheet, so a property GUID reused on another
   * sheet gets the same HSSFCellStyle.
   */
  public static void InitUI(KXML xml, HSSFWorkbook book) {
	  
	  try {
	    org.kxml.kdom.Document document = new org.kxml.kdom.Document();
	    document.parse(xml);
	    org.kxml.kdom.Element UIConfig = document.getRootElement();
	    HashMap propertyMap = new HashMap();
	    org.kxml.kdom.Element[] sheetsE = UIConfig.getElements("worksheet");
	    int sheetCount = sheetsE.length;
	    // With no worksheet elements the workbook stays empty.
	    if (sheetCount==0) return;
	    for (int i=0;i<sheetCount;i++) {
	    	book.createSheet();
	    }
	    for (int si=0;si<sheetsE.length;si++) {
	    	org.kxml.kdom.Element sheetE = sheetsE[si];
	    	int index = sheetE.getAttributeValue("index",0);
	    	HSSFSheet sheet = book.getSheetAt(index);
	    	book.setSheetName(index,sheetE.getAttributeValue("name",""));
	    	sheet.setDisplayGridlines(false);
	    	InitRowHeight(sheet,sheetE);
	    	InitColumnWidth(sheet,sheetE);
	    }
	    // Cells are filled only after every sheet has its rows created, so initCell finds the rows
	    // that already carry their heights.
	    for (int si=0;si<sheetsE.length;si++) {
	    	org.kxml.kdom.Element sheetE = sheetsE[si];
	    	int index = sheetE.getAttributeValue("index",0);
	    	HSSFSheet sheet = book.getSheetAt(index);
	    	InitSheetCells(book,sheet, sheetE, propertyMap);
	    }
	  } catch (Exception e) {
		
	  }
  }
  
  /**
   * Creates one Excel row per row element at its expanded position and sets its height in pixels.
   * Only the first Excel row of a form row is created here; the extra rows of a multi-row form row
   * are created later by initCell with the default height.
   */
  public static void InitRowHeight(HSSFSheet sheet, org.kxml.kdom.Element sheetE) {
	HashMap multiRowMap  = new HashMap();
	org.kxml.kdom.Element[] innerrowsE = sheetE.getElements("innerrow");
	for (int ri=0;ri<innerrowsE.length;ri++) {
		org.kxml.kdom.Element rowE = innerrowsE[ri];
		int index = rowE.getAttributeValue("index",0);
		int count = rowE.getAttributeValue("count",1);
		multiRowMap.put(new Integer(index),new Integer(count));
	}
	org.kxml.kdom.Element[] rowsE = sheetE.getElements("row");
    for (int ri=0;ri<rowsE.length;ri++) {
    	org.kxml.kdom.Element rowE = rowsE[ri];
    	int index = rowE.getAttributeValue("index",0);
    	int height = rowE.getAttributeValue("height",21);
    	int dbheight = rowE.getAttributeValue("dbrowheight",21);
    	int dbrowcount = rowE.getAttributeValue("dbrowcount",1);
    	HSSFRow row = sheet.createRow(toExcelRowNo(multiRowMap,index));
    	// When a form row holds several database rows, the per-row height replaces the whole-row
    	// height; the default 21 px becomes 21*15 = 315 twentieths, 15.75 pt.
    	if (dbrowcount>1) {
    		height = dbheight;
    	}
    	// height is given in pixels, Excel uses 1/20 point
    	row.setHeight((short)(height*15));    		
    }
  }
  
  /**
   * Columns 0 to 19 first get a default 72 px width, and column elements then override individual
   * columns by index.
   */
  public static void InitColumnWidth( HSSFSheet sheet,org.kxml.kdom.Element sheetE) {
  	org.kxml.kdom.Element[] colsE = sheetE.getElements("column");
  	// factor from pixel width to Excel column width units
  	float ff = 36.889F;
  	// 72 * 36.889 = 2656.008, which the cast truncates to 2656 width units.
  	for (short i=0;i<20;i++) {
  		sheet.setColumnWidth(i,(short)(72*ff));
  	}
  	for (int ci=0; ci<colsE.length;ci++) {
  		org.kxml.kdom.Element colE = colsE[ci];
    	int index = colE.getAttributeValue("index",0);
    	int width = colE.getAttributeValue("width",72);
    	sheet.setColumnWidth((short)index,(short)(width*ff));    		
  	}
  }
  
  
  /**
   * Rebuilds the same innerrow map as InitRowHeight, index to Excel row count with count
   * defaulting to 1, and passes it with the shared style map to InitSheetCell for each cell
   * element in document order.
   */
  public static void InitSheetCells(HSSFWorkbook book, HSSFSheet sheet,org.kxml.kdom.Element sheetE, HashMap propertyMap) {
  	 HashMap multiRowMap  = new HashMap();
  	 org.kxml.kdom.Element[] innerrowsE = sheetE.getElements("innerrow");
  	 for (int ri=0;ri<innerrowsE.length;ri++) {
  		org.kxml.kdom.Element rowE = innerrowsE[ri];
 		int index = rowE.getAttributeValue("index",0);
		int count = rowE.getAttributeValue("count",1);
		multiRowMap.put(new Integer(index),new Integer(count));
  	 }
  	 org.kxml.kdom.Element[] cellsE = sheetE.getElements("cell");
  	 for (int ci=0;ci<cellsE.length;ci++) {
  		 org.kxml.kdom.Element cellE = cellsE[ci];
  		 InitSheetCell(book,sheet,cellE,multiRowMap,propertyMap);
  	 }
  	 
  }
  
  // maps a form row to its Excel row; rows listed in multiRowMap take up "count" Excel rows
  static int toExcelRowNo(HashMap multiRowMap, int row) {
	  // Sums, for each form row before the target, its entry in multiRowMap or 1; e.g. with {1:3},
	  // row 3 maps to 1 + 3 + 1 = 5 and row 0 always maps to 0.
	  int ret = 0;
	  for (int i=0;i<row;i++) {
		  if (multiRowMap.containsKey(new Integer(i))) {
			  ret = ret + ((Integer)multiRowMap.get(new Integer(i))).intValue();
		  } else {
			  ret = ret + 1;
		  }
	  }
	  return ret;
  }
  
  /**
   * Reads the cell's position and text and forwards it to initCell, once for a single-line cell or
   * once per sub-row for a multiline cell. Any exception in a single-line cell is dropped
   * silently, while errors while decoding a multiline cell are logged.
   */
  public static void InitSheetCell(HSSFWorkbook book,HSSFSheet sheet,org.kxml.kdom.Element cellE,HashMap multiRowMap,HashMap propertyMap) {
	  try {
		   int row = cellE.getAttributeValue("row",0);
		   int col = cellE.getAttributeValue("col",0);
		   Vector attrs = cellE.getAttributes();
		   boolean multiLine = cellE.getAttributeValue("multiline",false);
		   int multiRowCount = cellE.getAttributeValue("rowcount",1);
		   String cellValue = cellE.getAttributeValue("value","");
		   String cellText = cellE.getAttributeValue("text","");  
		   if (!multiLine) {
			   // The text attribute is Base64 and is decoded before it is written.
			   cellText = Base64Coder.decode(cellText);
		       initCell(book, sheet, cellE, attrs, cellValue, cellText, row, col, multiRowMap,0, false,propertyMap);
		   } else {
			        	try {
			        		  byte[] b = Base64Coder.decode(cellText.toCharArray());
		                      ByteArrayInputStream bai = new ByteArrayInputStream(b);
		                      // The decoded bytes hold a serialized HashMap; resolving any class
		                      // other than HashMap, Integer, Number or String throws
		                      // InvalidClassException, which the catch below logs.
		                      ObjectInputStream oi = new ObjectInputStream(bai) {
		                    	  protected Class resolveClass(ObjectStreamClass desc)
		                    			  throws IOException, ClassNotFoundException {
		                    		  String name = desc.getName();
		                    		  if (!name.equals("java.util.HashMap")
		                    				  && !name.equals("java.lang.Integer")
		                    				  && !name.equals("java.lang.Number")
		                    				  && !name.equals("java.lang.String")) {
		                    			  throw new InvalidClassException(name, "unexpected class in cell text");
		                    		  }
		                    		  return super.resolveClass(desc);
		                    	  }
		                      };
		                      HashMap map = (HashMap) oi.readObject();
		                      oi.close();
		                      // Sub-row i takes the map value under Integer i, so a missing key
		                      // gives a null text for that sub-row.
		                      for (int i=0;i<multiRowCount;i++) {
		                    	  cellText = (String)map.get(new Integer(i));
		                    	  initCell(book, sheet, cellE, attrs, cellValue, cellText, row, col, multiRowMap, i, true,propertyMap);
		                      }
			        	} catch (Exception e) {
			        		FF.log(e);
			        	}
		   }
	  } catch (Exception e) {
		  
	  }   
  }
  
  /**
   * Writes one cell's text and style at the expanded Excel row plus subRowIndex, then applies the
   * cell's attributes. Style attributes are applied only when this property GUID is seen for the
   * first time, so later cells with the same GUID share the first cell's borders, font and
   * alignment. Ends by merging either the rowspan/colspan area or, for a single-line cell, the
   * Excel rows its form row expands into.
   */
  public static void initCell(HSSFWorkbook book, HSSFSheet sheet,org.kxml.kdom.Element cellE,
		  Vector attrs, String cellValue, String cellText, int row, int col, HashMap multiRowMap, int subRowIndex, boolean isMultiRow, HashMap propertyMap) {
   	   int r1 = 0;
   	   int r2 = 0;
   	   int c1 = 0;
   	   int c2 = 0;
   	   boolean merged = false;  
   	   String propertyGUID = cellE.getAttributeValue("property","");
       HSSFFont f = null;
	   HSSFCellStyle cs = null;
	   boolean needCreateProperty = false;
	   // Styles are cached by the property attribute; cells without one all share the style stored
	   // under the empty string.
	   if (propertyMap.containsKey(propertyGUID)) {
	     cs = (HSSFCellStyle) propertyMap.get(propertyGUID);
	   } else {
		 needCreateProperty = true;
		 f = book.createFont();
	     cs = book.createCellStyle();
	     propertyMap.put(propertyGUID,cs);
	   }
	   // e.g. form row 3 with {1:3} and sub-row 2 lands on Excel row 5 + 2 = 7.
	   int excelRow = toExcelRowNo(multiRowMap,row)+subRowIndex;
       HSSFRow Hrow = sheet.getRow(excelRow);
       if (Hrow == null) Hrow = sheet.createRow(excelRow); 
	   HSSFCell cell = Hrow.getCell((short)col); 
	   if (cell == null) cell = Hrow.createCell((short)col);
	   if (needCreateProperty) {
	       f.setFontHeightInPoints((short) 9);
	       f.setFontName("\u5b8b\u4f53");
	   }
           // Vertical centring is applied on every call, including to a cached style; align-v
           // below can change it only while the style is new.
           cs.setVerticalAlignment(
        		   		   HSSFCellStyle.VERTICAL_CENTER);
        	
           // The plain text is written first; the edittype attribute below may replace it for
           // checkbox and rich-edit cells.
           cell.setCellType(HSSFCell.CELL_TYPE_STRING);
           cell.setCellValue(new HSSFRichTextString(cellText));
	        for (int ai=0; ai<attrs.size();ai++) {
	        	Attribute attr = (Attribute)attrs.get(ai);
	        	String attrName = attr.getName().toLowerCase().trim();
	        	String attrValue = attr.getValue();
	        	if ((attrName.equals("row")) || (attrName.equals("col"))) continue;
	  	        // The span is read once the rowspan attribute is met, and colspan is read with it,
	  	        // so colspan alone never merges; both default to 1.
	  	        if (attrName.equals("rowspan")) {
	  	        	int mr = ObjectTool.toInt(cellE.getAttributeValue("rowspan","1"));
	  	        	int mc = ObjectTool.toInt(cellE.getAttributeValue("colspan","1"));
	  	        	merged = true;
			        r1 = row;
		            r2 = row + mr - 1;
		            c1 = col;
		            c2 = col + mc - 1;
	  	        }
	  	        if (attrName.equals("edittype")) {
	  	        	if (attrValue.equalsIgnoreCase("numeric")) {
	  	        		boolean ShowComma = cellE.getAttributeValue("showcomma",true);
	  	        		int decimalCount = cellE.getAttributeValue("decimalcount",2);
	  	        		String dot = "";
	  	        		if (decimalCount > 0) {
	  	        			dot = ".";
	  	        			for (int m=0;m<decimalCount;m++) dot = dot + "0";
	  	        		} else {
	  	        			dot = "";  
	  	        		}
	  	        	}
	  	        	// A checkbox shows the checked marker with its tip text when the cell value
	  	        	// equals check-on-value, otherwise an empty bracket.
	  	        	if (attrValue.equalsIgnoreCase("checkbox")) {
	  	        		String CheckOnValue = cellE.getAttributeValue("check-on-value","");
	  	        		String CheckOffValue = cellE.getAttributeValue("check-off-value","");
	  	        		String CheckBoxTipText = cellE.getAttributeValue("checkbox-tip-text","");
	  	        		if (cellValue.equals(CheckOnValue)) {
	  	        			cell.setCellValue(new HSSFRichTextString("[\u221a] " + CheckBoxTipText));
	  	        		} else {
	  	        			cell.setCellValue(new HSSFRichTextString("[  ]" + CheckBoxTipText));
	  	        		}
	  	        	}
	  	        	// Rich-edit values are stored as HTML and are written as the text FF.HTML2Text
	  	        	// produces.
	  	        	if (attrValue.equalsIgnoreCase("richedit")) {
	  	        		cell.setCellValue(new HSSFRichTextString(FF.HTML2Text(cellValue).toString()));
	  	        	}
	  	        	
	  	        }
	  	        if (needCreateProperty) {
		  	        // Border widths 1, 2 and 3 map to thin, medium and thick; any other value,
		  	        // including non-numeric ones read as 0, sets no border.
		  	        if (attrName.equals("border-left-width")) {
		        	   int w = String2Int(attrValue.toString());
		        	   if (w==1) cs.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		        	   if (w==2) cs.setBorderLeft(HSSFCellStyle.BORDER_MEDIUM);
		        	   if (w==3) cs.setBorderLeft(HSSFCellStyle.BORDER_THICK);
		        	}
		  	        if (attrName.equals("border-right-width")) {
		           	   int w = String2Int(attrValue.toString());
		           	   if (w==1) cs.setBorderRight(HSSFCellStyle.BORDER_THIN);
		           	   if (w==2) cs.setBorderRight(HSSFCellStyle.BORDER_MEDIUM);
		           	   if (w==3) cs.setBorderRight(HSSFCellStyle.BORDER_THICK);
		           	}
			  	    if (attrName.equals("border-top-width")) {
		            	   int w = String2Int(attrValue.toString());
		            	   if (w==1) cs.setBorderTop(HSSFCellStyle.BORDER_THIN);
		            	   if (w==2) cs.setBorderTop(HSSFCellStyle.BORDER_MEDIUM);
		            	   if (w==3) cs.setBorderTop(HSSFCellStyle.BORDER_THICK);
		            	}
			  	    if (attrName.equals("border-bottom-width")) {
		            	   int w = String2Int(attrValue.toString());
		            	   if (w==1) cs.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		            	   if (w==2) cs.setBorderBottom(HSSFCellStyle.BORDER_MEDIUM);
		            	   if (w==3) cs.setBorderBottom(HSSFCellStyle.BORDER_THICK);
		            	}
			  	    // Horizontal codes are 0 left, 1 right and 2 center; other values leave the
			  	    // style's alignment unchanged.
			  	    if (attrName.equals("align-h")) {
				         switch (String2Int(attrValue)) {
				           case 0:
				        		   cs.setAlignment(HSSFCellStyle.ALIGN_LEFT); break;
				           case 1:
				        		   cs.setAlignment(HSSFCellStyle.ALIGN_RIGHT); break;
				           case 2:
				        		   cs.setAlignment(HSSFCellStyle.ALIGN_CENTER); break;
				         }
				    }
			  	    if (attrName.equals("align-v")) {
		           switch (String2Int(attrValue)) {
		           case 0:
		        	   cs.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);break;
		           case 1:
		        	   cs.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);break;
		           case 2:
		        	   cs.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);break;
		           }
			  	    }
			        if (attrName.equals("font-name")) {
			        	f.setFontName(attrValue);
			        }
			        // Integer division happens first, so 12 gives 12/4*3 = 9 points and 13 to 15
			        // also give 9, while 16 gives 12.
			        if (attrName.equals("font-size")) {
			    	   // pixel size to points
			    	   f.setFontHeightInPoints((short)(String2Int(attrValue)/4*3));
			        }
			        if (attrName.equals("font-bold")) {
			        	f.setBoldweight(String2Bool(attrValue)?HSSFFont.BOLDWEIGHT_BOLD:(short) 0);
			        }
			        if (attrName.equals("font-italic")) {
			        	f.setItalic(String2Bool(attrValue));
			        }
			        if (attrName.equals("font-underline")) {
		  	        	f.setUnderline(String2Bool(attrValue)?HSSFFont.U_SINGLE_ACCOUNTING:HSSFFont.U_NONE);
		  	        }
			        if (attrName.equals("word-wrap")) {
			        	cs.setWrapText(String2Bool(attrValue));
			        }
			        // Only pure white changes the font, to palette index 9; other colours, and
			        // unparsable values that Hex2Color turns into black, keep the font's default
			        // colour.
			        if (attrName.equals("font-color")) {
			        	Color textcolor = Hex2Color(attrValue.toString());
		           	    if (textcolor.equals(Color.WHITE)) f.setColor((short) 9);
		           }
	        }
	      }
        
	     // The font is attached only to a newly created style; a cached style keeps the font it
	     // already has.
	     if (needCreateProperty) cs.setFont(f);
         cell.setCellStyle(cs);        	        
   	   // Every cell in the merged area is created and given the style, so borders are drawn on the
   	   // whole region and not only its top-left cell.
   	   if (merged) {
   		    int rr1 = 0;
   		    int rr2 = 0;
 	        // For the first sub-row the span starts at the expanded row and covers r2 - r1 further
 	        // Excel rows; for later sub-rows of a multiline cell it stays on that one Excel row
 	        // and spans only the columns.
 	        if (subRowIndex==0) {
 	        	rr1 = toExcelRowNo(multiRowMap,r1);
 	        	rr2 = rr1 + (r2-r1);
 	        } else {
 	        	rr1 = excelRow;
 	        	rr2 = excelRow;
 	        }
   	        for (int rr=rr1;rr<=rr2;rr++)
   	 	        for (short cc=(short)c1;cc<=(short)c2;cc++) {
   	 	        	HSSFRow hr = sheet.getRow(rr);
   	 	        	if (hr==null) hr=sheet.createRow(rr);
   	 	          	HSSFCell hc = hr.getCell(cc);
   	 	          	if (hc==null) hc = hr.createCell(cc);
   	 	          	hc.setCellType(HSSFCell.CELL_TYPE_STRING);
   	 	          	hc.setCellStyle(cs);
   	 	        }	
   	   // Rows and columns are cast to short when the region is built.
   	   sheet.addMergedRegion(new CellRangeAddress((short) rr1,(short) rr2,(short) c1,(short) c2));
   	   } else
   		 if (!isMultiRow) {
    	   // A single-line cell in a form row that expands to several Excel rows is merged down
    	   // over all of them in its own column.
    	   int dbrc = ((Integer)multiRowMap.get(new Integer(row))).intValue();
    	   if (dbrc>1) {
    	       int rr1 = excelRow;
    	       int rr2 = rr1 + dbrc - 1;
    	       for (int rr=rr1;rr<=rr2;rr++) {
    	    	   HSSFRow hr = sheet.getRow(rr);
    	 	       if (hr==null) hr=sheet.createRow(rr);
    	    	   HSSFCell hc = hr.getCell((short)col);
    	    	   if (hc==null) hc = hr.createCell((short)col);
    	    	   hc.setCellStyle(cs);
    	    	   hc.setCellType(HSSFCell.CELL_TYPE_STRING);
    	       }
    	       sheet.addMergedRegion(new CellRangeAddress((short)rr1,(short)rr2,(short)col,(short)col));
    	   }
     	}
  }
  
/**
 * Parses a decimal integer and returns 0 for null, empty or non-numeric text.
 */
public static int String2Int(String s) {
   try {
	   return ((new Integer(s)).intValue());
   } catch (Exception e) {
	   return 0;
   }
}

/**
 * Returns true only for "true" in any letter case; any other text, including null, gives false.
 */
public static boolean String2Bool(String b) {
  try {
	  return (Boolean.valueOf(b)).booleanValue();
  } catch (Exception e) {
	  return false;
  }
}

 /**
  * Color.decode accepts forms such as "#RRGGBB" or "0xRRGGBB"; anything it rejects, including
  * null, becomes black.
  */
 public static Color Hex2Color(String c) {
  try {
	  Color color = (Color.decode(c));
	  return color;
  } catch (Exception e) {
	  return Color.BLACK;
  }
}

 /**
  * Fills in the values for an uploaded workbook: map goes from sheet name to a list of
  * CoordinateConfigForImportExcelData, and each entry's value is set from the cell at its excelRow
  * and col. Missing rows or cells leave the entry untouched, a failure while reading one cell
  * stores the exception message as its value, and any other failure, such as a sheet name the
  * workbook lacks, stops the import with Success false and the error text. The same map, filled so
  * far, is always returned under "map".
  */
 public static sollevex.RPCParameter readDataFromExcel(HashMap map,byte[] b) {
  sollevex.RPCParameter ret = new sollevex.RPCParameter();
  ret.Success = true;
  try {
  String guid = DataStoreFactory.newGUID();
  // The bytes are first written to a file in the user's home directory, named with a new GUID so
  // concurrent imports get different files, and the workbook is read back from that file.
  String tmpFile = System.getProperty("user.home") + File.separator + guid + ".xls";
  FileOutputStream fw = new FileOutputStream(new File(tmpFile));
  fw.write(b);
  fw.close();
  HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(tmpFile));
  java.util.Iterator it = map.keySet().iterator();
  while (it.hasNext()) {
	  String sheetName = (String)it.next();
	  HSSFSheet sheet = workbook.getSheet(sheetName);
	  java.util.ArrayList cfgs = (java.util.ArrayList) map.get(sheetName);
	  for (int i=0;i<cfgs.size();i++) {
		  CoordinateConfigForImportExcelData cfg = (CoordinateConfigForImportExcelData)cfgs.get(i);
		  HSSFRow row = sheet.getRow(cfg.excelRow); 
		  if (row==null) continue;
		  HSSFCell cell = row.getCell((short)cfg.col); 
		  if (cell==null) continue;
		  int ct =  cell.getCellType();
		  try {
		    switch(ct) {
		    // Cell type 0 is POI's numeric type; date-formatted numbers become a Date, others a
		    // Double.
		    case 0: {
		    	if (HSSFDateUtil.isCellDateFormatted(cell)) {
		    		java.util.Date date = cell.getDateCellValue();
		    		cfg.value = date;
		    	} else {
		    		cfg.value = new Double((cell.getNumericCellValue()));
		    	}
		    	break;
		    }
		    // Every other cell type is read as rich text; a type with no string value throws and
		    // falls to the per-cell catch.
		    default: {
		    	cfg.value = (cell.getRichStringCellValue().getString());
		    }
		    }
		  } catch (Exception e1) {
		     cfg.value = e1.getMessage();
		  }
	  }
  }
  } catch (Exception e) {
	  ret.Success = false;
	  ret.ErrorText = e.getMessage();
  }
  ret.put("map", map);
  return ret;
 }
  
}
