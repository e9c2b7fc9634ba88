/*
 * Turns a template's db.xml data source definitions into a flat JSON array for H5 clients.
 * rebuildH5DB finds the template's form directory and reads db.xml. analyseDB converts the XML to
 * JSON, saving an intermediate h5-db-mid.json, and maps each datasource to an object with name,
 * type, sql, where, column and computer fields. Where and computer expressions are rewritten by
 * expressionCheck, and the mywork definition is appended last. The result is saved as h5-db.json,
 * and then RenreVia.buildTemplateConfig runs for the template.
 */
package renrevia;

import org.apache.commons.lang.StringUtils;
import org.apache.regexp.RE;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class H5DB {
    /**
     * 重建db.xml得h5dbjson
     * @param templateid
     */
    public static void rebuildH5DB(String templateid){
        String path=LoadFlowFormConfig.getTemplatePath(1, templateid, "form");
        String db= FF.ReadFile(path+"/db.xml","utf-8");
        JSONArray ret=new JSONArray();
        // ret is filled in place; if db.xml is empty, "[]" is what gets saved.
        analyseDB(db,path,templateid,ret);
        FF.SaveToFile(path+"/h5-db.json",ret.toString());
        RenreVia.buildTemplateConfig(templateid);
    }

    public static void analyseDB(String db,String path,String templateid,JSONArray ret){
        // An empty file returns before anything is added, including the mywork entry.
        if(db.equals("")) return;
        try{
            String dbJson=XML.toJSONObject(db).toString(4);
            FF.SaveToFile(path+"/h5-db-mid.json",dbJson);
            JSONObject dbConfig=new JSONObject(dbJson);
            // XML.toJSONObject gives an array for repeated datasource elements and a single object
            // for one, so both shapes are accepted.
            JSONArray dss=dbConfig.getJSONObject("workbook",new JSONObject()).getJSONArray("datasource", null);
            if(dss==null){
                dss=new JSONArray();
                JSONObject oneds=dbConfig.getJSONObject("workbook",new JSONObject()).getJSONObject("datasource", null);
                if(oneds!=null) {
                    dss.put(oneds);
                }
            }

            for(int i=0;i<dss.length();i++){
                JSONObject one=new JSONObject();
                JSONObject ds=dss.getJSONObject(i);
                one.put("name", ds.getString("name", ""));
                one.put("label", ds.getString("comment", ""));
                // Only "sql" maps to "query"; any other or missing type becomes "table".
                one.put("type", ds.getString("type", "table").equals("sql")?"query":"table");
                one.put("dbpool", ds.getString("connection", ""));
                one.put("description",ds.getString("summary","") );
                // multirow is true only when rowcount is exactly "multi"; the numeric row count
                // comes from defaultrowcount, defaulting to 0.
                one.put("multirow",ds.getString("rowcount", "").equals("multi") );
                one.put("rowcount", ds.getInt("defaultrowcount", 0));
                one.put("primarykey", ds.getString("primarykey",""));
                one.put("updatedtable", ds.getString("updatedtable",""));
                one.put("autoretrieve", ds.getBoolean("autoretrieve",false));
                one.put("sql", ds.getString("sql",""));

                JSONObject whereDefine=ds.getJSONObject("whereDefine",null);
                if(whereDefine!=null) {
                    JSONArray where=whereDefine.getJSONArray("where", null);
                    if(where==null){
                        JSONObject w=whereDefine.getJSONObject("where", null);
                        if(w!=null) {
                            where=new JSONArray();
                            where.put(w);
                        }
                    }
                    // All where clauses are joined with newlines into one text before if( is
                    // rewritten to iif(.
                    if(where!=null) one.put("dynamicwhere", expressionCheck(StringUtils.join(where.toArrayList(), "\n")));
                }

                // For table datasources, column and computer are read from the nested table
                // element; for others they are read from the datasource itself.
                JSONObject pObj=ds;
                if(ds.getString("type", "table").equals("table")){
                    pObj=ds.getJSONObject("table",new JSONObject());
                }
                one.put("column", pObj.getJSONArray("column",new JSONArray()));
                JSONArray computer=pObj.getJSONArray("computer", null);
                if(computer==null){
                    computer=new JSONArray();
                    JSONObject oneC=pObj.getJSONObject("computer", null);
                    if(oneC!=null) computer.put(oneC);
                }
                one.put("computer", computer);
                // Rewrites the expressions in place, inside the same array already stored on one.
                computerCheck(computer);
                ret.put(one);
            }

            //最后在后面加上mywork的定义
            String myWork=FF.ReadFile(System_BaseInfo.AppRoot+"/template/db_oa_mywork.json");
            // Appended after every datasource. An exception anywhere ends the work and leaves ret
            // with only the entries added so far.
            ret.put(new JSONObject(myWork));

        }catch(Exception e){
        }

    }

    /**
     * A missing expression is stored back as "".
     */
    public static void computerCheck(JSONArray computer){
        for(int i=0;i<computer.length();i++){
            JSONObject one=computer.getJSONObject(i);
            String expression=one.getString("expression", "");
            expression=expressionCheck(expression);
            one.put("expression", expression);
        }
    }

    /**
     * 将表达式中独立的 if( 替换为 iif(
     */
    public static String expressionCheck(String expression){
        // The added space lets an "if" at the very start have a non-identifier character before
        // it. Trace: " if (a>1, b,c) " becomes " iif (a>1, b,c) ", which no longer matches because
        // "i" precedes "if", and trims to "iif (a>1, b,c)".
        expression=" "+expression;
        RE re=new RE("[^a-zA-Z0-9_]{1}(if)\\s*[(]");
        // Each pass replaces the first match, so the nested "if( c>d" is rewritten on a later
        // pass. "ifa + ifb" never matches because no "(" follows the "if".
        while(re.match(expression)){
            expression=expression.substring(0,re.getParenStart(1))+"iif"+expression.substring(re.getParenEnd(1));
        }
        expression=expression.trim();
        return expression;
    }

    /**
     * Prints the rewrite for a plain call, a nested call and identifiers that merely start with
     * "if".
     */
    public static void main(String[] arg){
        System.out.println(expressionCheck("if (a>1, b,c) "));
        System.out.println(expressionCheck("if (a>1, if( c>d,  b,c)) "));
        System.out.println(expressionCheck("ifa + ifb   "));
    }
}
