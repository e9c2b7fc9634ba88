/*
 * Saves and loads workflow definitions held as GML text in oa_flow, and turns each saved graph
 * into per-step rows in oa_flow_node and per-transition rows in oa_flow_edge. The remote entry
 * points each take a connection from DBF, run their queries or delegate to the static
 * setFlowDefine, and release the connection in finally. Any exception is reported back as
 * Success=false with the message in ErrorText. setFlowDefine backs up the old text, deletes and
 * rebuilds the node and edge rows, fixes step types from the graph shape, and writes oa_flow
 * before the nodes and edges. Private helpers decode each step's executor text with ZDataParser,
 * and copySecurity moves per-step permission entries between two kxml documents.
 */
package dalnerio.flow.sollevex;

import EDU.auburn.VGJ.graph.Edge;
import EDU.auburn.VGJ.graph.GMLlexer;
import EDU.auburn.VGJ.graph.GMLobject;
import EDU.auburn.VGJ.graph.Graph;
import EDU.auburn.VGJ.graph.Node;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import flow.Escape;
import flow.ZDataParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.jstl.FlowTreeList;
import dalnerio.util.FF;

/**
 * Each remote method takes one RPCParameter and returns a new one, using Success and ErrorText
 * instead of throwing to the caller.
 */
public class FlowManager extends RemoteCaller {
	/**
	 * 远程带入流程步骤定义。
	 */
	public RPCParameter GetFlowDefine(RPCParameter v) {
		// Returns the raw define text of the single oa_flow row for "id", which defaults to 0;
		// zero rows or several rows throw, and the catch turns that into Success=false.
		RPCParameter ret = new RPCParameter();
		int id = v.get("id", 0);
		HttpServletRequest request = (HttpServletRequest) v.request();
		User self = User.getUserFromRequest(request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from oa_flow where id=" + String.valueOf(id));
			ds.retrieve();
			if (ds.getRowCount() != 1) {
				throw new Exception("没有找到该工作流。id=" + String.valueOf(id));
			}

			ret.put("define", ds.getString(0, "define"));

			ret.Success = true;
		} catch (Exception err) {
			ret.Success = false;
			ret.ErrorText = err.getMessage();
			// Returning from inside catch still runs finally, so the connection is released on
			// both the success and the failure path.
			return (ret);
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	/**
	 * 检查用户名是否存在。
	 */
	public RPCParameter IsValidUserName(RPCParameter v) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) v.request();
		String executor = v.get("name", "");
		User self = User.getUserFromRequest(request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// The name parameter holds space-separated tokens; for example "alice #Sales" checks
			// the user alice and then the group Sales.
			StringTokenizer stk = new StringTokenizer(executor, " ");
			while (stk.hasMoreTokens()) {
				String t = stk.nextToken();
				t = t.trim();
				// Empty tokens and the bare markers "@" and "@@" are skipped without any lookup.
				if (t.equals("") || t.equals("@") || t.equals("@@")) {
					continue;
				}
				// A leading "#" marks a group: the "#" is stripped and the rest must match exactly
				// one oa_mygroup row with userid=0; all other tokens must match exactly one
				// news_user name.
				if (t.startsWith("#")) {
					t = t.substring(1, t.length());
					DataStore_2 dsGroup = DataStoreFactory.newDataStore(con,
							"select id from oa_mygroup where userid=0  and name='"
									+ t.replace("'", "''") + "'");
					dsGroup.retrieve();
					// The first token that does not match exactly one row throws and ends the
					// scan, so ErrorText names only that token.
					if (dsGroup.getRowCount() != 1) {
						throw new Exception("不存在[" + t + "]这个部门");
					}
				} else {
					DataStore_2 dsUser = DataStoreFactory.newDataStore(con,
							"select id from news_user where name='" + t.replace("'", "''") + "'");
					dsUser.retrieve();
					if (dsUser.getRowCount() != 1) {
						throw new Exception("不存在[" + t + "]这个人");
					}
				}
			}

			ret.Success = true;
		} catch (Exception err) {
			ret.Success = false;
			ret.ErrorText = err.getMessage();
			return (ret);
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	
	/**
	 * Builds a map from each news_user login name to "showname[name]"; for example name "li" with
	 * showname "Li Ming" maps to "Li Ming[li]". If a name appears twice, the later row replaces
	 * the earlier one.
	 */
	public RPCParameter getUserName2ShowNameMap(RPCParameter v) {
		RPCParameter ret = new RPCParameter();		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					 "select name ,showname  from news_user ");
			ds.retrieve();
			HashMap map=new HashMap();
			for(int i=0;i<ds.getRowCount();i++){
				map.put(ds.getString(i,"name"), ds.getString(i,"showname")+"["+ds.getString(i,"name")+ "]" );
			}
			ret.put("map", map);
			
			ret.Success = true;
		} catch (Exception err) {
			ret.Success = false;
			ret.ErrorText = err.getMessage();
			return (ret);
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}
	
	
	/**
	 * 远程保存流程步骤定义。
	 */
	public RPCParameter SetFlowDefine(RPCParameter v) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) v.request();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// The caller's unit is stored under "unit" because the static method reads it from v
			// and falls back to 1 when it is absent.
			v.put("unit", User.getUserFromRequest(request).getUnit());
			// The delegate catches its own exceptions and builds its own result, so ret is
			// replaced with whatever it returns.
			ret = FlowManager.setFlowDefine(v, con, request);
		} catch (Exception err) {
			ret.Success = false;
			ret.ErrorText = err.getMessage();
			return (ret);
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	/**
	 * Works with a null request, in which case the history row gets an empty IP address and userid
	 * 1. The caller owns the connection, and this method does not close it.
	 */
	public static RPCParameter setFlowDefine(RPCParameter v, Connection con,
			HttpServletRequest request) {
		RPCParameter ret = new RPCParameter();
		int id = v.get("id", 0);
		int unit = v.get("unit", 1);
		String define = v.get("define", "");
		String comment = v.get("summary", "");
		// An empty summary becomes the current date and time followed by the "modified" text.
		if (comment.equals("")) {
			comment = FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()) + "修改";
		}
		// This flag is returned under "needResetInnerGuid" and is set for each node as guid is
		// compared with its inner guid.
		boolean needResetInnerGuid=false;
				
		
		String ipaddress = "";
		int userid = 1;
		if (request != null) {
			ipaddress = request.getRemoteAddr();
			userid = User.getUserFromRequest(request).getId();
		}

		try {
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from oa_flow where id=" + String.valueOf(id));
			ds.retrieve();
			if (ds.getRowCount() != 1) {
				throw new Exception("没有找到该工作流。id=" + String.valueOf(id));
			}

			ds.setUpdateProperty("oa_flow", "id", "*|~id", "id");
			// 先备份
			String oldDefine = ds.getString(0, "define");

			// The previous define goes into a new oa_flow_history row with flow id, time, IP
			// address, user and summary. It is written before the new text is parsed, so the
			// backup write has already been issued even if a later step fails.
			DataStore_2 bakDS = DataStoreFactory.newDataStore(con,
					"select * from oa_flow_history ");
			bakDS.setUpdateProperty("oa_flow_history", "id", "*|~id", "id");
			bakDS.insertRow(0);
			bakDS.setValue(0, "flowid", id);
			bakDS.setValue(0, "define", oldDefine);
			bakDS.setValue(0, "backupdate", new java.util.Date());
			bakDS.setValue(0, "ipaddress", ipaddress);
			bakDS.setValue(0, "userid", userid);
			bakDS.setValue(0, "summary", comment);
			bakDS.update(true);
			// 设置
			ds.setValue(0, "define", define);
			ds.setValue(0, "valid", v.get("valid", false) ? 1 : 0);

			// getBytes uses the platform default charset to feed the GML lexer.
			byte[] data = define.getBytes();
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			GMLlexer lexer = new GMLlexer(
					stream);
			GMLobject GMLfile_ = new GMLobject(
					lexer, null);

			// When no graph object is found, the node and edge loops are skipped, but the old rows
			// below are still deleted, so the flow is left with no node or edge rows.
			GMLobject gmlgraph = GMLfile_
					.getGMLSubObject("graph", 3,
							false);
			// Delete Node and Edges.

			DataStore_2 dsNode = DataStoreFactory.newDataStore(con,
					"select  * from oa_flow_node");
			dsNode.setUpdateProperty("oa_flow_node", "id", "*|~id", "id");
			DataStore_2 dsEdge = DataStoreFactory.newDataStore(con,
					"select  * from oa_flow_edge");
			dsEdge.setUpdateProperty("oa_flow_edge", "id", "*|~id", "id");

			con.createStatement();

			 // All existing node and edge rows for this flow are removed first, so after saving
			 // the tables reflect only the new graph.
			 FF.SafeExecute(con,
			 "delete from oa_flow_node where flowid="
			 + String.valueOf(id));
			 FF.SafeExecute(con,
			 "delete from oa_flow_edge where flowid="
			 + String.valueOf(id));
			
			
			String rootNodeGUID = "";
			String firstStepGUID = "";
			// 读入所有的form配置。
			String templateid = FF.GetStringFromSQL(con,
					"select template_id from oa_flow where id=" + id);

			LoadFlowFormConfig.getTemplatePath(unit,
					templateid, "form");

			if (gmlgraph != null) {
				Graph graph_ = null;
				graph_ = new Graph(gmlgraph);
				for (Node node = graph_.firstNode(); node != null; node = graph_
						.nextNode(node)) {
					int row = dsNode.insertRow(9999);
					dsNode.setValue(row, "flowid", id);
					// For "name", both the two-character text "\n" or "\r" and real line breaks
					// are removed, and repeated spaces are collapsed; for example "Dept\nReview"
					// with a literal backslash becomes "DeptReview".
					String label = node.getLabel();
					label = label.replaceAll("\\\\n", "");
					label = label.replaceAll("\\\\r", "");
					label = label.replaceAll("\\n", "");
					label = label.replaceAll("\\r", "");
					label = FF.removeMoreSpace(label);
					dsNode.setValue(row, "name", label);
					// 下面name2是存储起来省得以后自动生成表格时需要处理，为了加快处理解释速度。
					// 处理时，是把这里的\n 改为<br>,这样在生成标题时就直接用name2来处理就可以了。
					label = node.getLabel();
					label = label.replaceAll("\\\\n", "<br>");
					label = label.replaceAll("\\n", "<br>");
					label = label.replaceAll(" ", "");
					dsNode.setValue(row, "name2", label);
					dsNode.setValue(row, "nodeno", node.getNodeNo());
					dsNode.setValue(row, "comment_", node.getComment());

					// 执行人。
					String s2 = Escape.unescape(node.getExecutor());
					// 等同某个步骤的参数。
					HashMap sameAs = new HashMap();
					// The unescaped executor text s2 feeds every executor-related column.
					// GetUserIDList also fills sameAs with the "same as another step" and
					// relative-group settings stored below.
					String exectorID = FlowManager.GetUserIDList(con, s2,
							sameAs);
					String groupID = FlowManager.GetGroupIDList(con, s2);
					dsNode.setValue(row, "executorid", exectorID);
					dsNode.setValue(row, "sameasguid",
							sameAs.get("guid"));
					dsNode.setValue(row,
							"sameaslastcount", sameAs
									.get("sameaslastcount"));
					dsNode.setValue(row, "sameasexecutor",
							sameAs.get("executor"));
					dsNode.setValue(row, "sameasworkmate",
							sameAs.get("workmate"));
					dsNode
							.setValue(row, "sameasmasterleader", sameAs
									.get("masterleader"));
					dsNode
							.setValue(row, "sameasotherleader", sameAs
									.get("otherleader"));
					// GetUserIDList gives the parent and direct leader keys no default, so for
					// steps where those flags are not "yes", sameAs.get returns null for these
					// columns.
					dsNode.setValue(row, "sameasparentleader",
							sameAs.get("parentleader"));
					dsNode.setValue(row, "sameasparentmasterleader",
							sameAs.get("parentmasterleader"));
					dsNode.setValue(row, "sameasparentotherleader",
							sameAs.get("parentotherleader"));
					dsNode.setValue(row, "sameasdirectmasterleader",
							sameAs.get("directmasterleader"));
					dsNode.setValue(row, "sameasdirectotherleader",
							sameAs.get("directotherleader"));
					dsNode.setValue(row, "relativeguid",
							sameAs.get("relativeguid"));
					dsNode.setValue(row, "relativegroup",
							sameAs.get("relativegroup"));
					dsNode.setValue(row, "relativegrouplimitbm",
							sameAs.get("relativegrouplimitbm"));
					dsNode.setValue(row, "relativegrouplimitdw",
							sameAs.get("relativegrouplimitdw"));
					dsNode.setValue(row, "pg", node.getPG());
					dsNode.setValue(row, "groupid", groupID);
					dsNode.setValue(row, "executoridscript",
							GetUserIDScript(s2));
					dsNode.setValue(row, "scriptrunonserver",
							GetUserIDScriptRunOnServer(s2));
					dsNode.setValue(row, "excludeexecutoridscript",
							GetExcludeUserIDScript(s2));
					dsNode.setValue(row, "excludescriptrunonserver",
							GetExcludeUserIDScriptRunOnServer(s2));

					dsNode.setValue(row, "code", node.getCode());
					// innerguid is always written equal to guid, so permission settings keyed by
					// step stay aligned with the visible guid.
					dsNode.setValue(row, "guid", node.getGuid());
					// innerguid 和这个guid保持一致。在配置权限时就不乱了。
					dsNode.setValue(row, "innerguid", node.getGuid());
					// 内部guid和guid不一致时，需要以guid值更新当前的innerguid。
					needResetInnerGuid = !node.getGuid().equals(node.getInnerGuid());
					
					// The node tag is stored as the step's condition.
					dsNode.setValue(row, "condition_", node.getTag());
					dsNode.setValue(row, "needdays", node.getNeedDays());
					dsNode.setValue(row, "sendsmsneeded",
							node.isSendMsgNeeded() ? 1 : 0);
					dsNode.setValue(row, "sendoutmail",
							node.isSendOutlineMail() ? 1 : 0);
					dsNode.setValue(row, "sendsms", node.isSendSMS() ? 1 : 0);
					dsNode.setValue(row, "autoreceive",
							node.isAutoReceive() ? 1 : 0);
					dsNode.setValue(row, "autoreceive2",
							node.isAutoReceive2() ? 1 : 0);
					dsNode.setValue(row, "clearautofill",
							node.isClearAutoFill() ? 1 : 0);
					dsNode.setValue(row, "multisubmitpermit",
							node.isMultiSubmitPermit() ? 1 : 0);

					dsNode.setValue(row, "multiprocessone",
							node.getMultiProcessOne());

					// canmultiprocess
					dsNode.setValue(row, "multiprocess",
							node.isCanMultiProcess() ? 1 : 0);
					// canmultisession
					dsNode.setValue(row, "multisession",
							node.isCanMultiSession() ? 1 : 0);
					// disablebenchsubmit
					dsNode.setValue(row, "disablebenchsubmit",
							node.isDisableBenchSubmit() ? 1 : 0);

					// autoreceiveafterdays
					dsNode.setValue(row, "autoreceiveafterdays",
							node.getAutoReceiveAfterDays());

					// takeover
					dsNode.setValue(row, "takeover",
							node.isCanTakeOver() ? 1 : 0);

					// permitover
					dsNode.setValue(row, "permitover",
							node.isPermitOver() ? 1 : 0);

					// mustffpy
					dsNode.setValue(row, "mustffpy",
							node.isMustFFPY() ? 1 : 0);

					// disableuntread
					dsNode.setValue(row, "disableuntread",
							node.isCanUntread() ? 0 : 1);

					// disablefreesubmit
					dsNode.setValue(row, "disablefreesubmit",
							node.isCanFreeSubmit() ? 0 : 1);


					// canviewallanswer
					dsNode.setValue(row, "canviewallanswer",
							node.isCanViewAllAnswer() ? 1 : 0);

					// silencemode
					dsNode.setValue(row, "silencemode",
							node.isSilenceMode() ? 1 : 0);
					FF.log( label+"   "+node.getGuid()+"    "+node.isSilenceMode());
					
					
					// permitcommitscript
					dsNode.setValue(row, "permitcommitscript", node
							.getPermitCommitScript());

					// 子流程
					if (node.isSubFlow()) {
						dsNode.setValue(row, "subflowid", node.getSubFlowID());
					} else {
						// Steps that are not sub-flows get subflowid 0.
						dsNode.setValue(row, "subflowid", 0.0);
					}
					dsNode.setValue(row, "subflowcalltype", node
							.getSubFlowCallType());
                    //子流程字段关系
					dsNode.setValue(row, "subflowcolcopydefine", node
							.getColCopyRelation());
					//新插口
					dsNode.setValue(row, "socket1", node.getSocket1());
					dsNode.setValue(row, "sockettip1", node.getSocketTip1());
					dsNode.setValue(row, "thirdconfig", node.getThirdConfig());

					// 0开始 1执行 2下步骤
					dsNode.setValue(row, "type_", 2.0);
					// type_ codes: 2 is an ordinary step, 0 the root, -1 a leaf, and 1 the first
					// step after the root (set after saving). A node that is both root and leaf
					// ends as -1 because the leaf check runs second.
					if (node.isRoot()) {
						dsNode.setValue(row, "type_", 0.0);
						// If several nodes report isRoot, the last one visited sets rootNodeGUID
						// and firststepguid.
						rootNodeGUID = node.getGuid();
						// 根发生改变。
						ds.setValue(0, "firststepguid",
								rootNodeGUID);
					}
					if (node.isLeaf()) {
						dsNode.setValue(row, "type_", -1.0);
						// 结束点。
						ds.setValue(0, "endstepguid",
								node.getGuid());
					}
				}
				Edge edge;
				// Edges are read after all nodes, so rootNodeGUID is already known when looking
				// for the first step.
				for (Enumeration edges = graph_.getEdges(); edges
						.hasMoreElements();) {
					edge = (Edge) edges.nextElement();
					edge.tail().getGuid().equals(edge.head().getGuid());
					int row = dsEdge.insertRow(9999);
					dsEdge.setValue(row, "flowid", id);
					// The tail is stored as from_guid and the head as to_guid.
					String fromGuid = edge.tail().getGuid();
					dsEdge.setValue(row, "from_guid", fromGuid);
					// 找到第一步。
					if (fromGuid.equals(rootNodeGUID)) {
						firstStepGUID = edge.head().getGuid();
					}
					dsEdge.setValue(row, "to_guid", edge.head().getGuid());
					dsEdge.setValue(row, "groupno", edge.getGroupNo());
					// The comment and the three script fields are unescaped before storing, like
					// the executor text.
					dsEdge.setValue(row, "comment_", Escape.unescape(edge
							.getComment()));
					dsEdge.setValue(row, "script", Escape.unescape(edge
							.getScript()));

					dsEdge.setValue(row, "script2", Escape.unescape(edge
							.getScript2()));
					dsEdge.setValue(row, "scriptaftersubmit", Escape.unescape(edge
							.getScriptAfterSubmit()));
					dsEdge.setValue(row, "scriptrunonserver", edge
							.getScriptRunOnServer());
					String reason1 = edge.getReason1();
					String reason2 = edge.getReason2();
					// 删除单引号和双引号
					reason1 = reason1.replaceAll("'", "").replaceAll("\"", "");
					reason2 = reason2.replaceAll("'", "").replaceAll("\"", "");
					dsEdge.setValue(row, "reason1", reason1);
					dsEdge.setValue(row, "reason2", reason2);
					dsEdge.setValue(row, "thirdconfig", edge
							.getThirdConfig());
					dsEdge.setValue(row, "checked",
							edge.isCheckedDefault() ? 1 : 0);
				}
			}
			// 处理 IMG
			Object v1 = v.get("img");
			// The optional "img" value must be a byte array; it is written as system_flow_<id>.png
			// in the upload path. Any exception here, including a failed cast, is swallowed so the
			// save continues.
			if (v1 != null) {
				try {
					byte bb[] = (byte[]) v1;
					FileOutputStream fos = new FileOutputStream(new File(
							ConfigPath.getUploadPath(), "system_flow_"
									+ String.valueOf(id) + ".png"));
					fos.write(bb);
					fos.close();
				} catch (Exception e) {
				}

			}
			// oa_flow (define, valid, firststepguid, endstepguid) is written before the nodes and
			// edges; a failed update stops the method before they are saved.
			if (!ds.update(true)) {
				throw new Exception("保存失败。");
			}
			// 找第一步
			int fr = dsNode.find(" guid==\"" + firstStepGUID + "\"", 0, dsNode.getRowCount());
			if (fr >= 0) {
				dsNode.setValue(fr, "type_", 1.0);
			} else {
				FF.log(" 无法定位到第一个可执行步骤");
			}

			// Node rows and then edge rows are saved; a failure in either throws with the data
			// store's error message.
			if (!dsNode.update(true)) {
				throw new Exception(dsNode.getError().getMessage());
			}
			
			if (!dsEdge.update(true)) {
				throw new Exception(dsEdge.getError().getMessage());
			}
			ret.Success = true;
			ret.put("needResetInnerGuid",needResetInnerGuid);
		} catch (Exception err) {
			// The finally block clears the flow tree cache whether the save succeeded or failed.
			ret.Success = false;
			ret.ErrorText = err.getMessage();
			return (ret);
		} finally {
			// remove list cache .
			FlowTreeList.clearAllFlowTreeCacheForUser();
		}
		return (ret);

	}

	/**
	 * 复制一个步骤的权限设置到另一个步骤中。
	 * （工作流程校正中的一个功能） 流程在定期校正过程中，会发现如下问题。
	 * 1.新建步骤的权限无法修改，因为不见了。2.复制一个步骤的权限设置到另一个步骤中。（自动配平）
	 * 
	 * @param innerGuid 被复制的步骤号。
	 * @param guid      修改后的新步骤。
	 */
	public static void CopyRightConfig(String innerGuid,String guid,Document doc1,Document doc2){
		// Copying a step's settings onto itself would change nothing, so equal guids return at
		// once.
		if(innerGuid.equals(guid)){
			return ;
		}
		FF.log("复制工作流步骤"+innerGuid+"的权限设置到"+guid);
		// The same copy runs for each of the seven permission categories, each looked up by
		// element name under the document root.
		copySecurity("visible",innerGuid, guid, doc1, doc2);
		copySecurity("security",innerGuid, guid, doc1, doc2);
		copySecurity("check",innerGuid, guid, doc1, doc2);
		copySecurity("autofill",innerGuid, guid, doc1, doc2);
		copySecurity("sheetvisible",innerGuid, guid, doc1, doc2);
		copySecurity("brickenabled",innerGuid, guid, doc1, doc2);
		copySecurity("cellclickdisable",innerGuid, guid, doc1, doc2);

	}
	public static void main(String argc[])
	{
		FlowManager.test_copySecurity();
	}
	public static void test_copySecurity(){
	String path="D:\\WiseOAFileRoot\\flowform_self\\1\\76";
	}

	public static void copySecurity(String what,String fromGuid  ,String toGuid,Document document,Document document2){
	
	try{
	 
	     
		// When the source document has no element named by "what", there is nothing to copy for
		// this category.
		Element securityConfig=document.getRootElement();
		
		Element securityE=securityConfig.getElement(what);
		if(securityE==null){
			return;
		}
		Element securityConfig2=document2.getRootElement();
		Element securityE2=securityConfig2.getElement(what);
		//如果已经有了toguid。
		if(securityE2!=null){
			Element nodesE[]=securityE2.getElements("node");
			for(int ni=0;ni<nodesE.length;ni++){
				Element nodeE=nodesE[ni];
				String nodeguid=nodeE.getAttributeValue("guid","");
				if(nodeguid.equals(toGuid)){
					return ;//这里已经有了，那就不再新拷贝共享权限了。
				}
			}
		}
		
		// Each source node whose guid equals fromGuid is given toGuid as its guid and added to the
		// target category.
		Element nodesE[]=securityE.getElements("node");	
		for(int ni=0;ni<nodesE.length;ni++){
			Element nodeE=nodesE[ni];
			String nodeguid=nodeE.getAttributeValue("guid","");
			if(nodeguid.equals(fromGuid)){
				//1,替换。
				nodeE.setValue("guid",toGuid);
				securityE2.addChild(4,nodeE);
			}
		}
		return;
	}
	catch(Exception e){
		// Exceptions are only printed, not rethrown, so callers get no sign of success or failure.
		System.out.println(e);
	}
	
	
}

	
	private static String GetUserIDScript(String name) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(" ");
		ZDataParser zdp = new ZDataParser(name);

		if (zdp.get("@@@二次开发", "no").equals("no")) {
			return ("");
		}
		String s = zdp.get("@@@脚本", "");
		return (s);
	}

	/**
	 * 返回数字0为假，1为真。
	 * 
	 * @param name
	 * @return
	 */
	private static int GetUserIDScriptRunOnServer(String name) {

		StringBuffer sb = new StringBuffer(1024);
		sb.append(" ");

		ZDataParser zdp = new ZDataParser(name);

		// Any value other than "no", for example "yes", gives 1; a missing key counts as "no" and
		// gives 0.
		if (zdp.get("@@@脚本在服务器上执行", "no").equals("no")) {
			return (0);
		}
		return (1);
	}

	/**
	 * 返回数字0为假，1为真。
	 * 
	 * @param name
	 * @return
	 */
	private static int GetExcludeUserIDScriptRunOnServer(String name) {

		StringBuffer sb = new StringBuffer(1024);
		sb.append(" ");

		ZDataParser zdp = new ZDataParser(name);

		// Same rule as the include-script flag, but read from the exclude-person key.
		if (zdp.get("@@@排除人脚本在服务器上执行", "no").equals("no")) {
			return (0);
		}
		return (1);
	}

	/**
	 * 返回String类型的执行脚本。
	 * 
	 * @param name
	 * @return
	 */
	private static String GetExcludeUserIDScript(String name) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(" ");
		ZDataParser zdp = new ZDataParser(name);

		// Mirrors GetUserIDScript using the exclude-person keys, returning "" unless that switch
		// is present and not "no".
		if (zdp.get("@@@排除人二次开发", "no").equals("no")) {
			return ("");
		}
		String s = zdp.get("@@@排除人脚本", "");
		return (s);
	}

	/**
	 * Returns a space-padded ID list such as " -1 5 " that starts and ends with a space. Along the
	 * way it fills sameAs with string flags for the "same as step" and relative-group columns.
	 */
	private static String GetUserIDList(Connection con, String name,
			HashMap sameAs) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(" ");
		ZDataParser zdp = new ZDataParser(name);
		// 是否包含 @
		if (zdp.get("@", "no").equals("yes")) {
			// A "yes" under "@" adds the marker -1, and under "@@" the marker -2, ahead of any
			// person IDs.
			sb.append("-1").append(" ");
		}
		// 是否包含 @@
		if (zdp.get("@@", "no").equals("yes")) {
			sb.append("-2").append(" ");
		}
		// 最近执行人数。
		sameAs.put("sameaslastcount", "0");
		// The recent-executor count defaults to "0"; when that option is "yes", the count key is
		// used, defaulting to "1".
		if (zdp.get("@@@最近执行人", "no").equals("yes")) {
			sameAs.put("sameaslastcount", zdp.get("@@@最近执行人数",
					"1"));
		}
		// 查找guid
		String t = zdp.get("@@@等同某步", "");
		// These keys get defaults before parsing so the matching columns always receive a value:
		// "" for guids, "0" for flags.
		sameAs.put("guid", "");
		sameAs.put("executor", "0");
		sameAs.put("workmate", "0");
		sameAs.put("masterleader", "0");
		sameAs.put("otherleader", "0");
		sameAs.put("relativeguid", "");
		sameAs.put("relativegroup", "");
		sameAs.put("relativegrouplimitbm", "0");
		sameAs.put("relativegrouplimitdw", "0");

		// The "same as" flags are read only when a step guid is given; each flag becomes "1" only
		// for the exact value "yes".
		if (t.length() > 0) {
			sameAs.put("guid", t);
			t = zdp.get("@@@等同某步执行人", "");
			if (t.equals("yes")) {
				sameAs.put("executor", "1");
			}

			t = zdp.get("@@@等同某步执行人同事", "");
			if (t.equals("yes")) {
				sameAs.put("workmate", "1");
			}
			t = zdp.get("@@@等同某步执行人主要领导", "");
			if (t.equals("yes")) {
				sameAs.put("masterleader", "1");
			}
			t = zdp.get("@@@等同某步执行人其它领导", "");
			if (t.equals("yes")) {
				sameAs.put("otherleader", "1");
			}
			t = zdp.get("@@@等同某步执行人分管领导", "");
			if (t.equals("yes")) {
				sameAs.put("parentleader", "1");
			}
			
			t = zdp.get("@@@等同某步执行人上级部门主要领导", "");
			if (t.equals("yes")) {
				sameAs.put("parentmasterleader", "1");
			}
			t = zdp.get("@@@等同某步执行人上级部门其他领导", "");
			if (t.equals("yes")) {
				sameAs.put("parentotherleader", "1");
			}
			t = zdp.get("@@@等同某步执行人主要直属领导", "");
			if (t.equals("yes")) {
				sameAs.put("directmasterleader", "1");
			}
			
			t = zdp.get("@@@等同某步执行人其他直属领导", "");
			if (t.equals("yes")) {
				sameAs.put("directotherleader", "1");
			}			
		}
		// 查找部门ID。
		t=zdp.get("@@@相对部门","").trim();
		if(t.length()>0){
			sameAs.put("relativeguid", t);//guid设置 
	    	//对应到relativegroup
		    //这里对应到二选一的类型即可。基于guid 和 type来决定 ID是过程人的部门ID或者单位ID。
			t=zdp.get("@@@相对部门ID","").trim();
			sameAs.put("relativegroup",t);
		//然后增加 relativegrouplimitbm 和 relativegrouplimitdw 两种参数。表示相对部门是否限定在同部门，同单位。	
			sameAs.put("relativegrouplimitbm",zdp.get("@@@相对部门限制为同部门","").trim());
			sameAs.put("relativegrouplimitdw",zdp.get("@@@相对部门限制为同单位","").trim());
		}
		
		// 单据行数。
		int rc = zdp.get("rowcount", 0);
		for (int i = 0; i < rc; i++) {
			String type = zdp.get("r_" + String.valueOf(i) + "c_" + "0",
					"");
			int id = zdp.get("r_" + String.valueOf(i) + "c_" + "1", -1);
			if (type.equals("人员")
					&& sb.indexOf(" " + String.valueOf(id) + " ") < 0) {
				sb.append(String.valueOf(id));
				sb.append(" ");
			}
		}
		return (sb.toString());
	}

	/**
	 * Same row scan as GetUserIDList, but it keeps only department rows and adds no @ markers.
	 */
	private static String GetGroupIDList(Connection con, String name) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(" ");
		ZDataParser zdp = new ZDataParser(name);
		// 单据行数。
		int rc = zdp.get("rowcount", 0);
		for (int i = 0; i < rc; i++) {
			String type = zdp.get("r_" + String.valueOf(i) + "c_" + "0",
					"");
			int id = zdp.get("r_" + String.valueOf(i) + "c_" + "1", -1);
			if (type.equals("部门")
					&& sb.indexOf(" " + String.valueOf(id) + " ") < 0) {
				sb.append(String.valueOf(id));
				sb.append(" ");
			}
		}
		return (sb.toString());
	}
}
