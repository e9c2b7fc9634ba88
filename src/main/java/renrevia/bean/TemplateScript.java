/*
 * Holds three script texts for a template, each starting empty, plus a shared static list of
 * server-side bill save and delete hook names that are exempt from proxying. The constructor takes
 * a request but sets nothing, so every field keeps its initial value.
 */
package renrevia.bean;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class TemplateScript {
    public String globalScript = "";
    public String templateScript = "";
    public String proxyScript = "";

    //不需要进行代理的脚本函数的名称
    static public ArrayList<String> functionNeedNotProxy = new ArrayList<String>();

    static {
        // The list is filled once when the class loads; membership is checked by exact,
        // case-sensitive function name.
        functionNeedNotProxy.add("beforeBillSaveOnServer");
        functionNeedNotProxy.add("insertCheckWhenBillSaveOnServer");
        functionNeedNotProxy.add("deleteCheckWhenBillSaveOnServer");
        functionNeedNotProxy.add("updateCheckWhenBillSaveOnServer");
        functionNeedNotProxy.add("afterBillSaveOnServer");
        functionNeedNotProxy.add("sqlPreviewWhenBillSaveOnServer");
        functionNeedNotProxy.add("afterBillSaveSuccessfulOnServer");
        functionNeedNotProxy.add("beforeBillDeleteOnServer");
        functionNeedNotProxy.add("afterBillDeleteOnServer");
        functionNeedNotProxy.add("sqlPreviewWhenBillDeleteOnServer");
        functionNeedNotProxy.add("afterBillDeleteSuccessfulOnServer");
    }


    public TemplateScript(HttpServletRequest req) {
    }

}
