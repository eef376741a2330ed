/*
 * Each public method builds its request with open(), which adds the calling thread's bearer token,
 * writes any body with send(), and turns the HTTP status into a WSMessage.Response code with
 * response(). JSON answers are parsed by readJson() and copied into FileInfoParcel objects by
 * fill(). Tokens live in ThreadLocal slots, so a token set by login() or setAuthToken() is only
 * used by requests on that same thread. Uploads and downloads put their thread in a static set;
 * cancel() interrupts those threads, and copy() checks for the interrupt after every buffer.
 */
package com.privenex.filemanager.webstorage.google;

import android.content.Context;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;
import com.privenex.filemanager.webstorage.parcel.WSMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The client of Google's storage: Google Drive's REST API v3 over HTTPS. Each request returns a
 * WSMessage.Response code. When the system property google.server is set (http://127.0.0.1:PORT),
 * it takes the place of the scheme and host of every Google URL.
 */
public class GoogleServiceOperation {

	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final String FIELDS = "id,name,mimeType,size,modifiedTime";

	private Context context;
	// the service runs each request on a thread of its own, with its own account and tokens
	private final ThreadLocal<String> accountId = new ThreadLocal<String>();
	private final ThreadLocal<String> authToken1 = new ThreadLocal<String>();
	private final ThreadLocal<String> authToken2 = new ThreadLocal<String>();
	// threads of the uploads and downloads in progress, which a service created anew can still cancel
	private static final Set<Thread> transfers = Collections.synchronizedSet(new HashSet<Thread>());

	public GoogleServiceOperation(Context context) {
		this.context = context;
	}

	public void setAccountId(String accountId) {
		this.accountId.set(accountId);
	}

	public void setAuthToken(String authToken1, String authToken2) {
		this.authToken1.set(authToken1);
		this.authToken2.set(authToken2);
	}

	public String getAuthToken1() {
		return authToken1.get();
	}

	/**
	 * Clears this thread's token first, so open() sends the token request without an Authorization
	 * header. On a 2xx answer the access_token in the JSON body becomes the thread's token; on a
	 * failure the thread is left with none.
	 */
	public int login(String id, String password) throws Exception {
		authToken1.remove();
		HttpURLConnection conn = open(server("oauth2.googleapis.com") + "/token", "POST");
		send(conn, "application/x-www-form-urlencoded",
				"grant_type=password&username=" + encode(id) + "&password=" + encode(password));
		int result = response(conn);
		if (result == WSMessage.Response.SUCCESS)
			authToken1.set(readJson(conn).getString("access_token"));
		return result;
	}

	public int logout() throws Exception {
		HttpURLConnection conn = open(server("oauth2.googleapis.com") + "/revoke", "POST");
		// The token is sent for revoking and then dropped locally before the answer is read, so it
		// is gone even when revoking fails.
		send(conn, "application/x-www-form-urlencoded", "token=" + encode(authToken1.get()));
		authToken1.remove();
		return response(conn);
	}

	/**
	 * Lists the folder's children from the page that pageToken names (the first page when null).
	 */
	public int getFileList(String pageToken, String folderId, String path,
			ArrayList<FileInfoParcel> list, FileInfoParcel folderInfo) throws Exception {
		folderInfo.id = folderId;
		folderInfo.path = path;
		folderInfo.isFolder = true;
		// A null folderId becomes Drive's root alias, and the id is escaped and quoted in the
		// query: an id a'b gives 'a\'b' in parents.
		return list("'" + escape(folder(folderId)) + "' in parents and trashed = false", pageToken, path, list);
	}

	public int createFolder(String parentId, String name, String path, FileInfoParcel info) throws Exception {
		JSONObject metadata = new JSONObject().put("name", name).put("mimeType", FOLDER)
				.put("parents", new JSONArray().put(folder(parentId)));
		HttpURLConnection conn = open(drive() + "?fields=" + encode(FIELDS), "POST");
		send(conn, "application/json; charset=UTF-8", metadata.toString());
		return readFileInfo(conn, path, info);
	}

	public int delete(String id, String path, boolean isFolder) throws Exception {
		return response(open(file(id), "DELETE"));
	}

	public int download(String id, String contentSource, String ext, String ext2, String localPath) throws Exception {
		// A given contentSource is fetched as it is, so it may point at any server; without one,
		// the media URL is built from the id.
		HttpURLConnection conn = open(contentSource != null ? contentSource
				: file(id) + "?alt=media", "GET");
		transfers.add(Thread.currentThread());
		try {
			int result = response(conn);
			if (result == WSMessage.Response.SUCCESS) {
				OutputStream out = new FileOutputStream(localPath);
				copy(conn.getInputStream(), out);
				out.close();
			}
			return result;
		} catch (InterruptedIOException e) {
			conn.disconnect();
			throw e;
		} finally {
			ended();
		}
	}

	public int upload(String localPath, String parentId, String path, FileInfoParcel info) throws Exception {
		File file = new File(localPath);
		String boundary = UUID.randomUUID().toString();
		JSONObject metadata = new JSONObject().put("name", file.getName())
				.put("parents", new JSONArray().put(folder(parentId)));
		// The body is head, then the raw file bytes, then tail. Tail starts with CRLF to end the
		// file part before the closing boundary, which has two extra dashes.
		byte[] head = ("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + metadata
				+ "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

		HttpURLConnection conn = open(server("www.googleapis.com")
				+ "/upload/drive/v3/files?uploadType=multipart&fields=" + encode(FIELDS), "POST");
		transfers.add(Thread.currentThread());
		try {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
			// The exact length must be set before writing. For a 4-byte file it is head.length + 4
			// + tail.length; writing more or fewer bytes than that makes the connection throw.
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			OutputStream out = conn.getOutputStream();
			out.write(head);
			copy(new FileInputStream(file), out);
			out.write(tail);
			out.close();
		} catch (InterruptedIOException e) {
			conn.disconnect();
			throw e;
		} finally {
			ended();
		}
		// The answer is read after ended(), so a cancel() from now on no longer reaches this
		// thread. readFileInfo() then fills info with the new file's metadata under path.
		return readFileInfo(conn, path, info);
	}

	/**
	 * Stops the uploads and downloads in progress at their next buffer; they then fail.
	 */
	public void cancel() {
		// Iterating a Collections.synchronizedSet needs its lock held; otherwise a transfer adding
		// or removing itself during the loop could break the iteration.
		synchronized (transfers) {
			for (Thread transfer : transfers)
				transfer.interrupt();
		}
	}

	public int rename(String id, String newName, boolean isFolder) throws Exception {
		// HttpURLConnection has no PATCH
		HttpURLConnection conn = open(file(id), "POST");
		// Drive reads this header and treats the POST as a PATCH of the fields in the body.
		conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		send(conn, "application/json; charset=UTF-8", new JSONObject().put("name", newName).toString());
		return response(conn);
	}

	public int search(String text, ArrayList<FileInfoParcel> list) throws Exception {
		// Search covers every folder and passes a null path, so each result's path is only its
		// name. Quotes are escaped, so report's becomes 'report\'s'.
		return list("name contains '" + escape(text) + "' and trashed = false", null, null, list);
	}

	/**
	 * SUCCESS when the folder has no children, FAILURE when it has some.
	 */
	public int isEmpty(String folderId, String path) throws Exception {
		ArrayList<FileInfoParcel> children = new ArrayList<FileInfoParcel>();
		int result = getFileList(null, folderId, path, children, new FileInfoParcel());
		if (result != WSMessage.Response.SUCCESS)
			return result;
		return children.isEmpty() ? WSMessage.Response.SUCCESS : WSMessage.Response.FAILURE;
	}

	/**
	 * For a folder, the folders and files inside it at every depth and their total size; for a
	 * file, its size with a file count of one.
	 */
	public int getProperty(String id, int entryNo, FileProperty property) throws Exception {
		// property only accumulates: count() adds to its counters, so they must start at zero, as
		// they do in a new FileProperty.
		property.entryNo = entryNo;
		FileInfoParcel info = new FileInfoParcel();
		int result = readFileInfo(open(file(id) + "?fields=" + encode(FIELDS), "GET"), null, info);
		if (result != WSMessage.Response.SUCCESS)
			return result;
		if (info.isFolder)
			return count(id, property);
		property.fileCount = 1;
		property.size = info.size;
		return result;
	}

	private int count(String folderId, FileProperty property) throws Exception {
		ArrayList<FileInfoParcel> children = new ArrayList<FileInfoParcel>();
		int result = getFileList(null, folderId, null, children, new FileInfoParcel());
		// Depth first: each sub-folder is counted and walked before its next sibling. The loop
		// stops at the first failing listing and returns that code, leaving the counts gathered so
		// far in property.
		for (int i = 0; result == WSMessage.Response.SUCCESS && i < children.size(); i++) {
			FileInfoParcel child = children.get(i);
			if (child.isFolder) {
				property.folderCount++;
				result = count(child.id, property);
			} else {
				property.fileCount++;
				property.size += child.size;
			}
		}
		return result;
	}

	private int list(String q, String pageToken, String path, ArrayList<FileInfoParcel> list) throws Exception {
		// Requests pages until an answer has no nextPageToken, adding each page's files to list. A
		// failing page returns its code, with the earlier pages already in list.
		do {
			String url = drive() + "?q=" + encode(q) + "&fields=" + encode("nextPageToken,files(" + FIELDS + ")");
			HttpURLConnection conn = open(pageToken == null ? url : url + "&pageToken=" + encode(pageToken), "GET");
			int result = response(conn);
			if (result != WSMessage.Response.SUCCESS)
				return result;
			JSONObject json = readJson(conn);
			JSONArray files = json.getJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				FileInfoParcel info = new FileInfoParcel();
				fill(info, files.getJSONObject(i), path);
				list.add(info);
			}
			pageToken = json.optString("nextPageToken", null);
		} while (pageToken != null);
		return WSMessage.Response.SUCCESS;
	}

	private int readFileInfo(HttpURLConnection conn, String parentPath, FileInfoParcel info) throws Exception {
		int result = response(conn);
		if (result == WSMessage.Response.SUCCESS)
			fill(info, readJson(conn), parentPath);
		return result;
	}

	private void fill(FileInfoParcel info, JSONObject file, String parentPath) throws Exception {
		// The pattern needs three millisecond digits and a literal Z, read as UTC; a timestamp
		// without the millisecond part makes parse() throw.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		info.id = file.getString("id");
		info.name = file.getString("name");
		// The parent path is joined with one slash: / and a.txt give /a.txt, /Docs and a.txt give
		// /Docs/a.txt, and a null parent gives a.txt.
		info.path = parentPath == null ? info.name
				: parentPath.endsWith("/") ? parentPath + info.name : parentPath + "/" + info.name;
		info.isFolder = FOLDER.equals(file.getString("mimeType"));
		// Drive sends size as a JSON string, which optLong converts to a number; folders have no
		// size and get 0.
		info.size = file.optLong("size");
		info.modifiedTime = format.parse(file.getString("modifiedTime")).getTime();
		info.contentSource = info.isFolder ? null : file(info.id) + "?alt=media";
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if (authToken1.get() != null)
			conn.setRequestProperty("Authorization", "Bearer " + authToken1.get());
		return conn;
	}

	private static void send(HttpURLConnection conn, String contentType, String body) throws IOException {
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * 2xx is SUCCESS, an HTTP-named status its code of WSMessage.Response, another ERROR.
	 */
	private static int response(HttpURLConnection conn) throws IOException {
		// getResponseCode() sends the request if it has not gone out yet and waits for the status.
		// For example, 204 gives SUCCESS, 404 gives _404_NOT_FOUND and 418 gives ERROR.
		int status = conn.getResponseCode();
		if (status / 100 == 2)
			return WSMessage.Response.SUCCESS;
		switch (status) {
		case 400: return WSMessage.Response._400_BAD_REQUEST;
		case 401: return WSMessage.Response._401_UNAUTHORIZED;
		case 403: return WSMessage.Response._403_FORBIDDEN;
		case 404: return WSMessage.Response._404_NOT_FOUND;
		case 405: return WSMessage.Response._405_METHOD_NOT_ALLOWED;
		case 409: return WSMessage.Response._409_CONFLICT;
		case 411: return WSMessage.Response._411_LENGTH_REQUIRED;
		case 412: return WSMessage.Response._412_PRECONDITION_FAILED;
		case 415: return WSMessage.Response._415_UNSUPPORTED_MEDIA_TYPE;
		case 423: return WSMessage.Response._423_LOCKED;
		case 500: return WSMessage.Response._500_INTERNAL_SERVER_ERROR;
		case 502: return WSMessage.Response._502_BAD_GATEWAY;
		case 503: return WSMessage.Response._503_SERVICE_UNAVAILABLE;
		case 507: return WSMessage.Response._507_INSUFFICIENT_STORAGE;
		default: return WSMessage.Response.ERROR;
		}
	}

	/**
	 * Ends this thread's upload or download, so that a later cancel() leaves the thread alone.
	 */
	private void ended() {
		transfers.remove(Thread.currentThread());
		// Clears any interrupt flag that cancel() set, so the flag does not abort later work on
		// this thread.
		Thread.interrupted();
	}

	private static JSONObject readJson(HttpURLConnection conn) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(conn.getInputStream(), out);
		return new JSONObject(out.toString("UTF-8"));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// The interrupt check comes after each read, so a cancel takes effect only once the next
		// buffer of up to 8192 bytes arrives, and that buffer is not written. An interrupt does
		// not end a read that is blocked waiting for data.
		while ((read = in.read(buffer)) != -1) {
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedIOException("cancelled");
			out.write(buffer, 0, read);
		}
		in.close();
	}

	private static String server(String host) {
		return System.getProperty("google.server", "https://" + host);
	}

	private static String drive() {
		return server("www.googleapis.com") + "/drive/v3/files";
	}

	private static String file(String id) throws IOException {
		return drive() + "/" + encode(id);
	}

	private static String folder(String folderId) {
		// root is Drive's alias for the top folder of the drive.
		return folderId == null ? "root" : folderId;
	}

	private static String escape(String text) {
		// Backslashes are doubled before each quote gets one; in the other order, the backslash
		// put before a quote would be doubled too. a'b becomes a\'b, and a\b becomes a\\b.
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static String encode(String text) throws IOException {
		return URLEncoder.encode(text, "UTF-8");
	}
}
