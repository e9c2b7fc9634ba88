/*
 * Defines, as static JSON arrays, the common operations for bill modules and for report modules.
 * Each entry has an operationid, a display name and nullIsGranted set to true. The static
 * initializers fill the arrays when the class loads. They are public mutable fields, so every
 * caller sees the same instances.
 */
package renrevia;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreOperationID {
	//单据操作和报表操作的通用定义，这里的操作均为nullIsGranted=true

	//单据操作的通用的id，code
	public static JSONArray billOperation=new JSONArray();
	static{
		billOperation.put(new JSONObject().put("operationid","newBill").put("name", "新增单据").put("nullIsGranted", true));
		billOperation.put(new JSONObject().put("operationid","editBill").put("name", "编辑单据").put("nullIsGranted", true));
		billOperation.put(new JSONObject().put("operationid","viewBill").put("name", "查看单据").put("nullIsGranted", true));
		billOperation.put(new JSONObject().put("operationid","deleteBill").put("name", "删除单据").put("nullIsGranted", true));
		billOperation.put(new JSONObject().put("operationid","verifyBill").put("name", "审核/取消审核").put("nullIsGranted", true));
		billOperation.put(new JSONObject().put("operationid","listPrint").put("name", "单据列表打印").put("nullIsGranted", true));
		billOperation.put(new JSONObject().put("operationid","listExport").put("name", "单据列表导出").put("nullIsGranted", true));

		billOperation.put(new JSONObject().put("operationid","saveBill").put("name", "单据保存").put("nullIsGranted", true));
		billOperation.put(new JSONObject().put("operationid","printBill").put("name", "单据打印").put("nullIsGranted", true));
		billOperation.put(new JSONObject().put("operationid","editExport").put("name", "单据导出").put("nullIsGranted", true));
	}
	/**
	 * Two entries, export and print, following the same field layout as billOperation.
	 */
	public static JSONArray reportOperation=new JSONArray();
	static{
		reportOperation.put(new JSONObject().put("operationid","exportReport").put("name", "报表导出").put("nullIsGranted", true));
		reportOperation.put(new JSONObject().put("operationid","printReport").put("name", "报表打印").put("nullIsGranted", true));
	}

}
