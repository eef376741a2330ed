/*
 * Each test gets a fresh local GoogleServer with one account, points the service at it through the
 * google.server property and logs in during setUp. request() then sends intents that carry that
 * token through WSGoogleServiceStart.send, and the tests check the answered code and extras. The
 * cancel and concurrency tests call onStartCommand directly and search the broadcast intents
 * themselves, since several answers are pending at once.
 */
package com.privenex.filemanager.webstorage.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;
import com.privenex.filemanager.webstorage.parcel.WSMessage.DataName;
import com.privenex.filemanager.webstorage.parcel.WSMessage.Request;
import com.privenex.filemanager.webstorage.parcel.WSMessage.Response;

import com.sun.net.httpserver.HttpServer;

import google.server.GoogleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WSGoogleServiceTest {

	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	private GoogleServer server;
	private WSGoogleService service;
	private String token;

	@Before
	public void setUp() throws Exception {
		server = new GoogleServer("user@example.com", "secret");
		// Set before any request, because the service's URLs read the property on every call.
		System.setProperty("google.server", server.url());
		service = Robolectric.buildService(WSGoogleService.class).create().get();
		token = request(Request.LOGIN, DataName.LOGINID, "user@example.com", DataName.PASSWORD, "secret")
				.getStringExtra(DataName.AUTHTOKEN1);
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared so that nothing after this test points at the stopped server.
		System.clearProperty("google.server");
	}

	/**
	 * extras are name, value pairs, and the value's type picks the putExtra overload. A null value
	 * falls to the String case, so createFolder(null, ...) sends a null FILEID, which stands for
	 * the root.
	 */
	private Intent request(int request, Object... extras) throws Exception {
		Intent intent = new Intent().putExtra(DataName.REQUEST, request).putExtra(DataName.AUTHTOKEN1, token);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			else if (extras[i + 1] instanceof Integer)
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		}
		return WSGoogleServiceStart.send(service, intent);
	}

	private FileInfoParcel createFolder(String parentId, String name) throws Exception {
		// PATH "/" is the parent path, so a folder named Docs comes back with the path /Docs.
		return request(Request.CREATE_FOLDER, DataName.FILEID, parentId, DataName.PATH2, name, DataName.PATH, "/")
				.getParcelableExtra(DataName.FILE_INFO);
	}

	private FileInfoParcel upload(String parentId, String path, String name, String content) throws Exception {
		File file = new File(local.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		Intent response = request(Request.UPLOAD, DataName.FILE_PATH, file.getPath(), DataName.FILEID, parentId,
				DataName.PATH, path);
		assertEquals(Response.SUCCESS, code(response));
		return response.getParcelableExtra(DataName.FILE_INFO);
	}

	private ArrayList<FileInfoParcel> list(String folderId, String path) throws Exception {
		Intent response = request(Request.GET_FILE_LIST, DataName.FILEID, folderId, DataName.PATH, path);
		assertEquals(Response.SUCCESS, code(response));
		return response.getParcelableArrayListExtra(DataName.FILE_LIST);
	}

	private static int code(Intent response) {
		return response.getIntExtra(DataName.RESPONSE, 0);
	}

	@Test
	public void loginAnswersTheTokenToTheFileManager() throws Exception {
		Intent response = request(Request.LOGIN, DataName.LOGINID, "user@example.com", DataName.PASSWORD, "secret");
		assertEquals(Response.SUCCESS, code(response));
		assertEquals(Request.LOGIN, response.getIntExtra(DataName.REQUEST, 0));
		assertEquals("com.privenex.filemanager.webstorage.google.enterprise", response.getPackage());
		assertEquals(response.getPackage() + ".RESPONSE", response.getAction());
		assertNotNull(response.getStringExtra(DataName.AUTHTOKEN1));
	}

	@Test
	public void logoutEndsTheToken() throws Exception {
		assertEquals(Response.SUCCESS, code(request(Request.LOGOUT)));
		// The token revoked by LOGOUT is refused afterwards with 401.
		assertEquals(Response._401_UNAUTHORIZED, code(request(Request.GET_FILE_LIST, DataName.PATH, "/")));
	}

	@Test
	public void fileListHoldsTheFolderChildren() throws Exception {
		FileInfoParcel docs = createFolder(null, "Docs");
		upload(docs.id, "/Docs", "a.txt", "abc");
		createFolder(docs.id, "Sub");

		// Only Docs is in the root; a.txt and Sub are inside it.
		assertEquals(1, list(null, "/").size());
		ArrayList<FileInfoParcel> children = list(docs.id, "/Docs");
		assertEquals(2, children.size());
		// Children come back in creation order, because the server lists its items in insertion
		// order.
		assertEquals("/Docs/a.txt", children.get(0).path);
		assertFalse(children.get(0).isFolder);
		assertTrue(children.get(1).isFolder);
		assertTrue(children.get(1).modifiedTime > 0);
	}

	@Test
	public void createFolderAnswersTheNewFolder() throws Exception {
		FileInfoParcel docs = createFolder(null, "Docs");
		assertEquals("Docs", docs.name);
		assertEquals("/Docs", docs.path);
		assertTrue(docs.isFolder);
		assertEquals(docs.id, list(null, "/").get(0).id);
	}

	@Test
	public void deleteRemovesAFolderWithItsContent() throws Exception {
		FileInfoParcel docs = createFolder(null, "Docs");
		upload(docs.id, "/Docs", "a.txt", "abc");
		Intent response = request(Request.DELETE, DataName.FILEID, docs.id, DataName.PATH, "/Docs",
				DataName.ISFOLDER, true);
		assertEquals(Response.SUCCESS, code(response));
		// Deleting Docs also removes a.txt, so the root ends up empty.
		assertTrue(list(null, "/").isEmpty());
	}

	@Test
	public void downloadWritesTheContentToTheLocalPath() throws Exception {
		// The content holds CRLF, two dashes and a non-ASCII character, the bytes that matter to
		// multipart framing and to UTF-8 conversion. The downloaded copy must equal them byte for
		// byte.
		FileInfoParcel file = upload(null, "/", "a.bin", "content\r\n--x\u00e9");
		File target = new File(local.getRoot(), "copy.bin");
		Intent response = request(Request.DOWNLOAD, DataName.FILEID, file.id, DataName.CONTENT_SOURCE,
				file.contentSource, DataName.FILE_PATH, target.getPath());
		assertEquals(Response.SUCCESS, code(response));
		assertArrayEquals("content\r\n--x\u00e9".getBytes("UTF-8"), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void uploadAnswersTheNewFile() throws Exception {
		FileInfoParcel docs = createFolder(null, "Docs");
		FileInfoParcel file = upload(docs.id, "/Docs", "a.txt", "abcd");
		assertEquals("a.txt", file.name);
		assertEquals("/Docs/a.txt", file.path);
		assertEquals(4, file.size);
		assertEquals(file.id, list(docs.id, "/Docs").get(0).id);
	}

	@Test
	public void renameGivesTheNewName() throws Exception {
		FileInfoParcel file = upload(null, "/", "a.txt", "abc");
		Intent response = request(Request.RENAME, DataName.FILEID, file.id, DataName.PATH2, "b.txt",
				DataName.ISFOLDER, false);
		assertEquals(Response.SUCCESS, code(response));
		assertEquals("b.txt", list(null, "/").get(0).name);
	}

	@Test
	public void searchFindsNamesAtEveryDepth() throws Exception {
		FileInfoParcel docs = createFolder(null, "Docs");
		// The apostrophe must be escaped inside the quoted search query. notes.txt at the root
		// must not match, while the file inside Docs must.
		FileInfoParcel report = upload(docs.id, "/Docs", "report's.txt", "abc");
		upload(null, "/", "notes.txt", "abc");
		Intent response = request(Request.SEARCH, DataName.SEARCH_TEXT, "report's");
		assertEquals(Response.SUCCESS, code(response));
		ArrayList<FileInfoParcel> found = response.getParcelableArrayListExtra(DataName.FILE_LIST);
		assertEquals(1, found.size());
		assertEquals(report.id, found.get(0).id);
	}

	@Test
	public void isEmptyTellsAnEmptyFolderFromAFullOne() throws Exception {
		FileInfoParcel docs = createFolder(null, "Docs");
		assertEquals(Response.SUCCESS, code(request(Request.IS_EMPTY, DataName.FILEID, docs.id)));
		upload(docs.id, "/Docs", "a.txt", "abc");
		// Once the folder has a child, the answer turns from SUCCESS to FAILURE.
		assertEquals(Response.FAILURE, code(request(Request.IS_EMPTY, DataName.FILEID, docs.id)));
	}

	@Test
	public void propertiesCountAFolderAtEveryDepthAndAFile() throws Exception {
		FileInfoParcel docs = createFolder(null, "Docs");
		FileInfoParcel sub = createFolder(docs.id, "Sub");
		FileInfoParcel file = upload(docs.id, "/Docs", "a.txt", "abc");
		upload(sub.id, "/Docs/Sub", "b.txt", "hello");

		// Docs holds Sub and the 3-byte a.txt, and Sub holds the 5-byte b.txt. That gives one
		// folder, two files and 3 + 5 = 8 bytes, with ENTRY_NO 7 sent back unchanged.
		Intent folder = request(Request.GET_PROPERTY, DataName.FILEID, docs.id, DataName.ENTRY_NO, 7);
		assertEquals(Response.SUCCESS, code(folder));
		assertEquals(1, folder.getIntExtra(DataName.FOLDER_COUNT, -1));
		assertEquals(2, folder.getIntExtra(DataName.FILE_COUNT, -1));
		assertEquals(8, folder.getLongExtra(DataName.SIZE, -1));
		assertEquals(7, folder.getIntExtra(DataName.ENTRY_NO, -1));

		Intent single = request(Request.GET_PROPERTY, DataName.FILEID, file.id, DataName.ENTRY_NO, 2);
		// A file counts only itself: no folders, one file and its 3 bytes.
		assertEquals(0, single.getIntExtra(DataName.FOLDER_COUNT, -1));
		assertEquals(1, single.getIntExtra(DataName.FILE_COUNT, -1));
		assertEquals(3, single.getLongExtra(DataName.SIZE, -1));
	}

	@Test
	public void cancelStopsTheDownloadInProgressAndDeletesNothing() throws Exception {
		FileInfoParcel file = upload(null, "/", "a.txt", "abc");
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// A second local server on a free port plays the content source, so the download can be
		// held in the middle of its body.
		HttpServer source = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		source.createContext("/", exchange -> {
			// A length of 0 makes the body chunked, so the client cannot know where it ends and
			// keeps reading.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[100]);
			exchange.getResponseBody().flush();
			started.countDown();
			try {
				// Holds the body open after the first 100 bytes until the test has sent the
				// cancel.
				cancelled.await();
				exchange.getResponseBody().write(new byte[100]);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		source.start();
		// Sent straight to onStartCommand and not waited for here. It carries no token, since the
		// content source needs none.
		service.onStartCommand(new Intent().putExtra(DataName.REQUEST, Request.DOWNLOAD)
				.putExtra(DataName.CONTENT_SOURCE, "http://127.0.0.1:" + source.getAddress().getPort() + "/a")
				.putExtra(DataName.FILE_PATH, new File(local.getRoot(), "copy.bin").getPath()), 0, 1);
		// Waiting for the first bytes makes sure the download is in progress when the cancel
		// arrives.
		started.await();

		// The cancel carries the uploaded file's id; the last assert checks that this file is
		// still listed afterwards.
		service.onStartCommand(new Intent().putExtra(DataName.REQUEST, Request.CANCEL_ACTION)
				.putExtra(DataName.FILEID, file.id), 0, 1);
		assertEquals(Response.SUCCESS, code(broadcast(Request.CANCEL_ACTION)));
		// Releasing the source sends the next 100 bytes. The download's copy() reads them, sees
		// the interrupt and stops, and the answer must be FAILURE.
		cancelled.countDown();
		assertEquals(Response.FAILURE, code(broadcast(Request.DOWNLOAD)));
		source.stop(0);
		assertEquals(file.id, list(null, "/").get(0).id);
	}

	/** Waits for the answer to a request that was sent while others run. */
	private static Intent broadcast(int request) throws InterruptedException {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Every 10 ms for about 10 seconds, scans a copy of the broadcast list, since request
		// threads may add to it meanwhile, and returns the first answer whose REQUEST matches.
		for (int i = 0; i < 1000; i++, Thread.sleep(10))
			for (Intent intent : new ArrayList<Intent>(application.getBroadcastIntents()))
				if (intent.getIntExtra(DataName.REQUEST, 0) == request)
					return intent;
		throw new AssertionError("no answer to " + request);
	}

	@Test
	public void requestsAtOnceKeepTheirOwnTokens() throws Exception {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		application.clearBroadcastIntents();
		// All requests are sent at once: even ones carry the real token and odd ones the unknown
		// token other. LOGINID carries the index, so each answer can be matched to its request.
		for (int i = 0; i < 100; i++)
			service.onStartCommand(new Intent().putExtra(DataName.REQUEST, Request.GET_FILE_LIST)
					.putExtra(DataName.LOGINID, "" + i).putExtra(DataName.AUTHTOKEN1, i % 2 == 0 ? token : "other"), 0, 1);
		for (int i = 0; i < 1000 && application.getBroadcastIntents().size() < 100; i++)
			Thread.sleep(10);
		assertEquals(100, application.getBroadcastIntents().size());
		// An even index must get SUCCESS and an odd one 401; a token leaking between threads would
		// break this.
		for (Intent response : application.getBroadcastIntents())
			assertEquals(Integer.parseInt(response.getStringExtra(DataName.LOGINID)) % 2 == 0 ? Response.SUCCESS
					: Response._401_UNAUTHORIZED, code(response));
	}

	@Test
	public void failuresAreAnswered() throws Exception {
		Intent login = request(Request.LOGIN, DataName.LOGINID, "user@example.com", DataName.PASSWORD, "wrong");
		// The server refuses a wrong password with 400, and the answer then has no token.
		assertEquals(Response._400_BAD_REQUEST, code(login));
		assertNull(login.getStringExtra(DataName.AUTHTOKEN1));

		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		application.clearBroadcastIntents();
		// A null intent is answered at once with REQUEST -1 and FAILURE, so no wait is needed
		// before get(0).
		service.onStartCommand(null, 0, 1);
		Intent nullIntent = application.getBroadcastIntents().get(0);
		assertEquals(-1, nullIntent.getIntExtra(DataName.REQUEST, 0));
		assertEquals(Response.FAILURE, code(nullIntent));

		// An unknown request number is answered with FAILURE, and deleting an unknown id passes on
		// the server's 404.
		assertEquals(Response.FAILURE, code(request(999)));
		assertEquals(Response._404_NOT_FOUND, code(request(Request.DELETE, DataName.FILEID, "unknown")));
	}
}
