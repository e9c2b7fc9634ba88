/*
 * Tests task classes, tasks and their owners, scripts, run logs, forced stops and data mining
 * steps through the admin client from OfficeJobs. Results are checked with sql queries, bean page
 * fields and each task's daily log file. newTask sets up a usable task: its own class, the task,
 * an optional script and an edit that enables it all day. The calls return before runs end, so
 * tests poll DalnerioTaskManage or the log through waitFor.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import dalnerio.util.FF;

/** Tasks: task classes, tasks and their owners, scripts, logs, forced stop and data mining (dalnerio.task). */
public class TaskJobsTest extends OfficeJobs {

	static final String TM = "dalnerio.task.rpc.TaskManage";
	static final String DM = "dalnerio.task.rpc.TaskDataMiningDefine";

	/**
	 * Creates a class named 类别<name> with the task in it. The task is looked up by name, so names
	 * must be unique among tasks.
	 */
	static String newTask(String name, String settings, String script) throws Exception {
		String type = tag(admin.call("dalnerio.task.rpc.TaskTypeManage", "AddSubGroup", "0", "类别" + name), "id");
		assertEquals("<ok>true</ok>", admin.call(TM, "New", type, name));
		String id = sql("select id from oa_task where name='" + name + "'");
		if (script != null)
			assertEquals("<ok>true</ok>", admin.call(TM, "scriptEditSave", id, script));
		// settings is pasted after em1 and must start with a comma: ",frequence:'0'" gives
		// "…em1:'59',frequence:'0'}". The task is enabled from 0:00 to 23:59.
		String r = admin.call(TM, "Edit", "{id:'" + id + "',name:'" + name + "',disabled:'0',holiday:'0',sh1:'0',sm1:'0',eh1:'23',em1:'59'" + settings + "}");
		assertTrue(r, r.startsWith("<ok>true</ok>"));
		return id;
	}

	/**
	 * Today's file <yyyy-MM-dd>-log.txt under the task's log path. It yields "" when the file is
	 * missing or unreadable, so waitFor simply polls again.
	 */
	static String log(String taskId) {
		File f = new File(DalnerioTask.getTaskLogPath(Integer.parseInt(taskId)), FF.date2String(new java.util.Date(), "yyyy-MM-dd") + "-log.txt");
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	public void classesTasksOwnersAndTheScriptServlet() throws Exception {
		String m = "dalnerio.task.rpc.TaskTypeManage";
		String type = tag(admin.call(m, "AddSubGroup", "0", "系统任务"), "id");
		assertEquals("<ok>false</ok><error>该名称已经存在</error>", admin.call(m, "AddSubGroup", "0", "系统任务"));
		// A space in a class name is refused.
		assertEquals("<ok>false</ok><error>名称不能有空格。</error>", admin.call(m, "Edit", type, "0", "系统 任务", "10"));
		assertEquals("<ok>true</ok>", admin.call(TM, "New", type, "备份"));
		assertEquals("<ok>false</ok><error>该任务已经存在。</error>", admin.call(TM, "New", type, "备份"));
		// A class that still holds tasks cannot be deleted.
		assertEquals("<ok>false</ok><error>该分类下已经存在任务调度定义，不允许删除.</error>", admin.call(m, "Delete", type));
		String id = sql("select id from oa_task where name='备份'");
		assertEquals("<ok>false</ok><error>名称不能为空。</error>", admin.call(TM, "Edit", "{id:'" + id + "',name:''}"));
		assertEquals("<ok>true</ok>", admin.call(TM, "scriptEditSave", id, "function main(){ return 1; }"));
		// The TaskScript servlet returns the saved script text exactly.
		assertEquals("function main(){ return 1; }", admin.get("servlet/dalnerio.task.jstl.TaskScript?id=" + id));
		assertEquals("<ok>true</ok>", admin.call(TM, "AddOwner", id, "0,1"));
		// Owner 1 added again still leaves two rows (RowCount 2), so an owner is not stored twice.
		assertEquals("<ok>true</ok>", admin.call(TM, "AddOwner", id, "1"));
		assertEquals("2", field(admin.bean("dalnerio.task.jstl.TaskOwner", "id", id), "RowCount"));
		String owner = sql("select id from oa_task_owner where task_id=" + id + " and user_id=1");
		assertEquals("<ok>true</ok>", admin.call(TM, "RemoveOwner", id, owner));
		assertEquals("1", field(admin.bean("dalnerio.task.jstl.TaskOwner", "id", id), "RowCount"));
		assertTrue(field(admin.bean("dalnerio.task.jstl.TaskTypeTasksList", "id", type), "dataScript").contains("\"备份\""));
		// A task's groupPath is its class's slash path.
		assertEquals("/系统任务", field(admin.bean("dalnerio.task.jstl.TaskConfigInfo", "id", id), "groupPath"));
	}

	@Test
	public void taskRunByItsCodePricesAFoodAndItsRunIsLogged() throws Exception {
		admin.call("dalnerio.mail.rpc.Admin_System_Base", "SetDCTime", "0", "0", "23", "59");
		String food = tag(admin.call("dalnerio.food.jsprpc.FoodEdit", "Edit", "{id:'0',name:'任务价菜',category:'荤菜',price:'20'}"), "id");
		// With this code the task prices the food: the script returns 11.5 for it, so sa's order
		// is stored at 11.50 instead of the food's price of 20.
		String task = newTask("菜价", ",code:'dalnerio_system_get_foot_price',frequence:'0'",
				"function main(a){ var o = eval('(' + a + ')'); if (o.foodid == " + food + ") return 11.5; }");
		admin.call("dalnerio.food.jsprpc.FoodEdit", "AddToToday", food);
		exec("update news_user set mobile='13900000000' where id=1");
		assertEquals("<ok>true</ok>", sa.call("dalnerio.food.jsprpc.FoodEdit", "order", sql("select id from oa_foodtoday where foodid=" + food), "1"));
		String order = sql("select id from oa_foodorder where userid=1 and foodid=" + food);
		assertEquals("11.50", sql("select price from oa_foodorder where id=" + order));
		sa.call("dalnerio.food.jsprpc.FoodEdit", "setOrderCount", order, "0");
		admin.call(TM, "Edit", "{id:'" + task + "',name:'菜价',disabled:'1'}");

		// the run cost and last run are written under the task's id
		new DalnerioTaskLog().run();
		assertTrue(Integer.parseInt(sql("select count(*) from oa_task_cost where taskid=" + task)) > 0);
		assertTrue(!sql("select lastrunstart from oa_task where id=" + task).equals(""));
	}

	@Test
	public void runningTaskIsStoppedByForceShutdownOrItsTimeLimit() throws Exception {
		// The endless loop ends only through a forced stop or the time limit.
		String loop = "function main(){ out.println('开始'); var i = 0; while (true) { i++; } }";
		// Both tasks run on startup; one may live 300 units and is stopped by force, the other
		// only 3 and hits its limit.
		String stopped = newTask("长任务", ",frequence:'0',alivetime:'300',alivetimeunit:'1',runonstartup:'1'", loop);
		String timed = newTask("限时任务", ",frequence:'0',alivetime:'3',alivetimeunit:'1',runonstartup:'1'", loop);
		// A task with no maximum run time cannot be forced to stop; the message comes back
		// escaped.
		assertEquals("<ok>true</ok><state>" + dalnerio.util.Escape.escape("没有设置最长执行时间的任务无法被强制终止。") + "</state>",
				admin.call(TM, "forceShutdown", newTask("不限时", ",frequence:'0',runonstartup:'0'", "function main(){}")));
		waitFor("the task to run", () -> DalnerioTaskManage.getTask(Integer.parseInt(stopped)).isRunning(), 60);
		assertTrue(admin.call(TM, "queryState", stopped).contains(dalnerio.util.Escape.escape("任务正在执行中")));
		admin.call(TM, "forceShutdown", stopped);
		waitFor("the forced stop", () -> !DalnerioTaskManage.getTask(Integer.parseInt(stopped)).isRunning(), 10);
		// A forced stop shows as java.lang.Error in the log. The timed task logs a timeout and
		// then stops running.
		waitFor("the stop to be logged", () -> log(stopped).contains("java.lang.Error"), 10);
		waitFor("the time limit", () -> log(timed).contains("执行超时"), 60);
		waitFor("the timed out run to end", () -> !DalnerioTaskManage.getTask(Integer.parseInt(timed)).isRunning(), 10);
	}

	@Test
	public void dataMiningStepsAreDefinedOrderedCopiedAndRun() throws Exception {
		String task = newTask("数据挖掘", ",tasktype:'datamining',frequence:'0',alivetime:'30',alivetimeunit:'1'", null);
		// setPath answers with this exact JSON; setConstScript without a script fails.
		assertEquals("{\"success\":true,\"message\":\"\"}", admin.zrpc(DM, "setPath", "{taskid:'" + task + "',path:'dm'}").trim());
		assertTrue(admin.zrpc(DM, "setConstScript", "{taskid:'" + task + "',script:'var total = 0;'}").contains("true"));
		assertTrue(admin.zrpc(DM, "setConstScript", "{taskid:'" + task + "'}").contains("\"success\":false"));
		// Shared prefix of each step; every call adds a guid, a title and a script, and closes the
		// brace.
		String step = "{taskid:" + task + ",displayorder:1,disabled:0,type_:'script',";
		admin.zrpc(DM, "editStepDefine", step + "guid:'s1',title:'加一',sqlscript:'total += 1; out.println(\"合计\" + total);'}");
		admin.zrpc(DM, "editStepDefine", step + "guid:'s2',title:'加十',sqlscript:'total += 10; out.println(\"合计\" + total);'}");
		// An empty script is refused with a tip. After the move, the clone and the delete, s2, s1
		// and the clone of s1 make the three rows counted below.
		assertTrue(admin.zrpc(DM, "editStepDefine", step + "guid:'s3',title:'空',sqlscript:''}").contains("\"tipinfo\":\"请输入需要执行的脚本\""));
		admin.zrpc(DM, "ResetOrder", "{taskid:" + task + ",guid:'s2',move:'top'}");
		admin.zrpc(DM, "cloneTaskStep", "{taskid:" + task + ",guid:'s1'}");
		admin.zrpc(DM, "deleteStep", "{taskid:" + task + ",guid:'s3'}");
		assertEquals("3", sql("select count(*) from oa_task_datamining_step where taskid=" + task));
		assertTrue(field(admin.bean("dalnerio.task.jstl.TaskDataMiningStepInfo", "taskid", task, "guid", "s2"), "info").contains("title=加十"));
		assertTrue(field(admin.bean("dalnerio.task.jstl.TaskDataMiningInfo", "taskid", task), "info").contains("path=dm"));

		// the steps run in their order, with the global script functions the built script calls
		admin.call(TM, "Edit", "{id:'" + task + "',name:'数据挖掘',disabled:'0',holiday:'0',sh1:'0',sm1:'0',eh1:'23',em1:'59',runonstartup:'1'}");
		// Moving s2 to the top orders the steps s2, s1, clone. From total = 0 they print 合计10,
		// 合计11 and 合计12, in that order.
		waitFor("the steps to run", () -> log(task).contains("合计12"), 60);
		String out = log(task);
		assertTrue(out, out.indexOf("合计10") < out.indexOf("合计11") && out.indexOf("合计11") < out.indexOf("合计12"));

		// an exported definition is imported into another task
		String define = tag(admin.call(TM, "exportDefine", task), "define");
		String copy = newTask("副本", ",frequence:'0'", null);
		assertEquals("<ok>true</ok>", admin.call(TM, "importDefine", copy, define));
		assertEquals("3", sql("select count(*) from oa_task_datamining_step where taskid=" + copy));
		assertEquals("<ok>false</ok><error>剪贴板上的内容不是导出的任务定义，无法导入</error>", admin.call(TM, "importDefine", copy, "{type:'x'}"));
	}
}
