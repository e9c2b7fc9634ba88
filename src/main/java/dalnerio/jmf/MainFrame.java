/*
 * Embeds a webcam preview in a browser applet and uploads captured frames as JPEG bytes to a
 * server method over RPC. start reads page parameters, picks the capture format with the largest
 * pixel area, realizes and starts a player, and wires four buttons; componentResized then fits the
 * preview under the toolbar and tip label. Single shots go through snagit, while auto mode sets
 * the shared volatile flag autoSnagit and runs a CountDown thread that repeatedly waits and calls
 * snagit until the flag is cleared. Page JavaScript supplies the delay and photo name and receives
 * each server result through jsrun.
 */
package dalnerio.jmf;

import sollevex.RPC;
import jun.db.util.TimeMark;
import sollevex.RPCParameter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Manager;
import javax.media.Player;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.util.BufferToImage;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jmapps.util.JMFUtils;

import netscape.javascript.JSObject;

public class MainFrame extends JApplet implements  ComponentListener {

	public int workid, userid;
	public static String randomPrefix = "";
	public String HomeURL = "";
	public JPanel jp_toolbar;
	public JButton jb_one;
	public JButton jb_auto, jb_autoNow, jb_stopAuto;
	public Component camera = null;

	public JLabel jl_tip;
	public int photoWidth = 0;
	public int photoHeight = 0;
	/**
	 * Width-to-height ratio of the chosen capture format, e.g. 640x480 gives 1.333.
	 */
	public double bl = 0;

	public Timer timer = new Timer();

	@Override
	public void init() {
		HomeURL = getCodeBase().toString();
		// When the code base is a local file rather than a server URL, a fixed server base is
		// substituted so the RPC call in snagit still has somewhere to go.
		if (HomeURL.substring(0, 4).equalsIgnoreCase("file")) {
			HomeURL = "http://devhost.example:9080/dalnerio/";
		}
		System.out.println(HomeURL);
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
		}
	}

	
	Player player =null;
	/**
	 * Counts capture attempts since start; it is incremented before each grab and supplies the
	 * three-digit sequence in generated names.
	 */
	int photoCount ;
	String defaultTip = "";
	
	@Override
	public void start() {
		// Time-of-day prefix shared by every generated name in this session, e.g. starting at
		// 09:05:07 gives 090507.
		SimpleDateFormat SDF = new SimpleDateFormat("HHmmss");
		randomPrefix = SDF.format(new Date());

		String s;
		s = getParameter("workid");
		// Missing or empty ids fall back to -9999; a non-numeric value makes new Integer throw
		// NumberFormatException.
		if (s == null || s.equals(""))
			s = "-9999";
		workid = new Integer(s);
		s = getParameter("userid");
		if (s == null || s.equals(""))
			s = "-9999";
		userid = new Integer(s);
		s = getParameter("right");
		if (s == null || s.equals(""))
			s = "false";
		// Without right=true nothing below runs, so no toolbar, label or player exists; stop then
		// catches the resulting exception from the null player.
		if (!s.equals("true")) {
			return;
		}
		photoCount = 0;
		Container cc = this.getContentPane();
		// Null layout: every child position is set by hand in componentResized.
		cc.setLayout(null);

		jp_toolbar = new JPanel();
		jp_toolbar.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 0));
		jp_toolbar.setOpaque(true);
		jp_toolbar.setBackground(Color.white);
		cc.add(jp_toolbar);
		cc.setBackground(Color.white);

		jb_one = new JButton("拍照");
		jb_one.setFont(new Font("宋体", 0, 12));
		jp_toolbar.add(jb_one);

		jb_auto = new JButton("自动连拍");
		jb_auto.setFont(new Font("宋体", 0, 12));
		jp_toolbar.add(jb_auto);
		
		jb_autoNow = new JButton("立即拍照");
		jb_autoNow.setFont(new Font("宋体", 0, 12));
		jp_toolbar.add(jb_autoNow);

		jb_stopAuto = new JButton("取消");
		jb_stopAuto.setFont(new Font("宋体", 0, 12));
		jp_toolbar.add(jb_stopAuto);

		jl_tip = new JLabel();
		jl_tip.setFont(new Font("宋体", 0, 12));
		jl_tip.setOpaque(true);
		jl_tip.setBackground(Color.white);
		jl_tip.setHorizontalAlignment(JLabel.CENTER);
		cc.add(jl_tip);

		CaptureDeviceInfo di = null;
		String str1 = "vfw:Logitech USB Video Camera:0";
		String str2 = "vfw:Microsoft WDM Image Capture (Win32):0";
		di = CaptureDeviceManager.getDevice(str2);
		Format[] formats = di.getFormats();
		Format useingFormat = null;
		double maxRange = 0;
		// pick the video format with the largest resolution
		for (int i = 0; i < formats.length; i++) {
			if (!(formats[i] instanceof VideoFormat))
				continue;
			VideoFormat f = (VideoFormat) formats[i];
			Dimension d = f.getSize();
			// Strict greater-than keeps the first of equally sized formats; e.g. 320x240 (76800)
			// then 640x480 (307200) selects 640x480.
			if (d.width * d.height > maxRange) {
				useingFormat = f;
				maxRange = d.width * d.height;
				photoWidth = d.width;
				photoHeight = d.height;
			}
		}
		defaultTip = "照片尺寸：" + photoWidth + "×" + photoHeight + "(像素)";
		jl_tip.setText(defaultTip);

		bl = (double) photoWidth / photoHeight;

		DataSource dataSource = JMFUtils.createCaptureDataSource(null, null, str2, useingFormat);
		try {
			// createRealizedPlayer returns only once the player is realized, so the visual
			// component and the frame-grabbing control used by snagit can be requested; failures
			// are only printed.
			player = Manager.createRealizedPlayer(dataSource);
			player.start();
			if ((camera = player.getVisualComponent()) != null) {
				// Provisional placement; componentResized below replaces this location and size.
				camera.setLocation(30, 30);
				camera.setSize(300, 240);
				cc.add(camera);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		jb_one.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				snagit();
			}
		});

		jb_auto.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startAuto();
			}
		});
		
		// stopAuto clears the flag so the running CountDown exits at its next 100 ms check, then a
		// photo is taken at once and a fresh countdown is started.
		jb_autoNow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopAuto();
				snagit();
				startAuto();
			}
		});

		jb_stopAuto.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopAuto();
			}
		});

		// Lays out once for the current size; the listener then handles later resizes and
		// showings.
		this.componentResized(null);
		this.addComponentListener(this);

		this.enableAutoSnagit(true);
	}

	/**
	 * true shows the manual shot and start-auto buttons and restores the default tip; false shows
	 * the immediate-shot and cancel buttons used while a countdown runs.
	 */
	public void enableAutoSnagit(boolean e) {
		jb_one.setVisible(e);
		jb_auto.setVisible(e);
		jb_autoNow.setVisible(!e);
		jb_stopAuto.setVisible(!e);
		if (e) {
			jl_tip.setText(defaultTip);			
		}
	}

	public void stopAuto() {
		autoSnagit = false;
		Tools.Delay(500);
	}

	/**
	 * The flag must be set before delaySnagit starts the thread, because CountDown returns at its
	 * first check when it finds the flag false.
	 */
	public void startAuto() {
		autoSnagit = true;
		delaySnagit();
	}

	@Override
	public void stop() {
		System.out.println("停止摄像头");
		try {
			player.stop();
			player.close();
		} catch (Exception e) {
			System.out.println("停止摄像头时异常：" + e.getMessage());
		}
	}

	public void delaySnagit() {

		// The delay comes from page function getDelaySecond; null falls back to 8 seconds. A
		// failed page call yields the exception message, which does not parse, so the error tip
		// appears and auto mode is not entered.
		String s = jsrun("getDelaySecond");
		if (s == null) {
			s = "8";
		}
		int second=5;
		
		try {
			second = Integer.valueOf(s);
		} catch (Exception e) {
			Tools.ShowInfo(this, "间隔时间不正确");
			return;
		}

		enableAutoSnagit(false);

		
		 // Each call starts a new thread; jb_autoNow calls stopAuto first so the earlier countdown
		 // has been told to exit.
		 CD = new CountDown();
		 CD.second=second;
		 CD.start();
		

	}

	CountDown CD;

	// counts down the delay in 100 ms steps, then takes a photo; repeats until auto mode is cancelled
	class CountDown extends Thread {
		/**
		 * Set by delaySnagit before start; each outer pass waits this many seconds before one
		 * photo.
		 */
		int second = 0;

		@Override
		public void run() {
			while (true) {
				for (int i = 0; i < second; i++) {
					// Ten 100 ms sleeps per second let cancellation take effect within about 100
					// ms rather than a full second.
					for (int j = 0; j < 10; j++) {
						if (!autoSnagit) {
							enableAutoSnagit(true);
							return;
						}
						try {
							Thread.currentThread().sleep(100);
						} catch (Exception e) {
						}
					}
					// Updated after each full second; with second=3 the tip shows 3, 2, then 1
					// before the shot.
					jl_tip.setText("等待" + (second - i) + "秒后自动拍照(点击立即拍照可以不必等待)");
				}
				jl_tip.setText("正在拍照...");
				// snagit runs on this thread, so the next countdown begins only after the upload
				// has returned.
				snagit();
			}
		}
	};

	/**
	 * Written by button handlers on the Swing thread and read by CountDown; volatile so the thread
	 * sees those writes.
	 */
	public volatile boolean autoSnagit = false;

	public void snagit() {
		TimeMark tm = new TimeMark();
		
		// Both shot buttons stay disabled while capturing; the finally block re-enables them after
		// the save stage.
		jb_autoNow.setEnabled(false);
		jb_one.setEnabled(false);

		photoCount++;

		Buffer buf = null;
		BufferToImage btoi = null;
		Image img = null;
		
		FrameGrabbingControl fgc=(FrameGrabbingControl) player.getControl("javax.media.control.FrameGrabbingControl");

		buf = fgc.grabFrame();

		tm.stamp("grabFrame");
		btoi = new BufferToImage((VideoFormat) buf.getFormat());
		img = btoi.createImage(buf);

		// The canvas is always 1280x1024 whatever the capture size; the frame is drawn unscaled at
		// its top-left corner.
		BufferedImage bi = (BufferedImage) this.getContentPane().createImage(
				1280, 1024);
		Graphics2D g2 = bi.createGraphics();
		
		g2.drawImage(img, null, null);
		tm.stamp("drawImage");

		jl_tip.setText("已拍照，正在保存...");
		Tools.Delay(100);

		try {

			byte[] bs = null;

			// The JPEG is encoded entirely in memory; closing the buffered stream flushes it
			// before the bytes are taken.
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(bo);
			ImageIO.write(bi, "jpg", bos);
			bos.flush();
			bos.close();
			bs = bo.toByteArray();
			
		tm.stamp("get bytes");
			
			String name = getPhotoName(jsrun("getPhotoName"));
			System.out.println("保存照片：" + name);
			RPCParameter p = new RPCParameter();
			p.put("workid", this.workid);
			p.put("userid", this.userid);
			p.put("filename", name);
			p.put("bytes", bs);
			// The server's saveCamera method receives both ids, the file name and the JPEG bytes;
			// on success its data value is handed to page function appendPhotoList on the Swing
			// event thread.
			p = RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig", "saveCamera", p);
tm.stamp("rpc save ");
			
			if (p.Success) {
				final String data=p.get("data", "");
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						jsrun("appendPhotoList", new Object[] { data });	
					}
				}); 
				
				
			} else
				System.out.println(p.ErrorText);

			jl_tip.setText(defaultTip);
tm.stamp("all over");
		} catch (Exception ee) {
			// Any failure during encoding or upload replaces the tip with its message.
			jl_tip.setText(ee.getMessage());
			return;
		}

		finally {
			g2.dispose();
			jb_autoNow.setEnabled(true);
			jb_one.setEnabled(true);
		}

	}

	/**
	 * Null from the page or the literal 随机命名 yields a generated name, e.g. prefix 090507 and
	 * photoCount 7 give 照片090507-007.jpg; counts above 999 keep the last three digits, e.g. 1234
	 * gives 234. Any other name just gets .jpg appended.
	 */
	public String getPhotoName(String name) {
		if (name == null)
			name = "随机命名";
		
		String t = "00" + photoCount;
		t=t.substring(t.length()-3);		
		
		if (name.equals("随机命名"))
			return "照片" + randomPrefix + "-"+t+".jpg";
		else
			return name+".jpg";
	}

	/**
	 * Converts the page function's result to a string; a null result stays null.
	 */
	public String jsrun(String func) {

		Object o = jsrun(func, new Object[] {});
		if (o == null)
			return null;
		return o.toString();
	}

	/**
	 * Calls a global function of the page window through JSObject; on any exception the message is
	 * printed and returned as the result.
	 */
	public Object jsrun(String func, Object[] p) {
		try {
			JSObject win = JSObject.getWindow(this);
			Object ret = win.call(func, p);
			return ret;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return e.getMessage();
		}
	}

	/**
	 * Returns a new image, of the input's type, holding the input rotated about the output's
	 * centre over a bgcolor fill. Right angles keep or swap the dimensions; other angles use
	 * (iw+ih) times |cos| and |sin|, e.g. 100x50 at 45 degrees gives 106x106 with the source
	 * offset by x=3, y=28.
	 */
	public static BufferedImage rotateImg(BufferedImage image, int degree,
			Color bgcolor) {

		int iw = image.getWidth();
		int ih = image.getHeight();
		int w = 0;
		int h = 0;
		int x = 0;
		int y = 0;

		degree = degree % 360;
		if (degree < 0)
			degree = 360 + degree;// 将角度转换到0-360度之间
		double ang = degree * 0.0174532925;// 将角度转为弧度

		/**
		 * 确定旋转后的图像的高度和宽度
		 */

		if (degree == 180 || degree == 0 || degree == 360) {
			w = iw;
			h = ih;
		} else if (degree == 90 || degree == 270) {
			w = ih;
			h = iw;
		} else {
			int d = iw + ih;
			w = (int) (d * Math.abs(Math.cos(ang)));
			h = (int) (d * Math.abs(Math.sin(ang)));
		}

		x = w / 2 - iw / 2;
		y = h / 2 - ih / 2;

		BufferedImage rotatedImage = new BufferedImage(w, h, image.getType());
		Graphics gs = rotatedImage.getGraphics();
		gs.setColor(bgcolor);
		gs.fillRect(0, 0, w, h);// 以给定颜色绘制旋转后图片的背景
		AffineTransform at = new AffineTransform();
		at.rotate(ang, w / 2, h / 2);// 旋转图象
		at.translate(x, y);
		AffineTransformOp op = new AffineTransformOp(at,
				AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		op.filter(image, rotatedImage);
		image = rotatedImage;
		gs.dispose();

		return image;

	}

	/**
	 * Hosts the applet in an 800x600 frame, calling init and start directly as a browser would.
	 */
	public static void main(String[] args) {
		MainFrame cf = new MainFrame();
		cf.init();
		cf.start();
		JFrame f = new JFrame();
		f.setBounds(0, 0, 800, 600);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().add(cf);
		f.doLayout();
		f.setVisible(true);
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * Toolbar takes the top 24 px and the tip the next 20; the preview starts 3 px lower at full
	 * width and capture aspect, shrinks to fit the remaining height less 5 px, and is centred.
	 * E.g. 800x600 content with 640x480 capture: top 47, height capped at 548, width 730, x=35.
	 */
	public void componentResized(ComponentEvent e) {
		Rectangle rc = this.getContentPane().getBounds();
		jp_toolbar.setBounds(0, 0, rc.width, 24);
		jl_tip.setBounds(0, 24, rc.width, 20);

		jp_toolbar.doLayout();

		if (camera != null) {
			int top = jl_tip.getBounds().y + jl_tip.getBounds().height + 3;
			camera.setLocation(0, top);
			double w = rc.width;
			double h = rc.width * 1.0 / photoWidth * photoHeight;
			int h1 = rc.height - top - 5;
			if (h > h1) {
				h = h1;
				w = (h / photoHeight) * photoWidth;
			}
			camera.setSize((int) w, (int) h);
			camera.setLocation((rc.width - (int) w) / 2, top);
		}
	}

	public void componentShown(ComponentEvent e) {
		this.componentResized(e);
	}
}
