/*
 * Stand-in for the maker's MIME library (com.motorola.android.mime.message), which can't be had.
 * It keeps only the members this app calls and hands the work on to Apache James Mime4j.
 */
package com.motorola.android.mime.message;

import org.apache.james.mime4j.message.DefaultMessageWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a message or of one of its parts.
 */
public class Body {
    final org.apache.james.mime4j.dom.Body mBody;

    Body(org.apache.james.mime4j.dom.Body body) {
        mBody = body;
    }

    static Body of(org.apache.james.mime4j.dom.Body body) {
        if (body instanceof org.apache.james.mime4j.dom.Multipart) {
            return new Multipart((org.apache.james.mime4j.dom.Multipart) body);
        }
        return new Body(body);
    }

    /**
     * Writes the body's content, with any transfer encoding already undone.
     */
    public void writeTo(OutputStream out) throws IOException {
        new DefaultMessageWriter().writeBody(mBody, out);
    }
}
