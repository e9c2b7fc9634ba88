/*
 * Collects, for one subject, group and style, the rendered news list, pagination HTML and search
 * panel pieces from SubjectInfo into public strings for a page. It also builds the JavaScript
 * variable names the page uses to hold them. The names are derived from the id parsed by
 * NewsUtil.parseSubjectId, the same id SubjectInfo is given.
 */
package dalnerio.news.jstl;

import javax.servlet.http.HttpServletRequest;

import dalnerio.util.FF;

public class SubjectNewsList{
    public String newListHTML = "";
    public String navigateHTML = "";
    
    public String navigateVarName = "";//正文列表分页显示的JS变量名称。SNHV_<subjectid>_<groupcode>_<style>
    
    //此栏目的搜索面板的html
    public String searchPanelHTML ="";
    //搜索面板的where提示信息html
    public String searchWhereTipHTML = "";
    //搜索面板内的搜索表单html
    public String searchFormHTML = "";
    //搜索面板的js变量 名
    public String searchPanelVarName = "";
    //搜索面板内的搜索表单的js变量 名
    public String searchFormVarName = "";


    /**
     * Takes the subject from the id request parameter, with empty group and style.
     */
    public SubjectNewsList(HttpServletRequest req ){
        this(req, FF.GetStringFromRequest(req, "id" ,""), "" ,"");
    }
    public SubjectNewsList(HttpServletRequest req  ,String subjectID , String groupCode ,String style){
        SubjectInfo si = new SubjectInfo( req, NewsUtil.
                parseSubjectId(req, subjectID)  , groupCode ,style ,false );
        newListHTML = si.newsLisForSubjectHTML;
        navigateHTML = si.navigateHTML;
        searchPanelHTML = si.searchPanelHTML.toString();
        searchWhereTipHTML = si.searchWhereTipHTML.toString();
        searchFormHTML = si.searchFormHTML.toString();
        // For subject 12, group "all" and style "default" the name is "SNHV_12_all_default", so
        // each combination gets its own variable.
        navigateVarName =  buildSubjectNavigateHTMLVarName( req,subjectID, groupCode , style);
        searchPanelVarName =  buildSubjectSearchPanelHTMLVarName(req, subjectID);
        searchFormVarName =  buildSubjectSearchFormHTMLVarName(req, subjectID);
    }   

    public static String buildSubjectNavigateHTMLVarName( HttpServletRequest req,
            String subjectID  , String groupCode ,String style) {
         return "SNHV_" + NewsUtil.parseSubjectId(req, subjectID) 
         + "_"+ groupCode +"_"+ style;
    }
    
    /**
     * Search panel and form names depend on the subject alone, so groups and styles of one subject
     * share them.
     */
    public static String buildSubjectSearchPanelHTMLVarName( HttpServletRequest req,
            String subjectID) {
         return "SPHN_" + NewsUtil.parseSubjectId(req, subjectID);
    }
    
    public static String buildSubjectSearchFormHTMLVarName( HttpServletRequest req,
            String subjectID) {
         return "SFHN_" + NewsUtil.parseSubjectId(req, subjectID);
    }
}
