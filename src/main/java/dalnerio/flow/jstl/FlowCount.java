/*
 * Counts a user's workflow items in each inbox category, such as drafts, to-do items, items passed
 * on, annotations, delegations, deferrals and returns, so that each count sits in a public Integer
 * field. Every constructor ends in the five-argument one, which opens a single pooled connection
 * and calls GetCount once per category with an action constant. GetCount asks GetSQL for a query,
 * which wraps the distinct-workid subquery from GetDistinctWorkIdSQL in a count(*) and can join it
 * to a bill table. Rows dated before a cutoff about 1825 days back are left out of every category.
 */
package dalnerio.flow.jstl;

import IM.client.FlowConst;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowCount {

    /**
     * Each counter starts at zero and keeps that value if its query is skipped or never runs.
     */
    public Integer Count_MyDraft                = new Integer(0);
    public Integer Count_participate            = new Integer(0);
    public Integer Count_MyFlowing              = new Integer(0);
    public Integer Count_MyEnd                  = new Integer(0);
    public Integer Count_ToDo                   = new Integer(0);
    public Integer Count_ToDo_normal            = new Integer(0);

    /**
     * Both fields hold subsets of Count_ToDo that differ by the oa_mywork_process.processinim
     * flag.
     */
    public Integer Count_ToDo_onlyim              = new Integer(0);
    public Integer Count_ToDo_tf2006list          = new Integer(0);

    public Integer Count_ReceivedSomeButCantDo  = new Integer(0);
    public Integer Count_ICommitNotReceived     = new Integer(0);
    public Integer Count_NotArrive              = new Integer(0);
    public Integer Count_DoneDoing              = new Integer(0);
    public Integer Count_DoneEnd                = new Integer(0);
    public Integer Count_Postil                 = new Integer(0);
    public Integer Count_ToPostil               = new Integer(0);
    public Integer Count_DelegateApply          = new Integer(0);
    public Integer Count_MyDelegateApply        = new Integer(0);
    public Integer Count_ToReceive              = new Integer(0);
    public Integer Count_UntreadToMe            = new Integer(0);
    public Integer Count_IUntreaded             = new Integer(0);
    public Integer Count_DeferApply             = new Integer(0);
    public Integer Count_MyDeferApply           = new Integer(0);

    public boolean fullCount = false;

    /**
     * The fullcount request parameter must equal 1 to turn on the extended queries; any other
     * value, or no value, gives the short set. No bill table or bill type is applied.
     */
    public FlowCount( HttpServletRequest req){
      this( System_BaseInfo.getInstance(req) , User.getUserFromRequest(req).getId() , FF.GetIntFromRequest(req ,  "fullcount" ,  0) ==1 , null,  -999999 );
    }

    /**
     * Passes null and -999999, so the counts are not restricted by bill table or bill type.
     */
    public FlowCount( System_BaseInfo gInfo , int userid , boolean fullCount ){
    	   this(gInfo , userid, fullCount , null,  -999999);
    }
    
    /**
     * billTableName null means no join, and billType -999999 means no billtype condition. Every
     * query shares one connection, which is returned to the pool in finally.
     */
    public FlowCount( System_BaseInfo gInfo , int userid , boolean fullCount , String billTableName , int billType){

       DBF dbf = DBF.getInstance();
       Connection con = null;
       try {
          // If any query throws, the catch below ends the whole sequence, so the counters after
          // the failing one keep their earlier values.
          con=dbf.getConnection();
          Count_MyDraft = this.GetCount( gInfo ,con , FlowConst.Action_MyDraft , userid,  billTableName,  billType);
          Count_ToDo    = this.GetCount( gInfo ,con , FlowConst.Action_ToDo  , userid,  billTableName,  billType);
          Count_ToDo_onlyim = this.GetCount( gInfo ,con , FlowConst.Action_ToDo_onlyim   , userid,  billTableName,  billType);
          
          // This value is derived rather than queried, for example 7 to-do items minus 2 IM-only
          // items gives 5.
          Count_ToDo_normal = new Integer( Count_ToDo.intValue()-Count_ToDo_onlyim.intValue() );
          
          Count_ReceivedSomeButCantDo = this.GetCount( gInfo ,con , FlowConst.Action_ReceivedSomeButCantDo , userid,  billTableName,  billType);
          Count_ToDo_tf2006list       = this.GetCount( gInfo ,con , FlowConst.Action_ToDo_tf2006list , userid,  billTableName,  billType);

          Count_ICommitNotReceived    = this.GetCount( gInfo ,con , FlowConst.Action_ICommitNotReceived , userid,  billTableName,  billType);

          // This counter is set to zero directly and is never queried.
          Count_NotArrive                    = new Integer(0);


          // These six categories are counted only when fullCount is true; otherwise they stay at
          // zero.
          if( fullCount ){
            Count_participate       = this.GetCount( gInfo ,con , FlowConst.Action_participate , userid ,  billTableName,  billType);
            Count_MyFlowing         = this.GetCount( gInfo ,con , FlowConst.Action_MyFlowing   , userid,  billTableName,  billType );
            Count_MyEnd             = this.GetCount( gInfo ,con , FlowConst.Action_MyEnd , userid,  billTableName,  billType );
            Count_DoneDoing         = this.GetCount( gInfo ,con , FlowConst.Action_DoneDoing  , userid,  billTableName,  billType);
            Count_DoneEnd           = this.GetCount( gInfo ,con , FlowConst.Action_DoneEnd , userid,  billTableName,  billType );
            Count_ToPostil          = this.GetCount( gInfo ,con , FlowConst.Action_ToPostil , userid,  billTableName,  billType );
          }

          Count_Postil            = this.GetCount( gInfo ,con , FlowConst.Action_Postil  , userid,  billTableName,  billType);
           
              
          Count_ToReceive         = this.GetCount( gInfo ,con , FlowConst.Action_ToReceive , userid,  billTableName,  billType );

          Count_DelegateApply     = this.GetCount( gInfo ,con , FlowConst.Action_DelegateApply , userid,  billTableName,  billType );
          Count_MyDelegateApply   = this.GetCount( gInfo ,con , FlowConst.Action_MyDelegateApply , userid,  billTableName,  billType );

          Count_UntreadToMe       = this.GetCount( gInfo ,con , FlowConst.Action_UntreadToMe  , userid,  billTableName,  billType);
          Count_IUntreaded        = this.GetCount( gInfo ,con , FlowConst.Action_IUntreaded  , userid,  billTableName,  billType);

          Count_DeferApply        = this.GetCount( gInfo ,con , FlowConst.Action_DeferApply , userid,  billTableName,  billType );
          Count_MyDeferApply      = this.GetCount( gInfo ,con , FlowConst.Action_MyDeferApply  , userid,  billTableName,  billType);

       }catch(Exception e){        }
       finally{
          dbf.ReleaseConnection(con);
       }
    }

    /**
     * Prints the generated SQL to standard output, runs it, and takes the first column of the
     * first row as the count. If the result does not have exactly one row, the returned count is
     * 0.
     */
    public Integer GetCount(System_BaseInfo gInfo , Connection con , String action , int userid , String billTableName , int billType){
      int n1 = 0;
      int n3 = 0;
      int n2 = 0;

      String sql = FlowCount.GetSQL( gInfo , con , action , userid , billTableName  , billType);
       System.out.println(sql);
      DataStore_2 ds = DataStoreFactory.newDataStore( con ,sql);
      ds.retrieve();
      if( ds.getRowCount() == 1){
         n1 = ds.getInt(0,0);
      }

      return  new Integer( n1+ n2 + n3 );
    }

    /**
     * Wraps the distinct-workid subquery as a derived table named dalnerio_workcount and counts
     * its rows.
     */
    public static String GetSQL(System_BaseInfo gInfo , Connection con , String action , int userid){
    	String sql = FlowCount.GetDistinctWorkIdSQL(gInfo , con ,  action ,  userid);
      return new StringBuilder().append("select count(*) from  ( ").append(sql).append( ") dalnerio_workcount ").toString();
    }
    
    /**
     * With a bill table, the subquery is joined to that table on workid, so only work items that
     * have a bill row are counted.
     */
    public static String GetSQL(System_BaseInfo gInfo , Connection con , String action , int userid , String billTableName , int billType){
      if( billTableName == null)
      	return GetSQL( gInfo , con ,  action ,  userid);
      
    	// For billType 3 the tail becomes " and bill.billtype=3", while -999999 adds nothing.
    	// billTableName is inserted into the SQL text unchanged.
    	String sql = FlowCount.GetDistinctWorkIdSQL(gInfo , con ,  action ,  userid);
      // -999999 means no bill type filter
      return new StringBuilder().append("select count(*) from  ( ").append(sql).append( ") dalnerio_workcount  , ").append(billTableName).append(" bill ")
      																.append(" where  dalnerio_workcount.workid=bill.workid ").append( ( billType==-999999 ? "" : new StringBuilder().append(" and bill.billtype=").append(billType).toString() ) ).toString();
    }

    public static String GetDistinctWorkIdSQL(System_BaseInfo gInfo , Connection con , String action , int userid){

      String sql = "";
      String  WITH_READPAST  = "";
      // On SQL Server the READPAST hint lets the count skip rows locked by other transactions
      // instead of waiting for them. Other databases get no hint.
      if (DBFunction.isSqlServer(con))   WITH_READPAST = " WITH(READPAST) ";

      DateTool dt = new DateTool();
      // The cutoff is today shifted by -1825 through DateTool.nextDate, formatted as yyyyMMdd. It
      // is compared as a string with >= against each table's date column.
      String now = FF.Get_yyyyMMdd_Date(dt.nextDate(new Date() , -1825));

       if (action.equals(FlowConst.Action_MyDraft)){

         // When the global setting infirststepcandeletework is 1, a draft is found through
         // oa_flow_node with type_=1 rather than the isfirst flag. In both branches the step must
         // be open (state=0) and the executor must be the owner, which is this user.
         if(  FF.getIntFromMap( gInfo.GlobalConfig , "infirststepcandeletework" , 0) ==1  ){
            sql = new StringBuilder().append(" select  distinct workid  ").append(" FROM oa_mywork_process ").append(WITH_READPAST).append(" , oa_flow_node  ").toString()
                                     .concat("  WHERE oa_mywork_process.commitdate>='").concat(now).concat("' and  oa_flow_node.guid= oa_mywork_process.nodeguid and oa_flow_node.type_=1 ");
                                     sql=sql.concat("  and oa_mywork_process.state=0  and  oa_mywork_process.executorid=oa_mywork_process.owner_id  ").concat(" and oa_mywork_process.executorid =").concat(String.valueOf(userid));
         }else{
         sql = new StringBuilder().append(" select  distinct workid  ").append(" FROM oa_mywork_process  ").append(WITH_READPAST).toString()
                                  .concat( "  WHERE  oa_mywork_process.commitdate>='").concat(now).concat("' and state=0  and  isfirst=1 and executorid=owner_id and executorid =").concat(String.valueOf(userid));
         }
        }

        // oa_mywork is read directly, and id is aliased as workid so that the outer count and the
        // bill join on workid still work. State 0 here and state 1 or -1 in MyEnd split the user's
        // own works into running and finished.
        if(   action.equals(FlowConst.Action_MyFlowing ) ){
            sql =   new StringBuilder().append("   select   id  as workid " ).append(" FROM oa_mywork   " ).append(WITH_READPAST).append("  " ).toString()
                       .concat("  WHERE oa_mywork.rq>='").concat(now).concat("' and  oa_mywork.state=0  and  oa_mywork. userid=").concat(String.valueOf(userid));
        }

        if(  action.equals(FlowConst.Action_MyEnd  )  ) {
          sql =   new StringBuilder().append(" select    id as workid   ").append(" FROM oa_mywork  ").append(WITH_READPAST).append(" ").toString()
                     .concat( "  WHERE  oa_mywork.rq>='").concat(now).concat("' and  ( oa_mywork.state=1 or oa_mywork.state=-1 ) and  ").concat("  oa_mywork. userid=").concat(String.valueOf(userid));
        }

        // This is the shared to-do base: open process steps where the user is the executor and the
        // work itself is still open (state 0). The next three blocks refine it.
        if(  action.equals(FlowConst.Action_ToDo ) || action.equals(FlowConst.Action_ToDo_normal )  ||  action.equals(FlowConst.Action_ToDo_onlyim ) ||  action.equals(FlowConst.Action_ToDo_tf2006list )    ) {
            sql =   new StringBuilder().append("select   distinct workid  ").append("    FROM oa_mywork_process  ").append(WITH_READPAST).append("  ").toString()
                       .concat( "  WHERE oa_mywork_process.commitdate>='").concat(now).concat("' and  state=0  ").concat("  and  executorid=").concat(String.valueOf(userid))
                                                    .concat(" and exists (  select id from  oa_mywork  where  ")
                                                    .concat(" oa_mywork.id = oa_mywork_process.workid  and  oa_mywork.state=0  )  ");
        }
        
        // A null processinim counts as ordinary, so only rows with processinim=1 fall into the
        // IM-only subset.
        if(  action.equals(FlowConst.Action_ToDo_normal) ){
           sql = new StringBuilder().append(sql).append(" and oa_mywork_process.commitdate>='").append(now).append("' and (oa_mywork_process.processinim=0 or oa_mywork_process.processinim is null ) ").toString();    //普通的流程
        }
        
        if(  action.equals(FlowConst.Action_ToDo_onlyim) ){
           sql = new StringBuilder().append(sql).append(" and oa_mywork_process.commitdate>='").append(now).append("' and (oa_mywork_process.processinim=1 ) ").toString();    //只由im处理的流程
        }
        
        if(  action.equals(FlowConst.Action_ToDo_tf2006list) ){
           // Ordinary to-do steps that also have a non-empty thirddata value.
           sql = new StringBuilder().append(sql).append(" and oa_mywork_process.commitdate>='").append(now).append("' and  ( (oa_mywork_process.processinim=0 or oa_mywork_process.processinim is null ) and oa_mywork_process.thirddata<>''  ) ").toString();
        }


        // Open pass records addressed to the user (userid_to) on works still running.
        // ICommitNotReceived below uses the same filter but matches the sender (userid_from).
        if(  action.equals(FlowConst.Action_ToReceive ) ){
            sql =   new StringBuilder().append("select  distinct workid  " ).append("       FROM oa_mywork_pass  " ).append(WITH_READPAST).append("  " ).toString()
                       .concat( "  WHERE   state=0   and userid_to =" ).concat(String.valueOf(userid))
                                                     .concat("  and " ).concat(" oa_mywork_pass.commitdate>='").concat(now).concat("' and  exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_pass.workid and oa_mywork.state=0)") ;
        }


        if(  action.equals(FlowConst.Action_ICommitNotReceived ) ){
            sql =   new StringBuilder().append("select    distinct workid ").append("     FROM oa_mywork_pass  ").append(WITH_READPAST).append(" ").toString()
                       .concat( "  WHERE  oa_mywork_pass.commitdate>='" ).concat(now).concat("' and state=0    and userid_from =" ).concat(String.valueOf(userid))
                                                     .concat( "  and exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_pass.workid and oa_mywork.state=0)" ) ;
        }


       // Produces an empty string, and the constructor never queries this action.
       if(   action.equals(FlowConst.Action_NotArrive ) ){
            sql = new StringBuilder().toString() ;
       }

  
       // Accepted pass records (state=1) to this user whose process_guid_to is null or empty. The
       // database-specific isnull maps null to '-null-', so a null value matches the second test
       // and '' matches the first.
       if(  action.equals(FlowConst.Action_ReceivedSomeButCantDo  )   ){
            sql =   new StringBuilder().append("select   distinct workid  ").append("     FROM oa_mywork_pass  ").append(WITH_READPAST).append("  ").toString()
                       .concat( "   where  oa_mywork_pass.commitdate>='" ).concat(now).concat("' and oa_mywork_pass.state=1  and ")
                                                     .concat("             (  ").concat(  DBFunction.dbf_isnull(con))
                                                          .concat("( process_guid_to,'-null-')='' " )
                                                          .concat( " or " ).concat(  DBFunction.dbf_isnull(con)  )
                                                          .concat("( process_guid_to,'-null-')='-null-'   ")
                                                     .concat("              )  and  ").concat("  oa_mywork_pass.userid_to=").concat(String.valueOf(userid)) ;

       }


        // Completed non-first steps where the user is the executor or the owner. DoneDoing keeps
        // works still running (state 0), and DoneEnd keeps works in any other state.
        if(   action.equals(FlowConst.Action_DoneDoing ) ){
            sql =   new StringBuilder().append("select  distinct workid  " ).append("   FROM oa_mywork_process  " ).append(WITH_READPAST).append("  " ).toString()
                       .concat( "  WHERE  oa_mywork_process.commitdate>='" ).concat(now).concat("' and state=1 and isfirst=0 and ( executorid= " ).concat(String.valueOf(userid)).concat(" " ).concat(" or owner_id=").concat(String.valueOf(userid)).concat(") and ")
                                                        .concat("  exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_process.workid and oa_mywork.state=0)");
        }


        // This category has no state filter, so every step the user executed or owns inside the
        // date window is counted.
        if(  action.equals(FlowConst.Action_participate) ) {
              sql =   new StringBuilder().append(" select    distinct workid  " ).append(" FROM oa_mywork_process   " ).append(WITH_READPAST).append(" " ).toString()
                          .concat( "  WHERE oa_mywork_process.commitdate>='").concat(now).concat("' and ( executorid= " ).concat(String.valueOf(userid)).concat(" ").concat(" or owner_id=").concat(String.valueOf(userid)).concat(") ") ;
        }


         if(  action.equals(FlowConst.Action_DoneEnd )    ) {
             sql =   new StringBuilder().append(" select    distinct workid  " ).append(" FROM oa_mywork_process   " ).append(WITH_READPAST).append(" " ).toString()
                           .concat( "  WHERE oa_mywork_process.commitdate>='").concat(now).concat("' and  state=1 and isfirst=0 and ( executorid= " ).concat(String.valueOf(userid)).concat(" " ).concat(" or owner_id=").concat(String.valueOf(userid)).concat(") and ")
                                                                   .concat("  exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_process.workid and  oa_mywork.state<>0)");
        }


        // Annotation records for the user as executor, state 0 here and state 1 in ToPostil.
        // Unlike the other categories, the exists check only requires the work row to exist,
        // whatever its state.
        if(  action.equals(FlowConst.Action_Postil  )  ) {
            sql =   new StringBuilder().append("select  distinct workid " ).append(" FROM oa_mywork_postil   ").append(WITH_READPAST).append(" " ).toString()
                         .concat( "  WHERE oa_mywork_postil.commitdate>='" ).concat(now).concat("' and state=0  and  executorid=" ).concat(String.valueOf(userid))
                                                  .concat("  and exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_postil.workid )");
        }


        if(  action.equals(FlowConst.Action_ToPostil) ){
            sql =   new StringBuilder().append("select  distinct workid   " ).append(" FROM oa_mywork_postil   ").append(WITH_READPAST).append("  " ).toString()
                         .concat( "  WHERE oa_mywork_postil.commitdate>='" ).concat(now).concat("' and state=1  and  executorid=" ).concat(String.valueOf(userid))
                                                  .concat("  and exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_postil.workid )");
        }



        // Delegation requests on running works, matched by the assessing user here and by the
        // requesting user (userid_from) in MyDelegateApply. The date filter uses delegatedate.
        if(  action.equals(FlowConst.Action_DelegateApply  )  ){
            sql =   new StringBuilder().append("select  distinct workid  " ).append(" FROM oa_mywork_delegateapply   ").append(WITH_READPAST).append("  " ).toString()
                         .concat( "  WHERE oa_mywork_delegateapply.delegatedate>='" ).concat(now).concat("' and  ")
                                                  .concat(" state=0  and userid_assess=" ).concat(String.valueOf(userid))
                  									.concat("  and exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_delegateapply.workid and oa_mywork.state=0)");

        }

        if(   action.equals(FlowConst.Action_MyDelegateApply )     ) {
            sql =   new StringBuilder().append("select  distinct workid  " ).append(" FROM  oa_mywork_delegateapply   ").append(WITH_READPAST).append("  " ).toString()
                          .concat( "  WHERE oa_mywork_delegateapply.delegatedate>='" ).concat(now).concat("' and ")
                                                   .concat(" state=0  and  userid_from=" ).concat(String.valueOf(userid))
                  									.concat("  and exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_delegateapply.workid and oa_mywork.state=0)");
        }

        //退回
        if(  action.equals(FlowConst.Action_UntreadToMe )  ){
            // Pass records with state -2 on running works, where the user is the sender
            // (userid_from).
            sql =   new StringBuilder().append(" select  distinct workid    " ).append("FROM  oa_mywork_pass  " ).append(WITH_READPAST).append("  " ).toString()
                       .concat( "  WHERE  oa_mywork_pass.commitdate>='" ).concat(now).concat("' and state=-2    and   userid_from=").concat(String.valueOf(userid))
                                                     .concat( "  and exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_pass.workid and oa_mywork.state=0)" ) ;
        }
         //我发起的退回
        if(  action.equals(FlowConst.Action_IUntreaded )  ) {

            // Same state -2 filter as above, but the user is the receiver (userid_to).
            sql =   new StringBuilder().append("select  distinct workid  " ).append(" FROM oa_mywork_pass  " ).append(WITH_READPAST).append("  " ).toString()
                      .concat( "  WHERE oa_mywork_pass.commitdate>='" ).concat(now).concat("' and state=-2    and  userid_to=" ).concat(String.valueOf(userid))
                                                    .concat( "  and exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_pass.workid and oa_mywork.state=0)" ) ;
        }

        // Open deferral requests on running works, filtered on applydate. This block matches the
        // user as userid_to, and MyDeferApply matches userid_from.
        if(  action.equals(FlowConst.Action_DeferApply  ) ) {
            sql =   new StringBuilder().append("select  distinct workid  " ).append("  FROM  oa_mywork_defer  " ).append(WITH_READPAST).append("  " ).toString()
                      .concat( "  WHERE   oa_mywork_defer.applydate>='" ).concat(now).concat("' and state=0  and  userid_to=" ).concat(String.valueOf(userid))
                                                    .concat( "  and exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_defer.workid and oa_mywork.state=0)" ) ;
        }

        if(  action.equals(FlowConst.Action_MyDeferApply  )   ){
           sql =  new StringBuilder().append("select  distinct workid   "  ).append("FROM oa_mywork_defer    ").append(WITH_READPAST).append("  " ).toString()
                        .concat("  WHERE   oa_mywork_defer.applydate>='" ).concat(now).concat("' and state=0  and userid_from=" ).concat(String.valueOf(userid))
                                                 .concat("  and exists ( select id from oa_mywork where  oa_mywork.id= oa_mywork_defer.workid and oa_mywork.state=0)" ) ;
        }

      // The SQL is returned without the count wrapper, so GetSQL must be used to get a count.
      return sql;
    }
}
