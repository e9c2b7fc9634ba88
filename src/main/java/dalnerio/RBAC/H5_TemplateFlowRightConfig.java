/*
 * Builds, for one form template, one flow and one flow action, the data behind a
 * rights-configuration page: which columns are hidden, editable or must be filled, per-column
 * formulas, sheet visibility and printing, button bricks and clickable cells. The constructor does
 * the work in one pass on a pooled connection. It caches resource ids and role-right rows into
 * maps, reads db.xml, billtype.xml and h5-ui.json from the template folder, and fills the public
 * lists that the page reads afterwards. Each entry pairs an RBAC resource name from RBAC_cache
 * with a grant state or grant value found by the static helpers below, and the HTML helpers render
 * the formula cell and its option list.
 */
package dalnerio.RBAC;

import IM.util.Escape;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.Attribute;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

public class H5_TemplateFlowRightConfig {

  private User user;
  private HttpServletRequest request;

  /**
   * Set to 0 by the constructor and used as the role part of every grant lookup key.
   */
  public int roleID;

  public int templateID;

  /**
   * Set to -999999 by the constructor; that value goes into every resource name built here, so
   * stored grants match only if they were saved under the same value.
   */
  public int billType;

  public int flowID;

  /**
   * Either "view" or a node GUID; it decides how nodeName is built and is part of every resource
   * name.
   */
  public String action;

  /**
   * Stays empty unless exactly one bill is linked to the flow; then it holds an HTML link to that
   * bill's settings page.
   */
  public String billTip = "";
  public int tableid = 0;

  public String nodeName;

  public String masterTableName = "";

  public String rolePath;

  public String roleTreeHTML;
  public String title;

  public H5_TemplateFlowRightConfig(final HttpServletRequest request) {
    this(request, true);
  }

  /**
   * Reads templateid, flowid and action from the request, which default to 0, 0 and empty when
   * absent. Any exception ends construction early and leaves the lists filled only as far as it
   * got; the connection is released either way.
   */
  public H5_TemplateFlowRightConfig(final HttpServletRequest request, final boolean loadTitle) {
    super();
    this.request = request;
    this.user = User.getUserFromRequest(request);
    this.user.getUnit();
    this.roleID = 0;
    this.templateID = FF.GetIntFromRequest(request, "templateid", 0);
    this.flowID = FF.GetIntFromRequest(request, "flowid", 0);
    this.billType = -999999;
    this.action = FF.GetStringFromRequest(request, "action", "");

    final DBF dbf = DBF.getInstance();
    Connection con = null;
    try {

      con = dbf.getConnection();
      // For "view" the node name is the flow name plus a fixed suffix; otherwise the action is
      // resolved as a node GUID, so flow "Leave" and a GUID naming node "Approve" give
      // "Leave->Approve".
      if (action.equals("view")) {
        this.nodeName = FlowUtil.getFlowName(con, this.flowID) + "->查看";
      } else {
        this.nodeName = FlowUtil.getFlowName(con, this.flowID) + "->"
            + FlowUtil.GUID2NodeName(con, this.action);
      }


      // The same map feeds the select options and the label lookup in defaultValueHTML, so a
      // stored formula equal to one of its keys shows that key's text.
      final HashMap defaultValueMap = FlowForm.flowInfoMap();
      this.selectOptionSource = getHTMLScriptSource(defaultValueMap);

      final String charsetName = "UTF-8";

      this.masterTableName =
          FlowUtil.getTemplateMasteTable(request, this.templateID + "", MyFile.FORM, user.getUnit());
      TimeMark timer = new TimeMark();

      // Caches resource name to id for this template and flow, so each later name lookup is a map
      // hit; a name not found resolves to 0.
      final DataStore_2 rbacResourceDs =
          DataStoreFactory.newDataStore(con, "select * from oa_rbac_resource");
      final int rows = rbacResourceDs.retrieve("  templateid = " + this.templateID
          + "   and flowid= " + this.flowID);
      final HashMap rbacResourceMap = new HashMap();
      for (int i = 0; i < rows; i++) {
        rbacResourceMap.put(rbacResourceDs.getString(i, "name"), new Integer(rbacResourceDs.getInt(
            i, "id")));
      }
      timer.stamp("缓存资源ID");

      final DataStore_2 roleRightDs = DataStoreFactory.newDataStore(con, "select * from oa_role_right");
      roleRightDs.setGuardLineOnRetrieve(9999999);
      timer.stamp("缓存 oa_role_right");

      // Maps "roleid-resourceid" to a row index in roleRightDs, e.g. role 0 and resource 17 give
      // "0-17", and a later row with the same key replaces an earlier one. If the store has no
      // rows, the map stays empty and the grant helpers fall back to querying per lookup.
      final HashMap roleRightMap = new HashMap();
      for (int i = 0; i < roleRightDs.getRowCount(); i++) {
        final int roleid = roleRightDs.getInt(i, "roleid");
        final int resourceid = roleRightDs.getInt(i, "resourceid");
        final String key = roleid + "-" + resourceid;
        roleRightMap.put(key, new Integer(i));
      }
      timer.stamp("将缓存的oa_role_right 做映射");

      final String path = LoadFlowFormConfig.getTemplatePath(request, user.getUnit(), this.templateID + "");

      StringBuffer sb = null;
      String unVisibleSheetGuids0 = "";
      DataStore_2 bds = null;
      if (true) {
        sb = new StringBuffer(512);
        sb.append("select   oa_bill.id as tableid , oa_bill.name as billname , billid, billtype");
        sb.append(" from oa_bill_flow , oa_bill ");
        sb.append(" where flowid=" + this.flowID + "");
        sb.append("  and oa_bill_flow.billid= oa_bill.id ");
        bds = DataStoreFactory.newDataStore(con, sb.toString());
        bds.retrieve();
        // Hidden-sheet GUIDs are read from billtype.xml only when exactly one bill is linked; with
        // zero or several, no sheet is hidden.
        if (bds.getRowCount() == 1) {
          this.billTip =
              "单据：【<a href='system_bill_set.jsp?id=" + bds.getInt(0, "tableid")
                  + "' target='_blank'><u>" + bds.getString(0, "billname") + "</u></a>】中单据类型为【"
                  + bds.getInt(0, "billtype") + " 】挂接了本流程，因此本流程只在该类型单据可见工作表的基本上进行设置。";

          unVisibleSheetGuids0 =
              FlowForm.getUnVisibleForBillType(bds.getString(0, "billtype"), FF.readBytesFromFile(
                  path + "/billtype.xml", charsetName));
        }
      }

      // Each datasource element of db.xml becomes one entry of columnInfoList, in file order.
      final byte[] db_fileData = FF.readBytesFromFile(path + "/db.xml");
      final KXML xml = KXML.newInstance(db_fileData);
      final Document doc = new Document();
      doc.parse(xml);
      final Element[] dss = doc.getRootElement().getElements("datasource");
      final ArrayList al_dss = new ArrayList();
      Element ele = null;
      for (int i = 0; i < dss.length; i++) {
        ele = dss[i];
        al_dss.add(ele);
      }

      // workflow pseudo datasource exposing some oa_mywork columns
      if (this.flowID > 0) {
        // The pseudo datasource is shaped like a table datasource with three fixed columns, so the
        // table branch below lists them like any other column.
        ele = new Element();
        ele.setName("datasource");
        ele.setAttribute(new Attribute("name", "oa_mywork"));
        ele.setAttribute(new Attribute("comment", "工作流"));
        ele.setAttribute(new Attribute("type", "table"));

        Element tbl = new Element();
        tbl.setName("table");
        tbl.setAttribute(new Attribute("name", "oa_mywork"));
        ele.addChild(4, tbl);

        Element col = null;

        col = new Element();
        col.setName("column");
        col.setAttribute(new Attribute("name", "rq"));
        col.setAttribute(new Attribute("label", "起草日期"));
        tbl.addChild(4, col);

        col = new Element();
        col.setName("column");
        col.setAttribute(new Attribute("name", "subject"));
        col.setAttribute(new Attribute("label", "工作主题"));
        tbl.addChild(4, col);

        col = new Element();
        col.setName("column");
        col.setAttribute(new Attribute("name", "level_"));
        col.setAttribute(new Attribute("label", "紧急程度"));
        tbl.addChild(4, col);

        al_dss.add(ele);
      }

      // One entry per datasource, holding name, comment, type and a list of column maps.
      for (int ss = 0; ss < al_dss.size(); ss++) {
        final Element e = (Element) al_dss.get(ss);
        final String dsname = e.getAttributeValue("name", "");
        final String name = e.getAttributeValue("comment", "");
        final String type = e.getAttributeValue("type", "table");


        final HashMap m = new HashMap();
        this.columnInfoList.add(m);
        m.put("name", dsname);
        m.put("comment", name);
        m.put("type", type);

        final ArrayList columnsMap = new ArrayList();
        m.put("columns", columnsMap);

        // The three all-columns resources each hold one comma-wrapped name list for the whole
        // datasource, read once here and then searched per column.
        String n0 = RBAC_cache.buildTemplateResourceName(this.templateID, this.billType, this.flowID,
            RBAC_cache.RESOURCE_TYPE_COLUMN_VIEW, dsname, "all-columns", this.action);
        int resourceID = rbacResourceName2Id(rbacResourceMap, n0);
        final String unVisibleColumns = getGrantValue(roleRightMap, roleRightDs, resourceID,
            this.roleID);
        String n1 = RBAC_cache.buildTemplateResourceName(this.templateID, this.billType, this.flowID,
            RBAC_cache.RESOURCE_TYPE_COLUMN_EDIT, dsname, "all-columns", this.action);
        resourceID = rbacResourceName2Id(rbacResourceMap, n1);
        final String editableColumns = getGrantValue(roleRightMap, roleRightDs, resourceID,
            this.roleID);

        String n2 = RBAC_cache.buildTemplateResourceName(this.templateID, this.billType, this.flowID,
            RBAC_cache.RESOURCE_TYPE_COLUMN_CHECKNULL, dsname, "all-columns", this.action);
        resourceID = rbacResourceName2Id(rbacResourceMap, n2);
        final String checknullColumns = getGrantValue(roleRightMap, roleRightDs, resourceID,
            this.roleID);

        // The do/while(false) lets a missing table element or an empty sql column list break out
        // at once, which also skips the timer stamp.
        do {
          if (type.equalsIgnoreCase("table")) {
            final Element tbl = e.getElement("table");
            if (tbl == null) {
              break;
            }
            final String tname = tbl.getAttributeValue("name", "");

            final Element[] cols = tbl.getElements("column");



            boolean flag2 = false;
            for (int col_id = 0; col_id < cols.length; col_id++) {
              final Element c2 = cols[col_id];

              final String cname2 = c2.getAttributeValue("name", "").toLowerCase().trim();
              final String clabel2 = c2.getAttributeValue("label", "").toLowerCase().trim();
              // Columns named id or gguid, in any letter case, are never offered for rights.
              if (cname2.equalsIgnoreCase("id") || cname2.equalsIgnoreCase("gguid")) {
                continue;
              }
              // The label falls back to the column name when no label attribute exists, and is
              // lowercased and trimmed.
              final String display_lower = c2.getAttributeValue("label", cname2).toLowerCase().trim();

              final HashMap colMap = new HashMap();
              columnsMap.add(colMap);
              colMap.put("name", cname2);
              colMap.put("label", display_lower);

              colMap.put("resourcename_view", n0);
              // A name inside the hidden list gives 2, otherwise 1: with ",rq,subject,", column rq
              // gives 2 and level_ gives 1. The edit and check-null lists work the other way
              // round, where a listed name gives 1. A name at either end of a list matches only if
              // the list starts and ends with a comma.
              final int canSee = unVisibleColumns.indexOf("," + cname2 + ",") >= 0 ? 2 : 1;
              colMap.put("grantstate_view", new Integer(canSee));

              colMap.put("resourcename_edit", n1);
              final int canEdit = editableColumns.indexOf("," + cname2 + ",") >= 0 ? 1 : 2;
              colMap.put("grantstate_edit", new Integer(canEdit));

              colMap.put("resourcename_checknull", n2);
              final int canWrite = checknullColumns.indexOf("," + cname2 + ",") >= 0 ? 1 : 2;
              colMap.put("grantstate_checknull", new Integer(canWrite));

              // Formulas are stored per column rather than as a list, and only table datasources
              // get one.
              final String n3 =
                  RBAC_cache.buildTemplateResourceName(this.templateID, this.billType, this.flowID,
                      RBAC_cache.RESOURCE_TYPE_COLUMN_FORMULA, dsname, cname2, this.action);
              resourceID = rbacResourceName2Id(rbacResourceMap, n3);
              colMap.put("resourcename_formula", n3);
              colMap.put("formula", defaultValueHTML(n3,
                  getGrantValue(roleRightMap, roleRightDs, resourceID, this.roleID), defaultValueMap));

            }
          }

          // For sql datasources the columns sit directly under the datasource element, and no
          // formula entry is built.
          if (type.equalsIgnoreCase("sql")) {
            final Element[] cols = e.getElements("column");
            if (cols.length == 0) {
              break;
            }
            for (int col_id = 0; col_id < cols.length; col_id++) {
              final Element c2 = cols[col_id];

              final String cname2 = c2.getAttributeValue("name", "").toLowerCase().trim();
              final String clabel2 = c2.getAttributeValue("label", "").toLowerCase().trim();
              if (cname2.equalsIgnoreCase("id") || cname2.equalsIgnoreCase("gguid")) {
                continue;
              }
              final String display_lower = c2.getAttributeValue("label", cname2).toLowerCase().trim();

              final HashMap colMap = new HashMap();
              columnsMap.add(colMap);
              colMap.put("name", cname2);
              colMap.put("label", display_lower);

              colMap.put("resourcename_view", n0);
              final int canSee = unVisibleColumns.indexOf("," + cname2 + ",") >= 0 ? 2 : 1;
              colMap.put("grantstate_view", new Integer(canSee));

              colMap.put("resourcename_edit", n1);
              final int canEdit = editableColumns.indexOf("," + cname2 + ",") >= 0 ? 1 : 2;
              colMap.put("grantstate_edit", new Integer(canEdit));

              colMap.put("resourcename_checknull", n2);
              final int canWrite = checknullColumns.indexOf("," + cname2 + ",") >= 0 ? 1 : 2;
              colMap.put("grantstate_checknull", new Integer(canWrite));
            }
          }

          timer.stamp("取得字段权限");
          break;
        } while (false);
      }

      JSONObject jb = null;
      // The sheets array in h5-ui.json drives both the brick pass and the cell-click pass below.
      final String json_txt = FF.ReadFile(path + "/h5-ui.json");
      jb = new JSONObject(json_txt);
      if (jb == null) {
        jb = new JSONObject();
      }
      JSONArray j_sheets = null;
      j_sheets = jb.getJSONArray("sheets");
      if (j_sheets == null) {
        j_sheets = new JSONArray();
      }
      JSONObject j = null;

      for (int i = 0; i < j_sheets.length(); i++) {
        j = j_sheets.getJSONObject(i);
        final String guid = j.getString("guid", "");
        final String name = j.getString("name", "");
        // This is a substring test against the hidden GUID text, so a sheet whose guid is empty
        // always matches and is skipped.
        if (unVisibleSheetGuids0.indexOf(guid) >= 0) {
          continue;
        }
        final HashMap m = new HashMap();
        this.sheetBrickList.add(m);
        m.put("name", name);
        m.put("guid", guid);
        // Each sheet gets two resources, "visible" and "printable", with states read through
        // getGrantState.
        String n = RBAC_cache.buildTemplateResourceName(this.templateID, this.billType, this.flowID,
            RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE, guid, "visible", this.action);
        m.put("resourcename", n);
        int resourceID = rbacResourceName2Id(rbacResourceMap, n);
        int grantstate = getGrantState(roleRightMap, roleRightDs, resourceID, this.roleID);
        m.put("grantstate", new Integer(grantstate));

        n = RBAC_cache.buildTemplateResourceName(this.templateID, this.billType, this.flowID,
            RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE, guid, "printable", this.action);
        m.put("resourcename_print", n);
        resourceID = rbacResourceName2Id(rbacResourceMap, n);
        grantstate = getGrantState(roleRightMap, roleRightDs, resourceID, this.roleID);
        m.put("grantstate_print", new Integer(grantstate));

        final ArrayList bricks = new ArrayList();
        m.put("bricks", bricks);

        final JSONArray j_cells = j.getJSONArray("cells");
        if (j_cells != null) {
          for (int index = 0; index < j_cells.length(); index++) {
            final JSONObject j_cell = j_cells.getJSONObject(index);
            if (j_cell == null) {
              continue;
            }
            final JSONArray j_bricks = j_cell.getJSONArray("bricks", null);
            if (j_bricks == null) {
              continue;
            }
            for (int bid = 0; bid < j_bricks.length(); bid++) {
              final JSONObject j_brick = j_bricks.getJSONObject(bid);
              final String type = j_brick.getString("type", "").toLowerCase();
              // Only dbbar, button and retrievebutton bricks, in any letter case, get a click
              // right; all other brick types are skipped.
              if (type.equals("dbbar") || type.equals("button") || type.equals("retrievebutton")) {
                ;
              } else {
                continue;
              }

              final String display = j_brick.getString("caption", "");
              final String key0 = j_brick.getString("name", "");
              final String display_lower = display.toLowerCase();

              final HashMap ss = new HashMap();
              bricks.add(ss);
              ss.put("name", key0);
              ss.put("label", display_lower);

              n = RBAC_cache.buildTemplateResourceName(this.templateID, this.billType, this.flowID,
                  RBAC_cache.RESOURCE_TYPE_BRICK, guid, key0, this.action);
              ss.put("resourcename", n);
              resourceID = rbacResourceName2Id(rbacResourceMap, n);
              grantstate = getGrantState(roleRightMap, roleRightDs, resourceID, this.roleID);
              ss.put("grantstate", new Integer(grantstate));
            }
          }
        }
      }

      timer.stamp("取得表单可见及按钮点击权限");

      // A second pass over the same sheets builds sheetCellClickList, with the same hidden-sheet
      // filter.
      for (int i = 0; i < j_sheets.length(); i++) {
        j = j_sheets.getJSONObject(i);
        final String guid = j.getString("guid", "");
        final String name = j.getString("name", "");
        if (unVisibleSheetGuids0.indexOf(guid) >= 0) {
          continue;
        }
        final HashMap m = new HashMap();
        this.sheetCellClickList.add(m);
        m.put("name", name);
        m.put("guid", guid);
        final ArrayList coordinate = new ArrayList();
        m.put("cells", coordinate);
        final JSONArray j_cells = j.getJSONArray("cells");
        if (j_cells != null) {
          for (int index = 0; index < j_cells.length(); index++) {
            final JSONObject j_cell = j_cells.getJSONObject(index);
            final JSONObject appdata = j_cell.getJSONObject("appData", null);
            if (appdata == null) {
              continue;
            }
            // Only cells whose appData turns on clickControlEnabled are listed.
            final boolean clickControlEnabled = appdata.getBoolean("clickControlEnabled", false);
            if (clickControlEnabled == false) {
              continue;
            }
            // The key is the cell alias, or row and column when no alias exists, e.g. row 3,
            // column 5 gives "r3c5".
            final String key0 = j_cell.getString("alias", "r" + j_cell.getInt("row", 0) + "c"
                + j_cell.getInt("col", 0));
            final String display = appdata.getString("clickControlTip", "");

            final HashMap ss = new HashMap();
            coordinate.add(ss);
            ss.put("name", key0);
            ss.put("label", display);

            final String n = RBAC_cache.buildTemplateResourceName(this.templateID, this.billType,
                this.flowID, RBAC_cache.RESOURCE_TYPE_CELLCLICK, guid, key0, this.action);
            ss.put("resourcename", n);
            final int resourceID = rbacResourceName2Id(rbacResourceMap, n);
            final int grantstate = getGrantState(roleRightMap, roleRightDs, resourceID, this.roleID);
            ss.put("grantstate", new Integer(grantstate));
          }
        }
      }

      timer.stamp("取得单元格点击权限");

    } catch (final Exception ex) {
      return;
    } finally {
      dbf.ReleaseConnection(con);
    }
  }

  /**
   * Returns the cached id for a resource name, or 0 when the name is unknown, which both grant
   * helpers treat as no grant.
   */
  public int rbacResourceName2Id(final HashMap map, final String resourceName) {
    if (map.containsKey(resourceName)) {
      return (Integer) map.get(resourceName);
    }
    return 0;

  }

  /**
   * Returns 0 for resource 0 or for a key absent from a non-empty map; otherwise it reads
   * grantstate from the mapped row.
   */
  public static int getGrantState(final HashMap map, final DataStore_2 rolRightDs,
      final int resourceID, final int roleID) {
    if (resourceID == 0) {
      return 0;
    }
    int i = 0;
    final String key = roleID + "-" + resourceID;
    if (map.size() > 0) {
      final Object obo = map.get(key);
      if (obo == null) {
        return 0;
      }
      i = (Integer) obo;
    } else {
      // With an empty map the store is queried for this role and resource and row 0 is read, so
      // each such call replaces the store's rows.
      rolRightDs.retrieve(" roleid=" + roleID + " and resourceid=" + resourceID);
      i = 0;
    }
    return rolRightDs.getInt(i, "grantstate");
  }

  /**
   * Same lookup as getGrantState, but it returns config, config2 and config3 joined, so one value
   * can span the three columns; no grant gives an empty string.
   */
  public static String getGrantValue(final HashMap map, final DataStore_2 rolRightDs,
      final int resourceID, final int roleID) {
    if (resourceID == 0) {
      return "";
    }
    int i = 0;
    final String key = roleID + "-" + resourceID;
    if (map.size() > 0) {
      final Object obo = map.get(key);
      if (obo == null) {
        return "";
      }
      i = (Integer) obo;
    } else {
      rolRightDs.retrieve(" roleid=" + roleID + " and resourceid=" + resourceID);
      i = 0;
    }
    return rolRightDs.getString(i, "config") + rolRightDs.getString(i, "config2")
        + rolRightDs.getString(i, "config3");
  }

  /**
   * Builds option tags with an empty first option, keys as values and map values as text; option
   * order follows the HashMap's iteration order, which is not fixed.
   */
  public static String getHTMLScriptSource(final HashMap map) {
    final StringBuffer sb = new StringBuffer(1024);
    sb.append("<option value=''  > </option>");
    for (final Iterator it = map.keySet().iterator(); it.hasNext();) {
      final String key = (String) it.next();
      sb.append("<option value='" + key + "'  >" + map.get(key) + "</option>");
    }
    return sb.toString();
  }

  /**
   * Renders a hidden input carrying the stored formula, a span showing it, and buttons that call
   * changeHTML and changeHTML2 with the resource name and value.
   */
  public static String defaultValueHTML(final String resourcName, String value,
      final HashMap sources) {
    final StringBuffer sb = new StringBuffer(1024);
    final String attrName = htmlEncode(resourcName);
    // Values placed inside onclick get jsEncode and then htmlEncode: the browser decodes the HTML
    // entities first, and the script then sees a JavaScript-escaped string literal.
    final String jsName = htmlEncode(jsEncode(resourcName));
    sb.append("<div><input type='hidden'    id='" + attrName + "'   name='" + attrName
        + "'   value='" + htmlEncode(value)
        + "'  >");

    // A value that is a key of the flow info map shows that entry's text; any other value is shown
    // HTML-encoded.
    String ret = (String) sources.get(value);
    if (ret == null) {
      ret = htmlEncode(value);
    }
    ret = ret.trim();
    sb.append("<span> " + ret + "&nbsp;</span>");


    final String temp = Escape.escape(value);
    // Values starting with "=" get only the edit button; all others also get the select button.
    if (!value.startsWith("=")) {
      sb.append("<span class=asbutton onclick=\" changeHTML( this , '" + jsName + "' , '"
          + htmlEncode(jsEncode(value)) + "' ); \">选择</span>&nbsp;");
    }
    sb.append("<span class=asbutton onclick=\" changeHTML2( this , '" + jsName + "' , '"
        + htmlEncode(temp) + "' ); \">编辑</span>");
    sb.append("</div>");
    return sb.toString();
  }

  /**
   * Escapes the five characters that can end an HTML attribute or start a tag; null gives "".
   */
  private static String htmlEncode(final String s) {
    if (s == null) {
      return "";
    }
    final StringBuffer out = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Escapes quotes, backslashes and line breaks for a quoted script string, and turns < and > into
   * \x3c and \x3e so the text cannot close a script tag; null gives "".
   */
  private static String jsEncode(final String s) {
    if (s == null) {
      return "";
    }
    final StringBuffer out = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      switch (c) {
        case '\\': out.append("\\\\"); break;
        case '\'': out.append("\\'"); break;
        case '"': out.append("\\\""); break;
        case '\r': out.append("\\r"); break;
        case '\n': out.append("\\n"); break;
        case '<': out.append("\\x3c"); break;
        case '>': out.append("\\x3e"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * One map per shown sheet with name, guid, visible and print resource names and states, and a
   * bricks list of name, label, resourcename and grantstate.
   */
  public ArrayList sheetBrickList = new ArrayList();

  /**
   * One map per shown sheet with name, guid and a cells list of click-controlled cells, each
   * carrying its resource name and grant state.
   */
  public ArrayList sheetCellClickList = new ArrayList();

  public ArrayList sheetVisibleList = new ArrayList();

  /**
   * Option tags built from the flow info map, used for the formula drop-down.
   */
  public String selectOptionSource;

  /**
   * One map per datasource with its columns and their view, edit, check-null and formula rights.
   */
  public ArrayList columnInfoList = new ArrayList();

}
