package com.dorsara.libstream;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Publishes to an rtmp://host[:port]/app/key URL: plain handshake, then connect, createStream and
 * publish as AMF0 commands; once the server starts the publish, onMetaData, the AAC and AVC sequence
 * headers and every frame as FLV tag bodies in RTMP audio (8) and video (9) messages.
 */
class RtmpConnection extends TcpConnection {
    private static final String TAG = "RtmpConnection";
    private static final int HANDSHAKE_SIZE = 1536;
    private static final int CHUNK_SIZE = 4096;
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final Streamer streamer;
    private final String app;
    private final String key;
    private final String tcUrl;
    private final int capacity;
    private boolean handshakeDone;
    private boolean publishing;
    private boolean videoHeaderSent;
    private boolean closed;
    private Streamer.STATUS failure = Streamer.STATUS.CONN_FAIL;
    private int streamId;
    private long baseTime = -1;
    private int inChunkSize = 128;
    /** Per incoming chunk stream: {message length, message type, extended timestamp} and the payload so far. */
    private final Map<Integer, int[]> inHeaders = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> inPayloads = new HashMap<>();

    RtmpConnection(Streamer streamer, int id, ConnectionConfig config, URI uri) throws IOException {
        // The write buffer holds two seconds of the stream.
        super(streamer, id, config.mode, uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort(),
                Math.max(DEFAULT_BUFFER_SIZE, streamer.getSendBufferSize() * 2));
        this.streamer = streamer;
        capacity = Math.max(DEFAULT_BUFFER_SIZE, streamer.getSendBufferSize() * 2);
        String path = uri.getRawPath().substring(1);
        int slash = path.indexOf('/');
        if (slash < 1) {
            throw new IOException("No application and stream key in " + uri);
        }
        app = path.substring(0, slash);
        key = path.substring(slash + 1) + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        tcUrl = "rtmp://" + uri.getRawAuthority() + "/" + app;
    }

    @Override
    void onConnected() {
        // C0 (version 3) and C1: time and zero, then random bytes.
        byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
        new Random().nextBytes(c0c1);
        Arrays.fill(c0c1, 0, 9, (byte) 0);
        c0c1[0] = 3;
        write(c0c1);
    }

    @Override
    void onWriteComplete() {
        // Nothing waits for the buffer to drain: frames that did not fit were dropped, not queued.
    }

    @Override
    int processReceived(ByteBuffer incoming) {
        ByteBuffer in = (ByteBuffer) incoming.duplicate().flip();
        if (!handshakeDone) {
            // S0, S1 and S2; C2 echoes S1.
            if (in.remaining() < 1 + 2 * HANDSHAKE_SIZE) {
                return 0;
            }
            byte[] c2 = new byte[HANDSHAKE_SIZE];
            ((ByteBuffer) in.position(1)).get(c2);
            in.position(1 + 2 * HANDSHAKE_SIZE);
            handshakeDone = true;
            write(c2);
            write(message(2, 1, 0, 0, ByteBuffer.allocate(4).putInt(CHUNK_SIZE).array()));
            command(0, "connect", 1, (Object) amfObject(3, "app", app, "type", "nonprivate",
                    "flashVer", "FMLE/3.0 (compatible; FMSc/1.0)", "tcUrl", tcUrl));
        }
        int done = in.position();
        while (readChunk(in)) {
            done = in.position();
        }
        return done;
    }

    // Reads one whole chunk, or leaves the buffer as it was and returns false.
    private boolean readChunk(ByteBuffer in) {
        if (!in.hasRemaining()) {
            return false;
        }
        int start = in.position();
        int first = in.get() & 0xFF;
        int format = first >> 6;
        int csid = first & 0x3F;
        int headerSize = new int[]{11, 7, 3, 0}[format];
        if (in.remaining() < (csid < 2 ? csid + 1 : 0) + headerSize) {
            in.position(start);
            return false;
        }
        if (csid < 2) {
            csid = 64 + (in.get() & 0xFF) + (csid == 1 ? (in.get() & 0xFF) << 8 : 0);
        }
        int[] header = inHeaders.get(csid);
        if (header == null) {
            inHeaders.put(csid, header = new int[3]);
            inPayloads.put(csid, new ByteArrayOutputStream());
        }
        if (format < 3) {
            header[2] = (in.getShort() & 0xFFFF) << 8 | (in.get() & 0xFF);
        }
        if (format < 2) {
            header[0] = (in.getShort() & 0xFFFF) << 8 | (in.get() & 0xFF);
            header[1] = in.get();
        }
        if (format == 0) {
            in.getInt();
        }
        ByteArrayOutputStream payload = inPayloads.get(csid);
        int size = Math.min(inChunkSize, header[0] - payload.size()) + (header[2] == 0xFFFFFF ? 4 : 0);
        if (in.remaining() < size) {
            in.position(start);
            return false;
        }
        if (header[2] == 0xFFFFFF) {
            in.getInt();
            size -= 4;
        }
        payload.write(in.array(), in.arrayOffset() + in.position(), size);
        in.position(in.position() + size);
        if (payload.size() == header[0]) {
            onMessage(header[1], ByteBuffer.wrap(payload.toByteArray()));
            payload.reset();
        }
        return true;
    }

    private void onMessage(int type, ByteBuffer body) {
        if (type == 1) {
            inChunkSize = body.getInt();
        } else if (type == 4 && body.getShort() == 6) {
            // Ping request: answered with a ping response carrying its time.
            write(message(2, 4, 0, 0, ByteBuffer.allocate(6).putShort((short) 7).putInt(body.getInt()).array()));
        } else if (type == 20) {
            List<Object> values = new ArrayList<>();
            while (body.hasRemaining()) {
                values.add(readAmf(body));
            }
            Object name = values.get(0);
            Object transaction = values.get(1);
            Log.d(TAG, "command " + values);
            if ("_result".equals(name) && transaction.equals(1.0)) {
                notifyState(Streamer.CONNECTION_STATE.CONNECTED, Streamer.STATUS.SUCCESS);
                command(0, "createStream", 2, (Object) null);
            } else if ("_result".equals(name) && transaction.equals(2.0)) {
                streamId = ((Double) values.get(3)).intValue();
                // A server that drops the connection from here on refuses the publish: nginx-rtmp
                // closes without a status when access rules or on_publish deny it.
                failure = Streamer.STATUS.AUTH_FAIL;
                command(streamId, "publish", 3, null, key, "live");
            } else if ("onStatus".equals(name) && values.size() > 3 && values.get(3) instanceof Map) {
                Map<?, ?> info = (Map<?, ?>) values.get(3);
                if ("NetStream.Publish.Start".equals(info.get("code"))) {
                    startPublishing();
                } else if ("error".equals(info.get("level"))) {
                    refused();
                }
            } else if ("_error".equals(name)) {
                refused();
            }
        }
    }

    private void refused() {
        failure = Streamer.STATUS.AUTH_FAIL;
        close();
    }

    private void startPublishing() {
        publishing = true;
        failure = Streamer.STATUS.CONN_FAIL;
        notifyState(Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS);
        AudioConfig audio = streamer.audioConfig;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeAmf(data, "@setDataFrame");
        writeAmf(data, "onMetaData");
        writeAmf(data, amfObject(8, "width", streamer.videoSize.width, "height", streamer.videoSize.height,
                "framerate", streamer.frameRate, "videodatarate", streamer.videoBitRate / 1000, "videocodecid", 7,
                "audiodatarate", audio.bitRate / 1000, "audiosamplerate", audio.sampleRate, "audiosamplesize", 16,
                "stereo", audio.channelCount == 2, "audiocodecid", 10));
        write(message(5, 18, streamId, 0, data.toByteArray()));
        if (mode != Streamer.MODE.VIDEO_ONLY) {
            // AAC sequence header: the AudioSpecificConfig of AAC LC at the configured rate and channels.
            int rate = 0;
            while (rate < AAC_RATES.length - 1 && AAC_RATES[rate] != audio.sampleRate) {
                rate++;
            }
            write(message(4, 8, streamId, 0, new byte[]{(byte) 0xAF, 0, (byte) (2 << 3 | rate >> 1),
                    (byte) ((rate & 1) << 7 | audio.channelCount << 3)}));
        }
    }

    @Override
    void onAudioFrame(Frame frame) {
        if (publishing && mode != Streamer.MODE.VIDEO_ONLY) {
            ByteArrayOutputStream body = new ByteArrayOutputStream(frame.data.length + 2);
            body.write(0xAF);
            body.write(1);
            body.write(frame.data, 0, frame.data.length);
            sendFrame(frame, body.toByteArray());
        }
    }

    @Override
    void onVideoFrame(Frame frame) {
        if (publishing && mode != Streamer.MODE.AUDIO_ONLY) {
            byte[] sps = streamer.sps;
            byte[] pps = streamer.pps;
            ByteArrayOutputStream body = new ByteArrayOutputStream(frame.data.length + 32);
            if (!videoHeaderSent && sps != null && pps != null) {
                // AVC sequence header: AVCDecoderConfigurationRecord with 4-byte NAL lengths.
                body.write(new byte[]{0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1}, 0, 11);
                writeUnit(body, sps, 0, sps.length, 2);
                body.write(1);
                writeUnit(body, pps, 0, pps.length, 2);
                write(message(6, 9, streamId, time(frame), body.toByteArray()));
                videoHeaderSent = true;
                body.reset();
            }
            body.write(frame.keyFrame ? 0x17 : 0x27);
            body.write(new byte[]{1, 0, 0, 0}, 0, 4);
            List<int[]> units = Frame.nalUnits(frame.data);
            if (units.isEmpty()) {
                writeUnit(body, frame.data, 0, frame.data.length, 4);
            }
            for (int[] unit : units) {
                int type = frame.data[unit[0]] & 0x1F;
                // Parameter sets travel in the sequence header, access unit delimiters not at all.
                if (type != 7 && type != 8 && type != 9) {
                    writeUnit(body, frame.data, unit[0], unit[1], 4);
                }
            }
            sendFrame(frame, body.toByteArray());
        }
    }

    // A frame that does not fit the write buffer is dropped; the gap in frame numbers counts it lost.
    private void sendFrame(Frame frame, byte[] body) {
        byte[] message = message(frame.video ? 6 : 4, frame.video ? 9 : 8, streamId, time(frame), body);
        if (remainingWriteBytes() + message.length <= capacity) {
            if (frame.video) {
                super.onVideoFrame(frame);
            } else {
                super.onAudioFrame(frame);
            }
            write(message);
        }
    }

    // Milliseconds since the first frame this connection sent.
    private long time(Frame frame) {
        if (baseTime < 0) {
            baseTime = frame.pts;
        }
        return Math.max(0, (frame.pts - baseTime) / 1000);
    }

    private static void bigEndian(ByteArrayOutputStream out, long value, int size) {
        for (int shift = 8 * (size - 1); shift >= 0; shift -= 8) {
            out.write((int) (value >> shift));
        }
    }

    private static void writeUnit(ByteArrayOutputStream out, byte[] data, int offset, int length, int lengthSize) {
        bigEndian(out, length, lengthSize);
        out.write(data, offset, length);
    }

    private void command(int stream, String name, int transaction, Object... args) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeAmf(body, name);
        writeAmf(body, transaction);
        for (Object arg : args) {
            writeAmf(body, arg);
        }
        write(message(3, 20, stream, 0, body.toByteArray()));
    }

    // A message in chunks of CHUNK_SIZE: the first with a full header, the rest with a one-byte one.
    private static byte[] message(int csid, int type, int stream, long time, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 32);
        boolean extended = time >= 0xFFFFFF;
        for (int offset = 0; offset == 0 || offset < payload.length; offset += CHUNK_SIZE) {
            if (offset == 0) {
                out.write(csid);
                bigEndian(out, extended ? 0xFFFFFF : time, 3);
                bigEndian(out, payload.length, 3);
                out.write(type);
                bigEndian(out, Integer.reverseBytes(stream), 4);
            } else {
                out.write(0xC0 | csid);
            }
            if (extended) {
                bigEndian(out, time, 4);
            }
            out.write(payload, offset, Math.min(CHUNK_SIZE, payload.length - offset));
        }
        return out.toByteArray();
    }

    private static Object[] amfObject(int type, Object... pairs) {
        Object[] object = Arrays.copyOf(pairs, pairs.length + 1, Object[].class);
        object[pairs.length] = type;
        return object;
    }

    private static void writeAmf(ByteArrayOutputStream out, Object value) {
        if (value instanceof Number) {
            out.write(0);
            bigEndian(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof Boolean) {
            out.write(1);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            out.write(2);
            writeAmfString(out, (String) value);
        } else if (value instanceof Object[]) {
            // An object (3) or ECMA array (8): key and value pairs, then the end marker.
            Object[] pairs = (Object[]) value;
            int type = (Integer) pairs[pairs.length - 1];
            out.write(type);
            if (type == 8) {
                bigEndian(out, pairs.length / 2, 4);
            }
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                writeAmfString(out, (String) pairs[i]);
                writeAmf(out, pairs[i + 1]);
            }
            out.write(new byte[]{0, 0, 9}, 0, 3);
        } else {
            out.write(5);
        }
    }

    private static void writeAmfString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeUnit(out, bytes, 0, bytes.length, 2);
    }

    private static Object readAmf(ByteBuffer in) {
        switch (in.get()) {
            case 0:
                return in.getDouble();
            case 1:
                return in.get() != 0;
            case 2:
                return readAmfString(in);
            case 8:
                in.getInt();
            case 3:
                Map<String, Object> object = new LinkedHashMap<>();
                for (String name; !(name = readAmfString(in)).isEmpty(); ) {
                    object.put(name, readAmf(in));
                }
                in.get();
                return object;
            default:
                return null;
        }
    }

    private static String readAmfString(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort() & 0xFFFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Closing for a failure tells the host once: CONN_FAIL, or AUTH_FAIL for a refused publish. */
    @Override
    protected synchronized void close() {
        super.close();
        publishing = false;
        if (!closed) {
            closed = true;
            notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, failure);
        }
    }
}
