package IM.client;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One message between the IM server and its clients. msgType says what it is (the server
 * dispatches on it: 10, 20, 60, 70, 80, 120, 140 ... 400, see Server.initMsgAction), msgSender is
 * the sending user's id (0 for the server), msgReceiver the ids (Integer) it is for, msgBody its
 * text and msgTag named extras (String keys and values). IM.coder.WiseIMProtocolCodecFactory puts
 * it on the wire.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	/** server to client: the states of the friends asked for with type 80 */
	public static final int Process80ValueQueryMyFriendsState = 80;

	/** server to client: the receiver is not on line (or may not talk); the body says why */
	public static final int Process100AddFriendNotOnLine = 100;

	/** server to client: a chat message from msgReceiver's first id */
	public static final int Process110NormalMesaage = 110;

	/** server to client: an action (type 230) has been passed on */
	public static final int Process240SendActionEnd = 240;

	/** server to client: the file could not be handed over on line */
	public static final int Process250SendToFriendsFileNotOnLine = 250;

	/** server to client: the log in is accepted */
	public static final int Process280BeforcedIntoOnLineICONYOUKnow = 280;

	/** server to client: the other computer was shut out, this one may log in */
	public static final int Process300BeforcedIntoOnLineHasOnOtherPCAfterShutdown = 300;

	/** server to client: answer to an automatic file send request (type 330) */
	public static final int Process370AutoSendFileResponse = 370;

	/** server to client: a file is being sent to the receiver automatically */
	public static final int Process380AutoSendFileRequestInjectMessage = 380;

	public int msgType;

	public int msgSender;

	public ArrayList msgReceiver;

	public String msgBody;

	public HashMap msgTag;

	public Message(int type, int sender, ArrayList receiver, String body) {
		this(type, sender, receiver, body, null);
	}

	public Message(int type, int sender, ArrayList receiver, String body, HashMap tag) {
		msgType = type;
		msgSender = sender;
		msgReceiver = receiver;
		msgBody = body;
		msgTag = tag == null ? new HashMap() : tag;
	}

	/** The name of the ProcessNNN constant of msgType, or the number. */
	public String getMsgTypeName() {
		Field[] fields = Message.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || !f.getName().startsWith("Process"))
				continue;
			try {
				if (f.getInt(null) == msgType)
					return f.getName();
			} catch (IllegalAccessException e) {
			}
		}
		return String.valueOf(msgType);
	}
}
