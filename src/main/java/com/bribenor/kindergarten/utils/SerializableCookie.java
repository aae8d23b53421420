/*
 * Wraps a SimpleCookie in a Serializable holder. The cookie is set once in the constructor and
 * read back unchanged.
 */
package com.bribenor.kindergarten.utils;

import java.io.Serializable;

/**
 * Carries a SimpleCookie through Java serialization.
 */
public class SerializableCookie implements Serializable {
    /**
     * A fixed version id, so a stored form keeps matching while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private SimpleCookie cookie;

    public SerializableCookie(SimpleCookie cookie) {
        this.cookie = cookie;
    }

    public SimpleCookie getCookie() {
        return cookie;
    }
}
