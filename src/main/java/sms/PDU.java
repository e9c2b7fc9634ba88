/*
 * Builds a hex-text SMS submit string for a serial modem. smsEncode joins fixed header fields, the
 * digit-swapped center and recipient numbers from smsEncoderTelNumber, a recipient-length byte,
 * and the UCS2 body from smsPDUEncode preceded by its byte count. All methods are static and keep
 * no state.
 */
package sms;

public class PDU {
	
	
	/**
	 * 将短信内容按UCS2编码为十六进制串（大端字节序，去掉字节序标记）
	 * 
	 * @param srvContent
	 * @return
	 */
	public static String smsPDUEncode(String srvContent){
		// The byte-order mark decides pair order: a first byte of -1 (0xFF) means little-endian,
		// so each pair is swapped into big-endian; -2 (0xFE) means big-endian, so pairs are kept.
		boolean exchange = true;
		
		byte[] bytes = null;
		try{
			bytes = srvContent.getBytes("UNICODE");
		}catch(Exception e){}
		
		if (bytes[0] == -1) exchange=true;
		if (bytes[0] == -2) exchange=false;
		
		StringBuffer sb = new StringBuffer(1024);
		
		// Starts at index 2 to skip the two mark bytes and consumes two bytes per pass, so 'A'
		// becomes "0041".
		for(int i=2;i< bytes.length; i++) {
			// Negative bytes print sign-extended, so -30 gives "ffffffe2" and is cut to "e2"; 5
			// gives "5" and is padded to "05".
			String s = Integer.toHexString(bytes[i]);
			if (s.length()==1) s="0"+s;
			if (s.length()>2) s = s.substring(s.length()-2,s.length());
		
			i++;
			String s2 = Integer.toHexString(bytes[i]);
			if (s2.length()==1) s2="0"+s2;
			if (s2.length()>2) s2 = s2.substring(s2.length()-2,s2.length());
		
		
			if (exchange) {
				sb.append(s2).append(s);
			}
			else{
				sb.append(s).append(s2);
			}
		}
		return sb.toString();
	}

	/**
	 * 编码地址 将奇偶数互换,如果是奇数个数字则在串尾加“F”补位
	 * 
	 * @param srvCenterNumber
	 * @return
	 */
	public static String smsEncoderTelNumber(String srvCenterNumber){
		StringBuffer sb = new StringBuffer(1024);
		// Example: "13800571500" becomes "3108501705F0", with the odd last digit placed after the
		// F.
		int nLength = srvCenterNumber.length();

		// 注意number里面的下标是从0开始
		for (int i = 1; i < nLength; i += 2) 
		{
			sb.append(srvCenterNumber.charAt(i));
			sb.append(srvCenterNumber.charAt(i-1));
		}
		if (nLength % 2 != 0) 
		{
			sb.append('F');
			sb.append(srvCenterNumber.charAt(nLength-1));
		}
		return sb.toString();
	}

	public static String smsEncode(String strCenterNumber, String strNumber,
			String strSMScontent) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("0891");
		sb.append("68");
		sb.append(smsEncoderTelNumber(strCenterNumber));
		sb.append("1100");//发送回应通知是1101，不需要回应则是1100
		// Recipient digit count plus 2, as two hex digits: 11 digits give 13, written "0d", which
		// is the "11000D91" run that SMS.Send searches for.
		int len = strNumber.length() + 2;
		String slen = Integer.toHexString(len);
		if(slen.length()==1) slen ="0"+slen;
		sb.append(slen); //之后为接收地址长度
		sb.append("91");	// 目标地址类型
		sb.append("68");
		sb.append(smsEncoderTelNumber(strNumber));
		sb.append("000800");
		String s = smsPDUEncode(strSMScontent);
		// Byte count of the UCS2 body: 16 characters give 64 hex digits, so 32, written "20".
		len = s.length() / 2; //之后为短信长度
		slen = Integer.toHexString(len);
		if(slen.length()==1) slen ="0"+slen;
		sb.append(slen); //之后为短信长度
		sb.append(s);
		
		sb.append((char) 26);
				
		return (sb.toString());
	}
	
}
