/*
 * Routes spreadsheet workbook events to script functions through ff.RunScript and adds some
 * built-in behaviour of its own. Most callbacks pack their arguments into an Object array and pass
 * them to a script function of the same or a lowercased name. Clicks, virtual buttons and tree
 * selection run on SwingWorker background threads, and the cellClickOK and cellDblClickOK flags
 * block a second run while one is still going. Before CellValueChanged calls its script, it runs
 * tree code lookup, auto-complete and relative-data copying, each driven by a config map on ff.
 * buildDynamicDDLB uses the static dependency helpers to resolve a filter row, and caches the
 * dropdown maps it gets over RPC in ff.dynamicDDLBMap.
 */
package dalnerio.flow.applet;

import sollevex.RPC;
import sollevex.RPCParameter;

import excel.brick.Brick;
import excel.brick.Chart;
import excel.brick.StaticImage;
import excel.core.Cell;
import excel.core.DBBindConfig;
import excel.core.DataSourceConfig;
import excel.core.Depend;
import excel.core.EditStyle;
import excel.core.Range;
import excel.core.WorkBook;
import excel.core.WorkSheet;
import excel.core.WorkSheetView;
import excel.event.adapter.WorkBookAdapter;
import excel.jep.ASTVarNode;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingWorker;

import jun.db.core.DataBuffer;
import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;

import org.json.JSONArray;
import org.json.JSONObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Workbook listener bound to one FlowForm, which supplies script execution, logging, the workbook
 * and the per-form config maps.
 */
class WorkBookEvent extends WorkBookAdapter {

	String Script;
	FlowForm ff;
	HashMap buttonOnClickedMap = new HashMap();
	/**
	 * Rhino scope that afterEditFocusLostAndBeforeWriteBackToCell checks before calling its
	 * script, so it can tell whether the function is defined.
	 */
	Scriptable scope;
	/**
	 * Maps a data source name to the last order-by string set by double-click sorting, so that a
	 * second double-click on the same column flips the direction.
	 */
	HashMap dsOrderBy = new HashMap();

	public WorkBookEvent(FlowForm ff, Scriptable scope) {
		super();
		this.ff = ff;
		this.scope = scope;
	}


	/**
	 * The script call runs in a SwingWorker, and two log lines mark its start and the moment
	 * done() is reached.
	 */
	@Override
	public void onTreeSelectionChanged(String guid,String bt,String bname,String name) {
		final String $treeName = guid;
	    final String $group = bt;
	    final String $text = bname;
	    final String $data = name;
		// sync is a constant false, so only the SwingWorker branch runs; setting it true would run
		// the script on the calling thread with no log lines.
		final boolean sync = false;
		if (sync) {
			$onTreeSelectionChanged( $treeName, $group, $text, $data);
		}else{
			SwingWorker worker = new SwingWorker(){

				@Override
				protected Object doInBackground() throws Exception {
					ff.$log(new Date() + " onTreeSelectionChanged 开始执行。");
					$onTreeSelectionChanged( $treeName, $group, $text, $data);				
					return "";
				}

				@Override
				protected void done() {
					ff.$log(new Date() + " onTreeSelectionChanged 执行完成。");
				}			
			};
			worker.execute();
		}
	}
	
	
	/**
	 * Passes the four strings to the script function onTreeSelectionChanged in the order tree
	 * name, group, text, data.
	 */
	public void $onTreeSelectionChanged(String guid,String bt,String bname,String name) {
	    final String $treeName =guid;
	    final String $group =bt;
	    final String $text = bname;
	    final String $data = name;
	    ff.RunScript("onTreeSelectionChanged",new Object[]{$treeName,$group,$text,$data});	    
	}
	
	
	public void endEdit(WorkSheet sheet, int editingRow, int editingCol,int dbRow,boolean enterKeyPressed,boolean isShiftDown,boolean isControlDown) {
		// The int positions are wrapped as Integer and the three modifier flags are autoboxed, so
		// the script receives seven arguments.
		ff.RunScript("endEdit", new Object[]{sheet,new Integer(editingRow),new Integer(editingCol),new Integer(dbRow),enterKeyPressed,isShiftDown,isControlDown});
	}

	public void beginEdit(WorkSheet sheet, int row, int col, int dbRow) {
		ff.RunScript("beginEdit", new Object[]{sheet,new Integer(row),new Integer(col),new Integer(dbRow)});
	}

	@Override
	public void editFocusChanged(WorkSheet sheet, int originLastRow,int originLastCol,int originNewRow,int originNewCol) {
		ff.RunScript("editFocusChanged",new Object[]{sheet,new Integer(originLastRow),new Integer(originLastCol),new Integer(originNewRow),new Integer(originNewCol)});
	}

	/**
	 * The Ctrl+Shift+F7, F8 and F9 checks are independent of each other, and the keyPressed script
	 * still runs for every key, these shortcuts included.
	 */
	@Override
	public void keyPressed(WorkSheet sheet, java.awt.event.KeyEvent e,int editingRow, int editingCol, int dbRow) {
		if(e.isControlDown()&&e.isShiftDown()&&e.getKeyCode()==java.awt.event.KeyEvent.VK_F7){				
			this.ff.showDebugWindow();			
		}
		if(e.isControlDown()&&e.isShiftDown()&&e.getKeyCode()==java.awt.event.KeyEvent.VK_F8){				
			this.ff.showDebugWindow2();			
		}
		if(e.isControlDown()&&e.isShiftDown()&&e.getKeyCode()==java.awt.event.KeyEvent.VK_F9){				
			this.ff.reloadScript();
		}	
		ff.RunScript("keyPressed", new Object[]{sheet,e,new Integer(editingRow),new Integer(editingCol),new Integer(dbRow)});
	}

	@Override
	public void keyReleased(WorkSheet sheet, java.awt.event.KeyEvent e,int editingRow, int editingCol, int dbRow) {
		ff.RunScript("keyReleased", new Object[]{sheet,e,new Integer(editingRow),new Integer(editingCol),new Integer(dbRow)});
	}
	
	
	
    /**
     * Resolves each cell that expression s depends on and returns the current bind row of its data
     * source. The result is -99 when nothing resolves to a data source whose type is not 1, and
     * -9999 as soon as a depended cell cannot be found. Otherwise the row from the last qualifying
     * dependency wins. Example: if s refers to A1 on this sheet and A1 is bound to a source whose
     * current bind row is 3, the result is 3.
     */
    public static int getCurrentBindRowOfExpression(WorkSheet ws,String s){
    	 int ret=-99;
		FlowForm.$log("取数表达式:"+s);
		ArrayList dependList = ws.parseDependList(s);
		if(dependList.size()==0){
			return ret;
		}

		WorkBook book = ws.getWorkBook();
		boolean ignore=false;
		for (int di=0;di<dependList.size();di++){
			int startRow=0;int endRow=0;int startCol=0;int endCol=0;
			WorkSheet checkSheet = null;
			Depend da = (Depend)dependList.get(di);
			ASTVarNode var = (ASTVarNode) da.node;
			int varKind = var.getToken().kind;
			String varName = var.getName();
			Cell cell = null;
			// Each token kind is resolved in one of four ways: a cell name on ws, a range name on
			// ws reduced to its start cell, or a name split at '!' into a sheet and then a cell or
			// a range.
			switch(varKind){
			case 10:
			case 11:
				//标准的单格引用
				checkSheet  = ws;//当前表
				cell = checkSheet.cells(varName);
				break;
			case 12:
				checkSheet = ws;//当前的工作表
				Range range = ws.rangeNameToRange(varName);
				if(range!=null)
					cell = checkSheet.cells(range.getStartRow(),range.getStartCol());
				break;
			case 13:
			case 15:
				//表间标准单格关系
				int p = varName.indexOf("!");
				// p>0 requires a non-empty sheet name before the '!'. For "Sheet2!B3", p=6, the
				// sheet is "Sheet2" and the cell is "B3". Without a '!' the cell stays null, and
				// the method returns -9999.
				if(p>0){
					String SheetName=varName.substring(0,p).trim();
					checkSheet = book.getWorkSheet(SheetName);
					// A sheet name that is not in the book skips this dependency instead of
					// failing the whole lookup.
					if(checkSheet==null)continue;
					cell = checkSheet.cells(varName.substring(p+1,varName.length()));
				}
				break;
			case 14:
				//表间区域引用
				int p2 = varName.indexOf("!");
				if(p2>0){
					String SheetName=varName.substring(0,p2).trim();
					checkSheet = book.getWorkSheet(SheetName);
					if(checkSheet==null)continue;
					Range range2=checkSheet.rangeNameToRange(varName.substring(p2+1,varName.length()));
					if(range2!=null)
						cell = checkSheet.cells(range2.getStartRow(),range2.getStartCol());
				}
				break;
			default:
				break;
		  }	  
			 
		  // Any dependency that stays unresolved ends the loop at once, including one with an
		  // unhandled token kind. buildDynamicDDLB reads -9999 as "the filter cell does not
		  // exist".
		  if(cell==null){
			  return -9999;
		  }
		  DBBindConfig dbc =cell.getBind();
		  DataSourceConfig dsc=null;
		   // An unbound cell contributes a data source only when its value is a Vector, found
		   // through the row property manager for that row. Any other unbound cell leaves ret
		   // unchanged.
		   if(dbc==null){		    	
		    	Object value=cell.getValue();
		    	
		    	if(value instanceof Vector){
		    		//该单元格是二级表头,需要找出父表的数据源
		    		dsc= checkSheet.getRowPropertyManage().getMaximalDataSourceConfig(cell.getRowIndex());	    		
		    	}
		   }else{
		    	String dsn= dbc.getDataSource();    	
		    	dsc= (DataSourceConfig)book.getDataSource(dsn);	    	
		    }
		    if(dsc!=null){
		    	// Sources of type 1 are skipped; elsewhere in this class type 1 is handled as a
		    	// single-row source that uses row 0.
		    	if(dsc.getDataSourceType()!=1){
		    		ret = dsc.getCurrentBindRow();
		    		FlowForm.$log("绑定行号为:"+ret);
		    	}
		    }
		}
		return ret;
	 }
    
    /**
     * 用以检测表达式中依赖的单元格是否存在
     * @param s 表达式
     */
    public static boolean checkExpressionIsValid(WorkSheet ws,String s){
		// Uses the same resolution rules as getCurrentBindRowOfExpression but only checks that
		// each cell exists. An empty dependency list, or a dependency on a sheet that is not
		// found, still gives true; the first unresolved cell gives false.
		FlowForm.$log("检测表达式依赖的单元格是否是存在的 :"+s);
		ArrayList dependList = ws.parseDependList(s);
		if(dependList.size()==0){
			return true;
		}

		WorkBook book = ws.getWorkBook();
		boolean ignore=false;
		for (int di=0;di<dependList.size();di++){
			int startRow=0;int endRow=0;int startCol=0;int endCol=0;
			WorkSheet checkSheet = null;
			Depend da = (Depend)dependList.get(di);
			ASTVarNode var = (ASTVarNode) da.node;
			int varKind = var.getToken().kind;
			String varName = var.getName();
			Cell cell = null;
			switch(varKind){
			case 10:
			case 11:
				//标准的单格引用
				checkSheet  = ws;//当前表
				cell = checkSheet.cells(varName);
				break;
			case 12:
				checkSheet = ws;//当前的工作表
				Range range = ws.rangeNameToRange(varName);
				if(range!=null)
					cell = checkSheet.cells(range.getStartRow(),range.getStartCol());
				break;
			case 13:
			case 15:
				//表间标准单格关系
				int p = varName.indexOf("!");
				if(p>0){
					String SheetName=varName.substring(0,p).trim();
					checkSheet = book.getWorkSheet(SheetName);
					if(checkSheet==null)continue;
					cell = checkSheet.cells(varName.substring(p+1,varName.length()));
				}
				break;
			case 14:
				//表间区域引用
				int p2 = varName.indexOf("!");
				if(p2>0){
					String SheetName=varName.substring(0,p2).trim();
					checkSheet = book.getWorkSheet(SheetName);
					if(checkSheet==null)continue;
					Range range2=checkSheet.rangeNameToRange(varName.substring(p2+1,varName.length()));
					if(range2!=null)
						cell = checkSheet.cells(range2.getStartRow(),range2.getStartCol());
				}
				break;
			default:
				break;
		  }	  
			 
		  if(cell==null){
			  return false;
		  }
		}
		
		return true;
		
	 }
    
    /**
     * Returns the value-to-text map for a dynamic dropdown, or null when there is no filter or the
     * filter cannot be evaluated. Script sources are cached by the values of the cells they depend
     * on. Other sources evaluate filterby at a row, then either use the cache or ask the server
     * through getDDLBMap2.
     */
    public Map buildDynamicDDLB(String ddlbConfig,int currentRow){
    	ff.$log("build ddlg  " + ddlbConfig);
		//demo :{"datasource":"table:purchase2", "sql":"city", "datacol":"a", "showcol":"b", "tag":"2", "filterby":"province"};						
		JSONObject JO = new JSONObject(ddlbConfig);
		String   dataSource = JO.getString("datasource","");
		String   sql= JO.getString("sql","");
		String   filterBy= JO.getString("filterby","");
		// For a script source the sql text itself acts as the filter, so an empty filterby does
		// not stop it.
		if(dataSource.equals("script")) filterBy=sql;
		if(filterBy.equals(""))return null;
		String   dataCol= JO.getString("datacol","");
		String   showCol= JO.getString("showcol","");
		
		WorkSheet ws =this.ff.book.getActiveSheet();
		if(dataSource.equals("script")){
			String key= ZExcelTool.getDependedCellsValueListOfExpression(ws, sql); 
			ff.$log(sql +"依赖单元格的值：" +key);
			// The cache key is the list of values of the cells the script depends on, so changing
			// any of those cells makes the next call build a fresh map.
			if(this.ff.dynamicDDLBMap.containsKey(key)){
				ff.$log("可以从缓存中取，而不是重新解析");
				return (LinkedHashMap)this.ff.dynamicDDLBMap.get(key);
			}
			Map map = ZExcelTool.buildMapFromJSONArray(ws,JO,-99,ff.HomeURL);
			this.ff.dynamicDDLBMap.put( key, map);
			return map;
		}
		// Escape replacement runs before dependency parsing, so the row lookup, the validity check
		// and evaluate all see the same text.
		filterBy=Tools.replaceEscapeChar(filterBy);
		int current =currentRow;
		// A negative currentRow means the caller gave no row, so the row comes from the filter's
		// own dependencies. With a row given, the dependencies only have to exist.
		if(currentRow<0){
			//检查filter 中依赖的单元格是否存在，不存在列表值没有意义
			 current =getCurrentBindRowOfExpression(ws,filterBy);
		}else{
			//检测表达式依赖的单元格是否是存在的
			if(!checkExpressionIsValid(ws,filterBy)){
				ff.$log(filterBy+"不合法，所以不进行交互过滤。");
				return null;
			}
		}
		// Only -9999 stops here; -99, meaning no bound source was found, still goes on to
		// evaluate.
		if(current==-9999){
			ff.$log(filterBy+"中定义的单元格不存在，所以不进行交互过滤。");
			return null;
		}		
		ff.$log(" currentRow="+current);		
		Object s= ws.evaluate(filterBy,current);
		
		// An sql value that starts with a double quote is treated as a string expression, and its
		// value at the same row replaces it in both the cache key and the request.
		if(sql.startsWith("\"")){
			Object v = ws.evaluate(sql,current);
			if(v!=null) sql = v.toString();
		}
		if(s==null){
			Tools.ShowInfo(ff,"交互条件："+filterBy+"定义不合法");
			return null;
		}
		// Example: datasource "table:purchase2", sql "city", datacol "a", showcol "b" and a filter
		// value of Beijing give the key "table:purchase2/city/a/b/Beijing".
		String key= dataSource +"/"+sql+"/"+dataCol+"/"+showCol+"/"+s;
		if(this.ff.dynamicDDLBMap.containsKey(key)){
			return (LinkedHashMap)this.ff.dynamicDDLBMap.get(key);
		}
		// The server receives the evaluated filter value in place of the expression text.
		JO.put("filterby", s);
		RPCParameter p=new RPCParameter();
		p.put("ddlbConfig", JO);
		p=RPC.Call(this.ff.HomeURL+"servlet/dalnerio.flow.sollevex.LoadFlowFormConfig","getDDLBMap2",p);
		// A failed call is not cached, so the next call with the same key tries the server again.
		if(!p.Success){
			return null;
		}else{
			Map map=(Map)p.get("map");
			this.ff.dynamicDDLBMap.put( key, map);
			return map;
		}
    }

	/* (non-Javadoc)
	 * @see excel.event.adapter.WorkBookAdapter#VirtualButtonClicked(excel.core.WorkSheet, excel.core.Cell, java.lang.String)
	 */
	public void VirtualButtonClicked(WorkSheet s, Cell cell,String brickAlias) {
		final WorkSheet $sheet=s;
		final Cell $cell=cell;
		final String $name=brickAlias;
		
		// The brick is locked on the calling thread before the worker starts, and done() unlocks
		// it. done() runs after doInBackground has finished, even when that method throws.
		Brick b=cell.getBrick(brickAlias);
		if(b!=null)b.setLocked(true);
		
		// This path is taken only when no brick has this alias. The 9-character prefix is
		// stripped, so "codehelp_dept" gives "dept". The call is handled right here, without the
		// worker or any script.
		if(brickAlias.startsWith("codehelp_")&&b==null ){//该按钮被配置为树型代码选择
			String dw = brickAlias.substring(9);
			DBBindConfig dbc = cell.getBind();
			String dsn = dbc.getDataSource();		
			boolean isBindSingleRowDataSource = dbc.getDataSourceType()==1;
			// A type 1 source uses row 0; any other type uses the source's current bind row.
			int row=isBindSingleRowDataSource ? 0:ff.book.getDataSource(dbc.getDataSource()).getCurrentBindRow() ;
			ff.onTreeCodeHelp($sheet,$cell,dw,row ,null);
			return;
		}
		


		
 		SwingWorker worker = new SwingWorker(){
			@Override
			protected Object doInBackground() throws Exception {
				$VirtualButtonClicked($sheet,$cell,$name);
				return "";
			}
			@Override
			protected void done() {			
				ff.hideInfoPane();
				Brick b=$cell.getBrick($name);
				if(b!=null)b.setLocked(false);
				ff.repaint();
			}					
		};
		worker.execute();
	}

	
	
	/**
	 * Runs in this order: the paigong alias short-circuits everything; otherwise the generic
	 * script runs, then a retrieve for bricks with action 13, then the alias-specific
	 * <alias>_onclick script.
	 */
	public void $VirtualButtonClicked(WorkSheet s, Cell cell,String brickAlias) {
		final WorkSheet $sheet=s;
		final Cell $cell=cell;
		final String $name=brickAlias;
		if(brickAlias.equals(ff.cs_vb_paigong)){
			ff.PaiGong();
			return;
		}
		
		ff.RunScript("VirtualButtonClicked", new Object[]{$sheet,$cell,$name});
		
		Brick b=cell.getBrick(brickAlias);
		if(b!=null&&b.getAction()==13){
			
			//单元格 brickAlias绑定的数据源
			String dsn= cell.getBrick(brickAlias).getDataSource().trim();
			// The brick's data source is either a plain name or a JSON object with "dsn" and
			// "sheetguid". An unknown sheet guid falls back to the clicked sheet s.
			if(dsn.startsWith("{")){
				JSONObject json = new JSONObject(dsn);
				dsn = json.getString("dsn","");
				String sheetGuid=json.getString("sheetguid","");
				WorkSheet sh= ff.book.getWorkSheetByGuid(sheetGuid);
				if(sh==null){
					sh =s;
					ff.$log("指定的guid="+sheetGuid +"的worksheet不存在");
				}
					
					// Sets the store's absolute value to 0 before smartRetrieve, on both the JSON
					// branch and the plain-name branch.
					this.ff.book.getDataSource(dsn).getDataStore().setAbsolute(0);
					ff.smartRetrieve(sh,dsn); 
			}else{
				this.ff.book.getDataSource(dsn).getDataStore().setAbsolute(0);
				ff.smartRetrieve(s,dsn); 
			}
	    	
		}
		
		ff.RunScript(brickAlias+"_onclick", new Object[]{});
	}

	
	public void CellValueChangedByEdit(WorkSheet sheet,Cell cell,Object dbValue,int innerRow){
		ff.RunScript("CellValueChangedByEdit", new Object[]{sheet,cell,dbValue,innerRow});
	}
	
	/**
	 * Three blocks run in turn: tree code help, auto-complete, then relative data. After them come
	 * the auto title and the CellValueChanged script. A return inside the auto-complete block
	 * skips everything after it, the script call included.
	 */
	public void CellValueChanged(WorkSheet s,Cell cell,final Object oldValue ,final Object newValue,int innerRow) {
		{//tree code help		
				// The code help config is looked up by sheet GUID plus cell name, and it applies
				// only while tree code help is enabled on the form.
				String key=s.getGUID() +cell.getName();				
				if(ff.codeHelpConfig.containsKey(key) && ff.isTreeCodeHelpEnabled()){
				DBBindConfig dbc = cell.getBind();
				String dsn = dbc.getDataSource();
				boolean isBindMultiRowDataSource = dbc.getDataSourceType()!=1;
				// A type 1 source uses row 0; any other type uses the current bind row.
				int row = isBindMultiRowDataSource?ff.book.getDataSource(dbc.getDataSource()).getCurrentBindRow():0;
				String value = ff.getCurrentEditCellValue(s,cell);
				// An empty edited value clears the code instead of looking one up.
				if(value.equals("")){					
					ff.onTreeCodeClear(s,cell,key, row);
				}else{
					//转义单引号，避免拼接的SQL出错
					value = value.replace("'", "''");
					CodeHelpConfig chc = (CodeHelpConfig)ff.codeHelpConfig.get(key);
					// The first query needs an exact match on shortcut, classcode, classname or
					// id; the second widens classcode and classname to LIKE '%value%'.
					String sql="select id from " + chc.codeTable +
							" where "+
							"shortcut='" +value +"' "+
							" or classcode = '" +value +"' "+
							" or classname = '" +value +"' "+
							"  or id='" +value +"' "
							;
					ff.$log(sql);
					
					DataStore_2 tds = ff.createDataStore("",sql);		
					// A retrieve count of two is enough to tell a single match from several.
					tds.setOnceRetrieveCount(2);		
					tds.retrieve("isleaf=1");
					
					if(tds.getRowCount()==1){

						// A single match is passed on as a one-element JSON array of its id, for
						// example ['A01']. No match or several matches pass null instead.
						ff.onTreeCodeHelp(s,cell,key,row,new JSONArray("['"+tds.getString(0, "id")+"']"));			
					}else{
						//精确匹配不唯一时，改用模糊匹配
						sql="select id from " + chc.codeTable +
						" where "+
						"shortcut='" +value +"' "+
						" or classcode like '%" +value +"%' "+
						" or classname like '%" +value +"%' "+
						"  or id='" +value +"' "
						;
						ff.$log(sql);				
						tds = ff.createDataStore("",sql);		
						tds.setOnceRetrieveCount(2);		
						tds.retrieve("isleaf=1");	
						if(tds.getRowCount()==1){
						ff.onTreeCodeHelp(s,cell,key,row,new JSONArray("['"+tds.getString(0, "id")+"']"));			
						}else{
							ff.onTreeCodeHelp(s, cell,key,row,null);					
						}
					}		
					ff.$log(cell.getName()+" code help end");			
				}		
			}
		}
		{//auto complete
		 // Tries two config keys, "all"+alias and sheetGUID+alias. For alias "price" on a sheet
		 // with GUID g these are "allprice" and "gprice". Each thrown Exception is an early exit:
		 // the catch logs it and skips any keys that are left.
		 if(ff.isAutoCompleteEnabled()){try{	
			 String key,key2;
			 String[] keys={key="all"+cell.getAlias(),key2=s.getGUID() +cell.getAlias()};
			 for(int i=0;i<keys.length;i++){
				 key = keys[i];
				if(ff.autoCompleteConfig.containsKey(key)){
					if(cell.getValueString().trim().length()>0){
						DBBindConfig dbc = cell.getBind();
						if(dbc!=null){
							DataSourceConfig tdsc = ff.book.getDataSource(dbc.getDataSource());
							// In a type 2 source, innerRow must be a valid index. With 5 rows,
							// innerRow 5 or -1 stops the block, for example on a deleted row.
							if(tdsc.getDataSourceType()==2){//多行数据源
								if(innerRow<0){
									throw new Exception("innerRow<0 不需要补全处理");
								}else{
									if(innerRow > tdsc.getDataStore().getRowCount()-1){
										throw new Exception("innerRow="+innerRow+" . 行数有："+tdsc.getDataStore().getRowCount()+" .可能是被删除的行， 不需要补全处理");							
									}
								}						
							}
							
							//当前数据
							int itemStatus = tdsc.getDataStore().getPrimaryBuffer().getItemStatus(innerRow, dbc.getDBCol());
							//新插入行的数据状态
							int itemstatus_NewModified=2;		
							// An item status of 2, which the local name marks as a newly inserted
							// row, stops auto-complete for this cell.
							if(itemStatus==itemstatus_NewModified){
								throw new Exception("新插入的行，且"+dbc.getDBCol()+"字段没有数据， 不需要补全处理");
							}
						}
						
						AutoComplete ac = (AutoComplete)ff.autoCompleteConfig.get(key);	
						// ac.enabled is cleared around the writes below. If a write re-enters this
						// handler, the nested pass stops here.
						if(!ac.enabled){
							throw new Exception("补全暂时被禁用  ");
						}		
						String sql=ac.sql;
						sql=Tools.replaceEscapeChar(sql);
						
						int current =innerRow;
						
						// ac.sql is an expression; evaluated at innerRow, it gives the SQL text
						// that is actually run.
						Object s1= s.evaluate(sql,current);
						ff.$log("补全："+s1);
						if(s1==null){							
							throw new Exception("自动填充："+sql+"定义不合法");
						}									
						sql = s1.toString();
						DataStore_2 ds = ff.createDataStore( ac.cons,sql);	
						ds.setOnceRetrieveCount(100);
						ds.retrieve();
						
						if(ds.getRowCount()>0){
							String v=null;
							// A single row fills the value directly; several rows open PopData and
							// take its ret value.
							if(ds.getRowCount()==1){
								//只有一个数据，所以自动填充，无须弹框
								v=ds.getString(0,ac.dataCol);		
							}else{
								PopData pd=new PopData(ds,ac.dataCol,ac.showCol);
								pd.setVisible(true);
								v= pd.ret;
							}					
							if(dbc!=null){							
								int dbr=current;								
								DataStore_2 bindDs = cell.getDataStore();//当前数据源
								// A value is written only when it differs from the current one.
								// The write returns at once, which skips relative data, the auto
								// title and the CellValueChanged script.
								if(!bindDs.getString(dbr, dbc.getDBCol()).equals(v)){
			 						ac.enabled=false;
			 						bindDs.setValue(dbr,dbc.getDBCol(), v);
			 						ac.enabled=true;
			 						//让工作表重新获得焦点
			 						s.getWorkSheetView().requestFocus();
			 						return;
								}
							}else{//无绑定，纯非数据源录入
								if(!cell.getValueString().equals(v)){
									ac.enabled=false;
									cell.setValue(v);
									ac.enabled=true;
									return;
								}
							}
							
						}
						ds=null;						
					}
				}
			}			
		}catch(Exception e){
			ff.$log(e.getMessage());				
		}}
		}	

		{//relative data 
		 if(ff.isRelativeDataEnabled()){try{
			DBBindConfig dbc = cell.getBind();
			if(dbc!=null){
				DataSourceConfig tdsc = ff.book.getDataSource(dbc.getDataSource());
				
				// The value at the current bind row is read here; later, when it is empty, the SQL
				// store is not retrieved.
				String thisValue = cell.getDataStore().getString(tdsc.getCurrentBindRow(),dbc.getDBCol());
				
				DataBuffer buffer=tdsc.getDataStore().getPrimaryBuffer();
				int cr=tdsc.getCurrentBindRow();
				String cc=dbc.getDBCol();
				int itemStatus=0;
				if(cr>=0&&cr<tdsc.getDataStore().getRowCount()){
					 itemStatus = buffer.getItemStatus(cr, cc);
				}
				// The bounds check comes before isEdited. Relative data runs only for a column
				// marked as edited at the current bind row.
				if(cr>=0&&cr<tdsc.getDataStore().getRowCount()){
					if(tdsc.getDataStore().isEdited(cr, cc)){
						//是由编辑行为触发的，并非设置值触发的，因此，才能触发相关取数
						String key1 = RelativeData.buildKey("all",dbc.getDataSource(),dbc.getDBCol());
						String key2 = RelativeData.buildKey(s.getGUID(),dbc.getDataSource(),dbc.getDBCol());
						String[] keys={key1,key2};
						for(int i=0;i<keys.length;i++){
							String key = keys[i];
							
							if(ff.relativeConfig.containsKey(key)){
								ff.$log(s.getName()+"中的单元格:"+cell.getAlias()+"变化触发了相关取数功能");
								ArrayList list=(ArrayList)ff.relativeConfig.get(key);
								for(int li=0;li<list.size();li++){
									RelativeData rc = (RelativeData)list.get(li);
									String sql=rc.sql;							
									sql=Tools.replaceEscapeChar(sql);							
									int current =innerRow;								
									// Evaluated at innerRow, the result can be an object array, a
									// map, a JSON string or SQL text, and it goes through Rhino to
									// Java conversion before use.
									Object s1= s.evaluate(sql,current);
									ff.$log("取数："+s1);
									if(s1==null){							
										throw new Exception("相关取数："+sql+"定义不合法");
									}									
									
									DataStore_2 ds = null;									
									//表达式结果可以是对象数组、对象、JSON字符串或SQL
									try {
										Context cx = Context.enter();
										Object j = RhinoTools.jsToJava(s1, cx);
										
										if(j instanceof Object[]){
											Object[] objects = (Object[])j;
											
											// Each map in the array becomes one row, and only the
											// keys named by copyTo.from are copied; a missing key
											// gives null through HashMap.get.
											ds = createVirtualDSWith(rc);
											
											for(int o=0;o<objects.length;o++){
												if(objects[o] instanceof HashMap){		
													HashMap jmap = (HashMap)objects[o];
													int row = ds.insertRow(9999);
													for(int f=0;f<rc.copyTo.size();f++){
														CopyTo ct=(CopyTo)rc.copyTo.get(f);
														ds.setValue(row, ct.from, jmap.get(ct.from));
													}
												}
											}
										}
										if(j instanceof HashMap){									
											ds = createVirtualDSWith(rc);
											HashMap jmap = (HashMap)j;
											FlowForm.$log(jmap.toString());
											int row = ds.insertRow(9999);
											for(int f=0;f<rc.copyTo.size();f++){
												CopyTo ct=(CopyTo)rc.copyTo.get(f);
												ds.setValue(row, ct.from, jmap.get(ct.from));
											}								
										}
										if(j instanceof String   ){
											sql=(String)j;
											// A single JSON object such as {"a":1} becomes
											// [{"a":1}], so objects and arrays take the same JSON
											// path.
											if(sql.startsWith("{")){
												//json 串
												sql="["+sql+"]";
											}
											
											if(sql.startsWith("[")){
												//直接的json数据，无需执行sql
												ff.$log("直接的JSON数据");
												ds = createVirtualDSWith(rc);
												JSONArray ja= new JSONArray(sql);
												for(int jai=0;jai<ja.length();jai++){
													int row = ds.insertRow(9999);
													JSONObject jO = ja.getJSONObject(jai);
													// Every key of each JSON object is written to the
													// row, not only the copyTo columns.
													java.util.Set<String> s3=jO.getMap().keySet();
													for(Iterator iterator = s3.iterator(); iterator.hasNext();){
														String co = (String) iterator.next();
														ds.setValue(row, co, jO.get(co));
													}		
												}																						
											}else{
												//sql
												ds = ff.createDataStore( rc.cons,sql);	
												ds.setOnceRetrieveCount(1000);	
												//单元格没有值时不取数
												if(thisValue.length()>0){
													ds.retrieve();
												}
																								
											}	
									    }
									} catch (Exception e) {
										//解析失败时忽略
									}finally{
										Context.exit();
									}
										
									 
									//清除目标数据
									ArrayList hadClearedDSList = new ArrayList();
									for(int ci=0;ci<rc.copyTo.size();ci++){
										CopyTo ct=(CopyTo)rc.copyTo.get(ci);
										DataSourceConfig dsc = ff.book.getDataSource(ct.toDS);
										if(dsc==null)
											throw new Exception("指定的数据源"+ct.toDS+"不存在");
										if(dsc.getDataSourceType()==1){
											//单行的数据，直接清除
											dsc.getDataStore().setValue(0, ct.toCol, null);
										}else{
											//多行的数据，则需要分情况而定
											if(ct.toDS.equals(dbc.getDataSource())){
												//同一个数据源，直接清空指定单元格
												dsc.getDataStore().setValue(current, ct.toCol, null);
											}else{
												DataStore_2  tds= dsc.getDataStore();
												
												if(!hadClearedDSList.contains(tds)){
													hadClearedDSList.add(tds);
												}else{
													continue;
												}
												//删除其它数据源中已有的行
												String cols=tds.getAsNoDataIfOnlySuchColumnsHoldData();
												// Rows are deleted from the bottom up so that the
												// indexes still to be visited stay valid. Rows
												// holding data only in the columns from
												// getAsNoDataIfOnlySuchColumnsHoldData are kept.
												for(int ti=tds.getRowCount()-1;ti>=0;ti--){
													if(tds.isTheRowHoldNoDataExceptSuchColumns(ti, cols)){
														FlowForm.$log(ti+"行中除"+cols+"外的字段没有有用的数据，所以不清除");	
													}else{
														tds.deleteRow(ti);
													}
												}
												
											}
										}
									}
									hadClearedDSList.clear();	
									//赋值
									ArrayList changedDSList = new ArrayList();
									// Row ni of the result goes to row ni of every other multi-row
									// target. A target with too few rows gets one row appended at
									// its end first; for example, a target with 2 rows and ni=2 is
									// grown to 3 rows.
									for(int ni=0;ni<ds.getRowCount();ni++){
										for(int f=0;f<rc.copyTo.size();f++){
											CopyTo ct=(CopyTo)rc.copyTo.get(f);
											String v = ds.getString(ni, ct.from);
											DataSourceConfig dsc = ff.book.getDataSource(ct.toDS);
											DataStore_2  tds= dsc.getDataStore();
											
											if(dsc==null)
												throw new Exception("指定的数据源"+ct.toDS+"不存在");
											if(dsc.getDataSourceType()==1){
												try{
													//单行的数据，直接赋值
													Thread.sleep(10);
													tds.setValue(0,ct.toCol,v);
												}catch(Exception e){
												 FlowForm.$log("自动取数时数据填充发生如下错误：");
												 FlowForm.$log(e.getMessage());
												}	
											}else{		
												//多行的数据，则需要分情况而定
												if(ct.toDS.equals(dbc.getDataSource())){
													//同一个数据源，直接赋值
													tds.setValue(current, ct.toCol, v);
												}else{													
													//其它数据源，则需要该数据源中，有足够的数据
													if(tds.getRowCount()-1<ni)
														tds.insertRow(tds.getRowCount());														
													tds.setValue(ni, ct.toCol, v);
													if(!changedDSList.contains(tds))
														changedDSList.add(tds);
												}
											}
										}
									}
									// Each target that was filled is padded back up to the
									// defaultrowcount property of its "id" column. For example,
									// with a default of 5 and 3 rows filled, 2 empty rows are
									// appended.
									for(int di=0;di<changedDSList.size();di++){
										DataStore_2  tds = (DataStore_2)changedDSList.get(di);
										int defaultRowCount =Tools.String2Int( (String)tds.getColumnProperty("id").getProperty("defaultrowcount").toString());
										int existsCount = tds.getRowCount();
										for(int ti=existsCount;ti<defaultRowCount;ti++){
											tds.insertRow(tds.getRowCount());											
										}
										
									}
									changedDSList.clear();
									ds=null;
								}
							}
						}
					}
				}
			}					
		}catch(Exception e){
			e.printStackTrace();
		}}

}
		
		// Reached after the three blocks unless auto-complete returned early. Exceptions from
		// those blocks are caught inside them.
		ff.buildAutoTitle(cell);
		ff.RunScript("CellValueChanged",new Object[]{s,cell,oldValue,newValue,innerRow});
	}

	/**
	 * Builds a query that selects an empty string under each copyTo.from name. With from names a
	 * and b this gives "select '' as a, '' as b from news_user", and the resulting store is used
	 * as a row container with those columns.
	 */
	private DataStore_2 createVirtualDSWith(RelativeData rc) {
		String tsql="select ";
		for(int ci=0;ci<rc.copyTo.size();ci++){
			CopyTo ct=(CopyTo)rc.copyTo.get(ci);	
			tsql += " '' as  " +ct.from; 
			if(ci!=rc.copyTo.size()-1)
				tsql +=",";
		}
		tsql += "  from news_user";
		FlowForm.$log(tsql);
		DataStore_2 ds =  ff.createDataStore("",tsql);
		return ds;
	}
	
	/**
	 * Sends the sheet GUID and this machine's address and host name. The returned "set" JSON has
	 * "range" forced to "all" before it becomes the page config. Any failure, including the host
	 * lookup, is only logged.
	 */
	public void LoadPrintConfig(WorkSheet ws) {		
		try{
			String host = java.net.InetAddress.getLocalHost().getHostAddress();
			String hostName = java.net.InetAddress.getLocalHost().getHostName();
			RPCParameter p  = new RPCParameter();
			p.put("guid", ws.getGUID());
			p.put("host",host);
			p.put("hostName",hostName);
			p= RPC.Call(ff.HomeURL+"servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "LoadPrintConfig", p);
			if(!p.Success)throw new Exception(p.ErrorText);
		
			String s = p.get("set","");
			String device = p.get("servicename","");
			// The print service name is applied before the JSON is parsed, so it stays set even if
			// parsing fails.
			ws.setPrintServiceName(device);
			JSONObject js = new JSONObject(s);
			js.put("range",  "all");
			ws.setPageConfig(js.toString());
		}catch(Exception e){
			ff.$log("打印设置调取错误："+e.getMessage());		
		}
		
	}

	public void SavePrintConfig(WorkSheet ws) {
		
		String ps = ws.getPageConfig();
		try{
			JSONObject js = new JSONObject(ps);
			js.put("range",  "all");			

			String device = ws.getPrintServiceName();
			String host = java.net.InetAddress.getLocalHost().getHostAddress();
			String hostName = java.net.InetAddress.getLocalHost().getHostName();
			RPCParameter p  = new RPCParameter();
			p.put("guid", ws.getGUID());
			p.put("host",host);
			p.put("hostName",hostName);		
			// RedirectTemplateID is sent when it is non-empty; otherwise TemplateID is sent.
			p.put("templateid",ff.RedirectTemplateID.equals("")?ff.TemplateID:ff.RedirectTemplateID);		
			p.put("servicename",device);
			p.put("printscale",ws.getPrintScale());
				
			p.put("set", ps);
			p= RPC.Call(ff.HomeURL+"servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "SavePrintConfig", p);
			if(!p.Success)throw new Exception(p.ErrorText);
		
		}catch(Exception e){
			ff.$log("打印设置保存错误："+e.getMessage());		
		}
	}
	
	/**
	 * Runs s as an operating system command through Runtime.exec; start failures are logged and
	 * the process is not waited on.
	 */
	public void call(String s){
		try {
			Runtime.getRuntime().exec(s);
		} catch (Exception e) {
			ff.$log(e.getMessage());		
		}
	}

	@Override
	public void afterPrintWorkSheet(WorkSheet arg1) {
		ff.afterPrint(arg1);		
	}

	@Override
	public void onMouseMove(WorkSheetView wsv, Cell cell, MouseEvent e) {
		if(ff.doubleClickToSort){
			//鼠标所在单元格下方是多行数据源的单元格时，显示排序光标
			WorkSheet s = wsv.getWorkSheet();
			if(cell.getBind()==null){
				//非数据单元格

				int row = cell.isMerged()?cell.getRightBottomCorner().getRowIndex():cell.getRowIndex();
				row++;
				int col = cell.getColumnIndex();
				Cell tcell = s.cells(row, col);
				if(tcell!=null){
					if(tcell.isMerged())tcell=tcell.getLeftTopCorner();
					DBBindConfig dbc = tcell.getBind();
					if(dbc!=null){
						if(dbc.getDataSourceType() == 2	){					
							//只有FORM数据源，才可以进行双击可以排序
							wsv.setCursor(excel.util.Tools.GetCursor(ff,"sort.gif",new java.awt.Point(7,1)));
						}
					}
				}	
			}
		}
		
	}

	
	
	/**
	 * Shared by left and right clicks. It is false while a click worker runs, so a second click is
	 * logged and dropped; it is reset both in finally and in done().
	 */
	boolean cellClickOK = true;
	@Override
	public void CellClicked(final WorkSheet sheet, final Cell cell,final int innerRow) {	
		if(!cellClickOK){
			ff.$log("CellClicked 在执行完之前， 不允许再次执行。");
			return ;
		}
		// Only left and double clicks check click rights; CellRightClicked skips this check.
		if(ff.cellClickNeedRightVerify(sheet,cell)){
			if(!ff.canCellClick(sheet, cell)){
				ff.$log(sheet.getName()+  "中的 "+cell.getAlias()+"["+cell.getName()+"]的单元格点击事件被禁用了");
				ff.alert("当前状态您无权执行本功能");
				return;
			}
		}
		final WorkSheet $sheet=sheet;
		final Cell $cell=cell;
		final int $innerRow=innerRow;
		
		SwingWorker worker = new SwingWorker(){
			@Override
			protected Object doInBackground() throws Exception {
				// Script exceptions are swallowed here, so the worker returns normally and done()
				// still resets the flag.
				try{
					cellClickOK = false;
					$CellClicked($sheet,$cell,$innerRow);
				}catch(Exception e){
					return "";
				}finally{
					cellClickOK = true ;	
				}
				return "";
			}

			@Override
			protected void done() {
				cellClickOK = true ;
			}			
		};
		worker.execute();		
	}
	@Override
	public void CellRightClicked(final WorkSheet sheet, final Cell cell,final int innerRow) {	
		if(!cellClickOK){
			ff.$log("CellClicked 在执行完之前， 不允许再次执行。");
			return ;
		}
		final WorkSheet $sheet=sheet;
		final Cell $cell=cell;
		final int $innerRow=innerRow;
		
		final SwingWorker worker = new SwingWorker(){
			@Override
			protected Object doInBackground() throws Exception {
				try{
					cellClickOK = false;
					$CellRightClicked($sheet,$cell,$innerRow);
				}catch(Exception e){
					return "";
				}finally{
					cellClickOK = true ;	
				}
				return "";
			}

			@Override
			protected void done() {
				cellClickOK = true ;
			}			
		};
		worker.execute();		
	}
	
	/**
	 * A separate flag from cellClickOK, so a running single-click worker does not block a double
	 * click.
	 */
	boolean cellDblClickOK = true;
	@Override
	public void CellDblClicked(final WorkSheet sheet, final Cell cell,final int innerRow) {
		if(!cellDblClickOK){
			ff.$log("CellDblClicked 在执行完之前， 不允许再次执行。");
			return ;
		}
		if(ff.cellClickNeedRightVerify(sheet,cell)){
			if(!ff.canCellClick(sheet, cell)){
				ff.$log(sheet.getName()+  "中的 "+cell.getAlias()+"["+cell.getName()+"]的单元格点击事件被禁用了");
				ff.alert("当前状态您无权执行本功能");
				return;
			}
		}
		
		final WorkSheet $sheet=sheet;
		final Cell $cell=cell;
		final int $innerRow=innerRow;
		SwingWorker worker = new SwingWorker(){
			@Override
			protected Object doInBackground() throws Exception {
				try{
					cellDblClickOK = false;
					$CellDblClicked($sheet,$cell,$innerRow);
				}catch(Exception e){
					return "";
				}finally{
					cellDblClickOK = true ;
				}
				return "";
			}

			@Override
			protected void done() {
				cellDblClickOK = true ;
			}			
		};
		worker.execute();		
		
	}
	
	
	public void $CellClicked(WorkSheet sheet, Cell cell,int innerRow) {	
		cell.getDefine();
		ff.RunScript("cellClicked", new Object[]{sheet,cell,new Integer(innerRow)});	
	}
	
	public void $CellRightClicked(WorkSheet sheet, Cell cell,int innerRow) {
		cell.getDefine();
		ff.RunScript("cellRightClicked", new Object[]{sheet,cell,new Integer(innerRow)});	
	}
	
	public void $CellDblClicked(WorkSheet sheet, Cell cell,int innerRow) {	
		cell.getDefine();
		ff.RunScript("cellDblClicked", new Object[]{sheet,cell,new Integer(innerRow)});
		
		// Sorting by double-click applies to an unbound header cell whose cell below is bound to a
		// type 2 source. The order toggles between asc and desc for the same column: "price asc",
		// then "price desc", then "price asc" again.
		if(ff.doubleClickToSort&&cell.getBind()==null){
			//此处的代码逻辑只是对当前双击的单元格下侧的单元格进行判断
			String imgName = "excel/img/up2.gif";
			boolean needShowSortImg =false;
			{
			   int row = cell.isMerged()?cell.getRightBottomCorner().getRowIndex():cell.getRowIndex();
			   row++;
			   int col = cell.getColumnIndex();
			   
			   Cell tcell = sheet.cells(row, col);
			   
			   if(tcell!=null){
				   if(tcell.isMerged())tcell=tcell.getLeftTopCorner();
				   DBBindConfig dbc = tcell.getBind();
				   if(dbc!=null){
					   String dsname=dbc.getDataSource();
					   DataSourceConfig dsc = ff.book.getDataSource(dsname);
					   DataStore_2 ds = dsc.getDataStore();
					   // A store with a group role refuses manual sorting and shows a message
					   // instead.
					   if(!ds.getGroupRole().equals("")){
						   Tools.ShowInfo(ff,"存在分类汇总时，数据将按分类列进行排序，禁止手工指定排序");
						   return;
					   }
					   if(dbc.getDataSourceType() == 2	){					
							//只有FORM数据源，才可以进行双击排序							
							String orderBy = dbc.getDBCol()+ " asc";
							String oldOrderBy ="";
							if(dsOrderBy.containsKey(dsname)){									
								oldOrderBy =(String) dsOrderBy.get(dsname);
							}
							if(orderBy.equals(oldOrderBy)){
								orderBy = dbc.getDBCol()+ " desc";
								imgName = "excel/img/down2.gif";
							}
							dsOrderBy.put(dsname,orderBy);
							
							// The info pane stays up while setOrderBy and sort run, and is hidden
							// afterwards.
							ff.showInfoPane( "<table border=0  align='center' ><tr><td height=55><img src='"+ff.getHomeURL() +"image/loadinfo_net2.gif' align='absmiddle'></td><td>&nbsp;<font size=3>正在排序...</font></td></tr></table>",300,70);
							ds.setOrderBy(orderBy);
							dsc.getDataStore().sort();
							
							ff.hideInfoPane();
							
							needShowSortImg=true;
					   }
				   }
			   }
			}
			
			String brickName="flowform_inner_sort"; 
			if(needShowSortImg){	

					// Every sort image in the header row is hidden, and then only the
					// double-clicked cell shows one, with an up or down arrow for the direction.
					int row = cell.getRowIndex();					
				    for(int col=0;col<sheet.getColumnCount();col++){
			 		 Cell tcell = sheet.cells(row, col); 
			 		 // getLeftTopCorner is taken for each column so that merged cells resolve to
			 		 // the cell that holds the brick.
			 		 tcell = tcell.getLeftTopCorner(); 
			 		 StaticImage si = (StaticImage)tcell.getBrick(brickName);
					 if(si!=null)si.setVisible(false);
				    }
					
					Cell tcell = cell.getLeftTopCorner();
					StaticImage si = (StaticImage)tcell.getBrick(brickName);
					if(si==null){										 
							// The image is created only on the first sort of this cell and then
							// reused; the bounds place it at an offset from the cell's corner.
							si =sheet.getWorkBook().createStaticImage(brickName,imgName);

							si.setBounds(-12, -10, 9, 6);
							tcell.addBrick(si);
					}
					si.setImageFileName(imgName);
					si.setVisible(true);
			}
		}
	}

	


	@Override
	public void chartDataDecorate(WorkSheet sheet,Chart brick,ArrayList  data) {
		String mapName = brick.getSeriesColMap();
		if(!mapName.equals("")){
			dataDecorate(data,"series",mapName);
		}
		mapName = brick.getCategoryColMap();
		if(!mapName.equals("")){
			dataDecorate(data,"category",mapName);
		}
	}
	
	/**
	 * The edit style is named "ddlb"+editstyle+"false", or "ddlb_selfvalue_" for selfvalue; "city"
	 * gives "ddlbcityfalse". It is loaded once over RPC getDDLBMap and added to the book. Values
	 * are matched by toString, and unmatched values stay as they are.
	 */
	private void dataDecorate(ArrayList  data,String keyName,String editstyle) {
		 boolean ddlbeditable=false;
		 String name="ddlb"+editstyle + String.valueOf(ddlbeditable);
		 
		 if(editstyle.equals("selfvalue"))name = "ddlb_selfvalue_";
		 EditStyle es= this.ff.book.getEditStyle(name);
		 if(es==null){					
			es=this.ff.book.newEditStyle(this.ff.book,name,4);			
			HashMap map =null;
			
			RPCParameter p=new RPCParameter();
			p.put("editstyle",editstyle);			
			p=RPC.Call(this.ff.HomeURL+"servlet/dalnerio.flow.sollevex.LoadFlowFormConfig","getDDLBMap",p);
			if(p.Success){
				map=(LinkedHashMap)p.get("map");
				JSONObject ddlbConfig=(JSONObject)p.get("ddlbconfig");
				// The filter config is stored on the style only when filterby is non-blank.
				if(ddlbConfig.getString("filterby", "").trim().length()>0)
					es.setDDLBFilterBy(ddlbConfig.toString());
			} 
			es.setDropDownData2ViewMap(map);							
			this.ff.book.AddEditStyle(es);
		}
		HashMap showMap = (HashMap) es.getDropDownData2ViewMap();	
		int n = data.size();
		for(int i=0;i<n;i++){
			HashMap map =(HashMap)data.get(i);
			Object v =map.get(keyName);
			if(v!=null && showMap.containsKey(v.toString())){
				map.put(keyName, showMap.get(v.toString()));
			}
		}		
		
		
	}

  /**
   * Ignores all three arguments and runs ff.refreshEditStyleOfCell on a background thread.
   */
  public void refreshEditStyleOfCell(final WorkSheet sheet,final Cell cell,int innerRow){
	  
		  SwingWorker worker = new SwingWorker(){
	 			protected Object doInBackground() throws Exception {				
	 				ff.refreshEditStyleOfCell();
	 				return "";
	 			}
	 			
	 			 @Override
	            protected void done() {
	    		    super.done();
	                 
	            }
	           
	 		};
	 		worker.execute();
}

	@Override
	public void sheetActiveStateChanged(WorkSheet activeSheet,WorkSheet deActiveSheet) {
		// Sheet switches are ignored until the form UI reports that it has finished initialising.
		if(!this.ff.uiInitOK)return;		
		ff.RunScript("sheetActiveStateChanged", new Object[]{activeSheet,deActiveSheet});
	}

	@Override
	public void onContextMenuClicked(WorkSheet sheet, Cell cell, int innerRow,
			String menuName) {
		// Three script calls run in sequence: a generic one that gets the menu name, then
		// menu_<name>_onclick, then <name>_onclick. A menu named "copy" calls contextMenuClicked,
		// menu_copy_onclick and copy_onclick.
		ff.RunScript("contextMenuClicked", new Object[]{sheet,cell, new Integer(innerRow),menuName});
		ff.RunScript("menu_"+menuName+"_onclick", new Object[]{sheet,cell, new Integer(innerRow)});
		ff.RunScript(menuName+"_onclick", new Object[]{sheet,cell, new Integer(innerRow)});
	}

	@Override
	public Object afterEditFocusLostAndBeforeWriteBackToCell(WorkSheet sheet,
			Cell cell, Object value,int innerRow) {
		Object v= value;
		String funcName = "afterEditFocusLostAndBeforeWriteBackToCell";
		// The function is looked up in scope first; if it is missing or not a Function, the value
		// is written back unchanged. Otherwise the script's return value replaces it.
		Object fObj = scope.get(funcName, scope);
		if (fObj == null) 
			return v;
		if (!(fObj instanceof Function)) 
			return v;	
		v= ff.RunScript(funcName, new Object[]{sheet,cell, v,new Integer(innerRow)});
		return v;		
	}
	
	
	@Override
	public boolean isCellEditable(WorkSheet sheet, Cell cell, int innerRow) {
		Object ret = ff.RunScript("isCellEditable",new Object[]{sheet,cell, new Integer(innerRow)});
		// No script result means editable. A result that cannot be converted to Boolean makes the
		// cell read-only.
		if(ret==null) return true;
		
		
		try {
			Context cx = Context.enter();
			ret = RhinoTools.jsToJava(ret, cx);
			return (Boolean)ObjectTool.ChangeType(ret,"java.lang.Boolean")  ;
		} catch (Exception e) {
			return false;
		} finally{
			Context.exit();
		}
		
	}

	/**
	 * Keeps detail sources in step with a master row. Each sub table listed under "sub" in
	 * ff.tableTree is fast-filtered on wise_parent_id equal to the master row's id, padded to its
	 * defaultRowCount tag, and moved to row 0. The script runs afterwards.
	 */
	@Override
	public void currentBindRowChanged(String dsname, int row) {
		FlowForm.$log(dsname +" current BindRow changed");
		DataStore_2 ds = this.ff.book.getDataSource(dsname).getDataStore();
		HashMap tree =ff.tableTree;
	     // A null tableTree returns before the currentBindRowChanged script, but a negative row
	     // still reaches the script.
	     if(tree==null)return;
	     if(tree.containsKey(dsname)&&row>=0){
		     HashMap tableTree =(HashMap) tree.get(dsname);
		     if(tableTree.containsKey( "sub")){
			     ArrayList subList =(ArrayList)tableTree.get( "sub");
			     DataSourceConfig subdsc;
			     DataStore_2 subDS ;
			     String wise_parent_id = ds.getString(row, "id");
			     FlowForm.$log(" current BindRow Id" +wise_parent_id);
			     for(int i=0;i<subList.size();i++){
			    	 String subTable=(String)subList.get(i);
			    	 subdsc = ff.book.getDataSource(subTable);
				     subDS = subdsc.getDataStore();
				     //过滤后行数不足默认行数时补足
				     subDS.fastFilter("wise_parent_id",wise_parent_id);
				     int rc = subDS.getRowCount();
				     // The defaultRowCount tag is cast to Integer, so every sub table store must
				     // carry it.
				     int defaultRowCount = (Integer)subDS.getTag("defaultRowCount");
				     for(int ti=rc;ti<defaultRowCount;ti++){
				    	 subDS.insertRow(9999999);
				     }
				     if(subDS.getRowCount()>0){
				      subdsc.setCurrentBindRow(0, true);
				     }
			     }
		     }
	     }
	     ff.RunScript("currentBindRowChanged", new Object[]{dsname,new Integer(row)});
	}

	@Override
	public String buildToolTip(WorkSheet sheet, Cell cell, int innerRow) {
		
		String funcName = "buildToolTip";
		final Object[] p ={sheet,cell, new Integer(innerRow)};
		Object ret = ff.RunScript(funcName,p );
		// A null result, or text that is blank after trimming, gives null, so no tooltip is shown.
		if(ret==null)return null;
		
		try {
			Context cx = Context.enter();
			ret = RhinoTools.jsToJava(ret, cx);
			String t=(String)ObjectTool.ChangeType(ret,"java.lang.String")  ;
			if(t.trim().equals(""))return null;
			return t;
		} catch (Exception e) {
			return null;
		} finally{
			Context.exit();
		}		
	}
	
	
	@Override
	public void popupedWorkSheetOnOK(WorkSheet dialogWorkSheet) {
		ff.RunScript("popupedWorkSheetOnOK", new Object[]{dialogWorkSheet});
		
	}

	@Override
	public void popupedWorkSheetOnCancel(WorkSheet dialogWorkSheet) {
		ff.RunScript("popupedWorkSheetOnCancel", new Object[]{dialogWorkSheet});		
	}

	@Override
	public boolean isBalloonTipEditPermit(String dataSource,String dbcol, int dbRow) {
		// The script receives dataSource, dbRow and dbcol in that order, with the row before the
		// column, unlike this method's parameters.
		Object ret = ff.RunScript("isBalloonTipEditPermit",new Object[]{dataSource,dbRow,dbcol});
		// A missing result permits the edit, and a result that cannot be converted to Boolean
		// denies it.
		if(ret==null) return true;
		try {
			Context cx = Context.enter();
			ret = RhinoTools.jsToJava(ret, cx);
			return (Boolean)ObjectTool.ChangeType(ret,"java.lang.Boolean")  ;
		} catch (Exception e) {
			return false;
		} finally{
			Context.exit();
		}
		
	}

	@Override
	public boolean canPrintWorkSheet(WorkSheet dialogWorkSheet) {
		// The decision depends only on the form GUID; the dialogWorkSheet argument is not
		// consulted.
		return ff.printPermit(this.ff.GUID);
	}
}
