/* Stands in for the native library behind eu.ixvetix.streamer.FfmpegNdk (libffmpegndk.so): its static
 * natives, handing the stream on to the system's libavformat (FLV over RTMP) and decoding the encoder
 * self-test's packets with libavcodec. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>

#define F(name) Java_eu_ixvetix_streamer_FfmpegNdk_##name
#define AUDIO 0x100 /* flag bit of enqueuePacket: the packet is AAC audio, else H.264 video */
#define MAXT 64

typedef struct Node { AVPacket *p; struct Node *next; } Node;
static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;
static jobject logger;
static AVFormatContext *oc;
static int headers, frames, drops, vlen, alen, ntp, ntf, sums[MAXT][2];
static Node *head, *tail;
static AVPacket *cur, *tp[MAXT];
static AVFrame *tf[MAXT];
static uint8_t vcfg[512], acfg[64];

static void jlog(JNIEnv *e, const char *fmt, ...) {
    char b[512];
    va_list a;
    va_start(a, fmt);
    vsnprintf(b, sizeof b, fmt, a);
    va_end(a);
    if (!logger) return;
    jstring t = (*e)->NewStringUTF(e, "FFMPEG_NDK"), m = (*e)->NewStringUTF(e, b);
    (*e)->CallVoidMethod(e, logger, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, logger), "log",
            "(Ljava/lang/String;Ljava/lang/String;)V"), t, m);
    (*e)->DeleteLocalRef(e, t);
    (*e)->DeleteLocalRef(e, m);
}

/* copies len bytes from offset off of a direct or array-backed ByteBuffer */
static AVPacket *packet(JNIEnv *e, jobject buf, int off, int len) {
    AVPacket *p = av_packet_alloc();
    av_new_packet(p, len);
    uint8_t *d = (*e)->GetDirectBufferAddress(e, buf);
    if (d) {
        memcpy(p->data, d + off, len);
    } else {
        jclass c = (*e)->GetObjectClass(e, buf);
        jbyteArray a = (*e)->CallObjectMethod(e, buf, (*e)->GetMethodID(e, c, "array", "()[B"));
        jint ao = (*e)->CallIntMethod(e, buf, (*e)->GetMethodID(e, c, "arrayOffset", "()I"));
        (*e)->GetByteArrayRegion(e, a, ao + off, len, (jbyte *) p->data);
    }
    return p;
}

/* walks the NAL units of Annex B data: returns 1 when one is an IDR slice, appends SPS/PPS to ps */
static int scan(const uint8_t *d, int n, uint8_t *ps, int *pl) {
    int key = 0, s = -1;
    for (int i = 0;; i++) {
        int end = i + 3 > n;
        if (end || (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1)) {
            if (s >= 0 && s < n) {
                int t = d[s] & 31, z = end ? n : i;
                while (!end && z > s && d[z - 1] == 0) z--;
                key |= t == 5;
                if (ps && (t == 7 || t == 8) && *pl + z - s + 4 <= (int) sizeof vcfg) {
                    memcpy(ps + *pl, "\0\0\0\1", 4);
                    memcpy(ps + *pl + 4, d + s, z - s);
                    *pl += z - s + 4;
                }
            }
            if (end) return key;
            s = i + 3;
            i += 2;
        }
    }
}

static Node *pop(void) {
    pthread_mutex_lock(&mx);
    Node *n = headers ? head : NULL;
    if (n && !(head = n->next)) tail = NULL;
    pthread_mutex_unlock(&mx);
    return n;
}

static int put(JNIEnv *e, AVPacket *p) {
    AVStream *st = oc->streams[p->stream_index];
    av_packet_rescale_ts(p, (AVRational) {1, 1000000}, st->time_base);
    int r = av_write_frame(oc, p);
    if (r < 0) jlog(e, "writing packet failed: %s", av_err2str(r));
    return r >= 0;
}

JNIEXPORT void JNICALL F(init)(JNIEnv *e, jclass c, jobject log) {
    logger = (*e)->NewGlobalRef(e, log);
    avformat_network_init();
    jlog(e, "init with libavformat %s", av_version_info());
}

JNIEXPORT void JNICALL F(incFrameCounter)(JNIEnv *e, jclass c) { frames++; }
JNIEXPORT void JNICALL F(incTreshHold)(JNIEnv *e, jclass c) { drops++; }
JNIEXPORT jint JNICALL F(readFrameCounter)(JNIEnv *e, jclass c) { return frames; }

JNIEXPORT jint JNICALL F(startStreaming)(JNIEnv *e, jclass c, jstring address) {
    const char *url = (*e)->GetStringUTFChars(e, address, NULL);
    int r = avformat_alloc_output_context2(&oc, NULL, "flv", url);
    if (r >= 0) r = avio_open2(&oc->pb, url, AVIO_FLAG_WRITE, NULL, NULL);
    jlog(e, "connecting to %s: %s", url, r < 0 ? av_err2str(r) : "ok");
    (*e)->ReleaseStringUTFChars(e, address, url);
    if (r < 0 && oc) {
        avformat_free_context(oc);
        oc = NULL;
    }
    headers = frames = drops = 0;
    return r;
}

static void extradata(AVCodecParameters *p, const uint8_t *d, int n) {
    p->extradata = av_mallocz(n + AV_INPUT_BUFFER_PADDING_SIZE);
    memcpy(p->extradata, d, n);
    p->extradata_size = n;
}

JNIEXPORT jboolean JNICALL F(writeHeaders)(JNIEnv *e, jclass c, jint width, jint height, jint fps, jint bps) {
    if (!oc || headers) return headers;
    AVStream *v = avformat_new_stream(oc, NULL), *a = avformat_new_stream(oc, NULL);
    v->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
    v->codecpar->codec_id = AV_CODEC_ID_H264;
    v->codecpar->width = width;
    v->codecpar->height = height;
    v->codecpar->bit_rate = bps * 1000LL;
    v->avg_frame_rate = (AVRational) {fps, 1};
    v->time_base = (AVRational) {1, 1000};
    extradata(v->codecpar, vcfg, vlen);
    a->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
    a->codecpar->codec_id = AV_CODEC_ID_AAC;
    a->codecpar->sample_rate = 44100;
    av_channel_layout_default(&a->codecpar->ch_layout, 1);
    a->codecpar->frame_size = 1024;
    a->time_base = (AVRational) {1, 1000};
    /* without the encoder's AudioSpecificConfig: AAC LC, 44100 Hz, mono */
    extradata(a->codecpar, alen ? acfg : (const uint8_t *) "\x12\x08", alen ? alen : 2);
    int r = avformat_write_header(oc, NULL);
    jlog(e, "headers %dx%d %d fps %d kbps: %s", width, height, fps, bps, r < 0 ? av_err2str(r) : "ok");
    if (r < 0) { /* no later call adds streams again */
        avio_closep(&oc->pb);
        avformat_free_context(oc);
        oc = NULL;
    }
    pthread_mutex_lock(&mx);
    headers = r >= 0;
    pthread_mutex_unlock(&mx);
    return headers;
}

JNIEXPORT void JNICALL F(enqueuePacket)(JNIEnv *e, jclass c, jobject data, jint offset, jint length, jint flag, jlong ts) {
    AVPacket *p = packet(e, data, offset, length);
    Node *n = calloc(1, sizeof *n);
    p->stream_index = flag & AUDIO ? 1 : 0;
    p->pts = p->dts = ts;
    if ((flag & 1) || (!p->stream_index && scan(p->data, length, NULL, NULL))) p->flags |= AV_PKT_FLAG_KEY;
    n->p = p;
    pthread_mutex_lock(&mx);
    if (tail) tail->next = n; else head = n;
    tail = n;
    pthread_mutex_unlock(&mx);
}

JNIEXPORT jboolean JNICALL F(haveDataPackets)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mx);
    int r = headers && head;
    pthread_mutex_unlock(&mx);
    return r;
}

/* takes the next queued packet and writes it to the stream; releaseData frees it */
JNIEXPORT jboolean JNICALL F(deque)(JNIEnv *e, jclass c) {
    Node *n = pop();
    if (!n) return 0;
    cur = n->p;
    free(n);
    return put(e, cur);
}

JNIEXPORT void JNICALL F(releaseData)(JNIEnv *e, jclass c) { av_packet_free(&cur); }

/* writes what is still queued, ends the stream and forgets the session's codec data */
JNIEXPORT void JNICALL F(flushPacketQueue)(JNIEnv *e, jclass c) {
    for (Node *n; (n = pop()); free(n)) {
        put(e, n->p);
        av_packet_free(&n->p);
    }
    for (Node *n; (n = head); free(n)) {
        head = n->next;
        av_packet_free(&n->p);
    }
    tail = NULL;
    if (oc) {
        if (headers) av_write_trailer(oc);
        avio_closep(&oc->pb);
        avformat_free_context(oc);
        oc = NULL;
    }
    jlog(e, "stream ended: %d frames, %d dropped", frames, drops);
    headers = vlen = alen = 0;
}

JNIEXPORT void JNICALL F(enqueueTestPacket)(JNIEnv *e, jclass c, jobject data, jint offset, jint length, jint flag) {
    if (ntp < MAXT) tp[ntp++] = packet(e, data, offset, length);
}

/* keeps the parameter sets (SPS, PPS) found in the encoder's data as the video codec config */
JNIEXPORT void JNICALL F(setVideoProbeData)(JNIEnv *e, jclass c, jobject data, jint offset, jint length, jint frameNo, jint frameNoCSD, jint flag) {
    AVPacket *p = packet(e, data, offset, length);
    uint8_t ps[sizeof vcfg];
    int n = 0;
    scan(p->data, length, ps, &n);
    if (n) {
        memcpy(vcfg, ps, n);
        vlen = n;
    }
    jlog(e, "video probe data at frame %d (config at %d, flags %d): %d bytes of parameter sets", frameNo, frameNoCSD, flag, n);
    av_packet_free(&p);
}

JNIEXPORT void JNICALL F(setAudioProbeData)(JNIEnv *e, jclass c, jobject data, jint offset, jint length, jint flag) {
    AVPacket *p = packet(e, data, offset, length);
    alen = length < (int) sizeof acfg ? length : (int) sizeof acfg;
    memcpy(acfg, p->data, alen);
    av_packet_free(&p);
}

static int sum(AVFrame *f, int p) {
    int s = 0;
    for (int y = 0; y < f->height / 2; y++)
        for (int x = 0; x < f->width / 2; x++) s += f->data[p][y * f->linesize[p] + x];
    return s;
}

/* decodes the test packets; returns the frame count, negative when fewer than frameToCheck came out */
JNIEXPORT jint JNICALL F(testVideo)(JNIEnv *e, jclass c, jint frameToCheck) {
    const AVCodec *dc = avcodec_find_decoder(AV_CODEC_ID_H264);
    AVCodecContext *d = avcodec_alloc_context3(dc);
    if (vlen) {
        d->extradata = av_mallocz(vlen + AV_INPUT_BUFFER_PADDING_SIZE);
        memcpy(d->extradata, vcfg, vlen);
        d->extradata_size = vlen;
    }
    if (avcodec_open2(d, dc, NULL) < 0) {
        avcodec_free_context(&d);
        return -2;
    }
    AVFrame *f = av_frame_alloc();
    for (int i = 0; i <= ntp; i++) {
        avcodec_send_packet(d, i < ntp ? tp[i] : NULL);
        while (avcodec_receive_frame(d, f) == 0) {
            if (ntf < MAXT) {
                sums[ntf][0] = sum(f, 1);
                sums[ntf][1] = sum(f, 2);
                tf[ntf++] = av_frame_clone(f);
            }
            av_frame_unref(f);
        }
    }
    av_frame_free(&f);
    avcodec_free_context(&d);
    jlog(e, "test: %d packets gave %d frames, %d expected", ntp, ntf, frameToCheck);
    return ntf >= frameToCheck ? ntf : -1;
}

/* copies decoded test frame i into b as planar Y, U, V; returns the bytes copied */
JNIEXPORT jint JNICALL F(getTestFrame)(JNIEnv *e, jclass c, jbyteArray b, jint i) {
    if (i < 0 || i >= ntf) return -1;
    AVFrame *f = tf[i];
    int n = (*e)->GetArrayLength(e, b), o = 0;
    for (int p = 0; p < 3; p++) {
        int w = p ? f->width / 2 : f->width, h = p ? f->height / 2 : f->height;
        for (int y = 0; y < h && o + w <= n; y++, o += w)
            (*e)->SetByteArrayRegion(e, b, o, w, (jbyte *) f->data[p] + y * f->linesize[p]);
    }
    return o;
}

/* sum of the U (V) plane of the last test's frame i, kept after cleanupAfterTest */
JNIEXPORT jint JNICALL F(getTestU)(JNIEnv *e, jclass c, jint i) { return i >= 0 && i < MAXT ? sums[i][0] : -1; }
JNIEXPORT jint JNICALL F(getTestV)(JNIEnv *e, jclass c, jint i) { return i >= 0 && i < MAXT ? sums[i][1] : -1; }

/* frees the test's packets and frames; a non-zero clear also drops its probe data */
JNIEXPORT jint JNICALL F(cleanupAfterTest)(JNIEnv *e, jclass c, jint clear) {
    int n = ntf;
    while (ntp) av_packet_free(&tp[--ntp]);
    while (ntf) av_frame_free(&tf[--ntf]);
    if (clear) vlen = alen = 0;
    return n;
}
