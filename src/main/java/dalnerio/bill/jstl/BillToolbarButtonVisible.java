/*
 * Reads the bill type name and the toolbar configuration for one bill and bill type. It uses the
 * same lookup as the sheet visibility helper: the name comes from oa_bill_flow, the template id
 * from oa_bill, and then the bill type's config element comes from the template's billtype.xml.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.rpc.BillEngine;
import dalnerio.util.FF;

public class BillToolbarButtonVisible {
	private User user;

	private HttpServletRequest request;
	public  String billTypeName="" ;
	/**
	 * Set to "{}" when the element or its toolbarConfig attribute is missing. It stays an empty
	 * string if an exception is thrown before it is assigned.
	 */
	public String config="";

	public BillToolbarButtonVisible(HttpServletRequest req) {
		this.request=req;
		this.user=User.getUserFromRequest(req);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		int billID = FF.GetIntFromRequest(req, "billid", 0);
		int billtype = FF.GetIntFromRequest(req, "billtype", -999999);
		try {
			con = dbf.getConnection();
			billTypeName=FF.GetStringFromSQL(con,"select billtypename from oa_bill_flow where billid="+billID+" and billtype="+billtype);
			int templateid = FF.GetIntFromSQL(con,
					"select  template_id   from oa_bill    where  id="+String.valueOf(billID)) ;
			String path = FF.getFlowDefineDir(request, user.getUnit(), templateid);

			byte[] bs = FF.readBytesFromFile(path+"/billtype.xml");
			String bt=""+billtype;

			Element el=BillEngine.getConfitElementForBillType( bt,bs);
			if(el!=null){
				config= el.getAttributeValue("toolbarConfig","{}");
			}else{
				config="{}";
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
	
}
