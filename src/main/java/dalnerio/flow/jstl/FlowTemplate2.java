/*
 * Prepares the option markup for a flow-editing page: a tree of flow types with their flows, and a
 * list of worksheets from the flow template's ui.xml. The constructor builds the tree first, then
 * resolves the template of the flow given by the id parameter and parses its ui.xml;
 * enabledThirdHelp is read from an ini setting along the way. BuildFlowTreeHTML starts the
 * recursion in BuildFlowTreetHTML, which walks type levels and calls addFlow for the flows of each
 * type.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class FlowTemplate2 {   
   private User	user;
   private HttpServletRequest request;
    public  HashMap                Info;
    public  int	     ID			= 0;
    
    public  String flowTreeHTML="";
    public   String workSheetHTML="";
    public   int  templateid=0;

    public boolean enabledThirdHelp;
    
    public FlowTemplate2(HttpServletRequest req) {
        this.request	= req;
        this.user	=	User.getUserFromRequest(req);
        this.ID	= FF.GetIntFromRequest(req, "id", -1);
        DBF dbf		= DBF.getInstance();
        Connection con = null;
        
        try {

            con = dbf.getConnection();
            // Built before the template lookup, so the tree is kept even if a later step fails.
            this.flowTreeHTML=this.BuildFlowTreeHTML(con,user.getUnit() ); 
    
            this.templateid= FlowUtil.getTemplateIDOfFlow(con,  this.ID);
            
            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), this.templateid+"", "form");
            // True only when the setting's value is exactly true; the passed default is false.
            this.enabledThirdHelp=System_BaseInfo.getIniConfig("wise", "THIRD", "zfzrz", "false").equals("true");
            byte[] ui = FF.readBytesFromFile(path + "/ui.xml");
            KXML xml   = KXML.newInstance(ui);
            Document document = new Document();
            document.parse(xml);
            Element root = document.getRootElement();
            // A ui.xml without a root element returns with workSheetHTML still empty.
            if (root == null) return;

           Element[] sheets = root.getElements("worksheet");
           StringBuffer  sb= new StringBuffer(1024);
           sb.append("<span class='selectspan' ><select class='flatselect'  id='worksheet'   name='worksheet'    style='font-size:12px' >" );
           for(int si=0;si<sheets.length;si++){
               Element sheet=sheets[si];
               String guid =sheet.getAttributeValue("guid", "");
               String name =sheet.getAttributeValue("name", "");

               // Each worksheet becomes an option whose value is its guid and whose text is its
               // name.
               sb.append( "<option value='"+ guid  + "'    > " + name  + "</option>") ;
           }
           sb.append("</select></span>");
           
           
           this.workSheetHTML= sb.toString();
          }
        catch (Exception e) { 
            // Any failure while reading or parsing yields an empty select, so the page still gets
            // the control.
            this.workSheetHTML="<span class='selectspan' ><select class='flatselect'  id='worksheet'   name='worksheet'    style='font-size:12px' ></select></span>";
        }finally{
            dbf.ReleaseConnection(con);
        }
    
    }
    
    public static String  BuildFlowTreeHTML(Connection con ,int unit ) {
        // The leading option with value 0 asks the user to choose a sub-flow; the recursion starts
        // at parent 0 with one space of indent.
        return "<option value=\"0\">请选择子流程</option>\n" + BuildFlowTreetHTML(0,-1,"&nbsp;",con,unit);	
    }
    
    public static String BuildFlowTreetHTML(int pid, int level, String preLine, Connection con, int unit) {
         String sql = "select * from oa_flowtype  "+
                " where  pid="+String.valueOf(pid) +
                " "+
                " order by no" ;
     DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

     // Types are filtered by unit through retrieve's extra condition and ordered by no.
     ds.retrieve("unit=" + unit);
    
     StringBuffer html=new StringBuffer(1024);
     
     int n=ds.getRowCount();
     for(int i=0;i<n;i++){
         int id=ds.getInt(i, "id");
         
         // Every entry but the last gets a tee and passes a vertical bar to its children, while
         // the last gets a corner and passes blank space; for sibling types A and B, A's children
         // are prefixed with the bar and B's with spaces.
         String line="├&nbsp;";
         String subLine="│&nbsp;";
         
         
         if(i==n-1) {
             line="└&nbsp;";
             subLine="&nbsp;&nbsp;";}

         // Type options carry value 0, the same as the prompt, so only flow options hold a real
         // id.
         html.append("<option value=\"0\">"
                 +preLine+line+ds.getString(i,"name")+"</option>\n"
                 );
       
         // Subtypes are listed before the flows of this type, one level deeper.
         html.append(BuildFlowTreetHTML(id,level+1,preLine+subLine,con,unit));
         
        html.append( addFlow(id,level+1,preLine+subLine,con));
     }
     return html.toString();
 }
    
    private static String addFlow(int pid , int level, String preLine,Connection con) {
        // Each flow of type pid, in displayorder, becomes an option whose value is its oa_flow id,
        // drawn with the same tee and corner marks as the types.
        String sql = "select  id , name  from oa_flow   " +
                " where  typeid ="+String.valueOf(pid)   + 
                "  order by displayorder";
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

        ds.retrieve();
       
        StringBuffer html=new StringBuffer(1024);
        
        int n=ds.getRowCount();
        for(int i=0;i<n;i++){
            int id=ds.getInt(i, "id");
            
            String line="├&nbsp;";
            String subLine="│&nbsp;";
            
            if(i==n-1) {
                line="└&nbsp;";
                subLine="&nbsp;&nbsp;";
            }
            
            html.append( "<option value=\"" +String.valueOf(id)  + "\">"
                    +preLine+line+ds.getString(i,"name")+"</option>\n"
                    );
                         
        }
        return html.toString();
    }
}
