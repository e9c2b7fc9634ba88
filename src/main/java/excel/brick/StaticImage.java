/*
 * Holds a picture shown in a cell. setImageFileName turns a name into an Image, and paintComponent
 * draws that image stretched to the component's bounds.
 */
package excel.brick;

import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import excel.core.WorkBook;

/**
 * 单元格中的图片。图片文件名先在类路径中查找，再作为文件路径或URL读取。
 */
public class StaticImage extends Brick {
	private String imageFileName = "";
	private Image image = null;

	public StaticImage(WorkBook book, String name) {
		super(book, name);
	}

	public void setImageFileName(String name) {
		imageFileName = name == null ? "" : name;
		image = null;
		if (imageFileName.length() == 0) {
			return;
		}
		try {
			// Lookup order is the class path, then an existing local file, then a URL, which is
			// tried only when "://" appears after the first character. A name that matches none of
			// these leaves image null.
			URL url = StaticImage.class.getClassLoader().getResource(imageFileName);
			if (url != null) {
				image = ImageIO.read(url);
			} else if (new File(imageFileName).exists()) {
				image = ImageIO.read(new File(imageFileName));
			} else if (imageFileName.indexOf("://") > 0) {
				image = ImageIO.read(new URL(imageFileName));
			}
		} catch (Exception e) {
			image = null;
		}
		repaint();
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public Image getImage() {
		return image;
	}

	protected void paintComponent(Graphics g) {
		if (image != null) {
			// The image is scaled to the full width and height, so its aspect ratio is not
			// preserved.
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
		}
	}
}
