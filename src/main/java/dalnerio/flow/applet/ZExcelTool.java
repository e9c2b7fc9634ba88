/*
 * Builds and configures a spreadsheet WorkBook from XML definitions carried in an RPCParameter and
 * in KXML documents. Each concern comes from its own XML section: layout (worksheets, row heights,
 * column widths, cells), data sources, cell bindings, edit styles and embedded bricks. InitUI runs
 * first: it creates the book, calls InitDB, then fills every sheet in two passes. InitBind,
 * InitEditStyle and InitBrick look sheets up by guid in that book, and InitEditStyle reads cell
 * binds, so binds should already be set when it runs. Edit styles are cached on the book under
 * names built from their settings and shared between cells, and REMOTE_RETRIEVE_LIMIT is the only
 * mutable static state. The Load* methods flatten sections of a separate security Document into
 * lists or maps of space-joined keys.
 */
package dalnerio.flow.applet;

import sollevex.RPC;
import sollevex.RPCParameter;

import excel.brick.Brick;
import excel.brick.Chart;
import excel.brick.Line;
import excel.brick.PageBar;
import excel.brick.RetrieveButton;
import excel.brick.RotatedText;
import excel.brick.Tree;
import excel.brick.VirtualButton;
import excel.core.Cell;
import excel.core.ColumnPropertyManage;
import excel.core.DBBindConfig;
import excel.core.DataSourceConfig;
import excel.core.Depend;
import excel.core.EditStyle;
import excel.core.Range;
import excel.core.RowPropertyManage;
import excel.core.WorkBook;
import excel.core.WorkSheet;
import excel.core.ZExcel;
import excel.jep.ASTVarNode;
import excel.jep.function.PostfixMathCommand;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import jun.db.core.DataStoreActionAdapter;
import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.Attribute;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import org.mozilla.javascript.Context;

/**
 * Holds only static members, so every method works on the WorkBook, WorkSheet, Element or Document
 * passed in rather than on instance state.
 */
public class ZExcelTool {

    /**
     * Rows fetched per remote retrieve; InitDB copies the current value into every data store it
     * registers, so changing it affects only data sources set up afterwards. A pagebar brick later
     * overwrites its own store's value with the bar's row count.
     */
    public static int REMOTE_RETRIEVE_LIMIT = 100000;        //远程检索时，1次检索的数据量
    
    /**
     * Attribute names looked up on an editstyle element by InitSheetEditStyle; the numeric,
     * datetime and ddlb branches read them through these constants, while the checkbox branch
     * reads the same strings as literals.
     */
    public static final String ShowComma = "show-comma";
    public static final String DecimalCount = "decimal-count";
    public static final String ZeroVisibleWhenEditable = "zerovisiblewheneditable";
    public static final String ZeroVisibleWhenUneditable = "zerovisiblewhenuneditable";
    public static final String DatetimeFormat = "datetime-format";
    public static final String DropDownListEditable = "ddlb-editable";
    public static final String DropDownListStyle = "ddlb-style";
    public static final String DropDownDataMap = "ddlb-data-map";
    public static final String CheckOnValue = "check-on-value";
    public static final String CheckOffValue = "check-off-value";
    public static final String CheckBoxTipText = "checkbox-tip-text";
    
    /**
     * Parses the UI XML and returns the built WorkBook, or null when the root holds no worksheet
     * element. p must carry the "db" bytes read by InitDB, funcMap maps formula names to
     * PostfixMathCommand objects, and designMode only decides, in InitColumnWidth, whether columns
     * keep width or switch to width2. Nothing here catches exceptions, so any parse or lookup
     * failure reaches the caller.
     */
    public static WorkBook InitUI(RPCParameter p,KXML xml, String HomeURL,HashMap funcMap,boolean designMode) throws Exception {
    	WorkBook book = null;
        
        // 初始化UI
        Document document = new Document();
        document.parse(xml);
        Element uiConfig = document.getRootElement();
        String theme = uiConfig.getAttributeValue("theme", "");
        boolean showTabOnBottom = uiConfig.getAttributeValue("showTabOnBottom", true);
        Element[] sheetsE = uiConfig.getElements("worksheet"); //获取所有工作簿
        int sheetCount = sheetsE.length;                        //获取工作簿个数
        if (sheetCount == 0) {
            return null;
        }
        // Parallel arrays indexed by element order: entry i holds rows, columns, guid and code of
        // the i-th worksheet element, and newWorkBook consumes them to create all sheets in one
        // call. Missing rowcount and columncount fall back to 100 and 10, a missing guid gets a
        // fresh value and a missing code stays null.
        int[] RC = new int[sheetCount];
        int[] CC = new int[sheetCount];
        String[] GUIDS = new String[sheetCount];
        String[] CodeS = new String[sheetCount];
        for (int si = 0; si < sheetsE.length; si++) {           //遍历所有工作簿，获取定义信息
            Element sheetE = sheetsE[si];                   //获取当前工作簿元素定义
            int index = si;
            int src = sheetE.getAttributeValue("rowcount", 100);    //获取当前工作簿行数
            int scc = sheetE.getAttributeValue("columncount", 10);  //获取当前工作簿列数
            String guid = sheetE.getAttributeValue("guid", (DataStoreFactory.newGUID()));
            String code = sheetE.getAttributeValue("code", null);
            if (index >= 0 && index < sheetCount) {
                RC[index] = src;                    //设置当前工作簿行数
                CC[index] = scc;                    //设置当前工作簿列数
                GUIDS[index] = guid;                //设置当前工作簿唯一ID
                CodeS[index] = code;                //设置当前工作簿Code
            }
        }

        //根据得到的工作簿数据创建WorkBook
        book = ZExcel.newWorkBook(sheetCount, uiConfig.getAttributeValue("gui", true), RC, CC, GUIDS, CodeS);
        book.setTheme(theme);                       //设置皮肤
        book.setUndoEnabled(false);                 //设置是否允许Undo Redo对象各种操作
        book.setShowTabOnBottom(showTabOnBottom);   //设置sheettab标签在底部显示
        // Functions are added to the book before either sheet pass sets any cell value; a null map
        // registers none.
        if (funcMap != null) {                      //将函数加载进解析引擎中
            Iterator it = funcMap.keySet().iterator();
            while (it.hasNext()) {
                String name = (String) (it.next());
                PostfixMathCommand func = (PostfixMathCommand) funcMap.get(name);
                book.addFunction(name, func);
            }
        }

        // Bricks are disabled book-wide and the book is marked as not yet initialized for the rest
        // of the load; InitUI itself never reverts either flag.
        book.setAllBrickDisabled(true);

        book.setInitOK(false);
        // Data sources are registered before any sheet is configured or any cell value is set.
        InitDB(book, p, HomeURL);

        // First pass over the sheets: sheet-level properties, sizes, aliases and focus ranges.
        // Each worksheet element needs a guid attribute, because a missing one draws a new random
        // guid here that no created sheet carries.
        for (int i = 0; i < sheetsE.length; i++) {                  // 初始化workSheet信息
            Element sheetE = sheetsE[i];                        //获取当前工作薄的配置信息
            String guid = sheetE.getAttributeValue("guid", (DataStoreFactory.newGUID()));
            WorkSheet sheet = book.getWorkSheetByGuid(guid);    //根据当前guid获取该工作薄的Sheet

            // Painting is switched off for the load; InitUI never switches it back on, while
            // reCreateWorkSheetUI does so in its finally block.
            sheet.setPaintPermit(false);                    //设置是否允许动态实时显示，第一次加载的时候不允许动态显示
            sheet.setName(sheetE.getAttributeValue("name", ""));

            boolean rv = sheetE.getAttributeValue("rowheadervisible", true);    //设置行标题是否显示
            // Headers are hidden by setting their size to 0; a true value leaves the library's
            // default size untouched.
            if (rv == false) {
                sheet.getRowPropertyManage().setRowHeadWidth(0);
            }

            boolean cv = sheetE.getAttributeValue("columnheadervisible", true); //设置列标题是否显示
            if (cv == false) {
                sheet.getColumnPropertyManage().setColumnHeadHeight(0);
            }

            // A custom grid colour is applied only while lines stay visible and gridlinecolor is
            // non-empty; when gridlinevisible is false the lines are hidden and any colour
            // attribute is ignored.
            boolean gv = sheetE.getAttributeValue("gridlinevisible", true);
            if (gv) {
                String cs = sheetE.getAttributeValue("gridlinecolor", "");
                if (!cs.equals("")) {
                    sheet.setGridLineColor(Tools.Hex2Color(cs));
                }
            } else {
                sheet.setGridLineVisible(gv);
            }

            String tag = sheetE.getAttributeValue("tag", null);
            if (tag != null) {
                sheet.setTag(tag);
            }

            // The freeze position defaults to row 0, column 0, which is passed to freezeCell like
            // any other value.
            int freezedRow = sheetE.getAttributeValue("freezedrow", 0);         //设置冻结行
            int freezedCol = sheetE.getAttributeValue("freezedcol", 0);
            sheet.freezeCell(freezedRow, freezedCol);                   //设置冻结列

            // Sheets default to design mode: only a mode attribute other than "design" (compared
            // case-insensitively) leaves them in use mode.
            sheet.setIsDesignMode(false);                               //设置sheet是设计模式还是使用模式
            if (sheetE.getAttributeValue("mode", "design").equalsIgnoreCase("design")) {
                sheet.setIsDesignMode(true);
            }

            InitRowHeight(sheet, sheetE);                               //初始化当前sheet的行高信息
            InitColumnWidth(sheet, sheetE,designMode);                            //初始化当前sheet的列宽信息

            InitSheetAliasCells(book, sheet, sheetE, HomeURL);          //设置单元格别名
            InitSheetFocusRange(book, sheet, sheetE, HomeURL);          //设置指定区域的交点定义
        }
        // Second pass fills cells only after every sheet has received its sizes, aliases and focus
        // ranges from the first pass.
        for (int si = 0; si < sheetsE.length; si++) {
            Element sheetE = sheetsE[si];
            String guid = sheetE.getAttributeValue("guid", (DataStoreFactory.newGUID()));
            WorkSheet sheet = book.getWorkSheetByGuid(guid);

            InitSheetCells(book, sheet, sheetE, HomeURL);               //初始化所有单元格信息
        }
        return book;
    }
    
    
    // 静态方法根据UI元素定义XML,修改原有工作簿sheet,使其成为以xml定义的sheet
    public static WorkSheet reCreateWorkSheetUI(WorkSheet sheet, KXML xml, String HomeURL) {
        // Replaces the given sheet with a newly created one that keeps its guid, rebuilt from the
        // worksheet element whose guid matches. The old sheet is deleted by name, the new one is
        // created and moved to the element's index, then headers, grid, tag, freeze, mode, sizes,
        // aliases and cells are applied; focus ranges and data sources are not touched. Guid and
        // name are captured first because the old sheet object is discarded.
        WorkBook book = sheet.getWorkBook();
        String workSheetGuid = sheet.getGUID();
        String workSheetName = sheet.getName();
        // Any exception is swallowed; if it occurs before newWorkSheet the original sheet object
        // is returned, and in every case painting is re-enabled in the finally block.
        try {
            Document document = new Document();
            document.parse(xml);
            Element uiConfig = document.getRootElement();
        
            Element[] sheetsE = uiConfig.getElements("worksheet");
            Element sheetE = null;
            for (int si=0;si<sheetsE.length;si++) {
                sheetE = sheetsE[si];
                String guid = sheetE.getAttributeValue("guid", (DataStoreFactory.newGUID()));
                if (guid.equals(workSheetGuid)) {
                    break;
                }
            }
            // index defaults to 0, so an element without it places the new sheet at index 0.
            int index = sheetE.getAttributeValue("index", 0);
            int src = sheetE.getAttributeValue("rowcount", 100);
            int scc = sheetE.getAttributeValue("columncount", 10);
            String name = sheetE.getAttributeValue("name", "");
            String code = sheetE.getAttributeValue("code", null);
            book.deleteWorkSheet(workSheetName);
            sheet = book.newWorkSheet(name, src, scc, workSheetGuid, code);
            book.setWorkSheetIndex(sheet,index);
            
	        boolean rv = sheetE.getAttributeValue("rowheadervisible", true);
	        if (rv == false) {
	            sheet.getRowPropertyManage().setRowHeadWidth(0);
	        }
	        
	        boolean cv = sheetE.getAttributeValue("columnheadervisible", true);
	        if (cv == false) {
	            sheet.getColumnPropertyManage().setColumnHeadHeight(0);
	        }
	        
	        boolean gv = sheetE.getAttributeValue("gridlinevisible", true);
	        if (gv) {
	            String cs = sheetE.getAttributeValue("gridlinecolor","");
	            if (!cs.equals("")) {
	                sheet.setGridLineColor(Tools.Hex2Color(cs));
	            }
	        } else {
	            sheet.setGridLineVisible(gv);
	        }
	        String tag = sheetE.getAttributeValue("tag", null);
	        if (tag!=null) {
                sheet.setTag(tag);
            }
	        
	        
	        int freezedRow = sheetE.getAttributeValue("freezedrow", 0);
	        int freezedCol = sheetE.getAttributeValue("freezedcol", 0);
	        sheet.freezeCell(freezedRow, freezedCol);
	        
	        sheet.setIsDesignMode(false);
            if (sheetE.getAttributeValue("mode", "design").equalsIgnoreCase("design")) {
                sheet.setIsDesignMode(true);
            }
	        InitRowHeight(sheet,sheetE);
	        // Passes designMode false, so every column listed in the XML takes its width2 value as
	        // its displayed width.
	        InitColumnWidth(sheet,sheetE,false);

            // Re-applies width2 to each column that has one; -1, which InitColumnWidth stores when
            // width2 is absent, marks a column without one and is skipped.
            int cn = sheet.getColumnCount();
            ColumnPropertyManage CPM = sheet.getColumnPropertyManage();
            for (int ci=0;ci<cn;ci++) {
                int w2 = CPM.getColumnWidth2(ci);
                if (w2!=-1) {
                    CPM.setColumnWidth2(ci, w2);
                }
            }

            InitSheetAliasCells(book,sheet,sheetE,HomeURL);
	        InitSheetCells(book,sheet,sheetE,HomeURL);
        } catch (java.lang.Exception e) {

        } finally {
            sheet.setPaintPermit(true);
        }
        return sheet;
    }

    // 初始化当前sheet的行高信息
    public static void InitRowHeight(WorkSheet sheet, Element sheetE) {
        // Each row element sets height (default 21), database row height and group row height
        // (both from dbrowheight, default 21), column scrolling (default on) and stretch height
        // (default 0). A row element without index updates row 0, and repeated indexes are applied
        // in document order, so the last element for a row is applied last.
        Element[] rowsE = sheetE.getElements("row");
        RowPropertyManage RPM = sheet.getRowPropertyManage();
        for (int ri = 0; ri < rowsE.length; ri++) {
            Element rowE = rowsE[ri];
            int index = rowE.getAttributeValue("index", 0);
            int height = rowE.getAttributeValue("height", 21);
            int dbheight = rowE.getAttributeValue("dbrowheight", 21);
            int stretch = rowE.getAttributeValue("stretchheight", 0);
            boolean columnscrollenabled = rowE.getAttributeValue("columnscrollenabled", true);
            RPM.setRowHeight(index, height);
            RPM.setDBRowHeight(index, dbheight);
            RPM.setGroupRowHeight(index, dbheight);
            RPM.setColumnScrollEnable(index, columnscrollenabled);
            RPM.setRowStretchHeight(index, stretch);
        }
    }

    // 初始化当前sheet的列宽信息
    public static void InitColumnWidth(WorkSheet sheet, Element sheetE,boolean designMode) {
        // Column elements default to index 0, width 72, width2 -1 and stretch 0. width is set
        // first and then, outside design mode, immediately replaced by width2, which is also
        // stored separately through setColumnWidth2.
        Element[] colsE = sheetE.getElements("column");
        ColumnPropertyManage CPM = sheet.getColumnPropertyManage();
        for (int ci = 0; ci < colsE.length; ci++) {
            Element colE = colsE[ci];
            int index = colE.getAttributeValue("index", 0);
            int width = colE.getAttributeValue("width", 72);
            int width2 = colE.getAttributeValue("width2", -1);
            int stretch = colE.getAttributeValue("stretchwidth", 0);
            CPM.setColumnWidth(index, width);
            CPM.setColumnStretchWidth(index, stretch);
            CPM.setColumnWidth2(index, width2);
            if (!designMode) {  //如果当前不是设计模式的话，那么列宽设置为width2
                CPM.setColumnWidth(index, width2);
            }
        }
    }

    // 初始化sheet中所有的单元格
    public static void InitSheetCells(WorkBook book, WorkSheet sheet, Element sheetE, String HomeURL) {
    	// Applies every cell element in document order, one InitSheetCell call each; two elements
    	// addressing the same cell are both applied, the later one last.
    	Element[] cellsE = sheetE.getElements("cell");
        
        for (int ci = 0; ci < cellsE.length; ci++) {
            Element cellE = cellsE[ci];
            InitSheetCell(book, sheet, cellE, HomeURL);
        }
    }
    //设置单元格名称
    public static void InitSheetAliasCells(WorkBook book, WorkSheet sheet, Element sheetE, String HomeURL) {
        // Only non-empty alias attributes are applied; positions outside the sheet, for which
        // Cells returns null, are skipped. InitUI runs this in its first pass, before any cell
        // value is set.
        Element[] cellsE = sheetE.getElements("cell");
        for (int ci = 0; ci < cellsE.length; ci++) {
            Element cellE = cellsE[ci];
            int row = cellE.getAttributeValue("row", 0);
            int col = cellE.getAttributeValue("col", 0);
            String alias = cellE.getAttributeValue("alias", "");
            if (alias.length() > 0) {
                Cell cell = sheet.Cells(row, col);
                if (cell != null) {
                    cell.setAlias(alias);
                }
            }

        }
    }
    //设定当前sheet的交点
    public static void InitSheetFocusRange(WorkBook book, WorkSheet sheet, Element sheetE, String HomeURL) {
        // Each focusrange element adds one range; missing coordinates default to 0, so an element
        // with no attributes adds the single-cell range from 0,0 to 0,0.
        Element[] cellsE = sheetE.getElements("focusrange");
        for (int ci = 0; ci < cellsE.length; ci++) {
            Element cellE = cellsE[ci];
            int startRow = cellE.getAttributeValue("startrow", 0);
            int startCol = cellE.getAttributeValue("startcol", 0);
            int endRow = cellE.getAttributeValue("endrow", 0);
            int endCol = cellE.getAttributeValue("endcol", 0);
            sheet.addFocusRange( startRow, startCol, endRow, endCol);
        }
    }

    // 初始化当前sheet的单元格信息
    public static void InitSheetCell(WorkBook book, WorkSheet sheet, Element cellE, String HomeURL) {
        // Copies one cell element's attributes onto the cell at row and col (default 0,0); a
        // position outside the sheet makes the whole element a no-op.
        int row = cellE.getAttributeValue("row", 0);        //获取当前单元格的行号
        int col = cellE.getAttributeValue("col", 0);
        Vector attrs = cellE.getAttributes();               //获取当前单元格元素的属性集合
        Cell cell = sheet.Cells(row,col);                //获取单元格
        if (cell==null) {
            return;
        }
        
        // customValueNameList names other attributes whose values become custom values. The large
        // split limit keeps empty pieces, which are then skipped: "a,,b" yields a, an empty piece
        // and b, so only a and b are read. A listed attribute that is missing is stored as an
        // empty string.
        String cvnl = cellE.getAttributeValue("customValueNameList", "");           //设置自定义名称的集合的key的单元格属性，多个单元格属性之间使用,分隔
        if (cvnl.length()>0) {
            String[] cks = cvnl.split(",", 9999);
            for (int i=0;i<cks.length;i++) {
                String key = cks[i];
                if (!key.equals("")) {
                    String value = cellE.getAttributeValue(key, "");
                    cell.setCustomValue(key, value);
                }
            }
        }

        // Attribute names are lowercased and trimmed before matching, so Font-Name and font-name
        // behave alike, and unmatched names are ignored. Each attribute has its own try block, so
        // a failing setter prints its stack trace and the loop moves on to the next attribute.
        for (int i = 0; i < attrs.size(); i++) {            //遍历当前单元格所有属性
            try {
                Attribute attr = (Attribute) attrs.get(i);  //获取当前属性
                String attrName = attr.getName().toLowerCase().trim(); //获取当前属性名称
                String attrValue = attr.getValue();         //获取当前属性值

                if ((!attrName.equals("row")) && (!attrName.equals("col"))) {//如果行列属性除外
                    if (attrName.equals("value")) {
                        cell.setValue(attrValue);
                    }
                    if (attrName.equals("tag")) {
                        cell.setTag(attrValue);
                    }
                    if (attrName.equals("tooltip")) {
                        cell.setToolTip(attrValue);
                    }
                    if (attrName.equals("formulaispriority")) {
                        // Numeric attributes go through Tools.String2Int; the other recognised
                        // attributes are passed on as text.
                        cell.setFormulaIsPriority(Tools.String2Int(attrValue));
                    }
                    if (attrName.equals("cellvaluetype")) {
                        cell.setCellValueType(Tools.String2Int(attrValue));
                    }
                    // Merging is triggered by the rowspan attribute only; colspan is read
                    // alongside it with default 1. Example: row 2, col 3, rowspan 2, colspan 3
                    // merges rows 2 to 3 and columns 3 to 5. A colspan attribute without rowspan
                    // merges nothing.
                    if (attrName.equals("rowspan")) {
                        int mr=ObjectTool.toInt(cellE.getAttributeValue("rowspan", "1"));         //设置单元格合并属性
                        int mc=ObjectTool.toInt(cellE.getAttributeValue("colspan", "1"));
                        sheet.Merge(row, col, (row + mr -1), (col + mc -1));//执行单元格合并
                    }
                    // Border, padding, background, font, alignment and display attributes are
                    // passed to setProperty under their lowercased XML name, so the cell's
                    // property key equals the attribute name.
                    if (attrName.equals("border-left-style")) {     //设置单元格左边框样式
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-left-width")) {     //设置单元格左边框宽度
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-left-color")) {     //设置单元格左边框颜色
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-right-color")) {                //设置单元格右边框颜色
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-right-style")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-right-width")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-top-color")) {                  //设置单元格上边框颜色
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-top-style")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-top-width")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-bottom-color")) {               //设置单元格底边框颜色
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-bottom-style")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("border-bottom-width")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("padding-bottom")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("padding-left")) {                      //设置单元格的内边距
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("padding-right")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("padding-top")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("background-mode")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("background-color")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("background-image")) {                  //设置单元格背景图片
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("background-position-x")) {             //设置单元格背景图片X轴位置
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("background-position-y")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("background-repeat-x")) {               //设置单元格背景图片X轴重复
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("background-repeat-y")) {
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("font-name")) {                         //设置单元格字体名称
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("font-size")) {                         //设置单元格字体大小
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("font-bold")) {                         //设置单元格字体是否加粗
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("font-italic")) {                       //设置单元格字体是否斜体
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("font-underline")) {                    //设置单元格字体是否下划线
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("word-wrap")) {            //设置单元格内容是否自动折行
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("font-color")) {                        //设置单元格字体颜色
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("align-h")) {                           //设置单元格水平对齐方式
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("align-v")) {                           //设置单元格垂直对齐方式
                        cell.setProperty(attrName, attrValue);
                    }
                    if (attrName.equals("display")) {                           //设置单元格显示方式
                        cell.setProperty(attrName, attrValue);
                    }
                    // Non-empty expression attributes are trimmed, registered on the sheet with
                    // the expression as both arguments, and stored on the cell; an empty value
                    // registers nothing and leaves the property unset.
                    if (attrName.equals("background-color-expression")) {       //设置单元格背景色受哪些单元格的值的影响
                        if (!attrValue.equals("")) {
                            attrValue = attrValue.trim();
                            sheet.addExpression(attrValue, attrValue);
                            cell.setProperty(attrName, attrValue);
                        }
                    }

                    // Handled exactly like the background colour expression, for the display
                    // property.
                    if (attrName.equals("display-expression")) {                //设置单元格显示方式受哪些影响
                        if (!attrValue.equals("")) {
                            attrValue = attrValue.trim();
                            sheet.addExpression(attrValue, attrValue);
                            cell.setProperty(attrName, attrValue);
                        }
                    }

                    // Handled exactly like the background colour expression, for the font colour
                    // property.
                    if (attrName.equals("font-color-expression")) {             //设置单元格字体颜色受哪些影响
                        if (!attrValue.equals("")) {
                            attrValue = attrValue.trim();

                            sheet.addExpression(attrValue, attrValue);
                            cell.setProperty(attrName, attrValue);
                        }
                    }
                }
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Each channel is written in hex, left-padded with "00" and cut to its last two characters.
     * Example: Color(10, 255, 0) gives "00a" then "0a", "00ff" then "ff", and "000" then "00", so
     * the result is "#0aff00". Alpha is ignored.
     */
    public static String Color2Hex(Color c) {
        String r = "00" + Integer.toString(c.getRed(), 16);
        r = r.substring(r.length() - 2, r.length());

        String g = "00" + Integer.toString(c.getGreen(), 16);
        g = g.substring(g.length() - 2, g.length());

        String b = "00" + Integer.toString(c.getBlue(), 16);
        b = b.substring(b.length() - 2, b.length());

        return "#" + r + g + b;
    }

    /**
     * Color.decode accepts decimal, 0x, # and leading-zero octal forms; anything it cannot parse,
     * including null, yields black instead of an exception.
     */
    public static Color Hex2Color(String c) {
        try {
            Color color = Color.decode(c);
            return color;
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    
    // 根据db配置初始化工作簿的数据源
    public static Element InitDB(WorkBook book, RPCParameter p, String homeURL) {
        // Removes the book's current data sources, then registers one per datasource element of
        // the "db" XML in p, using the DataStore_2 stored in p under the same name. Returns the
        // parsed root, or null when the db bytes are empty. Errors while parsing or registering
        // are swallowed: the sources registered so far stay, and the root is returned if parsing
        // got that far.
        Element dbConfig = null;
        DataSourceConfig[] dscs = book.getDataSources();
        for (int i = 0; i < book.getDataSourceCount(); i++) {
            book.removeDataSource(dscs[i].getName());
        }
        byte[] bs = (byte[])p.get("db");
        if (bs.length == 0) {
            return null;
        }
        KXML xml=KXML.newInstance(bs);
        try {
            Document document = new Document();
            document.parse(xml);
            dbConfig = document.getRootElement();
            Element[] dsc = dbConfig.getElements("datasource");
            for (int ei = 0; ei < dsc.length; ei++) {
                Element e = dsc[ei];
                String dsname = e.getAttributeValue("name", "");
                String comment = e.getAttributeValue("comment", "");
                String cons = e.getAttributeValue("connection", "default");
                // Kind 1 is chosen for a rowcount attribute of "single" (any case, and the
                // default); every other value gives kind 2.
                int dstype = e.getAttributeValue("rowcount", "single").equalsIgnoreCase("single") ? 1 : 2;
                // p must hold a DataStore_2 under each datasource name; the connection attribute,
                // default "default", becomes the source's pool name.
                DataStore_2 ds = (DataStore_2) p.get(dsname);
                book.AddDataSource(dsname, ds, dstype);
                book.getDataSource(dsname).setDBPoolName(cons);
                book.getDataSource(dsname).setComment(comment);
                ds.setRemoteFactoryURL(homeURL);
                // Every store takes the current REMOTE_RETRIEVE_LIMIT as its rows-per-retrieve.
                ds.setOnceRetrieveCount(REMOTE_RETRIEVE_LIMIT);
                // Only type="table" sources whose table child is updatable (updatable defaults to
                // true) get update settings: table name, primary key, updatable columns (default
                // "*") and the where-clause column, which defaults to the primary key. A key or
                // clause other than "id" is only printed.
                if (e.getAttributeValue("type", "").equals("table")) {
                    Element tableE=e.getElement("table");
                    if (tableE!=null && tableE.getAttributeValue("updatable", true)==true) {
                        String updatableTable = tableE.getAttributeValue("name", "");     //获取表体的可更新表
                        String updatableColumns = tableE.getAttributeValue("updatablecolumns", "*");//获取表体的列
                        String primaryKey = tableE.getAttributeValue("primarykey", "");   //获得表主键
                        if (!primaryKey.equals("id")) {
                            System.out.println("表"+updatableTable+"的主键是："+primaryKey);
                        }
                        String whereClause = tableE.getAttributeValue("whereclause", primaryKey);//获得区分的字段
                        if (!whereClause.equals("id")) {
                            System.out.println("表"+updatableTable+"的where子句是："+whereClause);
                        }
                        ds.setUpdateProperty(updatableTable, primaryKey, updatableColumns, whereClause);  //设置表更新内容
                        ds.setRemoteFactoryURL(homeURL);
                    }
                }
                
                // Non-blank where texts, trimmed, are kept in document order and stored on the
                // store under the tag "retrieveWhere"; a whereDefine with no usable text stores an
                // empty list, and without whereDefine no tag is set.
                Element whereE = e.getElement("whereDefine");
                if (whereE!=null) {
                    Element[] ws = whereE.getElements("where");
                    ArrayList list = new ArrayList();
                    for (int wi=0;wi<ws.length;wi++) {
                        String t = ws[wi].getText().trim();
                        if (!t.equals("")) {
                            list.add(t);
                            System.out.println(dsname+"动态检索条件："+t);
                        }
                    }
                    ds.setTag("retrieveWhere", list);
                }
            }
        } catch( java.lang.Exception e ) {
        }
        return dbConfig;
    }
    
    /**
     * Binds every sheet, since the empty guid means no sheet filter.
     */
    public static Element InitBind(WorkBook book,RPCParameter p, String HomeURL, AfterSetBind afterSetBind) {
        return InitBind(book,p, HomeURL, "", afterSetBind);
    }

    /**
     * Parses the "bind" XML from p and applies each worksheet's bind elements to the sheet with
     * that guid. A non-empty onlyWorkSheetGuid limits the work to that sheet; an empty one selects
     * all worksheet elements. Exceptions are swallowed, returning the root if parsing got that far
     * or null otherwise.
     */
    public static Element InitBind(WorkBook book,RPCParameter p, String HomeURL, String onlyWorkSheetGuid, AfterSetBind afterSetBind) {
        Element bindConfig =null;
        KXML xml=KXML.newInstance((byte[])p.get("bind"));
        try {
            Document document = new Document();
            document.parse(xml);
            bindConfig = document.getRootElement();
            Element[] sheetsE = bindConfig.getElements("worksheet");
            for (int si=0;si<sheetsE.length;si++) {
                Element sheetE = sheetsE[si];
                String guid = sheetE.getAttributeValue("guid", (DataStoreFactory.newGUID()));
                WorkSheet sheet = book.getWorkSheetByGuid(guid);
                if (onlyWorkSheetGuid.equals("") || (sheet != null && onlyWorkSheetGuid.equals(sheet.getGUID()))) {
                    InitSheetBinds(book,sheet,sheetE,HomeURL,afterSetBind);
                }
            }
        } catch (java.lang.Exception e) {

        }
        return bindConfig;
    }
    /**
     * One InitSheetBind call per bind element, in document order; each call has its own catch, so
     * one bad element does not stop the rest.
     */
    public static void InitSheetBinds(WorkBook book,WorkSheet sheet, Element sheetE, String HomeURL, AfterSetBind afterSetBind) {
        Element[] cellsE = sheetE.getElements("bind");
        for (int ci=0;ci<cellsE.length;ci++) {
            Element cellE = cellsE[ci];
            InitSheetBind(book, sheet, cellE, HomeURL, afterSetBind);
        }
    }
    //初始化单元格Bind定义
    public static void InitSheetBind(WorkBook book,WorkSheet sheet,Element bindE, String HomeURL, AfterSetBind afterSetBind) {
        // Only the dbcol attribute creates a bind: the cell is bound to that column of the
        // datasource attribute's source ("default" if missing) with type default 0, and
        // afterSetBind, when given, is handed the cell. Any failure, such as a position outside
        // the sheet, is swallowed.
        try {
            int row = bindE.getAttributeValue("row", 0);        //获取当前单元格的行号
            int col = bindE.getAttributeValue("col", 0);
            Vector attrs = bindE.getAttributes();               //获取当前单元格元素的属性集合
            Cell cell = sheet.Cells(row,col);               //获取单元格
            for (int i = 0; i < attrs.size(); i++) {            //遍历当前单元格所有属性
                Attribute attr = (Attribute) attrs.get(i);  //获取当前属性
                String attrName = attr.getName().toLowerCase().trim(); //获取当前属性名称
                String attrValue = attr.getValue();         //获取当前属性值
                if ((!attrName.equals("row")) && (!attrName.equals("col"))) {//如果行列属性除外
                    if (attrName.equals("dbcol")) {
                        String ds = bindE.getAttributeValue("datasource", "default");
                        int dt=bindE.getAttributeValue("type", 0);
                        cell.setBind(ds,attrValue,dt);
                        if (afterSetBind!=null) {
                            afterSetBind.afterSetBind(cell);
                        }
                    }
                }
            }
        } catch (java.lang.Exception e) {
        }
    }
    
    
    // 根据editstyle配置初始化单元格编辑样式
    public static Element InitEditStyle(WorkBook book,RPCParameter p, String HomeURL) {
        // Parses the "editstyle" XML from p and applies it to each worksheet's sheet found by
        // guid, with no sheet filter. Cell binds are read while applying, so bound cells become
        // editable through their data source only if InitBind has already run. Parse errors are
        // swallowed and the root, or null, is returned.
        Element bindConfig = null;
        KXML xml = KXML.newInstance( (byte[]) p.get("editstyle"));
        try {
            Document document = new Document();
            document.parse(xml);
            bindConfig = document.getRootElement();

            Element[] sheetsE = bindConfig.getElements("worksheet");
            for (int si=0;si<sheetsE.length;si++) {
                Element sheetE = sheetsE[si];
                String guid = sheetE.getAttributeValue("guid", (DataStoreFactory.newGUID()));
                WorkSheet sheet = book.getWorkSheetByGuid(guid);

                InitSheetEditStyles(book, sheet, sheetE, HomeURL);
            }
        } catch (java.lang.Exception e) {
        }
        return bindConfig;
    }
    public static void InitSheetEditStyles(WorkBook book,WorkSheet sheet,Element sheetE, String HomeURL) {
        // One InitSheetEditStyle call per editstyle element, in document order.
        Element[] cellsE = sheetE.getElements("editstyle");
        for (int ci=0;ci<cellsE.length;ci++) {
            Element cellE = cellsE[ci];
            InitSheetEditStyle(book, sheet, cellE, HomeURL);
        }
    }
    //初始化单元格编辑样式定义
    public static void InitSheetEditStyle(WorkBook book,WorkSheet sheet,Element bindE, String HomeURL) {
        // Every listed cell starts non-editable; only an editable attribute that ObjectTool.toBool
        // reads as true turns editing back on, and for a cell bound to a source of kind 1 the
        // two-argument setEditable is called first. Attributes are handled in XML order and
        // independently of each other; an exception abandons the element's remaining attributes
        // silently.
        try {
            int row = bindE.getAttributeValue("row", 0);        //获取当前单元格的行号
            int col = bindE.getAttributeValue("col", 0);
            Vector attrs = bindE.getAttributes();               //获取当前单元格元素的属性集合

            Cell cell = sheet.Cells(row,col);
            cell.setEditable(false);
            for (int i = 0; i < attrs.size(); i++) {
                Attribute attr = (Attribute) attrs.get(i);
                String attrName = attr.getName().toLowerCase().trim();
                String attrValue = attr.getValue();
                if ((!attrName.equals("row")) && (!attrName.equals("col"))) {//如果行列属性除外
                    if (attrName.equals("editable")) {
                        boolean b=ObjectTool.toBool(attrValue);
                        if (b==false) {
                            cell.setEditable(false);
                        } else {    //如果编辑则设填充数据源的列的可编辑状态
                            DBBindConfig dbc=cell.getBind();
                            if (dbc!=null) {
                                b=true;
                                if (b && (dbc.getDataSourceType()==1)) {
                                    cell.setEditable(b,true);
                                } 
                            }
                            cell.setEditable(b);
                        }
                    }
                    // edittype selects or creates a style and caches it on the book under a name
                    // built from its settings, so later cells with the same name reuse the same
                    // EditStyle object. "normal" removes the cell's style; an unknown value
                    // changes nothing.
                    if (attrName.equals("edittype")) {
                        if (attrValue.equalsIgnoreCase("normal")) {
                            cell.setEditStyle(null);
                        }
                        if (attrValue.equalsIgnoreCase("multiline")) {
                            String name="multiline";
                            // Multiline takes no parameters, so one style named "multiline" is
                            // shared by every such cell.
                            EditStyle es = book.getEditStyle(name);
                            if (es==null) {
                                es = book.newEditStyle(book, name, 2);
                                book.AddEditStyle(es);
                            }
                            cell.setEditStyle(es);
                        }
                        if (attrValue.equalsIgnoreCase("numeric")) {
                            boolean showComma = bindE.getAttributeValue(ShowComma, true);
                            int decimalCount = bindE.getAttributeValue(DecimalCount,2);
                            boolean zeroVisibleWhenEditable = bindE.getAttributeValue(ZeroVisibleWhenEditable,true);
                            boolean zeroVisibleWhenUneditable = bindE.getAttributeValue(ZeroVisibleWhenUneditable,true);
                            // The cache name joins the type with showComma and decimalCount:
                            // defaults give "numerictrue2". The zero-visibility flags are not part
                            // of the name, so they come from whichever cell first created that
                            // style.
                            String name=attrValue.toLowerCase()+showComma+decimalCount;
                            EditStyle es = book.getEditStyle(name);
                            if (es==null) {
                                es = book.newEditStyle(book,name,1);
                                es.setShowComma(showComma);
                                es.setDecimalCount(decimalCount);
                                es.setZeroVisibleWhenEditable(zeroVisibleWhenEditable);   //数据可编辑且数字为0时显示0
                                es.setZeroVisibleWhenUneditable(zeroVisibleWhenUneditable);
                                book.AddEditStyle(es);
                            }
                            cell.setEditStyle(es);
                        }
                        if (attrValue.equalsIgnoreCase("datetime")) {
                            // The format defaults to "YYYY.MM.DD", giving the cache name
                            // "datetimeYYYY.MM.DD"; each distinct format gets its own style.
                            String datetime_format = bindE.getAttributeValue(DatetimeFormat,"YYYY.MM.DD");
                            String name=attrValue.toLowerCase()+datetime_format;
                            EditStyle es = book.getEditStyle(name);
                            if (es==null) {
                                es = book.newEditStyle(book,name,3);
                                es.setDatetimeFormat(datetime_format);
                                book.AddEditStyle(es);
                            }
                            cell.setEditStyle(es);
                        }
                        if (attrValue.equalsIgnoreCase("checkbox")) {
                            // On value, off value and tip text all enter the cache name, so cells
                            // with different checkbox settings get separate styles; missing values
                            // become empty strings.
                            String CheckOnValue = bindE.getAttributeValue("check-on-value", "");
                            String CheckOffValue = bindE.getAttributeValue("check-off-value", "");
                            String CheckBoxTipText = bindE.getAttributeValue("checkbox-tip-text", "");
                            String name=attrValue.toLowerCase()+CheckOnValue+CheckOffValue+CheckBoxTipText;
                            EditStyle es = book.getEditStyle(name);
                            if (es==null) {
                                es = book.newEditStyle(book, name,5);
                                es.setCheckOnValue(CheckOnValue);
                                es.setCheckOffValue(CheckOffValue);
                                es.setCheckBoxTipText(CheckBoxTipText);
                                book.AddEditStyle(es);
                            }
                            cell.setEditStyle(es);
                        }
                        if (attrValue.equalsIgnoreCase("ddlb")) {   //有下拉框的表格设定
                            // editstyle names the list definition sent to the server; the cache
                            // name normally joins it with the editable flag and display style. For
                            // "selfvalue" the name instead carries the bound data source and
                            // column, one style per bound column: source ds1, column code gives
                            // "ddlb_selfvalue_ds1_code_selfvalue".
                            String editstyle = bindE.getAttributeValue("editstyle", "");
                            String style = bindE.getAttributeValue(DropDownListStyle, "ddlb");
                            boolean ddlbeditable= bindE.getAttributeValue(DropDownListEditable, false);
                            String ddlbstyle = bindE.getAttributeValue(DropDownListStyle, "ddlb");                            
                            String name = attrValue.toLowerCase()+editstyle+ddlbeditable + ddlbstyle;
                            DBBindConfig dbc=null;
                            if (editstyle.equals("selfvalue")) {
                                dbc=cell.getBind();
                                if (dbc==null) {
                                    name=attrValue.toLowerCase()+"_selfvalue___"+editstyle;
                                } else {
                                    name=attrValue.toLowerCase()+"_selfvalue_"+dbc.getDataSource()+"_"+dbc.getDBCol()+"_"+editstyle;
                                }
                            }
                            EditStyle es = book.getEditStyle(name);
                            // A new list style fetches its map through the server's getDDLBMap,
                            // sending the list name and, for a bound selfvalue cell, its data
                            // source, pool name and column. If the call fails the map stays null.
                            // When the returned config's datasource is "script", the map is
                            // rebuilt locally by evaluating its sql in this sheet; -99, being
                            // negative, makes buildMapFromJSONArray find the current bind row
                            // itself.
                            if (es==null) {
                                es = book.newEditStyle(book,name,4);
                                HashMap map = null;
                                RPCParameter p=new RPCParameter();
                                p.put("editstyle", editstyle);
                                if (dbc!=null) {
                                    p.put("table", dbc.getDataSource());
                                    p.put("dsn", book.getDataSource(dbc.getDataSource()).getDBPoolName());
                                    p.put("col",dbc.getDBCol());
                                }
                                p=RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "getDDLBMap", p);
                                if (p.Success) {
                                    map=(HashMap)p.get("map");
                                    
                                    JSONObject ddlbConfig=(JSONObject)p.get("ddlbconfig");
                                    // A non-blank filterby stores the whole config JSON on the
                                    // style as its filter definition.
                                    if (ddlbConfig.getString("filterby", "").trim().length()>0) {
                                        es.setDDLBFilterBy(ddlbConfig.toString());
                                    }
                                    
                                    if (ddlbConfig.getString("datasource","").equals("script")) {
                                        FlowForm.$log(ddlbConfig.getString("sql"));
                                        es.setDDLBFilterBy(ddlbConfig.toString());
                                        map=buildMapFromJSONArray(sheet,ddlbConfig,-99,HomeURL);
                                    }
                                }
                                es.setDropDownData2ViewMap(map);
                                es.setDropDownListEditable(ddlbeditable);

                                book.AddEditStyle(es);
                            }
                            // These settings run on every call, cached style or not, so the last
                            // cell processed decides them for every cell sharing this style
                            // object.
                            if (style.equals("radio")) {
                                es.setListShowAsRadioButton();
                            }
                            if (style.equals("checkbox")) {
                                es.setListShowAsCheckBox();
                            }
                            if (style.equals("ddlbcheckbox")) {
                                es.setListShowAsDropdownCheckBox();
                            }
                            es.setDDLBName(editstyle);
                            es.setColumnCountOnRow( bindE.getAttributeValue("columncount", 1));
                            es.setDDLBWidthPercent( bindE.getAttributeValue("DDLBWidthPercent", 100));
                            es.setShowRealData(bindE.getAttributeValue("isShowRealData", false));
                            es.setValueMustInDDLB(bindE.getAttributeValue("valueMustInDDLB", false));
                            cell.setEditStyle(es);
                        }
                        if (attrValue.equalsIgnoreCase("richedit")) {
                            // Every rich-edit cell shares one style named "htmlrichedit".
                            String name = "htmlrichedit";
                            EditStyle es = book.getEditStyle(name);
                            if (es==null) {
                                es = book.newEditStyle(book,name, 7);
                                book.AddEditStyle(es);
                            }
                            cell.setEditStyle(es);
                        }
                    }
                }
            }
        } catch (java.lang.Exception e) {
        }
    }

   //直接根据传入的JSONObject或JSONArray数据构造Map，并返回
   //用JavaScript脚本运算
    public static LinkedHashMap buildMapFromJSONArray(WorkSheet sheet, JSONObject ddlbConfig,int innerRow,String HomeURL) {
         // Evaluates the config's sql as a sheet expression and turns the result into an ordered
         // map from the datacol value to the showcol label. A negative innerRow asks WorkBookEvent
         // for the expression's current bind row; -9999 from it means a referenced cell is
         // missing, and null is returned. Accepted results are an array of maps, a single map, or
         // JSON text; anything else yields an empty map.
         LinkedHashMap map = new LinkedHashMap();
        
            String filterBy = ddlbConfig.getString("filterby", "");
            String sql = ddlbConfig.getString("sql", "");
            String dataCol = ddlbConfig.getString("datacol", "");
            String showCol = ddlbConfig.getString("showcol", "");
            
            int currentRow = innerRow;
            if (innerRow < 0) {
                    
                    currentRow = WorkBookEvent.getCurrentBindRowOfExpression( sheet, sql );
            }
            if (currentRow == -9999) {              //如果当前单元格不存在
                    FlowForm.$log( filterBy + "中定义的单元格不存在，所以不进行脚本执行。" );
                    return null;
            }

            FlowForm.$log(" currentRow=" + currentRow);
            Object s = sheet.evaluate(sql, currentRow);         //获取单元格表达式的结果
            try {
                    // Context.enter and the Context.exit in finally stay paired so the Rhino
                    // context is always released; a conversion or JSON error is swallowed and the
                    // entries added so far are returned.
                    Context cx = Context.enter();
                    Object j = RhinoTools.jsToJava(s, cx);
                    // Array elements that are not HashMaps are skipped; a repeated key keeps its
                    // first position in the LinkedHashMap but takes the later label.
                    if (j instanceof Object[]) {
                        Object[] ja = (Object[]) j;
                        for (int ti=0;ti<ja.length;ti++) {
                            if (ja[ti] instanceof HashMap) {
                                HashMap jmap = (HashMap)ja[ti];
                                map.put(jmap.get(dataCol), jmap.get(showCol));
                            }
                        }
                    }
                    if (j instanceof HashMap) {
                        HashMap jmap = (HashMap)j;
                        map.put(jmap.get(dataCol), jmap.get(showCol));
                    }
                    // Text is parsed as JSON, with a lone object wrapped into an array first.
                    // Example: {"id":1,"name":"A"} with datacol id and showcol name becomes
                    // [{"id":1,"name":"A"}] and yields one entry mapping 1 to A. A missing column
                    // maps to an empty string.
                    if (j instanceof String) {
                        String str = j.toString().trim();
                        if (str.startsWith("{")) {//如果是HashMap
                            str="["+str+"]";
                        }
                        FlowForm.$log("直接的JSON数据");
                        JSONArray ja = new JSONArray(str);
                        for (int ji = 0; ji < ja.length(); ji++) {
                            JSONObject jo = ja.getJSONObject(ji);
                            map.put(jo.get(dataCol, ""), jo.get(showCol, ""));
                        }
                    }
            } catch (Exception e) {
            } finally {
                Context.exit();
            }

            return map;
        
    }
    
    // 从单元格表达式加载的符合JSON的数据中获取下拉序列的Map
    public static LinkedHashMap buildMapFromJSONArray(WorkSheet sheet, String ddlbConfig, int innerRow, String HomeURL) {
            // Parses the config text and delegates; nothing here catches a parse failure, so it
            // reaches the caller.
            JSONObject config = new JSONObject(ddlbConfig);
            return buildMapFromJSONArray(sheet, config, innerRow,HomeURL);
    }

    
    //获取表达式expression中依赖的单元格的值构造出字符串。
    public static String getDependedCellsValueListOfExpression(WorkSheet parseSheet,String expression) {
        // Builds a text key from an expression and the current values of the cells it depends on,
        // as "expression;name:value;...". Example: "A1+B1" with A1 unbound holding 5 and B1 bound
        // to a kind-2 source whose current bind row is 3 gives "A1+B1;A1:5;B1:<B1 at row 3>;". An
        // expression with no dependencies returns just "A1+B1;".
        final String SP = ";";
        
        StringBuffer ret = new StringBuffer();
        ret.append(expression + SP);
        FlowForm.$log("表达式:" + expression);
        
        ArrayList dependList = parseSheet.parseDependList(expression); //解析表达式依赖的单元格
        if (dependList.size() == 0) {		//表达式没有依赖单元格
            return ret.toString();
        }
        
        WorkBook book = parseSheet.getWorkBook();
        boolean ignore = false;
        for (int di = 0; di < dependList.size(); di++) {	//遍历表达式依赖的所有单元格，数据转储
            int startRow = 0;
            int endRow = 0;
            int startCol = 0;
            int endCol = 0;
	    WorkSheet checkSheet = null;
            
            Depend da = (Depend) dependList.get(di);
            ASTVarNode var = da.node;
            int varKind = var.getToken().kind;
            String varName = var.getName();
            System.out.print(parseSheet.getName()+"解析表达式"+expression+"引用了单元格:" + varName+"  sheetGuid="+da.SheetGuid);
            
            Cell cell = null;
            // Kinds 10 and 11 resolve the name on the parsing sheet; 12 resolves a range name
            // there and uses its top-left cell; 13 and 15 split "Sheet!Cell" at the first "!"; 14
            // splits "Sheet!Range" the same way. An unknown sheet name skips the dependency, while
            // a name with no "!" after its first character, or any other kind, leaves cell null
            // and adds nothing.
            switch( varKind ) {
                case 10:   //如果是同一个表格中的单元格
			case 11:
				checkSheet = parseSheet;
				cell = checkSheet.cells( varName );
				break;
                                
               
                case 12:	//如果变量为区域名称
                    checkSheet = parseSheet;
                    Range range = parseSheet.rangeNameToRange(varName);
                    if (range != null) {
                        cell = checkSheet.cells( range.getStartRow(), range.getStartCol() );
                    }
                    break;
                                
                case 13:	//如果变量为其他工作表中的单元格
                case 15:
                    int p = varName.indexOf("!");
                    if (p>0) {                
                        String SheetName = varName.substring( 0, p ).trim();
                        checkSheet = book.getWorkSheet(SheetName);
                        if (checkSheet==null) {
                            continue;
                        }
                        cell = checkSheet.cells( varName.substring(p+1,varName.length()) );

                    }
                    break;
                case 14:	//如果变量为其他工作表中的区域名称
                    p = varName.indexOf("!");
                    if (p>0) {                
                        String SheetName = varName.substring( 0, p ).trim();
                        checkSheet = book.getWorkSheet(SheetName);
                        if (checkSheet==null) {
                            continue;
                        }
                        range = checkSheet.rangeNameToRange(varName.substring(p+1,varName.length()));
                        if (range!=null) {
                            cell=checkSheet.cells(range.getStartRow(),range.getStartCol());
                        }
                    }
                    break;
            }
            // Unbound cells get a data source only when their value is a Vector, through the row's
            // maximal data source; bound cells use their own. Dependencies on a kind-1 source are
            // left out, other sources contribute the value at their current bind row, and cells
            // without any source contribute getValueString.
            if (cell != null) {
                DBBindConfig dbc=cell.getBind();
                DataSourceConfig dsc = null;
                if (dbc==null) {
                    if (cell.getValue() instanceof Vector) {
                        dsc=checkSheet.getRowPropertyManage().getMaximalDataSourceConfig(cell.getRowIndex());
                    }
                } else {
                    dsc = book.getDataSource(dbc.getDataSource());
                    
                }
                if (dsc!=null) {
                    if (dsc.getDataSourceType()==1) {
                        continue;
                    } else {
                        int row = dsc.getCurrentBindRow();
                        ret.append(varName + ":" + cell.getValue(row)+SP);
                    }
                } else {
                    ret.append(varName + ":" + cell.getValueString()+SP);
		}
            }
        }
        return ret.toString();
    }
    
    
    /**
     * Parses the "brick" XML from p and builds the bricks of each selected worksheet; an empty
     * onlyWorkSheetGuid selects all of them. be decides per brick whether it starts enabled. Parse
     * errors are swallowed and nothing is returned.
     */
    public static void InitBrick(WorkBook book,RPCParameter p, BrickisEnable be, String onlyWorkSheetGuid, String homeURL) {
        Element brickConfig = null;
        KXML xml = KXML.newInstance( (byte[]) p.get("brick"));
        try {
            Document document = new Document();
            document.parse(xml);
            brickConfig = document.getRootElement();

            Element[] sheetsE = brickConfig.getElements("worksheet");
            for (int si=0;si<sheetsE.length;si++) {
                Element sheetE = sheetsE[si];
                String guid = sheetE.getAttributeValue("guid", (DataStoreFactory.newGUID()));
                WorkSheet sheet = book.getWorkSheetByGuid(guid);
                if (onlyWorkSheetGuid.equals("") || (sheet != null && onlyWorkSheetGuid.equals(sheet.getGUID()))) {
                    InitSheetBricks(sheet, sheetE,be,homeURL);
                }
            }
        } catch (java.lang.Exception e) {

        }
    }
    /**
     * One InitSheetBrick call per brick element, in document order; a failure stays inside that
     * call, so the next brick is still built.
     */
    public static void InitSheetBricks(WorkSheet sheet, Element sheetE,BrickisEnable be, String homeURL) {
        Element[] cellsE = sheetE.getElements("brick");
        for (int ci=0;ci<cellsE.length;ci++) {
            Element cellE = cellsE[ci];
            InitSheetBrick(sheet, cellE,be, homeURL);
        }
    }

    //初始化单元格Brick定义
    public static void InitSheetBrick(WorkSheet sheet,Element brickE, BrickisEnable be, String homeURL) {
        // Creates one brick of the given type, sets its bounds from x, y, width and height (all
        // default 0) and attaches it to the cell at row and col. Types are compared lowercased and
        // an unknown type creates nothing. Any exception prints its message and abandons only this
        // brick.
        try {
            WorkBook book = sheet.getWorkBook();
            int row = brickE.getAttributeValue("row", 0);        //获取当前单元格的行号
            int col = brickE.getAttributeValue("col", 0);
            brickE.getAttributes();
            String sheetGuid = sheet.getGUID();
            Cell cell = sheet.Cells(row,col);                 //获取单元格
            String brickName = brickE.getAttributeValue("name", "");
            String caption=brickE.getAttributeValue("caption","");
            String type = brickE.getAttributeValue("type","").toLowerCase();
            boolean enabled = true;
            // Without a BrickisEnable every brick starts enabled; otherwise the callback decides
            // from the sheet guid and brick name.
            if (be!=null) {
                enabled = be.brickIsEnabled(sheetGuid, brickName);
            }
            if (type.equals("dbbar")) {
                String datasource = brickE.getAttributeValue("datasource","");    //获取数据源
                // An empty datasource falls back to "default".
                if (datasource.equals("")) {
                    datasource = "default";
                }
                String action = brickE.getAttributeValue("action","").trim().toLowerCase();
                // Action codes: insertafter gives 2, deleterow 3, clonerow 20; insertbefore and
                // any other or missing value give 1.
                int Action=1;
                if (action.equals("insertbefore")) {
                    Action=1;
                }
                if (action.equals("insertafter")) {
                    Action=2;
                }
                if (action.equals("deleterow")) {
                    Action=3;
                }
                if (action.equals("clonerow")) {
                    Action=20;
                }
                Brick brick = book.createDBBarBrick(brickName, datasource, Action);
                int X = brickE.getAttributeValue("x", 0);
                int Y = brickE.getAttributeValue("y", 0);
                int W = brickE.getAttributeValue("width", 0);
                int H = brickE.getAttributeValue("height", 0);


                brick.setBounds(X, Y, W, H);
                cell.addBrick(brick);
                brick.setEnabled(enabled);
            }
            if (type.equals("tree")) {
                String connection = brickE.getAttributeValue("connection", "");
                // The query comes from a required sql child element; without it the exception ends
                // this brick before anything is created.
                String sql = brickE.getElement("sql").getText();
                String rootValue = brickE.getAttributeValue("rootvalue", "");
                String rootLabel = brickE.getAttributeValue("rootlabel", "");
                boolean isMulti = brickE.getAttributeValue("multi",false);
                boolean isAutoLoad = brickE.getAttributeValue("autoload",true);
                boolean lazyloading = brickE.getAttributeValue("lazyloading", false);
                JSONArray ja = null;
                Tree tree = null;
                // Outside design mode the tree gets a FlowFormTreeDataProvider built from the
                // connection, sql and root, and the provider is given a back reference to the tree
                // once created. In design mode no provider is attached and the autoload flag is
                // stored on the tree instead.
                if (sheet.isDesignMode()==false) {
                    FlowFormTreeDataProvider tdp = new FlowFormTreeDataProvider(homeURL, sheet, connection, sql, rootValue, rootLabel);
                    tree = book.createTreeBrick(brickName, isMulti, rootLabel, rootValue, tdp,false,lazyloading);
                    tdp.tree = tree;
                }  else {
                    tree = book.createTreeBrick(brickName, isMulti, rootLabel, rootValue, null);
                    tree.setAutoLoad(isAutoLoad);
                }
                tree.setConnection(connection);
                tree.setRootLabel(rootLabel);
                tree.setRootValue(rootValue);
                tree.setSelect(sql);
                tree.setLazyLoading(lazyloading);
                int X = brickE.getAttributeValue("x", 0);
                int Y = brickE.getAttributeValue("y", 0);
                int W = brickE.getAttributeValue("width", 0);
                int H = brickE.getAttributeValue("height", 0);

                tree.setBounds(X, Y, W, H);
                cell.addBrick(tree);
                tree.setEnabled(enabled);
                // reLoad runs in both modes when autoload is set (default true), after the tree
                // has been configured and attached to the cell.
                if (isAutoLoad) {
                    tree.reLoad();
                }
            }
            if (type.equals("pagebar")) {
                String datasource = brickE.getAttributeValue("datasource", "");
                int rc = brickE.getAttributeValue("rowcount", 10);
                // The bar's row count (default 10) also becomes its data store's
                // rows-per-retrieve, replacing REMOTE_RETRIEVE_LIMIT. The store keeps the bar
                // under a tag, and a listener resets the bar with the store's database row count
                // after each retrieve whose withLastSelect is false. The named data source must
                // already be registered, since getDataSource is dereferenced directly.
                final PageBar brick = book.createPageBar(brickName,datasource,rc);
                brick.setExportAllWithoutDataPageLimit( brickE.getAttributeValue("exportallwithoutdatapagelimit", false) );

                final DataStore_2 ds = book.getDataSource(datasource).getDataStore();
                ds.setOnceRetrieveCount(rc);
                ds.setTag("分页工具条", brick);
                ds.getEvent().addDataStoreEventListener(new DataStoreActionAdapter() {
                    public void retrieveEnd(int rowCount, boolean withLastSelect) {
                        if (withLastSelect==false) {
                            brick.reset(ds.getDBRowCount());
                        }
                    }
                });


                int X = brickE.getAttributeValue("x", 0);
                int Y = brickE.getAttributeValue("y", 0);
                int W = brickE.getAttributeValue("width", 0);
                int H = brickE.getAttributeValue("height", 0);


                brick.setBounds(X, Y, W, H);
                cell.addBrick(brick);
                brick.setEnabled(enabled);
            }
            if (type.equals("button")) {
                // A plain button carries only its name and caption.
                VirtualButton brick = book.createVirtualButton(brickName, caption);
                int X = brickE.getAttributeValue("x", 0);
                int Y = brickE.getAttributeValue("y", 0);
                int W = brickE.getAttributeValue("width", 0);
                int H = brickE.getAttributeValue("height", 0);

                brick.setBounds(X, Y, W, H);
                brick.setEnabled(enabled);
                cell.addBrick(brick);
            }
            if (type.equals("chart")) {
                String chartType = brickE.getAttributeValue("charttype", "bar3d");
                String name = brickE.getAttributeValue("name", "");
                String categoryAxisLabel = brickE.getAttributeValue("categoryAxisLabel", "");
                String valueAxisLabel = brickE.getAttributeValue("valueAxisLabel", "");
                // alpha is given in percent and scaled to a fraction: the default 50 becomes 0.5f.
                float alpha = brickE.getAttributeValue("alpha", 50) / 100.0f;
                boolean serialAngled = brickE.getAttributeValue("serialAngled", true);
                String range = brickE.getAttributeValue("range", "");
                String serialCol = brickE.getAttributeValue("serialCol", "");
                String categoryCol = brickE.getAttributeValue("categoryCol", "");
                String valueCol = brickE.getAttributeValue("valueCol", "");
                String valueCol2 = brickE.getAttributeValue("valueCol2", "");
                Chart brick = book.createChart(chartType, name, caption, categoryAxisLabel, valueAxisLabel, alpha, serialAngled, range, serialCol, categoryCol, valueCol, valueCol2);
                String serialColMap = brickE.getAttributeValue("serialColMap", "");
                String categoryColMap = brickE.getAttributeValue("categoryColMap", "");
                // Series and category column maps are set after creation; absent attributes pass
                // empty strings.
                brick.setSeriesColMap(serialColMap);
                brick.setCategoryColMap(categoryColMap);
                int X = brickE.getAttributeValue("x", 0);
                int Y = brickE.getAttributeValue("y", 0);
                int W = brickE.getAttributeValue("width", 0);
                int H = brickE.getAttributeValue("height", 0);
                brick.setBounds(X, Y, W, H);
                brick.setEnabled(enabled);
                cell.addBrick(brick);
            }
            if(type.equals("rotatedtext")){
                // Angle defaults to 0, the font to the named default at size 12, and fontcolor is
                // converted through Tools.Hex2Color from a default of "0x000000".
                RotatedText brick = book.createRotatedText(brickName, caption, brickE.getAttributeValue("angle", 0));
                int X=brickE.getAttributeValue("x", 0);
                int Y=brickE.getAttributeValue("y", 0);
                int W=brickE.getAttributeValue("width", 0);
                int H=brickE.getAttributeValue("height", 0);
                brick.setFontName(brickE.getAttributeValue("fontname", "宋体"));
                brick.setFontSize(brickE.getAttributeValue("fontsize", 12));
                brick.setFontColor(Tools.Hex2Color(brickE.getAttributeValue("fontcolor", "0x000000")));
                brick.setBounds(X, Y, W, H);
                brick.setEnabled(enabled);
                cell.addBrick(brick);
            }
            if (type.equals("retrievebutton")) {
                // The data source name is passed exactly as given, without the "default" fallback
                // the dbbar branch applies.
                RetrieveButton brick = book.createRetrieveButton(brickName, caption, brickE.getAttributeValue("datasource", ""));
                int X=brickE.getAttributeValue("x", 0);
                int Y=brickE.getAttributeValue("y", 0);
                int W=brickE.getAttributeValue("width", 0);
                int H=brickE.getAttributeValue("height", 0);
                brick.setBounds(X, Y, W, H);
                brick.setEnabled(enabled);
                cell.addBrick(brick);
            }
            if (type.equals("line")) {
                // The colour goes through Tools.Hex2Color even when the attribute is missing, in
                // which case an empty string is passed; style and size default to 1.
                Line brick = book.createLine(brickName, Tools.Hex2Color(brickE.getAttributeValue("color","")), brickE.getAttributeValue("style", 1), brickE.getAttributeValue("size", 1));

                int X=brickE.getAttributeValue("x", 0);
                int Y=brickE.getAttributeValue("y", 0);
                int W=brickE.getAttributeValue("width", 0);
                int H=brickE.getAttributeValue("height", 0);
                brick.setBounds(X, Y, W, H);
                brick.setEnabled(enabled);
                
                cell.addBrick(brick);
            }
            if (type.equals("loadimagebutton")) {
                // "datastore" (the default) creates the data-store variant with datasource and
                // tocol read as text; any other value creates the cell variant with tosheetname,
                // and torow and tocol read as numbers.
                String to = brickE.getAttributeValue("to", "datastore");
                VirtualButton brick = null;
                if (to.equals("datastore")) {
                    brick = book.createLoadImageToDSVirtualButton(brickName, caption,brickE.getAttributeValue("datasource", ""), brickE.getAttributeValue("tocol", ""));
                } else {
                    brick = book.createLoadImageToCellVirtualButton(brickName,caption, brickE.getAttributeValue("tosheetname", ""), brickE.getAttributeValue("torow", 0), brickE.getAttributeValue("tocol", 0));
                }

                int X=brickE.getAttributeValue("x", 0);
                int Y=brickE.getAttributeValue("y", 0);
                int W=brickE.getAttributeValue("width", 0);
                int H=brickE.getAttributeValue("height", 0);
                brick.setBounds(X,Y,W,H);
                brick.setEnabled(enabled);
                cell.addBrick(brick);
            }        
            if (type.equals("loadcamerabutton")) {
                String to = brickE.getAttributeValue("to", "datastore");
                // Same target choice as the image button; vw, vh, cw and ch (default 0) are passed
                // unchanged to whichever variant is created.
                int vw = brickE.getAttributeValue("vw", 0);
                int vh = brickE.getAttributeValue("vh", 0);
                int cw = brickE.getAttributeValue("cw", 0);
                int ch = brickE.getAttributeValue("ch", 0);
                VirtualButton brick = null;
                if (to.equals("datastore")) {
                    brick = book.createLoadCameraToDSVirtualButton(brickName, caption,brickE.getAttributeValue("datasource", ""), brickE.getAttributeValue("tocol", ""),vw,vh,cw,ch);
                } else {
                    brick = book.createLoadCameraToCellVirtualButton(brickName,caption, brickE.getAttributeValue("tosheetname", ""), brickE.getAttributeValue("torow", 0), brickE.getAttributeValue("tocol", 0),vw,vh,cw,ch);
                }

                int X=brickE.getAttributeValue("x", 0);
                int Y=brickE.getAttributeValue("y", 0);
                int W=brickE.getAttributeValue("width", 0);
                int H=brickE.getAttributeValue("height", 0);
                brick.setBounds(X,Y,W,H);
                brick.setEnabled(enabled);
                cell.addBrick(brick);
            }             
                
            
        } catch (java.lang.Exception e) {
            System.out.println(e.getMessage());
        }
    }
    /**
     * The three wrappers differ only in which child of the root LoadSecurity reads: security,
     * visible or check.
     */
    public static ArrayList LoadEditSecurity(Document document) {
        return LoadSecurity(document,"security");
    }
    
    public static ArrayList LoadVisibleSecurity(Document document) {
        return LoadSecurity(document,"visible");
    }
    
    public static ArrayList LoadCheckSecurity(Document document) {
        return LoadSecurity(document,"check");
    }
    
    /**
     * Flattens one section into "nodeguid datasource column" strings, one per comma-separated name
     * under each columns element. Column names are trimmed and lowercased; guid and data source
     * are not. Example: node n1, datasource DS, names "A, b" give "n1 DS a" and "n1 DS b". A
     * missing section or any error returns the list built so far, possibly empty, never null.
     */
    public static ArrayList LoadSecurity(Document document,String what) {
        ArrayList editableColumnList = new ArrayList();
        try {
            Element securityConfig = document.getRootElement();
            Element securityE=securityConfig.getElement(what);
            if (securityE!=null) {
                Element[] nodesE=securityE.getElements("node");
                for (int ni=0;ni<nodesE.length;ni++) {
                    Element nodeE=nodesE[ni];
                    String nodeguid=nodeE.getAttributeValue("guid", "");
                    Element[] columnsE=nodeE.getElements("columns");
                    for (int ei=0;ei<columnsE.length;ei++) {
                        Element columnE=columnsE[ei];
                        String dataSource=columnE.getAttributeValue("datasource", "");
                        String columns=columnE.getAttributeValue("names", "");
                        StringTokenizer stk=new StringTokenizer(columns,",");
                        while (stk.hasMoreTokens()) {
                            String col=stk.nextToken().trim().toLowerCase();
                            if (col.equals("")) {
                                continue;
                            }
                            editableColumnList.add(nodeguid + " " + dataSource + " " + col);
                            
                        }
                    }
                }
                return editableColumnList;
            }
        } catch (java.lang.Exception e) {
        }
        return editableColumnList;
    }
    
    /**
     * Maps "nodeguid datasource col" to the value attribute for each column element of the
     * autofill section; nothing is lowercased, and a repeated key keeps the last value. A missing
     * section or an error returns the map built so far.
     */
    public static HashMap LoadAutoFillValue(Document document) {
        HashMap autoFillValueMap = new HashMap();
        try {
            Element securityConfig = document.getRootElement();
            Element securityE=securityConfig.getElement("autofill");
            if (securityE!=null) {
                Element[] nodesE=securityE.getElements("node");
                for (int ni=0;ni<nodesE.length;ni++) {
                    Element nodeE=nodesE[ni];
                    String nodeguid=nodeE.getAttributeValue("guid", "");
                    Element[] columnsE=nodeE.getElements("column");
                    for (int ei=0;ei<columnsE.length;ei++) {
                        Element columnE=columnsE[ei];
                        String dataSource=columnE.getAttributeValue("datasource", "");
                        String col=columnE.getAttributeValue("col", "");
                        String value=columnE.getAttributeValue("value","");
                        autoFillValueMap.put(nodeguid + " " + dataSource + " " + col,value);
                    }
                }
                return autoFillValueMap;
            }
        } catch (java.lang.Exception e) {
        }
        return autoFillValueMap;
    }
    
    /**
     * Collects "nodeguid sheetguid" for each worksheet element under each node of the sheetvisible
     * section, in original case; missing sections or errors return what was collected.
     */
    public static ArrayList LoadSheetVisibleList(Document document) {
        ArrayList al=new ArrayList();
        try {
            Element securityConfig = document.getRootElement();
            Element securityE=securityConfig.getElement("sheetvisible");
            if (securityE!=null) {
                Element[] nodesE=securityE.getElements("node");
                for (int ni=0;ni<nodesE.length;ni++) {
                    Element nodeE=nodesE[ni];
                    String nodeguid=nodeE.getAttributeValue("guid", "");
                    Element[] columnsE=nodeE.getElements("worksheet");
                    for (int ei=0;ei<columnsE.length;ei++) {
                        Element columnE=columnsE[ei];
                        String sheetGuid=columnE.getAttributeValue("sheetguid", "");
                        al.add(nodeguid + " " + sheetGuid);
                    }
                }
                return al;
            }
        } catch (java.lang.Exception e) {
        }
        return al;
    }
    
    /**
     * Each node's text is a JSON object; text that fails to parse counts as an empty object.
     * disabledall true adds "nodeguid all". Each sheets entry first adds a raw
     * "config:node:sheet:cells" record in original case, then one lowercased "node sheet cell" key
     * per space-separated cell name. Example: n1, sheet S1, cells "A1 B2" give "config:n1:S1:A1
     * B2", "n1 s1 a1" and "n1 s1 b2".
     */
    public static ArrayList LoadCellClickDisabledList(Document document) {
        ArrayList al=new ArrayList();
        try {
            Element securityConfig = document.getRootElement();
            Element securityE=securityConfig.getElement("cellclickdisable");
            if (securityE!=null) {
                Element[] nodesE=securityE.getElements("node");
                for (int ni=0;ni<nodesE.length;ni++) {
                    Element nodeE=nodesE[ni];
                    String nodeguid=nodeE.getAttributeValue("guid", "");
                    
                    String t = nodeE.getText();
                    JSONObject js;
                    try {
                        js = new JSONObject(t);
                    } catch (Exception er) {
                        js = new JSONObject();
                    }
                    
                    if (js.getBoolean("disabledall", false)==true) {
                        al.add(nodeguid + " all");
                    }
                    JSONArray ja = js.getJSONArray("sheets",null);
                    if (ja!=null) {
                        for (int ji=0;ji<ja.length();ji++) {
                            String sheetGuid = ja.getJSONObject(ji).getString("sheetguid", "");
                            String cells = ja.getJSONObject(ji).getString("cells", "");
                        
                            StringTokenizer stk = new StringTokenizer(cells, " ");
                            al.add("config:" + nodeguid + ":" + sheetGuid + ":" + cells);
                            
                            while (stk.hasMoreTokens()) {
                                String cellName = stk.nextToken();
                                if (cellName.equals("")) {
                                    continue;
                                }
                                al.add((nodeguid + " " + sheetGuid + " " + cellName).toLowerCase());
                            }
                        }
                    }

                    
                }
                return al;
            }
        } catch (java.lang.Exception e) {
        }
        return al;
    }
    
    /**
     * Collects "nodeguid sheetguid name" for each brick element under each node of the
     * brickenabled section, keeping the original case.
     */
    public static ArrayList LoadBrickEnabledList(Document document) {
        ArrayList al=new ArrayList();
        try {
            Element securityConfig = document.getRootElement();
            Element securityE=securityConfig.getElement("brickenabled");
            if (securityE!=null) {
                Element[] nodesE=securityE.getElements("node");
                for (int ni=0;ni<nodesE.length;ni++) {
                    Element nodeE=nodesE[ni];
                    String nodeguid=nodeE.getAttributeValue("guid", "");
                    Element[] columnsE=nodeE.getElements("brick");
                    for (int ei=0;ei<columnsE.length;ei++) {
                        Element columnE=columnsE[ei];
                        String sheetGuid=columnE.getAttributeValue("sheetguid", "");
                        String name=columnE.getAttributeValue("name", "");
                        al.add(nodeguid + " " + sheetGuid + " " + name);
                    }
                }
                return al;
            }
        } catch (java.lang.Exception e) {
        }
        return al;
    }
    
    //加载单元格定义的值作为各数据源的默认值
    public static void loadValueFromCellDefineAsDefaultValue(WorkBook book) {
        // Asks each registered data source to take its cell-defined values as defaults; a book
        // without data sources is left unchanged.
        DataSourceConfig[] dscs = book.getDataSources();        //获取所有数据源
        for( int i = 0; i < dscs.length; i++ ) {
            DataSourceConfig dsc = dscs[ i ];
            dsc.loadValueFromCellDefineAsDefaultValue();        //加载单元格定义的值作为默认值
        }
    }
    
}
