package com.dorsara.libstream;

import java.nio.channels.Selector;

/**
 * What a TcpConnection needs from the one that drives it: the selector its channel registers on,
 * the send buffer size (0 keeps the system's) and where state changes go.
 */
interface ConnectionHost {
    int getSendBufferSize();

    Selector getSelector();

    void onConnectionStateChanged(int id, Streamer.CONNECTION_STATE state, Streamer.STATUS status);
}
