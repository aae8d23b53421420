/*
 * toString Java-serializes the object into an in-memory buffer and Base64-encodes the bytes with
 * no line breaks. fromString reverses both steps with the same flag. Its input must come from
 * toString, and reading it back needs the same classes available.
 */
package com.bribenor.kindergarten.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a Serializable object (or null) into a Base64 string and back.
 */
public class ObjectStringSerializeUtil {

    public static String toString(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        // Closing flushes the object stream into the buffer before its bytes are taken.
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object fromString(String s) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
