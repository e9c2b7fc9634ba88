/*
 * Reads the report filters from the request and, when a start date rq1 is present, hands them with
 * the current user to one of three report builders chosen by type. It then copies that builder's
 * resultHTML, where and wheretip into its own public fields for the page. If rq1 is empty or type
 * matches none of the three values, all outputs stay as empty strings.
 */
package dalnerio.flow.report;

import javax.servlet.http.HttpServletRequest;

import dalnerio.User;
import dalnerio.util.FF;

/**
 * Class that handles Flow report
 */
public class FlowReport {

  /**
   * Only resultHTML, where and wheretip are produced here; the other fields hold the request
   * values so the page can show them again.
   */
  public String resultHTML = "";
  public String where = "";
  public String wheretip = "";
  public String rq1 = "";
  public String rq2 = "";
  public String bmidlist = "";
  public String useridlist = "";
  public String flowid = "";
  public String keys = "";
  public String allflow = "";
  public String type = "";
  public String groupcode = "";

  public FlowReport(HttpServletRequest req) {
    this.rq1 = FF.GetStringFromRequest(req, "rq1", "");

    // An empty rq1 means no report was asked for, so the other parameters are not read and no user
    // lookup or database work happens.
    if (this.rq1.equals("")) {
      return;
    }

    this.rq2 = FF.GetStringFromRequest(req, "rq2", "");
    this.bmidlist = FF.GetStringFromRequest(req, "bmidlist", "");
    this.useridlist = FF.GetStringFromRequest(req, "useridlist", "");
    this.flowid = FF.GetStringFromRequest(req, "flowid", "");
    this.keys = FF.GetStringFromRequest(req, "keys", "");
    this.allflow = FF.GetStringFromRequest(req, "allflow", "");
    this.type = FF.GetStringFromRequest(req, "type", "");
    this.groupcode = FF.GetStringFromRequest(req, "groupcode", "");

    // The user is passed to every builder; the executor builder takes the unit and id from it.
    User user = User.getUserFromRequest(req);

    // The three checks compare against distinct literals, so at most one builder runs; an unknown
    // type leaves all outputs empty.
    if (this.type.equals("flow")) {
      FlowReportByFlowType f = new FlowReportByFlowType(this.rq1, this.rq2, this.bmidlist, this.useridlist, this.flowid,
                                   this.keys, this.allflow, this.groupcode, user);

      this.resultHTML = f.resultHTML;
      this.where = f.where;
      this.wheretip = f.wheretip;
    }

    if (this.type.equals("group")) {
      FlowReportByGroup f = new FlowReportByGroup(this.rq1, this.rq2, this.bmidlist, this.useridlist, this.flowid,
                                this.keys, this.allflow, this.groupcode, user);

      this.resultHTML = f.resultHTML;
      this.where = f.where;
      this.wheretip = f.wheretip;
    }

    if (this.type.equals("executor")) {
      FlowReportByExecutor f = new FlowReportByExecutor(this.rq1, this.rq2, this.bmidlist, this.useridlist, this.flowid,
                                   this.keys, this.allflow, this.groupcode, user);

      this.resultHTML = f.resultHTML;
      this.where = f.where;
      this.wheretip = f.wheretip;
    }
  }
}
