/*
 * Base listener for workbook events: each void callback does nothing, and the callbacks that
 * answer a question return neutral values, true for print, edit and balloon-tip permissions, null
 * for tooltips and dynamic lists, and the value unchanged before write-back. A subclass overrides
 * only the events it needs.
 */
package excel.event.adapter;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;

import excel.brick.Chart;
import excel.core.Cell;
import excel.core.WorkSheet;
import excel.core.WorkSheetView;

/**
 * 工作簿事件的监听者。各方法为空的默认处理，需要的事件由子类覆盖。
 */
public class WorkBookAdapter {

	public void onTreeSelectionChanged(String treeName, String group, String text, String data) {
	}

	public void beginEdit(WorkSheet sheet, int row, int col, int dbRow) {
	}

	public void endEdit(WorkSheet sheet, int editingRow, int editingCol, int dbRow, boolean enterKeyPressed,
			boolean isShiftDown, boolean isControlDown) {
	}

	public void editFocusChanged(WorkSheet sheet, int originLastRow, int originLastCol, int originNewRow, int originNewCol) {
	}

	public void keyPressed(WorkSheet sheet, KeyEvent e, int editingRow, int editingCol, int dbRow) {
	}

	public void keyReleased(WorkSheet sheet, KeyEvent e, int editingRow, int editingCol, int dbRow) {
	}

	public void VirtualButtonClicked(WorkSheet sheet, Cell cell, String brickAlias) {
	}

	public void CellValueChangedByEdit(WorkSheet sheet, Cell cell, Object dbValue, int innerRow) {
	}

	public void CellValueChanged(WorkSheet sheet, Cell cell, Object oldValue, Object newValue, int innerRow) {
	}

	public void CellClicked(WorkSheet sheet, Cell cell, int innerRow) {
	}

	public void CellRightClicked(WorkSheet sheet, Cell cell, int innerRow) {
	}

	public void CellDblClicked(WorkSheet sheet, Cell cell, int innerRow) {
	}

	public void onMouseMove(WorkSheetView view, Cell cell, MouseEvent e) {
	}

	public void LoadPrintConfig(WorkSheet sheet) {
	}

	public void SavePrintConfig(WorkSheet sheet) {
	}

	/**
	 * The default permits printing every sheet.
	 */
	public boolean canPrintWorkSheet(WorkSheet sheet) {
		return true;
	}

	public void afterPrintWorkSheet(WorkSheet sheet) {
	}

	public void chartDataDecorate(WorkSheet sheet, Chart chart, ArrayList data) {
	}

	public void refreshEditStyleOfCell(WorkSheet sheet, Cell cell, int innerRow) {
	}

	/** 按交互过滤定义取得下拉列表的数据（值到显示文字），不处理时返回null */
	public Map buildDynamicDDLB(String ddlbConfig, int currentRow) {
		// Null means no dynamic list is supplied.
		return null;
	}

	public void sheetActiveStateChanged(WorkSheet activeSheet, WorkSheet deActiveSheet) {
	}

	public void onContextMenuClicked(WorkSheet sheet, Cell cell, int innerRow, String menuName) {
	}

	/** 编辑结束、写回单元格之前对值的处理，返回要写回的值 */
	public Object afterEditFocusLostAndBeforeWriteBackToCell(WorkSheet sheet, Cell cell, Object value, int innerRow) {
		// The default hands back the value it was given, so it is written unchanged.
		return value;
	}

	public boolean isCellEditable(WorkSheet sheet, Cell cell, int innerRow) {
		// The default permits editing every cell.
		return true;
	}

	public void currentBindRowChanged(String dsname, int row) {
	}

	/** 单元格的提示文字，返回null时用单元格自己的提示 */
	public String buildToolTip(WorkSheet sheet, Cell cell, int innerRow) {
		// Null means no tooltip is supplied here.
		return null;
	}

	public void popupedWorkSheetOnOK(WorkSheet dialogWorkSheet) {
	}

	public void popupedWorkSheetOnCancel(WorkSheet dialogWorkSheet) {
	}

	public boolean isBalloonTipEditPermit(String dataSource, String dbcol, int dbRow) {
		return true;
	}
}
