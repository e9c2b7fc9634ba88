/*
 * Looks up an SAP RFC function, runs it through the project's store and executor, and prints its
 * parameter layout and results to standard output. main sets up the store for the connection name
 * "testSap", fetches the function, prints its import and table parameter metadata through
 * fillData2, and executes it. It then walks the export, changing and table parameters recursively,
 * printing each field with its value.
 */
package evvobex;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;

import java.util.HashMap;
import java.util.Map;

public class Test2 {

	public static void main(String[] args) throws Exception {
		
		EvvoBexStore.initStore(null,"testSap");
		JCoFunction func=SapHelper.getRfcFunction("BAPI_COMPANYCODE_GETLIST", "testSap");
		// fillData2 prints the import and table layouts and returns the same function object
		// unchanged.
		func=fillData2(func);
		
		//SapExecutor进行数据查询
		SapProxy proxy=new SapProxy();
		SapExecutor exec=new SapExecutor(proxy);
		JCoFunction result=(JCoFunction)exec.processSap("testSap",func);
		
		Test2.resultPrint(result,"LINEITEMS");
		
	}
	
		
	public static JCoFunction fillData1(JCoFunction jcoFunc){
		 
	     JCoRecord record = jcoFunc.getImportParameterList();
		 //IMPORT数据字段赋值
		  Map<String, Object> importData=new HashMap<String, Object>();
		  
		  importData.put("MATERIAL","TEST001");
		  importData.put("PLANT","A000");
		  importData.put("VALUATIONAREA","A000");
		  
		  // Each map entry is written into the import list by field name; HashMap order is
		  // unspecified, but each setValue targets its own field.
		  for (String key:importData.keySet()){
			  Object value=importData.get(key);
			  record.setValue(key, value);
		  }
		  return   jcoFunc;
	  }
	  
	public static JCoFunction fillData2(JCoFunction jcoFunc){
		 
	     JCoRecord record = jcoFunc.getImportParameterList();
	     Test2.printAllParameter(record,"");
	     Test2.printAllParameter(jcoFunc.getTableParameterList(),"");

		  return   jcoFunc;
	  }
	
	   public static void  resultPrint(JCoFunction jcoFunction,String tableName){
			 getAll(jcoFunction.getExportParameterList(),"");
			 getAll(jcoFunction.getChangingParameterList(),"");
			 getAll(jcoFunction.getTableParameterList(),"");
	   }
		 
		 
		 
		/**
		 * Prints field names and type names only; a structure or table recurses with its field
		 * name as prefix, so a table field prints as "TABLE.FIELD  type=...". Only the immediate
		 * parent appears in the prefix.
		 */
		public static void printAllParameter(JCoRecord obj,String parent){
				// Guards against a parameter list that is null, which happens for a function with
				// no parameters of that kind.
				if (obj==null)
				return ;
				
				JCoMetaData  md=obj.getMetaData();
			 
				for(int i=0;i<md.getFieldCount();i++){
				  
					int propType=md.getType(i);
				 
					if(propType==JCoMetaData.TYPE_STRUCTURE){
						System.out.println("  STRUCTURE===========");
						printAllParameter(obj.getStructure(i),md.getName(i));
					}else  if(propType==JCoMetaData.TYPE_TABLE){
						System.out.println("  table===========");
						printAllParameter(obj.getTable(i),md.getName(i));
					}else{
				       	  System.out.println((parent.equals("")?"":parent+".")+md.getName(i)+"  type="+md.getTypeAsString(i));
					} 				   					
				}	
		}
		
		/**
		 * Like printAllParameter but prints values; each table is walked row by row, printing that
		 * row's fields under the table name.
		 */
		public static void getAll(JCoRecord obj,String parent){
			if (obj==null) return ;
			JCoMetaData  md=obj.getMetaData();	 
			for(int i=0;i<md.getFieldCount();i++){			  
				int propType=md.getType(i);			 
				if(propType==JCoMetaData.TYPE_STRUCTURE){
					getAll(obj.getStructure(i),md.getName(i));
				}else{
					if(propType==JCoMetaData.TYPE_TABLE){
						JCoTable jcoTable=obj.getTable(i);
						// The cursor is reset before the loop, and do-while handles the current
						// row before nextRow, which returns false after the last one; an empty
						// table is skipped.
						jcoTable.firstRow();
						if(jcoTable.getNumRows()>0){
							do{
								getAll(jcoTable,md.getName(i));						
							}while(jcoTable.nextRow());
						}
					}
			       	  // Runs for plain fields and also for a table after its rows; structures
			       	  // print only their inner fields.
			       	  System.out.println((parent.equals("")?"":parent+".")+md.getName(i)+"  type="+md.getTypeAsString(i)+"   value="+obj.getValue(i));
				}
			}	
		}
		
	
	
	
}
