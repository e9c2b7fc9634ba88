/*
 * Stand-in for JMF's Video-for-Windows capture source (com.sun.media.protocol.vfw.DataSource of the
 * Windows performance pack, reached through the locator vfw://n of a capture device). No camera is
 * here: this plain device pushes 15 frames a second of a test picture (a moving bar, the frame
 * number and the time) in 32-bit RGB at 640x480 or 320x240, as a camera's frames reach the player.
 * VFWAuto enters it in JMF's registry.
 */
package com.sun.media.protocol.vfw;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource implements CaptureDevice {

	public static final Format[] FORMATS = { rgb(640, 480), rgb(320, 240) };

	private static RGBFormat rgb(int w, int h) {
		return new RGBFormat(new Dimension(w, h), w * h, Format.intArray, 15f, 32, 0xFF0000, 0xFF00, 0xFF);
	}

	private Format format = FORMATS[0];
	private boolean enabled = true;
	private final Stream stream = new Stream();
	private final FormatControl formatControl = new FormatControl() {
		public Format getFormat() {
			return format;
		}

		public Format setFormat(Format f) {
			for (int i = 0; i < FORMATS.length; i++)
				if (FORMATS[i].matches(f))
					return format = FORMATS[i];
			return null;
		}

		public Format[] getSupportedFormats() {
			return FORMATS;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean e) {
			enabled = e;
		}

		public Component getControlComponent() {
			return null;
		}
	};

	public CaptureDeviceInfo getCaptureDeviceInfo() {
		CaptureDeviceInfo info = CaptureDeviceManager.getDevice("vfw:Microsoft WDM Image Capture (Win32):0");
		return info != null ? info : new CaptureDeviceInfo("vfw:stand-in:0", getLocator(), FORMATS);
	}

	public FormatControl[] getFormatControls() {
		return new FormatControl[] { formatControl };
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	public void connect() throws IOException {
	}

	public void disconnect() {
		stream.running = false;
	}

	public void start() throws IOException {
		stream.start();
	}

	public void stop() throws IOException {
		stream.running = false;
	}

	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] { stream };
	}

	public Object[] getControls() {
		return getFormatControls();
	}

	public Object getControl(String type) {
		return type.equals(FormatControl.class.getName()) ? formatControl : null;
	}

	public Time getDuration() {
		return DURATION_UNKNOWN;
	}

	/** The frames: a thread hands each one to the player every 1/15 second while started. */
	class Stream implements PushBufferStream, Runnable {
		volatile boolean running;
		BufferTransferHandler handler;
		long frame;

		synchronized void start() {
			if (running)
				return;
			running = true;
			Thread t = new Thread(this, "stand-in capture");
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			while (running) {
				BufferTransferHandler h = handler;
				if (h != null)
					h.transferData(this);
				try {
					Thread.sleep(1000 / 15);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		public Format getFormat() {
			return format;
		}

		public void read(Buffer buffer) throws IOException {
			Dimension d = ((RGBFormat) format).getSize();
			BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setPaint(new GradientPaint(0, 0, new Color(40, 70, 120), d.width, d.height, new Color(150, 190, 220)));
			g.fillRect(0, 0, d.width, d.height);
			g.setColor(new Color(240, 200, 60));
			g.fillRect((int) (frame * 4 % d.width), 0, d.width / 16, d.height);
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, d.height / 16));
			g.drawString("stand-in camera  #" + frame, d.width / 16, d.height / 2);
			g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), d.width / 16, d.height / 2 + d.height / 10);
			g.dispose();
			int[] pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
			buffer.setData(pixels);
			buffer.setOffset(0);
			buffer.setLength(pixels.length);
			buffer.setFormat(format);
			buffer.setSequenceNumber(frame++);
			buffer.setTimeStamp(Buffer.TIME_UNKNOWN);
			buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_NO_SYNC | Buffer.FLAG_LIVE_DATA);
		}

		public boolean willReadBlock() {
			return false;
		}

		public void setTransferHandler(BufferTransferHandler h) {
			handler = h;
		}

		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return false;
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String type) {
			return null;
		}
	}
}
