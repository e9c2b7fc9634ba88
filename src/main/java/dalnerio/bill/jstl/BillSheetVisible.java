/*
 * Builds the sheet list for one bill and bill type, flagging each sheet visible or hidden. The
 * constructor looks up the bill type name and the bill's template id. It then reads billtype.xml
 * from that template's flow definition directory and takes the unvisiblesheet attribute for the
 * bill type. Finally it sets a visible flag on each worksheet and copies the sheets into list. Any
 * exception is printed and leaves list and billTypeName as far as they had got, and the connection
 * is released either way.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.rpc.BillEngine;
import dalnerio.formdesign.jstl.WorkBookUtil;
import dalnerio.util.FF;

public class BillSheetVisible {
	private User user;

	private HttpServletRequest request;
	/**
	 * Holds the worksheet entries once the constructor finishes, and stays empty if a step before
	 * the copy throws.
	 */
	public ArrayList list = new ArrayList();
	
	public  String billTypeName="" ;
	
	public BillSheetVisible(HttpServletRequest req) {
		this.request=req;
		this.user=User.getUserFromRequest(req);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		int billID = FF.GetIntFromRequest(req, "billid", 0);
		int billtype = FF.GetIntFromRequest(req,"billtype", -999999);
		
		try {
			con = dbf.getConnection();
			
			
			billTypeName=FF.GetStringFromSQL(con,"select billtypename from oa_bill_flow where billid="+billID+" and billtype="+billtype);

			int templateid = FF.GetIntFromSQL(con,
					"select  template_id   from oa_bill    where  id="+String.valueOf(billID)) ;

			String sheetGuids="";
			String path = FF.getFlowDefineDir(request, user.getUnit(), templateid);

			byte[] bs = FF.readBytesFromFile(path+"/billtype.xml");
			String bt=""+billtype;
			sheetGuids= getUnVisibleForBillType(bt,bs);

			JSONArray ja = WorkBookUtil.getWorkSheetsFromUI(path);

			// mark every sheet whose guid is listed as hidden for this bill type
			for(int i=0;i<ja.length();i++){
				JSONObject js=ja.getJSONObject(i);
				// The test is a plain substring search in the attribute text, with no splitting
				// into separate guids.
				if(sheetGuids.indexOf(js.getString("guid"))>=0){
					js.put("visible", false);
				}else{
					js.put("visible", true);
				}
			}

			FF.addJSONArray2List(ja, list);
			
			
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
    
    /**
     * Returns the unvisiblesheet attribute of the config element BillEngine finds for the bill
     * type. It returns an empty string when there is no such element or attribute.
     */
    public static String getUnVisibleForBillType(String  billtype,byte[] bs ){
		
		Element el=BillEngine.getConfitElementForBillType( billtype,bs);
		if(el==null)return "";
		return el.getAttributeValue("unvisiblesheet","");
	}
    
    
}
