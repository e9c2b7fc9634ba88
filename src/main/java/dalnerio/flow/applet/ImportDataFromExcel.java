/*
 * Gathers, for each visible sheet, every editable cell that has a data binding, pairing its sheet
 * position with the data-store row it fills and the spreadsheet row that row lands on once
 * multi-row expansion is counted. It then loads the whole named file into memory and sends both to
 * a remote call. The returned values are written back into the bound data stores. The coordinate
 * map, keyed by sheet name, is the state that links the collect phase to the apply phase, so the
 * server must return it with the same keys and entries.
 */
package dalnerio.flow.applet;

import sollevex.RPC;
import sollevex.RPCParameter;

import excel.core.Cell;
import excel.core.DBBindConfig;
import excel.core.DataSourceConfig;
import excel.core.RowPropertyManage;
import excel.core.WorkBook;
import excel.core.WorkSheet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;

public class ImportDataFromExcel
{
	public static void importDataFromExcel(String HomeURL,WorkBook book,String fileName) throws Exception
	{
		HashMap coordinateMap = new HashMap();
		for(int i = 0;i < book.getWorkSheetCount();i++)
		{
			WorkSheet sheet = book.getWorkSheet(i);
			if(!sheet.isVisible())
				continue;
			ArrayList configs = new ArrayList();
			coordinateMap.put(sheet.getName(),configs);
			RowPropertyManage RPM = sheet.getRowPropertyManage();
			HashMap multiRowMap = new HashMap();
			for(int ri = 0; ri < sheet.getRowCount(); ri++)
			{
				// A sheet row can expand into several data-store rows, and it counts as at least
				// one even when nothing is bound.
				int dbr = Math.max(1,RPM.getMaxDBRowCount(ri));
				multiRowMap.put(new Integer(ri), new Integer(dbr));
			}
			for (int row = 0; row < sheet.getRowCount(); row++)
			{
				for (int col = 0; col < sheet.getColumnCount(); col++)
				{
					if (sheet.isCellNull(row,col))
						continue;
					Cell cell = sheet.Cells(row,col);
					// Only the cell that owns a merged region passes this check, so each merged
					// block yields a single entry.
					if (cell.isMerged())
					{
						Cell mcell = cell.mergedBy();
						if (cell != mcell)
							continue;
					}
					System.out.println("row="+row + "  col="+col+ " editable: " + cell.isEditable());
					if(!cell.isEditable())
						continue;
					DBBindConfig dbc = cell.getBind();
					if (dbc == null)
						continue;	
					DataSourceConfig dsc = book.getDataSource(dbc.getDataSource());
					// Types 1 and 4 get one entry for data-store row 0. Other types get one entry
					// per existing data-store row, on consecutive rows. For example, if the rows
					// above expand to 1, 2 and 1, the start is 4, and a three-row store maps to
					// rows 4, 5 and 6. An empty store adds nothing.
					if(dbc.getDataSourceType() == 1 || dbc.getDataSourceType() == 4)
					{
						int dbRow = 0;
						int excelRowNO = toExcelRowNo(multiRowMap,row) + dbRow;
						configs.add(new CoordinateConfigForImportExcelData(row,col,dbRow,excelRowNO));
					}
					else
					{
						DataStore_2 ds = dsc.getDataStore();
						int RR = Math.max(1,ds.getRowCount());
						int firstExcelRow = toExcelRowNo(multiRowMap,row) + 0;
						for(int nn = 0;nn < ds.getRowCount();nn++)
						{
							int excelRow = firstExcelRow+ nn;
							configs.add(new CoordinateConfigForImportExcelData(row,col,nn,excelRow));
						}
					}
				}
			}
		}
		RPCParameter p = new RPCParameter();
		p.put("map",coordinateMap);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		File theFile = new File(fileName);
        FileInputStream fis = null;
        try
		{
			fis = new FileInputStream(theFile);
			int once = 32768;
			byte[] buffer = new byte[once];
			while(true)
			{
				// Reads in chunks of up to 32768 bytes until read reports end of stream.
				int actually = fis.read(buffer);
				if(actually <= 0)
					break;
				bos.write(buffer,0,actually);
			}			
			fis.close();			
			bos.flush();
			bos.close();
			byte[] b = bos.toByteArray();
			p.put("excel",b);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (Exception ex0)
			{}
			try
			{
				bos.close();
			}
			catch (Exception ex0)
			{}
		}
		// The reply replaces p, and its map is expected to carry each config with its value filled
		// in.
		p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig","readDataFromExcel",p);
		if(!p.Success)
			throw new Exception(p.ErrorText);
		coordinateMap = (HashMap)p.get("map");
		Iterator it = coordinateMap.keySet().iterator();
		while(it.hasNext())
		{
			String sheetName = (String)it .next();
			WorkSheet sheet = book.getWorkSheet(sheetName);
			ArrayList configs = (ArrayList)coordinateMap.get(sheetName);
			for(int i = 0;i < configs.size();i++)
			{
				CoordinateConfigForImportExcelData cfg = (CoordinateConfigForImportExcelData)configs.get(i);
				Object v = cfg.value;
				// Null and empty-string values are skipped, so the data store keeps whatever it
				// already held for those cells.
				if(v == null || (v instanceof String && ((String)v).equals("")))
					continue;
				Cell cell = sheet.Cells(cfg.row,cfg.col);
				DBBindConfig dbc = cell.getBind();
				// The binding is looked up again from the cell at the returned coordinates, which
				// selects the data store and column.
				DataStore_2 ds = book.getDataSource(dbc.getDataSource()).getDataStore();
				ds.setValue(cfg.dbrow,dbc.getDBCol(),v);
			}
		}
	}
	
	// Sums the number of Excel rows occupied by all sheet rows above the given row
	static int toExcelRowNo(HashMap multiRowMap,int row)
	{
		// A row missing from the map counts as one spreadsheet row.
		int ret = 0;
		for(int i = 0;i < row;i++)
		{
			if(multiRowMap.containsKey(new Integer(i)))
				ret += ((Integer)multiRowMap.get(new Integer(i))).intValue();
			else
				ret++;
		}
		return ret;
	}
}
