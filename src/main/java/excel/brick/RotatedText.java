/*
 * Draws a text rotated counterclockwise by a number of degrees about the component's center, in a
 * font, size and color that fall back to 宋体, 12 and black. Each font setter repaints.
 */
package excel.brick;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import excel.core.WorkBook;

/**
 * 旋转了angle度（逆时针）的文字，以控件中心为旋转点。
 */
public class RotatedText extends Brick {
	private final String text;
	private final int angle;
	private String fontName = "宋体";
	private int fontSize = 12;
	private Color fontColor = Color.BLACK;

	public RotatedText(WorkBook book, String name, String text, int angle) {
		super(book, name);
		this.text = text == null ? "" : text;
		this.angle = angle;
		// The caption is the text so getCaption reports what is drawn.
		this.caption = this.text;
	}

	public void setFontName(String n) {
		fontName = n == null || n.equals("") ? "宋体" : n;
		repaint();
	}

	public void setFontSize(int s) {
		fontSize = s <= 0 ? 12 : s;
		repaint();
	}

	public void setFontColor(Color c) {
		fontColor = c == null ? Color.BLACK : c;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(new Font(fontName, Font.PLAIN, fontSize));
		g2.setColor(fontColor);
		FontMetrics fm = g2.getFontMetrics();
		// Moves the origin to the center so the rotation turns about it.
		g2.translate(getWidth() / 2.0, getHeight() / 2.0);
		g2.rotate(-Math.toRadians(angle));
		// Half the width to the left centers horizontally; (ascent - descent) / 2 puts the
		// baseline so the glyphs sit centered on the origin.
		g2.drawString(text, -fm.stringWidth(text) / 2, (fm.getAscent() - fm.getDescent()) / 2);
		g2.dispose();
	}
}
