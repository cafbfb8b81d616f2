package com.dorsara.libstream;

/**
 * What createConnection needs for an rtmp:// or rtsp:// connection. username and password, when
 * set, take the place of the URL's own user info.
 */
public class ConnectionConfig {
    public String uri;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public Streamer.AUTH auth = Streamer.AUTH.DEFAULT;
    public String username;
    public String password;
}
