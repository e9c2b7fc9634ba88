/*
 * Command-line tool that restores table data from XML export files in a fixed directory over a
 * direct JDBC connection. main lists the directory and handles each .xml file whose base name is
 * news_user: it first empties the table with TruncateTable and then loads the file with Import.
 * Import keeps the ids from the file by turning IDENTITY_INSERT on around an insert of all rows,
 * committed as one transaction.
 */
package dalnerio;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import jun.db.core.DataStoreActionAdapter;
import jun.db.core.DataStore_2;
import jun.db.core.DsRow;
import jun.db.impl.DataStoreFactory;

import dalnerio.util.FF;

public class Restore
{
   /*
    * 从XML导出文件恢复表数据
    */
   public static void main(String[] args)
   {
      String driver = "com.sybase.jdbc3.jdbc.SybDataSource";
      String url = "jdbc:sybase:Tds:dbhost.example:5000/dalnerio?charset=cp936";
      String user = "sa";
      String password = "<DB_PASSWORD>";
      try
      {
         Class.forName(driver);
         Connection con = DriverManager.getConnection(url, user, password);
         String FullPath = "D:\\WiseOAFileRoot\\0\\data";
         File subFile = new File(FullPath);
         // If the directory cannot be listed, files is null, and the exception from the loop lands
         // in the catch, which logs "not found".
         String[] files = subFile.list();
         for (int i = 0; i < files.length; i++)
         {
            String s = files[i];
            if (s.endsWith(".xml") == false)
               continue;
            String table = s.substring(0, s.length() - 4);
            if(table.equals("news_user")==false)
               continue;
            TruncateTable(con, table);
            Import(con, table, FullPath);
         }
         con.close();
      }
      catch (Exception ex)
      {
         FF.log("not found");
         return;
      }

      FF.log("over");
      System.exit(0);
   }

   public static void TruncateTable(Connection con, String table)
   {
      /*
       * 删除所有表中的数据
       */
      String dbTable = table;
      // Names with a dot after the first character are not truncated.
      int p = table.indexOf(".");
      if (p > 0)
      {
         return;
      }
      try
      {
         DBF dbf = DBF.getInstance();
         // Auto-commit is switched on so the truncate takes effect at once. Any error is ignored.
         dbf.setAutoCommit(con, true);
         FF.SafeExecute(con, "truncate table  " + table);
      }
      catch (Exception ex)
      {}
   }

   public static void Import(Connection con, String table, String path)
   {
      try
      {
         DBF dbf = DBF.getInstance();
         if (path.endsWith("\\") == false && path.endsWith("/") == false)
         {
            path = path + File.separator;
         }

         String dbTable = table;
         int p = table.indexOf(".");
         // The table name stops at the first dot, so a file named news_user.2.xml would load into
         // news_user.
         if (p > 0)
            dbTable = table.substring(0, p);

         DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from  " + dbTable);
         ds.setUpdatable(true);
         ds.setUpdateProperty(dbTable, "id", "*", "id");
         ds.importXMLFile(path + table + ".xml");
         FF.log(dbTable + "读入数据" + ds.getRowCount());

         // Identity insert lets the id values from the file be written into the identity column.
         // Auto-commit is then turned off so that all rows are committed together below.
         IDENTITY_INSERT_ON(con, dbTable);
         dbf.setAutoCommit(con, false);
         // mark every imported row and column as new so update() inserts them
         for (int i = 0; i < ds.getRowCount(); i++)
         {
            DsRow r = ds.getPrimaryBuffer().getRow(i);
            r.setRowStatus(3);
            for (int j = 0; j < ds.getColumnCount(); j++)
               ds.getPrimaryBuffer().setItemStatus(i, j, 3);
         }
         ds.getEvent().addDataStoreEventListener(new DataStoreActionAdapter()
         {
            @Override
            public void sqlPreview(String sql)
            {
            }
         });

         if (ds.update(true) == false)
            FF.log(ds.getError().getMessage());
         // The commit runs even when update reports an error, and identity insert is switched off
         // only after the commit.
         dbf.commit(con);
         IDENTITY_INSERT_OFF(con, dbTable);

      }
      catch (Exception ex)
      {
         System.out.print("无法导入" + table);
      }
   }

   public static void IDENTITY_INSERT_ON(Connection con, String table)
   {
      try
      {
         FF.SafeExecute(con, "SET IDENTITY_INSERT  " + table + "   ON ");
      }
      catch (Exception ex)
      {}
   }

   public static void IDENTITY_INSERT_OFF(Connection con, String table)
   {
      try
      {
         FF.SafeExecute(con, "SET IDENTITY_INSERT  " + table + "   OFF ");
      }
      catch (Exception ef)
      {}
   }
}
