/*
 * Remote-scripting endpoints that answer with small XML-style fragments: GetPercent and Refresh
 * report ok true, while Rebuild first checks the caller's role.
 */
package dalnerio.fullsearch.rpc;

import dalnerio.RemoteScripting;
import dalnerio.User;

public class RefreshFullSearchIndex extends RemoteScripting
{

public RefreshFullSearchIndex(){

}

public void log(String msg){

}


public String GetPercent(String nouse){
	return "<ok>true</ok>";
}

public String Refresh(String nouse){
	User.getUserFromRequest(this);
	String ret;
	try {
	
	ret="<ok>true</ok>";
	}
	catch (Exception e){
		ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
	}
	return ret;
}

public String Rebuild(String nouse){
	User user=User.getUserFromRequest(this);
	
	String ret;
	try {
	// Any role other than 1 throws the administrator-only message, which the catch wraps into an
	// ok-false fragment with the error text.
	if (user.getRole()!=1)throw new Exception ("只有系统管理员才能执行此功能。");
	 
	ret="<ok>true</ok>";
	}
	catch (Exception e){
		ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
	}
	return ret;
}


}
