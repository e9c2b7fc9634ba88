package pdf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

/**
 * Drawing helpers for GraphicsLogic, which replays a page's canvas commands on a Graphics2D.
 */
public class Tools implements ALIGNMENT {

	/** Limits later drawing to the rectangle. */
	public static void setClip(Graphics2D g, Rectangle rc) {
		g.setClip(rc.x, rc.y, rc.width, rc.height);
	}

	public static Stroke getStroke(int width, int cap, int join) {
		return new BasicStroke(width, cap, join);
	}

	/** A dashed stroke: dash holds the lengths of the dashes and gaps, phase where the pattern starts. */
	public static Stroke getStroke(int width, int cap, int join, int miterLimit, float[] dash, int phase) {
		return new BasicStroke(width, cap, join, miterLimit, dash, phase);
	}

	/**
	 * Draws s inside rc: bkMode != 0 fills rc with bkcolor first; hAlign is Left, Right or Center,
	 * vAlign Top, Bottom or Center. A single line is cut at the rectangle's edge; MultiLine wraps the
	 * text at the rectangle's width and places the whole block by vAlign. Drawing outside rc is
	 * clipped, and the clip the graphics had is given back.
	 */
	public static void DrawString(Graphics2D g, Rectangle rc, String s, int bkMode, Color bkcolor,
			Color textcolor, String FontName, int FontSize, boolean FontBold, boolean FontItalic,
			boolean FontUnderline, int hAlign, int vAlign, boolean MultiLine) {
		if (s == null || rc.width <= 0 || rc.height <= 0) return;
		if (bkMode != 0 && bkcolor != null) {
			g.setColor(bkcolor);
			g.fillRect(rc.x, rc.y, rc.width, rc.height);
		}
		// a null text colour is a transparent one
		if (s.trim().equals("") || textcolor == null) return;

		Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
		if (FontName != null) map.put(TextAttribute.FAMILY, FontName);
		map.put(TextAttribute.SIZE, Float.valueOf(FontSize));
		if (FontBold) map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		if (FontItalic) map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		if (FontUnderline) map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

		Shape oldClip = g.getClip();
		g.clipRect(rc.x, rc.y, rc.width, rc.height);
		g.setColor(textcolor);
		FontRenderContext frc = g.getFontRenderContext();
		try {
			if (!MultiLine) {
				TextLayout layout = new TextLayout(s, new Font(map), frc);
				draw(g, layout, rc, rc.width, hAlign, top(rc, vAlign, layout.getAscent() + layout.getDescent() + layout.getLeading()));
				return;
			}
			AttributedString as = new AttributedString(s, map);
			int end = s.length();
			// measure the block first, so that vAlign can place it as a whole
			LineBreakMeasurer measurer = new LineBreakMeasurer(as.getIterator(), frc);
			float height = 0;
			while (measurer.getPosition() < end) {
				TextLayout layout = measurer.nextLayout(rc.width);
				height += layout.getAscent() + layout.getDescent() + layout.getLeading();
			}
			float y = top(rc, vAlign, height);
			measurer.setPosition(0);
			while (measurer.getPosition() < end && y < rc.y + rc.height) {
				TextLayout layout = measurer.nextLayout(rc.width);
				draw(g, layout, rc, rc.width, hAlign, y);
				y += layout.getAscent() + layout.getDescent() + layout.getLeading();
			}
		} finally {
			g.setClip(oldClip);
		}
	}

	/** Where a block of the given height starts in rc; a block taller than rc starts at its top. */
	private static float top(Rectangle rc, int vAlign, float height) {
		if (height >= rc.height) return rc.y;
		if (vAlign == Bottom) return rc.y + rc.height - height;
		if (vAlign == Center) return rc.y + (rc.height - height) / 2;
		return rc.y;
	}

	/** Draws one line whose top is y. */
	private static void draw(Graphics2D g, TextLayout layout, Rectangle rc, float width, int hAlign, float y) {
		float x = rc.x;
		if (hAlign == Right) x = rc.x + width - layout.getAdvance();
		else if (hAlign == Center) x = rc.x + (width - layout.getAdvance()) / 2;
		layout.draw(g, x, y + layout.getAscent());
	}
}
