package dalnerio.news.jstl;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import org.w3c.tidy.Tidy;
import dalnerio.util.FF;

/**
 * Helpers that check and rewrite news title lists, strip unauthorized news
 * links, and build search clauses, view-news hrefs and image slideshow markup.
 */
public class NewsUtil {
  /**
   * 修剪新闻标题列表中的权限,不能授于权限的文字加密
   * 
   * @param con
   * @param subjectid
   * @param employeeid
   * @param newsTitleList
   * @return the checked title list markup
   */
  public static String newsTitleListRightCheck(Connection con, int subjectid,
      int employeeid, String newsTitleList) {
    HashMap map = SubjectInfoCache.getSubjectConfig(con, subjectid);
    if (FF.getIntFromMap(map, "newstitleverify", 0) == 0) {
      return newsTitleList;
    }
    String ret = "";
    try {
      BufferedInputStream bis = new BufferedInputStream(
          new ByteArrayInputStream(newsTitleList.getBytes("UTF-8")));
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      BufferedOutputStream bos = new BufferedOutputStream(ba);
      Tidy tidy = new Tidy();
      tidy.setXHTML(true);
      tidy.setInputEncoding("UTF-8");
      tidy.setOutputEncoding("UTF-8");
      tidy.parseDOM(bis, bos);

      ret = new String(ba.toByteArray(), "UTF-8");
      int p = ret.indexOf("<table");
      ret = ret.substring(p);
      p = ret.indexOf("</table>");
      ret = ret.substring(0, p + 8);
      KXML xml = KXML.newInstance(ret);
      Document document = new Document();
      document.parse(xml);

      DataStore_2 newsDs = DataStoreFactory
          .newDataStore(
              con,
              "select  id , user_id , state   from news_news");
      dump(con, document.getRootElement(), employeeid, newsDs, null);
      java.io.StringWriter sw = new java.io.StringWriter();
      XmlWriter xw = new XmlWriter(sw);
      document.write(xw);

      ret = sw.toString();
      bis.close();
      bos.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return ret;

  }

  public static String createString(String s, int n) {
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < n; i++) {
      ret.append(s);
    }
    return ret.toString();
  }

  /**
   * 修剪下面的不能授于权限的链接
   * 
   * @param con
   * @param e
   * @param employeeid
   * @param newsDs
   * @param moreReturn
   */
  public static void dump(Connection con, Element e, int employeeid,
      DataStore_2 newsDs, HashMap moreReturn) {
    if (e.getName().equalsIgnoreCase("a")) {
      String href = e.getAttributeValue("href", "");
      int p1 = href.indexOf("newsid=");
      if (p1 < 0) {
        return;
      }
      int p2 = href.indexOf("&");
      if (p2 < 0) {
        return;
      }
      int newsId = FF.String2Int(href.substring(p1 + 7, p2));
      p1 = href.indexOf("subjectid=");
      if (p1 < 0) {
        return;
      }
      int subjectid = FF.String2Int(href.substring(p1 + 10));
      newsDs.retrieve(" id=" + newsId);
      if (NewsUtil.canViewNews(con, subjectid, employeeid, newsDs, moreReturn)) {
        return;
      }
      e.setValue("href", "");
      e.setValue("title", "您无权查看");
      for (int i = 0; i < e.getChildCount(); i++) {
        // 128: text node
        if (e.getType(i) == 128) {
          String t = e.getText(i);
          e.removeChild(i);
          e.addChild(i, 128, NewsUtil.createString("*", t.length()));
        }
      }
      return;
    }
    for (int i = 0; i < e.getChildCount(); i++) {
      // 4: element node
      if (e.getType(i) == 4) {
        Element ce = e.getElement(i);
        dump(con, ce, employeeid, newsDs, moreReturn);
      }
    }
  }

  public static DataStore_2 getSubjectStyleConfig(Connection con, int subjectid,
      String style) {
    if (subjectid == 0) {
      return null;
    }
    DataStore_2 ds = DataStoreFactory
        .newDataStore(
            con,
            "select * from news_subject_style where subject_id="
                + subjectid + " and  code='"
                + (style == null ? null : style.replace("'", "''")) + "'");
    ds.retrieve();
    if (ds.getRowCount() == 1) {
      return ds;
    }

    ds.setSelect("select pid from news_subject where id=" + subjectid);
    ds.retrieve();
    if (ds.getRowCount() == 0) {
      return ds;
    }
    int pid = ds.getInt(0, "pid");
    return getSubjectStyleConfig(con, pid, style);

  }

  /*
   * 通过属性来创建新闻的检索语句 创建规则 1.属性名称为name 1)$$typeof_name=varchar,
   * $$operator_name="=",表示值为精确 2)$$typeof_name=varchar, $$operator_name="like";表示值为大概
   * 3)$$typeof_name=int, $$operator_name="range",表示值为1;0,表示1 到0 4)$$typeof_name=int,
   * $$operator_name="=",表示值为整形数字
   * 5)$$typeof_name=datetime,$$operator_name="range",表示值为2000-01
   * -01;2004-01-01,表示两个日期的范围
   */
  public static String buildSubjectSearchByPropertys(HashMap propertys) {
    if (propertys == null) {
      return "";
    }
    if (propertys.size() == 0) {
      return "";
    }
    StringBuffer where = new StringBuffer();
    Iterator it = propertys.keySet().iterator();
    while (it.hasNext()) {
      String col = (String) it.next();
      String type = (String) propertys.get("$$typeof_" + col);
      String operator = (String) propertys.get("$$operator_" + col);
      if (col.startsWith("$$typeof_") || col.startsWith("$$operator_")) {
        continue;
      }
      String value = (String) propertys.get(col);
      if (value.equals("")) {
        continue;
      }
      if (value.equals(";") && operator.equals("range")) {
        continue;
      }
      if (!type.matches("\\w+")) {
        continue;
      }
      value = value.replace("'", "''");
      String yh = "'";
      if (where.length() > 0) {
        where.append("  and ");
      }
      where
          .append(" exists   ( select id from news_property where news_property.news_id=news_news.id and propertyname='"
              + col.replace("'", "''") + "' and   ");
      if (operator.equals("=")) {
        where.append(type + "_=" + yh + value + yh + " ) ");
      }
      if (operator.equals("like")) {
        where.append(type + "_  like '%" + value + "%' ) ");
      }
      if (operator.equals("range")) {
        String[] vr = value.split(";", 2);
        if ((vr[0].trim().length() > 0) && (vr[1].trim().length() == 0)) {
          where.append(type + "_  >= " + yh + vr[0] + yh + ") ");
        }
        if ((vr[0].trim().length() == 0) && (vr[1].trim().length() > 0)) {
          where.append(type + "_  <= " + yh + vr[1] + yh + ") ");
        }
        if ((vr[0].trim().length() > 0) && (vr[1].trim().length() > 0)) {
          where.append(type + "_  >= " + yh + vr[0] + yh + "   and  "
              + type + "_  <= " + yh + vr[1] + yh
              + ") ");
        }
      }
    }
    System.out.println(where.toString());
    return where.toString();
  }

  public static String buildSubjectSearchByKeywords(String keys, String which) {
    String key = FF.removeMoreSpace(keys);
    StringTokenizer stk = new StringTokenizer(key, " ");
    ArrayList keyList = new ArrayList();
    while (stk.hasMoreElements()) {
      String t = stk.nextToken().trim();
      if (t.equals("")) {
        continue;
      }
      keyList.add(t.replace("'", "''"));
    }
    String where = "";
    String col = "title";
    if (which.equals("title")) {
      col = "title";
    }
    if (which.equals("keyword")) {
      col = "keyword";
    }
    if (which.equals("content")) {
      col = "textcontent";
    }
    if (which.equals("author")) {
      col = "user_showname";
    }
    for (int i = 0; i < keyList.size(); i++) {
      if (which.equals("subject")) {
        where = FF.appendWhere(
            where,
            " news_news.subject_id  in ( select id from news_subject where name   like '%"
                + (String) keyList.get(i) + "%' ) ", "or");
      }
      else if (which.equals("critique")) {
        where = FF.appendWhere(where, " news_critique.content   like '%"
            + (String) keyList.get(i) + "%'  ", "or");
      }
      else {
        where = FF.appendWhere(where, " news_news." + col + " like '%"
            + (String) keyList.get(i) + "%' ", "or");
      }
    }
    return where;
  }

  public static String buildViewNewsHref(String viewnewsurl, boolean votegroup,
      DataStore_2 ds, int row, boolean jumpToOrigin, boolean isShowAsPhotoList) {
    // 外连
    if (jumpToOrigin) {
      return ds.getString(row, "origin");
    }
    if (viewnewsurl.equals("")) {
      viewnewsurl = "viewnews.jsp";
    }
    // 定制URL
    if (viewnewsurl.indexOf("${") >= 0) {
      Map root = new HashMap();
      root.put("news", ds.getData().get(row));
      Configuration cfg = new Configuration();
      cfg.setTemplateLoader(new StringTemplateLoader(viewnewsurl));
      cfg.setDefaultEncoding("UTF-8");
      try {
        Template t = cfg.getTemplate("");

        StringWriter out = new StringWriter();
        FF.checkNullObjectOfMap(root);
        t.process(root, out);
        return out.toString();
      }
      catch (Exception e) {
        FF.log(e.getMessage());
        return "";
      }
    }

    if (viewnewsurl.indexOf("?") < 0) {
      viewnewsurl = viewnewsurl + "?";
    }
    else {
      viewnewsurl = viewnewsurl + "&";
    }
    String href = viewnewsurl + "newsid=" + ds.getString(row, "id")
        + "&subjectid=" + ds.getString(row, "subject_id");
    if (votegroup) {
      href += "&votegroup="
          + Base32Coder.encode(ds.getString(row, "title")
              .getBytes());
    }
    if (isShowAsPhotoList) {
      href += "&photolist=true";
    }
    return href;
  }

  public static String buildImageLurar(ArrayList<String> imgs,
      String tagCssName, int width, int height, String dir, int interval) {
    StringBuffer sb = new StringBuffer(1024);

    sb.append("<style>\n");
    sb.append("\t." + tagCssName + "{}\n");
    sb.append("\t." + tagCssName
        + " ol{position:relative;width:100px;height:20px; top:-20px; left:80%;}\n");
    sb.append("\t." + tagCssName
        + " ol li{ list-style: none;float:left;width: 15px;height: 15px;background-image:url(image/dot1.gif)}\n");
    sb.append("\t."
        + tagCssName
        + " ol li.seleted{list-style: none;background-image:url(image/dot2.gif)}\n");
    sb.append("</style>\n");

    sb.append("<div   class=\"" + tagCssName + "\">\n");
    sb.append("<ul style='margin:0;padding:0'>\n");
    for (int i = 0; i < imgs.size(); i++) {
      sb.append("<li  style='margin:0;padding:0' class=\"" + tagCssName
          + "_image\" " + (i > 0 ? " style='display:none' " : "")
          + "><img  align='top' src=\"" + (String) imgs.get(i)
          + "\" alt=\"" + (i + 1) + "\"/></li>\n");
    }
    sb.append("</ul>\n");
    sb.append("<ol>\n");
    for (int i = 0; i < imgs.size(); i++) {
      sb.append("     <li></li>\n");
    }
    sb.append(" </ol>\n");
    sb.append("</div>\n");
    sb.append("<script>\n");
    sb.append("$(function(){\n");
    sb.append(" $(\"." + tagCssName + "\").luara({width:\"" + width
        + "\",height:\"" + height + "\",interval:" + interval * 1000
        + ",selected:\"seleted\",deriction:\"" + dir + "\"});\n");
    sb.append(" $(\"." + tagCssName + "_image\").css('display','');\n");
    sb.append("});\n");
    sb.append("</script>\n");

    return sb.toString();
  }

}
