/*
 * Stand-in for the app's step server (http://api.stepserver.example/main.php). Not the real
 * server: a small working replacement written from the app's NetInterface and from what its
 * reply parsers read. Accounts live in memory. The app reaches it, URL unchanged, through the JVM's
 * proxy setting: http.proxyHost=127.0.0.1, http.proxyPort=<its port>.
 *
 * qt=101 login (email, password), 102 register (email, password, passwordAgain, phone),
 * 103 account totals (email), 104 add to the account (email, today = km, step),
 * 201 all accounts' totals. Reply: <root><code>N</code><data><item>...</item></data></root>,
 * code 0 success, else the codes of NetXMLParse.ChangeCodeToString.
 */
package stepserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StepServer implements HttpHandler {

	public static final int OK = 0;
	public static final int ERR_PARAM = -1;
	public static final int ERR_NO_ACCOUNT = -3;
	public static final int ERR_PASSWORD = -4;
	public static final int ERR_ACCOUNT_EXISTS = -5;

	public static class Account {
		public final String email;
		public final String password;
		public final String phone;
		public float total;
		public int step;

		Account(String email, String password, String phone) {
			this.email = email;
			this.password = password;
			this.phone = phone;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/* the qt of each request, in the order they came */
	private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public StepServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/main.php", this);
	}

	public static void main(String[] args) throws IOException {
		StepServer stepServer = new StepServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		stepServer.start();
		System.out.println("step server on 127.0.0.1:" + stepServer.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized Account account(String email) {
		return accounts.get(email);
	}

	public List<String> queries() {
		return queries;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		queries.add(params.get("qt"));
		byte[] body = answer(params).getBytes("UTF-8");

		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	synchronized String answer(Map<String, String> p) {
		String qt = p.get("qt");
		String email = p.get("email");

		if ("201".equals(qt)) {
			float total = 0;
			for (Account a : accounts.values())
				total += a.total;
			return reply(OK, "number", String.valueOf(accounts.size()), "total", String.valueOf(total));
		}
		if (!"101".equals(qt) && !"102".equals(qt) && !"103".equals(qt) && !"104".equals(qt))
			return reply(ERR_PARAM);
		if (email == null || email.length() == 0)
			return reply(ERR_PARAM);

		Account account = accounts.get(email);
		if ("102".equals(qt)) {
			String password = p.get("password");
			String phone = p.get("phone");
			if (password == null || password.length() == 0 || !password.equals(p.get("passwordAgain"))
					|| phone == null || phone.length() == 0)
				return reply(ERR_PARAM);
			if (account != null)
				return reply(ERR_ACCOUNT_EXISTS);
			accounts.put(email, new Account(email, password, phone));
			return reply(OK);
		}
		if (account == null)
			return reply(ERR_NO_ACCOUNT);

		if ("101".equals(qt)) {
			if (!account.password.equals(p.get("password")))
				return reply(ERR_PASSWORD);
			return reply(OK, "username", account.email, "phone", account.phone);
		}
		if ("104".equals(qt)) {
			try {
				float today = Float.parseFloat(p.get("today"));
				int step = Integer.parseInt(p.get("step"));
				account.total += today;
				account.step += step;
			} catch (RuntimeException e) {
				return reply(ERR_PARAM);
			}
		}
		return reply(OK, "total", String.valueOf(account.total), "step", String.valueOf(account.step));
	}

	/**
	 * The reply with one data item made of key, value pairs.
	 */
	private static String reply(int code, String... keyValues) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><code>");
		sb.append(code).append("</code><data><item>");
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			sb.append('<').append(keyValues[i]).append('>').append(escape(keyValues[i + 1])).append("</").append(keyValues[i]).append('>');
		return sb.append("</item></data></root>").toString();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
