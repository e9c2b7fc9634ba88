package IM.client;

/**
 * The actions the server sends to the chat clients (Server.SystemFeedbackAction, as the body of a
 * type 230 message or through PushServer): each tells the client what to refresh. The chat
 * client itself is not part of the server.
 */
public class ChatApplet {

	public static final String ACTION_RefreshWorkFlow = "RefreshWorkFlow";

	public static final String ACTION_RefreshMail = "RefreshMail";

	/** followed by "_" and the id of the process to handle */
	public static final String ACTION_QuickProcessWork = "QuickProcessWork";

	public static final String ACTION_QuickReceiveWork = "QuickReceiveWork";
}
