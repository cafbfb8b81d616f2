/*
 * Non-blocking TCP client connection driven by the selector that the host supplies. The
 * constructor opens the channel. connect() registers the channel for OP_CONNECT with this object
 * as the key's attachment, and handleKey then handles connect, read and write readiness. Outgoing
 * data collects in writeBuffer: send tries to write at once, append only queues, and any leftover
 * bytes add write interest so that onWritable can drain them and then call onWriteComplete.
 * Subclasses parse input in processReceived and react in onConnected and onWriteComplete. Byte
 * counts, idle ticks and gaps in frame timestamps are tracked here for the getters.
 */
package com.dorsara.libstream;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

abstract class TcpConnection extends BaseConnection {
    private static final String TAG = "TcpConnection";

    protected ConnectionHost host;
    protected Streamer.MODE mode;
    protected String remoteHost;
    protected int remotePort;
    /**
     * Passed to the host with every state change in notifyState.
     */
    protected int connectionId;

    /**
     * Set to null by a successful close; send and updateInterestOps check for this.
     */
    private SocketChannel channel;
    /**
     * Kept in read mode between calls, so position..limit always holds the bytes still waiting to
     * go out.
     */
    private ByteBuffer writeBuffer;
    /**
     * Kept in write mode: received data lies from index 0 up to position.
     */
    private ByteBuffer readBuffer;
    
    static final int DEFAULT_BUFFER_SIZE = 20480;
    protected long bytesSent;
    protected long bytesReceived;
    /**
     * Reset to 0 on a completed connect or when any bytes are sent or received; onIdleTick
     * increments it.
     */
    protected int inactivityCount = 0;
    protected long audioPacketsSeen = 0;
    protected long audioFramesLost = 0;
    protected long videoPacketsSeen = 0;
    protected long videoFramesLost = 0;
    
    /**
     * Timestamps are treated as consecutive frame numbers when gaps are counted in onAudioFrame
     * and onVideoFrame.
     */
    protected long lastAudioTimestamp = 0;
    protected long lastVideoTimestamp = 0;
    protected long reservedCounter = 0;
    
    TcpConnection(ConnectionHost host, int id, Streamer.MODE mode, String host_name, int port) throws IOException {
        this(host, id, mode, host_name, port, DEFAULT_BUFFER_SIZE);
    }
    
    /**
     * The write buffer holds maxMessageLength plus 1024 bytes, so the default gives 21504. The
     * read buffer is always 4096 bytes.
     */
    TcpConnection(ConnectionHost host, int id, Streamer.MODE mode, String host_name, int port, int maxMessageLength) throws IOException {
        this.host = host;
        this.connectionId = id;
        this.mode = mode;
        remoteHost = host_name;
        remotePort = port;

        bytesSent = 0;
        bytesReceived = 0;

        readBuffer = ByteBuffer.allocate(4096);
        writeBuffer = ByteBuffer.allocate(maxMessageLength + 1024);
        // Position and limit 0 mark an empty buffer in read mode, which the first compact/put/flip
        // in send or append expects.
        writeBuffer.position(0);
        writeBuffer.limit(0);

        channel = SocketChannel.open();
        // The host's send buffer size is applied only when it is positive. API 24 and later use
        // setOption; older releases go through the socket.
        if (host.getSendBufferSize() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                channel.setOption(StandardSocketOptions.SO_SNDBUF, host.getSendBufferSize());
                Log.d(TAG, "SO_SNDBUF: setOption=" + host.getSendBufferSize() + " getOption=: " + channel.getOption(StandardSocketOptions.SO_SNDBUF));
            } else {
                channel.socket().setSendBufferSize(host.getSendBufferSize());
                Log.d(TAG, "setSendBufferSize=" + host.getSendBufferSize() + " getSendBufferSize=" + channel.socket().getSendBufferSize());
            }
        }
        // A channel must be non-blocking before it can be registered with a selector.
        channel.configureBlocking(false);

    }

    Streamer.MODE getMode() {
        return mode;
    }

    void connect() throws IOException {
        Log.d(TAG, "Connect");
        try {
            // Any failure in this block is logged and closes the connection, so no exception
            // reaches the caller.
            notifyState(Streamer.CONNECTION_STATE.INITIALIZED, Streamer.STATUS.SUCCESS);

            channel.register(host.getSelector(), SelectionKey.OP_CONNECT, this);

            InetSocketAddress serverAddress = new InetSocketAddress(remoteHost, remotePort);
            // A non-blocking connect normally stays pending; handleKey completes it with
            // finishConnect.
            channel.connect(serverAddress);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            close();
        }
    }

    void sendString(String message) throws IOException {
        byte[] raw = message.getBytes("US-ASCII");
        send(raw, 0, raw.length);
    }

    void sendBytes(byte[] raw) throws IOException {
        send(raw, 0, raw.length);
    }

    /** Sends raw bytes; nothing is sent once the connection is closed, and a failed send closes it. */
    protected void write(byte[] bytes) {
        try {
            sendBytes(bytes);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    void send(byte[] bytes, int bytesOffset, int bytesLen) throws IOException {
        // Once closed, the bytes are dropped and close runs again, which does nothing with a null
        // channel.
        if (null == channel) {
            close();
        } else {
            // compact moves the pending bytes to the front in write mode, put appends, and flip
            // returns to read mode. Pending plus new bytes must fit in capacity, or put throws
            // BufferOverflowException.
            writeBuffer.compact();
            writeBuffer.put(bytes, bytesOffset, bytesLen);
            writeBuffer.flip();
            int wroteBytes = channel.write(writeBuffer);
            if (wroteBytes > 0) {
                inactivityCount = 0;
                bytesSent += wroteBytes;
            }
            // A partial write keeps the rest queued and adds write interest so that onWritable
            // sends it.
            if (writeBuffer.hasRemaining()) {
                updateInterestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
            }
        }
    }

    int remainingWriteBytes() {
        if (writeBuffer == null) {
            return 0;
        } else {
            return writeBuffer.remaining();
        }
    }

    void queueBytes(byte[] bytes) throws IOException {
        append(bytes, 0, bytes.length);
    }
    
    /**
     * Bytes are only queued. They leave on the next send, or in onWritable while write interest is
     * set.
     */
    void append(byte[] bytes, int bytesOffset, int bytesLen) throws IOException {
        if (null == writeBuffer) {
            close();
        } else {
            writeBuffer.compact();
            writeBuffer.put(bytes, bytesOffset, bytesLen);
            writeBuffer.flip();
        }
    }

    void onIdleTick() {
        inactivityCount++;
        // Only logs once more than 5 ticks pass without traffic, starting with the sixth; the
        // connection stays open.
        if (inactivityCount > 5) {
            Log.w(TAG, "inactivity timeout expired");
        }
    }

    abstract int processReceived(ByteBuffer incoming);

    // Moves the unprocessed bytes to the start of the buffer.
    private void compactReadBuffer(ByteBuffer buf, int processedBytes) {
        // When everything has been consumed the buffer is simply cleared. Example: position 100
        // with 60 processed copies bytes 60..99 to 0..39 and sets position 40, ready for the next
        // read.
        if (buf.position() <= processedBytes) {
            buf.clear();
        } else {
            int len = buf.position() - processedBytes;
            for (int i = processedBytes, j = 0; j < len; ++i, ++j) {
                buf.put(j, buf.get(i));
            }
            buf.position(len);
        }
    }
   
    void handleKey(SelectionKey key) {
        if (key != null) {
            try {
                // If finishConnect is still false, interest stays on connect and the next key
                // retries.
                if (key.isConnectable() && channel.finishConnect()) {
                    inactivityCount = 0;
                    updateInterestOps(SelectionKey.OP_READ);
                    onConnected();
                }

                if (key.isReadable()) {
                    // Zero bytes, including a read into a full buffer, and -1 at end of stream
                    // both lead to close.
                    int readBytes = channel.read(readBuffer);
                    if (readBytes > 0) {
                        inactivityCount = 0;
                        bytesReceived += readBytes;
                        // processReceived sees the data from index 0 up to position and returns
                        // how many leading bytes it used.
                        int processedBytes = processReceived(readBuffer);
                        compactReadBuffer(readBuffer, processedBytes);
                    } else {
                        close();
                        return;
                    }
                }

                if (key.isWritable()) {
                    onWritable();
                }
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
                close();
            }
        }
    }

    abstract void onConnected();
    abstract void onWriteComplete();
    
    /**
     * A missing key means the channel is not registered with the host's selector, which is treated
     * as closed.
     */
    private void updateInterestOps(int ops) {
        if (channel != null) {
            SelectionKey key = channel.keyFor(host.getSelector());
            if (key == null) {
                close();
            } else {
                key.interestOps(ops);
            }
        }
    }

    private void onWritable() {
        try {
            int wroteBytes = channel.write(writeBuffer);
            if (wroteBytes > 0) {
                inactivityCount = 0;
                bytesSent += wroteBytes;
            }

            // Only a fully drained buffer drops write interest and reports completion.
            if (!writeBuffer.hasRemaining()) {
                updateInterestOps(SelectionKey.OP_READ);
                onWriteComplete();
            }
        } catch (IOException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            close();
        }
    }

    /**
     * Synchronized and repeatable. The key is cancelled explicitly, and channel stays set if
     * closing throws.
     */
    protected synchronized void  close() {
        if (channel != null) {
            try {
                channel.close();
                SelectionKey key = channel.keyFor(host.getSelector());
                if (key != null) {
                    key.cancel();
                }
                channel = null;
            } catch (IOException ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    @Override
    void release() {
        close();
    }
    
    @Override
    long getBytesSent() {
        return bytesSent;
    }
    
    @Override
    long getBytesReceived() {
        return bytesReceived;
    }
    
    void onAudioFrame(Frame frame) {
        // A timestamp that goes backwards resets the baseline to 0. Example: last 10, new 13 gives
        // 2 lost. The first frame only sets the baseline because audioPacketsSeen is still 0.
        if (frame.getTimestamp() < lastAudioTimestamp)
            lastAudioTimestamp = 0;
        
        long lost = frame.getTimestamp() - lastAudioTimestamp - 1;
        if (audioPacketsSeen != 0 && lost != 0) {
            Log.w(TAG, "audio frames lost " + lost);
            audioFramesLost += lost;
        }
        lastAudioTimestamp = frame.getTimestamp();
        audioPacketsSeen++;
    }
    
    /**
     * Same gap counting as onAudioFrame, applied to the video counters.
     */
    void onVideoFrame(Frame frame) {
        if (frame.getTimestamp() < lastVideoTimestamp)
            lastVideoTimestamp = 0;
        
        long lost = frame.getTimestamp() - lastVideoTimestamp - 1;
        if (videoPacketsSeen != 0 && lost != 0) {
            Log.w(TAG, "video frames lost " + lost);
            videoFramesLost += lost;
        }
        lastVideoTimestamp = frame.getTimestamp();
        videoPacketsSeen++;
    }
    
    @Override
    long getAudioPackets() {
        return audioPacketsSeen;
    }
    
    @Override
    long getAudioFramesLost() {
        return audioFramesLost;
    }
    
    @Override
    long getVideoPackets() {
        return videoPacketsSeen;
    }
    
    @Override
    long getVideoFramesLost() {
        return videoFramesLost;
    }
    
    void notifyState(Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
        // Without a host, state changes are not reported.
        if (host != null) {
            host.onConnectionStateChanged(connectionId, state, status);
        }
    }
}
