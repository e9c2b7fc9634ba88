/*
 * Builds a pivot table in place on a worksheet whose template cells carry JSON tags marking
 * row-group fields, column-group fields and aggregated data fields. analyze turns those tags into
 * CellTagConfig objects grouped by group id in rowAreaMap and colAreaMap, wraps the data source's
 * select in grouping and aggregate SQL, and retrieves one aggregate result per row/column group
 * pair. It then widens the column headers and lengthens the row headers by inserting, cloning and
 * merging cells, writes each aggregate into the data cell whose composite key matches, and
 * rewrites formulas that point at expanded cells. Column header cells get switch handles that
 * expandAll and collapseAll drive. The append maps and rowAppendMap2 built during expansion are
 * what the formula rewrite reads, so the phases must run in that order.
 */
package dalnerio.flow.applet;

import excel.brick.SwitchHandle;
import excel.core.Cell;
import excel.core.ColumnPropertyManage;
import excel.core.DataSourceConfig;
import excel.core.Depend;
import excel.core.EditStyle;
import excel.core.Property;
import excel.core.Range;
import excel.core.RowPropertyManage;
import excel.core.WorkSheet;
import excel.core.ZExcel;
import excel.jep.ASTVarNode;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import jun.db.core.DataStoreActionAdapter;
import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 执行交叉分析的类
 */
public class CrossAnalysis {
	// 分组列数据是否允许Null值的存在
	boolean groupColAllowNullValue = false;

	FlowForm ff;
	/**
	 * g_where and g_select hold the arguments of the last analyze call; a non-empty g_select
	 * replaces the data source's own select as the base query, and g_where is linked onto it.
	 */
	String g_where = "";
	String g_select = "";
	/**
	 * Data source name taken from the row or column fields met in the scan; each field overwrites
	 * it, and every query uses this one source.
	 */
	String _dsn = "";
	/**
	 * Reassigned when analyze has to recreate the worksheet, so later calls work on the new sheet.
	 */
	WorkSheet sheet = null;
	/**
	 * Built in the constructor with this instance and registered with the workbook as the Jep
	 * function "cumulative".
	 */
	CrossAnalysis_Cumulative cumulativeProxy = null;
	/**
	 * Each value is a HashMap with "cols" (TreeMap of group level to CellTagConfig), "position"
	 * (field name to the sheet column of its template cell), "appendMap" (cell to its config and
	 * appended cells) and "switchHandleMap" (cell to config, in insertion order).
	 */
	HashMap rowAreaMap = new HashMap(); // key=groupGuid
	/**
	 * Same layout as rowAreaMap, except that "position" stores the template cell's row index.
	 */
	HashMap colAreaMap = new HashMap(); // key=groupGuid

	/**
	 * Filled after row expansion: "row_<r>" maps "groupLevel_<n>" to row r followed by the rows
	 * appended from it, and "grouplevel" maps "row_<r>" to {"col_<c>": level}; formula rewriting
	 * reads both parts.
	 */
	public JSONObject rowAppendMap2 = new JSONObject();

	/**
	 * The proxy is created first so it can hold this instance; sheet_ must be non-null because its
	 * workbook is used right away.
	 */
	public CrossAnalysis(FlowForm ff_, WorkSheet sheet_) {
		cumulativeProxy = new CrossAnalysis_Cumulative(this);
		ff = ff_;
		sheet = sheet_;
		// 添加到函数执行器
		sheet.getWorkBook().setJepFunctionProxy("cumulative", cumulativeProxy);
	}

	/**
	 * Retry stays on, so a missing data source makes analyze recreate the worksheet once and run
	 * again.
	 */
	public void analyze(String sql, String where) {
		analyze(sql, where, true);
	}

	/**
	 * 展开所有分组
	 */
	public void expandAll() {
		// Only column groups are walked; rowAppend never registers handles, so the row side has
		// nothing to expand. Each registered cell's "crossSwitch" brick is expanded in the
		// LinkedHashMap's insertion order, which is the order colAppend created the headers.
		Iterator it_colGroupGuid = colAreaMap.keySet().iterator();
		// 列的伸展
		while (it_colGroupGuid.hasNext()) {
			String colGroupGuid = (String) it_colGroupGuid.next();
			HashMap switchHandleMap = (HashMap) ((HashMap) colAreaMap
					.get(colGroupGuid)).get("switchHandleMap");
			Object[] nodekeys = switchHandleMap.keySet().toArray();
			for (int i = 0; i < nodekeys.length; i++) {
				Cell cell = (Cell) nodekeys[i];
				CellTagConfig ctc = (CellTagConfig) switchHandleMap.get(cell);
				SwitchHandle sh = (SwitchHandle) cell
						.getBrick($crossSwitch);
				if (sh != null)
					sh.expand();
			}
		}
	}
	/**
	 * 折叠所有分组
	 */
	public void collapseAll() {
		// Handles are visited last to first, and one is collapsed only when its cell still has
		// visible width, so headers already hidden inside a collapsed parent are left alone. For a
		// header merged over columns 5 to 7 with widths 0, 0 and 60 the sum is 60, so it is
		// collapsed.
		Iterator it_colGroupGuid = colAreaMap.keySet().iterator();
		ColumnPropertyManage CPM = sheet.getColumnPropertyManage();
		sheet.getRowPropertyManage();
		// 列的伸展
		while (it_colGroupGuid.hasNext()) {
			String colGroupGuid = (String) it_colGroupGuid.next();
			HashMap switchHandleMap = (HashMap) ((HashMap) colAreaMap
					.get(colGroupGuid)).get("switchHandleMap");
			Object[] nodekeys = switchHandleMap.keySet().toArray();
			for (int i = nodekeys.length - 1; i >= 0; i--) { // 最好倒序处理
				Cell cell = (Cell) nodekeys[i];
				CellTagConfig ctc = (CellTagConfig) switchHandleMap.get(cell);
				SwitchHandle sh = (SwitchHandle) cell
						.getBrick($crossSwitch);
				if (sh != null) {
					int w = 0;
					// A merged header's width is the sum of every column it spans, read from the
					// column property manager.
					if (cell.isMerged()) {
						int startCol = cell.getColumnIndex();
						int endCol = cell.getRightBottomCorner().getColumnIndex();
						for (int k = startCol; k <= endCol; k++) {
							w = w + CPM.getColumnWidth(k);
						}
					} else {
						w = CPM.getColumnWidth(cell.getColumnIndex());
					}
					if (w != 0)
						sh.collapse();
				}
			}
		}
	}

	/**
	 * Phases run in a fixed order: scan tags, build grouping SQL, retrieve aggregates and fill the
	 * group stores, expand columns, expand rows, wire switch handles, fill data cells, then
	 * rewrite formulas. Any exception is printed and swallowed, and finally always hides the info
	 * pane, re-enables painting and repaints, so a failure leaves the sheet as far as it got.
	 */
	public void analyze(String sql, String where, boolean retryIfError) {
		try {
			ff.showInfoPane("<p align=center>正在进行透视分析...</p>", 300, 75);
			g_where = where;
			g_select = sql;
			TimeMark tm = new TimeMark();
			HashMap areaDataDefineMap = new HashMap();
			HashMap areaOrderByMap = new HashMap();
			tm.stamp("开始字段配置分析");
			Point crossPoint = null; // 行区域和列区域的交叉点
			// Painting stays off through all the inserts and merges; the finally block turns it
			// back on.
			sheet.setPaintPermit(false);
			sheet.setRebuildCellDefineAfterInsertOrDeleteRow(false);
			// The scan goes row by row, left to right, so when a field cell is handled every
			// tagged cell to its left and above it already holds a CellTagConfig; the group-level
			// helpers rely on that to reuse the group id of earlier fields.
			for (int row = 0; row < sheet.getRowCount(); row++) {
				for (int col = 0; col < sheet.getColumnCount(); col++) {
					if (sheet.isCellNull(row, col))
						continue;
					Cell cell = sheet.cells(row, col);
					Object o = cell.getTag();
					if (o == null)
						continue;
					
					JSONObject tag;
					try {
						// Tags that are not JSON text are skipped and keep their value, so plain
						// cells pass through untouched.
						tag = new JSONObject(o.toString());
					} catch (Exception e) {
						continue;
					}

					CellTagConfig ctc = new CellTagConfig();
					ctc.band = tag.getString("band", "");
					ctc.dsn = tag.getString("dsn", "");
					ctc.column = tag.getString("column", "");
					ctc.aggregateType = tag.getString("aggregateType", "");
					ctc.orderType = tag.getString("orderType", "");
					// Read from the "customOrderType" key; only the col-asc and col-desc orders
					// use it.
					ctc.customOrderColumn = tag.getString("customOrderType", "");
					// A column field's level is the number of column fields above it in the same
					// column, and its group id comes from an earlier column field in that column.
					if (ctc.band.equals($Band_col) && !ctc.column.equals("")) { // 列区域，空字段不处理
						calcColGroupLevel(sheet, cell, ctc);
						// Overwritten by each row or column field, so the last one scanned picks
						// the data source.
						_dsn = ctc.dsn;
						TreeMap colGroupColsMap = null;
						HashMap dbcolsPositionMap = null;
						if (colAreaMap.containsKey(ctc.groupGuid)) {
							HashMap map = (HashMap) colAreaMap.get(ctc.groupGuid);
							colGroupColsMap = (TreeMap) map.get("cols");
							dbcolsPositionMap = (HashMap) map.get("position");
						} else {
							HashMap map = new HashMap();
							colAreaMap.put(ctc.groupGuid, map);
							colGroupColsMap = new TreeMap();
							dbcolsPositionMap = new HashMap();
							HashMap colAppendMap = new HashMap();
							map.put("cols", colGroupColsMap);
							map.put("position", dbcolsPositionMap);
							map.put("appendMap", colAppendMap);
							map.put("switchHandleMap", new LinkedHashMap());
						}

						// The TreeMap keeps levels ascending, so SQL column lists and parent
						// lookups run from the outermost level inward.
						Integer key = new Integer(ctc.groupLevel);
						// Two fields at the same level in one group would make grouping ambiguous;
						// throwing here ends the whole analysis through the outer catch.
						if (colGroupColsMap.containsKey(key)) {
							String s = ((CellTagConfig) colGroupColsMap .get(key)).column;
							throw new Exception("定义中处于列字段区的" + s + "与"
									+ ctc.column + "处于同一个分组片区中，并且它们的分组级别相同，这是不允许的。");
						}
						colGroupColsMap.put(key, ctc);
						// Remembered so filterData and the fill phase can find this field's header
						// row from any column.
						dbcolsPositionMap.put(ctc.column, new Integer(cell
								.getRowIndex()));
					}

					// Mirror of the column case: the level counts row fields to the left in the
					// same row, and position records the template column.
					if (ctc.band.equals($Band_row) && !ctc.column.equals("")) { // 行区域，空字段不处理
						calcRowGroupLevel(sheet, cell, ctc);
						_dsn = ctc.dsn;
						TreeMap rowGroupColsMap = null;
						HashMap dbcolsPositionMap = null;
						if (rowAreaMap.containsKey(ctc.groupGuid)) {
							HashMap map = (HashMap) rowAreaMap.get(ctc.groupGuid);
							rowGroupColsMap = (TreeMap) map.get("cols");
							dbcolsPositionMap = (HashMap) map.get("position");
						} else {
							HashMap map = new HashMap();
							rowAreaMap.put(ctc.groupGuid, map);
							rowGroupColsMap = new TreeMap();
							dbcolsPositionMap = new HashMap();
							HashMap rowAppendMap = new HashMap();
							map.put("cols", rowGroupColsMap);
							map.put("position", dbcolsPositionMap);
							map.put("appendMap", rowAppendMap);
							map.put("switchHandleMap", new LinkedHashMap());
						}

						Integer key = new Integer(ctc.groupLevel);
						if (rowGroupColsMap.containsKey(key)) {
							String s = ((CellTagConfig) rowGroupColsMap
									.get(key)).column;
							throw new Exception("定义中处于行字段区的" + s + "与"
									+ ctc.column + "处于同一个分组片区中，并且它们的分组级别相同，这是不允许的。");
						}
						rowGroupColsMap.put(key, ctc);
						dbcolsPositionMap.put(ctc.column, new Integer(cell
								.getColumnIndex()));
					}

					// The first data cell met in the scan is the top-left of the data area;
					// everything above it is column headers and everything left of it row headers.
					// It must not sit in row 0 or column 0, since the corner cell is looked up one
					// row up and one column left.
					if (ctc.band.equals($Band_data)) { // 数据项
						if (crossPoint == null) {
							crossPoint = new Point();
							crossPoint.x = cell.getColumnIndex();
							crossPoint.y = cell.getRowIndex();
							// On a merged corner the handle goes on the merge owner.
							Cell cc = sheet.cells(crossPoint.y - 1,
									crossPoint.x - 1);
							if (cc.isMerged())
								cc = cc.mergedBy();
							final SwitchHandle sh = ff.book
									.createSwitchHandle($crossSwitch
											+ "_crossPoint");
							sh.setBounds(-17, -17, 16, 16);
							// The handle starts expanded; the listener reads its state when fired,
							// running collapseAll when collapsed and expandAll otherwise.
							sh.setStateExpanded(true);
							sh.addActionListener(new ActionListener() { 
								public void actionPerformed(ActionEvent e) {
									if (sh.isCollapsed()) {
										collapseAll();
									}
									else {
										expandAll();
									}
								}
							});
							cc.addBrick(sh);
						}

						// 定义错误时不计算分组
						if (!ctc.column.equals("") && !ctc.aggregateType.equals("")) {
							// The group id becomes a JSON pair of the row and column group ids, so
							// all data cells under the same two groups share one aggregate query.
							calcRowColGroupLevel(sheet, cell, ctc);
							ArrayList dataDefineList = (ArrayList) areaDataDefineMap
									.get(ctc.groupGuid);
							if (dataDefineList == null) {
								dataDefineList = new ArrayList();
								areaDataDefineMap.put(ctc.groupGuid, dataDefineList);
							}
							dataDefineList.add(ctc);
						}
					}
					// Every parsed cell now carries its CellTagConfig, including data cells
					// without a field or aggregate, which get no group id and are skipped later;
					// later phases find template cells by this type, and clones copy it along.
					cell.setTag(ctc);// 当前的ctc中包含分组级别的数据
				}
			}

			System.out.println(colAreaMap.toString());
			System.out.println(rowAreaMap.toString());
			System.out.println(areaDataDefineMap.toString());
			tm.stamp("初分析完成");

			HashMap dsMap = new HashMap();
			HashMap selectColsMap = new HashMap();
			HashMap selectColsListMap = new HashMap();

			String sourceSQL;
			// Fails when the chosen name is not a data source known to the workbook.
			DataSourceConfig dsc = (DataSourceConfig) ff.book
					.getDataSource(_dsn);
			if (dsc == null) {
				if(!retryIfError)
					throw new Exception("透视分析已经完成，如果需要再次分析，请重新打开本页面。");
				else{
					// The sheet is rebuilt without headers or grid lines and analyzed once more
					// with retry off, so a second failure throws instead of looping. Because the
					// field is reassigned before returning, this call's finally repaints the new
					// sheet.
					sheet = ff.reCreateWorkSheet(sheet);//强制重新创建一个工作表
					sheet.getWorkBook().setActiveSheet(sheet.getIndex());
					sheet.getRowPropertyManage().setRowHeadWidth(0);
					sheet.getColumnPropertyManage().setColumnHeadHeight(0);
					sheet.setGridLineVisible(false);//设置工作薄不需要网格线
					System.out.println("重新创建交叉分析的工作表后重新分析");
					analyze(sql, where, false);
					return;
				}
			}
			// Base query for every grouping and aggregate statement below; the where text is
			// linked in next.
			sourceSQL = dsc.getDataStore().getSelect();
			if (!g_select.equals(""))
				sourceSQL = g_select;

			// Only a console warning; the query is still wrapped as a subquery unchanged.
			if (sourceSQL.indexOf(" order by ") > 0
					&& sourceSQL.indexOf(" top ") < 0) {
				System.out
						.println("在数据源定义中存在order by，而没有使用top ,有可能无法统计");
			}

			sourceSQL = DataStoreFactory.LinkUpWhere(sourceSQL, g_where);

			// For each row group, builds the comma-separated field list, an order clause and a
			// not-null filter. With levels dept asc and region desc the list is "dept,region", the
			// order "dept asc,region desc", and the filter tests both fields for null when nulls
			// are not allowed.
			Iterator it_rowGroupGuid = rowAreaMap.keySet().iterator();
			// 行分组分析SQL
			while (it_rowGroupGuid.hasNext()) {
				String rowGroupGuid = (String) it_rowGroupGuid.next();
				TreeMap rowGroupColsMap = (TreeMap) ((HashMap) rowAreaMap
						.get(rowGroupGuid)).get("cols");
				Object[] keys = rowGroupColsMap.keySet().toArray();
				StringBuffer sb = new StringBuffer();
				StringBuffer colSb = new StringBuffer();
				StringBuffer orderSb = new StringBuffer();
				StringBuffer whereSb = new StringBuffer();
				ArrayList rowGroupCols = new ArrayList();
				selectColsListMap.put(rowGroupGuid, rowGroupCols);
				for (int i = 0; i < keys.length; i++) {
					Object key = keys[i];
					CellTagConfig ctc = (CellTagConfig) rowGroupColsMap
							.get(key);
					sb.append(ctc.column);
					colSb.append(" '' as ").append(ctc.column);
					rowGroupCols.add(ctc.column);
					if (ctc.orderType.equals("asc")) {
						orderSb.append(ctc.column).append(" asc");
					}
					if (ctc.orderType.equals("desc")) {
						orderSb.append(ctc.column).append(" desc");
					}
					// col-asc and col-desc order a group by the max of another column, which is
					// valid after group by.
					if (ctc.orderType.equals("col-asc")) {// 交叉分析表中需要支持列排序
						orderSb.append(" max(").append(ctc.customOrderColumn).append(") asc");
					}
					if (ctc.orderType.equals("col-desc")) {// 交叉分析表中需要支持列排序
						orderSb.append(" max(").append(ctc.customOrderColumn).append(") desc");
					}
					if (!groupColAllowNullValue) {
						whereSb.append(" (not ( ").append(ctc.column).append(" is null )) ");
					}

					// Separators go only between levels, never after the last one.
					if (i != (keys.length - 1)) {
						sb.append(",");
						colSb.append(",");
						orderSb.append(",");
						if (whereSb.length() > 0) {
							whereSb.append(" and "); 
						}
					}
				}
				String rowCols = sb.toString();
				selectColsMap.put(rowGroupGuid, rowCols);
				
				if (whereSb.length() > 0) {
					whereSb.insert(0, "  where  ");
				}
				
				String rowSQL = "select  " + sb.toString() + "  from  ( "
						+ sourceSQL + "  )  dalnerio_crossanalysis_temp   "
						+ whereSb.toString() + "  group by "
						+ sb.toString() + " order by " + orderSb.toString()
						;
			
				System.out.println(dsc.getDBPoolName());
				// The row-group store is used as a column layout named after the group fields; its
				// rows are inserted later from the aggregate result, in that result's order.
				DataStore_2 ds = ff.createDataStore("", "select  "
						+ colSb.toString() + "  from  news_user");//构造一个空的数据集,
				System.out.println(rowSQL);
				dsMap.put(rowGroupGuid, ds);
				// Kept so the aggregate query can be ordered by the row group's order and then the
				// column group's.
				areaOrderByMap.put(rowGroupGuid, orderSb.toString());
			}
			// 列分组分析SQL
			Iterator it_colGroupGuid = colAreaMap.keySet().iterator();
			// Same construction for column groups.
			while (it_colGroupGuid.hasNext()) {
				String colGroupGuid = (String) it_colGroupGuid.next();
				TreeMap colGroupColsMap = (TreeMap) ((HashMap) colAreaMap
						.get(colGroupGuid)).get("cols");
				Object[] keys = colGroupColsMap.keySet().toArray();
				StringBuffer sb = new StringBuffer();
				StringBuffer colSb = new StringBuffer();
				StringBuffer orderSb = new StringBuffer();
				StringBuffer whereSb = new StringBuffer();
				ArrayList colGroupCols = new ArrayList();
				selectColsListMap.put(colGroupGuid, colGroupCols);
				for (int i = 0; i < keys.length; i++) {
					Object key = keys[i];
					CellTagConfig ctc = (CellTagConfig) colGroupColsMap
							.get(key);
					sb.append(ctc.column);
					colSb.append(" '' as ").append(ctc.column);
					colGroupCols.add(ctc.column);
					
					if (ctc.orderType.equals("asc")) {
						orderSb.append(ctc.column).append(" asc");
					}
					if (ctc.orderType.equals("desc")) {
						orderSb.append(ctc.column).append(" desc");
					}
					if (ctc.orderType.equals("col-asc")) {// 交叉分析表中需要支持列排序
						orderSb.append(" max(").append(ctc.customOrderColumn).append(") asc");
					}
					if (ctc.orderType.equals("col-desc")) {// 交叉分析表中需要支持列排序
						orderSb.append(" max(").append(ctc.customOrderColumn).append(") desc");
					}

					if (!groupColAllowNullValue) {
						whereSb.append(" (not ( ").append(ctc.column).append(" is null )) ");
					}
					if (i != (keys.length - 1)) {
						sb.append(",");
						colSb.append(",");
						orderSb.append(",");
						if (whereSb.length() > 0) {
							whereSb.append(" and ");
						}
					}
				}
				String colCols = sb.toString();
				selectColsMap.put(colGroupGuid, colCols);

				if (whereSb.length() > 0) {
					whereSb.insert(0, "  where  ");
				}
				
				String colSQL = "select  " + sb.toString() + "  from  ( "
						+ sourceSQL + "  )  dalnerio_crossanalysis_temp  "
						+ whereSb.toString() + "  group by "
						+ sb.toString() + " order by " + orderSb.toString()
						;

				// The column-group store gets the grouping SQL and its order clause; it is filled
				// from the aggregate result below and then sorted with this order.
				DataStore_2 ds = ff.createDataStore( dsc.getDBPoolName(), colSQL);
				ds.setOrderBy(orderSb.toString());
				System.out.println(colSQL);
				dsMap.put(colGroupGuid, ds);
				areaOrderByMap.put(colGroupGuid, orderSb.toString());
			}
			tm.stamp("行分组，列分组分析完成");

			// 统计数据区域数据
			HashMap key2Row = new HashMap();
			// key2Row maps a composite key to a row of an aggregate result. The key is the row
			// group id, the column group id, then "field=value;" for each row field and each
			// column field, as in "R;C;dept=Sales;region=East;". The group ids at the front keep
			// different data groups apart in this one map.
			Iterator it_GroupGuid = areaDataDefineMap.keySet().iterator();
			while (it_GroupGuid.hasNext()) {
				String groupGuid = (String) it_GroupGuid.next();
				ArrayList dataDefineList = (ArrayList) areaDataDefineMap
						.get(groupGuid);
				StringBuffer sb = new StringBuffer();
				int an = dataDefineList.size();
				if (an == 0)
					throw new Exception("至少需要一个数据项");
				for (int i = 0; i < an; i++) {
					CellTagConfig ctc = (CellTagConfig) dataDefineList.get(i);
					// Each aggregate gets an alias of its type and field, such as "sum(amount) as
					// sum_amount"; the fill phase reads the value by the name CellTagConfig gives
					// for it.
					if (ctc.aggregateType.equals("sum"))
						sb.append("sum(").append(ctc.column).append(") as  sum_").append(ctc.column);
					if (ctc.aggregateType.equals("count"))
						sb.append("count(").append(ctc.column).append(") as  count_").append(ctc.column);
					if (ctc.aggregateType.equals("dsum"))
						sb.append("sum( distinct ").append(ctc.column).append(") as  dsum_").append(ctc.column);
					if (ctc.aggregateType.equals("dcount"))
						sb.append("count(  distinct ").append(ctc.column).append(") as  dcount_").append(ctc.column);
					if (ctc.aggregateType.equals("max"))
						sb.append("max(").append(ctc.column).append(") as  max_").append(ctc.column);
					if (ctc.aggregateType.equals("min"))
						sb.append("min(").append(ctc.column).append(") as  min_").append(ctc.column);
					if (ctc.aggregateType.equals("avg"))
						sb.append("avg(").append(ctc.column).append(") as  count_").append(ctc.column);
					if (i != (an - 1))
						sb.append(",");
				}
				String dataCols = sb.toString();

				// The group id is the JSON pair made by calcRowColGroupLevel; a side without a
				// group reads back as "", its lists come back null, and that side is left out of
				// the query.
				JSONObject json = new JSONObject(groupGuid);
				String rowGroupGuid = json.getString("row", "");
				String colGroupGuid = json.getString("col", "");

				String rowCols = (String) selectColsMap.get(rowGroupGuid);
				String colCols = (String) selectColsMap.get(colGroupGuid);

				DataStore_2 rowGroupDs = (DataStore_2) dsMap.get(rowGroupGuid);
				DataStore_2 colGroupDs = (DataStore_2) dsMap.get(colGroupGuid);

				// Shape: select rowfields, colfields, aggregates from ( source )
				// dalnerio_crossanalysis_temp group by rowfields, colfields; the trailing comma
				// after the last group list is trimmed.
				sb = new StringBuffer();
				sb.append("select ");
				if (rowCols != null)
					sb.append(rowCols).append(",");
				if (colCols != null)
					sb.append(colCols).append(",");
				sb.append(dataCols);
				sb.append("  from  ( ").append(sourceSQL).append("  )   dalnerio_crossanalysis_temp  group by ");
				if (rowCols != null)
					sb.append(rowCols).append(",");
				if (colCols != null)
					sb.append(colCols).append(",");

				String dataSQL =sb.toString().trim();
				if(dataSQL.endsWith(","))
					dataSQL = dataSQL.substring(0,dataSQL.length()-1);

				sb = new StringBuffer(dataSQL);
				String rowGroupOrderBy = (String) areaOrderByMap
						.get(rowGroupGuid);
				if (rowGroupOrderBy == null)
					rowGroupOrderBy = "";
				String colGroupOrderBy = (String) areaOrderByMap
						.get(colGroupGuid);
				if (colGroupOrderBy == null)
					colGroupOrderBy = "";
				// Ordered by the row group first, so each row-header combination comes out
				// together, then by the column group; an empty side adds nothing and the trailing
				// comma is trimmed.
				sb.append(" order by ");
				if (rowGroupOrderBy.length() > 0)
					sb.append(rowGroupOrderBy).append(",");
				if (colGroupOrderBy.length() > 0)
					sb.append(colGroupOrderBy).append(",");
				 
				dataSQL =sb.toString().trim();
				if(dataSQL.endsWith(","))
					dataSQL = dataSQL.substring(0,dataSQL.length()-1);
				
				DataStore_2 dsData = (DataStore_2) ff.createDataStore(dsc.getDBPoolName(),
						dataSQL);

				// Resolves parameters inside the data SQL. Both sources are evaluated: the script
				// hook "parseInnerParameter" called with "crossAnalysis" wins when it returns
				// non-null, otherwise the formula "=name" on the first worksheet, otherwise null.
				dsData.getEvent().addDataStoreEventListener(
						new DataStoreActionAdapter(){
							public String parseInnerParameter(String parameterName) {
								WorkSheet sheet = ff.book.getWorkSheet(0);
								Object v = sheet.evaluate("="+parameterName);
								Object v2 = ff.RunScript("parseInnerParameter",new Object[]{"crossAnalysis", parameterName});
								if(v2!=null)
									return v2.toString();
								if(v!=null)
									return v.toString();
								return null;
							}
						}
				);
				System.out.println(dataSQL);
				// Runs the aggregate query; the store is kept under the pair id for the fill
				// phase.
				dsData.retrieve();
				tm.stamp("检索数据");
				dsMap.put(groupGuid, dsData);

				ArrayList rowGroupCols = (ArrayList) selectColsListMap
						.get(rowGroupGuid);
				ArrayList colGroupCols = (ArrayList) selectColsListMap
						.get(colGroupGuid);
				HashMap groupRowDataMap = new HashMap();
				HashMap groupColDataMap = new HashMap();
				// For every result row, builds its composite key and adds each row-header and
				// column-header combination not seen before to the group stores, in the order
				// first met.
				for (int i = 0; i < dsData.getRowCount(); i++) {
					StringBuffer key = new StringBuffer();
					
					
					key.append(rowGroupGuid).append(";");
					key.append(colGroupGuid).append(";");
					// 行分组和列分组
					if (rowGroupCols != null) {
						boolean groupValueIsNull = false;
						StringBuffer tkey = new StringBuffer();
						for (int ci = 0; ci < rowGroupCols.size(); ci++) {
							String col = (String) rowGroupCols.get(ci);
							String s = getStringFromDS(dsData, i, col);
							
							key.append(col).append("=").append(s).append(";");							
							tkey.append(col).append("=").append(s).append(";");
							// An empty string counts as a missing group value; such combinations
							// are added only when groupColAllowNullValue is true.
							if(s.equals("")){ 
								groupValueIsNull = true;
							}
						}
						// 当值为空时，将决定是否添加到分组内容中
						if (!groupRowDataMap.containsKey(tkey.toString())) {
							// tkey holds only this side's fields, so each distinct combination is
							// inserted once per data group.
							if(!groupValueIsNull || (groupValueIsNull && groupColAllowNullValue)){
								groupRowDataMap.put(tkey.toString(), Boolean.TRUE);
								int row = rowGroupDs.insertRow(99999);
								for (int ci = 0; ci < rowGroupCols.size(); ci++) {
									
									String col = (String) rowGroupCols.get(ci);
									String s = getStringFromDS(dsData, i, col);
									rowGroupDs.setValue(row, col, s);
	
								}
							}
						}
					}// if rowGroupCols != null
					// 列分组，其实就是去除重复的组合同时个注意顺序问题
					if (colGroupCols != null) {
						boolean groupValueIsNull = false;
						StringBuffer tkey = new StringBuffer();
						for (int ci = 0; ci < colGroupCols.size(); ci++) {
							String col = (String) colGroupCols.get(ci);
							String s = getStringFromDS(dsData, i, col);
							key.append(col).append("=").append(s).append(";");
							tkey.append(col).append("=").append(s).append(";");
							if(s.equals("")){
								groupValueIsNull = true;
							}
						}
						
						// 当值为空时，将决定是否添加到分组内容中
						if (!groupColDataMap.containsKey(tkey.toString())) {
							if(!groupValueIsNull || (groupValueIsNull && groupColAllowNullValue)){
								groupColDataMap.put(tkey.toString(), Boolean.TRUE);
								
								int row = colGroupDs.insertRow(99999);
								for (int ci = 0; ci < colGroupCols.size(); ci++) {
									String col = (String) colGroupCols.get(ci);
									String s = getStringFromDS(dsData, i, col);
									colGroupDs.setValue(row, col, s);
								}
							}
						}
					}					
					// Points the composite key at the result row the fill phase will read.
					key2Row.put(key.toString(), new Integer(i));
				}
				// Rows arrive in row-group order, so column combinations come in mixed order;
				// sorting with the stored order clause puts column headers in their own order.
				colGroupDs.sort();// 前面插入的时候是错的，这里需要再次排序才对
			}
			System.out.println(dsMap);
			System.out.println(selectColsMap);
			System.out.println(selectColsListMap);
			System.out.println(key2Row);

			tm.stamp("准备数据区数据映射完成");

			// 列扩展
			for (int row = 0; row < crossPoint.y; row++) {
				// Rows above the data area are processed top-down, so a parent level expands
				// before its children. Cloning copies the child templates under each new parent,
				// and filterData reads the parent's value from the tag above, so each copy is
				// filled with only the values under its own parent.
				Cell cell = sheet.cells(row, crossPoint.x);
				while (cell != null) {
					Object ttag = cell.getTag();
					if (cell.isMerged() && cell != cell.mergedBy()) {
						cell = getRightCell(sheet, cell);
						continue;
					}
					Cell rightCell = getRightCell(sheet, cell);//不能放在列扩展之后获取，因为列扩展可能会被扩展到cell和rightcell之间导致rightCell无效。
					// Only non-empty column fields expand; other tagged cells on the row are
					// stepped over.
					if (ttag instanceof CellTagConfig) {
						CellTagConfig ctc = (CellTagConfig) ttag;
						if (ctc.band.equals($Band_col)
								&& !ctc.column.equals("")) {
							TreeMap colGroupColsMap = (TreeMap) ((HashMap) colAreaMap
									.get(ctc.groupGuid)).get("cols");
							HashMap dbcolsPositionMap = (HashMap) ((HashMap) colAreaMap
									.get(ctc.groupGuid)).get("position");
							HashMap colAppendMap = (HashMap) ((HashMap) colAreaMap
									.get(ctc.groupGuid)).get("appendMap");
							HashMap switchHandleMap = (HashMap) ((HashMap) colAreaMap
									.get(ctc.groupGuid)).get("switchHandleMap");
							DataStore_2 dsCol = (DataStore_2) dsMap
									.get(ctc.groupGuid);
							colAppend(sheet, cell, dbcolsPositionMap,
									colGroupColsMap, dsCol, ctc, colAppendMap,
									crossPoint, switchHandleMap);
						}
					}
					cell = rightCell;
				}
			}

			// 列扩展后，再建立 collAppendMap2
			JSONObject colAppendMap2 = new JSONObject();
			// Built from the append maps after column expansion: "col_<c>" maps "groupLevel_<n>"
			// to column c followed by the columns appended from it, and col2GroupLevel maps
			// "col_<c>" to {"row_<r>": level}. A level-1 header at column 4 expanded into three
			// 2-wide copies gives groupLevel_1 = [4, 6, 8].
			JSONObject col2GroupLevel = new JSONObject();
			colAppendMap2.put("grouplevel", col2GroupLevel);

			Iterator it_colGroupGuid1 = colAreaMap.keySet().iterator();
			while (it_colGroupGuid1.hasNext()) {
				String colGroupGuid = (String) it_colGroupGuid1.next();
				HashMap colAppendMap = (HashMap) ((HashMap) colAreaMap
						.get(colGroupGuid)).get("appendMap");
				Iterator nodekey = colAppendMap.keySet().iterator();
				while (nodekey.hasNext()) {
					Cell cell = (Cell) nodekey.next();
					HashMap map = (HashMap) colAppendMap.get(cell);
					CellTagConfig ctc = (CellTagConfig) map.get("ctc");
					ArrayList appendList = (ArrayList) map.get("appendList");
					int colIndex = cell.getColumnIndex();
					int rowIndex = cell.getRowIndex();

					// 记录当前
					JSONObject js = colAppendMap2.getJSONObject("col_"+ colIndex, null);
					if (js == null) {
						js = new JSONObject();
						colAppendMap2.put("col_" + colIndex, js);
					}
					// A new array per entry, so a later cell with the same column and level
					// replaces the earlier one.
					JSONArray ja = new JSONArray();
					js.put("groupLevel_" + ctc.groupLevel, ja);
					ja.put(colIndex);
					if (col2GroupLevel.getJSONObject("col_" + colIndex, null) == null) 
						col2GroupLevel.put("col_" + colIndex,new JSONObject());
					col2GroupLevel.getJSONObject("col_" + colIndex, null).put("row_" + rowIndex,	ctc.groupLevel);

					for (int i = 0; i < appendList.size(); i++) {
						Cell tc = (Cell) appendList.get(i);
						int c = tc.getColumnIndex();
						ja.put(c);

						if (col2GroupLevel.getJSONObject("col_" + c, null) == null)
							col2GroupLevel.put("col_" + c, new JSONObject());
						col2GroupLevel
								.getJSONObject("col_" + c, null).put(	"row_" + tc.getRowIndex(), ctc.groupLevel);
					}
				}
			}

			System.out.println(colAppendMap2.toString());

			// 列展开按钮设置
			it_colGroupGuid1 = colAreaMap.keySet().iterator();
			// Each non-leaf header's handle is told which columns it hides: from its own column to
			// the right edge of the last child header under it.
			while (it_colGroupGuid1.hasNext()) {
				String colGroupGuid = (String) it_colGroupGuid1.next();
				TreeMap colGroupColsMap = (TreeMap) ((HashMap) colAreaMap
						.get(colGroupGuid)).get("cols");
				HashMap switchHandleMap = (HashMap) ((HashMap) colAreaMap
						.get(colGroupGuid)).get("switchHandleMap");
				int groupLevelCount = colGroupColsMap.keySet().size();
				Iterator nodekey = switchHandleMap.keySet().iterator();
				while (nodekey.hasNext()) {
					Cell cell = (Cell) nodekey.next();
					CellTagConfig ctc = (CellTagConfig) switchHandleMap.get(cell);
					SwitchHandle sh = (SwitchHandle) cell
							.getBrick($crossSwitch);
					if (sh == null)
						continue;
					if (ctc.groupLevel == groupLevelCount)
						continue;// 最后一层不需要展开

					int colIndex = cell.getColumnIndex();
					cell.getRowIndex();
					// The child level's column list, stored under this header's own column by the
					// child cell directly below it.
					JSONArray subCells = colAppendMap2
							.getJSONObject("col_" + colIndex, null)
							.getJSONArray("groupLevel_" + (ctc.groupLevel + 1),
									null);
					
					// A header at column 4 whose child headers sit in columns 4 and 6, the last
					// merged across 6 and 7, gives addColumns(4, 7).
					int nextRow = getDownCell(sheet, cell).getRowIndex();
					int lastCol = subCells.getInt(subCells.length() - 1);
					
					Cell lastSubCell = sheet.cells(nextRow, lastCol);
					if(lastSubCell.isMerged()) 
						lastSubCell = lastSubCell.getRightBottomCorner();
					sh.addColumns(colIndex, lastSubCell.getColumnIndex());
				}
			}
			
			tm.stamp("列扩展完成");

			// 行扩展
			for (int col = 0; col < crossPoint.x; col++) {
				// Same walk for row headers: each column left of the data area, top-down from the
				// first data row, so outer levels expand before inner ones.
				Cell cell = sheet.cells(crossPoint.y, col);
				while (cell != null) {
					Object ttag = cell.getTag();
					if (cell.isMerged() && cell != cell.mergedBy()) {
						cell = getDownCell(sheet, cell);
						continue;
					}
					Cell downCell = getDownCell(sheet, cell);
					if (ttag instanceof CellTagConfig) {
						CellTagConfig ctc = (CellTagConfig) ttag;
						if (ctc.band.equals($Band_row)
								&& !ctc.column.equals("")) {
							TreeMap rowGroupColsMap = (TreeMap) ((HashMap) rowAreaMap
									.get(ctc.groupGuid)).get("cols");
							HashMap dbcolsPositionMap = (HashMap) ((HashMap) rowAreaMap
									.get(ctc.groupGuid)).get("position");
							HashMap rowAppendMap = (HashMap) ((HashMap) rowAreaMap
									.get(ctc.groupGuid)).get("appendMap");
							HashMap switchHandleMap = (HashMap) ((HashMap) rowAreaMap
									.get(ctc.groupGuid)).get("switchHandleMap");
							DataStore_2 dsRow = (DataStore_2) dsMap
									.get(ctc.groupGuid);
							TimeMark tm1 = new TimeMark(false);
							rowAppend(sheet, cell, dbcolsPositionMap,
									rowGroupColsMap, dsRow, ctc, rowAppendMap,
									crossPoint, switchHandleMap);
							tm1
									.stamp(" rowappend  " + cell.getName()
											+ " ok");
						}
					}
					cell = downCell;
				}
			}

			tm.stamp("行扩展完成");

			// 行扩展后，再建立 rowAppendMap2
			JSONObject row2GroupLevel = new JSONObject();
			// Same shape as colAppendMap2 with rows and columns swapped.
			rowAppendMap2.put("grouplevel", row2GroupLevel);

			Iterator it_rowGroupGuid1 = rowAreaMap.keySet().iterator();
			while (it_rowGroupGuid1.hasNext()) {
				String rowGroupGuid = (String) it_rowGroupGuid1.next();
				HashMap rowAppendMap = (HashMap) ((HashMap) rowAreaMap
						.get(rowGroupGuid)).get("appendMap");
				Iterator nodekey = rowAppendMap.keySet().iterator();
				while (nodekey.hasNext()) {
					Cell cell = (Cell) nodekey.next();
					HashMap map = (HashMap) rowAppendMap.get(cell);
					CellTagConfig ctc = (CellTagConfig) map.get("ctc");
					ArrayList appendList = (ArrayList) map.get("appendList");
					int colIndex = cell.getColumnIndex();
					int rowIndex = cell.getRowIndex();
					// 记录当前
					JSONObject js = rowAppendMap2.getJSONObject("row_"
							+ rowIndex, null);
					if (js == null) {
						js = new JSONObject();
						rowAppendMap2.put("row_" + rowIndex, js);
					}
					JSONArray ja = new JSONArray();
					js.put("groupLevel_" + ctc.groupLevel, ja);
					ja.put(rowIndex);

					if (row2GroupLevel.getJSONObject("row_" + rowIndex, null) == null)
						row2GroupLevel.put("row_" + rowIndex, new JSONObject());
					row2GroupLevel.getJSONObject("row_" + rowIndex, null).put(
							"col_" + colIndex, ctc.groupLevel);

					for (int i = 0; i < appendList.size(); i++) {
						Cell tc = (Cell) appendList.get(i);
						int r = tc.getRowIndex();
						ja.put(r);

						if (row2GroupLevel.getJSONObject("row_" + r, null) == null)
							row2GroupLevel.put("row_" + r, new JSONObject());
						row2GroupLevel.getJSONObject("row_" + r, null).put(
								"col_" + tc.getColumnIndex(), ctc.groupLevel);
					}
				}
			}

			System.out.println(rowAppendMap2.toString());

			// 行展开按钮设置
			it_rowGroupGuid1 = rowAreaMap.keySet().iterator();
			// rowAppend never registers handles, so these maps stay empty and this loop does
			// nothing under the current settings.
			while (it_rowGroupGuid1.hasNext()) {
				String rowGroupGuid = (String) it_rowGroupGuid1.next();
				TreeMap rowGroupColsMap = (TreeMap) ((HashMap) rowAreaMap
						.get(rowGroupGuid)).get("cols");
				HashMap switchHandleMap = (HashMap) ((HashMap) rowAreaMap
						.get(rowGroupGuid)).get("switchHandleMap");
				int groupLevelCount = rowGroupColsMap.keySet().size();
				Iterator nodekey = switchHandleMap.keySet().iterator();
				while (nodekey.hasNext()) {
					Cell cell = (Cell) nodekey.next();
					CellTagConfig ctc = (CellTagConfig) switchHandleMap.get(cell);
					SwitchHandle sh = (SwitchHandle) cell
							.getBrick($crossSwitch);
					if (sh == null)
						continue;
					if (ctc.groupLevel == groupLevelCount)
						continue;// 最后一层不需要展开

					cell.getColumnIndex();
					int rowIndex = cell.getRowIndex();
					JSONArray subCells = rowAppendMap2
							.getJSONObject("row_" + rowIndex, null)
							.getJSONArray("groupLevel_" + (ctc.groupLevel + 1),
									null);
					
					int nextCol = getRightCell(sheet, cell).getColumnIndex();
					int lastRow = subCells.getInt(subCells.length() - 1);
					Cell lastSubCell = sheet.cells(lastRow, nextCol);
					if(lastSubCell.isMerged()) 
						lastSubCell = lastSubCell.getRightBottomCorner();
					sh.addRows(rowIndex,lastSubCell.getRowIndex());
				}
			}

			tm.stamp("伸展按钮设置完成");

			// 填充数据区数据
			for (int row = crossPoint.y; row < sheet.getRowCount(); row++) {
				// For each template data cell, rebuilds the composite key from the header tags in
				// its own row (row fields, at their recorded columns) and its own column (column
				// fields, at their recorded rows). Those tags hold the same strings used to build
				// key2Row, so a match gives the result row.
				for (int col = crossPoint.x; col < sheet.getColumnCount(); col++) {
					Cell cell = sheet.cells(row, col);
					Object ttag = cell.getTag();
					// Only merge owners and unmerged cells are filled.
					if (cell.isMerged() && cell != cell.mergedBy()) {
						continue;
					}
					if (ttag instanceof CellTagConfig) {
						CellTagConfig ctc = (CellTagConfig) ttag;
						if (ctc.band.equals($Band_data)
								&& !ctc.column.equals("")
								&& !ctc.aggregateType.equals("")) {
							StringBuffer key = new StringBuffer();

							JSONObject json = new JSONObject(ctc.groupGuid);
							String rowGroupGuid = json.getString("row", "");
							String colGroupGuid = json.getString("col", "");

							ArrayList rowGroupCols = (ArrayList) selectColsListMap
									.get(rowGroupGuid);
							ArrayList colGroupCols = (ArrayList) selectColsListMap
									.get(colGroupGuid);

							HashMap rowdbcolsPositionMap = null;
							HashMap coldbcolsPositionMap = null;
							if (rowAreaMap.containsKey(rowGroupGuid)) {
								rowdbcolsPositionMap = (HashMap) ((HashMap) rowAreaMap
										.get(rowGroupGuid)).get("position");
							}
							if (colAreaMap.containsKey(colGroupGuid)) {
								coldbcolsPositionMap = (HashMap) ((HashMap) colAreaMap
										.get(colGroupGuid)).get("position");
							}

							DataStore_2 dsData = (DataStore_2) dsMap
									.get(ctc.groupGuid);

							key.append(rowGroupGuid).append(";");
							key.append(colGroupGuid).append(";");

							if (rowGroupCols != null) {
								for (int ci = 0; ci < rowGroupCols.size(); ci++) {
									String colName = (String) rowGroupCols
											.get(ci);
									// Row fields sit left of the data area and column fields above
									// it, so the inserts made during expansion never move these
									// recorded positions.
									int gcol = ((Integer) rowdbcolsPositionMap
											.get(colName)).intValue();
									Cell gcell = sheet.cells(row, gcol);
									if (gcell.isMerged()) {
										gcell = gcell.mergedBy();
									}

									String s = gcell.getTag().toString();
									key.append(colName).append("=").append(s)
											.append(";");
								}
							}

							if (colGroupCols != null) {
								for (int ci = 0; ci < colGroupCols.size(); ci++) {
									String colName = (String) colGroupCols
											.get(ci);
									int grow = ((Integer) coldbcolsPositionMap
											.get(colName)).intValue();
									Cell gcell = sheet.cells(grow, col);
									if (gcell.isMerged()) {
										gcell = gcell.mergedBy();
									}
									String s = gcell.getTag().toString();
									key.append(colName).append("=").append(s)
											.append(";");
								}
							}

							// A match writes the aggregate and keeps the key on the cell as the
							// "cross_data_key" custom value.
							Object dataRow = key2Row.get(key.toString());
							if (dataRow == null) {
								cell.setValue(null);// 有可能因为前面的设置，而使之前有值的单元格变成无值
							} else {
								String dataColName = ctc
										.getAggregateColumnName();
								cell.setValue(dsData.getValue(((Integer) dataRow)
										.intValue(), dataColName));
								cell.setCustomValue("cross_data_key",
										key.toString()); 
							}
						}
					}
				}
			}

			tm.stamp("数据填充完成");

			// 修改数据区域中的公式，
			int rc = sheet.getRowCount();
			// Every formula cell on the sheet is checked; references to single cells that were
			// expanded become lists of the expanded cells.
			int cc = sheet.getColumnCount(); 
			
			ArrayList checkedCellList = new ArrayList();
			for (int row = 0; row < rc; row++) {
				for (int col = 0; col < cc; col++) {
					if (sheet.isCellNull(row, col))
						continue;
					Cell cell = sheet.cells(row, col);
					ArrayList list = cell.getDependList();
					if (list == null)
						continue;
					
					int dn = list.size();
					if (dn == 0)
						continue;

					checkedCellList.clear();
					int crow = cell.getRowIndex();
					int ccol = cell.getColumnIndex();

					// The dependency list is read again after redefine(0, 0), and only that fresh
					// list is used.
					cell.redefine(0, 0);
					list = cell.getDependList();
					if (list == null)
						continue;
					dn = list.size();
					for (int i = 0; i < dn; i++) {
						Depend depend = (Depend) list.get(i);
						ASTVarNode var = depend.node;
						int varKind = var.getToken().kind;
						// Only dependencies of these two token kinds that point into this same
						// sheet are rewritten.
						if (varKind == 11 || varKind == 10) {
							WorkSheet tsheet = sheet.getWorkBook().getWorkSheetByGuid(depend.SheetGuid);
							if (tsheet == null || tsheet != sheet)
								continue;

							String varName = var.getName();
							Cell dependCell = sheet.cells(varName);
							// checkedCellList is cleared per formula cell, so each referenced cell
							// is rewritten at most once per formula.
							if (checkedCellList.contains(dependCell))
								continue;

							checkedCellList.add(dependCell);
							int drow = dependCell.getRowIndex();
							int dcol = dependCell.getColumnIndex();


							// A dependency in the same row expands across columns, one in the same
							// column expands down rows, and one differing in both expands to the
							// full block.
							if (drow == crow && dcol != ccol) {
								// 处于同一行
								formulaColExpand(sheet, cell, dependCell, varName, crossPoint, colAppendMap2, col2GroupLevel);
							}

							if (dcol == ccol && drow != crow ) {
								// 处于同一列
								formulaRowExpand(sheet, cell, dependCell, varName, crossPoint, rowAppendMap2, row2GroupLevel);
							}

							//两者兼具
							if (dcol != ccol && drow != crow) {
								formulaRowColExpand(sheet, cell,dependCell,varName,crossPoint,rowAppendMap2,row2GroupLevel,colAppendMap2,col2GroupLevel); 
							}
						}
					}
				}
			}
			
			tm.stamp("公式修正结束");

		
			tm.stamp("交叉分析全部结束");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ff.hideInfoPane();
			sheet.setPaintPermit(true);
			sheet.getWorkSheetView().repaint();
		}
	}

	/**
	 * Resolves the field name to its store column index first.
	 */
	private String getStringFromDS(DataStore_2 ds, int row, String col) {
		int colIndex = ds.col2Index(col);
		return getStringFromDS(ds, row, colIndex);
	}

	/**
	 * Header tags and the composite keys in key2Row both come from here, which is why the fill
	 * phase can match them.
	 */
	private String getStringFromDS(DataStore_2 ds, int row, int col) {
		String vs = ds.getString(row, col);
		// 日期类型的值只保留前10位
		if (ds.getColumnProperty(col).getUniformDataType() == 4) {
			if (vs.length() > 10)
				vs = vs.substring(0, 10);
		}
		return vs;
	}

	//计算组的分组级别和分组id
	void calcRowGroupLevel(WorkSheet sheet, Cell cell, CellTagConfig ctc) {
		// 从行首向右遍历
		int col = cell.getColumnIndex();
		// The level is the count of row-band cells from column 0 through this cell in its row, the
		// cell itself included, since its own JSON tag still says row. The group id is taken from
		// an already converted row field to its left, else a fresh one. With row fields at columns
		// 0, 1 and 2, the cell at column 2 gets level 3 and the id of column 1, which took it from
		// column 0.
		int row = cell.getRowIndex();
		int groupLevel = 0;
		String groupGuid = DataStoreFactory.newGUID();

		int i = 0;
		Cell tcell = sheet.cells(row, i);
		while (tcell != null && tcell.getColumnIndex() <= col) {
			i++;
			Cell ltCell = tcell;
			if (tcell.isMerged())
				ltCell = tcell.getLeftTopCorner();
			JSONObject tag = null;
			Object o = ltCell.getTag();
			String band = "";
			// A cell without a tag, or with text that is not JSON, throws here and is skipped
			// without counting.
			try {
				if (o instanceof CellTagConfig) {
					band = ((CellTagConfig) o).band;
					if (band.equals($Band_row))
						groupGuid = ((CellTagConfig) o).groupGuid;
				} else {
					tag = new JSONObject(o.toString());
					band = tag.getString("band", "");
				}
			} catch (Exception e) {
				tcell = sheet.cells(row, i);
				continue;
			}
			if (band.equals($Band_row))
				groupLevel++;
			tcell = sheet.cells(row, i);
		}
		ctc.groupLevel = groupLevel;
		ctc.groupGuid = groupGuid;
	}

	/**
	 * Vertical twin of calcRowGroupLevel: counts column-band cells from row 0 down to this cell in
	 * its column and reuses the group id of a column field above.
	 */
	void calcColGroupLevel(WorkSheet sheet, Cell cell, CellTagConfig ctc) {
		// 从列首向下遍历
		int col = cell.getColumnIndex();
		int row = cell.getRowIndex();
		int groupLevel = 0;
		String groupGuid = DataStoreFactory.newGUID();

		int i = 0;
		Cell tcell = sheet.cells(0, col);
		while (tcell != null && tcell.getRowIndex() <= row) {
			i++;
			Cell ltCell = tcell;
			if (tcell.isMerged())
				ltCell = tcell.getLeftTopCorner();
			JSONObject tag = null;
			Object o = ltCell.getTag();
			String band = "";
			try {
				if (o instanceof CellTagConfig) {
					band = ((CellTagConfig) o).band;
					if (band.equals($Band_col))
						groupGuid = ((CellTagConfig) o).groupGuid;
				} else {
					tag = new JSONObject(o.toString());
					band = tag.getString("band", "");
				}
			} catch (Exception e) {
				tcell = sheet.cells(i, col);
				continue;
			}
			if (band.equals($Band_col))
				groupLevel++;
			tcell = sheet.cells(i, col);
		}
		ctc.groupLevel = groupLevel;
		ctc.groupGuid = groupGuid;
	}

	/**
	 * Looks right along the row from column 0 for the first row field and down the column from row
	 * 0 for the first column field, stopping at each first hit, and stores their group ids as
	 * {"row": ..., "col": ...}. Both are already CellTagConfig because of the scan order.
	 */
	void calcRowColGroupLevel(WorkSheet sheet, Cell cell, CellTagConfig ctc) {
		// 从行首向右遍历
		int col = cell.getColumnIndex();
		int row = cell.getRowIndex();
		String rowGroupGuid = null;
		String colGroupGuid = null;

		int i = 0;
		Cell tcell = sheet.cells(row, 0);
		while (tcell != null && tcell.getColumnIndex() <= col) {
			i++;
			Cell ltCell = tcell;
			if (tcell.isMerged())
				ltCell = tcell.getLeftTopCorner();

			Object o = ltCell.getTag();
			if (o instanceof CellTagConfig) {
				String band = ((CellTagConfig) o).band;
				if (band.equals($Band_row)) {
					rowGroupGuid = ((CellTagConfig) o).groupGuid;
					break;
				}
			}
			tcell = sheet.cells(row, i);
		}

		i = 0;
		tcell = sheet.cells(0, col);
		// 从列首向下遍历
		while (tcell != null && tcell.getRowIndex() <= row) {
			i++;
			Cell ltCell = tcell;
			if (tcell.isMerged())
				ltCell = tcell.getLeftTopCorner();
			Object o = ltCell.getTag();
			if (o instanceof CellTagConfig) {
				String band = ((CellTagConfig) o).band;
				if (band.equals($Band_col)) {
					colGroupGuid = ((CellTagConfig) o).groupGuid;
					break;
				}
			}
			tcell = sheet.cells(i, col);
		}
		JSONObject json = new JSONObject();
		json.put("row", rowGroupGuid);
		json.put("col", colGroupGuid);
		ctc.groupGuid = json.toString();
	}

	/**
	 * Used when the formula cell differs from the referenced cell in both row and column. The
	 * referenced cell must be deeper in both column and row levels, otherwise nothing changes.
	 * Then the reference becomes every cell of rows × columns, row by row: rows [10, 11] and
	 * columns [4, 6] give the names of (10,4), (10,6), (11,4), (11,6) joined by commas.
	 */
	void formulaRowColExpand(WorkSheet sheet, Cell cell, Cell dependCell,String varName, Point crossPoint, JSONObject rowAppendMap2, JSONObject row2GroupLevel, JSONObject colAppendMap2,JSONObject col2GroupLevel) {
		int row = cell.getRowIndex();
		int col = cell.getColumnIndex();
		int drow = dependCell.getRowIndex();
		int dcol = dependCell.getColumnIndex();

		int gl1 = getColGroupLevel(col2GroupLevel, row, col, crossPoint);
		int gl2 = getColGroupLevel(col2GroupLevel, drow, dcol, crossPoint);
		if (gl1 >= gl2)
			return;

		ArrayList cols = getColExpandListOnLevel(colAppendMap2, dcol, drow,	gl1 + 1, gl2);
		gl1 = getRowGroupLevel(row2GroupLevel, row, col, crossPoint);
		gl2 = getRowGroupLevel(row2GroupLevel, drow, dcol, crossPoint);
		if (gl1 >= gl2)
			return;

		ArrayList rows = getRowExpandListOnLevel(rowAppendMap2, drow, dcol,gl1 + 1, gl2);
		StringBuffer tsb = new StringBuffer();
		for (int rr = 0; rr < rows.size(); rr++) {
			int trow = ((Integer) rows.get(rr)).intValue();
			for (int cc = 0; cc < cols.size(); cc++) {
				int tcol = ((Integer) cols.get(cc)).intValue();
				tsb.append(ZExcel.rowColToName(trow, tcol));
				if (cc != (cols.size() - 1) || rr != (rows.size() - 1))
					tsb.append(",");
			}
		}
		String replaceTo = tsb.toString();
		cell.redefineReplace(varName, replaceTo);
	}

	/**
	 * Replaces a same-row reference by the referenced row's cells in every column expanded from
	 * it, from the formula cell's level plus one to the referenced cell's level. A formula in an
	 * ungrouped column (level 0) pointing at a level-1 header column 4 expanded to [4, 6, 8] gets
	 * the names of (drow,4), (drow,6), (drow,8).
	 */
	void formulaColExpand(WorkSheet sheet, Cell cell, Cell dependCell,String varName, Point crossPoint, JSONObject colAppendMap2, JSONObject col2GroupLevel) {
		int row = cell.getRowIndex();
		int col = cell.getColumnIndex();
		int drow = dependCell.getRowIndex();
		int dcol = dependCell.getColumnIndex();

		int gl1 = getColGroupLevel(col2GroupLevel, row, col, crossPoint);
		int gl2 = getColGroupLevel(col2GroupLevel, drow, dcol, crossPoint);
		if (gl1 >= gl2)
			return;

		ArrayList cols = getColExpandListOnLevel(colAppendMap2, dcol, drow,	gl1 + 1, gl2);
		StringBuffer tsb = new StringBuffer();
		for (int cci = 0; cci < cols.size(); cci++) {
			int tcol = ((Integer) cols.get(cci)).intValue();
			tsb.append(ZExcel.rowColToName(drow, tcol));
			if (cci != (cols.size() - 1))
				tsb.append(",");
		}
		String replaceTo = tsb.toString();
		cell.redefineReplace(varName, replaceTo);
	}

	/**
	 * Row counterpart of formulaColExpand: the same-column reference becomes the list of rows
	 * expanded from the referenced row, all in the referenced column.
	 */
	void formulaRowExpand(WorkSheet sheet, Cell cell, Cell dependCell,String varName, Point crossPoint, JSONObject rowAppendMap2, JSONObject row2GroupLevel) {
		int row = cell.getRowIndex();
		int col = cell.getColumnIndex();
		int drow = dependCell.getRowIndex();
		int dcol = dependCell.getColumnIndex();

		int gl1 = getRowGroupLevel(row2GroupLevel, row, col, crossPoint);
		int gl2 = getRowGroupLevel(row2GroupLevel, drow, dcol, crossPoint);
		if (gl1 >= gl2)
			return;

		ArrayList rows = getRowExpandListOnLevel(rowAppendMap2, drow, dcol,gl1 + 1, gl2);
		StringBuffer tsb = new StringBuffer();
		for (int cci = 0; cci < rows.size(); cci++) {
			int trow = ((Integer) rows.get(cci)).intValue();
			tsb.append(ZExcel.rowColToName(trow, dcol));
			if (cci != (rows.size() - 1))
				tsb.append(",");
		}
		String replaceTo = tsb.toString();
		cell.redefineReplace(varName, replaceTo);
	}

	/**
	 * Starts with the columns recorded for col at startGroupLevel and, while below endGroupLevel,
	 * replaces each by its own list at the next level. With col_4 level 1 = [4, 8], col_4 level 2
	 * = [4, 6] and col_8 level 2 = [8, 10], levels 1 to 2 give [4, 6, 8, 10]. Returns null when
	 * the column or level has no entry; row is passed along but not read.
	 */
	ArrayList getColExpandListOnLevel(JSONObject colAppendMap2, int col,int row, int startGroupLevel, int endGroupLevel) {
		JSONObject js = colAppendMap2.getJSONObject("col_" + col, null);
		if (js == null)
			return null;
		JSONArray ja = js.getJSONArray("groupLevel_" + startGroupLevel, null);
		if (ja == null)
			return null;
		ArrayList ret = new ArrayList();
		int n = ja.length();
		for (int i = 0; i < n; i++) 
			ret.add(new Integer(ja.getInt(i)));
		
		if(startGroupLevel == endGroupLevel) 
		   return ret;
		
		startGroupLevel++;
		ArrayList newRet = new ArrayList();
		for (int i = 0; i < ret.size(); i++) {
			int tcol = ((Integer) ret.get(i)).intValue();
			ArrayList tlist = getColExpandListOnLevel(colAppendMap2, tcol, row, startGroupLevel, endGroupLevel);
			newRet.addAll(tlist);
		}
		return newRet;
	}

	/**
	 * Same recursion over rowAppendMap2, following rows instead of columns; col is passed along
	 * but not read.
	 */
	ArrayList getRowExpandListOnLevel(JSONObject rowAppendMap2, int row, int col, int startGroupLevel,int endGroupLevel) {
		JSONObject js = rowAppendMap2.getJSONObject("row_" + row, null);
		if (js == null)
			return null;
		JSONArray ja = js.getJSONArray("groupLevel_" + startGroupLevel, null);
		if (ja == null)
			return null;
		ArrayList ret = new ArrayList();
		int n = ja.length();
		for (int i = 0; i < n; i++) 
			ret.add(new Integer(ja.getInt(i)));
		
		if(startGroupLevel == endGroupLevel) 
		   return ret;
		
		startGroupLevel++;
		ArrayList newRet = new ArrayList();
		for (int i = 0; i < ret.size(); i++) {
			int trow = ((Integer) ret.get(i)).intValue();
			ArrayList tlist = getRowExpandListOnLevel(rowAppendMap2, trow, col, startGroupLevel,endGroupLevel);
			newRet.addAll(tlist);
		}
		return newRet;
	}

	// 获取某元素在交叉分析定义中的分组级别，0为非公式列,row,col的公式也计入
	int getColGroupLevel(JSONObject col2GroupLevel, int row, int col,
			Point crossPoint) {
		// Rows inside the data area are treated as its first row, then the search moves upward for
		// the nearest header level recorded in this column, giving 0 when none. With col_4 holding
		// row_0 = 1 and row_1 = 2 and the data area starting at row 2, any data row gets 2.
		if (row >= crossPoint.y) {
			row = crossPoint.y;
		}
		int ret;
		JSONObject js = col2GroupLevel.getJSONObject("col_" + col, null);
		if(js == null) return 0;
		while (true) {
			if(row<0) break;
			row--;
			ret = js.getInt("row_" + row, -1);
			if (ret >= 0)
				return ret;
		}
		return 0;
	}

	/**
	 * Row counterpart: columns inside the data area are clamped to its first column, then the
	 * nearest level to the left in this row is returned, 0 when none.
	 */
	int getRowGroupLevel(JSONObject row2GroupLevel, int row, int col,
			Point crossPoint) {
		if (col >= crossPoint.x) {
			col = crossPoint.x;
		}
		int ret;
		JSONObject js = row2GroupLevel.getJSONObject("row_" + row, null);
		if(js == null) return 0;
		while (true) {
			if(col<0) break;
			col--;
			ret = js.getInt("col_" + col, -1);
			if (ret >= 0)
				return ret;
		}
		return 0;
	}

	/**
	 * 获取右侧的下一个单元格，合并区域中非左上角的单元格会被跳过
	 *
	 * @param sheet
	 * @param cell
	 * @return 右边没有单元格时返回null
	 */
	public Cell getRightCell (WorkSheet sheet, Cell cell) {
		// Starts after the end of a merged area. A next cell that belongs to a merge owned by
		// another cell is skipped by recursing from it, until an unmerged cell or a merge owner is
		// reached.
		int nextColIndex;
		if (!cell.isMerged()) {
			nextColIndex = cell.getColumnIndex() + 1; // 获取参照单元格右边单元格
		}
		else {
			nextColIndex = cell.getMergedRange().getEndCol() + 1;
		}
		// Reaching the column count means nothing lies to the right.
		if (nextColIndex == sheet.getColumnCount()) {
			return null; // 右边没有单元格了
		}
		else {
			Cell nextCell = sheet.cells(cell.getRowIndex(), nextColIndex);
			if (nextCell.isMerged() ) {
				if (nextCell != nextCell.mergedBy()) {
					return getRightCell (sheet, nextCell);
				} else {
					return nextCell;
				}
			} else {
				return nextCell;
			}
		}
	}

	/**
	 * 获取下方的下一个单元格，合并区域中非左上角的单元格会被跳过
	 * @param sheet
	 * @param cell
	 * @return 下边没有单元格时返回null
	 */
	public Cell getDownCell (WorkSheet sheet, Cell cell)
	{
		// Same stepping downward, using the end row of a merge.
		int nextRowIndex;
		if (!cell.isMerged())
		{
			nextRowIndex = cell.getRowIndex() + 1; // 获取参照单元格下边单元格
		}
		else
		{
			nextRowIndex = cell.getMergedRange().getEndRow() + 1;
		}
		if (nextRowIndex == sheet.getRowCount())
		{
			return null; // 下边没有单元格了
		}
		else
		{
			Cell nextCell = sheet.cells(nextRowIndex, cell.getColumnIndex());
			if (nextCell.isMerged() ) {
				if (nextCell != nextCell.mergedBy()) {
					return getDownCell(sheet, nextCell);
				} else {
					return nextCell;
				}
			} else {
				return nextCell;
			}
		}
	}

	/**
	 * Expands one column header template: writes the first distinct value into the template cell
	 * and, for each further value, inserts a copy of the template's column block to its right,
	 * clones everything below the header into it, and registers the new header cell. Afterwards
	 * the rows above are merged across the whole block so each parent spans its children. With a
	 * 2-wide template at column 4 and three values, copies go to columns 6–7 and 8–9, and the last
	 * inserted column is 9.
	 */
	private void colAppend(WorkSheet sheet, Cell cell, HashMap dbcolsPositionMap,
			TreeMap colGroupColsMap, DataStore_2 dsCol, CellTagConfig ctc,
			HashMap colAppendMap, Point crossPoint,HashMap switchHandleMap) {
		ArrayList data = new ArrayList();
		ArrayList sdata = new ArrayList(); // 字符类型数据
		// Read from the group store's column so header cells get the field's value type.
		int udt = dsCol.getColumnProperty(ctc.column).getUniformDataType();
		filterData(sheet, cell, dbcolsPositionMap, colGroupColsMap, dsCol, ctc,data, sdata);
		int rc = sheet.getRowCount();
		// Only headers above the last level get a handle; the last level has nothing beneath it to
		// hide.
		boolean needAddSwitchHandle = (ctc.groupLevel < colGroupColsMap.keySet().size());
		int mr = 0;
		int mc = 0;
		boolean merged = cell.isMerged();
		Property prop = cell.getProperty();
		EditStyle es = cell.getEditStyle();
		// mr and mc are the template's extra rows and columns; each copy uses the same span.
		if (merged) {
			Range r = cell.getMergedRange();
			mr = r.getEndRow() - r.getStartRow();
			mc = r.getEndCol() - r.getStartCol();
		}
		int startRow = cell.getRowIndex();
		int startCol = cell.getColumnIndex();

		HashMap map = new HashMap(); // 改变原则：任何新增的单元格都要添加到list中
		map.put("ctc", ctc);
		ArrayList appendList = new ArrayList();
		map.put("appendList", appendList);
		colAppendMap.put(cell, map);

		// With no values the cell shows "--", its tag becomes "--", and the append entry stays
		// with an empty list.
		if (data.size() == 0) { // 没有数据
			Object value = "--";
			cell.setValue(value);
			cell.setTag("--");
			return;
		}

		// 如果插入改单元格，那么后面单元格的列模板也要定义给他
		if (startRow + mr + 1 < rc) {
			// Registers each cell of the row just below the header with this config, so copies
			// made below can be recorded against it; if that cell is itself a column field, its
			// own colAppend later replaces the entry.
			for (int i = 0; i <= mc; i++) {
				Cell ncell = sheet.cells(startRow + mr + 1, startCol + i);
				HashMap nmap = new HashMap();
				nmap.put("ctc", ctc);
				ArrayList nappendList = new ArrayList();
				nmap.put("appendList", nappendList);
				colAppendMap.put(ncell, nmap);
			}
		}

		ColumnPropertyManage CP = sheet.getColumnPropertyManage();
		Object value = data.get(0);
		cell.setCellValueType(udt);
		cell.setValue(value);
		// The handle sits at the cell's left edge, 16 pixels wide, and the padding keeps the text
		// clear of it.
		if(needAddSwitchHandle){
			SwitchHandle sh = ff.book.createSwitchHandle($crossSwitch);
			sh.setBounds(0,0,16,16);//扩展按钮宽为16个象素
			cell.addBrick(sh);
			cell.setProperty("padding-left",new Integer(16));
			switchHandleMap.put(cell,ctc);
		}
		
		// The tag holds the string form of the value; child headers and the fill phase read it.
		cell.setTag(sdata.get(0));

		// 如果data长度比较大，那么这里插入的列也跟着越来越多
		for (int di = 1; di < data.size(); di++) {
			int toStartCol = startCol + (mc + 1) * di;
			int toEndCol = startCol + (mc + 1) * (di + 1) - 1;

			// Inserts mc + 1 blank columns for this copy, shifting everything to their right.
			sheet.insertMultiColumn(toStartCol, toEndCol);

			appendList.add(sheet.cells(startRow, toStartCol));
			for (int ci = toStartCol; ci <= toEndCol; ci++) {
				// New columns take the widths of the matching template columns.
				CP.setColumnWidth(ci, CP.getColumnWidth(startCol	+ (ci - toStartCol)));

				// Each new column's cell in the next row is added to the append list of the
				// template cell it copies.
				if (startRow + mr + 1 < rc) {
					Cell tcell = sheet.cells(startRow + mr + 1, startCol	+ (ci - toStartCol));
					((ArrayList) ((HashMap) colAppendMap.get(tcell))	.get("appendList")).add(sheet.cells(startRow + mr + 1, ci));
				}
			}

			if (merged)
				sheet.Merge(startRow, toStartCol, startRow + mr, toEndCol);

			Cell tcell = sheet.cells(startRow, toStartCol);
			tcell.setCellValueType(udt);
			tcell.setValue(data.get(di));
			if(needAddSwitchHandle){
				SwitchHandle tsh = ff.book.createSwitchHandle($crossSwitch);
				tsh.setBounds(0,0,16,16);//扩展按钮宽为16个象素
				tcell.addBrick(tsh);
				tcell.setProperty("padding-left",new Integer(16));
				switchHandleMap.put(tcell,ctc);
			}
			tcell.setTag(sdata.get(di));
			tcell.setProperty(prop);
			tcell.setEditStyle(es);

			if (startRow + mr + 1 < rc) {
				// Copies the template block's cells from the next row down into the new columns,
				// tags included, so child templates in each copy are expanded later.
				cloneColumn(sheet, startRow + mr + 1, startCol, startCol + mc,	toStartCol, toEndCol,crossPoint);
			}
		}

		// 向上方扩充合并单元格,扩充范围为前面一批新插入的列
		int lastInsertedColIndex = startCol + (mc + 1) * data.size() - 1;

		// The row above is merged across to lastInsertedColIndex; each higher header row is then
		// handled too: an unmerged cell is merged across, and a merge that stops short of the
		// block is remade wide enough.
		int upRow = startRow - 1;
		Cell upCell = sheet.cells(upRow, startCol);

		if (startRow >= 0)
			if (!upCell.isMerged()) {
				sheet.Merge(upRow, startCol, upRow, lastInsertedColIndex);
			} else {
				Range r = upCell.getMergedRange();
				if (r.getEndCol() != lastInsertedColIndex) {
					sheet.Merge(r.getStartRow(), r.getStartCol(), r.getEndRow(),lastInsertedColIndex);
				}
			}

		while (upRow > 0) {
			if (upCell.isMerged())
				upRow = upCell.getLeftTopCorner().getRowIndex() - 1;
			else
				upRow = upRow - 1;
			upCell = sheet.cells(upRow, startCol);
			if (!upCell.isMerged()) {
				sheet.Merge(upRow, startCol, upRow, lastInsertedColIndex);
				continue;
			}
			Range r = upCell.getMergedRange();
			if (r.getEndCol() != lastInsertedColIndex) {
				sheet.Merge(r.getStartRow(), r.getStartCol(), r.getEndRow(),
						lastInsertedColIndex);
			}
		}
	}

	/**
	 * Row header counterpart of colAppend: inserts row blocks below the template, clones the
	 * columns right of the header into them, and merges the columns to the left down over all new
	 * rows. No handles are added here.
	 */
	private void rowAppend(WorkSheet sheet, Cell cell, HashMap dbcolsPositionMap,
			TreeMap rowGroupColsMap, DataStore_2 dsRow, CellTagConfig ctc,
			HashMap rowAppendMap, Point crossPoint,HashMap switchHandleMap) {
		TimeMark tm1 = new TimeMark(false);
		TimeMark tm = new TimeMark(false);
		int udt = dsRow.getColumnProperty(ctc.column).getUniformDataType();
		
		ArrayList data = new ArrayList();
		ArrayList sdata = new ArrayList(); // 字符类型数据
		filterData(sheet, cell, dbcolsPositionMap, rowGroupColsMap, dsRow, ctc,	data, sdata);
		int cc = sheet.getColumnCount();
		tm1.stamp("append row "+cell.getName()+"  filter data  cost");
		boolean needAddSwitchHandle = (ctc.groupLevel < rowGroupColsMap.keySet().size());
		needAddSwitchHandle = false;// 取消展开按钮功能
		
		int mr = 0;
		int mc = 0;
		boolean merged = cell.isMerged();
		Property prop = cell.getProperty();
		EditStyle es = cell.getEditStyle();
		if (merged) {
			Range r = cell.getMergedRange();
			mr = r.getEndRow() - r.getStartRow();
			mc = r.getEndCol() - r.getStartCol();
		}
		int startRow = cell.getRowIndex();
		int startCol = cell.getColumnIndex();

		HashMap map = new HashMap(); // 改变原则：任何新增的单元格都要添加到list中
		map.put("ctc", ctc);
		ArrayList appendList = new ArrayList();
		map.put("appendList", appendList);
		rowAppendMap.put(cell, map);

		if (data.size() == 0) { // 没有数据
			Object value = "--";
			cell.setValue(value);
			cell.setTag("--");
			return;
		}

		// 如果插入改单元格，那么后面单元格的列模板也要定义给他
		if (startCol + mc + 1 < cc) {
			// Registers each cell of the column just right of the header with this config, so
			// copies made to the right can be recorded against it.
			for (int i = 0; i <= mr; i++) {
				Cell ncell = sheet.cells(startRow + i, startCol + mc + 1);
				HashMap nmap = new HashMap();
				nmap.put("ctc", ctc);
				ArrayList nappendList = new ArrayList();
				nmap.put("appendList", nappendList);
				rowAppendMap.put(ncell, nmap);
			}
		}

		RowPropertyManage RP = sheet.getRowPropertyManage();
		Object value = data.get(0);
		cell.setCellValueType(udt);
		cell.setValue(value);
		cell.setTag(sdata.get(0));
		
		if(needAddSwitchHandle){
			SwitchHandle sh = ff.book.createSwitchHandle($crossSwitch);
			sh.setBounds(0,0,16,16);//扩展按钮宽为16个象素
			cell.addBrick(sh);
			cell.setProperty("padding-left",new Integer(16));
			switchHandleMap.put(cell,ctc);
		}

		
		tm1.stamp("before  append");
		// 如果data长度比较大，那么这里插入的行也跟着越来越多
		for (int di = 1; di < data.size(); di++) {//共需扩展的份数
			// With a 2-high template at row 10 and three values, copies go to rows 12–13 and
			// 14–15.
			int toStartRow = startRow + (mr + 1) * di;
			int toEndRow = startRow + (mr + 1) * (di + 1) - 1;

			tm1.stamp("before  insert  Multi Row");
			sheet.insertMultiRow(toStartRow, toEndRow);
			tm1.stamp("after  insert  Multi Row");

			appendList.add(sheet.cells(toStartRow, startCol));
			for (int ci = toStartRow; ci <= toEndRow; ci++) {
				RP.setRowHeight(ci, RP.getRowHeight(startRow + (ci - toStartRow)));
				
				tm1.stamp("after  set Row  height ");
				if (startCol + mc + 1 < cc) {
					Cell tcell = sheet.cells(startRow + (ci - toStartRow),startCol + mc + 1);
					((ArrayList) ((HashMap) rowAppendMap.get(tcell))	.get("appendList")).add(sheet.cells(ci, startCol + mc + 1));
				}
			}
			if (merged) {
				sheet.Merge(toStartRow, startCol, toEndRow, startCol + mc);
				tm1.stamp("after merge cell ");
			}

			Cell tcell = sheet.cells(toStartRow, startCol);
			tcell.setCellValueType(udt);
			tcell.setValue(data.get(di));
			tcell.setTag(sdata.get(di));
			
			tm1.stamp("after  set value and tag");
			
			if(needAddSwitchHandle){
				SwitchHandle tsh = ff.book.createSwitchHandle($crossSwitch);
				tsh.setBounds(0,0,16,16);//扩展按钮宽为16个象素
				tcell.addBrick(tsh);
				tcell.setProperty("padding-left",new Integer(16));
				switchHandleMap.put(tcell,ctc);
			}
			tcell.setProperty(prop);
			
			tm1.stamp("after set property");
			
			tcell.setEditStyle(es);
			
			tm1.stamp("after  set edit style");

			// Copies the template rows from the next column rightward, including data cells, their
			// tags and formulas.
			if (startCol + mc + 1 < cc) {
				cloneRow(sheet, startCol + mc + 1, startRow, startRow + mr,toStartRow, toEndRow, crossPoint);
				tm1.stamp("after  clone Row");
			}
		
		}
		tm1.stamp("after append");
		// 向左方扩充合并单元格,扩充范围为前面一批新插入的行
		int lastInsertedRowIndex = startRow + (mr + 1) * data.size() - 1;

		// The column just left of the template is merged down to the last inserted row.
		int leftCol = startCol - 1;
		Cell leftCell = null;
		if(leftCol>=0){
			leftCell = sheet.cells(startRow, leftCol);
			if (!leftCell.isMerged()) {
				sheet.Merge(startRow, leftCol, lastInsertedRowIndex, leftCol);
			} else {
				Range r = leftCell.getMergedRange();
				if (r.getEndRow() != lastInsertedRowIndex) {
					sheet.Merge(r.getStartRow(), r.getStartCol(), lastInsertedRowIndex, r.getEndCol());
				}
			}
		}
		tm1.stamp("check left col   merge  property  ");
		// Further columns to the left: an unmerged cell is merged down, and a shorter merge is
		// unmerged and remade down to the last inserted row.
		while (leftCol > 0) {
			if (leftCell.isMerged())
				leftCol = leftCell.getLeftTopCorner().getColumnIndex() - 1;
			else
				leftCol = leftCol - 1;
			leftCell = sheet.cells(startRow, leftCol);
			if (!leftCell.isMerged()) {
				sheet.Merge(startRow, leftCol, lastInsertedRowIndex, leftCol);
				continue;
			}
			Range r = leftCell.getMergedRange();
			if (r.getEndRow() < lastInsertedRowIndex) {
				sheet.UnMerge(r);
				sheet.Merge(r.getStartRow(), r.getStartCol(), lastInsertedRowIndex, r.getEndCol());
			}
		}
		tm1.stamp(cell.getName() + "  append over");
		tm.stamp(cell.getName() + "  append over");
	}

	/**
	 * For every column from startCol to the sheet's last, copies each template row to its target
	 * row. The definition is copied as text; formulas are then shifted by rowOffset with
	 * crossPoint minus one as the other arguments to redefine. Properties, edit style, merge spans
	 * and tags are copied too, so a copied tag makes the copy a template for later expansion and
	 * filling. Non-owner cells of a merge are skipped, and the owner's merge is recreated.
	 */
	private void cloneRow(WorkSheet sheet, int startCol, int fromStartRow,
			int fromEndRow, int toStartRow, int toEndRow, Point crossPoint) {
		TimeMark tm1 = new TimeMark(false);
		tm1.stamp(" 开始cloneRow");
		int rowOffset = toStartRow - fromStartRow;
		int cc = sheet.getColumnCount();
		for (int col = startCol; col < cc; col++) { 
			for (int row = fromStartRow, toRow = toStartRow; row <= fromEndRow; row++, toRow++) {
				Cell sCell = sheet.cells(row, col);
				if (sCell.isMerged() && sCell.mergedBy() != sCell)
					continue;
				Cell dCell = sheet.cells(toRow, col);

				sCell.redefine(0, 0); // 只引用纯数字
				String define = sCell.getDefine().trim();
				dCell.setValue(define);
				tm1.stamp(dCell.getName()+" set Value "+define);
				if (define.startsWith("=")) {// 是一个公式
					dCell.redefine(rowOffset, 0, crossPoint.y - 1,crossPoint.x - 1);// 再次修复引用对像 参照的是当前数据表起始
					tm1.stamp(" redefine ");
				}
				dCell.setProperty(sCell.getProperty());
				dCell.setEditStyle(sCell.getEditStyle());
				if (sCell.isMerged()) {
					Range r = sCell.getMergedRange();
					int mr = r.getEndRow() - r.getStartRow();
					int mc = r.getEndCol() - r.getStartCol();
					sheet.Merge(toRow, col, toRow + mr, col + mc);
					tm1.stamp("merte cell ");
				}
				dCell.setTag(sCell.getTag());
				
				tm1.stamp(dCell.getName()+"    ok===============");
			}
		}
		tm1.stamp (" cloneRow结束");
	}

	/**
	 * Column counterpart of cloneRow, copying from startRow to the last row and shifting formulas
	 * by colOffset.
	 */
	private void cloneColumn(WorkSheet sheet, int startRow, int fromStartCol,
			int fromEndCol, int toStartCol, int toEndCol,Point crossPoint) {
		int colOffset = toStartCol - fromStartCol;
		int rc = sheet.getRowCount();
		for (int row = startRow; row < rc; row++) {
			for (int col = fromStartCol, toCol = toStartCol; col <= fromEndCol; col++, toCol++) {
				Cell sCell = sheet.cells(row, col);
				if (sCell.isMerged() && sCell.mergedBy() != sCell)
					continue;
				Cell dCell = sheet.cells(row, toCol);

				sCell.redefine(0, 0); // 只引用纯数字
				String define = sCell.getDefine().trim();
				dCell.setValue(define);

				if (define.startsWith("=")) {// 是一个公式

					dCell.redefine(0, colOffset, crossPoint.y - 1,crossPoint.x - 1);// 再次修复引用对像 参照的是当前数据表起始
				}
				dCell.setProperty(sCell.getProperty());
				dCell.setEditStyle(sCell.getEditStyle());
				if (sCell.isMerged()) {
					Range r = sCell.getMergedRange();
					int mr = r.getEndRow() - r.getStartRow();
					int mc = r.getEndCol() - r.getStartCol();
					sheet.Merge(row, toCol, row + mr, toCol + mc);
				}
				dCell.setTag(sCell.getTag());
			}
		}
	}

	/**
	 * Collects, in store order, the distinct values of ctc.column from rows whose parent fields
	 * equal the values shown in this header's parents. Parent values come from the tags at the
	 * recorded positions of levels 1 to groupLevel - 1. Under a dept header tagged "Sales", a
	 * region field gets every region from rows where dept is "Sales". ret receives raw values and
	 * sret their string forms.
	 */
	private void filterData(WorkSheet sheet, Cell cell, HashMap dbcolsPositionMap,
			TreeMap colGroupColsMap, DataStore_2 ds, CellTagConfig ctc,
			ArrayList ret, ArrayList sret) {
		if (ret == null)
			ret = new ArrayList();
		if (sret == null)
			sret = new ArrayList();
		if (ctc.column.equals(""))
			return;
		// Column fields keep their own column and look up each parent's row; row fields keep their
		// row and look up each parent's column.
		int col = ((ctc.band.equals($Band_col)) ? cell.getColumnIndex() : 0);
		int row = ((ctc.band.equals($Band_row)) ? cell.getRowIndex() : 0);
		int rc = ds.getRowCount();

		String[] dbcols = new String[ctc.groupLevel];
		String[] pClassValue = new String[ctc.groupLevel];

		for (int gi = 1; gi < ctc.groupLevel; gi++) {
			String colName = ((CellTagConfig) colGroupColsMap.get(new Integer(
					gi))).column;
			dbcols[gi - 1] = colName;

			if (ctc.band.equals($Band_col))
				row = ((Integer) dbcolsPositionMap.get(colName)).intValue();
			if (ctc.band.equals($Band_row))
				col = ((Integer) dbcolsPositionMap.get(colName)).intValue();

			Cell tcell = sheet.cells(row, col);

			if (tcell.isMerged())
				tcell = tcell.getLeftTopCorner();
			// Merged parents are read at their top-left cell, where the tag lives.
			String v = tcell.getTag().toString();
			pClassValue[gi - 1] = v;
		}

		for (int i = 0; i < rc; i++) {
			boolean ok = true;
			for (int gi = 1; gi < ctc.groupLevel; gi++) {
				String v2 = ds.getString(i, dbcols[gi - 1]);
				String v = pClassValue[gi - 1];
				if (!v.equals(v2)) {
					ok = false;
					break;
				}
			}
			if (ok) {
				Object v = ds.getValue(i, ctc.column);
				
				// Null values are kept only when groupColAllowNullValue is true; duplicates are
				// judged by ret.contains on the raw values.
				if ((v != null || groupColAllowNullValue) && !ret.contains(v)) {
					ret.add(v);
					sret.add(getStringFromDS(ds, i, ctc.column));
				}
			}
		}
	}

	// v1,v2 是tag 项，而不是value
	boolean ObjectEqual(Object v1, Object v2) {
		// Two nulls match and one null does not; strings compare as text, dates after conversion
		// through ObjectTool, numbers by double value, and anything else after conversion to
		// Double. Integer 3 and Double 3.0 match. Any exception, such as a String compared against
		// another type, gives false.
		try {
			if (v1 == null && v2 != null)
				return false;
			if (v1 != null && v2 == null)
				return false;
			if (v1 == null && v2 == null)
				return true;

			if (v1 instanceof String) {
				if (((String) v1).compareTo((String) v2) == 0)
					return true;
				else
					return false;
			}

			if (v1 instanceof Date) {
				Date d1 = (Date) ObjectTool.ChangeType(v1,
						"java.util.Date");
				Date d2 = (Date) ObjectTool.ChangeType(v2,
						"java.util.Date");
				if (d1.compareTo(d2) == 0)
					return true;
				else
					return false;
			}

			if (v1 instanceof Number) {
				double d1 = ((Number) v1).doubleValue();
				double d2 = ((Number) v2).doubleValue();
				if (d1 == d2)
					return true;
				else
					return false;
			}

			Double d1 = (Double) ObjectTool.ChangeType(v1,
					"java.lang.Double");
			Double d2 = (Double) ObjectTool.ChangeType(v2,
					"java.lang.Double");
			if (d1.compareTo(d2) == 0)
				return true;
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Brick name used to look up a header's switch handle.
	 */
	public static String $crossSwitch = "crossSwitch";
	/**
	 * These match the "band" values in the template tags.
	 */
	public static String $Band_row = "row";
	public static String $Band_col = "col";
	public static String $Band_data = "data";
}
