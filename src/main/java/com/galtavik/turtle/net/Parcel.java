/*
 * Holds everything one transfer carries as a single serializable object: the file name, the file's
 * bytes and a user name.
 */
package com.galtavik.turtle.net;

import java.io.Serializable;

public class Parcel implements Serializable {

    /**
     * With an explicit serialVersionUID, both ends only have to agree on this value, not on one
     * computed from the class.
     */
    private static final long serialVersionUID = 1L;
    private String filename;
    private byte[] content;
    private String username;

    public Parcel(String filename, byte[] content, String username) {
        this.filename = filename;
        this.content = content;
        this.username = username;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getContent() {
        return content;
    }

    public String getUsername() {
        return username;
    }
}
