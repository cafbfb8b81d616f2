package com.dorsara.libstream;

/**
 * What createConnection needs for an SRT connection. maxbw is in bytes per second, 0 for no limit.
 */
public class SrtConfig {
    public String host;
    public int port;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public long maxbw;
}
