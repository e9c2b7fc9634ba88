package dalnerio.flow.sollevex;

import sollevex.RemoteCaller;
import java.sql.Connection;
import java.util.Date;
import jun.db.core.DataAdapter;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import org.apache.regexp.RE;
import dalnerio.DBInit;
import dalnerio.DBRestore;
import dalnerio.Ilog;
import dalnerio.DalnerioTask;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class LoadFlowFormConfig extends RemoteCaller {

   private static void createIndex(Connection con, String table, String pk, String hz, String logFile, Ilog log, DalnerioTask task) {

      String indexName = "pi_" + table + hz + "_" + FF.replaceAll(pk, ",", "");

      // Sybase limits index names to 30 characters.
      if (DBFunction.isSybase(con) && indexName.length() > 30) {
         if (hz.length() > 0) {
            indexName = "pi_" + FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date());
         } else {
            indexName = indexName.substring(0, 30);
         }
      }
      String sql = "create index " + indexName + " on " + table + hz + " ( " + pk + " )";
      appendLog(logFile, "创建索引" + sql, log, task);
      FF.SafeExecute(con, sql);
   }

   private static void createTable(Connection con, String path, String table, String pk, String hz, String logFile, Ilog log, DalnerioTask task ) {

      if (FF.tableExists(con, table + hz)) {
         dalnerio.DBInit.InitTable(con, path, table, table + ".sql", log, logFile, false);
         createIndex(con, table, pk, hz, logFile, log, task);
         return;
      }

      DataAdapter da = DataStoreFactory.createDataAdapter(con);
      appendLog(logFile, "创建表" + table + hz, log, task);

      // create the new one 
      String file = path + "/" + table + ".sql";
      String syntax = FF.ReadFile(file);

      String drv = "";
      try {
         drv = con.getMetaData().getDriverName();

      } catch (Exception e) {
         FF.log(e.getMessage());
      }

      syntax = syntax.replaceAll("\t", " ");
      if (!hz.equals("")) {
         String old = syntax;
         syntax = syntax.replaceAll("create table " + table, "create table " + table + hz);
         if (old.equals(syntax)) {
            appendLog(logFile, syntax + "中的create table 和" + table + "之间必须是有且只能有一个空格，不然可能导致无法建表。", log, task);
         }
      }

      boolean syntaxChecked = false;
      if (drv.startsWith("jConnect") || drv.startsWith("jTDS")) {
         syntaxChecked = true;
         syntax = syntax.replaceAll(" varchar2", " varchar");
         syntax = syntax.replaceAll(" number", " numeric");
         syntax = syntax.replaceAll(" datetime ", " date ");
         syntax = syntax.replaceAll(" date ", " datetime ");
         syntax = syntax.replaceAll(" clob ", " text ");


         if (drv.startsWith("jTDS")) {
         }
         syntax = syntax.replaceAll(" timestamp ", " datetime ");


         // strip inline primary key clauses
         String regex = ",(\\s)*primary(\\s)+key(\\s)*[(](\\s)*[A-Za-z0-9_]+((\\s)*,(\\s)*[A-Za-z0-9_]+)*[)]";
         RE r = new RE(regex);
         while (r.match(syntax)) {
            syntax = syntax.substring(0, r.getParenStart(0)) + syntax.substring(r.getParenEnd(0));
         }
      }
      if (da.isOracle() || da.isPostgres()) {
         syntaxChecked = true;
         syntax = syntax.replaceAll(" varchar2", " varchar");
         syntax = syntax.replaceAll(" varchar", " varchar2");
         syntax = syntax.replaceAll(" tinyint", " int");
         syntax = syntax.replaceAll(" number", " numeric");
         syntax = syntax.replaceAll(" datetime ", " date ");
         syntax = syntax.replaceAll(" text ", " clob ");
         syntax = syntax.replaceAll(" counter ", " int ");
         syntax = syntax.replaceAll(" longchar ", " clob ");
      }


      if (!syntaxChecked) {
         FF.log("createTable 没有针对" + drv + " 数据库做创建表的SQL语句的语法检查，不保证语句能正确执行。");
      }
      try {
         appendLog(logFile, syntax, null, task);

         FF.SafeExecute(con, syntax);
         createIndex(con, table, pk, hz, logFile, log, task);
      } catch (Exception e) {
         FF.log(e.getMessage());
      }

   }

   private static String synchronizeTable(Connection con, String path, String table, String primaryKey, String table_temp, int policy, int rowCountCheck, int delta, int deltaunit, String where, String logFile, Ilog log, DalnerioTask task) 
   {
      String result = "";

      try {
         createTable(con, path, table, primaryKey, "", logFile, log, task);// create table if not exist

         DataStore_2 ds = DataStoreFactory.newDataStore(con, "select count(*) from " + table_temp);
         ds.retrieve();
         int n = ds.getInt(0, 0);

         if (n != rowCountCheck && rowCountCheck > 0) {
            String error = "临时表" + table_temp + "中的数据条数应该为" + rowCountCheck + "条，实际为" + n + "条，数据不完整， 请检查是不是字符串大小写不敏感引起的主键冲突。";
            result += error;
            appendLog(logFile, "<font color=red>************* Error !   Error !    Error !*********************  \n" + error + "</font>", log, task);
         }
         if (rowCountCheck == 0) {
            rowCountCheck = n;
         }
         if (policy == -4) {
            where = "";
            StringBuffer swhere = new StringBuffer();

            String[] pkc = primaryKey.split(",");
            for (int ki = 0; ki < pkc.length; ki++) {
               String col = pkc[ki].trim();
               if (!col.equals("")) {
                  where = FF.appendWhere(where, table + "." + col + " = " + table_temp + "." + col, "and");
               }
            }
            if (where.trim().length() > 0) {
               where = " exists ( select 1 from " + table_temp + "  where " + where + ")";
            }
         }

         ds.setSelect(" select count(*) from " + table);
         ds.retrieve(where);
         n = ds.getInt(0, 0);

         // if too much rows in the table, exit
         if (rowCountCheck < n) {
            if (deltaunit == 0) {
               if (rowCountCheck + delta < n) {
                  String error = "临时表" + table_temp + "中的数据条数为" + rowCountCheck + "条，表" + table + "中的数据条数据为" + n + "条(" + where + ")，数据可能不完整，禁止向表中" + table + "导入。";
                  result += error;
                  appendLog(logFile, "<font color=red>" + error + " </font>", log, task);

                  return result;
               }
            } else {
               int n1 = (int) FF.round(n * 1.0 * delta / 100, 0);
               if (rowCountCheck + n1 < n) {
                  String error = "临时表" + table_temp + "中的数据条数为" + rowCountCheck + "条，表" + table + "中的数据条数据为" + n + "条(" + where + ")，数据可能不完整，禁止向表中" + table + "导入。";
                  result += error;
                  appendLog(logFile, "<font color=red>" + error + "</font>", log, task);

                  return result;
               }
            }
         }
         appendLog(logFile, "<font color=green>临时表" + table_temp + "中的数据条数为" + rowCountCheck + "条，表" + table + "中的满足条件的数据条数据为" + n + "条(" + where + ")，数据完整， 开始向表" + table + "中导入。</font>", log, task);


         if (where.trim().length() > 0 && policy != -4) {
            policy = -3;
         }
         switch (policy) {
            case -4:
               String deleteSQL = "delete from  " + table;
               if (where.trim().length() > 0) {
                  deleteSQL += " where " + where;
               }
               appendLog(logFile, "先清除指定条件的数据：" + deleteSQL, log, task);
               SafeExecute(con, deleteSQL, logFile, task);
               break;
            case -3:
               deleteSQL = "delete from  " + table;
               if (where.trim().length() > 0) {
                  deleteSQL += " where  " + where;
               }
               appendLog(logFile, "先清除指定条件的数据：" + deleteSQL, log, task);
               SafeExecute(con, deleteSQL, logFile, task);
               break;
            case -2:
               SafeExecute(con, "drop table " + table, logFile, task);//force
               createTable(con, path, table, primaryKey, "", logFile, log, task);
               break;
            case -1:
               TruncateTable(con, table, logFile);//如果表存在，则清空数据表
               break;
            case 0:
               SafeExecute(con, "drop table " + table, logFile, task);//force
               createTable(con, path, table, primaryKey, "", logFile, log, task);
               break;
            default:
               appendLog(logFile, "<font color=red>导入数据函数的最后一个参数(policy参数 )非法</font>", log, task);
               return "导入数据函数的最后一个参数(policy参数 )非法";
         }


         DataStore_2 toDs = DataStoreFactory.newDataStore(con, "select * from " + table);


         ds.setSelect("select * from " + table_temp);

         StringBuffer sql = new StringBuffer(1024);
         sql.append("insert into " + table + " (");

         n = ds.getColumnCount();

         boolean firstCol = true;
         for (int i = 0; i < n; i++) {

            String colName = ds.getColumnProperty(i).getDBName();
            if (!toDs.columnExists(colName)) {
               appendLog(logFile, "<font color=red>临时表中字段" + colName + "在" + table + "中不存在 ，被忽略</font>", log, task);
               continue;
            }
            colName = toDs.getColumnProperty(colName).getDBName();

            if (!firstCol) {
               sql.append(",");
            }
            sql.append(colName);
            firstCol = false;
         }
         sql.append(" )    select  ");
         firstCol = true;
         for (int i = 0; i < n; i++) {
            String colName = ds.getColumnProperty(i).getDBName();
            if (!toDs.columnExists(colName)) {
               appendLog(logFile, "<font color=red>临时表中字段" + colName + "在" + table + "中不存在 ，被忽略</font>", log, task);
               continue;
            }
            if (!firstCol) {
               sql.append(",");
            }
            sql.append(colName);
            firstCol = false;
         }
         sql.append("  from  " + table_temp);
         FF.log(sql.toString());

         String identity_col = "";
         if (DBFunction.isSqlServer(con)) {
            identity_col = FF.GetStringFromSQL(con, " \tselect  name   from   syscolumns   where   id   =   object_id('" + table + "') \t and   columnproperty(   id,name,'isidentity')=1 ");
         }

         if (!identity_col.equals("")) {
            dalnerio.DBRestore.IDENTITY_INSERT_ON(con, table);
         }

         SafeExecute(con, sql.toString(), logFile, task);

         if (!identity_col.equals("")) {
            dalnerio.DBRestore.IDENTITY_INSERT_ON(con, table);
         }

         String tsql = " select count(*) from " + table;
         appendLog(logFile, table + " 再次校验数据条数：" + tsql + "  条件是：" + where, log, task);

         ds.setSelect(tsql);
         ds.retrieve(where);

         n = ds.getInt(0, 0);
         if (n != rowCountCheck) {
            String error = " ************* 数据已经导入，但导入后数据条数不对 !*********************  \n满足条件的数据条数应该为" + rowCountCheck + "条，实际为" + n + "条，数据同步不完整。可能的原因是导出数据的条件与导入检验的条件不一至";
            result += error;
            appendLog(logFile, "<font color=red>" + error + "</font>", log, task);
            appendLog(logFile, "临时表不删除，便于查错", log, task);
         } else {
            appendLog(logFile, "<font color=green>成功导入数据条数：" + rowCountCheck + "条。</font>", log, task);
            appendLog(logFile, "删除临时表　：" + table_temp, log, task);
            SafeExecute(con, "drop table " + table_temp, logFile, task);
         }
         appendLog(logFile, table + " 恢复结束于：" + FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()), log, task);
         return result;
      } catch (Exception e) {
         FF.log(e.getMessage());
      }
      return result;
   }

   public static void SafeExecute(Connection con, String sql, String logFile, DalnerioTask task) {
      appendLog(logFile, sql, null, task);

      String result = FF.SafeExecute(con, sql);
      appendLog(logFile, result, null, task);
   }

   public static void importTableSafely(String dsn, String path, String table, String pk, String where, boolean forceToLower, String logFile, int rowCountCheck, int delta, Ilog log, int deltaunit, int policy) {
      importTableSafely(dsn, path, table, pk, where, forceToLower, logFile, rowCountCheck, delta, log, deltaunit,
              policy, "", "", null);
   }

}
