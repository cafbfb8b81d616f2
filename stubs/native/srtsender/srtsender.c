/* Stands in for libsrtsender.so, the native side of com.dorsara.libsrtsender.SrtSender: the SRT
 * socket goes through Debian's libsrt, frames are packed into MPEG-TS here (PAT/PMT, PES with
 * PTS, PCR on the video PID or on audio alone, ADTS headers on raw AAC) and sent 7 TS packets
 * (1316 bytes) per SRT message. threadId is the socket id srtSocket returns; register makes its
 * slot. Timestamps are microseconds; a 0 mss, latency or connectTimeout keeps SRT's own. */
#include <jni.h>
#include <srt/srt.h>
#include <netdb.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define MSG 1316
enum { PAT, PMT, VID, AUD };
static const int PID[] = {0, 0x1000, 0x100, 0x101};
typedef struct Slot { int id, sock, video, n; unsigned char cc[4], buf[MSG]; struct Slot *next; } Slot;
static Slot *slots;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Slot *find(int id) {
    pthread_mutex_lock(&lock);
    Slot *s = slots;
    while (s && s->id != id) s = s->next;
    pthread_mutex_unlock(&lock);
    return s;
}

/* Sends the messages' buffer; returns the bytes sent or SRT_ERROR. */
static int flushMsg(Slot *s) {
    int n = s->n;
    s->n = 0;
    return n ? srt_sendmsg2(s->sock, (char *) s->buf, n, NULL) : 0;
}

/* Cuts d into TS packets on stream k (the first one starting the unit, with PCR when pcr >= 0 and
 * the random access flag when rai), sending each full message and the rest when flush. */
static int ts(Slot *s, int k, const unsigned char *d, int len, long long pcr, int rai, int flush) {
    int sent = 0, r, first = 1;
    while (len > 0) {
        unsigned char *p = s->buf + s->n;
        int af = first && (pcr >= 0 || rai) ? (pcr >= 0 ? 8 : 2) : 0;
        int take = len < 184 - af ? len : 184 - af, alen = 184 - take;
        p[0] = 0x47; p[1] = (first ? 0x40 : 0) | PID[k] >> 8; p[2] = PID[k];
        p[3] = (alen ? 0x30 : 0x10) | (s->cc[k]++ & 15);
        if (alen) {
            p[4] = alen - 1;
            if (alen > 1) {
                memset(p + 5, 0xFF, alen - 1);
                p[5] = (af && pcr >= 0 ? 0x10 : 0) | (af && rai ? 0x40 : 0);
                if (af == 8) {
                    unsigned char t[] = {pcr >> 25, pcr >> 17, pcr >> 9, pcr >> 1, (pcr & 1) << 7 | 0x7E, 0};
                    memcpy(p + 6, t, 6);
                }
            }
        }
        memcpy(p + 4 + alen, d, take);
        d += take; len -= take; first = 0;
        if ((s->n += 188) == MSG) {
            if ((r = flushMsg(s)) < 0) return SRT_ERROR;
            sent += r;
        }
    }
    if (flush) {
        if ((r = flushMsg(s)) < 0) return SRT_ERROR;
        sent += r;
    }
    return sent;
}

static unsigned crc32(const unsigned char *d, int len) {
    unsigned c = 0xFFFFFFFF;
    while (len--) {
        c ^= (unsigned) *d++ << 24;
        for (int i = 0; i < 8; i++) c = c & 0x80000000 ? c << 1 ^ 0x04C11DB7 : c << 1;
    }
    return c;
}

/* A PSI section in one TS packet, padded with 0xFF. */
static int psi(Slot *s, int k, unsigned char *d, int len, int flush) {
    unsigned c = crc32(d + 1, len - 1);
    unsigned char t[] = {c >> 24, c >> 16, c >> 8, c};
    memcpy(d + len, t, 4);
    memset(d + len + 4, 0xFF, 184 - len - 4);
    return ts(s, k, d, 184, -1, 0, flush);
}

/* A PES packet (stream_id, PTS at a 700 ms lead over the PCR) around head + body. */
static int pes(Slot *s, int k, int sid, long long us, const unsigned char *head, int hlen,
               const unsigned char *body, int blen, int rai, int flush) {
    long long pcr = us * 9 / 100, pts = pcr + 63000;
    int len = 14 + hlen + blen, plen = len - 6 > 65535 || k == VID ? 0 : len - 6;
    unsigned char *d = malloc(len);
    unsigned char h[] = {0, 0, 1, sid, plen >> 8, plen, 0x80, 0x80, 5, 0x21 | (pts >> 29 & 0x0E),
                         pts >> 22, pts >> 14 | 1, pts >> 7, pts << 1 | 1};
    memcpy(d, h, 14);
    memcpy(d + 14, head, hlen);
    memcpy(d + 14 + hlen, body, blen);
    int r = ts(s, k, d, len, (k == VID) == s->video ? pcr : -1, rai, flush);
    free(d);
    return r;
}

#define F(r, n) JNIEXPORT r JNICALL Java_com_dorsara_libsrtsender_SrtSender_##n

F(jint, srtStartup)(JNIEnv *e, jobject o) { return srt_startup() < 0 ? SRT_ERROR : 0; }

F(jint, srtCleanup)(JNIEnv *e, jobject o) { return srt_cleanup(); }

F(jint, srtSocket)(JNIEnv *e, jobject o, jint listen, jboolean blocking, jstring outgoingPort,
                   jint mss, jint latency, jint connectTimeout) {
    SRTSOCKET s = srt_create_socket();
    int yes = 1, b = blocking, port = 0;
    if (s == SRT_INVALID_SOCK) return SRT_ERROR;
    if (outgoingPort) {
        const char *p = (*e)->GetStringUTFChars(e, outgoingPort, NULL);
        port = atoi(p);
        (*e)->ReleaseStringUTFChars(e, outgoingPort, p);
    }
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(port)};
    if (srt_setsockflag(s, SRTO_SENDER, &yes, sizeof yes) || srt_setsockflag(s, SRTO_RCVSYN, &b, sizeof b)
        || srt_setsockflag(s, SRTO_SNDSYN, &b, sizeof b)
        || (mss > 0 && srt_setsockflag(s, SRTO_MSS, &mss, sizeof mss))
        || (latency > 0 && srt_setsockflag(s, SRTO_LATENCY, &latency, sizeof latency))
        || (connectTimeout > 0 && srt_setsockflag(s, SRTO_CONNTIMEO, &connectTimeout, sizeof connectTimeout))
        || ((port > 0 || listen) && srt_bind(s, (struct sockaddr *) &a, sizeof a))
        || (listen && srt_listen(s, listen))) {
        srt_close(s);
        return SRT_ERROR;
    }
    return s;
}

F(void, register)(JNIEnv *e, jobject o, jint id) {
    if (find(id)) return;
    Slot *s = calloc(1, sizeof(Slot));
    s->id = s->sock = id;
    pthread_mutex_lock(&lock);
    s->next = slots;
    slots = s;
    pthread_mutex_unlock(&lock);
}

F(void, unregister)(JNIEnv *e, jobject o, jint id) {
    pthread_mutex_lock(&lock);
    for (Slot **p = &slots; *p; p = &(*p)->next) {
        if ((*p)->id == id) {
            Slot *s = *p;
            *p = s->next;
            free(s);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Connects to ip:port, or on a listening socket waits for a caller and sends on it. */
F(jint, srtConnect)(JNIEnv *e, jobject o, jint id, jstring ip, jint port) {
    Slot *s = find(id);
    if (!s) return SRT_ERROR;
    if (srt_getsockstate(s->sock) == SRTS_LISTENING) {
        SRTSOCKET c = srt_accept(s->sock, NULL, NULL);
        return c == SRT_INVALID_SOCK ? SRT_ERROR : (s->sock = c, 0);
    }
    struct addrinfo hints = {.ai_family = AF_INET, .ai_socktype = SOCK_DGRAM}, *ai;
    char ps[8];
    snprintf(ps, sizeof ps, "%d", port);
    const char *h = (*e)->GetStringUTFChars(e, ip, NULL);
    int r = getaddrinfo(h, ps, &hints, &ai);
    (*e)->ReleaseStringUTFChars(e, ip, h);
    if (r) return SRT_ERROR;
    r = srt_connect(s->sock, ai->ai_addr, ai->ai_addrlen);
    freeaddrinfo(ai);
    return r;
}

F(jint, srtClose)(JNIEnv *e, jobject o, jint id) {
    Slot *s = find(id);
    if (s && s->sock != id) srt_close(s->sock);
    return srt_close(id);
}

F(jint, sendPatPmt)(JNIEnv *e, jobject o, jint id, jboolean withAudio, jboolean withVideo) {
    Slot *s = find(id);
    if (!s) return SRT_ERROR;
    s->video = withVideo;
    unsigned char pat[184] = {0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | PID[PMT] >> 8, PID[PMT]};
    int pcr = PID[withVideo ? VID : AUD], n = 13;
    unsigned char pmt[184] = {0, 2, 0xB0, 13 + 5 * (withAudio + withVideo), 0, 1, 0xC1, 0, 0,
                              0xE0 | pcr >> 8, pcr, 0xF0, 0};
    if (withVideo) {
        unsigned char v[] = {0x1B, 0xE0 | PID[VID] >> 8, PID[VID], 0xF0, 0};
        memcpy(pmt + n, v, 5);
        n += 5;
    }
    if (withAudio) {
        unsigned char a[] = {0x0F, 0xE0 | PID[AUD] >> 8, PID[AUD], 0xF0, 0};
        memcpy(pmt + n, a, 5);
        n += 5;
    }
    int r1 = psi(s, PAT, pat, 13, 0), r2 = r1 < 0 ? SRT_ERROR : psi(s, PMT, pmt, n, 1);
    return r2 < 0 ? SRT_ERROR : r1 + r2;
}

/* An Annex B access unit, led by an access unit delimiter and, on key frames, the SPS/PPS. */
F(jint, sendAvcFrame)(JNIEnv *e, jobject o, jint id, jbyteArray buffer, jlong timestamp,
                      jint streamNumber, jbyteArray keyFrame, jboolean flush) {
    Slot *s = find(id);
    if (!s) return SRT_ERROR;
    int klen = keyFrame ? (*e)->GetArrayLength(e, keyFrame) : 0, blen = (*e)->GetArrayLength(e, buffer);
    unsigned char *head = malloc(6 + klen), aud[] = {0, 0, 0, 1, 9, 0xF0};
    memcpy(head, aud, 6);
    if (klen) (*e)->GetByteArrayRegion(e, keyFrame, 0, klen, (jbyte *) head + 6);
    jbyte *b = (*e)->GetByteArrayElements(e, buffer, NULL);
    int r = pes(s, VID, 0xE0 + streamNumber, timestamp, head, 6 + klen, (unsigned char *) b, blen,
                keyFrame != NULL, flush);
    (*e)->ReleaseByteArrayElements(e, buffer, b, JNI_ABORT);
    free(head);
    return r;
}

/* A raw AAC frame of object type `type`, given its ADTS header. */
F(jint, sendAacFrame)(JNIEnv *e, jobject o, jint id, jint type, jint channelCount, jint sampleRate,
                      jlong timestamp, jint streamNumber, jbyteArray buffer, jboolean flush) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    Slot *s = find(id);
    int f = 0, blen = (*e)->GetArrayLength(e, buffer), fl = blen + 7;
    while (f < 13 && rates[f] != sampleRate) f++;
    if (!s || f == 13) return SRT_ERROR;
    unsigned char adts[] = {0xFF, 0xF1, ((type - 1) & 3) << 6 | f << 2 | (channelCount >> 2 & 1),
                            (channelCount & 3) << 6 | fl >> 11, fl >> 3, (fl & 7) << 5 | 0x1F, 0xFC};
    jbyte *b = (*e)->GetByteArrayElements(e, buffer, NULL);
    int r = pes(s, AUD, 0xC0 + streamNumber, timestamp, adts, 7, (unsigned char *) b, blen, 0, flush);
    (*e)->ReleaseByteArrayElements(e, buffer, b, JNI_ABORT);
    return r;
}
