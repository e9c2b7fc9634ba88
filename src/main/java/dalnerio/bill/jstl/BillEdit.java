/*
 * Works out which bill configuration, bill type and record an edit page shows. It then loads the
 * table name, bill name, template, print formats, flow id, number prefix, print template and
 * toolbar config into public fields. Normally these keys come from the request "tableid",
 * "billtype" and "id". Under flow_step.jsp with no tableid, they come from the oa_mywork work item
 * and its flow instead. Any exception ends loading and leaves the fields set so far.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.bill.rpc.BillEngine;
import dalnerio.util.FF;

/**
 * 单据编辑页面
 */
public class BillEdit
{
	private User user;
	private HttpServletRequest request;
	
	public String tableName = "";
	
	public String billName = "";
	public int tableID;//单据ID
	
	public String GGUID;//guid

	public int templateID = 0;//模板ID
	
	public int flowid = 0;
	
	public int billType;
	
	public String billNoPrefix = "";
	
	public int printFormatTemplateId = 0;//打印模式所使用的模板。
	
	public ArrayList printFormatList;//此单据类型的打印格式
	
	public String toolbarConfig = "{}";
	
	public BillEdit(HttpServletRequest req)
	{
		this.request = req;
		this.user = User.getUserFromRequest(req);
		
		this.billType = FF.GetIntFromRequest(req, "billtype", -999999);
		this.tableID = FF.GetIntFromRequest(req, "tableid", 0);
		this.GGUID = FF.GetStringFromRequest(req, "id", "");
		
		// A request with no "id" gets a newly generated GUID.
		if(this.GGUID.equals("")){
			this.GGUID = DataStoreFactory.newGUID();
		}
		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			
			// indexOf > 0 holds for any URI containing flow_step.jsp past its first character,
			// such as a path starting with "/".
			if ((req.getRequestURI().indexOf("flow_step.jsp") > 0))
			{//工作流待办中打开
				//取单据id和billtyp
				if(this.tableID == 0){
					//oa_mywork的id为数字，只接受数字以免拼入SQL
					String myworkID = GGUID.matches("\\d+") ? GGUID : "0";
					
					int flowid = FF.GetIntFromSQL(con
					 , "select flowid from oa_mywork where id=" + myworkID);
					// This local flowid hides the field. A zero flowid from oa_mywork falls back
					// to the request's "flowid".
					if(flowid == 0) flowid = FF.getIntFromRequest(request, "flowid", 0);
					
					if(flowid > 0){
						DataStore_2 tds = DataStoreFactory.newDataStore(con
						 , "select billid, billtype, billnoprefix from  " +
						 " oa_bill_flow where flowid=" + flowid);
						tds.retrieve();
						// The first oa_bill_flow row with this flowid supplies the bill type, bill
						// id and number prefix.
						if(tds.getRowCount() > 0){
							this.billType = tds.getInt(0, "billtype");
							this.tableID = tds.getInt(0, "billid");
							this.billNoPrefix = tds.getString(0, "billnoprefix");
						}
					}
					
					// The work item's guid replaces GGUID as the record to edit.
					this.GGUID = FF.GetStringFromSQL(con, "select guid from oa_mywork where id=" + myworkID);
				}
			}
			DataStore_2 ds = DataStoreFactory.newDataStore(
			 con, "select * from oa_bill  where id=" + this.tableID);
			ds.retrieve();
			
			// Throwing here skips all later loading.
			if (ds.getRowCount() == 0) throw new Exception("单据配置不存在");
			
			this.tableName = ds.getString(0, "tablename");
			
			this.billName = ds.getString(0, "name");
			
			this.templateID = ds.getInt(0, "template_id");
			
			if (!FF.tableExists(con, this.tableName)) throw new Exception("单据表尚未创建");
			
			//取此单据类型的打印格式
			this.printFormatList = BillUtil.getBillPrintFormat(request, user.getUnit(), con, tableID, billType);
			
			//取此单据类型的信息，打印模板
			DataStore_2 ds_billTypeInfo = DataStoreFactory.newDataStore(con, "select * from  oa_bill_flow where billid=" + this.tableID);
			
			if(this.billType != -999999)
				ds_billTypeInfo.retrieve(" billtype=" + this.billType);
			else
				ds_billTypeInfo.retrieve(" billtype=-999999");
			
			//流程id
			this.flowid = ds_billTypeInfo.getInt(0, "flowid");
			
			// Row 0 of the filtered rows is read. Its prefix overwrites any prefix set in the
			// work-item branch.
			this.billNoPrefix = ds_billTypeInfo.getString(0, "billnoprefix");
			
			//打印格式
			this.printFormatTemplateId = ds_billTypeInfo.getInt(0, "printformat_template_id");
			// A zero print template falls back to the bill's -999999 row.
			if(this.printFormatTemplateId == 0){
				this.printFormatTemplateId = FF.GetIntFromSQL(con
				 , "select printformat_template_id from " +
				 " oa_bill_flow where billid=" + tableID + " and  billtype=" + -999999);
			}
			
			// The toolbar config comes from billtype.xml in the template's flow definition
			// directory.
			String path = FF.getFlowDefineDir(request, user.getUnit(), templateID);
			/*流程模板文件*/
			byte[] bs = FF.readBytesFromFile(path + "/billtype.xml");
			String bt = billType + "";
			
			Element el = BillEngine.getConfitElementForBillType(bt, bs);
			
			// With no element for this bill type, toolbarConfig is "{}".
			if(el != null)
				this.toolbarConfig = el.getAttributeValue("toolbarConfig", "{}");
			else this.toolbarConfig = "{}";
			
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

}
