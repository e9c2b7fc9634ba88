/*
 * A button brick whose doAction either succeeds at once or, after loadImageTo has configured it,
 * picks an image file. It encodes the file as IMAGE_PREFIX plus Base64 and stores that text
 * through setImage. setImage writes to a data source's current row when a data source name was
 * given, and otherwise to a sheet cell.
 */
package excel.brick;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import excel.core.Cell;
import excel.core.DataSourceConfig;
import excel.core.WorkBook;
import excel.core.WorkSheet;

/**
 * 单元格上的按钮，点击时通知工作簿的监听者。
 * 作为“装入图片”按钮时，先选择一个图片文件，把它以“$#{image}#$+Base64”的文字写入
 * 指定数据源的字段（当前行）或指定工作表的单元格；“拍照”按钮需要摄像设备，没有设备时给出提示。
 */
public class VirtualButton extends Brick {
	/**
	 * Marks cell text as image data; the rest of the text is the Base64 form of the file bytes.
	 */
	public static final String IMAGE_PREFIX = "$#{image}#$";

	private boolean loadImage = false;
	private boolean camera = false;
	private String toDataSource = null;
	private String toCol = null;
	private String toSheetName = null;
	private int toRow = -1;
	private int toCellCol = -1;
	private int videoWidth, videoHeight, captureWidth, captureHeight;

	public VirtualButton(WorkBook book, String name, String caption) {
		super(book, name);
		useButton(caption);
	}

	/** 设为装入图片（camera为true时为拍照）的按钮 */
	public void loadImageTo(String dataSource, String col, String sheetName, int row, int cellCol, boolean camera, int vw, int vh,
			int cw, int ch) {
		this.loadImage = true;
		this.camera = camera;
		this.toDataSource = dataSource;
		this.toCol = col;
		this.toSheetName = sheetName;
		this.toRow = row;
		this.toCellCol = cellCol;
		this.videoWidth = vw;
		this.videoHeight = vh;
		this.captureWidth = cw;
		this.captureHeight = ch;
	}

	/**
	 * Returns true at once for plain buttons. It returns false when headless, in camera mode, when
	 * the chooser is cancelled, or when the read fails.
	 */
	protected boolean doAction() {
		if (!loadImage) {
			return true;
		}
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}
		// Camera mode only shows a warning and stops; no capture happens here.
		if (camera) {
			JOptionPane.showMessageDialog(this, "没有可用的摄像设备，无法拍照。", "提示", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("图片", "png", "jpg", "jpeg", "gif", "bmp"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		try {
			File f = fc.getSelectedFile();
			// The whole file is read into memory, and its bytes are encoded as they are, without
			// decoding the image.
			byte[] b = Files.readAllBytes(f.toPath());
			setImage(IMAGE_PREFIX + Base64.getEncoder().encodeToString(b));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "图片读取失败：" + e.getMessage());
			return false;
		}
		return true;
	}

	/** 把图片文字写到目标处 */
	public void setImage(String imageText) {
		if (toDataSource != null) {
			DataSourceConfig dsc = book.getDataSource(toDataSource);
			if (dsc != null && dsc.getDataStore() != null && dsc.getDataStore().getRowCount() > 0) {
				// The current bind row is clamped into 0..rowCount-1. Example: with 5 rows and
				// current row 9, row 4 is written. A missing or empty store is left unchanged.
				int r = Math.max(0, Math.min(dsc.getCurrentBindRow(), dsc.getDataStore().getRowCount() - 1));
				dsc.getDataStore().setValue(r, toCol, imageText);
			}
		} else {
			// A null or empty sheet name means this button's own sheet.
			WorkSheet ws = toSheetName == null || toSheetName.equals("") ? getWorkSheet() : book.getWorkSheet(toSheetName);
			Cell c = ws == null ? null : ws.cells(toRow, toCellCol);
			if (c != null) {
				c.setValue(imageText);
			}
		}
		if (getParent() != null) {
			getParent().repaint();
		}
	}

	public boolean isCamera() {
		return camera;
	}
}
