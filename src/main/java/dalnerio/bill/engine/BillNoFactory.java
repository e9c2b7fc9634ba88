/*
 * Produces the next bill number for a bill table, as an RPC method and as a static helper. The
 * helper reads the number prefix from oa_bill_flow for the bill id and type, falling back to the
 * entry with type -999999. It then selects the largest billno of the current year that has this
 * prefix and the expected length, and passes it to GlobalFunction.$stringInc. When no row matches,
 * it builds a seed from the prefix, the two-digit year and "0000". The RPC method unpacks the
 * parameters and returns the helper's string under "nextbillno".
 */
package dalnerio.bill.engine;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.applet.GlobalFunction;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class BillNoFactory extends RemoteCaller {
   
    public RPCParameter nextBillNo(RPCParameter param) {
        RPCParameter ret = new RPCParameter(); 
        DBF dbf = DBF.getInstance();
        Connection con=null;
        try{
            // This connection is only for the data adapter; the static helper takes its own
            // connection from the same dsn.
            String dsn = param.get( "dsn","" );            
            con = dbf.getConnection(dsn);
            
            DataStoreFactory.createDataAdapter( con );
            
            String tableName =param.get( "tablename","" );
            // -999999 marks "no bill type" here and in the helper.
            int billType =param.get( "billtype",-999999 );
            
            String tableid =param.get( "tableid","" );
            
        
            ret.put("nextbillno",nextBillNo( dsn,tableName,billType,tableid ) );
            
            
            // Success is set even when the helper returned an error message, because the helper
            // catches its own exceptions.
            ret.Success=true;
            
        }catch(Exception e){
            ret.Success=false;
            FF.log(e.getMessage());            
            ret.ErrorText = e.getMessage();
            return ret;
        }finally{
            dbf.ReleaseConnection(con);
        }            
              
        return ret;
    }
    
    public static String nextBillNo( String dsn, String tableName, int billType ,String tableid ){
       
        DBF dbf = DBF.getInstance();
        Connection con=null;
        
        try{
            DateTool dt = new DateTool();           
            con = dbf.getConnection(dsn);
            int year = dt.getYear(new Date());
            
            // The name is concatenated into the SQL text, so only letters, digits, underscore and
            // dot are accepted.
            if( !isTableName( tableName ) ){
                throw new IllegalArgumentException( "invalid table name: " + tableName );
            }
            String sql = " select max( billno)  from " + tableName;
            // The filter combines the optional billtype, a billno length of prefix plus 6 (two
            // year digits plus a four-digit serial), the current calendar year's billdate range
            // and the prefix match. With prefix "XDJH", only 10-character numbers are considered.
            String where = "";
            if( billType != -999999 ){
                where = FF.appendWhere( where,  "  billtype="+billType,"and" );
            }
            //取得编号的前缀
            String billNoPrefix = queryBillNoPrefix(con, tableid, billType);
            // With no prefix configured for this type, the type-independent entry stored under
            // -999999 is used.
            if( billNoPrefix.equals("") ){
                billNoPrefix = queryBillNoPrefix(con, tableid, -999999);
            }            

             where = FF.appendWhere( where , DBFunction.dbf_len( con )+ " ( billno ) =  " + (billNoPrefix.length()+6) , "and" );//按特定格式如XDJH200700
             where = FF.appendWhere( where , " ( billdate>='"+year+".01.01' and billdate<'" + (year+1)+".01.01' )", "and" );             
            
             if( !billNoPrefix.equals( "" ) ){
                 where= FF.appendWhere( where, " billno like '" + billNoPrefix + "%' ","and" );
             }
             FF.log( sql + " where " + where );
    
             String billNo = FF.GetStringFromSQL(con, sql + " where " + where);
             // An empty result means no bill this year, so the seed prefix+yy+"0000" is passed to
             // $stringInc as if it were the current maximum.
             if ("".equals(billNo))
               billNo = billNoPrefix + FF.date2String(new Date(), "yy") + "0000";
             billNo = GlobalFunction.$stringInc(billNo);        
    
             return billNo;
        }catch(Exception e){
            FF.log(e.getMessage());
            // On error the exception message is returned where a bill number is expected.
            return e.getMessage();
        }finally{
            dbf.ReleaseConnection(con);
        }
        
    }

    /**
     * Returns "" when no row matches or the stored prefix is null; only the first matching row is
     * read.
     */
    private static String queryBillNoPrefix( Connection con, String tableid, int billType ) throws SQLException {
        PreparedStatement ps = con.prepareStatement( "select billnoprefix from oa_bill_flow where billid=? and billtype=?" );
        try{
            ps.setString( 1, tableid );
            ps.setInt( 2, billType );
            ResultSet rs = ps.executeQuery();
            try{
                if( rs.next() ){
                    String s = rs.getString( 1 );
                    return s == null ? "" : s;
                }
                return "";
            }finally{
                rs.close();
            }
        }finally{
            ps.close();
        }
    }

    private static boolean isTableName( String name ){
        if( name == null || name.length() == 0 ){
            return false;
        }
        for( int i = 0; i < name.length(); i++ ){
            char c = name.charAt( i );
            if( !Character.isLetterOrDigit( c ) && c != '_' && c != '.' ){
                return false;
            }
        }
        return true;
    }
}
