/*
 * Fills ${...} placeholders in a .docx template from a key-to-value map using Apache POI and
 * returns the modified document. generateWord opens the package and runs processParagraphs over
 * the default header and footer, the body paragraphs and every table cell. It removes table rows
 * whose cells reference numbered detail keys that are missing from the map. processParagraphs
 * reassembles placeholders that Word has split across several runs, writes the substituted text
 * into the first run of the group and blanks the rest. main shows the flow with sample values
 * placed in the shared static params map.
 */
package dalnerio.poi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.regexp.RE;

import dalnerio.util.FF;

@SuppressWarnings({"unused","unchecked","rawtypes"})
public class WordReplace {

    // Static and shared: initParams fills it for main, while other callers pass their own map to
    // generateWord.
    public static Map<String,String> params = new HashMap<String,String>();

    public static void main(String[] args) {
        String readPath = "E:\\dev\\sample\\src\\wiseoa\\poi\\Word2.docx";
        String writePath = "e:/wordTest2.docx";
        //编写格式化参数
        initParams();
        //打开word文件并进行转换参数
        try {
        	XWPFDocument doc = generateWord(params,readPath);
            doc.write(new FileOutputStream(new File(writePath)));
        } catch (Exception e) {
            System.out.println("Error");
            e.printStackTrace();
        }
        System.out.println("End");
    }

    //抽离出来 为了说明我们要 替换的文本格式如下：
    private static void initParams() {
        //这里${} 意思是key  company 表示:公司名称，address表示:公司地址，comment：备注信息，MONTH：月份
        //SALE_DEP：销售部门，CUSTOMER：客户，FINANCIAL：金额    后面的数字1 2  3 ..表示明细行1 2 3..行
        //这里的1，2，3  意思是：控制明细行1表示第一行数据，2表示第二行数据....
        params.put("${license}", "示例机构");
        params.put("${a}", "示例企业示例机构");
        params.put("${b}", "WCFGKEBS");
        params.put("${company}", "中标成功");
        params.put("${address}", "0924");
        params.put("${comment}", "备注信息");
        //当key后面跟的是1 表示第一行明细
        params.put("${MONTH.1}", "1月");
        params.put("${SALE_DEP.1}", "处理器");
        params.put("${CUSTOMER.1}", "CLQ01");
        params.put("${FINANCIAL.1}", "1213.56");
        //当key后面跟的是2 表示第二行明细
        params.put("${MONTH.2}", "2月");
        params.put("${SALE_DEP.2}", "纰要要处理器");
        params.put("${CUSTOMER.2}", "CLQ33ede");
        params.put("${FINANCIAL.2}", "32213.56");
        //当key后面跟的是3 表示第三行明细
        params.put("${MONTH.3}", "3月");
        params.put("${SALE_DEP.3}", "在大款有朋");
        params.put("${CUSTOMER.3}", "sfsafasgade");
        params.put("${FINANCIAL.3}", "67832413.56");
    }

    /**
     * 替换页眉页脚
     * @param doc
     * @param param
     */
    public static void replaceFooterAndHeader(XWPFDocument doc, Map<String, String> param) {
        //获取此word的全部页脚信息
        if(doc.getHeaderFooterPolicy().getDefaultFooter()!=null){
            // Only the default footer and header are processed; exceptions from them, including a
            // missing detail key, are swallowed so the body is still processed.
            List<XWPFParagraph> footers = doc.getHeaderFooterPolicy().getDefaultFooter().getParagraphs();
            try {
                //处理段落
                processParagraphs(footers, param, doc);
            } catch (Exception e2) {
            }
        }
        //获取此word的全部页眉信息
        if(doc.getHeaderFooterPolicy().getDefaultHeader()!=null){
            List<XWPFParagraph> headers = doc.getHeaderFooterPolicy().getDefaultHeader().getParagraphs();
            try {
                //处理段落
                processParagraphs(headers, param, doc);
            } catch (Exception e2) {
            }
        }
    }

    // Returns null when the file cannot be opened, because the exception is printed and doc is
    // still unset; a failure after opening returns the partly processed document.
    public static XWPFDocument generateWord(Map<String, String> param,String filePath) {
        XWPFDocument doc = null;
        try {
            OPCPackage pack = POIXMLDocument.openPackage(filePath);
            doc =  new XWPFDocument(pack);

            //替换页眉页脚
            replaceFooterAndHeader(doc, param);

            //获取此word的全部段落信息
            List<XWPFParagraph> paragraphList = doc.getParagraphs();
            //处理段落
            processParagraphs(paragraphList, param, doc);
            //获取此word的全部表格信息
            Iterator<XWPFTable> it = doc.getTablesIterator();
            //因为表格的数据可能会占多行，所以这里定义行对象
            //目的就是为了表格的某些行出现异常时可以删除
            int ri=0;
            while (it.hasNext()) {
                XWPFTable table = it.next();
                // Row indices restart at 0 for each table.
                ri=0;
                List<XWPFTableRow> rows = table.getRows();
                ArrayList<Integer> needDeleteRow =  new ArrayList<Integer>();
                for (XWPFTableRow row : rows) {
                    List<XWPFTableCell> cells = row.getTableCells();
                    for (XWPFTableCell cell : cells) {
                        List<XWPFParagraph> paragraphListTable =  cell.getParagraphs();
                        try {
                            processParagraphs(paragraphListTable, param, doc);
                        } catch (Exception e) {
                            //出现异常时在集合中做标记 准备删除
                            needDeleteRow.add(ri);
                            // break skips the remaining cells of a failing row, so each row index
                            // is recorded at most once.
                            break;
                        }
                    }
                    ri++;
                }
                if(needDeleteRow.size()>0){
                    // Removes rows from the highest index down so earlier removals don't shift
                    // later ones; with rows 1 and 3 flagged, removing 3 and then 1 deletes the
                    // intended rows.
                    for(int di=needDeleteRow.size()-1;di>=0;di--){
                        int dr = needDeleteRow.get(di);
                        table.removeRow(dr);
                    }
                }
            }
            return doc;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * 处理段落
     * @param paragraphList
     */
    public static void processParagraphs(List<XWPFParagraph> paragraphList,
        Map<String, String> param, XWPFDocument doc) throws Exception {
        // r matches a whole placeholder such as ${MONTH.1}, and paren 0 is the entire match, so
        // keys keep their ${ and } delimiters, as in params. r2 recognises a numbered detail key
        // by its ".digits}" ending.
        RE r = new RE("[$][{]([A-Za-z0-9_.])+[}]");
        RE r2 = new RE("[.]([0-9])+[}]");
        //可能出现 ${ADDR}这种数据  没有加颜色的  因为美化单元格的原因他的格式被拆成了段落  段落在分成了 小的XWPFRun
        //所以我们可以把每次遍历出来的都存起来  新的数据来了  但是这次的数据中没有 ${}结尾的话 我们任务也是没找到结果
        //当出现了$ 的时候认为找到了 ${ 直到把} 找到后  清除集合 重新添加
        List<XWPFRun> runToken =new ArrayList<XWPFRun>();
        // token and runToken carry over across runs and across paragraphs of the list; they are
        // reset only when a run contains "$".
        StringBuilder token = new StringBuilder();
        if(paragraphList!=null&&paragraphList.size()>0){
            for (XWPFParagraph paragraph : paragraphList) {
                List<XWPFRun> runs = paragraph.getRuns();
                for (XWPFRun run : runs) {
                    String text = run.getText(0);
                    if (text == null) {
                        continue;
                    }
                    System.out.println(text);
                    // The trimmed text is what gets accumulated and later written back into the
                    // runs.
                    text = text.trim();
                    //做标记
                    if(text.indexOf("$")>=0){
                        runToken.clear();
                        token.delete(0,token.length());
                    }
                    runToken.add(run);
                    token.append(text);

                    //找匹配的结束标志
                    if(text.indexOf("}")<0){
                        continue;
                    }
                    // For example, runs "${", "comp" and "any}" accumulate to ${company}; after
                    // replacement the first run holds the result and the other two are emptied.
                    String tokenName = token.toString();
                    System.out.println("===================  "+tokenName);
                    // Replaces placeholders one at a time until none remains in the accumulated
                    // text.
                    while(r.match(tokenName)){
                        String key=tokenName.substring(r.getParenStart(0),r.getParenEnd(0));
                        String value;
                        if(param.containsKey(key)){
                            //非明细行(只替换值)
                            value = param.get(key);
                            if (value == null) {
                                value = "";
                            }
                        }else{
                            //是否明细行
                            boolean match2 = r2.match(key);
                            // A missing detail key such as ${MONTH.4} throws, and generateWord
                            // treats that as a signal to delete the table row.
                            if(match2){
                                throw new Exception("明细行数据不存在");
                            }
                            // The key is absent here, so get yields null and an ordinary unknown
                            // placeholder becomes empty text.
                            value = param.get(key);
                            if (value == null) {
                                value = "";
                            }
                        }
                        tokenName = FF.replaceAll2(tokenName,key,value);
                    }
                    runToken.get(0).setText(tokenName, 0);
                    for (int i = 1; i < runToken.size(); i++) {
                        XWPFRun t = runToken.get(i);
                        t.setText("", 0);
                    }
                }
            }
        }

    }


}
