/*
 * Draws a bar, line or pie chart as a cell component or as a PNG. buildData collects {series,
 * category, value} maps from the named data source, or from a sheet range when no such source
 * exists, and lets workbook listeners change the list. draw rebuilds the data on every call,
 * assigns series and category indexes in first-appearance order, sums values into a matrix, and
 * then draws either a pie from the first series or axes, labels, bars or lines and a legend.
 */
package excel.brick;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

import jun.db.core.DataStore_2;

import excel.core.Cell;
import excel.core.DataSourceConfig;
import excel.core.Range;
import excel.core.WorkBook;
import excel.core.WorkSheet;
import excel.jep.function.PostfixMathCommand;

/**
 * 图表。数据取自数据源（range为数据源名，serialCol、categoryCol、valueCol为其字段），
 * 或工作表的区域（range为A1:D5，首行为系列名，首列为分类名）。每项数据为
 * {series, category, value} 的HashMap，取得后交给监听者修饰（chartDataDecorate）再画出。
 * chartType含pie时画饼图，含line时画折线图，其它画柱状图。
 */
public class Chart extends Brick {
	/**
	 * Series and categories take colors by index, cycling after eight.
	 */
	private static final Color[] COLORS = { new Color(0x4F81BD), new Color(0xC0504D), new Color(0x9BBB59),
			new Color(0x8064A2), new Color(0x4BACC6), new Color(0xF79646), new Color(0x2C4D75), new Color(0x772C2A) };

	private final String chartType;
	private final String categoryAxisLabel;
	private final String valueAxisLabel;
	private final float alpha;
	private final boolean serialAngled;
	private final String range;
	private final String serialCol;
	private final String categoryCol;
	private final String valueCol;
	private final String valueCol2;
	private String seriesColMap = "";
	private String categoryColMap = "";

	public Chart(WorkBook book, String chartType, String name, String caption, String categoryAxisLabel, String valueAxisLabel,
			float alpha, boolean serialAngled, String range, String serialCol, String categoryCol, String valueCol,
			String valueCol2) {
		super(book, name);
		// Lowercased so the later "pie" and "line" substring checks ignore case; null falls back
		// to "bar3d", which is drawn as bars.
		this.chartType = chartType == null ? "bar3d" : chartType.toLowerCase();
		this.caption = caption == null ? "" : caption;
		this.categoryAxisLabel = categoryAxisLabel == null ? "" : categoryAxisLabel;
		this.valueAxisLabel = valueAxisLabel == null ? "" : valueAxisLabel;
		// Any alpha outside (0, 1] is treated as fully opaque.
		this.alpha = alpha <= 0 || alpha > 1 ? 1f : alpha;
		this.serialAngled = serialAngled;
		this.range = range == null ? "" : range.trim();
		this.serialCol = serialCol == null ? "" : serialCol.trim();
		this.categoryCol = categoryCol == null ? "" : categoryCol.trim();
		this.valueCol = valueCol == null ? "" : valueCol.trim();
		this.valueCol2 = valueCol2 == null ? "" : valueCol2.trim();
		setOpaque(true);
		setBackground(Color.WHITE);
	}

	public String getChartType() {
		return chartType;
	}

	/** 系列字段的代码表名（下拉列表名），用于把代码显示为名称 */
	public String getSeriesColMap() {
		return seriesColMap;
	}

	public void setSeriesColMap(String s) {
		seriesColMap = s == null ? "" : s;
	}

	public String getCategoryColMap() {
		return categoryColMap;
	}

	public void setCategoryColMap(String s) {
		categoryColMap = s == null ? "" : s;
	}

	/** 取得图表数据 */
	public ArrayList buildData() {
		ArrayList data = new ArrayList();
		// range is first tried as a data source name; only when that finds no store is it read as
		// a sheet range.
		DataSourceConfig dsc = book.getDataSource(range);
		if (dsc != null && dsc.getDataStore() != null) {
			DataStore_2 ds = dsc.getDataStore();
			for (int r = 0; r < ds.getRowCount(); r++) {
				// Without a category column each row is named by its 1-based number.
				String cat = categoryCol.equals("") ? String.valueOf(r + 1) : ds.getString(r, categoryCol);
				if (!valueCol.equals("")) {
					HashMap m = new HashMap();
					// The series name comes from the series column, else the value axis label,
					// else the value column's name.
					m.put("series", serialCol.equals("") ? (valueAxisLabel.equals("") ? valueCol : valueAxisLabel) : ds.getString(r, serialCol));
					m.put("category", cat);
					m.put("value", Double.valueOf(PostfixMathCommand.toDouble(ds.getValue(r, valueCol))));
					data.add(m);
				}
				if (!valueCol2.equals("")) {
					HashMap m = new HashMap();
					// The second value column always forms its own series named after the column.
					m.put("series", valueCol2);
					m.put("category", cat);
					m.put("value", Double.valueOf(PostfixMathCommand.toDouble(ds.getValue(r, valueCol2))));
					data.add(m);
				}
			}
		} else {
			WorkSheet ws = getWorkSheet();
			Range rg = ws == null ? null : ws.rangeNameToRange(range);
			if (rg != null) {
				// Row and column 0 of the range hold the headers, so A1:C3 yields 2 categories × 2
				// series = 4 entries.
				for (int r = rg.getStartRow() + 1; r <= rg.getEndRow(); r++) {
					Cell cc = ws.cells(r, rg.getStartCol());
					String cat = cc == null ? "" : cc.getShowText(-1);
					for (int c = rg.getStartCol() + 1; c <= rg.getEndCol(); c++) {
						Cell sc = ws.cells(rg.getStartRow(), c);
						Cell vc = ws.cells(r, c);
						HashMap m = new HashMap();
						m.put("series", sc == null ? "" : sc.getShowText(-1));
						m.put("category", cat);
						m.put("value", Double.valueOf(PostfixMathCommand.toDouble(vc == null ? null : vc.getValue())));
						data.add(m);
					}
				}
			}
		}
		// Listeners may add, remove or change entries before the list is returned and drawn.
		book.fireChartDataDecorate(getWorkSheet(), this, data);
		return data;
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		draw(g2, getWidth(), getHeight());
		g2.dispose();
	}

	/** 画出图表的PNG图片 */
	public byte[] toPNG(int width, int height) {
		try {
			// Sizes below 50 pixels are raised to 50; any failure returns null instead of
			// throwing.
			int w = Math.max(50, width), h = Math.max(50, height);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = img.createGraphics();
			draw(g2, w, h);
			g2.dispose();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bos);
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private void draw(Graphics2D g2, int w, int h) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, w, h);
		g2.setFont(new Font("宋体", Font.PLAIN, 12));
		FontMetrics fm = g2.getFontMetrics();
		g2.setColor(Color.BLACK);
		int top = 4;
		if (caption.length() > 0) {
			g2.setFont(new Font("宋体", Font.BOLD, 14));
			g2.drawString(caption, (w - g2.getFontMetrics().stringWidth(caption)) / 2, 18);
			g2.setFont(new Font("宋体", Font.PLAIN, 12));
			top = 26;
		}
		// Data is rebuilt, and listeners fired, on every paint.
		ArrayList data = buildData();
		// LinkedHashMap keeps the order of first appearance, which sets the order of bars, points
		// and legend entries.
		LinkedHashMap seriesIdx = new LinkedHashMap();
		LinkedHashMap catIdx = new LinkedHashMap();
		for (int i = 0; i < data.size(); i++) {
			HashMap m = (HashMap) data.get(i);
			String s = String.valueOf(m.get("series"));
			String c = String.valueOf(m.get("category"));
			if (!seriesIdx.containsKey(s)) {
				seriesIdx.put(s, Integer.valueOf(seriesIdx.size()));
			}
			if (!catIdx.containsKey(c)) {
				catIdx.put(c, Integer.valueOf(catIdx.size()));
			}
		}
		// At least 1 so the matrix and column width stay valid with no data.
		int ns = Math.max(1, seriesIdx.size()), nc = Math.max(1, catIdx.size());
		double[][] v = new double[ns][nc];
		double max = 0, min = 0, total = 0;
		for (int i = 0; i < data.size(); i++) {
			HashMap m = (HashMap) data.get(i);
			int si = ((Integer) seriesIdx.get(String.valueOf(m.get("series")))).intValue();
			int ci = ((Integer) catIdx.get(String.valueOf(m.get("category")))).intValue();
			double d = PostfixMathCommand.toDouble(m.get("value"));
			// Entries with the same series and category are added together; max and min start at
			// 0, so the value axis always includes zero.
			v[si][ci] += d;
			max = Math.max(max, v[si][ci]);
			min = Math.min(min, v[si][ci]);
			total += Math.abs(d);
		}
		// Opacity never drops below 0.3 so the chart stays visible.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0.3f, alpha)));
		Object[] cats = catIdx.keySet().toArray();
		Object[] sers = seriesIdx.keySet().toArray();
		if (chartType.indexOf("pie") >= 0) {
			// Diameter fits the height below the title and leaves 120 pixels for the legend, with
			// 10 as a floor.
			int d = Math.max(10, Math.min(w - 120, h - top - 10));
			double start = 90;
			for (int ci = 0; ci < nc && total > 0; ci++) {
				// Only the first series is drawn; a slice's angle is its absolute value over the
				// total, e.g. 30 and 10 with total 40 give 270 and 90 degrees, starting from the
				// top at 90.
				double ang = Math.abs(v[0][ci]) / total * 360;
				g2.setColor(COLORS[ci % COLORS.length]);
				g2.fillArc(6, top, d, d, (int) Math.round(start), (int) Math.round(ang));
				start += ang;
				g2.fillRect(d + 14, top + ci * 16, 10, 10);
				g2.setColor(Color.BLACK);
				g2.drawString(String.valueOf(cats[ci]), d + 28, top + ci * 16 + 10);
			}
			return;
		}
		// Leaves 40 pixels left for the max label, 20 below for category labels and 90 right for
		// the legend; too small an area draws nothing further.
		int left = 40, bottom = h - 20, right = w - 90;
		if (right <= left || bottom <= top) {
			return;
		}
		// A span of 1 avoids division by zero when all values are equal.
		double span = max - min == 0 ? 1 : max - min;
		g2.setColor(Color.GRAY);
		g2.drawLine(left, top, left, bottom);
		// E.g. min -10, max 30, top 26, bottom 180: span 40, zeroY = 180 - 10/40 × 154 = 142.
		int zeroY = bottom - (int) ((0 - min) / span * (bottom - top));
		g2.drawLine(left, zeroY, right, zeroY);
		g2.drawString(PostfixMathCommand.toStr(Double.valueOf(max)), 2, top + 10);
		double cw = (right - left) / (double) nc;
		for (int ci = 0; ci < nc; ci++) {
			String label = String.valueOf(cats[ci]);
			// Centers the label under its category column.
			int lx = left + (int) (ci * cw + cw / 2) - fm.stringWidth(label) / 2;
			g2.setColor(Color.BLACK);
			if (serialAngled) {
				Graphics2D t = (Graphics2D) g2.create();
				// Rotates the label by 22.5 degrees about its own start point, on a copy so g2
				// keeps its transform.
				t.rotate(-Math.PI / 8, lx, bottom + 14);
				t.drawString(label, lx, bottom + 14);
				t.dispose();
			} else {
				g2.drawString(label, lx, bottom + 14);
			}
		}
		boolean line = chartType.indexOf("line") >= 0;
		for (int si = 0; si < ns; si++) {
			g2.setColor(COLORS[si % COLORS.length]);
			int px = -1, py = -1;
			for (int ci = 0; ci < nc; ci++) {
				int y = bottom - (int) ((v[si][ci] - min) / span * (bottom - top));
				if (line) {
					int x = left + (int) (ci * cw + cw / 2);
					if (px >= 0) {
						g2.setStroke(new BasicStroke(2f));
						g2.drawLine(px, py, x, y);
					}
					g2.fillOval(x - 3, y - 3, 6, 6);
					px = x;
					py = y;
				} else {
					// Bars share 80% of the column width, leaving 10% each side; e.g. cw 100 and 2
					// series give 40-pixel bars at offsets 10 and 50.
					double bw = cw * 0.8 / ns;
					int x = left + (int) (ci * cw + cw * 0.1 + si * bw);
					// The top is the smaller of y and zeroY, so negative values hang below the
					// zero line.
					g2.fillRect(x, Math.min(y, zeroY), Math.max(1, (int) bw - 1), Math.abs(zeroY - y));
				}
			}
			// Legend square for this series, drawn in the series color still set from the bars.
			g2.fillRect(right + 8, top + si * 16, 10, 10);
			g2.setColor(Color.BLACK);
			g2.drawString(String.valueOf(sers[si]), right + 22, top + si * 16 + 10);
		}
		if (valueAxisLabel.length() > 0) {
			g2.setColor(Color.DARK_GRAY);
			g2.drawString(valueAxisLabel, left + 4, top + 12);
		}
		if (categoryAxisLabel.length() > 0) {
			g2.setColor(Color.DARK_GRAY);
			g2.drawString(categoryAxisLabel, right - fm.stringWidth(categoryAxisLabel), bottom - 4);
		}
	}
}
