/*
 * Stores one persisted session: the sessionid and csrftoken cookies, the URI they belong to and
 * the time they were received, and decides from these whether the session has expired.
 */
package com.bribenor.kindergarten.utils.command;

import android.util.Log;

import com.bribenor.kindergarten.utils.SimpleCookie;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;

public class SessionCookieData {
	private URI uri;
	private SimpleCookie sessionIdCookie;
	private SimpleCookie csrfTokenCookie;
	private Date recvTime;
	
	public URI getUri() {
		return uri;
	}

	public SimpleCookie getSessionIdCookie() {
		return sessionIdCookie;
	}


	public SimpleCookie getCsrfTokenCookie() {
		return csrfTokenCookie;
	}


	public Date getRecvTime() {
		return recvTime;
	}

	public SessionCookieData(URI uri, SimpleCookie sessionIdCookie, SimpleCookie csrfTokenCookie, Date recvTime) {
		this.uri = uri;
		this.sessionIdCookie = sessionIdCookie;
		this.csrfTokenCookie = csrfTokenCookie;
		this.recvTime = recvTime;
	}
	
	private static final String TAG = "[" + SessionCookieData.class.getName() + "]";
	
	/**
	 * Adds the sessionid cookie's max age in seconds to the receive time. A pair received at
	 * 10:00:00 with max age 3600 expires at 11:00:00, and a check at exactly 11:00:00 already
	 * reports it expired because after() is false.
	 */
	public boolean sessionExpired() {

        Calendar cl = Calendar.getInstance();
 
        cl.setTimeInMillis(recvTime.getTime());
        Log.d(TAG, "recv time= " + recvTime);
        Log.d(TAG, "max age = " + sessionIdCookie.getMaxAge());
        long maxAge = sessionIdCookie.getMaxAge();
        cl.add(Calendar.SECOND, (int)maxAge);

        return !(cl.getTime().after(new Date()));
    }
}
