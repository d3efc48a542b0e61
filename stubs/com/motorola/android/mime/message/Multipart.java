/*
 * Stand-in for the maker's MIME library (com.motorola.android.mime.message), which can't be had.
 * It keeps only the members this app calls and hands the work on to Apache James Mime4j.
 */
package com.motorola.android.mime.message;

import org.apache.james.mime4j.dom.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A multipart body: its parts in the order they stand in the message.
 */
public class Multipart extends Body {

    Multipart(org.apache.james.mime4j.dom.Multipart multipart) {
        super(multipart);
    }

    public List<BodyPart> getBodyParts() {
        List<BodyPart> parts = new ArrayList<BodyPart>();
        for (Entity entity : ((org.apache.james.mime4j.dom.Multipart) mBody).getBodyParts()) {
            parts.add(new BodyPart(entity));
        }
        return parts;
    }
}
