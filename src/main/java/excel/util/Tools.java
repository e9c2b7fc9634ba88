/*
 * Builds mouse cursors from images on the class path for the workbook interface, falling back to
 * stock cursors.
 */
package excel.util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

/**
 * 工作簿界面用到的工具。
 */
public class Tools {

	/**
	 * 以图片资源(在类路径的excel/img/下或给出的路径)建立鼠标光标，hotSpot为光标的作用点；
	 * 图片不存在或无图形环境时返回默认光标。
	 */
	public static Cursor GetCursor(Component c, String imageName, Point hotSpot) {
		if (GraphicsEnvironment.isHeadless()) {
			return Cursor.getDefaultCursor();
		}
		try {
			// Looks under excel/img/ first, then at the name as given; a missing image gives the
			// hand cursor, a null hotSpot means (0,0), and headless mode or any exception gives
			// the default cursor.
			URL url = Tools.class.getClassLoader().getResource("excel/img/" + imageName);
			if (url == null) {
				url = Tools.class.getClassLoader().getResource(imageName);
			}
			if (url == null) {
				return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			}
			Toolkit tk = c == null ? Toolkit.getDefaultToolkit() : c.getToolkit();
			Image img = tk.getImage(url);
			return tk.createCustomCursor(img, hotSpot == null ? new Point(0, 0) : hotSpot, imageName);
		} catch (Exception e) {
			return Cursor.getDefaultCursor();
		}
	}
}
