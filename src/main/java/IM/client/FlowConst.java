/*
 * Keeps the workflow list actions in one registry. The static block calls add once per action; add
 * appends the action to Actions and stores its long and short titles, so the three collections
 * stay in step and Actions keeps the display order. Action2Title and Action2ShortTitle look an
 * action up and fall back to the action string itself when it is unknown.
 */
package IM.client;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The work list views of the workflow ("action" in the request, ${workflow_&lt;action&gt;} tokens,
 * the count_&lt;action&gt; fields of the counts), with their titles.
 */
public class FlowConst {

	public static final String Action_MyDraft = "mydraft";
	public static final String Action_MyFlowing = "myflowing";
	public static final String Action_MyEnd = "myend";
	public static final String Action_ToDo = "todo";
	public static final String Action_ToDo_normal = "todo_normal";
	public static final String Action_ToDo_onlyim = "todo_onlyim";
	public static final String Action_ToDo_tf2006list = "todo_tf2006list";
	public static final String Action_ICommitNotReceived = "icommitnotreceived";
	public static final String Action_NotArrive = "notarrive";
	public static final String Action_DoneDoing = "donedoing";
	public static final String Action_DoneEnd = "doneend";
	public static final String Action_participate = "participate";
	public static final String Action_Postil = "postil";
	public static final String Action_ToPostil = "topostil";
	public static final String Action_DelegateApply = "delegateapply";
	public static final String Action_MyDelegateApply = "mydelegateapply";
	public static final String Action_ToReceive = "toreceive";
	public static final String Action_UntreadToMe = "untreadtome";
	public static final String Action_IUntreaded = "iuntreaded";
	public static final String Action_DeferApply = "deferapply";
	public static final String Action_MyDeferApply = "mydeferapply";
	public static final String Action_ReceivedSomeButCantDo = "receivedsomebutcantdo";

	/** All actions, in the order they are shown. */
	public static final ArrayList Actions = new ArrayList();

	/**
	 * Keyed by the action string and filled only through add in the static block. The maps are
	 * only read after that.
	 */
	private static final HashMap titles = new HashMap();
	private static final HashMap shortTitles = new HashMap();

	/**
	 * Registers one action. The order of the calls is the order of Actions, so a call added at the
	 * end shows its view last. Adding an action twice would list it twice in Actions, while the
	 * later call's titles overwrite the earlier ones.
	 */
	private static void add(String action, String title, String shortTitle) {
		Actions.add(action);
		titles.put(action, title);
		shortTitles.put(action, shortTitle);
	}

	static {
		add(Action_MyDraft, "我的草稿", "草稿");
		add(Action_MyFlowing, "我发起的流转中的工作", "我发起的(流转中)");
		add(Action_MyEnd, "我发起的已结束的工作", "我发起的(已结束)");
		add(Action_ToDo, "待办的工作", "待办");
		add(Action_ToDo_normal, "待办的工作(普通)", "待办(普通)");
		add(Action_ToDo_onlyim, "待办的工作(即时通处理)", "待办(即时通)");
		add(Action_ToDo_tf2006list, "待办的工作(外部系统)", "待办(外部系统)");
		add(Action_ICommitNotReceived, "我提交后对方尚未签收的工作", "对方未签收");
		add(Action_NotArrive, "尚未到达我的工作", "未到达");
		add(Action_DoneDoing, "我处理过的流转中的工作", "已办(流转中)");
		add(Action_DoneEnd, "我处理过的已结束的工作", "已办(已结束)");
		add(Action_participate, "我参与的工作", "我参与的");
		add(Action_Postil, "需要我批注的工作", "待批注");
		add(Action_ToPostil, "我已批注的工作", "已批注");
		add(Action_DelegateApply, "等待我审核的委托申请", "委托待审");
		add(Action_MyDelegateApply, "我提交的委托申请", "我的委托申请");
		add(Action_ToReceive, "等待我签收的工作", "待签收");
		add(Action_UntreadToMe, "被退回给我的工作", "被退回");
		add(Action_IUntreaded, "我退回的工作", "我退回的");
		add(Action_DeferApply, "等待我审核的延期申请", "延期待审");
		add(Action_MyDeferApply, "我提交的延期申请", "我的延期申请");
		add(Action_ReceivedSomeButCantDo, "已签收但还不能受理的工作", "签收未受理");
	}

	/**
	 * For an unknown action titles.get returns null, so the action itself comes back. For example,
	 * Action2Title("xyz") gives "xyz", and a null action gives null.
	 */
	public static String Action2Title(String action) {
		Object t = titles.get(action);
		return t == null ? action : t.toString();
	}

	/**
	 * Has the same fallback as Action2Title, but reads shortTitles.
	 */
	public static String Action2ShortTitle(String action) {
		Object t = shortTitles.get(action);
		return t == null ? action : t.toString();
	}
}
