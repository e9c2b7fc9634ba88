/*
 * Fixed operation codes for bills, codes and reports, with one table per kind that maps each
 * grantable code to its name.
 */
package dalnerio.flow.applet;

import java.util.LinkedHashMap;

/**
 * 资源上的细分操作编号（0表示资源本身），以及单据、代码、报表各自可授权的操作及其名称。
 */
public class RBAC_Operation {

	/**
	 * Each kind has its own range, bills 1–4, codes 11–13 and reports 21–23, so a code alone tells
	 * its kind.
	 */
	public static final int $newBill = 1;
	public static final int $editBill = 2;
	public static final int $viewBill = 3;
	public static final int $deleteBill = 4;

	public static final int $newCode = 11;
	public static final int $editCode = 12;
	public static final int $deleteCode = 13;

	public static final int $viewReport = 21;
	public static final int $exportReport = 22;
	public static final int $printReport = 23;

	/** 单据的操作：操作编号(Integer) -> 名称 */
	public static final LinkedHashMap billRightMap = new LinkedHashMap();
	/** 代码的操作 */
	public static final LinkedHashMap codeRightMap = new LinkedHashMap();
	/** 报表的操作 */
	public static final LinkedHashMap reportRightMap = new LinkedHashMap();

	static {
		// LinkedHashMap keeps insertion order, so iterating a table yields its operations in the
		// order they are put here, lowest code first.
		billRightMap.put(Integer.valueOf($newBill), "新增单据");
		billRightMap.put(Integer.valueOf($editBill), "编辑单据");
		billRightMap.put(Integer.valueOf($viewBill), "查看单据");
		billRightMap.put(Integer.valueOf($deleteBill), "删除单据");

		codeRightMap.put(Integer.valueOf($newCode), "新增代码");
		codeRightMap.put(Integer.valueOf($editCode), "编辑代码");
		codeRightMap.put(Integer.valueOf($deleteCode), "删除代码");

		reportRightMap.put(Integer.valueOf($viewReport), "查看报表");
		reportRightMap.put(Integer.valueOf($exportReport), "导出报表");
		reportRightMap.put(Integer.valueOf($printReport), "打印报表");
	}
}
