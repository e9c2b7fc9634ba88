/*
 * Builds JavaScript for a dTree tree of question-library classes and libraries, with a checkbox
 * per library that is pre-checked when the course given by the request parameter "id" links to it.
 * The constructor loads that course's edu_course_library rows and passes them to BuildHTML, which
 * writes the tree setup and recurses through edu_libraryclass by pid from 0; at each class
 * BuildLeaf adds that class's edu_librarylist entries. Any exception is swallowed, so the result
 * is left in the public HTML field.
 */
package educ.course;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * 课程关联的题库
 */
 
public class CourseLinkedLibrary 
 {

     /**
      * Stays the empty string if loading or building fails.
      */
     public String  HTML="";
     public int courseId;
     public CourseLinkedLibrary(HttpServletRequest req)
     { 
        // A missing or unreadable id gives 0.
        courseId=FF.GetIntFromRequest(req,"id",0);
        User.getUserFromRequest(req);
        DBF dbf=DBF.getInstance();
        Connection con=null;
            try {
               con=dbf.getConnection();
               DataStore_2 ds=DataStoreFactory.newDataStore( con , " select  courseid , libraryid   from edu_course_library");
               
               ds.retrieve( " courseid="+courseId);
               HTML=BuildHTML( con , ds) ; 
                
           }
           catch(Exception e){} 
         finally { dbf.ReleaseConnection(con); } 
         
     }
      
     private String BuildHTML(Connection con , DataStore_2 ds  ) { 
         StringBuffer html = new StringBuffer(1024); 
         
         html.append("d = new dTree('d','tree/');\n");
         html.append("d.add('root',-1,'题库根目录' );\n");
         // Recursion starts at class pid 0, attached to the 'root' node added just above.
         BuildHTML(html,0, "root" , con , ds ); 
           
         html.append("document.write(d);\n");
         return html.toString(); 
     }
     
    /**
     * Each call runs one query for child classes and one for libraries; a class's libraries are
     * added before its subclasses.
     */
    public void BuildHTML(StringBuffer html,int pid , String pnode , Connection con , DataStore_2 rds ) {
    	
    DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  id, pid , name "
	                                    +"  from edu_libraryclass  order by showorder asc ");
	
	ds.retrieve( " pid="+pid);  
	
	    BuildLeaf(html, pid, pnode,  con , rds );
	    
    	 for(int i=0;i < ds.getRowCount(); i++) {
    		int  id=ds.getInt(i, "id");
    		// The group_ and item_ prefixes keep class and library ids apart in the tree's node
    		// names.
    		String node="group_"+String.valueOf(id);
            html.append("d.add('"+node+"','"+pnode+"','"+ds.getString(i, "name")+ "' )     ;\n");
         
    		BuildHTML(html, id, node,  con , rds ); 
    	} 
     }
    
   
    	
    private void BuildLeaf(StringBuffer html , int pid , String pnode , Connection con , DataStore_2 rds)
    {
    	   DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  id,   name  from edu_librarylist  order by name asc ");
    	    ds.retrieve( " pid="+pid);  
      	   for(int i=0;i < ds.getRowCount(); i++) {
      		   
      		   String id=ds.getString(i, "id");
      		   String node="item_"+String.valueOf(id);  
      		     // Searches the course's linked rows, from row 0 to 99999, for this library id; a
      		     // non-negative result means it is linked and the box is checked.
      		     int   fr = rds.find(" libraryid==\""+id + "\"", 0, 99999); 
                 String checked=(fr>=0)?" checked ":"";
                  String t= "<input  class=dtreeinput   type=\"checkbox\"  id=\"library_"+id+"\"   name=\"library_"+id+"\"  "+ checked +" value=\""+ id+"\">"; 
      		   
      		html.append("d.add('"+node+"','"+pnode+"','"+t+ds.getString(i, "name")+ "' )     ;\n");
      	}
      
   }
   
   
    
}
