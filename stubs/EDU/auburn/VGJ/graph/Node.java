/*
 * Stands in for EDU.auburn.VGJ.graph.Node of the VGJ graph library (not served): one step of a flow
 * diagram, read from its GML "node [ ... ]" list. Its id is the "id" key and its name the "label"
 * key; each other property is the key named as the oa_flow_node column the program stores it in
 * (without a trailing '_'): guid, innerguid, code, comment, executor, nodeno, pg, condition (the
 * tag), needdays, sendsmsneeded, sendoutmail, sendsms, autoreceive, autoreceive2, clearautofill,
 * multisubmitpermit, multiprocessone, disablebenchsubmit, autoreceiveafterdays, takeover,
 * permitover, mustffpy, disableuntread, disablefreesubmit, canviewallanswer, silencemode,
 * permitcommitscript, subflowid, subflowcalltype, subflowcolcopydefine, socket1, sockettip1,
 * thirdconfig; and canmultiprocess, canmultisession. Flags are integers, 0 or 1. A missing key
 * reads as "", 0 or false. A node without incoming edges is a root, one without outgoing edges
 * a leaf.
 */
package EDU.auburn.VGJ.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Node {
	private final GMLobject gml;
	private final int id;
	int index;
	final List<Edge> incoming = new ArrayList<Edge>();
	final List<Edge> outgoing = new ArrayList<Edge>();
	private Color backgroundColor = null;

	Node(GMLobject gml) {
		this.gml = gml;
		Object v = gml.getValue("id");
		if (!(v instanceof Integer)) {
			throw new IllegalArgumentException("GML node without an integer id");
		}
		this.id = ((Integer) v).intValue();
	}

	public int getId() {
		return id;
	}

	/** The value of any key of the node's list: Integer, Double, String, a List of GMLobject, or null. */
	public Object getData(String key) {
		return gml.getValue(key);
	}

	static String text(GMLobject gml, String key) {
		Object v = gml.getValue(key);
		if (v == null || v instanceof List) return "";
		return String.valueOf(v);
	}

	static int number(GMLobject gml, String key) {
		Object v = gml.getValue(key);
		if (v instanceof Number) return ((Number) v).intValue();
		if (v instanceof String) {
			try {
				return (int) Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	static boolean flag(GMLobject gml, String key) {
		Object v = gml.getValue(key);
		if (v instanceof String) return ((String) v).trim().equalsIgnoreCase("true") || number(gml, key) != 0;
		return number(gml, key) != 0;
	}

	public String getLabel() { return text(gml, "label"); }
	public String getGuid() { return text(gml, "guid"); }
	public String getInnerGuid() { return text(gml, "innerguid"); }
	public String getCode() { return text(gml, "code"); }
	public String getComment() { return text(gml, "comment"); }
	public String getExecutor() { return text(gml, "executor"); }
	public int getNodeNo() { return number(gml, "nodeno"); }
	public String getPG() { return text(gml, "pg"); }
	public String getTag() { return text(gml, "condition"); }
	public int getNeedDays() { return number(gml, "needdays"); }
	public boolean isSendMsgNeeded() { return flag(gml, "sendsmsneeded"); }
	public boolean isSendOutlineMail() { return flag(gml, "sendoutmail"); }
	public boolean isSendSMS() { return flag(gml, "sendsms"); }
	public boolean isAutoReceive() { return flag(gml, "autoreceive"); }
	public boolean isAutoReceive2() { return flag(gml, "autoreceive2"); }
	public boolean isClearAutoFill() { return flag(gml, "clearautofill"); }
	public boolean isMultiSubmitPermit() { return flag(gml, "multisubmitpermit"); }
	public int getMultiProcessOne() { return number(gml, "multiprocessone"); }
	public boolean isCanMultiProcess() { return flag(gml, "canmultiprocess"); }
	public boolean isCanMultiSession() { return flag(gml, "canmultisession"); }
	public boolean isDisableBenchSubmit() { return flag(gml, "disablebenchsubmit"); }
	public int getAutoReceiveAfterDays() { return number(gml, "autoreceiveafterdays"); }
	public boolean isCanTakeOver() { return flag(gml, "takeover"); }
	public boolean isPermitOver() { return flag(gml, "permitover"); }
	public boolean isMustFFPY() { return flag(gml, "mustffpy"); }
	public boolean isCanUntread() { return !flag(gml, "disableuntread"); }
	public boolean isCanFreeSubmit() { return !flag(gml, "disablefreesubmit"); }
	public boolean isCanViewAllAnswer() { return flag(gml, "canviewallanswer"); }
	public boolean isSilenceMode() { return flag(gml, "silencemode"); }
	public String getPermitCommitScript() { return text(gml, "permitcommitscript"); }
	public int getSubFlowID() { return number(gml, "subflowid"); }
	public boolean isSubFlow() { return getSubFlowID() > 0; }
	public int getSubFlowCallType() { return number(gml, "subflowcalltype"); }
	public String getColCopyRelation() { return text(gml, "subflowcolcopydefine"); }
	public String getSocket1() { return text(gml, "socket1"); }
	public String getSocketTip1() { return text(gml, "sockettip1"); }
	public String getThirdConfig() { return text(gml, "thirdconfig"); }

	public boolean isRoot() {
		return incoming.isEmpty();
	}

	public boolean isLeaf() {
		return outgoing.isEmpty();
	}

	/** The colour the diagram fills this node with; null for its default. */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color c) {
		backgroundColor = c;
	}
}
