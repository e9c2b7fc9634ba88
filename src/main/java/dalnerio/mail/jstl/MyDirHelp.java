/*
 * Generates JavaScript that builds a dTree named tree_filesearch and writes it into the page, kept
 * in UserDirHTML. The constructor opens one connection, first loads the folders the current user
 * has shared, then builds the tree: a root for the user's own folder with every subdirectory on
 * disk below it, a network-root node, and under that one node per other user sharing folders with
 * this user or with everyone. The connection is released in finally; on any exception UserDirHTML
 * stays empty.
 */
package dalnerio.mail.jstl;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyDirHelp {
	private User user;
	private HttpServletRequest request;
	public String UserDirHTML="";
	private DataStore_2 sharedDirDs;
	public static String NetDirIDPre="@@@@@@";
	public static String NetRootID =NetDirIDPre+"netroot@@@";
	public MyDirHelp(HttpServletRequest req){
    	request=req;
    	user= User.getUserFromRequest(req);
    	
    	DBF dbf = DBF.getInstance();
    	Connection con = null;
    	try {
        	con = dbf.getConnection();
        	// Must run before BuildUserDirHTML, which reads sharedDirDs through IsShared to pick
        	// folder icons.
        	this.sharedDirDs=GetUserSharedDirDs(con, this.user);
            UserDirHTML=BuildUserDirHTML(con);
        	
        } catch (Exception e) {
            return;
        } finally {
            dbf.ReleaseConnection(con);
        }
        
        
    }
    private String BuildUserDirHTML(Connection con){
        StringBuffer html=new StringBuffer(1024);
        String url="";
        String path=MyDir.GetUserRootPath(this.user);
        String pPath=path;
        String idf;
        try{
        	//add user dir
        	idf=User.UserID2Name(this.user.getId())+"----"+this.user.getId();
        	// Creates an empty file named "<user name>----<id>" in the common root folder if it is
        	// not there yet.
        	File f=new File(MyDir.GetRootPath(),idf);
        	if(!f.exists()){
        		f.createNewFile();
        	}
        	// The root id is the URL-encoded root path, encoded the same way as child ids; if
        	// creating the file or encoding throws, the id and link both become empty strings.
        	pPath=URLEncoder.encode(path,"UTF-8");
        	url="javascript:donothing();";
        }catch(Exception e){
        	pPath="";
        	url="";
        }
        
        html.append("tree_filesearch = new dTree('tree_filesearch','tree/');\n");
        html.append("tree_filesearch.add('"+pPath+"',-1,'我的知识库&nbsp;&nbsp;&nbsp;&nbsp;"
+"<A href=\"javascript: tree_filesearch.openAll();\"><img src=\"image/expand.gif\"  align=\"bottom\"   title=\"展开\"></A> "+
" <A href=\"javascript: tree_filesearch.closeAll();\"><img src=\"image/collpesc.gif\" align=\"bottom\" title=\"收拢\"></A>  ' ,'"+url+"','','' );\n");
        
        BuildUserDirHTML(html,path,pPath,con,this.sharedDirDs,this.user,"");
        //add netroot
        html.append("tree_filesearch.add( '"+NetRootID+"',"+
        		"'"+pPath+"'," +
        		"'网上邻居' ,'"+url+"' ," +
        		"'','','image/net.gif'" +
        		",'image/net.gif' );\n");
        //add netlevel2
        BuildSharedDirHTML(html,con,this.user);
        
        
        html.append("document.write(tree_filesearch);\n");
        return html.toString();
    }
    public static void BuildUserDirHTML(StringBuffer html,String pPath,String pnode,Connection con,DataStore_2 sharedDirDs,User user,String prefix){
       	String originalPath=pPath;
    	if(!pPath.endsWith("\\")) pPath=pPath+"\\";
    	File subFile=new File(pPath);
    	if(subFile==null) return;
    	String[] files=subFile.list();
    	// list() yields null when the path is not a readable directory, which ends the recursion
    	// there.
    	if(files==null) return ;
      
    	for(int i=0;i<files.length;i++){
    		if(files[i].equals(".")||files[i].equals(".."))
    			continue;
      	  
      	  File tf=new File(pPath,files[i]);
      	  boolean isKnowledge=false;
      	  // Only directories become nodes; plain files are left out.
      	  if(tf!=null&&!tf.isFile()){
      		String id,name,url;  
      		name=files[i];
      		url="";
      		String pPath2;
      		try{
      			pPath2=URLEncoder.encode(prefix+pPath+files[i],"UTF-8");
      			url="javascript:donothing();";
      		}catch(Exception e){
      			pPath2="";
      			url="";
      		}
      		// With an empty prefix, as in the calls here, the id is the URL-encoded full path,
      		// which also serves as the parent id of the folder's children.
      		id=prefix+pPath2;
      		// Shared folders use the shared-folder icon for both open and closed states; others
      		// use the closed and opened folder icons.
      		boolean isShared=IsShared(con,pPath2,sharedDirDs,user);
      		if(isShared){
      			html.append("tree_filesearch.add('"+id+"','"+pnode +"','"+
  	        		  FF.SafeHTMLSource(null, name, false)+"','"+url+"','','','image/sharedfolder.gif'" +
  	        		  		"  ,'image/sharedfolder.gif')     "+
  	          		";\n");
      		}else{
      			html.append("tree_filesearch.add('"+id+"','"+pnode +"','"+
    	        		  FF.SafeHTMLSource(null, name, false)+"','"+url+"','','','image/folderclosed.gif'" +
    	        		  		"  ,'image/folderopened.gif')     "+
    	          		";\n");
 
      		}
       	  
      		//递归
        	  BuildUserDirHTML(html,pPath+files[i]+"",id,con,sharedDirDs,user,prefix);
         }
          
      	   
        }
        
    }
    
    /**
     * Lists owners with at least one share addressed to everyone (shareto -1) or to this user, one
     * row per owner through the group by.
     */
    public static  void BuildSharedDirHTML(StringBuffer html,Connection con,User user){
    	DataStore_2 ds = DataStoreFactory
		.newDataStore(
				con,
				"select  a.name , b.owner     from news_user a , oa_shareddir b where a.id = b.owner   and " +
				" ( b.shareto=-1 or  b.shareto="+user.getId()+") "+
				" group by a.name , b.owner "
		);
		ds.retrieve();
		for(int i=0;i<ds.getRowCount();i++){
			String url="javascript:donothing();";
			String name=ds.getString(i, "name");
			int id=ds.getInt(i,"owner");
			// The user's own shares already appear under their own root, so they are skipped here.
			if(id==user.getId()) continue;
			String nodeid=MyDirHelp.NetRootID+"_"+id;
			html.append("tree_filesearch.add('"+nodeid+"'," +
	        		"'"+MyDirHelp.NetRootID+"'," +
	        		"'"+FF.SafeHTMLSource(null, name, false)+"','"+url+"'," +
	        		"'','','image/userdir.jpg'" +
	        		"  ,'image/userdir.jpg')     ;\n");
			
			BuildUserSharedDirHTML(html,con,name,id,nodeid,user);
			
		}
    }
    /**
     * Each stored dir is URL-decoded, joined to the owner's root with the platform separator and
     * re-encoded as the node id; on Windows stored "docs" under root "D:\o" gives the id for
     * "D:\o\docs".
     */
    public static void BuildUserSharedDirHTML(StringBuffer html,Connection con,String username,int userid,String pNodeID,User user){
    	DataStore_2 ds = DataStoreFactory
		.newDataStore(
				con,
				"select  dir , asname   from   oa_shareddir   where  owner="+userid+"  and ( shareto=-1 or  shareto="+user.getId()+" )  group by dir ,asname "
		);
		ds.retrieve();
		String userRoot=MyDir.GetUserRootPath(userid);
		for(int i=0;i<ds.getRowCount();i++){
			String url="";
			String pPath;
			String name=ds.getString(i,"asname");
			String dir=ds.getString(i,"dir");
			try{
				dir=URLDecoder.decode(dir,"UTF-8");
				dir=userRoot+File.separator+dir;
    			pPath=URLEncoder.encode(dir,"UTF-8");
    			url="javascript:donothing();";
    		}catch(Exception e){
    			pPath="";
    			url="";
    		}
    		String id=pPath;
    		
    		
    		
    		html.append("tree_filesearch.add('"+id+"','"+pNodeID +"','"+
    	        		  FF.SafeHTMLSource(null, name, false)+"','"+url+"','','','image/folderclosed.gif'" +
    	        		  		"  ,'image/folderopened.gif')     "+
    	          		";\n");
    	         
    		 // Passing null for sharedDirDs and user makes IsShared return false, so every
    		 // subfolder here gets the plain folder icons.
    		 BuildUserDirHTML(html,dir,id,con,null,null,"");
    	}
    }
    
    public static DataStore_2 GetUserSharedDirDs(Connection con,User user){
    	DataStore_2 ds = DataStoreFactory
		.newDataStore(
				con,
				"select dir  from oa_shareddir where owner="+user.getId()+" group by dir "
		);
		ds.retrieve();
		return ds;
    }
    
    public static boolean IsShared(Connection con,String p,DataStore_2 sharedDirDs,User user){
    	if(sharedDirDs==null) return false;
    	if(user==null) return false;
    	//cut top_level
    	p=PathCutRoot(con,user,p);
    	
    	int fr = sharedDirDs.find("dir==\""+p+"\" ",0,999999);
    	if(fr>=0) return true;
    	return false;
    }
    
    /**
     * Decodes the path, drops the user root plus the one separator character after it when the
     * path starts with it, and re-encodes the rest; a path outside the root is returned re-encoded
     * whole, and an exception yields "".
     */
    public static String PathCutRoot(Connection con,User user,String path){
    	String userRoot=MyDir.GetUserRootPath(user);
    	try{
    	path=URLDecoder.decode(path, "UTF-8");
    	if(path.startsWith(userRoot)){
    		path=path.substring(userRoot.length()+1);
    	}
    	return URLEncoder.encode(path, "UTF-8");
    	}catch(Exception e){}
		path="";
    	return path;
    }
    
 }
