/*
 * Drives Excel through JACOB with static methods that open or create workbooks, address cells and
 * sheets, copy and paste ranges, add hyperlinks, save and close, all against one shared Excel
 * instance. InitExcel lazily fills the three static fields, and several entry points call it
 * first, while SheetActivate, WorkbookActivate, CloseWorkbook and Quit assume it has already run.
 * Quit releases the instance and clears the fields so a later InitExcel starts fresh. main shows
 * the expected order: open or create, copy, paste, edit, save, close each workbook, then Quit.
 */
package dalnerio.jni;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class WiseExcel
{
  /**
   * Shared by every caller in the JVM; null until InitExcel runs and again after Quit.
   */
  static ActiveXComponent xl = null;
  static Dispatch Workbooks = null;
  static Dispatch Application = null;

  private WiseExcel() {}
  
  //初始化
  public static void InitExcel(boolean visible)
  {
   
    // Visibility is applied only when the instance is created, so a later call with a different
    // flag leaves it unchanged.
    if(xl==null)
    {
      xl = new ActiveXComponent("Excel.Application");
      xl.setProperty("Visible",new Variant(visible));
    }
    if(Workbooks ==null)
    {
      Workbooks = xl.getProperty("Workbooks").toDispatch();
    }
    if(Application ==null)
    {
      Application = xl.getProperty("Application").toDispatch();
    }      
  }
  
  //打开一个Excel文档
  public static Dispatch OpenWorkBook(String file)
  {
    InitExcel(false);
    return Dispatch.invoke(Workbooks, "Open", Dispatch.Method, new Object[] {file},new int[1]).toDispatch();
  }
  
  //新建一个Excel文档
  public static Dispatch NewWorkBook()
  {
    InitExcel(false);    
    return Dispatch.get(Workbooks,"Add").toDispatch();
  }
  
  //获得活动工作表
  public static Dispatch GetActiveSheet(Dispatch workbook)
  {
    InitExcel(false);
    return Dispatch.get(workbook,"ActiveSheet").toDispatch();
  }
 
  //激活工作表
  public static void SheetActivate(Dispatch workbook,Dispatch sheet )
  {
    Dispatch Sheets = Dispatch.get(workbook,"Sheets").toDispatch();
    // Sheets.Parent is the workbook itself, and its Name is the key for its window in
    // Application.Windows; that window is activated before Select, which needs the sheet's
    // workbook in front. Application is used without calling InitExcel, so InitExcel must have run
    // first.
    Dispatch parent = Dispatch.get(Sheets,"Parent").toDispatch();
    String name = Dispatch.get(parent,"Name").toString();

    Dispatch Windows = Dispatch.get(Application,"Windows").toDispatch(); 
    Dispatch Window = Dispatch.invoke(Windows,"Item",Dispatch.Get, 
                                      new Object[]{name},new int[1]).toDispatch(); 
    Dispatch.call(Window,"Activate"); 
    Dispatch.call(sheet,"Select");     
  }
  
  //设置工作表名称
  public static void SetSheetName(Dispatch sheet,String name)
  {
    Dispatch.put(sheet,"Name",name);
  }
  
  //设置单元格的值
  public static void SetCellValue(Dispatch sheet,int row,int col, Variant value)
  {
    Dispatch cell = GetCell(sheet,row,col);
    Dispatch.put(cell,"Value",value);
  }
  
  //设置单元格公式
  public static void SetCellFormula(Dispatch sheet,int row,int col, String formula)
  {
    Dispatch cell = GetCell(sheet,row,col);
    Dispatch.put(cell,"Formula",formula);
  }

  public static Dispatch GetCell(Dispatch sheet, int row, int col)
  {
    // Builds an A1-style address from 1-based indices, e.g. row 6, col 5 gives E6.
    String s = ColumnHeadName(col) + String.valueOf(row);
    Dispatch cell = Dispatch.invoke(sheet, "Range",Dispatch.Get, new Object[] { s },new int[1]).toDispatch();
    return cell;
  }
   
  //给单元格添加超链接
  public static void AddHyperlinks(Dispatch sheet, Dispatch cell,String TextToDisplay,String url)
  {
    Dispatch Hyperlinks = Dispatch.get(sheet,"Hyperlinks").toDispatch();    
    // Hyperlinks.Add takes its arguments by position; slot 1 is left null and passed as such.
    Object[] os = new Object[4];
    os[0] = cell;
    os[2] = url;
    os[3] = TextToDisplay;
    Dispatch.call(Hyperlinks,"Add",os);
  }
  
  //激活工作文档
  public static void WorkbookActivate(Dispatch workbook)
  {
    Dispatch Sheets = Dispatch.get(workbook,"Sheets").toDispatch();
    Dispatch parent = Dispatch.get(Sheets,"Parent").toDispatch();
    String name = Dispatch.get(parent,"Name").toString();
    
    Dispatch Windows = Dispatch.get(Application,"Windows").toDispatch(); 
    Dispatch Window = Dispatch.invoke(Windows,"Item",Dispatch.Get, 
                                      new Object[]{name},new int[1]).toDispatch(); 
    Dispatch.call(Window,"Activate");    
  }
  
  //获取工作表的数量
  public static int GetSheetsCount(Dispatch workbook)
  {
    Dispatch Sheets = Dispatch.get(workbook,"Sheets").toDispatch();
    int count = Dispatch.get(Sheets,"Count").toInt(); 
    return count;
  }
  
  //复制工作表指定区域
  public static void CopySheet(Dispatch workbook,Dispatch sheet,int rowcount ,int colcount)
  {
    InitExcel(false);
    
    SheetActivate(workbook,sheet);
    // Example: rowcount 18, colcount 9 gives A1:I18. The range is selected and the application's
    // Selection copied, and PasteToSheet relies on this copy.
    String s = "A1:" + ColumnHeadName(colcount) + String.valueOf(rowcount);
    Dispatch range = Dispatch.invoke(sheet,"Range",Dispatch.Get,new Object[]{s},new int[1]).toDispatch(); 
    Dispatch.call(range,"Select");
    
    Dispatch Selection = Dispatch.get(xl,"Selection").toDispatch();
    Dispatch.call(Selection,"Copy");    
  }
  
  //粘贴到工作表
  public static void PasteToSheet(Dispatch workbook,Dispatch sheet)
  {
    InitExcel(false);
    
    SheetActivate(workbook,sheet);   
    // Paste places the copied cells at the sheet's current selection; afterwards A1 is selected
    // and CutCopyMode is turned off.
    Dispatch.call(sheet,"Paste");
    
    Dispatch range = Dispatch.invoke(sheet,"Range",Dispatch.Get,new Object[]{"A1"},new int[1]).toDispatch(); 
    Dispatch.call(range,"Select");
    
    Dispatch.put(Application,"CutCopyMode",false);    
  }
  
  //添加工作表
  public static Dispatch NewSheet(Dispatch workbook,String sheetname)
  {
    Dispatch Sheets = Dispatch.get(workbook, "Sheets").toDispatch();
    Dispatch.get(Sheets, "Count").toInt();
    Dispatch sheet = Dispatch.call(Sheets, "Add").toDispatch();
  
    Dispatch.put(sheet, "Name", sheetname);
    
    return sheet;
  }
  
  //获得指定排序的sheet
  public static Dispatch GetSheet(Dispatch workbook,int index)
  {
    Dispatch Sheets = Dispatch.get(workbook, "Sheets").toDispatch();
    Dispatch.get(Sheets, "Count").toInt();
    // Item takes Excel's 1-based position, so index 1 is the first sheet.
    Dispatch sheet = Dispatch.call(Sheets, "Item",new Object[]{index}).toDispatch();
  
    return sheet;
  }
  
  //另存为指定名称的Excel
  public static void SaveAs(Dispatch workbook,String fileName)
  {
    Dispatch.call(workbook,"SaveAs",new Object[]{fileName});
  }

  //保存Excel
  public static void Save(Dispatch workbook)
  {
    Dispatch.call(workbook,"Save");
  }

  //关闭工作簿
  public static void CloseWorkbook(Dispatch workbook)
  {
    Dispatch.put(Application,"CutCopyMode",false);
    Variant f = new Variant(false);
    // Close with false closes without saving, so Save or SaveAs must come first to keep changes.
    Dispatch.call(workbook, "Close", new Object[]{f});
  }

  //退出Excel
  public static void Quit()
  {
    // Nulling the fields after releasing the COM thread lets the next InitExcel create a new
    // instance.
    xl.invoke("Quit", new Variant[] {});
    ComThread.Release();
    xl = null;
    Workbooks = null;
    Application = null;
  }

  //数字换成字母
  public static String ColumnHeadName(int i)
  {
    String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    // Maps 1-based column numbers to letters for 1 to 702: i=28 gives a=1, b=2, so A then B,
    // giving AB; i=52 gives AZ; 1 to 26 give a single letter. Above 702, a exceeds 26 and
    // substring throws.
    int a = (int)Math.floor((i-1)/26);
    String ret = "";
    int b = i- a*26;

    if(i>26)
    {
    	ret = s.substring(a-1,a) +s.substring(b-1,b);
    }
    else
    {
    	ret = s.substring(i-1,i);
    }
    return ret;
  }

  public static void main(String[] args)
  {
    try
    {
      // The finally block quits Excel and exits the JVM even when a step throws and the catch
      // returns.
      InitExcel(true);
      Dispatch wb0 = OpenWorkBook("f:\\a.xls");
      Dispatch wb = NewWorkBook();

      Dispatch as = GetSheet(wb0,1);
      CopySheet(wb0,as,18,9);

      Dispatch sheet = NewSheet(wb,"aaa");
      PasteToSheet(wb,sheet);
      SetCellValue(sheet,6,5,new Variant(98765));

      AddHyperlinks(sheet,GetCell(sheet,6,6),"aaaa","Sheet1!A1");

      SaveAs(wb,"f:\\tt2.xls");

      CloseWorkbook(wb0);
      CloseWorkbook(wb);

    }
    catch(Exception ex)
    {
      return;
    }
    finally
    {
      Quit();
      System.exit(0);
    }

  }
}
