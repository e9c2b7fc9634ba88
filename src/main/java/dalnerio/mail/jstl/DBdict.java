/*
 * Builds a data dictionary of workflow templates for page rendering. For each row of oa_unit it
 * lists the subfolders of that unit's folder under the flow-form root and takes each subfolder
 * name as a template id. It then parses that folder's db.xml and records every datasource of type
 * table, with its columns. The results land in templateList as nested maps and lists, and only
 * templates with a non-empty name and at least one table are kept. All of the work runs in the
 * constructor on one pooled connection, which is released in finally.
 */
package dalnerio.mail.jstl;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

/**工作流模板的数据字典
 *
 *
 */
public class DBdict
{
 User user;
 HttpServletRequest request;


/**
 * Each entry is a map holding name, id (the folder name), tables and tableCount. Each table map
 * holds name, comment and columns, and each column map holds name, label and type.
 */
public ArrayList templateList = new ArrayList();
 public DBdict(HttpServletRequest req)
 {
  request=req;
  user = (User) req.getSession().getAttribute("user");


  DBF dbf = DBF.getInstance();
  Connection con = null;


  try
  {
   con = dbf.getConnection();
   String iniFile = ConfigPath.getWiseINIFileName();
   INIFile ini = new INIFile(iniFile);

   //工作流区分单位，循环单位

    DataStore_2 ds_unit = DataStoreFactory.newDataStore(con  , "select * from oa_unit");
    ds_unit.retrieve();
    for (int k = 0; k < ds_unit.getRowCount(); k++)
    {
     int unit=ds_unit.getInt(k,"id");
     //目录树

     String dir = LoadFlowFormConfig.getFlowFormRoot() + "/"+unit ;

     // Example: root R and unit 3 give the folder R/3, and its subfolder 12 is read as
     // R/3/12/db.xml.
     File d = new File(dir);
     String[] dl = d.list();
     // A missing or unreadable folder makes list return null, so that unit adds nothing.
     if(dl!=null)
     for (int i = 0; i < dl.length; i++)
     {

       //得到每个模板的db.xml
       String xmlfile = d + "/" + dl[i] + "/db.xml";
       byte[] db = FF.readBytesFromFile(xmlfile);
       if (db == null)
        continue;


       HashMap templateMap = new HashMap();//模板名字
       // The folder name goes into the query as the template id. An empty name skips the folder
       // even when db.xml was found.
       String name = FF.GetStringFromSQL(con ," select name from  oa_workbook_template where id="+dl[i]);
       if(name.equals(""))continue;
       templateMap.put("name",name);
       templateMap.put("id",dl[i]);
       ArrayList tableList=new ArrayList();
       templateMap.put("tables",tableList);

       try
       {

        KXML xml = KXML.newInstance(db);
        Document document = new Document();
        document.parse(xml);

        Element dsc[] = document.getRootElement().getElements("datasource");
        for (int fi = 0; fi < dsc.length; fi++)
        {
         Element e = dsc[fi];
         String formname = e.getAttributeValue("name", "");
         // A datasource without a type attribute counts as a table.
         String type = e.getAttributeValue("type", "table");
         if(type.equalsIgnoreCase("table"))
         {

            HashMap tableMap = new HashMap();
            tableList.add(tableMap);


            Element tableE             =e.getElement("table");
            String tablename     =tableE.getAttributeValue("name","");
            // The comment comes from the datasource element, while the table name comes from its
            // table child.
            String comment        =e.getAttributeValue("comment","");

            tableMap.put("name",tablename);
            tableMap.put("comment",comment);

            ArrayList colList = new ArrayList();
            tableMap.put("columns",colList);


            Element  colEs[] =new Element[0];
            colEs = tableE.getElements("column");
            for(int ci=0;ci<colEs.length;ci++)
            {
             HashMap  colMap = new HashMap();
             colList.add(colMap);

             String colName  =colEs[ci].getAttributeValue("name","");
             String colLabel  =colEs[ci].getAttributeValue("label","");
             String colType  =colEs[ci].getAttributeValue("type","");
             // A column without a label shows its name instead.
             if(colLabel.equals(""))colLabel=colName;
             colMap.put("name",colName);
             colMap.put("label",colLabel);
             colMap.put("type",colType);
            }

         }


        }
       }
       catch (Exception ex)
       {
       }


       // A parse failure ends the scan of this template, but tables collected before it stay in
       // the list and are counted.
       if(tableList.size()>0)
       {
        // The count is stored as a string, for example "2".
        templateMap.put("tableCount", tableList.size()+"");
        this.templateList.add(templateMap); 
       }

      }
    }
 }//end try
  catch (Exception e)
  {
  }
  finally
  {
   dbf.ReleaseConnection(con);
  }

 }






}
