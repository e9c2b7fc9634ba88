/*
 * Pages a data source by re-retrieving it at a row offset. reset takes the database's total row
 * count and returns to page 0; the buttons call gotoPage, which clamps the page, sets the store's
 * absolute start row, retrieves again, and binds its first row. The label shows page, page count
 * and total rows, and the four buttons follow the component's effective enabled state.
 */
package excel.brick;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jun.db.core.DataStore_2;

import excel.core.DataSourceConfig;
import excel.core.WorkBook;

/**
 * 分页工具条：数据源每次检索rowCount行，翻页时从相应的位置再次检索。
 */
public class PageBar extends Brick {
	private final int rowCount;
	private int dbRowCount = 0;
	private int page = 0;
	private boolean exportAllWithoutDataPageLimit = false;
	private final JLabel info = new JLabel();
	private final JButton first = new JButton("首页");
	private final JButton prev = new JButton("上页");
	private final JButton next = new JButton("下页");
	private final JButton last = new JButton("末页");

	public PageBar(WorkBook book, String name, String dataSource, int rowCount) {
		super(book, name);
		this.dataSource = dataSource == null ? "" : dataSource;
		this.rowCount = Math.max(1, rowCount);
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		p.setOpaque(false);
		JButton[] bs = { first, prev, next, last };
		for (int i = 0; i < bs.length; i++) {
			bs[i].setMargin(new java.awt.Insets(0, 2, 0, 2));
			p.add(bs[i]);
		}
		p.add(info);
		add(p);
		first.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gotoPage(0);
			}
		});
		prev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gotoPage(page - 1);
			}
		});
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gotoPage(page + 1);
			}
		});
		last.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gotoPage(getPageCount() - 1);
			}
		});
		updateInfo();
	}

	public int getRowCountOfPage() {
		return rowCount;
	}

	public int getPageCount() {
		// Ceiling division with at least one page: 45 rows at 20 per page gives 3, 0 rows gives 1.
		return Math.max(1, (dbRowCount + rowCount - 1) / rowCount);
	}

	public int getPage() {
		return page;
	}

	/** 数据源重新检索后，以数据库中的总行数重置到第一页 */
	public void reset(int dbRowCount) {
		this.dbRowCount = Math.max(0, dbRowCount);
		this.page = 0;
		updateInfo();
	}

	/** 翻到第p页（从0开始） */
	public void gotoPage(int p) {
		// Clamped to 0 … pageCount-1, so "previous" on page 0 and "next" on the last page reload
		// the same page.
		p = Math.max(0, Math.min(p, getPageCount() - 1));
		DataSourceConfig dsc = book.getDataSource(dataSource);
		if (dsc == null || dsc.getDataStore() == null) {
			return;
		}
		DataStore_2 ds = dsc.getDataStore();
		// The start row must be set before retrieving so the store fetches from page p × rowCount.
		ds.setAbsolute(p * rowCount);
		ds.retrieveOnceMore();
		// page changes only after the store was found, so a missing data source leaves the bar
		// unchanged.
		page = p;
		dsc.setCurrentBindRow(0, true);
		updateInfo();
		if (getParent() != null) {
			getParent().repaint();
		}
	}

	private void updateInfo() {
		info.setText((page + 1) + "/" + getPageCount() + "页 共" + dbRowCount + "行");
	}

	public void setExportAllWithoutDataPageLimit(boolean b) {
		exportAllWithoutDataPageLimit = b;
	}

	public boolean isExportAllWithoutDataPageLimit() {
		return exportAllWithoutDataPageLimit;
	}

	/**
	 * The null check covers a call made before this class's fields are assigned.
	 */
	public void applyBookEnabled() {
		super.applyBookEnabled();
		boolean b = isEnabled();
		if (first != null) {
			first.setEnabled(b);
			prev.setEnabled(b);
			next.setEnabled(b);
			last.setEnabled(b);
		}
	}
}
