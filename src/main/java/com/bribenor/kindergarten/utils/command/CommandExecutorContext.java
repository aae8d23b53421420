/*
 * Keeps the server URL read from app resources and the session cookie pair currently known to the
 * executor. initializeCookieStore seeds an HTTP cookie store from the pair that SessionManager has
 * persisted. saveSessionCookies persists a new pair only when its values differ from the pair
 * held. The notify methods ask SessionManager to clear stored data.
 */
package com.bribenor.kindergarten.utils.command;

import android.content.Context;
import android.util.Log;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.utils.SimpleCookie;

import java.net.CookieStore;
import java.net.URI;
import java.util.Date;
import java.util.List;

public class CommandExecutorContext {
	
	public String getWebServerUrl() {
		return webServerUrl;
	}


	private static final String HTTP_SERVICE_URL = "http://192.168.1.210:9000"  ; 
	private static boolean DEBUG = false;
	
	private String webServerUrl;
	
	private static final String TAG = "[" + CommandExecutorContext.class.getName() + "]";
	
	private SessionCookieData currentSessionCookies;
	
	public CommandExecutorContext(Context c) {
		this.readConfig(c);
	}

	private void readConfig(Context c) {
		this.webServerUrl = c.getString(R.string.web_service_url);
	}

	/**
	 * Needs both a csrftoken and a sessionid cookie; if either is missing, nothing is stored.
	 * Comparing the values rather than the objects avoids rewriting storage after every successful
	 * command when the server sends back the same pair.
	 */
	public synchronized void saveSessionCookies(List<SimpleCookie> cookies, URI uri) {
		
		SimpleCookie csrfCookie = null; 
		SimpleCookie sessionIdCookie = null;

		for (SimpleCookie cookie: cookies) {
			if (cookie.getName().equals("csrftoken")) {
				csrfCookie = cookie;
			}
			else if (cookie.getName().equals("sessionid")) {
				sessionIdCookie = cookie;
			}
		}
		if (csrfCookie != null && sessionIdCookie != null) {
			SessionCookieData newData = new SessionCookieData(
					uri,
					sessionIdCookie, 
					csrfCookie, 
					new Date());
			if (currentSessionCookies != null
				&& newData.getCsrfTokenCookie().getValue().equals(currentSessionCookies.getCsrfTokenCookie().getValue())
				&& newData.getSessionIdCookie().getValue().equals(currentSessionCookies.getSessionIdCookie().getValue())) {
				// session cookie not changed, so ignored.
				if (DEBUG ) {
					Log.d(TAG, "saveSessionCookies: session cookies not changed, won't save");
				}
			}
			else {
				if (DEBUG ) {
					Log.d(TAG, "saveSessionCookies: session cookies changed, save it now");
				}
				// session cookie changed so save it to session manager.
				currentSessionCookies = newData;
				SessionManager.getInstance().saveSessionCookie(currentSessionCookies);
			}
			
			
			if (currentSessionCookies == null) {
				currentSessionCookies = newData;
			}
		}
		else {
			if (DEBUG ) {
				Log.d(TAG, "saveSessionCookies: No cookie found cookie jar");
			}
		}

	}
	
	/**
	 * Takes Object so it can fill either a java.net CookieStore or an Apache HttpClient
	 * CookieStore. For any other type no cookies are added, but the loaded pair still becomes
	 * current, so later saves compare against it.
	 */
	public void initializeCookieStore (Object cookieStore) {
		SessionCookieData sd = SessionManager.getInstance().getSessionCookieData();
		if (sd != null) {
			URI uri = sd.getUri();
			if (cookieStore instanceof CookieStore) {
				((CookieStore)cookieStore).add(uri, sd.getSessionIdCookie().toHttpCookie());
				((CookieStore)cookieStore).add(uri, sd.getCsrfTokenCookie().toHttpCookie());		
			}
			else if (cookieStore instanceof org.apache.http.client.CookieStore) {
				((org.apache.http.client.CookieStore)cookieStore).addCookie(sd.getSessionIdCookie().toApacheCookie(sd.getRecvTime()));
				((org.apache.http.client.CookieStore)cookieStore).addCookie(sd.getCsrfTokenCookie().toApacheCookie(sd.getRecvTime()));
			}
			currentSessionCookies = sd;

		}
	}
	
	/**
	 * Clears session data only, while notifySessionIsKickout asks SessionManager to clear all user
	 * information.
	 */
	public void notifySessionTimeout() {
		SessionManager.getInstance().cleanSessionInfo();
	}
	
	public void notifySessionIsKickout() {
		SessionManager.getInstance().cleanAllUserInfo();
	}
	
}
