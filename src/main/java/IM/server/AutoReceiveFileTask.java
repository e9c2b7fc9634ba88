/*
 * Thread that rebuilds a received file by appending block files, which are queued under a guid in
 * FileBlockManage.FileBufferMap, to the target path. Each block file is deleted once it has been
 * copied. The run method reads the shared queue directly. A block whose "over" value is 1 ends the
 * transfer: its content is not written and the guid's queue entry is removed. The run2 method
 * instead pulls blocks over HTTP from the FileSniffer servlet, and it is the only method that
 * checks the Halt flag.
 */
package IM.server;

import IM.util.Tools;
import IM.util.ZDataParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;

import dalnerio.util.FF;

public class AutoReceiveFileTask extends Thread {
	String FullName;
	String FileName;
	int SendToWhom;
	String guid;
	private boolean Halted = false;
	long fileSize;
	long existSize = 0;
	String HomeURL;

	public AutoReceiveFileTask(String guid_, String file, int size,
			String homeURL) {
		guid = guid_;
		FullName = file;
		fileSize = size;
		HomeURL = homeURL;
	}

	/**
	 * Consumer loop. It waits up to 60 one-second sleeps for the queue to appear, then polls the
	 * queue, allowing up to 100 consecutive empty polls between blocks.
	 */
	public void run() {

		int once = 1024 * 64;
		byte[] buffer = new byte[once];
		BufferedOutputStream bos = null;
		boolean over = false;

		try {
			// Append mode keeps any existing content at FullName, and the blocks are added after
			// it.
			bos = new BufferedOutputStream(new FileOutputStream(new File(
					FullName), true));
			int tryCount = 0;
			int sleepCount = 0;
			while (over == false) {

				if (!FileBlockManage.FileBufferMap.containsKey(guid)) {
					Thread.sleep(1000);
					sleepCount++;
					if (sleepCount == 60)
						break;
					continue;
				}
				ConcurrentLinkedQueue qf = ((FileBlockQueue) FileBlockManage.FileBufferMap
						.get(guid)).queue;

				FileBlock fb = (FileBlock) qf.poll();
				if (fb == null) {
					Thread.sleep(1000);
					tryCount++;
					if (tryCount > 100)// timeout
						break;
					continue;
				}
				// The empty-poll limit counts only consecutive misses, so it resets after every
				// block.
				tryCount = 0;
				File theFile = new File(fb.blockFileName);
				// A missing block file aborts the transfer; the catch then closes the output.
				if (!theFile.exists())
					throw new Exception("\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6\u5757\uff1a" + fb.blockFileName);
				FileInputStream fis = new FileInputStream(theFile);
				BufferedInputStream bis = new BufferedInputStream(fis);

				// "over" defaults to 1 when absent, so a block without that key is treated as the
				// end marker.
				if (fb.zdp.get("over", 1) != 1) {

					int actually = 0;
					int hadRead = 0;

					while ((actually = bis.read(buffer)) > 0) {
						bos.write(buffer, 0, actually);

					}
				}

				bis.close();
				FF.DeleteFile(fb.blockFileName);

				if (fb.zdp.get("over", 1) == 1) {
					FileBlockManage.FileBufferMap.remove(guid);
					over = true;
					bos.flush();
					bos.close();
				}

			}

		} catch (Exception e) {

			try {
				bos.flush();
				bos.close();
			} catch (Exception x) {
			}
		} finally {
			// bos is null if the output file could not be opened; the resulting exception is
			// swallowed here.
			try {
				bos.flush();
				bos.close();
			} catch (Exception x) {
			}

		}

	}

	/**
	 * Each loop opens a new request to FileSniffer. The first 4 bytes of the gzip reply decide
	 * what happens: "over" or "erro" stop the loop, "wait" sleeps one second and retries, and
	 * anything else means the remaining bytes are block data to append.
	 */
	public void run2() {

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		int once = 1024 * 32;// 32k
		byte[] buffer = new byte[once];
		byte[] sign = new byte[4];

		String servletURL;
		try {

			ZDataParser zdp = new ZDataParser();

			Date startTime = new Date();
			long timeCost = 0;
			long hadWrite = 0;

			while (!isHalted()) {

				servletURL = HomeURL
						+ "servlet/IM.server.FileSniffer?guid=" + guid;
				URL url = new URL(servletURL);
				URLConnection urlcon = url.openConnection();
				urlcon.setRequestProperty("Content-Type",
						"application/octet-stream");
				urlcon.setUseCaches(false);

				bis = new BufferedInputStream(new GZIPInputStream(urlcon.getInputStream()));

				bis.read(sign);
				if (new String(sign).equals("over")) {
					bis.close();
					break;
				}

				if (new String(sign).equals("wait")) {
					Thread.sleep(1000);
					bis.close();
					continue;
				}

				if (new String(sign).equals("erro")) {

					bis.close();
					break;
				}

				File theFile = new File(FullName);
				bos = new BufferedOutputStream(new FileOutputStream(
						theFile, true));

				int actually = 0;
				// Elapsed seconds are raised to at least 1 so the speed division cannot divide by
				// zero; for example, 2 MB written in 2 s gives 1 MB/s.
				timeCost = (new Date().getTime() - startTime.getTime()) / 1000;
				if (timeCost <= 0)
					timeCost = 1;

				String speed = Tools.FileSize(hadWrite / (timeCost)) + "/s";

				// The halt flag is checked before each buffer read, so Halt takes effect within
				// one 32 KB buffer.
				while ((!isHalted())
						&& (actually = bis.read(buffer)) > 0) {

					hadWrite += actually;

					bos.write(buffer, 0, actually);
					// Sleeping 10 ms per 32 KB buffer caps throughput near 3.2 MB/s.
					Thread.sleep(10);

					// Percentage done includes bytes that existed before the transfer; for
					// example, 512 of 1024 gives 50. A fileSize of 0 throws an
					// ArithmeticException, which the catch handles.
					int i = (int) ((hadWrite + existSize) * 100 / fileSize);

				}
				bis.close();
				bos.flush();
				bos.close();

			}

		} catch (Exception e) {
			FF.log("\u6587\u4ef6\u63a5\u6536\u9519\u8bef\uff1a" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (bis != null)
				try {
					bis.close();
				} catch (Exception xx) {
				}
			if (bos != null)
				try {
					bos.close();
				} catch (Exception zz) {
				}
		}
	}

	/**
	 * Synchronized so that a Halt call from another thread is seen by the run2 loop.
	 */
	synchronized public boolean isHalted() {
		return Halted;
	}

	synchronized public void Halt() {
		Halted = true;
	}

}
