/*
 * Builds one page of cost records for the cost list page, along with the data script, the car and
 * cost-item select boxes and the page links. The constructor reads the page parameter and skips
 * (PageNo-1)*CountPerPage rows. It then retrieves CountPerPage rows and copies each formatted rq_
 * date into rq. If the requested page is past the last page, it clamps the page number and
 * retrieves again.
 */
package dalnerio.car.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class CarCostList {

	public String dataScript="";
	public int RowCount;
	public String CarNoSelectHTML;
	public String CarCostItemSelectHTML;
	
	public int PageNo=1;//页数
	public String NavigateHTML;//页码列表超链接
	public int CountPerPage=20;//每页行数 

    private User user;
    private HttpServletRequest request;
 
	public CarCostList(HttpServletRequest r) {
		request=r;
		user=User.getUserFromRequest(request);
		
		//页数默认为1
		PageNo=FF.GetIntFromRequest(request,"page",1);
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
			// rq is selected as an empty placeholder and filled per row from the raw date rq_;
			// costname comes from the left join, so it is null for costs whose item no longer
			// exists.
			String ssql="Select   "
				+"   a.no,  "
				 +"    ''  as rq"
				 +"  , b.name  as costname "
			    +" , a.sl , a.comment_,  a.id"
			    +"  ,  a.rq as rq_"
			    +" From oa_car_cost  a"
				+" left join oa_car_costitem b on ( a.costid=b.id)  "
			    +" order by no asc , rq  desc ";
			DataStore_2 ds=DataStoreFactory.newDataStore(con,ssql);
			
			//设置当前页从第幾行开始显示
			int pc=CountPerPage;
			// For example, page 3 at 20 rows per page skips the first 40 rows.
			ds.ignoreTopRow((PageNo-1)*pc);
			//设置本次检索显示行数
			ds.setOnceRetrieveCount(pc);
			ds.retrieve();
			for(int i=0;i<ds.getRowCount();i++){//格式化日期
	        	Object v=ds.getValue(i, "rq_");
	        	ds.setValue(i,"rq",FF.Get_yyyyMMdd_Date(v));
	        }
			
			// This is ceiling division on the total row count: 41 rows give 40/20+1 = 3 pages and
			// 40 rows give 39/20+1 = 2. With 0 rows, Java truncates -1/20 to 0, which still gives
			// 1 page.
			int PageCount=(ds.getDBRowCount()-1)/pc+1;
			// A page number past the end is pulled back to the last page, and the skip offset is
			// recomputed before retrieving again.
			if(PageNo>PageCount){
				PageNo=PageCount;
				ds.ignoreTopRow((PageNo-1)*pc);
				ds.retrieve();
			}
			RowCount=ds.getRowCount();
			
			
			dataScript=FF.BuildDataScript(ds);
			
			CarNoSelectHTML=CarApplyInfo.GetCarNoSelectHTML(con);
			CarCostItemSelectHTML=GetCarCostItemSelectHTML(con);
 
			String url="car_cost_list.jsp?";
			NavigateHTML=FF.BuildPageNavigateHTML(PageNo,pc,PageCount,url);
			
		}
		catch(Exception e){	}
		finally{dbf.ReleaseConnection(con);}
	}
	
	/**
	 * Builds a select named costid with one option per cost item in displayorder. The value holds
	 * the id and value2 holds the name, and both are HTML-escaped along with the visible text.
	 */
	public static String GetCarCostItemSelectHTML(Connection con){
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select name , id   from oa_car_costitem   order by displayorder");
		ds.retrieve();

		StringBuffer sb=new StringBuffer(1024);
		sb.append("<span class='selectspan' ><select class='flatselect'  id='costid'   name='costid'    style='font-size:12px' >");
        for(int i=0;i<ds.getRowCount();i++){
             String name=ds.getString(i,"name");
             String id=ds.getString(i,"id");
             sb.append("<option value='"+htmlEscape(id) +"'  value2='"+  htmlEscape(name) + "'   >" +htmlEscape(name)+"</option>");
        }
        sb.append("</select></span>");

		return sb.toString();
	}

	// 转义HTML文本及属性值中的特殊字符
	private static String htmlEscape(String s){
		// A null input is returned as null rather than as an empty string.
		if(s==null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
