/*
 * Wraps a remote FDRService REST interface in a singleton whose public request methods each start
 * a new thread, build a query URL from the stored host and session, and parse the XML reply into
 * an integer response code. The result is posted to an Android Handler, which calls the matching
 * ResponseListener callback on that handler's thread. Login stores host, credentials and session
 * ID in shared fields that every later request reads, and logout clears them and shuts the HTTP
 * client down. A volatile flag makes every request thread wait until a pending login has finished.
 * Each call on the shared client holds that client's monitor, so only one exchange runs at a time.
 */
package com.zenvator.fdrcontrol;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressLint("DefaultLocale")
public class FDRServiceClient {
	// Local constant definitions
	private static final String TAG = "FDRServiceClient";
	/**
	 * Milliseconds given to HttpConnectionParams when the client is built; login applies it to
	 * opening the connection.
	 */
	private static final int CONN_TIMEOUT = 10000;	// default timeout: 10 seconds
	/**
	 * Milliseconds the socket may wait for data during one request before the call fails and the
	 * request reports -101.
	 */
	private static final int SOCK_TIMEOUT = 100000;	// default timeout: 100 seconds
	
	// Singleton pattern
	private static FDRServiceClient theInstance = new FDRServiceClient();
	
	// Member data:
	//	* Connection parameters
	private String mHost = "";
	private String mUsername = "";
	private String mPassword = "";
	/**
	 * An empty string means no session; isLogin tests only its length, so any non-empty value sent
	 * back by login counts as logged in.
	 */
	private String mSessionId = "";
	/**
	 * Built lazily by the first login and set back to null after logout. Its monitor is the lock
	 * that makes httpGet, httpPost and the logout shutdown take turns.
	 */
	private DefaultHttpClient mHttpClient = null;
	/**
	 * Turns results from worker threads into listener callbacks; created once in the constructor
	 * and never replaced.
	 */
	private FDRSResponseHandler mRespHandler = null;
	private ResponseListener mResponseListener = null;
	/**
	 * Volatile because one thread sets it in login() while request threads poll it. Set before the
	 * login thread starts, so any request issued after login() waits for its outcome.
	 */
	private volatile boolean mIsWaitingLoginResponse = false;
	
	/**
	 * Used as Message.what to pick the callback in FDRSResponseHandler. COMD_NOP is dispatched to
	 * nothing.
	 */
	private static final int COMD_NOP = 0;
	private static final int COMD_LOGIN = 1;
	private static final int COMD_LOGOUT = 2;
	private static final int COMD_SET_TARGET_INFO = 3;
	private static final int COMD_GET_TARGET_INFO = 4;
	private static final int COMD_DELETE_TARGET = 5;
	private static final int COMD_ENROLL_TARGET = 6;
	private static final int COMD_FINALIZE_TEMPLATES = 7;
	
	// Instance access function for Singleton pattern
	public static FDRServiceClient instance() { return theInstance; }
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that runs this constructor, which
	 * is the thread that first loads the class through the static singleton field. That thread
	 * must already have a Looper.
	 */
	private FDRServiceClient() {
		mRespHandler = new FDRSResponseHandler(this);
	}
	
	// Accessors (getters)
	public String getHost() { return mHost; }
	public String getUsername() { return mUsername; }
	public String getPassword() { return mPassword; }
	/**
	 * True only when a client exists and a session ID is stored. Every request except login
	 * returns -100 without network traffic when this is false.
	 */
	public boolean isLogin() { return (mHttpClient != null && mSessionId.length() > 0); }
	
	// Functions for setting event listener
	public interface ResponseListener {
		public void onLoginResponse(int respCode);
		public void onLogoutResponse(int respCode);
		public void onSetTargetInfoResponse(int respCode, String targetId);
		public void onGetTargetInfoResponse(int respCode, String targetInfo);
		public void onDeleteTargetResponse(int respCode);
		public void onEnrollTargetResponse(int respCode);
		public void onFinalizeTemplatesResponse(int respCode);
	}
	
	/**
	 * A null listener is allowed; responses are then only logged. The field is read when each
	 * message is handled, so a listener set later still gets results already queued.
	 */
	public void setResponseListener(ResponseListener listener) {
		mResponseListener = listener;
	}
	
	// Request functions
	public void login(String host, String username, String password) {
		// Reset session information
		mHost = "";
		// Clearing the fields here makes isLogin false at once, so requests queued behind this
		// login cannot use the previous session.
		mUsername = "";
		mPassword = "";
		mSessionId = "";
		// Must happen before the thread starts; otherwise a request started right after this call
		// could miss the wait and see no session.
		mIsWaitingLoginResponse = true;
		
		// The arguments go to the runnable, and the outer fields are filled only on success, so a
		// failed login leaves them empty.
		Runnable r = new LoginRunnable(host, username, password);
		new Thread(r).start();
	}
	
	/**
	 * Logout runs even when not logged in; it then reports -100 and still closes any existing
	 * client.
	 */
	public void logout() {
		Runnable r = new LogoutRunnable();
		new Thread(r).start();
	}
	
	public void setTargetInfo(String targetId, String targetInfo) {
		Runnable r = new SetTargetInfoRunnable(targetId, targetInfo);
		new Thread(r).start();
	}
	
	public void getTargetInfo(String targetId) {
		Runnable r = new GetTargetInfoRunnable(targetId);
		new Thread(r).start();
	}
	
	public void deleteTarget(String targetId, String userId) {
		Runnable r = new DeleteTargetRunnable(targetId, userId);
		new Thread(r).start();
	}
	
	/**
	 * httpPost sends the whole backing array of imageBuf, so it must be array-backed, and its
	 * array, not its position or limit, decides what is uploaded.
	 */
	public void enrollTarget(String targetId, int imageNum, ByteBuffer imageBuf) {
		Runnable r = new EnrollTargetRunnable(targetId, imageNum, imageBuf);
		new Thread(r).start();
	}
	
	public void finalizeTemplates() {
		Runnable r = new FinalizeTemplatesRunnable();
		new Thread(r).start();
	}
	
	// Event handler
	private static class FDRSResponseHandler extends Handler {
		FDRServiceClient mFDRSClient;
		
		FDRSResponseHandler(FDRServiceClient fdrsClient) {
			mFDRSClient = fdrsClient;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the response code and what the command, for example "Response: -101
			// (4)" for a failed GetTargetInfo.
			Log.i(TAG, "Response: " + msg.arg1 + " (" + msg.what + ")");
			ResponseListener listener = mFDRSClient.mResponseListener;
			if(listener != null) {
				switch(msg.what) {
				case COMD_NOP:
					break;
				case COMD_LOGIN:
					listener.onLoginResponse(msg.arg1);
					break;
				case COMD_LOGOUT:
					listener.onLogoutResponse(msg.arg1);
					break;
				case COMD_SET_TARGET_INFO:
					listener.onSetTargetInfoResponse(msg.arg1, (String)msg.obj);
					break;
				case COMD_GET_TARGET_INFO:
					listener.onGetTargetInfoResponse(msg.arg1, (String)msg.obj);
					break;
				case COMD_DELETE_TARGET:
					listener.onDeleteTargetResponse(msg.arg1);
					break;
				case COMD_ENROLL_TARGET:
					listener.onEnrollTargetResponse(msg.arg1);
					break;
				case COMD_FINALIZE_TEMPLATES:
					listener.onFinalizeTemplatesResponse(msg.arg1);
					break;
				default:
					Log.e(TAG, "Unknown message type " + msg.what);
					break;
				}
			}
		}
	}
	
	// Functionalities for each request
	private class LoginRunnable implements Runnable {
		/**
		 * These fields shadow the outer ones on purpose; the assignments below copy them outward
		 * with FDRServiceClient.this only after a session ID arrives.
		 */
		String mHost = null;
		String mUsername = null;
		String mPassword = null;
		
		public LoginRunnable(String host, String username, String password) {
			mHost = host;
			mUsername = username;
			mPassword = password;
		}
		
		public void run() {
			// Stays -1 if an unexpected exception skips the code below.
			int respCode = -1;
			
			// Initial HTTP client
			if(mHttpClient == null) {
				// The client is reused across logins and rebuilt only after logout has set it to
				// null.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, SOCK_TIMEOUT);
				mHttpClient = new DefaultHttpClient(httpParameters);
			}
			
			// Request for Login()
			// http://<host>/FDRService/Login?account=xxxxx&password=xxxxx
			try {	
				// Encoding keeps characters such as '&' or '=' in the credentials from splitting
				// the query string.
				String safeUsername = URLEncoder.encode(mUsername, "UTF-8");
				String safePassword = URLEncoder.encode(mPassword, "UTF-8");
				String request = 
						String.format("http://%s/FDRService/Login?account=%s&password=%s", mHost, safeUsername, safePassword);
				// Never returns null: a failed or rejected HTTP call throws IOException, which
				// becomes -101 below.
				Document doc = documentFromHttpGet(request);
				if(doc != null) {
					// Only the first response element is read. Non-numeric text makes parseInt
					// throw, which the generic catch turns into -1.
					Node respNode = doc.getElementsByTagName("response").item(0);
					if(respNode != null)
						respCode = Integer.parseInt(respNode.getTextContent());
					else
						respCode = -201;	// Missing response item
					// A code of 0 with no session_id element still reports 0 to the listener, but
					// isLogin stays false, so later requests answer -100.
					if(respCode == 0) {
						// Obtain the session ID
						Node itemNode = doc.getElementsByTagName("session_id").item(0);
						if(itemNode != null) {
							// The session ID is set before the host, so isLogin can become true a
							// moment before mHost is stored. Request threads still wait on the
							// flag cleared after this block.
							mSessionId = itemNode.getTextContent();
							FDRServiceClient.this.mHost = mHost;
							FDRServiceClient.this.mUsername = mUsername;
							FDRServiceClient.this.mPassword = mPassword;
							Log.i(TAG, "session id received");
						}
					}
				}
			} catch(IOException ex) { 
				// Code map shared by all requests: -101 I/O or HTTP failure, -200 unparsable XML,
				// -201 no response element, -1 anything else, including
				// ParserConfigurationException and NumberFormatException.
				respCode = -101;
				Log.e(TAG, ex.toString());
			} catch(SAXException ex) { 
				respCode = -200; 
				Log.e(TAG, ex.toString());
			} catch(Exception ex) { 
				respCode = -1; 
				Log.e(TAG, ex.toString());
			}
			
			// Notify the login is complete, no matter succeed or failed
			mIsWaitingLoginResponse = false;
			
			// Sent after the flag is cleared, so waiting requests may run before the listener
			// hears the login result.
			Message m = mRespHandler.obtainMessage(COMD_LOGIN, respCode, 0, null);
			mRespHandler.sendMessage(m);
		}
	}
	
	private class LogoutRunnable implements Runnable {
		public void run() {
			// Polls every 10 ms. An interrupt is only printed and the loop goes on, so the thread
			// cannot leave while a login is pending.
			while (mIsWaitingLoginResponse) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// -100 is reported when there is no session to end.
			int respCode = -100;
			if(isLogin()) {
				// Request for Logout()
				// http://<host>/FDRService/Logout?session_id=xxxx
				String request = String.format("http://%s/FDRService/Logout?session_id=%s", mHost, mSessionId);
				// The session ID goes into the URL without encoding, as the server returned it.
				try {
					Document doc = documentFromHttpGet(request);
					if(doc != null) {
						Node respNode = doc.getElementsByTagName("response").item(0);
						if(respNode != null)
							respCode = Integer.parseInt(respNode.getTextContent());
						else
							respCode = -201;	// Missing response item
					}
				} catch(IOException ex) { 
					respCode = -101;
					Log.e(TAG, ex.toString());
				} catch(SAXException ex) { 
					respCode = -200; 
					Log.e(TAG, ex.toString());
				} catch(Exception ex) { 
					respCode = -1; 
					Log.e(TAG, ex.toString());
				}
			}
			
			// Reset session information
			mHost = "";
			// Local state is cleared whatever the server said, so a failed logout still ends the
			// session on this side.
			mUsername = "";
			mPassword = "";
			mSessionId = "";
			
			// The listener is told before the client is closed, so the callback may run while the
			// shutdown is still waiting for another request.
			Message m = mRespHandler.obtainMessage(COMD_LOGOUT, respCode, 0, null);
			mRespHandler.sendMessage(m);
			
			// Close HTTP client
			DefaultHttpClient httpClient = mHttpClient;
			if(httpClient != null) {
				// Requests already holding the client finish before it is shut down
				synchronized(httpClient) {
					// Taking the monitor first means a request that already holds the client
					// finishes before its connections are closed.
					httpClient.getConnectionManager().shutdown();
				}
				// Requests that captured the old client before this line still hold it; one that
				// starts after the shutdown fails, and its exception is logged.
				mHttpClient = null;
			}
		}
	}
	
	private class SetTargetInfoRunnable implements Runnable {
		String mTargetId = null;
		String mTargetInfo = null;
		
		public SetTargetInfoRunnable(String targetId, String targetInfo) {
			mTargetId = targetId;
			mTargetInfo = targetInfo;
		}
		
		public void run() {
			// The same wait as in logout, so a target request issued right after login() uses the
			// new session.
			while (mIsWaitingLoginResponse) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			int respCode = -100;
			// An empty string is sent to the listener whenever the request fails or the reply has
			// no target_id.
			String targetId = "";
			if(isLogin()) {
				try {
					// Request for SetTargetInfo()
					// http://<host>/FDRService/SetTargetInfo?session_id=xxxx&target_id=xxxx
					String safeTargetId = URLEncoder.encode(mTargetId, "UTF-8");
					String request = 
							String.format("http://%s/FDRService/SetTargetInfo?session_id=%s&target_id=%s", 
									mHost, mSessionId, safeTargetId);
					// The info text is posted as UTF-8 plain text in the request body, not in the
					// URL.
					ByteBuffer buffer = ByteBuffer.wrap(mTargetInfo.getBytes("UTF-8"));
					Document doc = documentFromHttpPost(request, "text/plain", buffer);
					if(doc != null) {
						Node respNode = doc.getElementsByTagName("response").item(0);
						if(respNode != null)
							respCode = Integer.parseInt(respNode.getTextContent());
						else
							respCode = -201;	// Missing response item
						
						// The target_id is read even when the response code is nonzero or missing.
						Node tarIdNode = doc.getElementsByTagName("target_id").item(0);
						if(tarIdNode != null)
							targetId = tarIdNode.getTextContent();
					}
				} catch(IOException ex) { 
					respCode = -101;
					Log.e(TAG, ex.toString());
				} catch(SAXException ex) { 
					respCode = -200; 
					Log.e(TAG, ex.toString());
				} catch(Exception ex) { 
					respCode = -1; 
					Log.e(TAG, ex.toString());
				}
			}
			
			// The target ID returned by the server goes to the listener through msg.obj.
			Message m = mRespHandler.obtainMessage(COMD_SET_TARGET_INFO, respCode, 0, targetId);
			mRespHandler.sendMessage(m);
		}
	}
	
	private class GetTargetInfoRunnable implements Runnable {
		String mTargetId = null;
		
		public GetTargetInfoRunnable(String targetId) {
			mTargetId = targetId;
		}
		
		public void run() {
			while (mIsWaitingLoginResponse) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			int respCode = -100;
			// An empty string is reported when there is no session, on failure, or when
			// target_info is absent.
			String targetInfo = "";
			if(isLogin()) {
				try {
					// Request for GetTargetInfo()
					// http://<host>/FDRService/GetTargetInfo?session_id=xxxx&target_id=xxxx
					String safeTargetId = URLEncoder.encode(mTargetId, "UTF-8");
					String request = 
							String.format("http://%s/FDRService/GetTargetInfo?session_id=%s&target_id=%s", 
									mHost, mSessionId, safeTargetId);
					Document doc = documentFromHttpGet(request);
					if(doc != null) {
						Node respNode = doc.getElementsByTagName("response").item(0);
						if(respNode != null)
							respCode = Integer.parseInt(respNode.getTextContent());
						else
							respCode = -201;	// Missing response item
						
						// getTextContent joins all text under the element, so nested markup comes
						// back as plain concatenated text.
						Node tarInfoNode = doc.getElementsByTagName("target_info").item(0);
						if(tarInfoNode != null)
							targetInfo = tarInfoNode.getTextContent();
					}
				} catch(IOException ex) { 
					respCode = -101;
					Log.e(TAG, ex.toString());
				} catch(SAXException ex) { 
					respCode = -200; 
					Log.e(TAG, ex.toString());
				} catch(Exception ex) { 
					respCode = -1; 
					Log.e(TAG, ex.toString());
				}
			}
			
			Message m = mRespHandler.obtainMessage(COMD_GET_TARGET_INFO, respCode, 0, targetInfo);
			mRespHandler.sendMessage(m);
		}
	}
	
	private class DeleteTargetRunnable implements Runnable {
		String mTargetId = null;
		String mUserId = null;
		
		public DeleteTargetRunnable(String targetId, String userId) {
			mTargetId = targetId;
			mUserId = userId;
		}
		
		public void run() {
			while (mIsWaitingLoginResponse) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			int respCode = -100;
			if(isLogin()) {
				try {
					// Request for DeleteTarget()
					// http://<host>/FDRService/DeleteTarget?session_id=xxxx&target_id=xxxx&user_id=xxxx
					String safeTargetId = URLEncoder.encode(mTargetId, "UTF-8");
					// Both IDs are encoded separately; a null ID makes encode throw, which is
					// reported as -1.
					String safeUserId = URLEncoder.encode(mUserId, "UTF-8");
					String request = 
							String.format("http://%s/FDRService/DeleteTarget?session_id=%s&target_id=%s&user_id=%s", 
									mHost, mSessionId, safeTargetId, safeUserId);
					Document doc = documentFromHttpGet(request);
					if(doc != null) {
						Node respNode = doc.getElementsByTagName("response").item(0);
						if(respNode != null)
							respCode = Integer.parseInt(respNode.getTextContent());
						else
							respCode = -201;	// Missing response item
					}
				} catch(IOException ex) { 
					respCode = -101;
					Log.e(TAG, ex.toString());
				} catch(SAXException ex) { 
					respCode = -200; 
					Log.e(TAG, ex.toString());
				} catch(Exception ex) { 
					respCode = -1; 
					Log.e(TAG, ex.toString());
				}
			}
			
			Message m = mRespHandler.obtainMessage(COMD_DELETE_TARGET, respCode, 0, null);
			mRespHandler.sendMessage(m);
		}
	}
	
	private class EnrollTargetRunnable implements Runnable {
		String mTargetId = null;
		int mImageNum = 0;
		ByteBuffer mImageBuf = null;
		
		public EnrollTargetRunnable(String targetId, int imageNum, ByteBuffer imageBuf) {
			mTargetId = targetId;
			mImageNum = imageNum;
			mImageBuf = imageBuf;
		}
		
		public void run() {
			while (mIsWaitingLoginResponse) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			int respCode = -100;
			if(isLogin()) {
				try {
					// Request for EnrollTarget()
					// http://<host>/FDRService/EnrollTarget?session_id=xxxx&target_id=xxxx&image_num=xx
					// with binary data
					String safeTargetId = URLEncoder.encode(mTargetId, "UTF-8");
					// image_num is formatted as a decimal number and passed with the image data in
					// the same request.
					String request = 
							String.format("http://%s/FDRService/EnrollTarget?session_id=%s&target_id=%s&image_num=%d", 
									mHost, mSessionId, safeTargetId, mImageNum);
					// The buffer is captured when enrollTarget is called, so changing its array
					// before this thread posts changes what is sent.
					Document doc = 
							documentFromHttpPost(request, 
									"application/octet-stream", 
									mImageBuf);
					if(doc != null) {
						Node respNode = doc.getElementsByTagName("response").item(0);
						if(respNode != null)
							respCode = Integer.parseInt(respNode.getTextContent());
						else
							respCode = -201;	// Missing response item
					}
				} catch(IOException ex) { 
					respCode = -101;
					Log.e(TAG, ex.toString());
				} catch(SAXException ex) { 
					respCode = -200; 
					Log.e(TAG, ex.toString());
				} catch(Exception ex) { 
					respCode = -1; 
					Log.e(TAG, ex.toString());
				}
			}
			
			// Only the code comes back; the reply carries no data for the listener.
			Message m = mRespHandler.obtainMessage(COMD_ENROLL_TARGET, respCode, 0, null);
			mRespHandler.sendMessage(m);
		}
	}
	
	private class FinalizeTemplatesRunnable implements Runnable {
		public FinalizeTemplatesRunnable() {
		}
		
		public void run() {
			while (mIsWaitingLoginResponse) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			int respCode = -100;
			if(isLogin()) {
				// Request for FinalizeTemplates()
				// http://<host>/FDRService/FinalizeTemplates?session_id=xxxx
				String request = String.format("http://%s/FDRService/FinalizeTemplates?session_id=%s", mHost, mSessionId);
				// Unlike the target requests, this URL has no caller-supplied parameters, so
				// nothing is encoded.
				try {
					Document doc = documentFromHttpGet(request);
					if(doc != null) {
						Node respNode = doc.getElementsByTagName("response").item(0);
						if(respNode != null)
							respCode = Integer.parseInt(respNode.getTextContent());
						else
							respCode = -201;	// Missing response item
					}
				} catch(IOException ex) { 
					respCode = -101;
					Log.e(TAG, ex.toString());
				} catch(SAXException ex) { 
					respCode = -200; 
					Log.e(TAG, ex.toString());
				} catch(Exception ex) { 
					respCode = -1; 
					Log.e(TAG, ex.toString());
				}
			}
			
			Message m = mRespHandler.obtainMessage(COMD_FINALIZE_TEMPLATES, respCode, 0, null);
			mRespHandler.sendMessage(m);
		}
	}
	
	// Functions for RESTful API calling
	private Document documentFromHttpPost(String uri, String type, ByteBuffer buffer) 
			throws ParserConfigurationException, SAXException, IOException {
		// Null means no client or a failed call. It is turned into an IOException so callers
		// report -101 instead of parsing nothing.
		String response = httpPost(uri, type, buffer);
		if(response != null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded, so the text read from the reply does not have
			// their replacement text put in.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(response));
			Document doc = db.parse(is);
			// Merges adjacent text nodes so each element's text is held in one node before the
			// callers read it.
			doc.getDocumentElement().normalize();
			return doc;
		} else
			throw new IOException("Http post failed."); 
	}
	
	private String httpPost(String uri, String type, ByteBuffer buffer) {
		// Read into a local once so a logout that sets the field to null midway cannot leave this
		// method with a null client.
		DefaultHttpClient httpClient = mHttpClient;
		if(httpClient == null)
			return null;	// Logged out meanwhile
		// Serializes all HTTP exchanges on this client and lets logout wait for the current one to
		// end.
		synchronized(httpClient) {
			// The query string carries credentials, so only the path is logged
			Log.i(TAG, String.format("httpPost: %s", uri.replaceAll("\\?.*$", "")));
			// capacity, not remaining, is logged, matching the full backing array that is sent.
			Log.i(TAG, String.format("type: %s, size: %d", type, buffer.capacity()));
			String content = null;
			HttpPost post = new HttpPost(uri);
			// array() throws for a buffer without an accessible array; that exception escapes this
			// method and is reported by the caller as -1.
			byte[] data = buffer.array();
			ByteArrayEntity reqEntity = new ByteArrayEntity(data);
			reqEntity.setContentType(type);
			post.setEntity(reqEntity);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				// BasicResponseHandler throws for a status of 300 or more. That exception is
				// caught here and content stays null, which the caller turns into -101.
				content = httpClient.execute(post, responseHandler);
				Log.d(TAG, "response: " + content);
			} catch (Exception e) {
				if(e.getCause() != null)
					Log.e(TAG, "cause: " + e.getCause().toString());
				Log.e(TAG, e.toString());
			} finally {
				// Runs after success too; it releases the request's connection before the lock is
				// given up.
				post.abort();
			}
			return content;
		}
	}
	
	private Document documentFromHttpGet(String uri) 
			throws ParserConfigurationException, SAXException, IOException {
		String response = httpGet(uri);
		if(response != null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(response));
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			return doc;
		} else
			throw new IOException("Http get failed."); 
	}
	
	private String httpGet(String uri) {
		// Same null check as httpPost, for a request that starts after logout has dropped the
		// client.
		DefaultHttpClient httpClient = mHttpClient;
		if(httpClient == null)
			return null;	// Logged out meanwhile
		synchronized(httpClient) {
			// The query string carries credentials, so only the path is logged
			Log.i(TAG, "httpGet: " + uri.replaceAll("\\?.*$", ""));
			String content = null;
			HttpGet httpget = new HttpGet(uri);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				// The whole body is read as a string while the monitor is held, so a large reply
				// delays every other request.
				content = httpClient.execute(httpget, responseHandler);
				Log.d(TAG, "response: " + content);
			} catch (Exception e) {
				if(e.getCause() != null)
					Log.e(TAG, "cause: " + e.getCause().toString());
				Log.e(TAG, e.toString());
			} finally {
				// Releases the connection in every case so the next request can use the client.
				httpget.abort();
			}
			return content;
		}
	}
}
