/*
 * Maintains the per-template autocomplete.xml that maps a worksheet cell to an SQL query with a
 * data column and a display column. Each public method finds the file from the requesting user's
 * unit, the template id and the template type, and parses it with kXML. Save and Delete rewrite
 * the whole document to disk in UTF-8. Save inserts or replaces one autocomplete element keyed by
 * its id, Delete removes one, and getAllAutoCompleteHTML renders the entries as an HTML list whose
 * rows call viewAutoComplete, editAutoComplete and deleteAutoComplete in the page. Replies are
 * short markup strings that start with an ok flag.
 */
package dalnerio.formdesign.rpc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;

import jun.db.util.Escape;

import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

public class AutoCompleteManage extends RemoteScripting {
    //--一些实用函数实现-----------------------------
    @Override
    public void   log(String s){

    }


    /**
     *  保存一组自动完成功能
     * @param param HashMap
     * @return String
     */
    public String Save(HashMap param){
            String id = getSafeString(param,"id");
            String templateid = getSafeString(param,"template");
            String ttype = getSafeString(param,"ttype");
            // A blank type falls back to MyFile.FORM, which also turns on the role check below.
            if (ttype.equals("")) ttype = MyFile.FORM;

            String bz = getSafeString(param,"bz");
            String worksheet = getSafeString(param,"worksheet");
            String cellalias = getSafeString(param,"cellalias");

            String dsn = getSafeString(param,"dsn");
            String sql = getSafeString(param,"sql");
            String datacol = getSafeString(param,"datacol");
            String showcol = getSafeString(param,"showcol");

        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            //需要判断权限
            if (ttype.equals(MyFile.FORM)){
                // Only form templates are guarded here: the user's role must be exactly 1, and
                // other template types skip the check.
                if (user.getRole() != 1)
                    throw new Exception("你无此权限");
            }
            // Validation runs before any connection or file access, so a rejected request touches
            // neither; sql, datacol and showcol are trimmed for the test but stored untrimmed.
            if (worksheet.equals("")) throw new Exception("请指定工作本 ");
            if (cellalias.equals(""))throw new Exception("请指定单元格");
            if (sql.trim().equals(""))throw new Exception("请定义SQL语句");
            if (datacol.trim().equals(""))throw new Exception("请定义数据字段");
            if (showcol.trim().equals(""))throw new Exception("请定义显示字段");
            // The connection only proves that the named data source resolves; it is released in
            // the finally block whether or not the save succeeds.
            con = dbf.getConnection(dsn);
            if (con == null) throw new Exception("指定的数据源不合法");

            //取得模板配置文件目录
            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid, ttype);
            String fileName = path + "/autocomplete.xml";
            byte[] bs = FF.readBytesFromFile(fileName);
            Document document = new Document();
            Element root = null;
            boolean  needWriteHead = false;
            // A missing or unparsable file is not an error when saving: the catch starts a fresh
            // document with a workbook root and flags that the XML declaration must be written.
            try {
                KXML xml = KXML.newInstance(bs);
                document.parse(xml);
                root = document.getRootElement();
            }catch (Exception e){
                //配置文件不存在或无法解析时新建根节点
                root = new Element();
                root.setName("workbook");
                document.addChild(4,root);
                needWriteHead = true;
            }

            // The first entry whose id attribute equals the requested id is reused; an entry
            // without an id reads as "", so an empty id matches the first such entry.
            Element[] acs = root.getElements("autocomplete");
            Element thisAc = null;
            for (int ai = 0; ai < acs.length ;ai ++){
                Element ac = acs[ai];
                String aid = ac.getAttributeValue("id","");
                if (aid.equals(id)) {
                    thisAc = ac;
                    break;
                }
            }
            if (thisAc == null) {
                //新建一个
                thisAc = new Element();
                thisAc.setName("autocomplete");
                root.addChild(4,thisAc);
            }
            thisAc.setValue("id",id);
            thisAc.setValue("cellalias",cellalias);
            thisAc.setValue("comment",bz);
            thisAc.setValue("worksheet",worksheet);
            thisAc.setValue("connection",dsn);
            thisAc.setValue("data",datacol);
            thisAc.setValue("show",showcol);
            //把所有的子element全部删除
            for (int i = thisAc.getChildCount() - 1; i >= 0;i --){
                 thisAc.removeChild(i);
            }
            //SQL语句作为文本内容保存
            thisAc.addChild(128,sql);

            // The document is serialised into memory first, so the old file is deleted only once
            // serialisation has succeeded; the declaration line is added only for a freshly built
            // root.
            StringWriter sw = new StringWriter();
            XmlWriter  xw = new XmlWriter(sw);
            if (needWriteHead ) xw.writeLegacy(32,"xml version=\"1.0\" encoding=\"UTF-8\"");
            document.write(xw);
            FF.DeleteFile(fileName);
            FileOutputStream fos = new FileOutputStream(new File(fileName));
            fos.write(sw.toString().getBytes("UTF-8") );
            fos.flush();
            fos.close();
            ret = "<ok>true</ok>";
        }catch (Exception e){
            // Any exception, including the validation messages above, becomes an ok-false reply
            // that carries its message.
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public String getAllAutoCompleteHTML(String ttype,String templateid){
       User user = User.getUserFromRequest(this);
       String ret;
        try {
            //取得模板配置文件目录
            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid, ttype);
            String fileName = path + "/autocomplete.xml";
            byte[] bs = FF.readBytesFromFile(fileName);
            Document document = new Document();
            KXML xml = KXML.newInstance(bs);
            document.parse(xml);
            // The rendered table goes through Escape.escape before it is wrapped in the html
            // element.
            String html = Escape.escape(getAllAutoCompleteHTML(document));
            ret = "<ok>true</ok><html>" + html + "</html>";
        }catch (Exception e) {
            // A missing or unparsable file still reports ok true, with an escaped non-breaking
            // space as the body, so the page shows an empty list rather than an error.
            String html = Escape.escape("&nbsp;");
            ret = "<ok>true</ok><html>" + html + "</html>";
        }
       return ret;
    }

    /**
     从xml中生成设置列表
      */
    public static String getAllAutoCompleteHTML(Document doc){
        // Builds one clickable row per autocomplete element in document order, each followed by a
        // one-pixel separator row; the comment attribute is the label and the id goes to the page
        // scripts.
        StringBuffer sb = new StringBuffer(1024);
        Element root = doc.getRootElement();
        Element[] acs = root.getElements("autocomplete");
        sb.append("<table  width='100%' border=0 cellspacing=0 cellpadding=2>");
        for (int ai = 0; ai < acs.length ;ai ++){
            Element ac = acs[ai];
            String name = ac.getAttributeValue("comment","");
            String id = ac.getAttributeValue("id","");
            // The id sits in a double-quoted JavaScript string inside a single-quoted attribute,
            // hence jsText; the label is element text, hence htmlText.
            sb.append("<tr onmouseover=' this.style.backgroundColor=\"#efefff\";'  onmouseout=' this.style.backgroundColor=\"white\";'>" +
                    "<td nowrap width='90%' style='cursor:hand' onclick='viewAutoComplete(\"" + jsText(id) +  "\");'><img src='image/bullet.gif' align='absmiddle'>" + htmlText(name) + "</td> " +
                    "<td nowrap><span class='asbutton'  onclick='editAutoComplete(\"" + jsText(id) +  "\");'>修改</span></td>" +
                    "<td nowrap><span class='asbutton'  onclick='deleteAutoComplete(\"" + jsText(id) +  "\");'>删除</span></td></tr>"
                    );
            sb.append("<tr><td height=1 bgcolor='#efefff' colspan=3></td></tr>");
        }
        sb.append("</table>");
        return sb.toString();
    }

    private static String htmlText(String s){
        // Replaces the five HTML-significant characters with entities and copies all others, e.g.
        // a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private static String jsText(String s){
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // Control characters and each quote, backslash, angle bracket or ampersand become a \x
            // escape with two hex digits, which is enough because all of them are below 0x100; for
            // example ab"c becomes ab\x22c.
            if (c < 0x20 || c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&') {
                b.append(String.format("\\x%02x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
    /**
     * Removes the entry with the given id and rewrites the file; if no entry matches, the document
     * is written back unchanged and ok true is still returned.
     */
    public String Delete(String ttype,String templateid,String  id){
        String ret = "";
        DBF.getInstance();
        User user = User.getUserFromRequest(this);
        try{
            //取得模板配置文件目录
            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid, ttype);
            String fileName = path + "/autocomplete.xml";
            byte[] bs = FF.readBytesFromFile(fileName);
            Document document = new Document();
            Element root = null;
            try {
                KXML xml = KXML.newInstance(bs);
                document.parse(xml);
                root = document.getRootElement();
            }catch (Exception e){
                // A read or parse failure is reported as the configuration file no longer
                // existing, so Delete never creates the file.
                throw new Exception("配置文件已经不存在。");
            }
            Element[] acs = root.getElements("autocomplete");
            Element thisAc = null;
            for (int i = 0; i < acs.length ;i ++){
                Element ac = acs[i];
                String aid = ac.getAttributeValue("id","");
                if (aid.equals(id)) {
                    root.removeChild(i);
                    break;
                }
            }
            StringWriter sw = new StringWriter();
            XmlWriter  xw = new XmlWriter(sw);
            document.write(xw);
            FF.DeleteFile(fileName);
            FileOutputStream fos = new FileOutputStream(new File(fileName));
            fos.write(sw.toString().getBytes("UTF-8") );
            fos.flush();
            fos.close();
            ret = "<ok>true</ok>";
            return ret;
        }catch (Exception e){
            ret = "<ok>false</ok><error>" + e.getMessage()+ "</error>";
        }
        return ret;
    }
}
