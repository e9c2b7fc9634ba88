/*
 * Serializable with a fixed serialVersionUID of 1L. value is serialized along with the rest, so
 * whatever is put in it must be serializable too, or writing throws NotSerializableException.
 */
package dalnerio.flow.applet;

import java.io.Serializable;

/**
 * 表单单元格与Excel单元格的坐标对应：row,col为工作表中的位置，dbrow为数据源行号，
 * excelRow为Excel中的行号，value由服务端从Excel读出后填入。
 */
public class CoordinateConfigForImportExcelData implements Serializable {
	private static final long serialVersionUID = 1L;

	public int row;
	public int col;
	public int dbrow;
	public int excelRow;
	public Object value = null;

	public CoordinateConfigForImportExcelData(int row, int col, int dbrow, int excelRow) {
		this.row = row;
		this.col = col;
		this.dbrow = dbrow;
		this.excelRow = excelRow;
	}

	public String toString() {
		return "row=" + row + " col=" + col + " dbrow=" + dbrow + " excelRow=" + excelRow + " value=" + value;
	}
}
