/*
 * Holds one saved streaming connection as a Sugar ORM record whose public fields map to stored
 * columns; the two-argument constructor sets only the name and URL and leaves every other field at
 * its Java default.
 */
package com.evderix.ahora.larix;

import com.orm.SugarRecord;

/**
 * Conexion de transmision guardada con Sugar ORM.
 */
public class Connection extends SugarRecord {
    public String name;
    public String url;
    public boolean active;
    public int auth;
    public int mode;
    public String username;
    public String password;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public int maxbw;

    public Connection() {
    }

    public Connection(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
