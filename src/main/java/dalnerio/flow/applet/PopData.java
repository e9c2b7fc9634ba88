/*
 * A modal list dialog shows the showCol text of each data-store row. Enter or a double-click
 * stores the dataCol value of the selected row in ret and closes the dialog, while Escape clears
 * ret and closes it. Because the dialog is modal, a caller can read ret once it is closed.
 */
package dalnerio.flow.applet;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

import jun.db.core.DataStore_2;

public class PopData extends JDialog
{
	/**
	 * Null after closing means the dialog was cancelled.
	 */
	public String ret = null;
	private DataStore_2 DS;
	private String dataCol;
	private String showCol;

	JList list = new JList();

	public PopData(DataStore_2 ds,String datacol,String showcol)
	{
		super((Frame) null,true);
		this.setTitle("请选择：");
		DS = ds;
		dataCol = datacol;
		showCol = showcol;
		Container cc = this.getContentPane();
		cc.setLayout(new BorderLayout());
		list.setModel(new CustomListModel());
		JScrollPane sp = new JScrollPane(list);
		int maxlen = 0;
		for(int i = 0;i < ds.getRowCount();i++)
		{
			int len = ds.getString(i,showCol).length();
			if(maxlen < len)
				maxlen = len;
		}
		// The width is 12 pixels per character of the longest entry, with a minimum of 160. The
		// height covers at most 10 rows of 16 pixels plus 8. For example, 25 rows with a
		// 20-character maximum give 240 by 168.
		sp.setPreferredSize(
			new Dimension(
				Math.max(160,12 * maxlen),
				Math.min(ds.getRowCount(),10) * 16 + 8));
		cc.add(sp,BorderLayout.CENTER);

		list.addKeyListener(
			new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					switch (e.getKeyCode())
					{
						case KeyEvent.VK_ESCAPE :
							Cancel();
							break;
						case KeyEvent.VK_ENTER :
							Ok();
							break;
					}
				}
			});

		list.addMouseListener(new MouseAdapter()
			{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
				{
					Ok();
				}
			}
		});

		this.pack();
		list.requestFocus(true);
		// The first row is preselected so Enter picks it at once.
		list.setSelectedIndex(0);
		Tools.MoveToScreenCenter(this);
	}

	public void Ok()
	{
		int selectedIndex = list.getSelectedIndex();
		// With no selection the dialog stays open.
		if (selectedIndex < 0)
			return;
		ret = DS.getString(selectedIndex,dataCol);
		this.dispose();
	}

	public void Cancel()
	{
		ret = null;
		this.dispose();
	}

	/**
	 * List indexes equal data-store row indexes, which lets Ok read dataCol directly at the
	 * selected index.
	 */
	class CustomListModel extends AbstractListModel
	{
		public int getSize()
		{
			return DS.getRowCount();
		}

		public Object getElementAt(int index)
		{
			return DS.getString(index,showCol);
		}
	}

}
