package jun.df;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTextField;

import jun.db.core.DataStore_2;

/**
 * 数据报表：按区域（列）排列，依次画出表头、每一行数据的明细（分组的末行之后是该组的小计带区）、
 * 合计带区与表尾。
 * 明细中可编辑的绑定对象双击后可修改数据。
 */
public class DataForm extends JComponent {

	/** 报表的列区域 */
	public static class Areas {
		final ArrayList widths = new ArrayList();

		public void AddArea(int width) {
			widths.add(Integer.valueOf(Math.max(0, width)));
		}

		public int Count() {
			return widths.size();
		}

		int x(int i) {
			int x = 0;
			for (int k = 0; k < i && k < widths.size(); k++) {
				x += ((Integer) widths.get(k)).intValue();
			}
			return x;
		}

		int width(int i) {
			return i >= 0 && i < widths.size() ? ((Integer) widths.get(i)).intValue() : 0;
		}
	}

	/** 小计带区：Item(0) 为全部数据的合计，其后依次为各级分组 */
	public static class Trailers {
		final ArrayList bands = new ArrayList();

		public Band AddTrailer() {
			Band b = new Band(20);
			bands.add(b);
			return b;
		}

		public Band Item(int i) {
			return i >= 0 && i < bands.size() ? (Band) bands.get(i) : null;
		}

		public int Count() {
			return bands.size();
		}
	}

	/** 报表文档的设定：1 按绘制对象各自的可编辑设定，2 全部只读 */
	public static class Doc {
		int editableScheme = 1;

		public void SetDrawObjectEditableScheme(int scheme) {
			editableScheme = scheme;
		}

		public int GetDrawObjectEditableScheme() {
			return editableScheme;
		}
	}

	private final Band header = new Band(30);
	private final Band detail = new Band(20);
	private final Band footer = new Band(20);
	private final Trailers trailers = new Trailers();
	private final Areas areas = new Areas();
	private final Doc doc = new Doc();
	private DataStore_2 ds = null;
	private JTextField editor = null;

	public DataForm() {
		setOpaque(true);
		setBackground(Color.WHITE);
		setLayout(null);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2) {
					startEdit(e.getX(), e.getY());
				}
			}
		});
	}

	public Band Header() {
		return header;
	}

	public Band Detail() {
		return detail;
	}

	public Band Footer() {
		return footer;
	}

	public Trailers Trailers() {
		return trailers;
	}

	public Areas Areas() {
		return areas;
	}

	public Doc Doc() {
		return doc;
	}

	public DataStore_2 DataObject() {
		return ds;
	}

	public void SetDataStore(DataStore_2 ds) {
		this.ds = ds;
		revalidate();
		repaint();
	}

	private int rowCount() {
		return ds == null ? 0 : ds.getRowCount();
	}

	public Dimension getPreferredSize() {
		ArrayList rows = bandLayout();
		int h = rows.isEmpty() ? 0 : ((int[]) rows.get(rows.size() - 1))[2] + band((int[]) rows.get(rows.size() - 1)).height;
		return new Dimension(Math.max(100, areas.x(areas.Count())), h);
	}

	/** 分组列（DataStore_2.createGroups）在第 row 行的取值；没有分组时为 null */
	private String groupKey(int row) {
		String role = ds == null ? "" : ds.getGroupRole();
		if (role.equals("")) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String[] cols = role.split("[\\s,|]+");
		for (int i = 0; i < cols.length; i++) {
			if (ds.col2Index(cols[i]) >= 0) {
				sb.append(ds.getValue(row, cols[i])).append('\u0001');
			}
		}
		return sb.toString();
	}

	/**
	 * 自上而下的各带区 {带区: -1 表头, 0 明细, 1.. 小计 Item(k-1), -2 表尾; 行号; y}：每行明细之后，
	 * 若该行是其分组的末行，接着是各级分组的小计 Item(1).. ；全部数据之后是合计 Item(0) 与表尾。
	 */
	private ArrayList bandLayout() {
		ArrayList ret = new ArrayList();
		int y = 0;
		ret.add(new int[] { -1, -1, y });
		y += header.height;
		int rc = rowCount();
		for (int r = 0; r < rc; r++) {
			ret.add(new int[] { 0, r, y });
			y += detail.height;
			String key = groupKey(r);
			if (key != null && (r == rc - 1 || !key.equals(groupKey(r + 1)))) {
				for (int i = 1; i < trailers.Count(); i++) {
					ret.add(new int[] { i + 1, r, y });
					y += trailers.Item(i).height;
				}
			}
		}
		int last = rc == 0 || groupKey(0) == null ? trailers.Count() : Math.min(1, trailers.Count());
		for (int i = 0; i < last; i++) {
			ret.add(new int[] { i + 1, rc - 1, y });
			y += trailers.Item(i).height;
		}
		ret.add(new int[] { -2, rc - 1, y });
		return ret;
	}

	private Band band(int[] e) {
		return e[0] == -1 ? header : e[0] == 0 ? detail : e[0] == -2 ? footer : trailers.Item(e[0] - 1);
	}

	Rectangle rectOf(DrawObject o, int bandY, int bandH) {
		int last = o.span < 0 ? areas.Count() - 1 : Math.min(areas.Count() - 1, o.area + o.span);
		int ax = areas.x(o.area);
		int aw = areas.x(last + 1) - ax;
		int y = o.dy >= 0 ? o.dy : bandH + o.dy;
		int h = o.dh > 0 ? o.dh : bandH - y + o.dh;
		int x = ax + o.dx;
		int w = o.dw > 0 ? o.dw : aw - o.dx + o.dw;
		return new Rectangle(x, bandY + y, Math.max(0, w), Math.max(0, h));
	}

	static String format(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) {
			BigDecimal b = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
			return b.stripTrailingZeros().toPlainString();
		}
		if (v instanceof Date) {
			String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
			return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
		}
		return v.toString();
	}

	private String textOf(DrawObject o, int row) {
		if (!o.bind) {
			return o.text;
		}
		if (ds == null || row < 0 || row >= ds.getRowCount()) {
			return "";
		}
		try {
			return format(ds.getValue(row, o.text));
		} catch (Exception e) {
			return "";
		}
	}

	private void paintBand(Graphics2D g2, Band b, int y, int row) {
		for (int i = 0; i < b.objects.size(); i++) {
			DrawObject o = (DrawObject) b.objects.get(i);
			Rectangle r = rectOf(o, y, b.height);
			if (o.backColor != null) {
				g2.setColor(o.backColor);
				g2.fillRect(r.x, r.y, r.width, r.height);
			}
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					o.antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g2.setFont(o.font());
			FontMetrics fm = g2.getFontMetrics();
			String s = textOf(o, row);
			int tw = fm.stringWidth(s);
			int tx = o.hAlignment == 1 ? r.x + r.width - tw - 2 : (o.hAlignment == 2 ? r.x + (r.width - tw) / 2 : r.x + 2);
			g2.setColor(o.textColor);
			java.awt.Shape clip = g2.getClip();
			g2.clipRect(r.x, r.y, r.width, r.height);
			g2.drawString(s, tx, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
			g2.setClip(clip);
			if (o.border > 0) {
				g2.setColor(Color.GRAY);
				for (int k = 0; k < o.border; k++) {
					g2.drawRect(r.x + k, r.y + k, r.width - 1 - 2 * k, r.height - 1 - 2 * k);
				}
			}
		}
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		ArrayList rows = bandLayout();
		for (int i = 0; i < rows.size(); i++) {
			int[] e = (int[]) rows.get(i);
			paintBand(g2, band(e), e[2], e[1]);
		}
	}

	private void startEdit(int x, int y) {
		if (ds == null || doc.editableScheme == 2) {
			return;
		}
		int row = -1;
		int bandY = 0;
		ArrayList rows = bandLayout();
		for (int i = 0; i < rows.size(); i++) {
			int[] e = (int[]) rows.get(i);
			if (e[0] == 0 && y >= e[2] && y < e[2] + detail.height) {
				row = e[1];
				bandY = e[2];
			}
		}
		if (row < 0) {
			return;
		}
		for (int i = detail.objects.size() - 1; i >= 0; i--) {
			final DrawObject o = (DrawObject) detail.objects.get(i);
			Rectangle r = rectOf(o, bandY, detail.height);
			if (!o.bind || !o.editable || !r.contains(x, y)) {
				continue;
			}
			if (editor != null) {
				remove(editor);
			}
			final int editRow = row;
			editor = new JTextField(textOf(o, row));
			editor.setBounds(r);
			editor.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ds.setValue(editRow, o.text, editor.getText());
					remove(editor);
					editor = null;
					repaint();
				}
			});
			add(editor);
			editor.requestFocusInWindow();
			repaint();
			return;
		}
	}
}
