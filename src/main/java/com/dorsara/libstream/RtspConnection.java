package com.dorsara.libstream;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Publishes to an rtsp://[user:password@]host[:port]/path URL: OPTIONS, ANNOUNCE with the stream's
 * SDP (H.264 and AAC), SETUP of each track interleaved on this TCP connection, RECORD; then every
 * frame as RTP packets built by RtspPacketBuilder, with a sender report a second per track. A 401
 * reply is answered once with Digest credentials.
 */
class RtspConnection extends TcpConnection {
    private static final String TAG = "RtspConnection";
    private static final int MAX_PAYLOAD = 1400;
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};
    private static final byte[] STATUS_LINE = "RTSP/1.0 ".getBytes(StandardCharsets.US_ASCII);

    /** One RTP stream: its interleaved channels (RTCP on channel + 1), payload type, clock and counters. */
    private static class Track {
        final int id, channel, payloadType, clock, ssrc = new Random().nextInt();
        int seq = new Random().nextInt(0x10000), packets, octets;
        long lastReport = -1000000;

        Track(int id, int payloadType, int clock) {
            this.id = id;
            this.channel = 2 * id;
            this.payloadType = payloadType;
            this.clock = clock;
        }
    }

    private final Streamer streamer;
    private final String url;
    private final String username;
    private final String password;
    private final int capacity;
    private final List<Track> tracks = new ArrayList<>();
    private Track video;
    private Track audio;
    private int cseq;
    private String method;
    private String requestUri;
    private String headers;
    private String body;
    private String session;
    private String realm;
    private String nonce;
    private int setupCount;
    private boolean connected;
    private boolean publishing;
    private boolean closed;
    private Streamer.STATUS failure = Streamer.STATUS.CONN_FAIL;
    private long baseTime = -1;
    private long baseWallMicros;

    RtspConnection(Streamer streamer, int id, ConnectionConfig config, URI uri) throws IOException {
        super(streamer, id, config.mode, uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort(),
                Math.max(DEFAULT_BUFFER_SIZE, streamer.getSendBufferSize() * 2));
        this.streamer = streamer;
        capacity = Math.max(DEFAULT_BUFFER_SIZE, streamer.getSendBufferSize() * 2);
        url = "rtsp://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort()) + uri.getRawPath()
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        if (!TextUtils.isEmpty(config.username)) {
            username = config.username;
            password = config.password != null ? config.password : "";
        } else {
            String[] user = uri.getUserInfo() != null ? uri.getUserInfo().split(":", 2) : null;
            username = user != null ? user[0] : null;
            password = user != null && user.length > 1 ? user[1] : "";
        }
        if (mode != Streamer.MODE.AUDIO_ONLY) {
            tracks.add(video = new Track(0, 96, 90000));
        }
        if (mode != Streamer.MODE.VIDEO_ONLY) {
            tracks.add(audio = new Track(1, 97, streamer.audioConfig.sampleRate));
        }
    }

    @Override
    void onConnected() {
        request("OPTIONS", url, "", "");
    }

    @Override
    void onWriteComplete() {
    }

    @Override
    int processReceived(ByteBuffer incoming) {
        ByteBuffer in = (ByteBuffer) incoming.duplicate().flip();
        while (in.hasRemaining() && !closed) {
            int start = in.position();
            if (in.get(start) == '$') {
                // Interleaved data from the server (its receiver reports) is skipped.
                if (in.remaining() < 4 || in.remaining() < 4 + (in.getShort(start + 2) & 0xFFFF)) {
                    break;
                }
                in.position(start + 4 + (in.getShort(start + 2) & 0xFFFF));
                continue;
            }
            int end = ByteUtils.indexOf(in, HEADER_END);
            if (end < 0 || end + HEADER_END.length > in.limit()) {
                break;
            }
            String reply = new String(in.array(), in.arrayOffset() + start, end - start, StandardCharsets.US_ASCII);
            String length = header(reply, "Content-Length");
            int next = end + HEADER_END.length + (length != null ? Integer.parseInt(length) : 0);
            if (next > in.limit()) {
                break;
            }
            if (!ByteUtils.consumePrefix(in, STATUS_LINE)) {
                Log.e(TAG, "not an RTSP reply: " + reply);
                close();
                break;
            }
            int status = Integer.parseInt(reply.substring(STATUS_LINE.length, STATUS_LINE.length + 3));
            in.position(next);
            onReply(status, reply);
        }
        return in.position();
    }

    private void onReply(int status, String reply) {
        Log.d(TAG, method + " " + status);
        if (status == 401) {
            // A refused answer, or no credentials to answer with, is an authentication failure.
            String challenge = header(reply, "WWW-Authenticate");
            if (nonce != null || username == null || challenge == null || !challenge.startsWith("Digest")) {
                failure = Streamer.STATUS.AUTH_FAIL;
                close();
                return;
            }
            realm = param(challenge, "realm");
            nonce = param(challenge, "nonce");
            request(method, requestUri, headers, body);
            return;
        }
        if (status / 100 != 2) {
            close();
            return;
        }
        if (!connected) {
            connected = true;
            notifyState(Streamer.CONNECTION_STATE.CONNECTED, Streamer.STATUS.SUCCESS);
        }
        String id = header(reply, "Session");
        if (id != null) {
            session = id.split(";")[0].trim();
        }
        if (method.equals("RECORD")) {
            publishing = true;
            notifyState(Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS);
        } else if (method.equals("OPTIONS")) {
            String sdp = sdp();
            request("ANNOUNCE", url, "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n", sdp);
        } else if (setupCount < tracks.size()) {
            Track track = tracks.get(setupCount++);
            request("SETUP", url + "/trackID=" + track.id, "Transport: RTP/AVP/TCP;unicast;interleaved="
                    + track.channel + "-" + (track.channel + 1) + ";mode=record\r\n", "");
        } else {
            request("RECORD", url, "Range: npt=0.000-\r\n", "");
        }
    }

    private void request(String method, String uri, String headers, String body) {
        this.method = method;
        requestUri = uri;
        this.headers = headers;
        this.body = body;
        StringBuilder message = new StringBuilder(method + " " + uri + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n");
        if (session != null) {
            message.append("Session: ").append(session).append("\r\n");
        }
        if (nonce != null) {
            String ha1 = md5(username + ":" + realm + ":" + password);
            String response = md5(ha1 + ":" + nonce + ":" + md5(method + ":" + uri));
            message.append("Authorization: Digest username=\"").append(username).append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri)
                    .append("\", response=\"").append(response).append("\"\r\n");
        }
        message.append(headers).append("\r\n").append(body);
        try {
            sendString(message.toString());
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    private static String md5(String text) {
        try {
            return ByteUtils.md5Hex(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String header(String reply, String name) {
        for (String line : reply.split("\r\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private static String param(String challenge, String name) {
        int start = challenge.indexOf(name + "=\"") + name.length() + 2;
        return challenge.substring(start, challenge.indexOf('"', start));
    }

    // The parameter sets go into the description when the encoder has given them already.
    private String sdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Ahora\r\nc=IN IP4 " + remoteHost + "\r\nt=0 0\r\n");
        if (video != null) {
            sdp.append("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1");
            byte[] sps = streamer.sps;
            byte[] pps = streamer.pps;
            if (sps != null && pps != null && sps.length > 3) {
                sdp.append(String.format(";profile-level-id=%02X%02X%02X;sprop-parameter-sets=%s,%s", sps[1], sps[2], sps[3],
                        Base64.encodeToString(sps, Base64.NO_WRAP), Base64.encodeToString(pps, Base64.NO_WRAP)));
            }
            sdp.append("\r\na=control:trackID=0\r\n");
        }
        if (audio != null) {
            // AudioSpecificConfig of AAC LC at the configured rate and channels.
            AudioConfig config = streamer.audioConfig;
            int rate = 0;
            while (rate < AAC_RATES.length - 1 && AAC_RATES[rate] != config.sampleRate) {
                rate++;
            }
            sdp.append("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/").append(config.sampleRate).append('/')
                    .append(config.channelCount).append("\r\na=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;")
                    .append(String.format("config=%02X%02X", 0x10 | rate >> 1, (rate & 1) << 7 | config.channelCount << 3))
                    .append(";sizelength=13;indexlength=3;indexdeltalength=3\r\na=control:trackID=1\r\n");
        }
        return sdp.toString();
    }

    @Override
    void onAudioFrame(Frame frame) {
        if (publishing && audio != null) {
            byte[] packet = new byte[20 + frame.data.length];
            rtp(packet, audio, frame, true).setAuHeaders((short) frame.data.length);
            System.arraycopy(frame.data, 0, packet, 20, frame.data.length);
            sendFrame(frame, audio, packet, 1);
        }
    }

    /** Each NAL unit in one packet, or in FU-A fragments when larger than MAX_PAYLOAD; the last one marked. */
    @Override
    void onVideoFrame(Frame frame) {
        if (publishing && video != null) {
            byte[] data = frame.data;
            List<int[]> units = Frame.nalUnits(data);
            if (units.isEmpty()) {
                units.add(new int[]{0, data.length});
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
            int packets = 0;
            for (int i = 0; i < units.size(); i++) {
                int offset = units.get(i)[0];
                int length = units.get(i)[1];
                boolean last = i == units.size() - 1;
                if (length <= MAX_PAYLOAD) {
                    byte[] packet = new byte[16 + length];
                    rtp(packet, video, frame, last);
                    System.arraycopy(data, offset, packet, 16, length);
                    out.write(packet, 0, packet.length);
                    packets++;
                    continue;
                }
                byte nal = data[offset];
                for (int sent = 1; sent < length; sent += MAX_PAYLOAD) {
                    int size = Math.min(MAX_PAYLOAD, length - sent);
                    boolean end = sent + size == length;
                    byte[] packet = new byte[18 + size];
                    RtspPacketBuilder builder = rtp(packet, video, frame, last && end);
                    builder.setFuIndicator((byte) (nal >> 5));
                    builder.setFuHeader(nal, sent == 1, end);
                    System.arraycopy(data, offset + sent, packet, 18, size);
                    out.write(packet, 0, packet.length);
                    packets++;
                }
            }
            sendFrame(frame, video, out.toByteArray(), packets);
        }
    }

    private RtspPacketBuilder rtp(byte[] packet, Track track, Frame frame, boolean marker) {
        return RtspPacketBuilder.wrap(packet).setInterleavedHeader(track.channel, packet.length - 4)
                .setVersion((byte) 2).setMarker((byte) (marker ? 1 : 0)).setPayloadType((byte) track.payloadType)
                .setSequenceNumber(track.seq++ & 0xFFFF).setTimestamp(timestamp(track, frame)).setSsrc(track.ssrc);
    }

    // The frame's time on the track's clock, from the first frame this connection sent.
    private int timestamp(Track track, Frame frame) {
        if (baseTime < 0) {
            baseTime = frame.pts;
            baseWallMicros = System.currentTimeMillis() * 1000;
        }
        return (int) ((frame.pts - baseTime) * track.clock / 1000000);
    }

    // A frame that does not fit the write buffer is dropped; the gap in frame numbers counts it lost.
    private void sendFrame(Frame frame, Track track, byte[] packets, int count) {
        if (remainingWriteBytes() + packets.length > capacity) {
            return;
        }
        if (frame.video) {
            super.onVideoFrame(frame);
        } else {
            super.onAudioFrame(frame);
        }
        if (frame.pts - track.lastReport >= 1000000) {
            // Sender report ahead of the frame: its wall-clock time in NTP form against its RTP time.
            track.lastReport = frame.pts;
            long micros = baseWallMicros + frame.pts - baseTime;
            long ntp = (micros / 1000000 + 2208988800L) << 32 | (micros % 1000000 << 32) / 1000000;
            byte[] report = new byte[32];
            RtspPacketBuilder builder = RtspPacketBuilder.wrap(report).setInterleavedHeader(track.channel + 1, 28).setVersion((byte) 2);
            builder.setPacketType((byte) 200);
            builder.setWordCount(28);
            builder.setSenderSsrc(track.ssrc);
            builder.setNtpTime(ntp);
            builder.setReportRtpTimestamp(timestamp(track, frame));
            builder.setPacketCount(track.packets);
            builder.setOctetCount(track.octets);
            write(report);
        }
        track.packets += count;
        track.octets += packets.length - 16 * count;
        write(packets);
    }

    /** Closing for a failure tells the host once: CONN_FAIL, or AUTH_FAIL for refused credentials. */
    @Override
    protected synchronized void close() {
        super.close();
        if (!closed) {
            closed = true;
            notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, failure);
        }
    }
}
