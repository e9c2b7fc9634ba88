/*
 * Replays one page of drawing commands onto a Java2D Graphics2D, where each command is a JSON
 * array whose first element is a CMD code. parse creates a fresh GraphicsLogic for each page and
 * routes each command to the method of the same name. That method reads its arguments from fixed
 * array positions. Between commands the instance keeps the last path point for moveTo and lineTo,
 * the line width that setLineDash reuses, one saved stroke and color, and the last fill color. It
 * also keeps the alpha that str2color leaves behind on every call.
 */
package pdf;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;

import jun.db.util.Base64Coder;

import org.json.JSONArray;

import dalnerio.util.FF;

public class GraphicsLogic {
	/**
	 * Current path point, set by moveTo and advanced by lineTo; both start at 0, so a lineTo
	 * without a prior moveTo draws from the origin.
	 */
	public int lastX;
	public int lastY;
	/**
	 * Fill color recorded by setFillColor; null means the parsed color had zero alpha, and
	 * fillRect then paints nothing.
	 */
	Color lastFillColor = Color.white;
	/**
	 * Opacity left by the most recent str2color call, which resets it to 1 each time, so any later
	 * color parse, such as in drawStringSingleRow, replaces it before fillRect reads it.
	 */
	float alpha = 1f;

	public void setStrokeColor(Graphics2D g, JSONArray cmd)
	{
		Color color = str2color(cmd.getString(1));
		// str2color returns null only when a fourth component is exactly 0, so a fully transparent
		// stroke color falls back to white.
		if (color == null)
			color = Color.white;
		g.setColor(color);
	};

	public void  stroke(Graphics2D g, JSONArray cmd)
	{
		// do nothing
	}

	public void setClip(Graphics2D g, JSONArray cmd)
	{
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Tools.setClip(g, new Rectangle(x, y, width, height));
	}

	public void  setFillColor(Graphics2D g, JSONArray cmd)
	{
		Color color = str2color(cmd.getString(1));
		lastFillColor = color;
		g.setColor(color);
	}

	public void setColor(Graphics2D g, JSONArray cmd)
	{
		// Both helpers parse the same string, so the graphics color ends as the fill color, and
		// lastFillColor and alpha are updated as well.
		setStrokeColor(g, cmd);
		setFillColor(g, cmd);
	};

	public void setLineCap(Graphics2D g, JSONArray cmd)
	{
		// the cap style is read but not applied
		String capStyle = cmd.getString(1);
	}

	public void moveTo(Graphics2D g, JSONArray cmd)
	{
		// 最后一个点
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		// Only the point is stored; nothing is drawn until a following lineTo.
		lastX = x;
		lastY = y;
	}

	public void scale(Graphics2D g, JSONArray cmd)
	{
		double xScale = cmd.getDouble(1);
		double yScale = cmd.getDouble(2);
		g.scale(xScale, yScale);
	}

	public void translate(Graphics2D g, JSONArray cmd)
	{
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		g.translate(x, y);
	}

	public void  lineTo(Graphics2D g, JSONArray cmd)
	{
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		// Draws with the current stroke and color, then the end point becomes the next start, so
		// consecutive lineTo calls form a connected polyline.
		g.drawLine(lastX, lastY, x, y);
		lastX = x;
		lastY = y;
	}

	/**
	 * Argument layout: 1 source, 2-5 read as sx, sy, swidth, sheight, 6-9 the destination x, y, w,
	 * h, and 10 an origin prefix for relative sources; the decoded image is drawn scaled into the
	 * destination box.
	 */
	public void drawImage(Graphics2D g, JSONArray cmd)
	{
		String imgSource = cmd.getString(1);
		int sx = cmd.getInt(2);
		int sy = cmd.getInt(3);
		int swidth = cmd.getInt(4);
		int sheight = cmd.getInt(5);
		int x = cmd.getInt(6);
		int y = cmd.getInt(7);
		int w = cmd.getInt(8);
		int h = cmd.getInt(9);
		String origin = cmd.getString(10);
		// For data URLs, everything after the 7-character marker "base64," is decoded to image
		// bytes; any decode or drawing failure is swallowed and nothing is drawn.
		int p = imgSource.indexOf("base64,");
		if (p >= 0) {
			String t = imgSource.substring(p+7);
			char[] cs = t.toCharArray();
			byte[] b = Base64Coder.decode(cs);
			try {
				Image img = ImageIO.read(new ByteArrayInputStream(b));
				g.drawImage(img, x, y, w, h, null);
			} catch (Exception e) {
			}
		} else {
			// A source without a scheme separator counts as relative and is prefixed with origin
			// before being parsed as a URL.
			if (imgSource.indexOf("://") < 0) {
				imgSource = origin + imgSource;
			}
			BufferedInputStream bis = null;
			URL url = null;
			try {
				url = new URL(imgSource);
				String protocol = url.getProtocol();
				// Only http and https are fetched; any other scheme returns without drawing.
				if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
					return;
				}
				DataInputStream dataInputStream = new DataInputStream(url.openStream());
				bis = new BufferedInputStream(dataInputStream);
				BufferedImage preImage = null;
				preImage = ImageIO.read(bis);
				g.drawImage(preImage, x, y, w, h, null);
			} catch (Exception e) {
			} finally {
				// bis is still null when the URL fails before the stream opens; the exception this
				// raises is caught here too.
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Parses a color string and, as a side effect, sets alpha. Strings starting with "#" go to
	 * Color.decode. For any other string, the text inside [...] and then inside (...) is kept,
	 * quotes are removed, and the result is split on commas. Three or more numeric parts give an
	 * RGB color, and a fourth part sets alpha. Example: "rgba(255, 0, 0, 0.5)" becomes "255, 0, 0,
	 * 0.5", giving red with alpha 0.5. Fewer than three parts, or any parse error, gives black.
	 */
	public Color str2color(String s)
	{
		try
		{
			alpha = 1;
			if (s.equals(""))
				return Color.black;
			if (s.equals(""))
				return Color.white;
			if (s.indexOf("color") > 0)
			{
				int i = 1;
			}
			if (s.startsWith("#"))
				return Color.decode(s);

			int p = s.indexOf("[");
			if (p >= 0)
			{
				s = s.substring(p + 1);
				p = s.indexOf("]");
				if (p > 0)
					s = s.substring(0, p);
			}
			p = s.indexOf("(");
			if (p >= 0)
			{
				s = s.substring(p + 1);
				p = s.indexOf(")");
				if (p > 0)
					s = s.substring(0, p);
			}

			if (s.equals("b,l,a,c"))
				return Color.black;
			if (s.equals("#,0,0,0"))
				return Color.black;
			if (s.equals("#,c,0,0"))
				return Color.black;
			if (s.equals("#,0,0,c"))
				return Color.black;

			s = FF.replaceAll(s, "\"", "");
			String[] c = s.split(",");
			if (c.length >= 3)
			{
				int r = Integer.valueOf(c[0].trim());
				int g = Integer.valueOf(c[1].trim());
				int b = Integer.valueOf(c[2].trim());
				if (c.length == 4)
				{
					alpha = Float.valueOf(c[3].trim());
					// Alpha of exactly 0 yields null, which callers treat as paint nothing or
					// replace with a default.
					if (alpha == 0)
						return null;
				}
				// The returned color is opaque; translucency reaches the drawing only through
				// alpha in fillRect.
				return new Color(r, g, b);
			}
			else
			{
				return Color.black;
			}
		}
		catch (Exception e)
		{
			return Color.black;
		}
	}

	/**
	 * Kept so setLineDash can build a dashed stroke of the same width.
	 */
	public int lineWidth = 1;
	/**
	 * Single saved slot written by contextSave and read by contextRestore; a second save
	 * overwrites the first, so nested save and restore pairs are not preserved.
	 */
	public Stroke oldStroke;
	public Color oldColor;
	public void setLineWidth(Graphics2D g, JSONArray cmd)
	{
		int width = cmd.getInt(1);
		lineWidth = width;
		// Setting a width also switches to square caps and bevel joins and replaces any dash
		// pattern set earlier.
		g.setStroke(Tools.getStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
	}

	public void setLineDash(Graphics2D g, JSONArray cmd)
	{
		int dash = cmd.getInt(1);
		// One dash length serves as both the drawn and the skipped run, with phase 1, butt caps
		// and miter limit 10. Example: dash 4 draws 4 units and skips 4 units.
		g.setStroke(Tools.getStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { dash }, 1));
	}

	public void contextSave(Graphics2D g, JSONArray cmd)
	{
		oldStroke = g.getStroke();
		oldColor = g.getColor();
	}
	public void contextRestore(Graphics2D g, JSONArray cmd)
	{
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

	public void drawRect(Graphics2D g, JSONArray cmd)
	{
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		g.drawRect(x, y, width, height);
	}

	/**
	 * Draws only a white outline of the rectangle with the current stroke, then restores the
	 * previous color.
	 */
	public void clearRect(Graphics2D g, JSONArray cmd)
	{
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Color oldColor = g.getColor();
		g.setColor(Color.white);
		g.drawRect(x, y, width, height);
		g.setColor(oldColor);
	}

	public void fillRect(Graphics2D g, JSONArray cmd)
	{
		// A null fill color, which comes from zero alpha, means nothing is painted.
		if (lastFillColor == null)
			return;
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		// Alpha strictly between 0 and 1 paints through a SRC_OVER composite, and the old
		// composite is then restored so later drawing stays opaque; any other alpha paints
		// directly.
		if (alpha > 0 && alpha != 1) {
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			Composite oldAlpha = g.getComposite();
			g.setComposite(ac);
			g.setColor(lastFillColor);
			g.fillRect(x, y, width, height);
			g.setComposite(oldAlpha);
		} else {
			Color nc = lastFillColor;
			g.setColor(nc);
			g.fillRect(x, y, width, height);
		}

	}

	/**
	 * Chooses black or white by weighted brightness, using red 0.3, green 0.59 and blue 0.11, each
	 * truncated to int. Example: (200,200,200) gives 60 + 118 + 22 = 200, which is above 128, so
	 * white; (255,0,0) gives 76, so black.
	 */
	public Color pureColor(Color c)
	{
		int threshold = 128;

		int r = (int)(c.getRed() * 0.3);
		int g = (int)(c.getGreen() * 0.59);
		int b = (int)(c.getBlue() * 0.11);
		int rgb = r + g + b;

		if (rgb > threshold)
			return Color.white;
		else
			return Color.black;
	}

	/**
	 * Argument layout: 1-4 the box, 5 the text, 6 the background mode, 7 and 8 the background and
	 * text colors, 9-13 font name, size, bold, italic and underline, 14 and 15 horizontal and
	 * vertical alignment. Either color may be null when its alpha is 0. Tools.DrawString does the
	 * layout and painting, with wrapping off.
	 */
	public void drawStringSingleRow(Graphics2D g, JSONArray cmd)
	{
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Rectangle rc = new Rectangle(x, y, width, height);
		String s = cmd.getString(5);
		int bkMode = cmd.getInt(6);
		Color bkcolor = str2color(cmd.getString(7));
		Color textColor = str2color(cmd.getString(8));
		String FontName = cmd.getString(9);
		int FontSize = cmd.getInt(10);
		boolean FontBold = cmd.getBoolean(11);
		boolean FontItalic = cmd.getBoolean(12);
		boolean FontUnderline = cmd.getBoolean(13);
		int hAlign = cmd.getInt(14);
		int vAlign = cmd.getInt(15);
		boolean MultiLine = false;
		Tools.DrawString(g, rc,
				s, bkMode, bkcolor,
				textColor, FontName, FontSize, FontBold, FontItalic, FontUnderline,
				hAlign, vAlign, MultiLine);

	}

	/**
	 * Same argument layout as drawStringSingleRow; the only difference is that Tools.DrawString is
	 * asked to wrap lines.
	 */
	public void drawStringWordwrap(Graphics2D g, JSONArray cmd)
	{
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Rectangle rc = new Rectangle(x, y, width, height);
		String s = cmd.getString(5);
		int bkMode = cmd.getInt(6);
		Color bkcolor = str2color(cmd.getString(7));
		Color textColor = str2color(cmd.getString(8));
		String FontName = cmd.getString(9);
		int FontSize = cmd.getInt(10);
		boolean FontBold = cmd.getBoolean(11);
		boolean FontItalic = cmd.getBoolean(12);
		boolean FontUnderline = cmd.getBoolean(13);
		int hAlign = cmd.getInt(14);
		int vAlign = cmd.getInt(15);
		boolean MultiLine = true;
		Tools.DrawString(g, rc,
				s, bkMode, bkcolor,
				textColor, FontName, FontSize, FontBold, FontItalic, FontUnderline,
				hAlign, vAlign, MultiLine);

	}

	/**
	 * A new GraphicsLogic per call keeps path points, colors and saved state from leaking between
	 * pages. Codes with no branch are ignored, and fillRect commands are counted but not drawn.
	 */
	public static void parse(JSONArray onePage, Graphics2D g)
	{
		GraphicsLogic device = new GraphicsLogic();
		// for debug
		HashMap<Integer, Integer> cmdCount = new HashMap<Integer, Integer>();
		for (int ci = 0; ci < onePage.length(); ci++) {
			JSONArray cmd = onePage.getJSONArray(ci);
			int command = cmd.getInt(0);
			// Per-opcode tally, logged once after every command has been replayed.
			if (cmdCount.containsKey(command)) {
				cmdCount.put(command, cmdCount.get(command)+1);
			} else {
				cmdCount.put(command, 1);
			}
			if (command == CMD.translate) device.translate(g, cmd);
			else  if (command == CMD.scale) device.scale(g, cmd);
			else if (command == CMD.setStrokeColor) device.setStrokeColor(g, cmd);
			else if (command == CMD.setFillColor)  device.setFillColor(g, cmd);
			else if (command == CMD.setColor)  device.setColor(g , cmd);
			else if (command == CMD.stroke)  device.stroke(g, cmd);
			else if (command == CMD.setClip)  device.setClip(g , cmd);
			else if (command == CMD.moveTo)  device.moveTo(g, cmd);
			else  if (command == CMD.lineTo) device.lineTo(g, cmd);
			else  if (command == CMD.drawImage) device.drawImage(g, cmd);
			else  if (command == CMD.drawStringSingleRow) device.drawStringSingleRow(g, cmd);
			else if (command == CMD.drawStringWordwrap) device.drawStringWordwrap(g, cmd);
			else  if (command == CMD.drawRect) device.drawRect(g, cmd);
			else  if (command == CMD.fillRect) {
				// fill commands are skipped
			}
			else if (command == CMD.clearRect) device.clearRect(g, cmd);
			else  if (command == CMD.setLineWidth) device.setLineWidth(g, cmd);
			else if (command == CMD.setLineDash) device.setLineDash(g, cmd);
			else if (command == CMD.contextRestore) device.contextRestore(g, cmd);
			else if (command == CMD.contextSave) device.contextSave(g, cmd);
		}
		Iterator<Integer> it = cmdCount.keySet().iterator();
		while (it.hasNext()) {
			int cmd = it.next().intValue();
			FF.log("CMD:" + cmd + "  COUNT: " + cmdCount.get(cmd));
		}

	}
}
