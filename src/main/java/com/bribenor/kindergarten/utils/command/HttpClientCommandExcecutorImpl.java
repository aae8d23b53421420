/*
 * Runs commands by posting them as form-encoded JSON to the server's /command/ path and decoding
 * the JSON reply. A single instance owns a cookie store bound to a shared HTTP context, so each
 * short-lived DefaultHttpClient sends and receives the session cookies through that store. Before
 * each post, checkCookies makes sure both cookies exist, fetching /newsession/ once if they don't,
 * and caches the csrftoken value. After a reply, the context clears the session on the
 * not-logged-in code, or persists the cookies on success.
 */
package com.bribenor.kindergarten.utils.command;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bribenor.kindergarten.utils.SimpleCookie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClientCommandExcecutorImpl implements CommandExecutor{
	
	
	private String webServerUrl;
	
	private CommandExecutorContext context;
	
	private static HttpClientCommandExcecutorImpl _instance;
	// csrf token cache , will be used in this session for web service call.
	private String csrftoken = "";
	
	CookieStore cookieStore = new BasicCookieStore();

	HttpContext localContext = new BasicHttpContext();
	
	private static boolean DEBUG = false;
	
	private static String TAG = "[" + HttpClientCommandExcecutorImpl.class.getName() + "]";
	
	/**
	 * Binding the store to the context here means every request given localContext reads and
	 * writes this same store.
	 */
	private HttpClientCommandExcecutorImpl() {
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	};
	
	public static synchronized HttpClientCommandExcecutorImpl getInstance(Context c) {
		
		if (_instance == null) {
			_instance = new HttpClientCommandExcecutorImpl(new CommandExecutorContext(c));
		}
		return _instance;
	}

	/**
	 * Calls this() first so the store is already bound before the context loads the persisted
	 * cookies into it.
	 */
	private HttpClientCommandExcecutorImpl(CommandExecutorContext context){
		this();
		this.webServerUrl = context.getWebServerUrl();
		this.context = context;
		this.context.initializeCookieStore(cookieStore);
	}
	
	@Override
	public CommandExecutionResult executeCommand(Command cmd) throws CommandExecutorException {
		if (DEBUG) {
			Log.d(TAG, "start to execute cmd: " + cmd.getClass());
		}
		
		// If we don't have session in our cache, try to get new session from server.
		if (!checkCookies()) {	
			if (DEBUG) {
				Log.d(TAG, "1. no cookies in cookie store yet, try to get new session from server." );
			}

			try {
				newSession();
			} catch (IOException e) { 
				throw new CommandExecutorException(CommandExecutorException.MSG_CODE_IO_EEROR, e.getMessage(), e);
			}

			
			if (!checkCookies()) {
				if (DEBUG) {
					Log.d(TAG, "2. no cookies in cookie store yet after getting new session fro server" );
				}
				throw new CommandExecutorException(CommandExecutorException.MSG_CODE_IO_EEROR, "Faied to get new session cookies" , null);
			} else {
				if (DEBUG) {
					Log.d(TAG, "Get cookies from server" );
				}
			}
		}
		
		printCookie("begin to post command");
		
		//make json
		Gson gson = new GsonBuilder()
							.excludeFieldsWithoutExposeAnnotation()
							.serializeNulls()
							.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		
		String json_text =  gson.toJson(cmd);
		if (DEBUG) {
			Log.d(TAG, json_text);
		}
		
		String postData;
		try {
			// For example, the JSON text {"a":1} becomes json_text=%7B%22a%22%3A1%7D, followed by
			// the cached token as csrfmiddlewaretoken.
			postData = "json_text=" + URLEncoder.encode(json_text, "UTF-8")
							   + "&csrfmiddlewaretoken=" + URLEncoder.encode(this.csrftoken, "UTF-8");
		} catch (IOException e) { 
			throw new CommandExecutorException(CommandExecutorException.MSG_CODE_IO_EEROR, e.getMessage(), e);
		}
		if (DEBUG) {
			Log.d(TAG, "json_text=" + json_text);
		}
		if (DEBUG) {
			Log.d(TAG, "encoded post data=" + postData);
		}
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost	= new HttpPost(webServerUrl + "/command/");
			httpPost.setEntity(new StringEntity(postData));
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			httpPost.setHeader("Content-Language", "utf8");
			
			HttpResponse resp = httpClient.execute(httpPost, localContext);
			printCookie("Post");
			
			// Stays -1 when there is no status line, which then fails the 200 check below.
			int statusCode = -1;
			if (resp.getStatusLine() != null) {
				statusCode = resp.getStatusLine().getStatusCode();
			}
			if (DEBUG) {
				Log.d(TAG, "StatusCode=" + String.valueOf(statusCode));
			}
			
			// The body is read before the status check so that a failure message can include it;
			// toString decodes it with the platform default charset.
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			resp.getEntity().writeTo(outstream);
			String responseText = outstream.toString();

			if (statusCode != 200) {
				throw new CommandExecutorException(CommandExecutorException.MSG_CODE_SERVER_RETURN_ERROR,
												   "Command execute failed, http status code = " + statusCode + " response msg =" + responseText,
												   null);
			}
			
			if (DEBUG ) {
				Log.d(TAG, "responseText =" +  responseText);
			}
			
			@SuppressWarnings("unchecked")
			CommandExecutionResult result = ((CommandResultWrapper<?>)gson.fromJson(responseText,cmd.getParameterizedResultType())).result;
			if (result == null || isEmpty(result.getCode())) {
				throw new CommandExecutorException(CommandExecutorException.MSG_CODE_RETUNR_DATA_INVALID,
												   "Command execute failed, result code not set",
												   null);
			}
			
			// Clears stored session information through the context, then reports the
			// not-logged-in state as an exception instead of returning the result.
			if (result.getCode().equals(Command.USER_NOT_LOGIN)) {
				context.notifySessionTimeout();
				
				throw new CommandExecutorException(CommandExecutorException.MSG_CODE_SESSION_USER_NOT_LOGIN,
						   						   "Command execute failed, user not login",
						   						   null);
			}
			
			// Cookies are persisted only after a success code; the uri passed here is null, so the
			// stored pair carries no URI.
			if (result.getCode().equals(Command.SUCCESS)) {
				context.saveSessionCookies(convertToSimpleCookie(cookieStore), null);
			}

			return result;
		} catch(IOException e) {
			e.printStackTrace();
			throw new CommandExecutorException(CommandExecutorException.MSG_CODE_IO_EEROR, e.getMessage(), e);
		} finally {
			// Runs on every path, including thrown exceptions, and releases the per-call client's
			// connections; the cookies survive because they live in cookieStore.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	private List<SimpleCookie> convertToSimpleCookie(CookieStore cookieStore) {
		List<SimpleCookie> list = new ArrayList<SimpleCookie>();
		
		for (Cookie cookie : cookieStore.getCookies()) {
			SimpleCookie sc = new SimpleCookie(cookie);
			list.add(sc);
		}
		return list;
	}

	
	/**
	 * Treats null, empty and whitespace-only codes such as " " as missing.
	 */
	private boolean isEmpty(String code) {
		
		return code == null || code.trim().length() == 0;
	}

	/**
	 * Only the side effect matters here: the response's Set-Cookie headers land in cookieStore
	 * through localContext, and the status and body are only logged when DEBUG is on.
	 */
	private void newSession() throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet 	= new HttpGet(webServerUrl +"/newsession/");
			httpGet.setHeader("Content-Language", "utf8");
			HttpResponse resp = httpClient.execute(httpGet,localContext);
			
			int statusCode = -1;
			if (resp.getStatusLine() != null) {
				statusCode = resp.getStatusLine().getStatusCode();
			}
			if (DEBUG) {
				Log.d(TAG, "StatusCode=" + String.valueOf(statusCode));
			}
			
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			resp.getEntity().writeTo(outstream);
			
			String responseText = outstream.toString();
			
			if (DEBUG) {
				Log.d(TAG, String.valueOf(statusCode));
			}
			
			if (DEBUG) {
				Log.d(TAG, responseText);
			}
			
			return;
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			httpClient.getConnectionManager().shutdown();
		}
		
	}

	private void printCookie(String title) {
		 
		List<Cookie> cookies = this.cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			if (DEBUG) {
				Log.d(TAG, title + " Cookie: name = " + cookie.getName());
			}
			if (DEBUG) {
				Log.d(TAG, title + " Cookie: value = " + cookie.getValue());
			}
		}
	}
	

	
	/**
	 * Looks for both named cookies. When both exist it also caches the csrftoken value; when
	 * either is missing it returns false and leaves the cached value unchanged.
	 */
	private boolean checkCookies() {
		
		 Cookie csrfCookie = null; 
		 Cookie sessionIdCookie = null;
		 
		 boolean hasCookies = false;

		 List<Cookie> cookies = this.cookieStore.getCookies();
		 for (Cookie cookie : cookies) {
			 if (cookie.getName().equals("csrftoken")) {
				 csrfCookie = cookie;
			 } else if (cookie.getName().equals("sessionid")) {
				 sessionIdCookie = cookie;
			 }
		 }
		 
		 if (csrfCookie != null && sessionIdCookie != null) {
			 this.csrftoken = csrfCookie.getValue();
			 hasCookies = true;
		 }
		 
		return hasCookies;
	}
	

}
