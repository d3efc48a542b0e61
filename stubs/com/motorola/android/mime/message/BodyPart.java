/*
 * Stand-in for the maker's MIME library (com.motorola.android.mime.message), which can't be had.
 * It keeps only the members this app calls and hands the work on to Apache James Mime4j.
 */
package com.motorola.android.mime.message;

import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Header;

/**
 * One part of a multipart body: its own header fields and its body.
 */
public class BodyPart {
    private final Entity mEntity;

    BodyPart(Entity entity) {
        mEntity = entity;
    }

    public Header getHeader() {
        return mEntity.getHeader();
    }

    public Body getBody() {
        return Body.of(mEntity.getBody());
    }
}
