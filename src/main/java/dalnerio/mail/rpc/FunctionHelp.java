/*
 * Builds and queries a full-text search over the help pages stored under the web application's
 * help directory. rebuildIndex walks help/workflow/function/ and help/scriptlet/ on disk, fetches
 * each page over HTTP from the server's home URL, strips it to text and adds it to a Lucene index
 * kept under the root path returned by MyDir. search first matches file names under
 * help/workflow/function/ only, then queries the index. Both passes write into one map keyed by
 * relative path, so each page is listed once.
 */
package dalnerio.mail.rpc;

import IM.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.MyDir;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FunctionHelp extends RemoteScripting{

	public void log(String msg) {
		
	}
	
	/**
	 * Returns an XML-like fragment: ok true with a count and escaped HTML links on success, or ok
	 * false with the exception message. File-name matches are appended before index hits, so they
	 * come first in the list.
	 */
	public String search(String keys) {
		String ret="";
		Searcher searcher = null ;
		try {
			StringBuffer sb = new StringBuffer(1024) ;
			HashMap result = new HashMap() ;
			
			// Root ends with a slash, so concatenating the relative prefix gives a real directory
			// path.
			String path = FF.GetAppRootRealPath(request())+"/" ;
			String pre = "help/workflow/function/" ;
			searchByName(path,pre, keys,sb,result);
			
			
			//1.为查询做准备
			String indexPath = getHelpIndexPath();
			// Creates the index directory if it does not exist yet, before IndexSearcher opens it.
			FF.MkDirs(indexPath);
			// Replaces the full-width space with an ASCII space, so the query parser also splits
			// terms typed with it.
			keys = keys.replaceAll("　"," ");
			searcher = new IndexSearcher(indexPath);
			//2.查询索引库
			Query query = QueryParser.parse(keys, "body", new CJKAnalyzer());
		    Hits hits = searcher.search(query);
		    int n = hits.length() ;
		    for(int i=0;i<n;i++){
		    	Document doc = hits.doc(i);
		    	String pk = doc.get("primarykey");
		    	String name  = doc.get("name");
		    	// A page already found by file name, or returned twice by the index, is skipped.
		    	if(!result.containsKey(pk)){
		    		result.put(pk,name) ;
		    		sb.append("<a href='"+pk+"'  target='funchelpmainFrame'>"+ name+"</name><br><br>") ;
		    	}
		    }
		    // The count covers both passes because it is the map size. For example, two name
		    // matches plus three hits, one of which duplicates a name match, gives 4.
		    ret = "<ok>true</ok><count>"+result.size()+"</count><html>"+Escape.escape(sb.toString())+"</html>";
		} catch (Exception ex) {
			ret = "<ok>false</ok><error>"+ex.getMessage()+"</error>" ;
		}finally{
			// Failures while closing are ignored, so the result already built is still returned.
			try{
				if (searcher != null) {
			        searcher.close();
				}
			}catch(Exception ex){
				
			}
		}
		return ret;	
	}
	
	public String getHelpIndexPath(){
		return MyDir.GetRootPath()+File.separator+"FunctionHelpFullSearch";
	}
	
	public String rebuildIndex(String nouse){
		String ret = "" ;
		User.getUserFromRequest(this);
		try{
			IndexWriter writer = null ;
			String indexPath = getHelpIndexPath();
			// The whole index directory is deleted and recreated, so every rebuild starts from an
			// empty index.
			FF.DelTree(indexPath);
			FF.MkDirs(indexPath);
			try {
				// If opening an existing index throws, as it can on the freshly emptied directory,
				// a new index is created instead.
				writer = new IndexWriter(indexPath, new CJKAnalyzer(), false);
			} catch (Exception e) {
				writer = new IndexWriter(indexPath, new CJKAnalyzer(), true);
			}
			
			String path = FF.GetAppRootRealPath(request())+"/" ;
			String pre = "help/workflow/function/" ;
			BuildHelp(path,pre,writer);
			
			// Scriptlet pages go into the same index, but searchByName never walks this tree, so
			// they can only be found through the full-text pass.
			pre = "help/scriptlet/" ;
			BuildHelp(path,pre,writer);
			
			// Closing the writer commits the added documents; only then is success reported.
			writer.close();
			ret="<ok>true</ok>";
		}catch(Exception ex){
			ret="<ok>false</ok><error>"+ex.getMessage()+"</error>";
		}
		return ret;
	}
	
	/**
	 * Recurses depth-first, with path always relative to root and ending in a slash. Entries named
	 * "dir" are skipped. An exception ends the rest of the walk at that level and is not reported.
	 */
	static public void BuildHelp(String root,String path,IndexWriter writer){
		try  {
			File subFile = new File(root+path);
			if(subFile == null)return;
			String[] files = subFile.list();
			if(files == null)return;
			for(int i=0;i<files.length;i++) { 
				if(files[i].equals(".") ||files[i].equals("..")||files[i].equals("dir")) continue;
				File tf=new File(root+path,files[i]);
				if(tf==null)continue;
				if(tf.isFile()) {
					Document doc = Build(path,files[i]); 
					if(doc!=null)writer.addDocument(doc);
				}else { 
					BuildHelp(root,path+files[i]+"/",writer);
				} 
			} 
		} catch (Exception ex) { 
		} 
	}
	
	
	static Document Build(String path, String fileName) throws Exception
	{
		try{
			// Pauses 300 ms before every page fetch, so indexing 200 pages takes at least 60
			// seconds.
			Thread.sleep(300) ;
		}catch(Exception ex1){
			
		}
		// The URL is the home URL plus the same relative path that is stored as primarykey, so
		// search links resolve to the page that was indexed.
		String url = Server.getHomeURL()+path+fileName ;
		int p = fileName.indexOf(".") ;
		String name = fileName ;
		// The display name is cut at the first dot: "sum.html" gives "sum". A name starting with a
		// dot (p is 0) is kept whole.
		if(p>0)name = name.substring(0,p);
		
		Document doc = new Document();
		// name is stored but not searchable, primarykey is stored as one untokenized term, and
		// body is tokenized from a Reader and not stored, so hits can return only name and
		// primarykey.
		doc.add(Field.UnIndexed("name", name));
		doc.add(Field.Keyword("primarykey", path+fileName));
		String s = getHTMLFromURL(new URL(url)) ;
		s = FF.HTML2Text(s).toString();
		doc.add(Field.Text("body", new StringReader(s)));
		
		return doc;
	}
	
	/**
	 * Reads the whole response into memory in 32768-byte chunks. Any failure is logged and turned
	 * into an empty string, so the page is still indexed, with no body text.
	 */
	public static String getHTMLFromURL(URL url) throws Exception {  
       URLConnection urlcon = null;
       int actual;  
       String ret = null ;
       try{
       	    urlcon = url.openConnection(); // 这句话是为了获得连接!  
       	    urlcon.connect();  
       	    InputStream is = urlcon.getInputStream();  
           ByteArrayOutputStream bos = new ByteArrayOutputStream(  
                   1024);  
           byte[] b = new byte[0x8000];  
           for (;;) {  
               actual = is.read(b);  
               if (actual == -1)  
                   break;  
               bos.write(b, 0, actual);  
           }  
           is.close();  
           bos.flush();  
           bos.close();  
           // Decodes with the platform default charset, so the text depends on the server's locale
           // settings.
           ret = new String(bos.toByteArray());  
   
       }catch(Exception ex){
    	   FF.log(ex.getMessage());
    	   ret = "" ;
       }
       return ret;  
   } 
	
	/**
	 * Recursive file-name search that adds a link to sb and an entry to result for every file
	 * whose name contains key.
	 */
	static public void searchByName(String root,String path,String key,StringBuffer sb,HashMap result){
		try  {
			File subFile = new File(root+path);
			if(subFile == null)return;
			String[] files = subFile.list();
			if(files == null)return;
			for(int i=0;i<files.length;i++) { 
				if(files[i].equals(".") ||files[i].equals("..")) continue;
				File tf=new File(root+path,files[i]);
				if(tf==null)continue;
				if(tf.isFile()) {
					// Only the file name is lowercased; key is used as given. So "sum" matches
					// "Sum.html", but a key containing uppercase letters never matches.
					if(files[i].toLowerCase().indexOf(key)>=0){
						String pk = path+files[i] ;
						int p = files[i].indexOf(".") ;
						String name = files[i] ;
						if(p>0)name = name.substring(0,p);
						if(!result.containsKey(pk)){
				    		result.put(pk,name) ;
				    		sb.append("<a href='"+pk+"'  target='funchelpmainFrame'>"+ name+"</name><br><br>") ;
				    	}
					}
				}else { 
					searchByName(root,path+files[i]+"/",key,sb,result);
				} 
			} 
		} catch (Exception ex) { 
		} 
	}

}
