/*
 * Stands in for EDU.auburn.VGJ.graph.Edge of the VGJ graph library (not served): one passage of a
 * flow diagram, read from its GML "edge [ ... ]" list. "source" and "target" are the ids of the
 * nodes it leaves (its tail) and reaches (its head); each other property is the key named as the
 * oa_flow_edge column the program stores it in: groupno, comment, script, script2,
 * scriptaftersubmit, scriptrunonserver, reason1, reason2, thirdconfig, checked (0 or 1). A missing
 * key reads as "", 0 or false.
 */
package EDU.auburn.VGJ.graph;

public class Edge {
	private final GMLobject gml;
	private final Node tail;
	private final Node head;

	Edge(GMLobject gml, Node tail, Node head) {
		this.gml = gml;
		this.tail = tail;
		this.head = head;
	}

	/** The node the edge leaves. */
	public Node tail() {
		return tail;
	}

	/** The node the edge reaches. */
	public Node head() {
		return head;
	}

	/** The value of any key of the edge's list: Integer, Double, String, a List of GMLobject, or null. */
	public Object getData(String key) {
		return gml.getValue(key);
	}

	public int getGroupNo() { return Node.number(gml, "groupno"); }
	public String getComment() { return Node.text(gml, "comment"); }
	public String getScript() { return Node.text(gml, "script"); }
	public String getScript2() { return Node.text(gml, "script2"); }
	public String getScriptAfterSubmit() { return Node.text(gml, "scriptaftersubmit"); }
	public int getScriptRunOnServer() { return Node.number(gml, "scriptrunonserver"); }
	public String getReason1() { return Node.text(gml, "reason1"); }
	public String getReason2() { return Node.text(gml, "reason2"); }
	public String getThirdConfig() { return Node.text(gml, "thirdconfig"); }
	public boolean isCheckedDefault() { return Node.flag(gml, "checked"); }
}
