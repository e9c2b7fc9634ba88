/*
 * Expands ${name} placeholders in template text, replacing workflow_ tokens with the current
 * user's workflow counts. parse repeatedly matches the first placeholder, resolves its name
 * through parseToken, and splices the result in place of the whole ${...} before matching again. A
 * FlowCount is built on the first workflow_ token and reused by later tokens and later parse calls
 * on the same instance.
 */
package dalnerio.mail.jstl;

import IM.client.FlowConst;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.apache.regexp.RE;

import dalnerio.flow.jstl.FlowCount;
import dalnerio.mail.rpc.LayoutCompiler;
import dalnerio.util.FF;

public class ParseToken {
  /**
   * Group 1 captures the name between ${ and }; surrounding whitespace is allowed and dropped.
   */
  public static String regToken = "\\$\\{\\s*("+ LayoutCompiler.REGEX_LETTER+")\\s*\\}";

  HttpServletRequest request;
  FlowCount FC=null;

  Connection con=null;

  public ParseToken(HttpServletRequest req, Connection con_) {
    request = req;
    con = con_;
  }

  public String parse(String s){
    try{
      String source = s;
      RE re = new RE(regToken);
      // Each pass re-scans from the start of the rewritten text, so placeholders are replaced left
      // to right.
      while( re.match(source) ){
        String token="";
        token = source.substring( re.getParenStart(1),re.getParenEnd(1) );
        token = parseToken(token);
        source = source.substring(0, re.getParenStart(0) ) + token + source.substring( re.getParenEnd(0) );
      }
      return source;
    }
    catch(Exception e){
      FF.log(s);
      return s;
    }

  }

  /**
   * Names without the workflow_ prefix, or with an unrecognised action, are returned as the bare
   * name, so ${other} becomes other.
   */
  private String parseToken(String token){
    if(token.startsWith("workflow_")){
      if(FC==null){
        FC=new FlowCount(request);
      }
      // Drops the 9-character workflow_ prefix, leaving the action name to compare with the
      // FlowConst constants.
      String t = token.substring(9);
      if( t.equals(FlowConst.Action_MyDraft)){
        return FC.Count_MyDraft.toString();
      }
      else if( t.equals(FlowConst.Action_MyFlowing)){
        return FC.Count_MyFlowing.toString();
      }
      else if( t.equals(FlowConst.Action_MyEnd)){
        return FC.Count_MyEnd.toString();
      }
      else if( t.equals(FlowConst.Action_ToDo)){
        return FC.Count_ToDo.toString();
      }
      else if( t.equals(FlowConst.Action_ToDo_normal)){
        return FC.Count_ToDo_normal.toString();
      }
      else if( t.equals(FlowConst.Action_ToDo_onlyim)){
        return FC.Count_ToDo_onlyim.toString();
      }
      else if( t.equals(FlowConst.Action_ToDo_tf2006list)){
        return FC.Count_ToDo_tf2006list.toString();
      }
      else if( t.equals(FlowConst.Action_ReceivedSomeButCantDo)){
        return FC.Count_ReceivedSomeButCantDo.toString();
      }
      else if( t.equals(FlowConst.Action_ICommitNotReceived)){
        return FC.Count_ICommitNotReceived.toString();
      }
      else if( t.equals(FlowConst.Action_NotArrive)){
        return FC.Count_NotArrive.toString();
      }
      else if( t.equals(FlowConst.Action_DoneDoing)){
        return FC.Count_DoneDoing.toString();
      }
      else if( t.equals(FlowConst.Action_DoneEnd)){
        return FC.Count_DoneEnd.toString();
      }
      else if( t.equals(FlowConst.Action_Postil)){
        return FC.Count_Postil.toString();
      }
      else if( t.equals(FlowConst.Action_ToPostil)){
        return FC.Count_ToPostil.toString();
      }
      else if( t.equals(FlowConst.Action_DelegateApply)){
        return FC.Count_DelegateApply.toString();
      }
      else if( t.equals(FlowConst.Action_MyDelegateApply)){
          return FC.Count_MyDelegateApply.toString();
      }
      else if( t.equals(FlowConst.Action_ToReceive)){
          return FC.Count_ToReceive.toString();
      }
      else if( t.equals(FlowConst.Action_UntreadToMe)){
          return FC.Count_UntreadToMe.toString();
      }
      else if( t.equals(FlowConst.Action_IUntreaded)){
          return FC.Count_IUntreaded.toString();
      }
      else if( t.equals(FlowConst.Action_DeferApply)){
          return FC.Count_DeferApply.toString();
      }
      else if( t.equals(FlowConst.Action_MyDeferApply)){
          return FC.Count_MyDeferApply.toString();
      }
      else{
        return token;
      }

    }
    else{
      return token;
    }

  }

  //测试：
  public static void main(String[] args) {
    String s;

    // Expect group 0 to span the whole string and group 1 to hold workflow_todo.
    s="${workflow_todo}";
    test(regToken,  s);

  }
  
  /**
   * Prints the start, end and text of every group, including group 0, for one match of regex
   * against s.
   */
  public static void test( String regex, String s){
    System.out.println("测试："+regex+"            "+s);
    
    RE re = new RE(regex);
    re.match(s);
    
    
    for(int i=0;i<re.getParenCount();i++){
      System.out.println(i+":"+re.getParenStart(i)+"   "+re.getParenEnd(i)+"  " +
          ""+s.substring( re.getParenStart(i),re.getParenEnd(i) ));
    }

  }

}
