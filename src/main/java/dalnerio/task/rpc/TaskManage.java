/*
 * Exposes remote-callable methods that create, edit, copy, delete and schedule task definitions
 * kept in oa_task and its related tables, plus calls that read or stop a running task and prune
 * its log files. Most methods take a pooled connection from DBF, release it in finally whether or
 * not the work succeeded, and answer with a small tagged string that starts with <ok>true</ok>, or
 * with <ok>false</ok><error>message</error> when any exception is raised. Changes that affect a
 * task's schedule or owners are followed by DalnerioTaskManage.ResetTask and a request to
 * service_ResetTask.jsp for the same id. exportDefine and importDefine share one JSON format, so a
 * definition exported from one task can be pasted onto another.
 */
package dalnerio.task.rpc;

import IM.server.AppRunner;

import sollevex.RPCParameter;

import java.io.File;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.codehaus.jettison.json.JSONObject;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.DalnerioTaskManage;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.Escape;
import dalnerio.util.FF;
import dalnerio.util.INIFile;
import dalnerio.workday.jstl.WorkDay;

public class TaskManage extends RemoteScripting {
    /**
     * Overwritten from the current request at the start of most methods, so it holds whichever
     * caller set it last; AddOwner, RemoveOwner and scriptEditSave declare a local variable of the
     * same name instead of using it.
     */
    private dalnerio.User user;

    public TaskManage() {
    }

    public void log(String s) {
    }

    /**
     * Creates a task with a fixed default schedule: Monday to Friday on (w1 to w5 = 1) and weekend
     * off, one time window from 8:00 to 17:00, the other two windows zeroed, frequence 0 with unit
     * 60, and type "script".
     */
    public String New(String typeid, String name) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = dalnerio.User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();
            // The name is trimmed before the duplicate check so that "abc " and "abc" count as the
            // same name, and single quotes are doubled to keep the SQL literal intact.
            name = name.trim();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select id from oa_task where name='" + name.replace("'", "''") + "'");
            ds.retrieve();

            if (ds.getRowCount() == 1) {
                throw (new Exception("该任务已经存在。"));
            } else {
                // The same data store is pointed at the whole table and used only to insert one
                // new row at position 0, which update(true) then writes back.
                ds.setSelect("select * from oa_task");
                ds.setUpdateProperty("oa_task", "id", "*|~id", "id");
                ds.insertRow(0);
                ds.setValue(0, "name", name);
                ds.setValue(0, "typeid", typeid);
                // Places the task after its siblings of the same type: if the largest displayorder
                // for that typeid is 30, the new task gets 40.
                ds.setValue(0, "displayorder",
                    FF.GetIntFromSQL(con,
                        "select max(displayorder) from oa_task where typeid=" +
                        FF.String2Int(typeid)) + 10);
                ds.setValue(0, "ispublic", 0.0D);
                ds.setValue(0, "unit", user.getUnit());
                ds.setValue(0, "w1", 1.0D);
                ds.setValue(0, "w2", 1.0D);
                ds.setValue(0, "w3", 1.0D);
                ds.setValue(0, "w4", 1.0D);
                ds.setValue(0, "w5", 1.0D);
                ds.setValue(0, "w6", 0.0D);
                ds.setValue(0, "w7", 0.0D);

                ds.setValue(0, "sh1", 8.0D);
                ds.setValue(0, "sm1", 0.0D);
                ds.setValue(0, "eh1", 17.0D);
                ds.setValue(0, "em1", 0.0D);

                ds.setValue(0, "sh2", 0.0D);
                ds.setValue(0, "sm2", 0.0D);
                ds.setValue(0, "eh2", 0.0D);
                ds.setValue(0, "em2", 0.0D);

                ds.setValue(0, "sh3", 0.0D);
                ds.setValue(0, "sm3", 0.0D);
                ds.setValue(0, "eh3", 0.0D);
                ds.setValue(0, "em3", 0.0D);

                ds.setValue(0, "frequence", 0.0D);
                ds.setValue(0, "frequenceunit", 60.0D);

                ds.setValue(0, "tasktype", "script");
                ds.setValue(0, "tasklevel", 0.0D);

                if (ds.update(true)) {
                    ret = "<ok>true</ok>";
                } else {
                    throw (new Exception(ds.getError().getMessage()));
                }
            }
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

    /**
     * Saves an edited task from a map of column values, then builds a tip describing when or
     * whether the task will run, and returns that tip together with the id and name.
     */
    public String Edit(HashMap param) {
        DBF dbf = DBF.getInstance();
        dalnerio.User.getUserFromRequest(this);

        Connection con = null;
        String ret;

        try {
            con = dbf.getConnection();

            // Both values come from getSafeInt and getSafeString, so the SQL below receives a
            // number for id and a quote-doubled string for the name.
            int id = this.getSafeInt(param, "id");
            String name = this.getSafeString(param, "name");

            if (name.equals("")) {
                throw (new Exception("名称不能为空。"));
            }

            if (name.indexOf(" ") >= 0) {
                throw (new Exception("名称不能有空格。"));
            }

            // Uniqueness is checked against every other row (id<>current), so saving a task under
            // its own unchanged name is allowed.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  id  from oa_task   where     id<>" + id +
                    " and  name='" + name.replace("'", "''") + "'");
            ds.retrieve();

            if (ds.getRowCount() > 0) {
                throw (new Exception("名称已经存在."));
            } else {
                ds.setSelect("select  *  from oa_task    where id=" + id);
                ds.retrieve();

                if (ds.getRowCount() == 0) {
                    throw (new Exception("已经被删除了"));
                } else {
                    ds.setUpdateProperty("oa_task", "id", "*", "id");

                    // Only map keys that match a column of oa_task are copied onto the row; keys
                    // such as control flags that have no column are skipped by col2Index returning
                    // a negative index.
                    for (Iterator it = param.keySet().iterator();
                                 it.hasNext();) {
                        String col = (String) it.next();

                        if (ds.col2Index(col) < 0) {
                            continue;
                        }

                        ds.setValue(0, col, param.get(col));
                    }

                    // When no first-run time is set (both fh and fm are 0), the time one minute
                    // from now is used; for example, at 14:59 fh becomes 15 and fm becomes 0.
                    if ((ds.getInt(0, "fh") == 0) && (ds.getInt(0, "fm") == 0)) {
                        DateTool dt = new DateTool();
                        Date d = new Date();
                        d = dt.nextDate(d, 1, "minute");
                        ds.setValue(0, "fh", dt.getHourOfDay(d));
                        ds.setValue(0, "fm", dt.getMinute(d));
                    }

                    String tip = "";

                    // Each check below assigns tip without testing whether it is already set, so
                    // the last matching condition wins: runonshutdown overrides runonstartup,
                    // which overrides the zero-window message, which overrides the zero-frequency
                    // message.
                    if (ds.getInt(0, "disabled") == 1) {
                        tip = "任务被禁止运行";
                    } else {
                        if (ds.getInt(0, "frequence") == 0) {
                            tip = "任务运行周期为0，所以它并不会周期性运行，但可以在脚本中使用runTask强制它运行，或在runtask.jsp中调用它";
                        }

                        // The twelve hour and minute fields of the three time windows sum to zero
                        // only when every window is 0:00 to 0:00, meaning the task has no allowed
                        // run time.
                        if (((ds.getInt(0, "sh1") + ds.getInt(0, "sm1") +
                                ds.getInt(0, "eh1") + ds.getInt(0, "em1") +
                                ds.getInt(0, "sh2") + ds.getInt(0, "sm2") +
                                ds.getInt(0, "eh2") + ds.getInt(0, "em2") +
                                ds.getInt(0, "sh3") + ds.getInt(0, "sm3") +
                                ds.getInt(0, "eh3") + ds.getInt(0, "em3")) == 0)) {
                            tip = "任务运行时间段都０，所以它被禁止运行";
                        }

                        if (ds.getInt(0, "runonstartup") == 1) {
                            tip = "本任务仅在应用服务器启动时运行一次";
                        }

                        if (ds.getInt(0, "runonshutdown") == 1) {
                            tip = "本任务仅在应用服务器停止时运行一次，如果应用服务器非正常停止应用，则本任务并不保证能执行。";
                        }
                    }

                    // Reaching this block means none of the earlier conditions matched, so
                    // frequence is not 0 and the loop below moves forward on every pass.
                    if (tip.equals("")) {
                        DateTool dt = new DateTool();
                        Date d = new Date();
                        int fh = ds.getInt(0, "fh");
                        int fm = ds.getInt(0, "fm");
                        // Builds today's date at fh:fm with zero seconds, as the first planned
                        // run.
                        d = dt.createDate(dt.getYear(d) + "", dt.getMonth(d) +
                                "", dt.getDayOfMonth(d) + "", fh + "",
                                fm + "", "0");

                        if (d.before(new Date())) {
                            int f = ds.getInt(0, "frequence");
                            int fu = ds.getInt(0, "frequenceunit");

                            // A frequency unit of 0 is treated as 60 seconds, which matches the
                            // default set by New.
                            if (fu == 0) {
                                fu = 60;
                            }

                            // Steps forward one period at a time until the time is in the future:
                            // with fh=9, fm=0, frequence 30 and unit 60 at 10:20, each step adds
                            // 1800 seconds, giving 9:30, 10:00 and then 10:30, which is reported.
                            while (d.before(new Date())) {
                                d = dt.nextDate(d, f * fu, "second");
                            }

                            tip = "现在已经错过指定的第一次运行时间，所以任务将在" +
                                FF.Get_yyyyMMdd_HHmm_FormatedDate(d) + "第一次运行";
                        } else {
                            tip = "任务将在今天" + fh + "时" + ds.getInt(0, "fm") +
                                "分第一次运行";
                        }
                    }

                    // The running copy is reset only after the row has been saved, so the
                    // scheduler reloads the new values; the service call asks another component to
                    // reset the same task id.
                    if (ds.update(true)) {
                        DalnerioTaskManage.ResetTask(id);
                        FF.runService("service_ResetTask.jsp?taskid=" + id);
                        ret = "<ok>true</ok><id>" + id + "</id><name>" + name +
                            "</name><tip>" + tip + "</tip>";
                    } else {
                        throw (new Exception(ds.getError().getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }


    /**
     * Overwrites task id with a definition produced by exportDefine. The string s must be JSON
     * with type "taskdefine" and three Base32-encoded XML payloads, one for each table.
     */
    public String importDefine(String id, String s) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = dalnerio.User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();

            // A string that is not valid JSON, or that lacks the type key, throws here, before any
            // row is changed.
            JSONObject define = new JSONObject(s);

            if (!define.getString("type").equals("taskdefine")) {
                throw new Exception("剪贴板上的内容不是导出的任务定义，无法导入");
            }

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select *  from oa_task   where     id=" + FF.String2Int(id));
            ds.setUpdateProperty("oa_task", "id", "*|~id", "id");

            ds.retrieve();

            // Each payload is decoded back to XML and loaded into a separate data store over the
            // same table, so its columns can be read by name.
            String t = new String(Base32Coder.decode(define.getString(
                        "oa_task")));

            DataStore_2 tds = DataStoreFactory.newDataStore(con,
                    "select *  from oa_task ");
            tds.importXMLSource(t);

            // Copies every column of the imported task onto the existing row except id and typeid,
            // so the target keeps its own identity and stays in its current category.
            for (int i = 0; i < ds.getColumnCount(); i++) {
                String col = ds.getColumnName(i).toLowerCase();

                if (col.equals("id") || col.equals("typeid")) {
                    continue;
                }

                ds.setValue(0, i, tds.getValue(0, col));
            }

            ds.update(true);

            //oa_task_datamining
            ds = DataStoreFactory.newDataStore(con,
                    "select *  from oa_task_datamining   where     taskid=" +
                    FF.String2Int(id));
            ds.setUpdateProperty("oa_task_datamining", "id", "*|~id", "id");

            ds.retrieve();

            // A task that has no datamining row yet gets one inserted and linked to the target id,
            // so the copy below always has a row to write into.
            if (ds.getRowCount() == 0) {
                ds.insertRow(0);
                ds.setValue(0, "taskid", id);
            }

            tds = DataStoreFactory.newDataStore(con,
                    "select *  from oa_task_datamining ");
            t = new String(Base32Coder.decode(define.getString(
                        "oa_task_datamining")));
            tds.importXMLSource(t);

            for (int i = 0; i < ds.getColumnCount(); i++) {
                String col = ds.getColumnName(i).toLowerCase();

                if (col.equals("id")) {
                    continue;
                }

                // taskid is forced to the target id rather than taken from the source, so the row
                // stays linked to the task being imported into.
                if (col.equals("taskid")) {
                    ds.setValue(0, "taskid", id);
                } else {
                    ds.setValue(0, i, tds.getValue(0, col));
                }
            }

            ds.update(true);

            //oa_task_datamining_step
            ds = DataStoreFactory.newDataStore(con,
                    "select *  from oa_task_datamining_step   where     taskid=" +
                    FF.String2Int(id));
            ds.setUpdateProperty("oa_task_datamining_step", "id", "*|~id", "id");
            // The delete is queued to run before the inserts, so the task's old steps are replaced
            // rather than merged with the imported ones.
            ds.executeBeforeUpdate(
                "delete from oa_task_datamining_step where   taskid=" +
                FF.String2Int(id));

            tds = DataStoreFactory.newDataStore(con,
                    "select *  from oa_task_datamining_step ");
            t = new String(Base32Coder.decode(define.getString(
                        "oa_task_datamining_step")));
            tds.importXMLSource(t);

            for (int row = 0; row < tds.getRowCount(); row++) {
                // Each imported step is appended as a new row; 999 asks for a position at the end
                // of the store.
                int p = ds.insertRow(999);

                for (int i = 0; i < ds.getColumnCount(); i++) {
                    String col = ds.getColumnName(i).toLowerCase();

                    if (col.equals("id")) {
                        continue;
                    }

                    if (col.equals("taskid")) {
                        ds.setValue(row, "taskid", id);
                    } else if (col.equals("guid")) {
                        ds.setValue(p,
                            "guid", DataStoreFactory.newGUID());
                    } else {
                        ds.setValue(p, i, tds.getValue(row, col));
                    }
                }
            }

            ds.update(true);

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }


    /**
     * Serializes a task's oa_task row, its oa_task_datamining row and all of its
     * oa_task_datamining_step rows as XML, Base32-encodes each one and packs them into one JSON
     * object keyed by table name. This is the format importDefine reads.
     */
    public String exportDefine(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = dalnerio.User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();

            con.createStatement();
            String s = "";

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select *  from oa_task   where     id=" + FF.String2Int(id));
            ds.retrieve();

            // Base32 output is plain ASCII, so the XML can be stored as a JSON string value and
            // wrapped in the <define> tag without further escaping.
            s = Base32Coder.encode(ds.saveAsXML().getBytes());

            JSONObject define = new JSONObject();
            define.put("type", "taskdefine"); //tag for distinction other type define

            define.put("oa_task", s);

            ds = DataStoreFactory.newDataStore(con,
                    "select *  from oa_task_datamining   where    taskid=" +
                    FF.String2Int(id));
            ds.retrieve();

            s = Base32Coder.encode(ds.saveAsXML().getBytes());
            define.put("oa_task_datamining", s);

            ds = DataStoreFactory.newDataStore(con,
                    "select *  from oa_task_datamining_step   where    taskid=" +
                    FF.String2Int(id));
            ds.retrieve();

            s = Base32Coder.encode(ds.saveAsXML().getBytes());
            define.put("oa_task_datamining_step", s);

            ret = "<ok>true</ok><define>" + define.toString() + "</define>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

    /**
     * Only a user with role 1 may delete. The method removes the task row and its owner links,
     * then stops the task in the in-memory manager.
     */
    public String Delete(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = dalnerio.User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();

            if (user.getRole() != 1) {
                throw (new Exception("你无权操作"));
            }

            con.createStatement();

            FF.SafeExecute(con,
                " delete  from oa_task  where id=" + FF.String2Int(id));
            FF.SafeExecute(con,
                " delete  from oa_task_owner  where task_id=" + FF.String2Int(id));
            DalnerioTaskManage.stopTask(FF.String2Int(id));
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

    /**
     * Reads the state string from the in-memory task manager without touching the database; it is
     * escaped before being placed between tags.
     */
    public String queryState(String id) {
        String ret;

        try {
            String state = DalnerioTaskManage.getTask(FF.String2Int(id)).getState();
            // Every state query is also written to the log.
            FF.log(state);

            ret = "<ok>true</ok><state>" + Escape.escape(state) + "</state>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }

        return ret;
    }

    /**
     * Asks the running task to shut down and returns the state string that forceShutdown reports,
     * escaped in the same way as queryState.
     */
    public String forceShutdown(String id) {
        String ret;

        try {
            String state = DalnerioTaskManage.getTask(FF.String2Int(id)).forceShutdown();
            ret = "<ok>true</ok><state>" + Escape.escape(state) + "</state>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }

        return ret;
    }

    /**
     * Both the file name and the directory arrive Base32-encoded; they are decoded, joined with
     * the platform separator and passed through Encoding.FileName4ReadWrite before deletion.
     */
    public String deleteLogFile(String file, String path) {
        String ret = "";
        user = dalnerio.User.getUserFromRequest(this);

        try {
            file = new String(Base32Coder.decode(file));
            path = new String(Base32Coder.decode(path));

            FF.DeleteFile(Encoding.FileName4ReadWrite(path +
                    File.separator + file));
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }

        return ret;
    }

    /**
     * Deletes the task's log files that are older than the selected file: the selected file's
     * modification time is the cutoff, and the files are listed from the task's own log directory.
     */
    public String deleteLogFileBefore(String taskid, String file, String path) {
        String ret = "";
        java.io.File dir;
        user = dalnerio.User.getUserFromRequest(this);

        try {
            file = new String(Base32Coder.decode(file));
            path = new String(Base32Coder.decode(path));

            File f = new File(Encoding.FileName4ReadWrite(path +
                        File.separator + file));
            // If the selected file does not exist, File.lastModified returns 0, so no file can be
            // older and nothing is deleted.
            long dt = f.lastModified();

            // From here on, the directory scanned is the one derived from taskid; the decoded path
            // is used only to locate the cutoff file.
            path = DalnerioTask.getTaskLogPath(FF.String2Int(taskid));

            String[] files = null;
            dir = new File(Encoding.FileName4ReadWrite(path));

            // A missing log directory is treated as empty, so the call still reports success.
            if (dir.exists() && dir.isDirectory()) {
                files = dir.list();
            } else {
                files = new String[0];
            }

            for (int i = 0; i < files.length; i++) {
                dir = new File(Encoding.FileName4ReadWrite(path) +
                        File.separator + files[i]);

                // The comparison is strictly older-than, so the selected file and any file with
                // the same timestamp are kept, and subdirectories are skipped.
                if (!dir.isDirectory() && (dir.lastModified() < dt)) {
                    dir.delete();
                }
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }

        return ret;
    }

    /**
     * Replaces the set of executor groups for a task. Every existing oa_task_executor row for the
     * task is deleted first, then a row is inserted for each depart_ key whose value is 1.
     */
    public String SetDepartment(HashMap data) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;

        try {
            con = dbf.getConnection();

            con.createStatement();
            String id = getSafeInt(data, "id") + "";

            FF.SafeExecute(con,
                "delete from oa_task_executor where  taskid=" + id);

            String v;

            for (Iterator it = data.keySet().iterator(); it.hasNext();) {
                String k = (String) it.next();

                if (k.indexOf("depart_") < 0) {
                    continue;
                }

                // Values are parsed as integers, so "01" also counts as 1. A value that is not a
                // number throws after the delete has already run, and the groups inserted before
                // it are kept.
                v = (new Integer((String) data.get(k))).intValue() + "";
                // Drops the seven-character "depart_" prefix to get the group id; for example,
                // "depart_12" becomes 12.
                k = FF.String2Int(k.substring(7, k.length())) + "";

                if (v.equals("1")) {
                    FF.SafeExecute(con,
                        "insert into oa_task_executor ( taskid, groupid) values (" +
                        id + "," + k + ")");
                }
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

    /**
     * Sets template_id on an existing task row; if no row has that id, an error is returned
     * instead of creating a row.
     */
    public String SetTemplate(String id, String templateID) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = dalnerio.User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select * from oa_task  ");
            // The filter is applied at retrieve time to the table-wide select, so at most the one
            // task's row is loaded and later updated.
            ds.retrieve("id=" + FF.String2Int(id) + "");
            ds.setUpdateProperty("oa_task", "id", "*", "id");

            int rc = ds.getRowCount();

            if (rc == 0) {
                throw (new Exception("该任务已经不存在。"));
            } else {
                ds.setValue(0, "template_id", templateID);

                if (ds.update(true)) {
                    ret = "<ok>true</ok>";
                } else {
                    throw (new Exception(ds.getError().getMessage()));
                }
            }
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

    /**
     * Only role 1 may add owners. userids is a comma-separated list; blank entries and users who
     * already own the task are skipped, and the task is reset after a successful save.
     */
    public String AddOwner(String taskID, String userids) {
        dalnerio.User user = dalnerio.User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret;

        try {
            con = dbf.getConnection();

            if (user.getRole() != 1) {
                throw (new Exception("您无权操作"));
            }

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select * from oa_task_owner");
            ds.setUpdateProperty("oa_task_owner", "id", "*|~id", "id");
            ds.retrieve(" task_id=" + FF.String2Int(taskID));

            StringTokenizer stk = new StringTokenizer(userids, ",");

            while (stk.hasMoreTokens()) {
                String t = stk.nextToken().trim();

                if (t.equals("")) {
                    continue;
                }

                // find searches across every row, including rows added earlier in this loop, so a
                // list such as "3,4,3" adds user 3 only once.
                if (ds.find(" user_id==" + t, 0, ds.getRowCount()) >= 0) {
                    continue;
                }

                int p = ds.insertRow(0);
                ds.setValue(p, "task_id", taskID);
                ds.setValue(p, "user_id", t);
            }

            if (ds.update(true)) {
                ret = "<ok>true</ok>";
            } else {
                throw (new Exception(ds.getError().getMessage()));
            }

            DalnerioTaskManage.ResetTask(FF.String2Int(taskID));
            FF.runService("service_ResetTask.jsp?taskid=" + taskID);
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

    /**
     * ids are oa_task_owner row ids, not user ids, and deletion is limited to rows of the given
     * task.
     */
    public String RemoveOwner(String taskID, String ids) {
        dalnerio.User user = dalnerio.User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret;

        try {
            con = dbf.getConnection();

            if (user.getRole() != 1) {
                throw (new Exception("您无权操作"));
            }

            // The list starts with 0 so the IN clause stays valid when ids is empty; for example,
            // "5, 7" produces "in ( 0,5,7)".
            FF.SafeExecute(con,
                "  delete from oa_task_owner  where task_id= " +
                FF.String2Int(taskID) + "  and   id in  ( 0" + toIdList(ids) +
                ")");

            DalnerioTaskManage.ResetTask(FF.String2Int(taskID));
            FF.runService("service_ResetTask.jsp?taskid=" + taskID);
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

    /**
     * Turns a comma-separated string into ",a,b" by skipping blank tokens and parsing the others
     * as long values; a token that is not a number throws NumberFormatException, so the caller
     * reports an error before running any SQL.
     */
    private static String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        StringTokenizer stk = new StringTokenizer(ids, ",");

        while (stk.hasMoreTokens()) {
            String t = stk.nextToken().trim();

            if (t.equals("")) {
                continue;
            }

            sb.append(',').append(Long.parseLong(t));
        }

        return sb.toString();
    }

    /**
     * Answers with an RPCParameter instead of a tagged string. It fills in the name, single
     * sign-on name and display name of the given user, the user's unit id and unit name, and
     * whether today is a rest day; groupid is always 0 and groupname is always empty.
     */
    public RPCParameter LoadInfo(RPCParameter param) {
        RPCParameter ret = new RPCParameter();

        DBF dbf = DBF.getInstance();
        Connection con = null;

        try {
            // A request without userid falls back to 0.
            int userid = param.get("userid", 0);
            int unit = FF.String2Int(User.getUserInfo(userid, "unit"));
            con = dbf.getConnection();

            Date d = new Date();
            ret.put("isholiday",
                WorkDay.IsRestDay(con, FF.Get_yyyyMMdd_Date(d)));

            ret.put("currentuserid", userid);

            ret.put("currentunitid", unit);
            ret.put("groupid", 0);
            ret.put("groupname", "");
            ret.put("currentunitname", System_BaseInfo.getUnitName(con, unit));
            ret.put("currentusername", User.getUserInfo(userid, "name"));
            ret.put("currentuserssoname", User.getUserInfo(userid, "ssoname"));
            ret.put("currentusershowname", User.getUserInfo(userid, "showname"));

            ret.Success = true;
        } catch (Exception ex) {
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }


    /**
     * Stores the hour and minute in the AutoResetTask section of the reset INI file as the raw
     * strings, then restarts the automatic reset timer with the values parsed as integers.
     */
    public String setResetTime(String sh, String sm) {
        String ret = "";
        dalnerio.User.getUserFromRequest(this);

        try {
            String iniFile = ConfigPath.getResetTaskINIFileName();
            INIFile ini = new INIFile(iniFile);
            ini.setStringProperty("AutoResetTask", "hour", sh, "小时");
            ini.setStringProperty("AutoResetTask", "minute", sm, "分钟");
            ini.save();

            AppRunner.startAutoResetTaskTask(FF.String2Int(sh),
                FF.String2Int(sm));
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }

        return ret;
    }


    /**
     * Passes 0 as the task id to both the local reset and the reset service; the noUse argument is
     * ignored.
     */
    public String resetAllTask(String noUse) {
        String ret = "";

        try {
            DalnerioTaskManage.ResetTask(0);
            FF.runService("service_ResetTask.jsp?taskid=0");
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }

        return ret;
    }

//oa_task.taskscript
    public String scriptEditSave(String taskID, String script) {
        // Only role 1 may change a task's script. The new script is written to the taskscript
        // column and the task is then reset, so the next run uses the saved script.
        dalnerio.User user = dalnerio.User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret;

        try {
            con = dbf.getConnection();

            if (user.getRole() != 1) {
                throw (new Exception("您无权操作"));
            }

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select * from oa_task  ");
            ds.retrieve("id=" + FF.String2Int(taskID) + "");
            ds.setUpdateProperty("oa_task", "id", "*", "id");

            ds.setValue(0, "taskscript", script);
            ds.update(true);

            DalnerioTaskManage.ResetTask(FF.String2Int(taskID));
            FF.runService("service_ResetTask.jsp?taskid=" + taskID);
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }
}
