/*
 * Stores script text per class name in one table with id, classname and scripts columns. Each
 * constructor call initializes the table's id sequence from its current maximum id, which
 * SetScript uses to number new rows. The static helpers create a fresh instance, and so
 * reinitialize the sequence, on every call.
 */
package System;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.util.FF;

public class WiseScript {
    
    Connection con;
    
    String table;
    
    public WiseScript(Connection connection,String tableName){
        con = connection;
        table = tableName;
        Sequence.InitSequence(con,table+".id","select max(id) from "+table);
    }
    
    // doubles single quotes so a value can sit inside a SQL string literal
    static String quote(String s){
        return s == null ? null : s.replace("'","''");
    }
    
    public String GetScript(String path){
        // Only the first matching row is read; no match returns an empty string.
        DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from "+table+"  where  classname='"+quote(path)+"'");
        ds.retrieve();
        if(ds.getRowCount()>0){
            return ds.getString(0,"scripts");
        }else{
            return "";
        }
    }
    
    public void  SetScript(String path,String s){
        DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from "+table);
        ds.setUpdateProperty(table,"id","*","id");
        ds.retrieve(" classname='"+quote(path)+"'");
        // With no row for path, one is inserted at position 0 with the next sequence id, so the
        // following step always writes row 0.
        if(ds.getRowCount()==0){
            ds.insertRow(0);
            int id = Sequence.NextSequence(con,table+".id");
            ds.setValue(0,"id",id);
            ds.setValue(0,"classname",path);
        }
        ds.setValue(0,"scripts",s);
        // A failed update is not thrown; its error message is passed to FF.log and the method
        // returns normally.
        if(!ds.update(true))
            FF.log(ds.getError().getMessage());
    }
    
    public void  deleteScript(String path){
        DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from "+table);
        ds.setUpdateProperty(table,"id","*","id");
        ds.retrieve(" classname='"+quote(path)+"'");
        if(ds.getRowCount()>0){
            ds.deleteRow(0);
        }
        if(!ds.update(true))
            FF.log(ds.getError().getMessage());
    }
    
    public static void  deleteScript(Connection con,String table,String path){
        WiseScript script = new WiseScript(con,table);
        script.deleteScript(path);
    }
    
    public static String GetScript(Connection con,String table,String path){
        WiseScript script = new WiseScript(con,table);
        return script.GetScript(path);
    }
    public static void SetScript(Connection con,String table,String path,String s){
        WiseScript script = new WiseScript(con,table);
        script.SetScript(path,s);
    }
}
