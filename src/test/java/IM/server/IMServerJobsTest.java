/*
 * Drives the started program's IM server over raw sockets, along with its HTTP servlets and RPC
 * calls. It checks login, presence, chat, broadcast, actions and push, duplicate logins, file
 * offers, block transfer, offline files and framing. The nested Client writes each Message as a
 * four-byte length followed by the bytes from WiseIMProtocolCodecFactory, and reads frames the
 * same way. A 5-second socket timeout serves as every wait's limit. Each test uses its own user
 * ids, so logins and logouts in one test reach no client of another.
 */
package IM.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.SocketException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import IM.client.Message;
import IM.coder.WiseIMProtocolCodecFactory;
import dalnerio.AppServer;
import dalnerio.mail.jstl.MyDir;
import sollevex.RPCParameter;

/**
 * The IM server of the started program, spoken to on its socket in its wire format (as the chat
 * client does), with the login, file and push jobs that go with it over HTTP.
 */
public class IMServerJobsTest {

	/**
	 * Set once by start(). Servlet URLs are built by appending "servlet/..." directly to it.
	 */
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		base = AppServer.start();
	}

	/** A chat client on the IM socket. */
	static class Client implements AutoCloseable {
		final Socket s;
		final DataInputStream in;
		final DataOutputStream out;
		final int id;

		Client(int id) throws Exception {
			this.id = id;
			s = new Socket("localhost", AppServer.imPort);
			// This read timeout makes next() and read() throw SocketTimeoutException instead of
			// hanging when an expected message never comes.
			s.setSoTimeout(5000);
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
		}

		/** Logs in with CMD_TellServerMyID (10). */
		Client login() throws Exception {
			send(10, null, "<userid>" + id + "</userid><homeurl>" + base + "</homeurl>");
			return this;
		}

		/**
		 * tag holds name/value pairs in turn, such as "filename", "a.txt". An odd count would
		 * throw on the last name. A null to sends no receiver list.
		 */
		void send(int type, Integer[] to, String body, String... tag) throws Exception {
			HashMap t = new HashMap();
			for (int i = 0; i < tag.length; i += 2)
				t.put(tag[i], tag[i + 1]);
			byte[] b = WiseIMProtocolCodecFactory.toBytes(new Message(type, id,
					to == null ? null : new ArrayList(Arrays.asList(to)), body, t));
			// Big-endian int length, then the encoded bytes; read() expects the server's frames in
			// the same shape.
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}

		/** The next message of that type (others are skipped); fails after 5 s. */
		Message next(int type) throws Exception {
			// Other types are skipped, so stray presence or notice messages do not upset the order
			// a test expects. The socket timeout ends the loop.
			while (true) {
				Message m = read();
				if (m.msgType == type)
					return m;
			}
		}

		/**
		 * readFully blocks until all n bytes are in, so a frame split over several packets is read
		 * whole.
		 */
		Message read() throws Exception {
			int n = in.readInt();
			byte[] b = new byte[n];
			in.readFully(b);
			return WiseIMProtocolCodecFactory.fromBytes(b);
		}

		/** The next message within ms, or null. */
		Message poll(int ms) throws Exception {
			// finally puts the 5000 ms limit back for later next() calls. A null result is how
			// tests prove that something did not arrive.
			s.setSoTimeout(ms);
			try {
				return read();
			} catch (SocketTimeoutException e) {
				return null;
			} finally {
				s.setSoTimeout(5000);
			}
		}

		/**
		 * Returns true only on EOF or a socket error. A 5 s timeout with the socket still open
		 * throws SocketTimeoutException, which is not a SocketException, so it fails the test.
		 */
		boolean closedByServer() throws Exception {
			try {
				s.setSoTimeout(5000);
				while (true)
					read();
			} catch (EOFException | SocketException e) {
				return true;
			}
		}

		/** Closes and waits until the server has logged the client out: its logout reaches no client of a later test. */
		public void close() throws Exception {
			AppServer.closeIM(s);
		}
	}

	/**
	 * The answer carries Success and ErrorText, plus the userid and unreadmsgcount the tests read.
	 */
	private static RPCParameter login(String name, String pwd) throws Exception {
		RPCParameter p = new RPCParameter();
		p.put("name", name);
		p.put("pwd", pwd);
		return AppServer.rpc("IM.server.WiseIMLogin", "Login", p);
	}

	@Test
	public void loginStateChatBroadcastActionAndOfflineMessages() throws Exception {
		RPCParameter ok = login("admin", "admin");
		assertTrue(ok.Success);
		assertEquals(0, ok.get("userid", -1));
		RPCParameter bad = login("admin", "wrong");
		assertFalse(bad.Success);
		assertEquals("用户名或密码不合法。", bad.ErrorText);

		// admin and sa are users 0 and 1. Each logs in and waits for type 280 before the next
		// step.
		try (Client admin = new Client(0); Client sa = new Client(1)) {
			assertEquals(280, admin.login().next(280).msgType);
			sa.login().next(280);
			// state and friends' state
			sa.send(20, null, "2");
			// sa's state 2 reaches admin as type 30, with the user id as tag name and the state as
			// content.
			assertEquals("<1>2</1>", admin.next(30).msgBody);
			admin.send(80, null, "");
			Message friends = admin.next(80);
			assertTrue(friends.msgBody, friends.msgBody.contains("<0>1</0>") && friends.msgBody.contains("<1>1</1>"));
			admin.send(320, null, "");
			admin.send(220, new Integer[] { 1 }, "");
			assertEquals(Arrays.asList(0), sa.next(220).msgReceiver);
			// a message to one user, a broadcast, an action (also queued for the push client)
			admin.send(60, new Integer[] { 1 }, "你好", "sender-name", "超级用户");
			// A 60 sent to user 1 arrives as 110. Its msgReceiver names the sender 0, and the
			// sender-name tag is passed through.
			Message m = sa.next(110);
			assertEquals("你好", m.msgBody);
			assertEquals(Arrays.asList(0), m.msgReceiver);
			assertEquals("超级用户", m.msgTag.get("sender-name"));
			sa.send(70, null, "大家好");
			assertEquals(1, admin.next(110).msgSender);
			// The broadcast 70 is not echoed back to sa, so nothing comes within 300 ms.
			assertNull(sa.poll(300));

			AppServer.Client web = new AppServer.Client();
			web.login("admin", "admin");
			// Runs on another thread so the test can go on while the push call waits. push.get()
			// below collects its answer.
			CompletableFuture<String> push = CompletableFuture.supplyAsync(() -> {
				try {
					return web.zrpc("IM.server.PushServer", "getMessage", "{type:''}");
				} catch (Exception e) {
					return e.toString();
				}
			});
			// Polls every 50 ms, up to 600 times (30 s), until user 0 shows online in PushServer.
			// This ensures the action is not sent before the push client is waiting.
			for (int i = 0; i < 600 && !PushServer.isOnline(0); i++)
				Thread.sleep(50);
			assertTrue(PushServer.isOnline(0));
			// One action 230 to user 0 reaches both admin's socket, as 240, and the push answer.
			sa.send(230, new Integer[] { 0 }, "<action>RefreshMail</action>");
			assertEquals("<action>RefreshMail</action>", admin.next(240).msgBody);
			assertTrue(push.get().contains("RefreshMail"));

			// admin logs out: the others see it, and what is sent to admin waits in oa_message
			int unread = login("admin", "admin").get("unreadmsgcount", -1);
			admin.send(400, null, "");
			assertEquals("<0>0</0>", sa.next(30).msgBody);
			sa.send(60, new Integer[] { 0 }, "留言");
			Message away = sa.next(100);
			assertEquals(0, away.msgSender);
			assertTrue(away.msgBody, away.msgBody.startsWith("不在线"));
			// Called before the second count, so the count includes the message just left for
			// admin.
			ServerAction.persistance();
			assertEquals(unread + 1, login("admin", "admin").get("unreadmsgcount", -1));
			// An unknown type 999 must not drop the connection. The following 80 is still
			// answered, now listing only sa.
			sa.send(999, null, "");
			sa.send(80, null, "");
			assertEquals("<1>1</1>", sa.next(80).msgBody);
		}
	}

	@Test
	public void secondLoginAsksTheFirstWhichRejectsOrGivesWay() throws Exception {
		// pc1, pc2 and pc3 all log in as 1001, and friend as 1002.
		try (Client pc1 = new Client(1001); Client pc2 = new Client(1001); Client pc3 = new Client(1001);
				Client friend = new Client(1002)) {
			friend.login().next(280);
			pc1.login().next(280);
			pc2.login();
			// pc2's login makes the server send pc1 a 260 tagged with pc2's address. pc1's 290
			// answer makes pc2 receive 300.
			Message ask = pc1.next(260);
			assertEquals("127.0.0.1", ask.msgTag.get("hostaddress"));
			pc1.send(290, null, "");
			assertEquals(300, pc2.next(300).msgType);
			pc3.login();
			pc1.next(260);
			// For pc3, pc1 answers 270. pc3 then gets 280, the server closes pc1, and messages to
			// 1001 go to pc3.
			pc1.send(270, null, "");
			pc3.next(280);
			assertTrue(pc1.closedByServer());
			friend.send(60, new Integer[] { 1001 }, "到pc3");
			assertEquals("到pc3", pc3.next(110).msgBody);
			// CMD_TellServerMyIDAgain: pc2 takes the login over without asking
			pc2.send(390, null, "<userid>1001</userid>");
			pc2.next(280);
			friend.send(60, new Integer[] { 1001 }, "到pc2");
			assertEquals("到pc2", pc2.next(110).msgBody);
			// After pc2 takes over with 390, pc3 no longer receives messages for 1001.
			assertNull(pc3.poll(300));
		}
	}

	@Test
	public void fileRequestAcceptRejectCancelHaltAndBlocks() throws Exception {
		try (Client from = new Client(2001).login(); Client to = new Client(2002).login()) {
			from.next(280);
			to.next(280);
			String body = "<guid>F1</guid><filename>a.txt</filename><filesize>11</filesize>";
			from.send(140, new Integer[] { 2002 }, body, "filename", "a.txt");
			// The offer 140 is relayed with its body unchanged. The accept 160 comes back to the
			// sender with 2002 in msgReceiver.
			assertEquals(body, to.next(140).msgBody);
			to.send(160, new Integer[] { 2001 }, body, "filename", "a.txt");
			assertEquals(Arrays.asList(2002), from.next(160).msgReceiver);
			// the blocks go through FileTransfer and come out of FileSniffer in order
			assertEquals("wait", sniff("F1"));
			block("F1", 0, "hello ");
			block("F1", 0, "world");
			block("F1", 1, "");
			assertEquals("datahello ", sniff("F1"));
			assertEquals("dataworld", sniff("F1"));
			assertEquals("over", sniff("F1"));
			assertEquals("wait", sniff("F1"));

			// Reject 170, cancel 150 and halt 190 each reach the other side, followed by a 110
			// notice naming the file.
			to.send(170, new Integer[] { 2001 }, "F2", "filename", "b.txt");
			from.next(170);
			assertEquals("文件：b.txt传送被拒绝了", from.next(110).msgBody);
			from.send(150, new Integer[] { 2002 }, "F3", "filename", "c.txt");
			to.next(150);
			assertEquals("文件：c.txt传送被取消了", to.next(110).msgBody);
			block("F4", 0, "xyz");
			from.send(190, new Integer[] { 2002 }, "F4", "filename", "d.txt");
			to.next(190);
			assertTrue(to.next(110).msgBody.contains("传送被终止了"));
			// The F4 block sent before the halt is not served afterwards.
			assertEquals("wait", sniff("F4"));
			to.send(160, new Integer[] { 2009 }, "F5", "filename", "e.txt");
			// Accepting toward 2009, who is not connected, brings a 100 notice back instead.
			assertEquals("不在线了，您无法得到他/她的响应。", to.next(100).msgBody);
		}
	}

	@Test
	public void filesForOfflineUsersAutoSendAndUploadLandInTheirFolders() throws Exception {
		// Old folders go first, so waitForFile sees only this run's files and 3002 starts without
		// an aa.zip.
		deleteUserFolders(3001, 3002, 3009);
		try (Client from = new Client(3001).login(); Client to = new Client(3002).login()) {
			from.next(280);
			to.next(280);
			from.send(140, new Integer[] { 3009 }, "<guid>O1</guid><filename>off.txt</filename><filesize>8</filesize>",
					"filename", "off.txt");
			// An offer to 3009, who is not connected, answers 250 and a 100 notice. The blocks
			// sent after it still end up as off.txt in 3009's folder.
			assertEquals(250, from.next(250).msgType);
			assertTrue(from.next(100).msgBody.startsWith("不在线，无法接收文件"));
			block("O1", 0, "offline!");
			block("O1", 1, "");

			String auto = "<guid>O2</guid><filename>auto.txt</filename><filesize>4</filesize>";
			// 330 sends without asking: the sender gets 370, and the receiver gets 380 with the
			// same body plus a 110 notice.
			from.send(330, new Integer[] { 3002 }, auto, "filename", "auto.txt");
			assertEquals(auto, from.next(370).msgBody);
			assertEquals(auto, to.next(380).msgBody);
			assertTrue(to.next(110).msgBody.contains("auto.txt"));
			block("O2", 0, "auto");
			block("O2", 1, "");
			// a name that leaves the receiver's folder starts nothing
			from.send(330, new Integer[] { 3002 }, "<guid>O3</guid><filename>../../x.txt</filename>", "filename", "x");
			from.next(370);
			assertNull(to.poll(500));

			// Two 120 messages carry Base64 parts, which end up joined as aa.zip in the sender's
			// own folder.
			from.send(120, null, java.util.Base64.getEncoder().encodeToString("part1-".getBytes()));
			from.send(120, null, java.util.Base64.getEncoder().encodeToString("part2".getBytes()));

			// Files are written in the background, so each is polled for about 10 s at most.
			assertEquals("offline!", waitForFile(3009, "off.txt", "offline!"));
			assertEquals("auto", waitForFile(3002, "auto.txt", "auto"));
			assertEquals("part1-part2", waitForFile(3001, "aa.zip", "part1-part2"));
		}
		// FileConfirm: a name already there gets a free one, a file too big is refused
		RPCParameter q = new RPCParameter();
		q.put("userid", 3002);
		q.put("topath", "我接收到的文件");
		q.put("filename", "aa.zip");
		q.put("filesize", 10);
		// 3002 has no aa.zip, so the name is kept. 3001 has one, so FileQuery reports exist and
		// offers (1)aa.zip. A size of 1 << 30 bytes is refused with a size message.
		RPCParameter r = AppServer.rpc("IM.server.FileConfirm", "FileQuery", q);
		assertTrue(r.ErrorText, r.Success);
		assertEquals("aa.zip", r.get("newfilename"));
		q.put("userid", 3001);
		r = AppServer.rpc("IM.server.FileConfirm", "FileQuery", q);
		assertEquals(Boolean.TRUE, r.get("exist"));
		assertEquals("(1)aa.zip", r.get("newfilename"));
		q.put("filesize", 1 << 30);
		r = AppServer.rpc("IM.server.FileConfirm", "FileQuery", q);
		assertFalse(r.Success);
		assertTrue(r.ErrorText, r.ErrorText.startsWith("只允许上传小于"));
	}

	@Test
	public void framesSplitOrJoinedAreReadAndABadLengthClosesTheConnection() throws Exception {
		// a is not logged in through the helper; its login frame is written by hand, joined to a
		// chat frame.
		try (Client a = new Client(4001); Client b = new Client(4002).login()) {
			b.next(280);
			ByteArrayOutputStream two = new ByteArrayOutputStream();
			for (Message m : new Message[] { new Message(10, 4001, null, "<userid>4001</userid>"),
					new Message(60, 4001, new ArrayList(Arrays.asList(4002)), "两帧一起") }) {
				byte[] f = WiseIMProtocolCodecFactory.toBytes(m);
				new DataOutputStream(two).writeInt(f.length);
				two.write(f);
			}
			byte[] all = two.toByteArray();
			// All but the last 3 bytes go out first, leaving the second frame incomplete, so b
			// gets nothing in 300 ms. The remaining 3 bytes complete it. Writing both frames in
			// one stream shows that joined frames are split correctly.
			a.out.write(all, 0, all.length - 3);
			a.out.flush();
			assertNull(b.poll(300));
			a.out.write(all, all.length - 3, 3);
			a.out.flush();
			a.next(280);
			assertEquals("两帧一起", b.next(110).msgBody);
			// A length of -1 makes the server close a's connection, and b sees 4001's state go to
			// 0.
			a.out.writeInt(-1);
			a.out.flush();
			assertTrue(a.closedByServer());
			assertEquals("<4001>0</4001>", b.next(30).msgBody);
		}
	}

	/**
	 * FileSniffer answers gzip'd UTF-8 text: wait, over, or data followed by the block's content.
	 */
	private static String sniff(String guid) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "servlet/IM.server.FileSniffer?guid=" + guid)
				.openConnection();
		try (GZIPInputStream in = new GZIPInputStream(c.getInputStream())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** One block to FileTransfer: a 4096-byte header, then the data. */
	private static void block(String guid, int over, String data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "servlet/IM.server.FileTransfer").openConnection();
		c.setDoOutput(true);
		try (GZIPOutputStream out = new GZIPOutputStream(c.getOutputStream())) {
			// The guid and over tags are zero-padded to exactly 4096 bytes, and the data follows
			// in the same gzip stream. over=1 marks the last block.
			byte[] h = Arrays.copyOf(("<guid>" + guid + "</guid><over>" + over + "</over>").getBytes(), 4096);
			out.write(h);
			out.write(data.getBytes(StandardCharsets.UTF_8));
		}
		// The answer is a gzip'd object stream holding one RPCParameter, which must report
		// Success.
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(c.getInputStream()))) {
			assertTrue(((RPCParameter) in.readObject()).Success);
		}
	}

	/** The content of the file of that name under the user's received files once it is expected, else the last seen. */
	private static String waitForFile(int userid, String name, String expected) throws Exception {
		// The whole tree below the received-files folder is searched, so a file in a subfolder is
		// found too; the first match by name wins.
		Path dir = new File(MyDir.GetUserRootPath(userid), "我接收到的文件").toPath();
		String t = null;
		// Up to 100 rounds of 100 ms. It stops as soon as the content equals expected; otherwise
		// it returns the last content read, or null.
		for (int i = 0; i < 100 && !expected.equals(t); i++) {
			Thread.sleep(100);
			if (Files.isDirectory(dir))
				try (Stream<Path> s = Files.walk(dir)) {
					Path p = s.filter(f -> f.getFileName().toString().equals(name)).findFirst().orElse(null);
					if (p != null)
						t = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				}
		}
		return t;
	}

	private static void deleteUserFolders(int... ids) throws Exception {
		for (int id : ids) {
			Path dir = new File(MyDir.GetUserRootPath(id)).toPath();
			if (Files.exists(dir))
				try (Stream<Path> s = Files.walk(dir)) {
					// Deepest paths come first, so each folder is already empty when File.delete
					// reaches it. Failed deletes are ignored.
					s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).map(Path::toFile).forEach(File::delete);
				}
		}
	}
}
