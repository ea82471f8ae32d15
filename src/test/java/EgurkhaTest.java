/*
 * Runs the egurkha servlet end to end as a container would, with no container. Before each test
 * the pmi.cell property is set and init is called; each GET query is then split into a parameter
 * table and sent through dynamic proxies for the request and response. Only the body lines holding
 * "=" are compared, so progress and error text drop out of the measure checks. The concurrency
 * tests hold one request in the middle of writing its report through a latch-gated writer, then
 * send others to see which of them wait. The JVM-wide levels kept by the stub PmiClient outlive
 * each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The servlet as its container joins it: init(ServletConfig), then GET requests, on the stand-in's cells.
class EgurkhaTest {
	/**
	 * Ends in "module=" so that each test appends a module name; summary=true is needed for any
	 * report at all (see answersNothingOutOfBounds).
	 */
	static final String SERVER1 = "hostname=node1&server=server1&summary=true&module=";
	/**
	 * The five report lines for node1/server1 with summary on, in the order they are written; list
	 * equality also checks that order.
	 */
	static final List WEB_APP = Arrays.asList(
		"webAppModule:server1_webAppModule:numLoadedServlets=2",
		"webAppModule:server1_DefaultApplication.war:totalRequests=12@3400.0",
		"webAppModule:server1_webAppModule.servlets:concurrentRequests=1.5",
		"webAppModule:server1_Snoop:numErrors=3",
		"webAppModule:server1_Hello:responseTime=42.5");
	egurkha servlet = new egurkha();

	@BeforeEach
	void init() throws Exception {
		// The stub PmiClient reads the file named here each time it is built. One test points it
		// at another file, so it is reset before every test.
		System.setProperty("pmi.cell", "stubs/cell.txt");
		// The config proxy has no parameters or writer, so every config method answers null.
		servlet.init((ServletConfig) proxy(ServletConfig.class, null, null));
	}

	/**
	 * Returns the whole body, progress and error lines included.
	 */
	String get(String query) throws Exception {
		StringWriter body = new StringWriter();
		get(query, body);
		return body.toString();
	}

	/**
	 * Each pair splits at its first '=', so "a=b=c" gives a="b=c". A pair with no '=' throws, and
	 * a parameter that is not sent reads as null from the table.
	 */
	void get(String query, Writer body) throws Exception {
		Hashtable params = new Hashtable();
		for (String param : query.split("&"))
			params.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		// A PrintWriter built on a Writer does not buffer, so each write reaches the body at once;
		// this is what lets the blocked writer catch the first write.
		servlet.service((HttpServletRequest) proxy(HttpServletRequest.class, params, null),
			(HttpServletResponse) proxy(HttpServletResponse.class, null, new PrintWriter(body)));
	}

	/**
	 * Answers by method name only: getMethod gives "GET", getParameter reads params, getWriter
	 * gives writer, and every other method gives null.
	 */
	static Object proxy(Class type, Hashtable params, PrintWriter writer) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (self, method, args) ->
			method.getName().equals("getMethod") ? "GET"
			: method.getName().equals("getParameter") ? params.get(args[0])
			: method.getName().equals("getWriter") ? writer : null);
	}

	static List measures(String body) {
		List lines = new ArrayList();
		for (String line : body.split("\n"))
			if (line.contains("="))
				lines.add(line);
		return lines;
	}

	@Test
	void reportsEveryKindOfMeasure() throws Exception {
		assertEquals(WEB_APP, measures(get(SERVER1 + "webAppModule")));
		// With summary=false only the module-level line, numLoadedServlets=2, is left.
		assertEquals(WEB_APP.subList(0, 1), measures(get("hostname=node1&server=server1&summary=false&module=webAppModule")));
	}

	@Test
	void narrowsTheWebApp() throws Exception {
		// With webapp=true the third line names the war instead of webAppModule.servlets; the
		// value 1.5 is unchanged.
		assertEquals(Arrays.asList(WEB_APP.get(0), WEB_APP.get(1),
			"webAppModule:server1_DefaultApplication.war:concurrentRequests=1.5", WEB_APP.get(3), WEB_APP.get(4)),
			measures(get(SERVER1 + "webAppModule&webapp=true")));
		// servlets=false keeps the module, war and servlets-collection lines (0 to 2);
		// servlets=true keeps only the two per-servlet lines (3 and 4).
		assertEquals(WEB_APP.subList(0, 3), measures(get(SERVER1 + "webAppModule&servlets=false")));
		assertEquals(WEB_APP.subList(3, 5), measures(get(SERVER1 + "webAppModule&servlets=true")));
	}

	@Test
	void narrowsTheMeasures() throws Exception {
		assertEquals(Arrays.asList("transactionModule:server1_transactionModule:localTransCommitted=30"),
			measures(get(SERVER1 + "transactionModule&transaction=local")));
		assertEquals(Arrays.asList("transactionModule:server1_transactionModule:globalTransCommitted=8"),
			measures(get(SERVER1 + "transactionModule&transaction=global")));
		assertEquals(Arrays.asList("beanModule:server1_beanModule:instantiates=9", "beanModule:server1_beanModule:destroys=4",
			"beanModule:server1_beanModule:totalMethodCalls=120", "beanModule:server1_beanModule:avgMethodRt=120@600.0",
			"beanModule:server1_beanModule:avgCreateTime=9@45.0", "beanModule:server1_beanModule:poolSize=5.0",
			"beanModule:server1_Counter:instantiates=2"),
			measures(get(SERVER1 + "beanModule")));
	}

	@Test
	void autoLevelRaisesALevelZeroModule() throws Exception {
		// The level-0 check must come first: once autoLevel raises the level it stays raised for
		// the rest of the JVM.
		assertEquals(Arrays.asList(), measures(get(SERVER1 + "threadPoolModule")));
		assertEquals(Arrays.asList("threadPoolModule:server1_threadPoolModule:poolSize=10.0"),
			measures(get(SERVER1 + "threadPoolModule&autoLevel=true")));
		// each module of each node's server is raised once
		assertEquals(Arrays.asList("orbPerfModule:server1_orbPerfModule:totalRequests=6"),
			measures(get(SERVER1 + "orbPerfModule&autoLevel=true")));
		// node3/server1 is its own key, so it is raised separately and reports its own pool size
		// of 4.0.
		assertEquals(Arrays.asList("threadPoolModule:server1_threadPoolModule:poolSize=4.0"),
			measures(get("hostname=node3&server=server1&summary=true&module=threadPoolModule&autoLevel=true")));
	}

	@Test
	void connectsThroughTheDeploymentManager() throws Exception {
		String query = SERVER1 + "webAppModule&ndmanager=localhost&connectorport=";
		// 8880 matches the cell's connector; 8881 gives only the escaped error text.
		assertEquals(WEB_APP, measures(get(query + "8880")));
		String body = get(query + "8881");
		assertTrue(body.contains("no connector at &quot;localhost:8881&quot;"), body);
		assertEquals(Arrays.asList(), measures(body));
	}

	@Test
	void connectsToASecuredCell(@TempDir Path dir) throws Exception {
		// A secured cell with one server whose webAppModule is at level 7 and has a single member.
		Path cell = dir.resolve("cell.txt");
		Files.write(cell, Arrays.asList("connector localhost 8880", "security admin se:cret", "node node1", "server server1",
			"module webAppModule 7", "webAppModule int numLoadedServlets 2"));
		// This takes effect for clients built from now on; the next test's setup restores the
		// shared file.
		System.setProperty("pmi.cell", cell.toString());
		String query = SERVER1 + "webAppModule&user=admin&password=";
		// the caller's encoded form, then plain text, locally and through the deployment manager
		assertEquals(WEB_APP.subList(0, 1), measures(get(query + "26:38:22:34:72:26:9")));
		assertEquals(WEB_APP.subList(0, 1), measures(get(query + "se:cret&ndmanager=localhost&connectorport=8880")));
		// "secret" does not equal the cell's "se:cret", so it is refused. With no user parameter
		// at all, the name shows as null.
		String body = get(query + "secret");
		assertTrue(body.contains("refuses user &quot;admin&quot;"), body);
		assertEquals(Arrays.asList(), measures(body));
		assertTrue(get(SERVER1 + "webAppModule").contains("refuses user &quot;null&quot;"));
	}

	@Test
	void answersNothingOutOfBounds() throws Exception {
		// A query with no summary, or with no module, gets an empty body, not even an error line.
		assertEquals("", get("hostname=node1&server=server1&module=webAppModule"));
		assertEquals("", get("hostname=node1&server=server1&summary=true"));
	}

	// a body whose first write waits for release
	static StringWriter blocked(CountDownLatch writing, CountDownLatch release) {
		return new StringWriter() {
			// PrintWriter's string writes and newlines all arrive here. Each call counts down and
			// waits, but once release is at zero the waits return at once. The 10 s limit bounds a
			// stuck test, and an interrupt still lets the write go through.
			public void write(String str, int off, int len) {
				writing.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				super.write(str, off, len);
			}
		};
	}

	@Test
	void waitsForARunningRequestOfItsNodeWithinTheTimeOut() throws Exception {
		CountDownLatch writing = new CountDownLatch(1), release = new CountDownLatch(1);
		Writer blocked = blocked(writing, release);
		ExecutorService pool = Executors.newCachedThreadPool();
		pool.submit(() -> { get(SERVER1 + "webAppModule", blocked); return null; });
		// From here on, node1's request is stalled inside its report.
		assertTrue(writing.await(10, TimeUnit.SECONDS));
		// while node1's report is written, node2's connection is not made within 500 ms
		String node2 = "hostname=node2&server=server2&summary=true&module=webAppModule&timeout=";
		assertEquals(Arrays.asList(), measures(get(node2 + "500")));
		// Both requests are sent while node1 is still held. Neither may finish within a second,
		// even with timeout=500 on one and the non-numeric timeout on the other; both must give
		// full reports once released.
		Future second = pool.submit(() -> get(SERVER1 + "webAppModule&timeout=500"));
		Future other = pool.submit(() -> get(node2 + "soon"));
		Thread.sleep(1000);
		assertFalse(second.isDone());
		assertFalse(other.isDone());
		release.countDown();
		assertEquals(WEB_APP, measures((String) second.get()));
		assertEquals(Arrays.asList("webAppModule:server2_webAppModule:numLoadedServlets=1"), measures((String) other.get()));
	}

	@Test
	void keepsTheServersOfANodeWhileAnotherNodeConnects() throws Exception {
		CountDownLatch writing = new CountDownLatch(1), release = new CountDownLatch(1);
		StringWriter body = blocked(writing, release);
		// debug=yes makes the first write a progress line, so the hold falls after node1 has
		// connected.
		Future first = Executors.newSingleThreadExecutor().submit(() -> { get(SERVER1 + "webAppModule&debug=yes", body); return null; });
		assertTrue(writing.await(10, TimeUnit.SECONDS));
		// node1 is connected and writes its first debug line
		assertEquals(1, measures(get("hostname=node2&server=server2&summary=true&module=webAppModule")).size());
		release.countDown();
		first.get(10, TimeUnit.SECONDS);
		// After the release, node1's report is still complete, although node2 connected in the
		// meantime.
		assertEquals(WEB_APP, measures(body.toString()));
	}

	@Test
	void debugAddsTheProgressLines() throws Exception {
		String body = get(SERVER1 + "webAppModule&debug=yes");
		// Progress lines come before the measures, and the measure check ignores them.
		assertTrue(body.startsWith("PMI CLIENT IS NOT NULL!\nserver1\nTo get collection!\nAfter get collection!\n"), body);
		assertEquals(WEB_APP, measures(body));
		assertFalse(get(SERVER1 + "webAppModule").contains("PMI CLIENT"));
	}
}
