/*
 * Stand-in for the maker's MIME library (com.motorola.android.mime.message), which can't be had.
 * It keeps only the members this app calls and hands the parsing on to Apache James Mime4j.
 */
package com.motorola.android.mime.message;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.message.DefaultMessageBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * A MIME message read from a stream. A saved multipart/related body carries no headers of its
 * own and starts with its boundary line: the boundary is then taken from that line.
 */
public class Message {
    private final org.apache.james.mime4j.dom.Message mMessage;

    public Message(InputStream in) throws IOException, MimeException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        buffered.mark(1000);
        StringBuilder firstLine = new StringBuilder();
        int c;
        while (firstLine.length() < 998 && (c = buffered.read()) != -1 && c != '\n') {
            firstLine.append((char) c);
        }
        buffered.reset();

        InputStream source = buffered;
        String line = firstLine.toString().trim();
        if (line.startsWith("--")) {
            String header = "Content-Type: multipart/related; boundary=\"" + line.substring(2)
                    + "\"\r\n\r\n";
            source = new SequenceInputStream(
                    new ByteArrayInputStream(header.getBytes("ISO-8859-1")), buffered);
        }
        mMessage = new DefaultMessageBuilder().parseMessage(source);
    }

    public boolean isMultipart() {
        return mMessage.isMultipart();
    }

    public Body getBody() {
        return Body.of(mMessage.getBody());
    }
}
