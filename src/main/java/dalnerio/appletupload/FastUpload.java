package dalnerio.appletupload;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The desktop side of the fast upload: the user picks a file and FastUploadThread sends it to the
 * server in blocks (servlet IM.server.FileConfirm, then dalnerio.UploadToMyFolder), resuming a
 * file already partly there. The block size comes from servlet dalnerio.FastUploadConfig: the
 * intranet size when this computer reaches the server directly (the address the server sees is
 * this computer's own), the internet size otherwise.
 */
public class FastUpload extends JPanel {

	/** the program's home address, ending with "/" */
	public String HomeURL;

	/** bytes sent in one block */
	public int FileBlockSize = 64 * 1024;

	private final String toPath;
	private final int userID;
	private final int subjectID;
	private final int needCheckType;
	private final int needCheckSize;
	private boolean onInternet = true;

	private final JLabel tip = new JLabel(" ");
	private final JButton choose = new JButton("选择文件上传...");

	public FastUpload(String homeURL, String toPath, int userID, int subjectID, int needCheckType,
			int needCheckSize) {
		super(new BorderLayout());
		HomeURL = homeURL.endsWith("/") ? homeURL : homeURL + "/";
		this.toPath = toPath;
		this.userID = userID;
		this.subjectID = subjectID;
		this.needCheckType = needCheckType;
		this.needCheckSize = needCheckSize;
		add(choose, BorderLayout.WEST);
		add(tip, BorderLayout.CENTER);
		choose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				if (fc.showOpenDialog(FastUpload.this) == JFileChooser.APPROVE_OPTION)
					upload(fc.getSelectedFile());
			}
		});
		loadConfig();
	}

	private void loadConfig() {
		try {
			URLConnection con = new URL(HomeURL + "servlet/dalnerio.FastUploadConfig").openConnection();
			con.setUseCaches(false);
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(con
					.getInputStream())));
			HashMap config = (HashMap) in.readObject();
			in.close();
			Object client = config.get("clientipaddress");
			onInternet = client == null || !client.toString().equals(InetAddress.getLocalHost().getHostAddress());
			Object kb = config.get(onInternet ? "FileBlockSizeOnInternet" : "FileBlockSizeOnIntranet");
			if (kb != null && Integer.parseInt(kb.toString().trim()) > 0)
				FileBlockSize = Integer.parseInt(kb.toString().trim()) * 1024;
		} catch (Exception e) {
			SetTipInfo("无法读取上传设置，按每次" + FileBlockSize / 1024 + "KB上传");
		}
	}

	/** Sends file to the server (in its own thread). */
	public void upload(File file) {
		new FastUploadThread(this, file.getPath(), toPath, onInternet, file.getName(), subjectID, needCheckType,
				needCheckSize, userID).start();
	}

	public void UploadStart() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				choose.setEnabled(false);
			}
		});
	}

	public void UploadEnd() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				choose.setEnabled(true);
			}
		});
	}

	public void SetTipInfo(final String info) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tip.setText(info);
			}
		});
	}
}
