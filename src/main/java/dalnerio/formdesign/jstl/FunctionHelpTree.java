/*
 * Generates two client-side dTree scripts for the help pane: functionHTML walks
 * help/workflow/function under the application root, and scriptletHTML walks help/scriptlet. Each
 * private builder writes its tree's root node and calls its recursive static walker. The walker
 * appends one add(...) call per folder and per matching file, and the builder then appends
 * document.write. The function walker also inserts a (name, url) row into the shared DataStore for
 * each .jsp page it finds. The constructor then sorts that store by name and exposes its rows as
 * all. Any exception leaves the later fields at their defaults, and the connection is released in
 * finally.
 */
package dalnerio.formdesign.jstl;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.util.FF;

public class FunctionHelpTree
{
	private User user ;
	private javax.servlet.http.HttpServletRequest request;
	public String functionHTML="";
	public String scriptletHTML="" ;
	private DataStore_2 ds ;
	/**
	 * Holds the rows of ds after the function walk, sorted by name. It stays null if construction
	 * fails.
	 */
	public ArrayList all ;
	public FunctionHelpTree(javax.servlet.http.HttpServletRequest req )
	{
		this.request = req;
		this.user=User.getUserFromRequest( this.request );
		DBF dbf=DBF.getInstance() ;
	    Connection con=null ;
	    try
	    {
	    	con=dbf.getConnection() ;
	    	// The query fixes the column layout (name, path). The store is not retrieved in this
	    	// constructor, so its rows come from the insertRow calls made during the function
	    	// walk.
	    	ds=DataStoreFactory.newDataStore(con,"select name , showname as path from news_user");
			functionHTML=this.BuildFunctionHTML(con,ds) ;
			scriptletHTML=this.BuildScriptletHTML(con) ;
			// The sort has to run after BuildFunctionHTML, because the rows only exist once the
			// walk has inserted them.
			ds.setOrderBy(" name asc");
			ds.sort() ;
			all=ds.getData();
	    }
	    catch(Exception e)
	    {	
	    	return ;
	    }
	    finally
	    {
	    	dbf.ReleaseConnection(con); 
	    }
	}
	
	private String BuildFunctionHTML( Connection con, DataStore_2 ds )
	{
	  StringBuffer html=new StringBuffer(1024);
	  String url="";
	  String path=FF.GetAppRootRealPath(request)+"/help/workflow/function";
	  html.append("tree_functionhelp = new dTree('tree_functionhelp','tree/');\n") ;
	  html.append("tree_functionhelp.add('"+"function"+"',-1,'函数参考&nbsp;&nbsp;&nbsp;&nbsp;<A href=\"javascript: tree_functionhelp.openAll();\"><img src=\"image/expand.gif\"  align=\"bottom\"   title=\"展开\"></A>  <A href=\"javascript: tree_functionhelp.closeAll();\"><img src=\"image/collpesc.gif\" align=\"bottom\" title=\"收拢\"></A>  ' ,'"+url+"','','' );\n");
	  BuildFunctionHTML(html,path,"function",con,ds) ;
	  html.append("document.write(tree_functionhelp);\n") ;
	  return html.toString()  ;
	}
	/**
	 * Performs a recursive depth-first walk. Node ids are slash-joined paths from the root id. For
	 * example, "sum.jsp" in subfolder "math" becomes node "function/math/sum.jsp" with parent
	 * "function/math", label "sum" and url "help/workflow/function/math/sum.jsp". Folder labels
	 * are read from each folder's dir.ini, and files other than .jsp are ignored. Exceptions are
	 * swallowed, so a branch that throws simply ends that part of the tree.
	 */
	public static void BuildFunctionHTML(StringBuffer html,String pPath,String pnode,Connection con ,DataStore_2 ds ) 
	{
	  try 
	  {
         String originalPath =pPath;
         // Ending the path with a separator lets child paths be built below by plain concatenation
         // (pPath+files[i]).
         if (!pPath.endsWith(File.separator))
            pPath +=File.separator  ;
         
         File subFile =new  File(pPath);
         if (subFile == null) return;
         String[] files = subFile.list();
         if (files == null) 	return;
		 for( int i=0;i< files.length;i++) 
		 {
		   if (!files[i].equals(".")&&!files[i].equals("..")) 
		   {
		      File tf =new  File(pPath,files[i]);
		      if (tf !=null) 
		      {
		        String url="";
		        String node=pnode+"/"+files[i];
		        if (tf.isFile()) 
		        {
		          if (files[i].endsWith(".jsp")) 
		          {
		        	url="help/workflow/"+node    ;
		        	String name =FF.SafeHTMLSource(null,files[i],false) ;
		        	// Cuts the last four characters, the ".jsp" suffix checked above, from the
		        	// escaped name.
		        	name=name.substring(0,name.length()-4) ;
		            html.append("tree_functionhelp.add('"+node+"','"+pnode+"','"+name+"','"+url+"','','funchelpmainFrame' )     ;\n");
		            // Each page is also recorded in ds, which lets the constructor offer a sorted
		            // flat list next to the tree.
		            int row =ds.insertRow(9999) ;
		            ds.setValue(row,"name", name) ;
		            ds.setValue(row,"path", url) ;
		          }
		        }
		        else
		        {
		          String s= FF.SafeHTMLSource(null,FF.ReadFile(pPath+files[i]+"/dir.ini"),false);
		          html.append("tree_functionhelp.add('"+node+"','"+pnode+"','"+s+"','"+url+"','','','image/folderclosed.gif'  ,'image/folderopened.gif')     ;\n");
		          BuildFunctionHTML(html,pPath+files[i],node,con,ds );
		        }

		      }
		    }
		}
	}
	 catch (  Exception e ) {      }
	}
	private String BuildScriptletHTML( Connection con )
	{
	  StringBuffer html=new StringBuffer(1024);
	  String url="";
	  String path=FF.GetAppRootRealPath(request)+"/help/scriptlet";
	  html.append("tree_scriptlethelp = new dTree('tree_scriptlethelp','tree/');\n") ;
	  html.append("tree_scriptlethelp.add('"+"scriptlet"+"',-1,'脚本片段&nbsp;&nbsp;&nbsp;&nbsp;<A href=\"javascript: tree_scriptlethelp.openAll();\"><img src=\"image/expand.gif\"  align=\"bottom\"   title=\"展开\"></A>  <A href=\"javascript: tree_scriptlethelp.closeAll();\"><img src=\"image/collpesc.gif\" align=\"bottom\" title=\"收拢\"></A>  ' ,'"+url+"','','' );\n");
	  BuildScriptletHTML(html,path,"scriptlet",con) ;
	  html.append("document.write(tree_scriptlethelp);\n") ;
	  return html.toString()  ;
	}
	/**
	 * Does the same walk for scripts, with three differences. Only .js files become leaves, and
	 * folder labels are the folder names themselves. Paths go through Encoding.FileName4ReadWrite
	 * for file access and through FileName4Show for node ids and labels. A leaf's url is
	 * showjs.jsp with the "help/"-prefixed node path Base32-encoded in its file parameter. The
	 * connection argument is passed down but not read.
	 */
	public static void BuildScriptletHTML(StringBuffer html,String pPath,String pnode,Connection con ) 
	{
	  try 
	  {
         String originalPath =pPath;
         if (!pPath.endsWith(File.separator))
            pPath +=File.separator  ;
         
         File subFile =new  File(Encoding.FileName4ReadWrite(pPath));
         if (subFile == null) return;
         String[] files = subFile.list();
         if (files == null) 	return;
		 for( int i=0;i< files.length;i++) 
		 {
		   if (!files[i].equals(".")&&!files[i].equals("..")) 
		   {
		      File tf =new  File(Encoding.FileName4ReadWrite(pPath),files[i]);
		      if (tf !=null) 
		      {
		        String url="";
		        String node=Encoding.FileName4Show(pnode+"/"+files[i]) ;
		        if (tf.isFile()) 
		        {
		          if (files[i].endsWith(".js")) 
		          {
		        	url="showjs.jsp?file="+Base32Coder.encode(("help/"+node).getBytes());
		        	String name=FF.SafeHTMLSource(null,files[i],false);
		        	// Removes the three-character ".js" suffix checked above.
		        	name=name.substring(0,name.length()-3) ;
		            html.append("tree_scriptlethelp.add('"+node+"','"+pnode+"','"+Encoding.FileName4Show(name)+"','"+url+"','','funchelpmainFrame' )     ;\n");
		          }
		        }
		        else
		        {
		        	String name=FF.SafeHTMLSource(null,files[i],false);
		          html.append("tree_scriptlethelp.add('"+node+"','"+pnode+"','"+Encoding.FileName4Show(name)+"','"+url+"','','','image/folderclosed.gif'  ,'image/folderopened.gif')     ;\n");
		          // The child path is handed on in its display form. The recursive call converts
		          // it again with FileName4ReadWrite before listing it.
		          BuildScriptletHTML(html,Encoding.FileName4Show(pPath+files[i]),node,con );
		        }

		      }
		    }
		}
	}
	 catch (  Exception e ) {      }
	}
}
