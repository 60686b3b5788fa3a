/*
 * Tests the app's local store and network library without the tab screens. AsyncDataAdapter keeps
 * running totals; NetManager downloads to a file or posts bytes and reports to an OnDownloadMsg
 * listener; NetXMLParse reads the code, data items, paging block and tags of a reply. The network
 * tests use a JDK HttpServer on a free loopback port and wait on the main looper until the
 * listener holds a result: either the completion object or the exception.
 */
package com.talrimex.skywalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;
import com.talrimex.skywalker.net.NetManager;
import com.talrimex.skywalker.net.NetXMLParse;
import com.talrimex.skywalker.net.TPageInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 6: the local store, file download and POST, reading a reply. */
public class LibraryTest extends SkywalkerHarness {

	private HttpServer http;
	/**
	 * When set, replies are sent chunked with no Content-Length.
	 */
	private boolean chunked;

	@Test
	public void localStoreAccumulatesInOneRow() {
		AsyncDataAdapter adapter = new AsyncDataAdapter(RuntimeEnvironment.getApplication()).open();
		// Two inserts of 0.5 km and 700 steps must add up in a single row to 1.0 and 1400, read
		// from columns 1 and 2.
		adapter.insertAsyncData(0.5f, 700);
		adapter.insertAsyncData(0.5f, 700);

		Cursor cursor = adapter.getDefaultAsyncData();
		assertEquals(1, cursor.getCount());
		assertEquals(1.0f, cursor.getFloat(1), 1e-6);
		assertEquals(1400, cursor.getInt(2));
		cursor.close();
		adapter.close();
	}

	@Test
	public void downloadWritesTheFileWithProgress() throws Exception {
		byte[] body = new byte[3000];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) i;
		serve(body);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.bin");
		// The old content at the target path must be replaced, not appended to.
		Files.write(file.toPath(), "an earlier copy".getBytes("UTF-8"));
		Listener listener = downloadTo(file);

		assertEquals(file.getPath(), listener.result);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		// The 3000 bytes are reported in more than one update, and the last update is 100.
		assertTrue(listener.percents.size() > 1);
		assertEquals(100, (int) listener.percents.get(listener.percents.size() - 1));
	}

	@Test
	public void downloadWithoutALengthGetsTheWholeBody() throws Exception {
		chunked = true;
		// Non-ASCII text checks that the bytes are written unchanged.
		serve("步数 1400".getBytes("UTF-8"));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chunked.txt");
		Listener listener = downloadTo(file);

		assertEquals(file.getPath(), listener.result);
		assertEquals("步数 1400", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void postSendsTheBytesAndGivesTheReply() throws Exception {
		serve(null);
		Listener listener = new Listener();

		NetManager manager = new NetManager();
		manager.setDownloadMsgListener(listener);
		// The byte-array overload sends a POST, and the reply body as a String becomes the result.
		manager.download(url(), "步数=42".getBytes("UTF-8"));
		idleUntil(() -> listener.result != null);

		assertEquals("POST 步数=42", listener.result);
	}

	@Test
	public void replyGivesCodeDataPagingAndTags() {
		NetXMLParse parse = new NetXMLParse();
		// Input that cannot be parsed gives -1 and leaves no result code.
		assertEquals(-1, parse.Parse("not xml"));
		assertNull(parse.GetResult());
		// A well-formed reply returns 0 even when its code is an error value; the code itself is
		// read with GetResult.
		assertEquals(0, parse.Parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><code>-4</code>"
				+ "<data><item><name>a</name><step>5</step></item><item><name>b</name></item></data>"
				+ "<pagingInfo><recordNum>12</recordNum><pageSize>5</pageSize><pageIndex>2</pageIndex><pageNum>3</pageNum></pagingInfo>"
				+ "<title>活动</title><empty></empty></root>"));

		assertEquals("-4", parse.GetResult());
		NetXMLParse.DataItem[] data = parse.GetData();
		assertEquals(2, data.length);
		// Items keep their children in order as key/value pairs, and one item may have fewer
		// children than another.
		assertEquals("step", data[0].arrItem[1].key);
		assertEquals("5", data[0].arrItem[1].value);
		assertEquals("b", data[1].arrItem[0].value);
		TPageInfo page = parse.GetPage();
		assertEquals(12, page.iRecordNum);
		assertEquals(5, page.iPageSize);
		assertEquals(2, page.iPageIndex);
		assertEquals(3, page.iPageNum);
		assertEquals("活动", parse.GetTagValue("title"));
		// An element with no text gives null.
		assertNull(parse.GetTagValue("empty"));
		// A code with no message of its own, such as 7, gets the default message.
		assertEquals("密码错误.", NetXMLParse.ChangeCodeToString(-4));
		assertEquals("未知错误.", NetXMLParse.ChangeCodeToString(7));
	}

	/** Serves the body to a GET, chunked with no length if asked; answers a POST with its method and the bytes it got. */
	private void serve(byte[] body) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] reply = body;
			if ("POST".equals(exchange.getRequestMethod()))
				reply = ("POST " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			// For the JDK server, length 0 means chunked encoding; any other value declares the
			// exact length.
			exchange.sendResponseHeaders(200, chunked ? 0 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		http.start();
	}

	/** Downloads to the file and waits for its end. */
	private Listener downloadTo(File file) throws InterruptedException {
		Listener listener = new Listener();
		NetManager manager = new NetManager();
		manager.setDownloadMsgListener(listener);
		manager.download(url(), file.getPath());
		idleUntil(() -> listener.result != null);
		return listener;
	}

	private String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/file";
	}

	@After
	public void stopHttp() {
		if (http != null)
			http.stop(0);
	}

	static class Listener implements NetManager.OnDownloadMsg {
		final List<Integer> percents = new ArrayList<Integer>();
		Object result;

		public void onDownloadConnect(NetManager manager) {
		}

		public void onDownloadUpdate(NetManager manager, int percent) {
			percents.add(percent);
		}

		public void onDownloadComplete(NetManager manager, Object obj) {
			result = obj;
		}

		public void onDownloadError(NetManager manager, Exception e) {
			result = e;
		}
	}
}
