package IM.coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.protocol.ProtocolCodecFactory;
import org.apache.mina.protocol.ProtocolDecoder;
import org.apache.mina.protocol.ProtocolDecoderOutput;
import org.apache.mina.protocol.ProtocolEncoder;
import org.apache.mina.protocol.ProtocolEncoderOutput;
import org.apache.mina.protocol.ProtocolSession;
import org.apache.mina.protocol.ProtocolViolationException;
import org.apache.mina.protocol.codec.CumulativeProtocolDecoder;

import IM.client.Message;

/**
 * The IM wire format: each Message is one frame, all integers 4 bytes big-endian.
 *
 *   int length                 bytes that follow in this frame
 *   int msgType
 *   int msgSender
 *   int n, then n x int        msgReceiver (user ids; no receivers: n = 0)
 *   string msgBody
 *   int m, then m x (string key, string value)   msgTag
 *
 * where a string is an int byte count followed by that many bytes of UTF-8. The server only reads
 * and writes these five fields, and reads the tag values as text.
 */
public class WiseIMProtocolCodecFactory implements ProtocolCodecFactory {

	/** A frame longer than this is refused (file blocks travel Base64 in the body). */
	private static final int MAX_FRAME = 64 * 1024 * 1024;

	public ProtocolEncoder newEncoder() {
		return new ProtocolEncoder() {
			public void encode(ProtocolSession session, Object message, ProtocolEncoderOutput out)
					throws ProtocolViolationException {
				byte[] b;
				try {
					b = toBytes((Message) message);
				} catch (Exception e) {
					throw new ProtocolViolationException("无法编码消息", e);
				}
				ByteBuffer buf = ByteBuffer.allocate(4 + b.length);
				buf.putInt(b.length);
				buf.put(b);
				buf.flip();
				out.write(buf);
			}
		};
	}

	public ProtocolDecoder newDecoder() {
		return new CumulativeProtocolDecoder(1024) {
			protected boolean doDecode(ProtocolSession session, ByteBuffer in, ProtocolDecoderOutput out)
					throws ProtocolViolationException {
				if (in.remaining() < 4)
					return false;
				int length = in.getInt(in.position());
				if (length < 0 || length > MAX_FRAME)
					throw new ProtocolViolationException("消息长度不合法：" + length);
				if (in.remaining() < 4 + length)
					return false;
				in.getInt();
				byte[] b = new byte[length];
				in.get(b);
				try {
					out.write(fromBytes(b));
				} catch (IOException e) {
					throw new ProtocolViolationException("无法解码消息", e);
				}
				return true;
			}
		};
	}

	/** The frame content of m (without the length in front). */
	public static byte[] toBytes(Message m) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream(256);
		DataOutputStream out = new DataOutputStream(bo);
		out.writeInt(m.msgType);
		out.writeInt(m.msgSender);
		int n = m.msgReceiver == null ? 0 : m.msgReceiver.size();
		out.writeInt(n);
		for (int i = 0; i < n; i++)
			out.writeInt(((Number) m.msgReceiver.get(i)).intValue());
		writeString(out, m.msgBody);
		Map tag = m.msgTag == null ? new HashMap() : m.msgTag;
		out.writeInt(tag.size());
		for (Iterator it = tag.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			writeString(out, e.getKey() == null ? null : e.getKey().toString());
			writeString(out, e.getValue() == null ? null : e.getValue().toString());
		}
		out.flush();
		return bo.toByteArray();
	}

	/** The Message of a frame content. */
	public static Message fromBytes(byte[] b) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		int type = in.readInt();
		int sender = in.readInt();
		int n = readCount(in, b.length / 4);
		ArrayList receiver = new ArrayList(n);
		for (int i = 0; i < n; i++)
			receiver.add(Integer.valueOf(in.readInt()));
		String body = readString(in);
		int m = readCount(in, b.length / 8);
		HashMap tag = new HashMap();
		for (int i = 0; i < m; i++) {
			String k = readString(in);
			tag.put(k, readString(in));
		}
		return new Message(type, sender, receiver, body, tag);
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		int n = readCount(in, in.available());
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static int readCount(DataInputStream in, int max) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > max)
			throw new IOException("消息格式不合法");
		return n;
	}
}
