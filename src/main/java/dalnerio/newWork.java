/*
 * Creates a work item in a flow from request parameters, optionally runs a stored procedure named
 * in the request with the new work's GUID, and replies with four Java-serialized objects. doGet
 * delegates to doPost. doPost resolves the flow through flow2id, checks drafting permission,
 * passes an RPCParameter to LoadFlowFormConfig.CreateWork, then calls execProc and out. The static
 * newwork method is the matching client: it calls this servlet over HTTP and reads the four
 * objects back in the order out writes them. Each request takes one connection from DBF and
 * releases it in finally.
 */
package dalnerio;

import sollevex.RPCParameter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.impl.DataStoreFactory;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class newWork

extends

HttpServlet

{

protected void doGet (HttpServletRequest req, HttpServletResponse res)

throws ServletException, IOException

{

doPost (req, res);

}

protected void doPost (

HttpServletRequest req, HttpServletResponse res)

throws ServletException, IOException

{

DBF dbf = DBF.getInstance();

Connection con = null;

try

{

con = dbf.getConnection();

String flow = FF.GetStringFromRequest (req, "flow", "");

// The flow parameter may be either a numeric id or a flow code, and any result of zero or less
// rejects the request.
int flowid = flow2id (con, flow);

if (flowid <= 0)

throw new Exception ("不合法的流程ID或流程代码");

int owner = FF.GetIntFromRequest (req, "owner", 0);

// Permission is checked before anything is created, so a refused user leaves no work behind.
if (! FlowUtil.canNewSomeWork (con, owner, flowid))

throw new Exception ( "用户[" + User.UserID2ShowName (owner) +

"]没有流程[" + FlowUtil.getFlowName (con, flowid) + "]的起草权限。");

String subject = FF.GetStringFromRequest (req, "subject", "");

String querymobile = FF.GetStringFromRequest (req, "querymobile", "");

String level = FF.GetStringFromRequest (req, "level", "0");

String rq = FF.GetStringFromRequest (req, "rq", "");

String data = FF.GetStringFromRequest (req, "data", "");

String proc = FF.GetStringFromRequest (req, "proc", "");

// The GUID is generated here rather than by CreateWork, so the same value can be bound to the
// procedure and returned to the caller.
String guid = DataStoreFactory.newGUID();

int templateid = FlowUtil.getTemplateIDOfFlow (con, flowid);

RPCParameter p = new RPCParameter ();

p.put ("flowid", flowid);

p.put ("templateid", templateid);

p.put ("owner", owner);

p.put ("subject", subject);

p.put ("querymobile", querymobile);

p.put ("guid", guid);

p.put ("level", level);

p.put ("rq", rq);

p.put ("data", data);

RPCParameter ret = LoadFlowFormConfig.CreateWork (req, p, con);

if (! ret.Success)

throw new Exception (ret.ErrorText);

// The work already exists at this point, so every branch reports success as true. procOK is true
// only when a procedure name was given and it ran without an exception.
if (! proc.equals (""))

{

try

{

execProc (con, proc, guid);

out (res, true, true, guid, "");

}

catch (Exception e)

{

out (res, true, false, guid, e.getMessage());

}

}

else

{

out (res, true, false, guid, "没有指定存储过程");

}

}

catch (Exception e)

{

String s;

if ((s = e.getMessage ()) == null)

s = "null";

// Any failure up to and including CreateWork reports success and procOK as false with an empty
// GUID.
out (res, false, false, "", e.getLocalizedMessage ());

return;

}

finally

{

// This runs on every path, including the return in the catch block. con is still null if
// getConnection threw.
dbf.ReleaseConnection (con);

}

}

/**
 * Writes exactly four objects in this order: success, procOK, the GUID and a message. newwork
 * reads them in the same order, so any change here must be mirrored there. Write errors are
 * swallowed, and the client then fails while reading the stream.
 */
public void out (HttpServletResponse res, boolean success, boolean procOK, String guid, String s)

{

try

{

ObjectOutputStream os = new ObjectOutputStream (res.getOutputStream());

os.writeObject (new Boolean (success));

os.writeObject (new Boolean (procOK));

os.writeObject (guid);

os.writeObject (s);

os.flush ();

os.close();

}

catch (Exception e)

{

}

}

public int flow2id (Connection con, String flow)

{

flow = flow.trim ();

String sql = "";

// flow counts as a number only if converting it to int and back gives the same text. For example,
// "12" matches but "012" and "abc" do not. A number matches a row by either id or code. Any other
// text is matched by code only, with its single quotes doubled to fit inside the SQL literal.
if (String.valueOf (FF.String2Int (flow)).equals (flow))

{

sql = "select id from oa_flow where id=" + flow + "  or  " +

"code='" + flow + "'";

}

else

{

sql = "select id from oa_flow where   code='" + flow.replace ("'", "''") + "'";

}

int id = FF.GetIntFromSQL (con, sql);

return id;

}

//执行存储过程

public void execProc (Connection con, String procName, String guid)

throws Exception

{

// procName is the whole call text, so it must carry its own call syntax with one ? placeholder,
// which is bound to guid, as in main's example.
CallableStatement proc = null;

try

{

String sql = procName;

FF.log (procName);

proc = con.prepareCall (sql);

proc.setString (1, guid);

proc.execute ();

proc.close ();

// Nulling the statement after closing it lets finally skip a second close. On an exception,
// finally closes it and the rethrow reaches doPost, which reports procOK as false.
proc = null;

}

catch (Exception e)

{

throw e;

}

finally

{

if (proc != null)

{

proc.close ();

proc = null;

}

}

}

public static void main (String[] args)

{

String url = "http://oa-server.example:7080/dalnerio";

newwork (url, "zcdjqj", 1, "程序生成工作测试", new Date(), 0, "{ call  DataStoreGetNextSequence( 'aaa', ?)  }");

}

public static void newwork (String surl, String flow, int owner, String subject, Date rq, int level, String proc)

{

ObjectInputStream ois = null;

try

{

// subject and proc are URL-encoded because they travel in the query string, and the decoded proc
// is logged so the round trip can be checked.
subject = URLEncoder.encode (subject, "UTF-8");

proc = URLEncoder.encode (proc, "UTF-8");

FF.log (proc);

FF.log (URLDecoder.decode (proc, "UTF-8"));

// flow, owner, level and rq are fixed text here, so only the encoded subject and proc vary with
// the arguments.
surl = surl + "/servlet/dalnerio.newWork?" +

"flow=zcdjqj" +

"&owner=1" +

"&subject=" + subject +

"&level=0" +

"&rq=2007.01.20" +

"&proc=" + proc;

URL url = new URL (surl);

URLConnection urlcon = url.openConnection ();

urlcon.setRequestProperty ("Content-Type", "application/octet-stream");

urlcon.setDoOutput (true);

urlcon.setUseCaches (false);

// Opening the input stream sends the request, and the objects are then read in the order out wrote
// them.
ois = new ObjectInputStream (urlcon.getInputStream());

boolean ok = ((Boolean)ois.readObject ()).booleanValue ();

boolean procOk = ((Boolean)ois.readObject ()).booleanValue ();

String guid = (String)ois.readObject ();

String info = (String)ois.readObject ();

FF.log ("生成工作：" + (ok ? "成功" : "失败"));

FF.log ("执行存储过程：" + (procOk ? "成功" : "失败"));

FF.log ("生成工作的GUID：" + guid);

FF.log ("提示信息：" + info);

ois.close ();

}

catch (Exception e)

{

// Failures are only logged, and nothing is returned to the caller.
FF.log (e.getMessage ());

}

finally

{

try

{

if (ois != null)

ois.close ();

}

catch (Exception e)

{

FF.log (e.getMessage ());

}

}

}

}
