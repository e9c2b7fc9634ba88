package sms;

import java.io.ByteArrayOutputStream;

/**
 * One received message, parsed from the SMS-DELIVER PDU (hex, with its service-centre part) a
 * modem lists with AT+CMGL in PDU mode: the sender's number and the text (GSM 7-bit, 8-bit or
 * UCS2). A received PDU does not name its recipient, so recipient is left empty.
 */
public class SMSParser {

	/** the sender's number ("86" in front of an international number taken off) */
	public String originator = "";

	/** the recipient's number; not carried by a received PDU */
	public String recipient = "";

	public String text = "";

	private final byte[] pdu;

	private int pos = 0;

	/** index: the message's index in the modem's memory (the caller deletes it by that). */
	public SMSParser(String pduHex, int index) throws Exception {
		pdu = hex2bytes(pduHex.trim());

		bytes(octet()); // service centre address

		int firstOctet = octet();
		boolean hasHeader = (firstOctet & 0x40) != 0;

		int oaDigits = octet();
		int oaType = octet();
		int oaOctets = (oaDigits + 1) / 2;
		if ((oaType & 0x70) == 0x50) {
			originator = gsm7(bytes(oaOctets), oaDigits * 4 / 7, 0);
		} else {
			String digits = semiOctets(oaOctets);
			if (digits.length() > oaDigits)
				digits = digits.substring(0, oaDigits);
			originator = number(oaType, digits);
		}

		octet(); // protocol identifier
		int dcs = octet();
		bytes(7); // service centre time stamp
		int udl = octet();

		int coding = (dcs & 0xC0) == 0 ? dcs & 0x0C : ((dcs & 0xF0) == 0xF0 ? dcs & 0x04 : 0);
		if (coding == 0) {
			int udOctets = (udl * 7 + 7) / 8;
			byte[] ud = bytes(Math.min(udOctets, pdu.length - pos));
			int skipSeptets = 0;
			if (hasHeader && ud.length > 0)
				skipSeptets = ((ud[0] & 0xFF) + 1) * 8 / 7 + ((((ud[0] & 0xFF) + 1) * 8) % 7 == 0 ? 0 : 1);
			text = gsm7(ud, udl, skipSeptets);
		} else {
			byte[] ud = bytes(Math.min(udl, pdu.length - pos));
			int start = hasHeader && ud.length > 0 ? (ud[0] & 0xFF) + 1 : 0;
			if (start > ud.length)
				start = ud.length;
			if (coding == 0x08)
				text = new String(ud, start, (ud.length - start) / 2 * 2, "UTF-16BE");
			else
				text = new String(ud, start, ud.length - start, "ISO-8859-1");
		}
	}

	private int octet() throws Exception {
		if (pos >= pdu.length)
			throw new Exception("PDU不完整");
		return pdu[pos++] & 0xFF;
	}

	private byte[] bytes(int n) throws Exception {
		if (pos + n > pdu.length)
			throw new Exception("PDU不完整");
		byte[] b = new byte[n];
		System.arraycopy(pdu, pos, b, 0, n);
		pos += n;
		return b;
	}

	/** Digits kept as swapped nibbles, the F filler left out. */
	private String semiOctets(int n) throws Exception {
		StringBuffer sb = new StringBuffer();
		byte[] b = bytes(n);
		for (int i = 0; i < b.length; i++) {
			int lo = b[i] & 0x0F, hi = (b[i] >> 4) & 0x0F;
			if (lo != 0x0F)
				sb.append(Character.forDigit(lo, 16));
			if (hi != 0x0F)
				sb.append(Character.forDigit(hi, 16));
		}
		return sb.toString().toUpperCase();
	}

	private static String number(int type, String digits) {
		if ((type & 0x70) == 0x10 && digits.startsWith("86"))
			return digits.substring(2);
		return digits;
	}

	/** The septets packed in b, from septet skip on (the basic GSM alphabet's ASCII part). */
	private static String gsm7(byte[] b, int septets, int skip) {
		StringBuffer sb = new StringBuffer();
		for (int i = skip; i < septets; i++) {
			int bit = i * 7;
			int k = bit / 8, shift = bit % 8;
			if (k >= b.length)
				break;
			int v = (b[k] & 0xFF) >> shift;
			if (shift > 1 && k + 1 < b.length)
				v |= (b[k + 1] & 0xFF) << (8 - shift);
			v &= 0x7F;
			sb.append(gsmChar(v));
		}
		return sb.toString();
	}

	private static char gsmChar(int v) {
		switch (v) {
		case 0x00:
			return '@';
		case 0x02:
			return '$';
		case 0x11:
			return '_';
		case 0x0A:
			return '\n';
		case 0x0D:
			return '\r';
		default:
			return v >= 0x20 && v < 0x7F ? (char) v : '?';
		}
	}

	private static byte[] hex2bytes(String hex) throws Exception {
		if (hex.length() % 2 != 0)
			throw new Exception("PDU不是十六进制串");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		for (int i = 0; i < hex.length(); i += 2)
			bo.write(Integer.parseInt(hex.substring(i, i + 2), 16));
		return bo.toByteArray();
	}
}
