/*
 * Lists every flow with its type name, ordered by type "no" and then by displayorder. It fills in
 * the template name and kind from the document templates when ttype is 1, or from the workbook
 * templates when ttype is 2. Rows of any other type keep the empty placeholder columns. flowList
 * stays null if anything throws.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class FlowList 
{
	private User user;
	
	private HttpServletRequest request;
	
	public ArrayList flowList;
	
	public FlowList( HttpServletRequest req )
	{
		request = req;
		
		user =User.getUserFromRequest( req );
		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{			
			con = dbf.getConnection();
			
			// The two empty string columns are placeholders that the loop below writes into.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  a.* ,   '' as template_name   ,  '' as  template_type , c.name  as  typename  from oa_flow a   "+
					"  left join oa_flowtype  c on (a.typeid =c.id)   "+
					"  order by  c.no ,  a.displayorder");
			ds.retrieve();
			
			DataStore_2 dsDocTemplate = DataStoreFactory.newDataStore(con,  "select   id, name from  oa_document_template "  );
			dsDocTemplate.retrieve();
			DataStore_2 dsWorkBookTemplate = DataStoreFactory.newDataStore(con,  "select   id, name from  oa_workbook_template "  );
			dsWorkBookTemplate.retrieve();
			
			for(int i=0;i<ds.getRowCount();i++){
				int ttype=ds.getInt(i, "ttype");
				int templateid=ds.getInt(i, "template_id");
				if(ttype==1){//公文
					// A negative result means no template row has that id, and the placeholders
					// then stay empty.
					int fr=dsDocTemplate.find(" id=="+templateid, 0, 999999);
					if(fr>=0){
						ds.setValue(i, "template_name", dsDocTemplate.getString(fr, "name"));
						ds.setValue(i, "template_type", dsDocTemplate.getString(fr, "type_"));
					}
				}
				if(ttype==2){//工作簿
					int fr=dsWorkBookTemplate.find(" id=="+templateid, 0, 999999);
					if(fr>=0){
						ds.setValue(i, "template_name", dsWorkBookTemplate.getString(fr, "name"));
						// Workbook templates are always labelled "database".
						ds.setValue(i, "template_type", "database");
					}					
				}
			}
			
			// Exposes the retrieved rows through the data store's getData.
			flowList=ds.getData();

		}
		catch(Exception e)
		{
			
		}
		finally
		{
			dbf.ReleaseConnection( con );
		}		
	}

}
