package sollevex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server side of RPC.Call. The POST body is a gzip'd Java object stream holding the RPCParameter
 * and then the method name; the method called is the subclass's public
 * "RPCParameter name(RPCParameter)", with the request and response put into the parameter. The
 * answer is a gzip'd object stream holding the RPCParameter it returns. A call that can not be
 * made, throws, or runs longer than getTimeout seconds answers an RPCParameter with Success false
 * and the reason in ErrorText.
 */
public class RemoteCaller extends HttpServlet {

	/** Seconds a call may run; 0 or less: no limit. */
	public int getTimeout(String funcName, RPCParameter param) {
		return 300;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setContentType("application/octet-stream");
		serve(req.getInputStream(), res.getOutputStream(), req, res);
	}

	/** Reads one call from in, makes it, and writes the answer to out. */
	public void serve(InputStream in, OutputStream out, HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		RPCParameter ret;
		try {
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(in)));
			RPCParameter param = (RPCParameter) ois.readObject();
			String funcName = (String) ois.readObject();
			if (param == null)
				param = new RPCParameter();
			param.putRequestAndRequest(req, res);
			ret = call(funcName, param);
		} catch (Exception e) {
			ret = failure(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
		}
		GZIPOutputStream gos = new GZIPOutputStream(out);
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(gos));
		oos.writeObject(ret);
		oos.flush();
		gos.finish();
		oos.close();
	}

	private RPCParameter call(String funcName, final RPCParameter param) throws Exception {
		final Method m;
		try {
			m = getClass().getMethod(funcName, new Class[] { RPCParameter.class });
		} catch (NoSuchMethodException e) {
			return failure(getClass().getName() + "中没有可调用的方法" + funcName);
		}
		if (m.getReturnType() != RPCParameter.class)
			return failure(getClass().getName() + "中没有可调用的方法" + funcName);

		int timeout = getTimeout(funcName, param);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future future = executor.submit(new Callable() {
			public Object call() throws Exception {
				return m.invoke(RemoteCaller.this, new Object[] { param });
			}
		});
		try {
			Object ret = timeout > 0 ? future.get(timeout, TimeUnit.SECONDS) : future.get();
			return ret == null ? new RPCParameter() : (RPCParameter) ret;
		} catch (TimeoutException e) {
			future.cancel(true);
			return failure(funcName + "执行超时(RemoteCaller Timeout=" + timeout + "秒)，系统强制终止");
		} catch (ExecutionException e) {
			Throwable t = e.getCause();
			if (t instanceof InvocationTargetException && t.getCause() != null)
				t = t.getCause();
			return failure(t.getMessage() == null ? t.getClass().getName() : t.getMessage());
		} finally {
			executor.shutdown();
		}
	}

	private static RPCParameter failure(String text) {
		RPCParameter ret = new RPCParameter();
		ret.Success = false;
		ret.ErrorText = text;
		return ret;
	}
}
