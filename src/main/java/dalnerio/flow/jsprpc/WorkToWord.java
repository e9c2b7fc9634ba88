/*
 * Fills a Word (.docx) template with values from a compressed JSON payload and sends the result
 * back as a file download. doPost finds the template, unpacks the data into a JSONObject and calls
 * generateWord. generateWord opens the template and rewrites the default footer and header, the
 * body paragraphs and then every table cell, each through processParagraphs. processParagraphs
 * replaces ${...} tokens, including ones Word has split across several runs. When a detail-row
 * token has no data it throws, and generateWord deletes that table row. Exceptions are caught at
 * each level and are not passed on to the servlet container.
 */
package dalnerio.flow.jsprpc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.regexp.RE;
import org.json.JSONObject;

import dalnerio.User;
import dalnerio.flow.applet.StringZIP;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class WorkToWord extends HttpServlet {

	/**
	 * A GET is handled exactly like a POST, so the same parameters may come from a query string.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		doPost(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		FF.setResponseContentType(res);
		User user = User.getUserFromRequest(req);


		String templateid = FF.GetStringFromRequest(req, "templateid", "");
		String templateFileName = FF.GetStringFromRequest(req, "templateFileName", "");
		String zippedData = FF.GetStringFromRequest(req, "data",""); 
		// The data parameter arrives compressed, and StringZIP.unzip turns it back into the JSON
		// text that is parsed below.
		String dataSource = StringZIP.unzip(zippedData);
		FF.GetStringFromRequest(req, "action","download");
		String downloadFileName = 	FF.GetStringFromRequest(req, "downloadFileName","");
		// Only the exact string "true" turns row deletion on. The default keeps it on when the
		// parameter is absent.
		String deleteNullDetailRow = 	FF.GetStringFromRequest(req, "deleteNullDetailRow","true");
		
		String path = LoadFlowFormConfig.getTemplatePath(req, user.getUnit(),templateid);
		

		BufferedOutputStream bos = null;
		
	try {
		// A name with no colon after its first character and no leading slash counts as relative
		// and is placed under the template directory. For example, "print.docx" becomes path +
		// "/print.docx". "C:/t/a.docx" (colon at index 1) and "/opt/a.docx" are used as given.
		if ((templateFileName.indexOf(":")<=0)       && (!templateFileName.startsWith("/"  )    )      ){
			templateFileName = path + "/" + templateFileName;//打开得本模板的打印模板，不需要每个人都设置。      
		}
		JSONObject params = new JSONObject(dataSource);
		XWPFDocument doc = 	generateWord(params,templateFileName ,deleteNullDetailRow.equals("true"));	
		String filename = downloadFileName;
		// Only the last 16 characters are kept, so a 20-character name loses its first 4. URL
		// encoding follows, which turns spaces into "+" and multibyte characters into %XX
		// sequences.
		if (filename.length()>16){
			filename = filename.substring(filename.length()-16);
		}
		filename = URLEncoder.encode(filename,"UTF-8");
		
		res.setHeader("Content-Disposition",
				"attachment; filename=\""+filename+"\"");			
		bos = new BufferedOutputStream(res.getOutputStream());			

		doc.write(bos);
		
		bos.flush();
		bos.close();
		bos = null;
		
	} catch (Exception e) {
	}
		
		return;
	}
	
  /**
   * Each part has its own try block, so an exception in the footer still lets the header be
   * processed. A detail-row exception thrown here has no row to delete, so it is dropped.
   */
  public static void replaceFooterAndHeader( XWPFDocument doc   , JSONObject param  , boolean deleteNullDetailRow){
  	///首先处理页眉和页脚
  	if (doc.getHeaderFooterPolicy().getDefaultFooter()!=null){
  		List<XWPFParagraph> footers = doc.getHeaderFooterPolicy().getDefaultFooter().getParagraphs();
  	  try{
    	processParagraphs(footers,param ,doc,deleteNullDetailRow );	  		  		
  	  } catch(Exception e){}	
  	}
  	if (doc.getHeaderFooterPolicy().getDefaultHeader()!=null){
  		List<XWPFParagraph>	headers = doc.getHeaderFooterPolicy().getDefaultHeader().getParagraphs();	
  	  try{
    	processParagraphs(headers,param ,doc,deleteNullDetailRow );	  		  		
  	  } catch(Exception e){}	
  	}
  	
  }

  
  /**
   * The document is filled in place. Returns null if the package cannot be opened. If a body
   * paragraph throws, the stack trace is printed and the document is returned with its tables not
   * yet processed.
   */
  public static XWPFDocument generateWord( JSONObject param  , String filePath , boolean deleteNullDetailRow) {
          XWPFDocument doc = null  ;
             try {
                     OPCPackage pack = POIXMLDocument.openPackage(filePath);
                     doc = new XWPFDocument(pack);	
                     replaceFooterAndHeader(doc,param,deleteNullDetailRow );
                              //替换段落中的关键字
                            List<XWPFParagraph> paragraphList = doc.getParagraphs();
                            processParagraphs(paragraphList,param ,doc ,deleteNullDetailRow);

                            Iterator<XWPFTable> it = doc.getTablesIterator();
                            //替换表格中的指定数据
                            while (it.hasNext()) {
                                    XWPFTable table = it.next(); 
                                    //行号在每个表格内从0开始
                                    int ri=0;
                                    List<XWPFTableRow> rows =  table.getRows();
                                    // Row indices are collected during the walk and removed only
                                    // afterwards, so the rows list being iterated does not shift
                                    // under the loop.
                                    ArrayList<Integer> needDeleteRow =new ArrayList<Integer>();
                                    for(XWPFTableRow  row : rows){
                                            List<XWPFTableCell> cells = row.getTableCells();
                                            for(XWPFTableCell cell : cells){
                                                    List<XWPFParagraph> paragraphListTable = cell.getParagraphs();
                                                    try{
                                                    	processParagraphs(paragraphListTable,param ,doc,deleteNullDetailRow);	
                                                    }catch(Exception e){//明细行数据不存在，删除这一行。
                                                    	// The first cell that throws marks its row, and
                                                    	// break skips that row's other cells. Each row index
                                                    	// is therefore added at most once.
                                                    	needDeleteRow.add(ri);
                                                    	break;                                                    	
                                                    }
                                            }
                                            ri++;
                                    }
                                    if (needDeleteRow.size()>0){
                                    // Rows are removed from the highest index down so earlier
                                    // indices stay valid. With rows 2 and 4 marked, row 4 goes
                                    // first, and row 2 is still at position 2 when its turn comes.
                                    for (int di= needDeleteRow.size() - 1; di>=0; di--){
                                    	int dr = needDeleteRow.get(di);
                                    	table.removeRow(dr);
                                    }
                                    
                                    
                                    }
                            }
                            
                     
             } catch (Exception e) {
                     e.printStackTrace();
             } 
             return doc; 
   }

   /**
    * Throws when a detail-row token has no entry in param and deletion is on; each caller decides
    * what that means.
    */
   public static void processParagraphs(List<XWPFParagraph> paragraphList,JSONObject param,XWPFDocument doc, boolean deleteNullDetailRow) throws Exception{
		   // Group 0 is the whole match, braces included, so the key looked up in param is the
		   // literal "${name}" text and not just the name inside it.
		   RE tokenPattern = new RE("[$][{]([A-Za-z0-9_.])+[}]");
		   // Matches detail-row tokens, whose name ends with a dot and digits just before the
		   // closing brace, such as "${items.price.3}".
		   RE detailRowPattern = new RE("[.]([0-9])+[}]");
		   
     	  // The buffer and run list are cleared only when a run containing "$" appears. Until
     	  // then, text and runs carry over from run to run and even into the next paragraph.
     	  List<XWPFRun> runToken = new ArrayList<XWPFRun>();
     	   StringBuilder token  = new StringBuilder();

     	   
           if(paragraphList != null && paragraphList.size() > 0){
  
             for(XWPFParagraph paragraph : paragraphList){
                     List<XWPFRun> runs = paragraph.getRuns();

                      for(XWPFRun run : runs){
                                     String text = run.getText(0);
                                     if(text == null)
                                     {
                                         continue;
                                     }
                                     System.out.println(text);
                                     text=text.trim();
                                     // For example, runs "${na" and "me}" are joined here into
                                     // "${name}" before any replacement is tried.
                                     if(text.indexOf("$") >= 0){ token.delete(0, token.length());  runToken.clear();			}  
                                    
                                     runToken.add(run);
                                     token.append(text);
                                     
                                     if (text.indexOf("}") < 0){//token 不完整，继续下一个run
                                    	 continue;	 
                                     }
                                     
                                     String tokenName = token.toString();
                                     System.out.println("===================  " + tokenName);
                                    
                                    
                                     // Tokens are replaced one per pass. For "${a}-${b}" with both
                                     // keys present, the first pass gives "1-${b}", the second
                                     // "1-2", and the third finds nothing and ends the loop.
                                     while(tokenPattern.match(tokenName)){
                                    	 String key = tokenName.substring(tokenPattern.getParenStart(0), tokenPattern.getParenEnd(0));
                                    	 String value = "";
                                    	 //明细行字段的数据不存在时抛出异常，由调用方删除整行。
                                    	 if (!param.getMap().containsKey(key) && detailRowPattern.match(key) && deleteNullDetailRow) {
                                    		 throw new Exception("明细行数据不存在");
                                    	 }
                                    	 // A missing key that is not a detail-row key, or any
                                    	 // missing key when deletion is off, becomes an empty
                                    	 // string.
                                    	 value = param.getString(key,"");
                                    	 
                                    	 tokenName = FF.replaceAll2(tokenName, key, value);
                                     }
                                                             

                                     //第一run中，只保留最终结果 ，其它run中删除
                                     runToken.get(0).setText(tokenName, 0);
                                     // Extra runs are emptied, not removed, so the runs list being
                                     // iterated keeps its size.
                                     for(int i =1; i<runToken.size();i++){
                                    	 XWPFRun extraRun = runToken.get(i);
                                    	 extraRun.setText("",0);
                                     }

         					}                 
            }
            return ;
           }
}
}
