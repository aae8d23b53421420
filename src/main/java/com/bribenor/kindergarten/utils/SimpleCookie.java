package com.bribenor.kindergarten.utils;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Date;

/**
 * A plain copy of an HTTP cookie that can be kept as a serialized string and turned back into a
 * java.net or an Apache cookie. The max age is in seconds, -1 for a cookie that ends with the
 * session.
 */
public class SimpleCookie implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private String domain;
    private String path;
    private long maxAge;
    private boolean secure;

    public SimpleCookie(Cookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        domain = cookie.getDomain();
        path = cookie.getPath();
        secure = cookie.isSecure();
        Date expiry = cookie.getExpiryDate();
        if (expiry == null) {
            maxAge = -1;
        } else {
            maxAge = Math.max(0, (expiry.getTime() - System.currentTimeMillis()) / 1000);
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public HttpCookie toHttpCookie() {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setMaxAge(maxAge);
        cookie.setSecure(secure);
        return cookie;
    }

    /**
     * The expiry date is counted from recvTime, the time the cookie was received.
     */
    public Cookie toApacheCookie(Date recvTime) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setSecure(secure);
        if (maxAge >= 0) {
            cookie.setExpiryDate(new Date(recvTime.getTime() + maxAge * 1000));
        }
        return cookie;
    }
}
