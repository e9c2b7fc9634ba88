/*
 * Fetches a workflow's GML definition from the server over RPC, builds a Graph from its graph list
 * and renders that graph as PNG bytes. init must run first: it fills mainFrame, and that object's
 * GraphCanvas holds the same Graph that ExportToImage later draws. Node boxes come from each
 * node's graphics data, or from a grid position when that data is missing. Edges are drawn first
 * and the rounded node boxes with their centred labels are painted over them.
 */
package flow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import EDU.auburn.VGJ.graph.Edge;
import EDU.auburn.VGJ.graph.GMLlexer;
import EDU.auburn.VGJ.graph.GMLobject;
import EDU.auburn.VGJ.graph.Graph;
import EDU.auburn.VGJ.graph.Node;

import sollevex.RPC;
import sollevex.RPCParameter;

/**
 * 工作流的流程图：从服务端取得流程定义（GML），建立流程图，可画成图片。
 * CS_ 常量为导出、导入工作流时所用的键，其中与 oa_flow 同名的即该表的字段名。
 */
public class AppletFlow {
	public static final String CS_FlowDefine = "define";
	public static final String CS_FlowName = "name";
	public static final String CS_FlowCode = "code";
	public static final String CS_FlowIsPublic = "ispublic";
	public static final String CS_FlowShowHeader = "showheader";
	public static final String CS_FlowViewPublic = "viewpublic";
	public static final String CS_FlowNeedAssess = "needassess";
	public static final String CS_FlowTType = "ttype";
	public static final String CS_FlowTemplate = "template";
	public static final String CS_FlowSummary = "summary";
	public static final String CS_FlowNeedDays = "needdays";
	public static final String CS_FlowAutoTitle = "autotitle";
	public static final String CS_FlowThirdConfig = "thirdconfig";
	public static final String CS_FlowCreateType = "createtype";
	public static final String CS_FlowDisplayorder = "displayorder";
	public static final String CS_FlowTypePath = "flowtypepath";
	public static final String CS_TemplateName = "templatename";
	public static final String CS_TemplateTypePath = "templatetypepath";
	public static final String CS_TemplateDefine = "templatedefine";

	/** 流程图的主体 */
	public MainFrame mainFrame = null;

	/** 流程图：graph_ 为流程，graphCanvas_ 负责画出 */
	public static class MainFrame {
		public Graph graph_;
		public GraphCanvas graphCanvas_;

		/**
		 * graph_ and the canvas hold the same Graph reference, so later changes to graph_ appear
		 * in the next exported image.
		 */
		MainFrame(Graph g) {
			graph_ = g;
			graphCanvas_ = new GraphCanvas(g);
		}
	}

	/** 把流程图画成图片：结点为圆角矩形（以结点的背景色填充），边为带箭头的线 */
	public static class GraphCanvas {
		private final Graph graph;

		GraphCanvas(Graph g) {
			graph = g;
		}

		/**
		 * Numbers pass through, other non-null values are parsed as trimmed text, and null or
		 * unparsable text gives def; for example " 12.5" gives 12.5 and "abc" gives def.
		 */
		private static double num(Object v, double def) {
			if (v instanceof Number) {
				return ((Number) v).doubleValue();
			}
			if (v != null) {
				try {
					return Double.parseDouble(v.toString().trim());
				} catch (Exception e) {
				}
			}
			return def;
		}

		/**
		 * Anything that is not a List, including null, gives null, so chained look-ups such as
		 * find(find(g, "center"), "x") fall through to the caller's defaults instead of failing.
		 */
		private static Object find(Object list, String key) {
			if (!(list instanceof List)) {
				return null;
			}
			List l = (List) list;
			for (int i = 0; i < l.size(); i++) {
				GMLobject o = (GMLobject) l.get(i);
				if (o.getKey().equals(key)) {
					return o.getValue();
				}
			}
			return null;
		}

		/** 结点的位置 {中心x, 中心y, 宽, 高}，取自 graphics [ center [ x y ] width height ] 或 graphics [ x y w h ] */
		double[] box(Node n, int index) {
			Object g = n.getData("graphics");
			Object center = find(g, "center");
			// Without coordinates a node goes on a grid of five per row: index 7 gives x = 80 +
			// 2*140 = 360 and y = 50 + 1*90 = 140.
			double x = num(find(center, "x"), num(find(g, "x"), 80 + (index % 5) * 140));
			double y = num(find(center, "y"), num(find(g, "y"), 50 + (index / 5) * 90));
			double w = num(find(g, "width"), num(find(g, "w"), 100));
			double h = num(find(g, "height"), num(find(g, "h"), 40));
			return new double[] { x, y, w, h };
		}

		/** 流程图的PNG图片 */
		public byte[] ExportToImage() {
			HashMap boxes = new HashMap();
			ArrayList nodes = new ArrayList();
			// The minima start high so that the first box sets them, but the maxima start at 0, so
			// the drawn extent never ends before coordinate 0.
			double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = 0, maxY = 0;
			int i = 0;
			for (Node n = graph.firstNode(); n != null; n = graph.nextNode(n), i++) {
				double[] b = box(n, i);
				boxes.put(n, b);
				nodes.add(n);
				minX = Math.min(minX, b[0] - b[2] / 2);
				minY = Math.min(minY, b[1] - b[3] / 2);
				maxX = Math.max(maxX, b[0] + b[2] / 2);
				maxY = Math.max(maxY, b[1] + b[3] / 2);
			}
			// With no nodes, the 0..10 extent plus the margins gives a 50x50 white image.
			if (nodes.isEmpty()) {
				minX = minY = 0;
				maxX = maxY = 10;
			}
			int margin = 20;
			// For boxes spanning x 30..430, w = 400 + 40 = 440 and dx = 20 - 30 = -10, which moves
			// the left edge onto the margin.
			int w = (int) (maxX - minX) + margin * 2;
			int h = (int) (maxY - minY) + margin * 2;
			double dx = margin - minX, dy = margin - minY;
			// Math.max keeps both sizes at least 1, because BufferedImage accepts only positive
			// dimensions.
			BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = img.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, w, h);
			g2.setStroke(new BasicStroke(1.2f));
			for (Enumeration en = graph.getEdges(); en.hasMoreElements();) {
				Edge e = (Edge) en.nextElement();
				double[] a = (double[]) boxes.get(e.tail());
				double[] b = (double[]) boxes.get(e.head());
				// An edge whose tail or head was not among the listed nodes has no box and is
				// skipped.
				if (a == null || b == null) {
					continue;
				}
				double x1 = a[0] + dx, y1 = a[1] + dy, x2 = b[0] + dx, y2 = b[1] + dy;
				// The line ends on the border of the head's box rather than at its centre, so the
				// arrowhead stays visible in front of the box that is painted later.
				double[] end = clip(x1, y1, x2, y2, b[2] / 2, b[3] / 2);
				g2.setColor(Color.DARK_GRAY);
				g2.drawLine((int) x1, (int) y1, (int) end[0], (int) end[1]);
				double ang = Math.atan2(end[1] - y1, end[0] - x1);
				// The arrowhead is a triangle with its tip at the clipped end and its two other
				// corners 9 px back along directions 0.4 rad on either side of the line.
				int[] px = { (int) end[0], (int) (end[0] - 9 * Math.cos(ang - 0.4)), (int) (end[0] - 9 * Math.cos(ang + 0.4)) };
				int[] py = { (int) end[1], (int) (end[1] - 9 * Math.sin(ang - 0.4)), (int) (end[1] - 9 * Math.sin(ang + 0.4)) };
				g2.fillPolygon(px, py, 3);
			}
			g2.setFont(new Font("宋体", Font.PLAIN, 12));
			FontMetrics fm = g2.getFontMetrics();
			for (int k = 0; k < nodes.size(); k++) {
				Node n = (Node) nodes.get(k);
				double[] b = (double[]) boxes.get(n);
				int x = (int) (b[0] - b[2] / 2 + dx), y = (int) (b[1] - b[3] / 2 + dy), bw = (int) b[2], bh = (int) b[3];
				Color bg = n.getBackgroundColor();
				g2.setColor(bg == null ? new Color(0xEEF3FA) : bg);
				g2.fillRoundRect(x, y, bw, bh, 12, 12);
				g2.setColor(Color.GRAY);
				g2.drawRoundRect(x, y, bw, bh, 12, 12);
				// Both a literal backslash-n in the label and a real newline start a new line;
				// carriage returns are dropped.
				String[] lines = n.getLabel().replace("\\n", "\n").replace("\r", "").split("\n");
				g2.setColor(Color.BLACK);
				int th = fm.getHeight() * lines.length;
				for (int li = 0; li < lines.length; li++) {
					String s = lines[li].trim();
					g2.drawString(s, x + (bw - fm.stringWidth(s)) / 2, y + (bh - th) / 2 + fm.getAscent() + li * fm.getHeight());
				}
			}
			g2.dispose();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ImageIO.write(img, "png", bos);
				return bos.toByteArray();
			} catch (Exception e) {
				// If PNG encoding fails, the caller gets an empty array rather than an exception.
				return new byte[0];
			}
		}

		/** 从(x1,y1)指向矩形中心(x2,y2)的线与矩形边界的交点 */
		private static double[] clip(double x1, double y1, double x2, double y2, double hw, double hh) {
			// t is the smallest fraction of the centre-to-start vector that reaches a side
			// (hw/|ddx|) or the top or bottom (hh/|ddy|); for centre (0,0), hw 50, hh 20 and start
			// (200,40), t = min(0.25, 0.5), which gives (50,10). t is capped at 1, so a start
			// inside the box is returned unchanged.
			double ddx = x1 - x2, ddy = y1 - y2;
			if (ddx == 0 && ddy == 0) {
				return new double[] { x2, y2 };
			}
			double t = Math.min(ddx == 0 ? Double.MAX_VALUE : hw / Math.abs(ddx), ddy == 0 ? Double.MAX_VALUE : hh / Math.abs(ddy));
			t = Math.min(1, t);
			return new double[] { x2 + ddx * t, y2 + ddy * t };
		}
	}

	/**
	 * 从服务端取得工作流flowid的定义，建立流程图（mainFrame）。
	 */
	public void init(String homeURL, int flowid) {
		RPCParameter p = new RPCParameter();
		p.put("id", Integer.valueOf(flowid));
		// A null homeURL gives a relative servlet path, and a missing trailing slash is added
		// once.
		String url = homeURL == null ? "" : homeURL;
		if (url.length() > 0 && !url.endsWith("/")) {
			url += "/";
		}
		p = RPC.Call(url + "servlet/dalnerio.flow.sollevex.FlowManager", "GetFlowDefine", p);
		if (!p.Success) {
			throw new IllegalStateException("取流程定义失败：" + p.ErrorText);
		}
		String define = p.get("define", "");
		try {
			// getBytes() encodes with the platform default charset before the lexer reads the
			// bytes.
			GMLlexer lexer = new GMLlexer(new ByteArrayInputStream(define.getBytes()));
			GMLobject gml = new GMLobject(lexer, null);
			GMLobject g = gml.getGMLSubObject("graph", GMLobject.GMLlist, false);
			if (g == null) {
				throw new IllegalStateException("流程定义中没有流程图");
			}
			// mainFrame is replaced only after parsing succeeds, so on any exception the previous
			// graph stays.
			mainFrame = new MainFrame(new Graph(g));
		} catch (java.io.IOException e) {
			// Lexer and parser IOExceptions are rethrown as IllegalStateException, the same type
			// as the RPC and missing-graph failures.
			throw new IllegalStateException("流程定义不正确：" + e.getMessage(), e);
		}
	}
}
