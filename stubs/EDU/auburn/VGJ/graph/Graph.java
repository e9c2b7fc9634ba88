/*
 * Stands in for EDU.auburn.VGJ.graph.Graph of the VGJ graph library (not served): the flow
 * diagram read from the GML "graph [ ... ]" list, its nodes in the order of the file and its
 * edges. An edge that names a node id the graph lacks, or two nodes with one id, make the GML
 * invalid.
 */
package EDU.auburn.VGJ.graph;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Graph {
	private final List<Node> nodes = new ArrayList<Node>();
	private final Vector<Edge> edges = new Vector<Edge>();

	public Graph(GMLobject gml) {
		Map<Integer, Node> byId = new HashMap<Integer, Node>();
		for (GMLobject o : gml.getList()) {
			if (o.getKey().equals("node") && o.getType() == GMLobject.GMLlist) {
				Node n = new Node(o);
				if (byId.put(n.getId(), n) != null) {
					throw new IllegalArgumentException("GML: two nodes with id " + n.getId());
				}
				n.index = nodes.size();
				nodes.add(n);
			}
		}
		for (GMLobject o : gml.getList()) {
			if (o.getKey().equals("edge") && o.getType() == GMLobject.GMLlist) {
				Node tail = byId.get(Node.number(o, "source"));
				Node head = byId.get(Node.number(o, "target"));
				if (tail == null || head == null) {
					throw new IllegalArgumentException("GML: edge from " + o.getValue("source") + " to "
							+ o.getValue("target") + " names a node the graph lacks");
				}
				Edge e = new Edge(o, tail, head);
				tail.outgoing.add(e);
				head.incoming.add(e);
				edges.add(e);
			}
		}
	}

	public Node firstNode() {
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	/** The node after this one, or null after the last. */
	public Node nextNode(Node n) {
		int i = n.index + 1;
		return i < nodes.size() && nodes.get(n.index) == n ? nodes.get(i) : null;
	}

	public Enumeration getEdges() {
		return edges.elements();
	}
}
