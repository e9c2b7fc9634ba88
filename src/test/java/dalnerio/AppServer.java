package dalnerio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.Session;

import org.apache.mina.protocol.ProtocolSession;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import IM.server.AppRunner;
import sollevex.RPC;
import sollevex.RPCParameter;

/**
 * Test helper: starts the program once per test JVM the way the container does (web.xml, its
 * listener, the JSP pages, the annotated servlets, the DataSource of WEB-INF/jetty-env.xml), on a
 * copy of src/main/webapp, and speaks HTTP
 * to it as a logged-in browser would. The server is never stopped: stopping runs
 * contextDestroyed, which ends the JVM.
 */
public class AppServer {

	private static String base;

	/** The port of the IM server of the started program. */
	public static int imPort;

	public static synchronized String start() throws Exception {
		if (base != null)
			return base;
		Path webapp = Path.of("target/test-webapp");
		delete(webapp);
		copy(Path.of("src/main/webapp"), webapp, writtenByTheProgram());
		copy(Path.of("target/classes"), webapp.resolve("WEB-INF/classes"), new ArrayList<PathMatcher>());
		try (ServerSocket free = new ServerSocket(0)) {
			imPort = free.getLocalPort();
		}
		Files.write(webapp.resolve("WEB-INF/wiseim.ini"), ("[IM]\nport=" + imPort + "\n").getBytes("UTF-8"));
		Server server = new Server(0);
		WebAppContext ctx = new WebAppContext(webapp.toString(), "/dalnerio");
		ctx.setParentLoaderPriority(true);
		ctx.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new AnnotationConfiguration() });
		ctx.setAttribute(WebInfConfiguration.CONTAINER_JAR_PATTERN, ".*/apache-jsp-[^/]*\\.jar$");
		server.setHandler(ctx);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/dalnerio/";
		CookieHandler.setDefault(new CookieManager());
		// the JVM's default mail session, over the system properties as the program's POP3 receiver takes it; else the
		// first mail a GreenMail server of a test receives makes it, over empty properties (no mail.pop3.port)
		Session.getDefaultInstance(System.getProperties());
		// the tables are checked and the administrator created in a timer task one second after the start
		long until = System.currentTimeMillis() + 10000;
		while (!AppRunner.isCheckingTable && System.currentTimeMillis() < until)
			Thread.sleep(100);
		until = System.currentTimeMillis() + 600000;
		while ((AppRunner.isCheckingTable || AppRunner.isInitData) && System.currentTimeMillis() < until)
			Thread.sleep(500);
		return base;
	}

	/** What .gitignore keeps out of src/main/webapp: the files a dev run of the program wrote there. */
	private static List<PathMatcher> writtenByTheProgram() throws IOException {
		List<PathMatcher> skip = new ArrayList<PathMatcher>();
		for (String line : Files.readAllLines(Path.of(".gitignore")))
			if (line.startsWith("src/main/webapp/"))
				skip.add(FileSystems.getDefault().getPathMatcher("glob:" + line.substring(16).replaceAll("/$", "")));
		return skip;
	}

	private static void copy(Path from, Path to, List<PathMatcher> skip) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			next: for (Path p : (Iterable<Path>) s::iterator) {
				for (Path q = from.relativize(p); q != null; q = q.getParent())
					for (PathMatcher m : skip)
						if (m.matches(q))
							continue next;
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void delete(Path p) throws IOException {
		if (!Files.exists(p))
			return;
		try (Stream<Path> s = Files.walk(p)) {
			s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** A browser: it keeps its session cookie. */
	public static class Client {
		final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NORMAL).build();

		public String get(String path) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(start() + path)).build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		}

		public String post(String path, String... nameValues) throws Exception {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < nameValues.length; i += 2)
				form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
			return http.send(HttpRequest.newBuilder(URI.create(start() + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		}

		public String login(String name, String password) throws Exception {
			return post("servlet/dalnerio.Login", "username", name, "password", password);
		}

		/** A RemoteScripting method: methodname and its arguments p0, p1, ... */
		public String call(String className, String method, String... args) throws Exception {
			String[] nv = new String[2 + args.length * 2];
			nv[0] = "methodname";
			nv[1] = method;
			for (int i = 0; i < args.length; i++) {
				nv[2 + i * 2] = "p" + i;
				nv[3 + i * 2] = args[i];
			}
			return post("servlet/" + className, nv);
		}

		/** A ZRPC method through zrpc.jsp, with its parameter object as JSON text. */
		public String zrpc(String className, String method, String json) throws Exception {
			return post("zrpc.jsp", "classname", className, "methodname", method, "parameter", json);
		}

		/** A request bean's public fields as bean.jsp shows them. */
		public String bean(String className, String... nameValues) throws Exception {
			StringBuilder q = new StringBuilder("bean.jsp?bean=" + className);
			for (int i = 0; i < nameValues.length; i += 2)
				q.append('&').append(nameValues[i]).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
			return get(q.toString());
		}
	}

	/** Closes a client's socket to the IM server and waits until the server has logged that connection out. */
	public static void closeIM(Socket s) throws Exception {
		int port = s.getLocalPort();
		s.close();
		for (int i = 0; i < 100; i++) {
			boolean open = false;
			for (Object o : new ArrayList<Object>(IM.server.Server.getInstance().Session2IDMap.keySet()))
				open |= ((InetSocketAddress) ((ProtocolSession) o).getRemoteAddress()).getPort() == port;
			if (!open)
				return;
			Thread.sleep(50);
		}
	}

	public static Client client(String name) throws Exception {
		Client c = new Client();
		assertEquals("<ok>true</ok>", c.login(name, "admin"));
		return c;
	}

	/** Logs the RemoteCaller client (the JVM's cookie handler that RPC.Call uses) in. */
	public static void rpcLogin(String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(start() + "servlet/dalnerio.Login").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + name + "&password=admin").getBytes("UTF-8"));
		assertEquals("<ok>true</ok>", new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** A RemoteCaller method; keys "i:x" and "b:x" put an int and a boolean. */
	public static RPCParameter rpc(String cls, String method, String... kv) throws Exception {
		RPCParameter p = new RPCParameter();
		for (int i = 0; i < kv.length; i += 2) {
			String k = kv[i];
			p.put(k.startsWith("i:") || k.startsWith("b:") ? k.substring(2) : k, k.startsWith("i:") ? (Object) Integer.valueOf(kv[i + 1])
					: k.startsWith("b:") ? (Object) Boolean.valueOf(kv[i + 1]) : kv[i + 1]);
		}
		return rpc(cls, method, p);
	}

	/** A RemoteCaller method through the program's own client, sollevex.RPC.Call (no session). */
	public static RPCParameter rpc(String className, String method, RPCParameter param) throws Exception {
		return RPC.Call(start() + "servlet/" + className, method, param);
	}
}
