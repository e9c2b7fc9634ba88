/*
 * Handles spreadsheet-to-PDF RPC calls by their "action" field. "print" or "preview" builds a
 * PDFTask from the whole request and registers it under its id in a shared static table. "onePage"
 * and "allPageOver" look that task up by id and return its reply, so registration must come first.
 * Any exception turns the reply into success=false with the exception message.
 */
package pdf;

import renrevia.RPCBase;

import java.util.Hashtable;

import org.json.JSONObject;

import dalnerio.util.FF;

public class SpreadSheet2PDF extends RPCBase {
	
	/**
	 * Static and shared by every handler instance; Hashtable synchronizes each access.
	 */
	public static Hashtable<String ,PDFTask>  pdfTaskList=new Hashtable<String ,PDFTask> ();
	
	public JSONObject onPrintToPDF(JSONObject param){
		JSONObject ret=new JSONObject("{success:true}");
		FF.log(param.toString());
		String action=param.getString("action","");
		try{
			if (action.equals("print")||action.equals("preview")){
				JSONObject printParams=param.getJSONObject("pageConfig", new JSONObject());
				
				JSONObject pageSetting=param.getJSONObject("moreInfo", null);
				
				
				String id=param.getString("id","");
				
				JSONObject pagesList=param.getJSONObject("printOption", new JSONObject() );				
				
				int pageCount=param.getInt("pageCount",0);
				
				
				PDFTask pp=new PDFTask(param);
				pdfTaskList.put(id, pp);
			}
			if (action.equals("onePage")){
				String id=param.getString("id","");
				// An unknown id makes get return null, and the resulting exception becomes a
				// success=false reply.
				return pdfTaskList.get(id).onePage(param); 
			}
			
			if (action.equals("allPageOver")){
				String id=param.getString("id","");
				return pdfTaskList.get(id).allPageOver(param); 
			}
			
		}catch(Exception ex){			
			ret.put("success",false);
			ret.put("message",ex.getMessage());
		}
		return ret;
	}
	
	
}
