/*
 * Reads a file of requests, one per line: a WSMessage.Request constant name, followed by
 * NAME=value words that name WSMessage.DataName constants. Each request goes to the service, and
 * the answer's code and extras are printed. The token answered to LOGIN goes with every later
 * request. Each listed item's id is kept under its name, so a later word such as FILEID=@Docs can
 * refer to it.
 */
package com.privenex.filemanager.webstorage.google;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;
import com.privenex.filemanager.webstorage.parcel.WSMessage;
import com.privenex.filemanager.webstorage.parcel.WSMessage.DataName;

import google.server.GoogleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the file manager's part for WSGoogleService in its host, Robolectric, against the
 * stand-in Google server of stubs/. Left out of the test run; the README's start command runs it:
 * mvn -q test -Dtest=WSGoogleServiceStart -Drequests=FILE -Daccount=ID:PASSWORD
 */
@RunWith(RobolectricTestRunner.class)
public class WSGoogleServiceStart {

	/**
	 * Sends the service the request intent as the file manager does and waits for its broadcast.
	 */
	static Intent send(WSGoogleService service, Intent intent) throws InterruptedException {
		String fmPackage = RuntimeEnvironment.getApplication().getPackageName();
		// The service answers to this package and action, so both are set on every request.
		intent.putExtra(DataName.FM_PACKAGE, fmPackage).putExtra(DataName.FM_ACTION, fmPackage + ".RESPONSE");
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Cleared first, so the first broadcast found below is this request's answer.
		application.clearBroadcastIntents();
		service.onStartCommand(intent, 0, 1);
		// Polls every 10 ms for at most 1000 rounds, about 10 seconds; if no answer has come by
		// then, get(0) throws.
		for (int i = 0; i < 1000 && application.getBroadcastIntents().isEmpty(); i++)
			Thread.sleep(10);
		// the file manager receives it in its own process
		Parcel parcel = Parcel.obtain();
		// Writing the intent to a Parcel and reading it back gives it as another process would
		// receive it, so FileInfoParcel extras pass through writeToParcel and CREATOR.
		application.getBroadcastIntents().get(0).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		received.setExtrasClassLoader(FileInfoParcel.class.getClassLoader());
		parcel.recycle();
		return received;
	}

	@Test
	public void start() throws Exception {
		// Splits at the first colon only, so x:y:z gives the account x and the password y:z.
		String[] account = System.getProperty("account").split(":", 2);
		GoogleServer server = new GoogleServer(account[0], account[1]);
		System.setProperty("google.server", server.url());
		WSGoogleService service = Robolectric.buildService(WSGoogleService.class).create().get();
		Map<String, String> ids = new HashMap<String, String>();
		String token = null;

		for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty())
				continue;
			// The first word must be a field name of WSMessage.Request, such as LOGIN; its value
			// is read by reflection.
			int request = WSMessage.Request.class.getField(words[0]).getInt(null);
			Intent intent = new Intent().putExtra(DataName.REQUEST, request).putExtra(DataName.AUTHTOKEN1, token);
			for (int i = 1; i < words.length; i++) {
				// Splits at the first =, so a value may itself contain =.
				String name = words[i].substring(0, words[i].indexOf('='));
				String value = words[i].substring(name.length() + 1);
				String key = (String) DataName.class.getField(name).get(null);
				// @name takes the id most recently listed under that name; a name never seen gives
				// null.
				if (value.startsWith("@"))
					value = ids.get(value.substring(1));
				if (name.equals("ISFOLDER"))
					intent.putExtra(key, Boolean.parseBoolean(value));
				else if (name.equals("ENTRY_NO"))
					intent.putExtra(key, Integer.parseInt(value));
				else
					intent.putExtra(key, value);
			}

			Intent response = send(service, intent);
			if (request == WSMessage.Request.LOGIN)
				token = response.getStringExtra(DataName.AUTHTOKEN1);
			System.out.println(words[0] + " -> " + response.getIntExtra(DataName.RESPONSE, 0) + " "
					+ nameOf(WSMessage.Response.class, response.getIntExtra(DataName.RESPONSE, 0)));
			for (String key : response.getExtras().keySet()) {
				Object value = response.getExtras().get(key);
				if (key.equals(DataName.REQUEST) || key.equals(DataName.RESPONSE))
					continue;
				// A single FileInfoParcel is wrapped in a list, so it prints like the entries of
				// FILE_LIST.
				if (value instanceof FileInfoParcel)
					value = List.of(value);
				if (!(value instanceof List)) {
					System.out.println("  " + nameOf(DataName.class, key) + "=" + value);
					continue;
				}
				for (Object parcel : (List<?>) value) {
					FileInfoParcel info = (FileInfoParcel) parcel;
					if (info.id != null)
						ids.put(info.name, info.id);
					System.out.println("  " + nameOf(DataName.class, key) + ": id=" + info.id + " name=" + info.name
							+ " path=" + info.path + " size=" + info.size + " folder=" + info.isFolder
							+ " modified=" + info.modifiedTime + " source=" + info.contentSource);
				}
			}
		}
		server.stop();
	}

	/**
	 * Returns the name of the first public field whose value equals value, or value's text when
	 * none does; the code of SUCCESS prints as SUCCESS.
	 */
	private static String nameOf(Class<?> constants, Object value) throws IllegalAccessException {
		for (Field field : constants.getFields())
			if (field.get(null).equals(value))
				return field.getName();
		return String.valueOf(value);
	}
}
