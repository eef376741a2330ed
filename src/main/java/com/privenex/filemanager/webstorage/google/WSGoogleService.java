/*
 * Receives request intents from a file manager, runs one Google storage operation per request on a
 * new background thread, and answers with a broadcast intent sent back to the package and action
 * named in the request. onCreate builds a single GoogleServiceOperation that every request reuses.
 * Before most operations, the worker thread sets the account id and the two auth tokens on that
 * shared object. Each response carries the request code, a result code that starts as failure, and
 * the service and login id values, plus extras specific to the request such as file lists or
 * property values.
 */
package com.privenex.filemanager.webstorage.google;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;
import com.privenex.filemanager.webstorage.parcel.WSMessage;

import java.util.ArrayList;

public class WSGoogleService extends IntentService {

	private Context context;
	/**
	 * Holds only the most recently started worker; each request replaces the reference while
	 * earlier threads keep running.
	 */
	private Thread runningThread = null;
	/**
	 * One instance shared by all worker threads; each request sets its account id and tokens on it
	 * just before calling the operation.
	 */
	private GoogleServiceOperation googleOperation;
	
	/**
	 * Gathers the values that getResponse turns into extras; request and result come from the
	 * constructor, and the other fields are filled afterwards from the request intent, staying 0
	 * or null on the null-intent path.
	 */
	private class ResponseMessage {
		public ResponseMessage(int request, int result) {
			this.request = request;
			this.result = result;
		}

		int request;
		int result;
		int service;

		String packageName;
		String action;
		String loginId;
	}

	public WSGoogleService() {
		super("WSGoogleService");
	}

	/**
	 * Copies the request, result, service and login id into extras, then routes the broadcast with
	 * the caller's package and action; in the null-intent case both are null, so the broadcast has
	 * no action and no package restriction.
	 */
	private Intent getResponse(ResponseMessage msg) {
		Intent nIntent = new Intent();
		nIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.REQUEST", msg.request);
		nIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.RESPONSE", msg.result);
		nIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.SERVICE", msg.service);
		nIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID", msg.loginId);
		nIntent.setPackage(msg.packageName);
		nIntent.setAction(msg.action);

		return nIntent;
	}

	@Override
	public void onCreate() {
		// Set before the operation object is built so it receives the service as its context.
		this.context = this;
		super.onCreate();
		googleOperation = new GoogleServiceOperation(context);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Calling onHandleIntent directly bypasses IntentService's own worker queue, so it runs on
		// the main thread and depends on the thread it starts; START_STICKY lets the system
		// restart the service, possibly with a null intent, which the null branch answers.
		onHandleIntent(intent);
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent can't name a reply package or action, so the reply uses request -1 and
		// FAILURE.
		if (intent == null) {

			ResponseMessage responseMessage = new ResponseMessage(-1,
					WSMessage.Response.FAILURE);
			Intent nIntent = getResponse(responseMessage);
			sendBroadcast(nIntent);

		} else {
			runningThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// A missing request extra yields 0, and the result starts as FAILURE so any
					// path that never assigns it reports failure.
					ResponseMessage responseMessage = new ResponseMessage(intent
							.getIntExtra(
									"com.privenex.filemanager.webstorage.enterprise.REQUEST", 0),
							WSMessage.Response.FAILURE);

					responseMessage.packageName = intent
							.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FM_PACKAGE");
					responseMessage.action = intent
							.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FM_ACTION");
					
					// Defaults to -1 when the caller sent no service value.
					responseMessage.service =
							intent.getIntExtra("com.privenex.filemanager.webstorage.enterprise.SERVICE", -1);
					responseMessage.loginId = intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID");
					// Applied before every case, login included, so the shared operation always
					// acts for the account named in this request.
					googleOperation.setAccountId(responseMessage.loginId);
					
					Intent response;
					// Each case stores the operation's return code, maps any exception to FAILURE,
					// and builds the response in finally, so a reply is prepared even when the
					// call throws.
					switch (responseMessage.request) {
					case WSMessage.Request.LOGIN:
						try {
							responseMessage.result = googleOperation.login(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PASSWORD"));
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);

							// The first token is attached whether login succeeded or not, carrying
							// whatever the operation holds at that moment.
							response.putExtra(
									"com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1",
									googleOperation.getAuthToken1());

						}
						break;
					case WSMessage.Request.LOGOUT:
						try {
							// Logout uses the tokens supplied by the caller rather than anything
							// kept from an earlier login.
							googleOperation.setAuthToken(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
							responseMessage.result = googleOperation.logout();
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
						}
						break;
					case WSMessage.Request.GET_FILE_LIST:
						// Created before the try so the finally block can attach it; after a
						// failure it holds whatever was added before the exception, possibly
						// nothing.
						ArrayList<FileInfoParcel> fileList = new ArrayList<FileInfoParcel>();
						FileInfoParcel fileInfoParcel = new FileInfoParcel();
						try {
							
							googleOperation.setAuthToken(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
							// The first argument is null; fileInfoParcel is filled by the
							// operation but not added to the response.
							responseMessage.result = googleOperation.getFileList(null,
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
									fileList,fileInfoParcel);
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
							response.putExtra("com.privenex.filemanager.webstorage.enterprise.FILE_LIST", fileList);
						}
						break;
					case WSMessage.Request.CREATE_FOLDER:
						// Declared outside the try so the finally block can send it even when
						// creation fails.
						FileInfoParcel fileInfo = new FileInfoParcel();
						try {
							googleOperation.setAuthToken(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));

							responseMessage.result = googleOperation.createFolder(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH2"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
									fileInfo
									);
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
							// The key spells its prefix "webstroage", unlike the other extras;
							// receivers must use this exact string, as the UPLOAD reply does.
							response.putExtra("com.privenex.filemanager.webstroage.enterprise.FILE_INFO", fileInfo);
						}
						break;
					case WSMessage.Request.DELETE:
						try {
							googleOperation.setAuthToken(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));

							responseMessage.result = googleOperation.delete(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
									intent.getBooleanExtra("com.privenex.filemanager.webstorage.enterprise.ISFOLDER", false));
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
						}
						break;
					case WSMessage.Request.DOWNLOAD:
						// Here the token setup sits outside the try, so an exception from it
						// leaves run without a broadcast or stopSelf.
						googleOperation.setAuthToken(
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						try {
							responseMessage.result = googleOperation.download(
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.CONTENT_SOURCE"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.EXT"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.EXT2"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILE_PATH"));
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
						}
						
						break;
					case WSMessage.Request.UPLOAD:
						FileInfoParcel createdFileInfo = new FileInfoParcel();
						// Same ordering as DOWNLOAD: token setup runs before the try block.
						googleOperation.setAuthToken(
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						try {
							responseMessage.result = googleOperation.upload(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILE_PATH"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
									createdFileInfo);
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
							response.putExtra("com.privenex.filemanager.webstroage.enterprise.FILE_INFO", createdFileInfo);
						}
						break;
					case WSMessage.Request.RENAME:
						try {
							googleOperation.setAuthToken(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
							responseMessage.result = 
									googleOperation.rename(
											intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
											intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH2"),
											intent.getBooleanExtra("com.privenex.filemanager.webstorage.enterprise.ISFOLDER", false));
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
						}
						break;
					case WSMessage.Request.SEARCH:
						ArrayList<FileInfoParcel> searchResult = new ArrayList<FileInfoParcel>();
						try {
							googleOperation.setAuthToken(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
							
							// Search results are returned under the same FILE_LIST key as a folder
							// listing.
							responseMessage.result = googleOperation.search(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.SEARCH_TEXT"),
									searchResult
									);
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
							response.putExtra("com.privenex.filemanager.webstorage.enterprise.FILE_LIST", searchResult);
						}
						break;
					case WSMessage.Request.IS_EMPTY:
						try {
							googleOperation.setAuthToken(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
							
							responseMessage.result = googleOperation.isEmpty(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH")
									);
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
						}
						break;
					case WSMessage.Request.GET_PROPERTY:
						// Created before the try so its field values are sent even on failure.
						FileProperty property = new FileProperty();
						try {
							googleOperation.setAuthToken(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
							
							responseMessage.result = googleOperation.getProperty(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
									intent.getIntExtra("com.privenex.filemanager.webstorage.enterprise.ENTRY_NO", 0),
									property
									);
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
							response.putExtra("com.privenex.filemanager.webstorage.enterprise.FOLDER_COUNT",property.folderCount);
							response.putExtra("com.privenex.filemanager.webstorage.enterprise.FILE_COUNT",property.fileCount);
							response.putExtra("com.privenex.filemanager.webstorage.enterprise.SIZE",property.size);
							// ENTRY_NO is sent back from the property object, letting the caller
							// match the reply to the entry it asked about.
							response.putExtra("com.privenex.filemanager.webstorage.enterprise.ENTRY_NO",property.entryNo);
							
						}
						break;
					case WSMessage.Request.CANCEL_ACTION: // cancel the upload or download in progress
						try {
							googleOperation.setAuthToken(
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
									intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
							
							// Acts on the shared operation object, which an upload or download
							// running on another worker thread is also using; the result is
							// SUCCESS whenever cancel returns without throwing.
							googleOperation.cancel();
							responseMessage.result = WSMessage.Response.SUCCESS;
						} catch (Exception e) {
							responseMessage.result = WSMessage.Response.FAILURE;
						} finally {
							response = getResponse(responseMessage);
						}
						break;

					// A request code with no case still gets a reply, with result FAILURE and the
					// routing values read above.
					default:
						// prepare the response message and invoke Intent for
						// broadcasting
						response = getResponse(responseMessage);
						break;
					}

					// send the broadcast message
					if (response != null)
						sendBroadcast(response);

					// stopSelf without a start id stops the service after this request even if
					// other workers are still running; a later request creates a new service
					// instance and a new operation object.
					stopSelf();
				}
			});

			// start returns at once, so onHandleIntent and onStartCommand return before the
			// operation finishes.
			runningThread.start();
		}

	}

	

}
