/*
 * Draws a diagonal line across its whole area, from top-left to bottom-right, in a given color,
 * width and dash style. Any style other than 2 or 3 draws solid, and the width is at least 1.
 */
package excel.brick;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import excel.core.WorkBook;

/**
 * 单元格中的斜线：从左上角画到右下角。style 1 实线，2 虚线，3 点线；size为线宽。
 */
public class Line extends Brick {
	private final Color color;
	private final int style;
	private final int size;

	public Line(WorkBook book, String name, Color color, int style, int size) {
		super(book, name);
		this.color = color == null ? Color.BLACK : color;
		this.style = style;
		this.size = Math.max(1, size);
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		float[] dash = null;
		if (style == 2) {
			dash = new float[] { 6f, 4f };
		} else if (style == 3) {
			dash = new float[] { 2f, 3f };
		}
		// dash stays null for solid lines; the pattern values are pixel lengths of stroke and gap.
		g2.setStroke(new BasicStroke(size, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
		// The end point is width-1, height-1 so the line ends on the last pixel inside the
		// component.
		g2.drawLine(0, 0, getWidth() - 1, getHeight() - 1);
		g2.dispose();
	}

	public Color getColor() {
		return color;
	}
}
