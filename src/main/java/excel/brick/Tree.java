/*
 * A Swing tree of NodeData nodes filled from a TreeDataProvider. reLoad either asks the provider
 * for all nodes at once and links each one to its parent by value, or, with lazy loading, fetches
 * one level at a time as nodes expand. Each node's loaded flag prevents a second fetch. Selecting
 * a node reports the tree name, the parent value, the label and the value to the workbook.
 */
package excel.brick;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import excel.core.WorkBook;

/**
 * 树控件：结点由数据来源按检索语句取得；选中结点时通知工作簿的监听者
 * （树名、上级结点的值、结点文字、结点值）。
 */
public class Tree extends Brick {
	/** 结点的数据 */
	public static class NodeData {
		public final String value;
		public final String label;
		public final String parent;
		/**
		 * Set once a node's children have been fetched in lazy mode, or set on the root after a
		 * full load.
		 */
		boolean loaded = false;

		NodeData(String value, String label, String parent) {
			this.value = value;
			this.label = label;
			this.parent = parent;
		}

		public String toString() {
			return label;
		}
	}

	private final boolean multi;
	private String rootLabel;
	private String rootValue;
	private final TreeDataProvider provider;
	private boolean autoLoad = true;
	private boolean lazyLoading = false;
	private String connection = "";
	private String select = "";
	private final DefaultMutableTreeNode root;
	private final DefaultTreeModel model;
	private final JTree jtree;

	public Tree(WorkBook book, String name, boolean multi, String rootLabel, String rootValue, TreeDataProvider provider) {
		super(book, name);
		this.multi = multi;
		this.rootLabel = rootLabel == null ? "" : rootLabel;
		this.rootValue = rootValue == null ? "" : rootValue;
		this.provider = provider;
		root = new DefaultMutableTreeNode(new NodeData(this.rootValue, this.rootLabel, null));
		model = new DefaultTreeModel(root);
		jtree = new JTree(model);
		jtree.getSelectionModel().setSelectionMode(
				multi ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION : TreeSelectionModel.SINGLE_TREE_SELECTION);
		jtree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// Only the lead path is reported, so in multi-selection mode the workbook hears
				// only about the latest node; the root reports an empty parent.
				TreePath p = e.getNewLeadSelectionPath();
				if (p == null) {
					return;
				}
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) p.getLastPathComponent();
				NodeData d = (NodeData) n.getUserObject();
				Tree.this.book.fireTreeSelectionChanged(brickName, d.parent == null ? "" : d.parent, d.label, d.value);
			}
		});
		jtree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				// Children are fetched just before a node opens, replacing the placeholder child
				// added by loadChildren.
				if (lazyLoading) {
					loadChildren((DefaultMutableTreeNode) e.getPath().getLastPathComponent());
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		add(new JScrollPane(jtree));
	}

	public void setAutoLoad(boolean b) {
		autoLoad = b;
	}

	public boolean isAutoLoad() {
		return autoLoad;
	}

	public void setLazyLoading(boolean b) {
		lazyLoading = b;
	}

	public void setConnection(String c) {
		connection = c == null ? "" : c;
	}

	public String getConnection() {
		return connection;
	}

	public void setRootLabel(String s) {
		rootLabel = s == null ? "" : s;
		// NodeData fields are final, so the root gets a new object, which also resets its loaded
		// flag to false.
		root.setUserObject(new NodeData(rootValue, rootLabel, null));
		model.nodeChanged(root);
	}

	public void setRootValue(String s) {
		rootValue = s == null ? "" : s;
		// No nodeChanged is sent because the shown label is unchanged; the new value takes effect
		// on the next reLoad or expansion.
		root.setUserObject(new NodeData(rootValue, rootLabel, null));
	}

	public String getRootValue() {
		return rootValue;
	}

	public void setSelect(String sql) {
		select = sql == null ? "" : sql;
	}

	public String getSelect() {
		return select;
	}

	public boolean isMulti() {
		return multi;
	}

	public JTree getJTree() {
		return jtree;
	}

	/** 重新装入结点 */
	public void reLoad() {
		// Clearing the children and the root's loaded flag lets either mode start over; with no
		// provider, only the root remains.
		root.removeAllChildren();
		((NodeData) root.getUserObject()).loaded = false;
		if (provider != null) {
			if (lazyLoading) {
				loadChildren(root);
			} else {
				// Full load: each row is {value, label, parent}. All nodes are created in a first
				// pass, so a child listed before its parent can still be attached in the second
				// pass.
				ArrayList all = provider.loadNodes(this, rootValue, false);
				HashMap byValue = new HashMap();
				ArrayList nodes = new ArrayList();
				for (int i = 0; i < all.size(); i++) {
					String[] r = (String[]) all.get(i);
					DefaultMutableTreeNode n = new DefaultMutableTreeNode(new NodeData(r[0], r[1], r[2]));
					// With duplicate values, the later row wins in the map, so children attach to
					// the last node with that value.
					byValue.put(r[0], n);
					nodes.add(n);
				}
				for (int i = 0; i < nodes.size(); i++) {
					DefaultMutableTreeNode n = (DefaultMutableTreeNode) nodes.get(i);
					NodeData d = (NodeData) n.getUserObject();
					DefaultMutableTreeNode p = d.parent == null ? null : (DefaultMutableTreeNode) byValue.get(d.parent);
					// Rows whose parent is null, unknown or the row itself go under the root.
					// Example: rows (A,..,null) and (B,..,A) give root>A>B.
					if (p == null || p == n) {
						p = root;
					}
					p.add(n);
				}
				((NodeData) root.getUserObject()).loaded = true;
			}
		}
		// Rebuilds the view from the root, then opens row 0 (the root) so its first level is
		// visible.
		model.reload();
		jtree.expandRow(0);
	}

	private void loadChildren(DefaultMutableTreeNode node) {
		NodeData d = (NodeData) node.getUserObject();
		// loaded is set before the fetch, so a second expansion of the same node does nothing,
		// even if the provider returned no rows.
		if (d.loaded || provider == null) {
			return;
		}
		d.loaded = true;
		node.removeAllChildren();
		ArrayList rows = provider.loadNodes(this, d.value, true);
		for (int i = 0; i < rows.size(); i++) {
			String[] r = (String[]) rows.get(i);
			// The parent is taken from the expanding node; the provider's third column is ignored
			// here.
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(new NodeData(r[0], r[1], d.value));
			// The "..." placeholder makes each new node expandable, which is what triggers
			// treeWillExpand; it is removed when the node loads, so a node without real children
			// ends up empty.
			n.add(new DefaultMutableTreeNode(new NodeData("", "...", r[0])));
			node.add(n);
		}
		model.nodeStructureChanged(node);
	}

	/** 选中结点的值 */
	public ArrayList getSelectedValues() {
		ArrayList ret = new ArrayList();
		TreePath[] ps = jtree.getSelectionPaths();
		// Returns an empty list when nothing is selected.
		for (int i = 0; ps != null && i < ps.length; i++) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) ps[i].getLastPathComponent();
			ret.add(((NodeData) n.getUserObject()).value);
		}
		return ret;
	}
}
