/*
 * Stand-in for librtspplayer, the native player behind com.quatevan.shcodeclib.FFMpeg.
 * Only the natives the app calls are here; they hand on to Debian's FFmpeg libraries:
 * libavformat opens the stream (file path, http or rtsp URL), libavcodec decodes its video,
 * libswscale turns each frame into the ARGB pixels that getVideoData puts into a Bitmap, and
 * openMP4 / closeMP4 copy the stream's packets into an MP4 file. The read and video threads call
 * in at once, so each handle has its own lock. Packets are read no faster than their timestamps,
 * as from a live camera.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>

#define MAX_HANDLES 64
#define OPEN_TIMEOUT_US 10000000

/* FFMpeg's Error_ codes */
#define ERR_GENERAL -1
#define ERR_OPEN_FILE -2
#define ERR_STREAMINFO -3
#define ERR_VIDEOSTREAM -4
#define ERR_VIDEOCODEC -6
#define ERR_EOF -8

typedef struct {
    int used;
    pthread_mutex_t lock;
    AVFormatContext *fmt;
    AVCodecContext *dec;
    int vstream;
    AVFrame *frame;
    AVPacket *pkt;
    struct SwsContext *sws;
    uint32_t *argb;
    int width, height;   /* of the last decoded frame; 0 until the first */
    int new_frame;
    int64_t open_time;   /* av_gettime() at open */
    int64_t first_pts;   /* first video pts, for pacing */
    int64_t frame_pts;
    AVFormatContext *mp4;
    int mp4_started;
    int64_t mp4_start_dts;
} Player;

/* zeroed, so each lock starts as PTHREAD_MUTEX_INITIALIZER (glibc) */
static Player players[MAX_HANDLES];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static Player *get_player(int handle) {
    if (handle < 0 || handle >= MAX_HANDLES) return NULL;
    Player *p = &players[handle];
    pthread_mutex_lock(&p->lock);
    if (!p->used) {
        pthread_mutex_unlock(&p->lock);
        return NULL;
    }
    return p;
}

static void close_mp4(Player *p) {
    if (!p->mp4) return;
    if (p->mp4_started) av_write_trailer(p->mp4);
    avio_closep(&p->mp4->pb);
    avformat_free_context(p->mp4);
    p->mp4 = NULL;
}

static void free_player(Player *p) {
    close_mp4(p);
    sws_freeContext(p->sws);
    av_free(p->argb);
    av_frame_free(&p->frame);
    av_packet_free(&p->pkt);
    avcodec_free_context(&p->dec);
    avformat_close_input(&p->fmt);
    p->sws = NULL;
    p->argb = NULL;
    p->used = 0;
}

JNIEXPORT jint JNICALL Java_com_quatevan_shcodeclib_FFMpeg_openFile(JNIEnv *env, jclass cls, jstring jpath) {
    if (jpath == NULL) return ERR_OPEN_FILE;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    AVFormatContext *fmt = NULL;
    AVDictionary *opts = NULL;
    av_dict_set(&opts, "rw_timeout", "5000000", 0);
    int ret = avformat_open_input(&fmt, path, NULL, &opts);
    av_dict_free(&opts);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (ret < 0) return ERR_OPEN_FILE;
    if (avformat_find_stream_info(fmt, NULL) < 0) {
        avformat_close_input(&fmt);
        return ERR_STREAMINFO;
    }
    const AVCodec *codec = NULL;
    int vstream = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
    if (vstream < 0 || codec == NULL) {
        avformat_close_input(&fmt);
        return ERR_VIDEOSTREAM;
    }
    AVCodecContext *dec = avcodec_alloc_context3(codec);
    if (dec == NULL || avcodec_parameters_to_context(dec, fmt->streams[vstream]->codecpar) < 0
            || avcodec_open2(dec, codec, NULL) < 0) {
        avcodec_free_context(&dec);
        avformat_close_input(&fmt);
        return ERR_VIDEOCODEC;
    }

    pthread_mutex_lock(&table_lock);
    int handle = -1;
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (!players[i].used) {
            handle = i;
            break;
        }
    }
    if (handle < 0) {
        pthread_mutex_unlock(&table_lock);
        avcodec_free_context(&dec);
        avformat_close_input(&fmt);
        return ERR_GENERAL;
    }
    Player *p = &players[handle];
    pthread_mutex_lock(&p->lock);
    memset((char *) p + offsetof(Player, fmt), 0, sizeof(Player) - offsetof(Player, fmt));
    p->fmt = fmt;
    p->dec = dec;
    p->vstream = vstream;
    p->frame = av_frame_alloc();
    p->pkt = av_packet_alloc();
    p->open_time = av_gettime();
    p->first_pts = AV_NOPTS_VALUE;
    p->used = 1;
    pthread_mutex_unlock(&p->lock);
    pthread_mutex_unlock(&table_lock);
    return handle;
}

/* Copies one video packet into the recording, from its first key frame on. */
static void write_mp4(Player *p, AVPacket *pkt) {
    if (!p->mp4_started) {
        if (!(pkt->flags & AV_PKT_FLAG_KEY)) return;
        p->mp4_started = 1;
        p->mp4_start_dts = pkt->dts != AV_NOPTS_VALUE ? pkt->dts : pkt->pts;
    }
    AVPacket *out = av_packet_clone(pkt);
    if (out == NULL) return;
    if (out->pts != AV_NOPTS_VALUE) out->pts -= p->mp4_start_dts;
    if (out->dts != AV_NOPTS_VALUE) out->dts -= p->mp4_start_dts;
    av_packet_rescale_ts(out, p->fmt->streams[p->vstream]->time_base, p->mp4->streams[0]->time_base);
    out->stream_index = 0;
    out->pos = -1;
    av_interleaved_write_frame(p->mp4, out);
    av_packet_free(&out);
}

static void decode(Player *p, AVPacket *pkt) {
    if (avcodec_send_packet(p->dec, pkt) < 0) return;
    while (avcodec_receive_frame(p->dec, p->frame) == 0) {
        AVFrame *f = p->frame;
        if (f->width != p->width || f->height != p->height || p->sws == NULL) {
            sws_freeContext(p->sws);
            av_free(p->argb);
            p->sws = sws_getContext(f->width, f->height, f->format, f->width, f->height,
                    AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
            p->argb = av_malloc((size_t) f->width * f->height * 4);
            p->width = f->width;
            p->height = f->height;
        }
        uint8_t *dst[4] = {(uint8_t *) p->argb, NULL, NULL, NULL};
        int dst_stride[4] = {f->width * 4, 0, 0, 0};
        sws_scale(p->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, dst, dst_stride);
        p->frame_pts = f->best_effort_timestamp;
        p->new_frame = 1;
        av_frame_unref(f);
    }
}

JNIEXPORT jint JNICALL Java_com_quatevan_shcodeclib_FFMpeg_readFrameToBuffer(JNIEnv *env, jclass cls, jint handle, jint size) {
    Player *p = get_player(handle);
    if (p == NULL) return ERR_GENERAL;
    int ret = av_read_frame(p->fmt, p->pkt);
    if (ret < 0) {
        pthread_mutex_unlock(&p->lock);
        return ret == AVERROR(EAGAIN) ? 0 : ERR_EOF;
    }
    int type = 0;
    int64_t wait_us = 0;
    if (p->pkt->stream_index == p->vstream) {
        type = 1;
        if (p->mp4) write_mp4(p, p->pkt);
        decode(p, p->pkt);
        if (p->pkt->pts != AV_NOPTS_VALUE) {
            if (p->first_pts == AV_NOPTS_VALUE) p->first_pts = p->pkt->pts;
            int64_t due = av_rescale_q(p->pkt->pts - p->first_pts,
                    p->fmt->streams[p->vstream]->time_base, AV_TIME_BASE_Q);
            wait_us = due - (av_gettime() - p->open_time);
        }
    } else if (p->fmt->streams[p->pkt->stream_index]->codecpar->codec_type == AVMEDIA_TYPE_AUDIO) {
        type = 2;
    }
    av_packet_unref(p->pkt);
    pthread_mutex_unlock(&p->lock);
    /* a live camera sends no faster than real time */
    if (wait_us > 0) av_usleep(wait_us > 1000000 ? 1000000 : (unsigned) wait_us);
    return type;
}

JNIEXPORT jint JNICALL Java_com_quatevan_shcodeclib_FFMpeg_getVideoData(JNIEnv *env, jclass cls, jint handle, jobject bitmap) {
    if (bitmap == NULL) return 0;
    Player *p = get_player(handle);
    if (p == NULL) return ERR_GENERAL;
    int result = 0;
    if (p->new_frame) {
        jclass bmcls = (*env)->GetObjectClass(env, bitmap);
        jint bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmcls, "getWidth", "()I"));
        jint bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmcls, "getHeight", "()I"));
        int w = bw < p->width ? bw : p->width;
        int h = bh < p->height ? bh : p->height;
        jintArray pixels = (*env)->NewIntArray(env, w * h);
        if (pixels != NULL && w > 0 && h > 0) {
            for (int y = 0; y < h; y++)
                (*env)->SetIntArrayRegion(env, pixels, y * w, w, (const jint *) (p->argb + (size_t) y * p->width));
            jmethodID setPixels = (*env)->GetMethodID(env, bmcls, "setPixels", "([IIIIIII)V");
            (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, w, 0, 0, w, h);
            p->new_frame = 0;
            result = (*env)->ExceptionCheck(env) ? ERR_GENERAL : 1;
        }
        if (pixels != NULL) (*env)->DeleteLocalRef(env, pixels);
        (*env)->DeleteLocalRef(env, bmcls);
    }
    pthread_mutex_unlock(&p->lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_quatevan_shcodeclib_FFMpeg_getVideoWidth(JNIEnv *env, jclass cls, jint handle) {
    Player *p = get_player(handle);
    if (p == NULL) return 0;
    int w = p->width;
    pthread_mutex_unlock(&p->lock);
    return w;
}

JNIEXPORT jint JNICALL Java_com_quatevan_shcodeclib_FFMpeg_getVideoHeight(JNIEnv *env, jclass cls, jint handle) {
    Player *p = get_player(handle);
    if (p == NULL) return 0;
    int h = p->height;
    pthread_mutex_unlock(&p->lock);
    return h;
}

/* 1 once a frame was decoded, 3 when none came within the open timeout, else 0 */
JNIEXPORT jint JNICALL Java_com_quatevan_shcodeclib_FFMpeg_getConnectStatus(JNIEnv *env, jclass cls, jint handle) {
    Player *p = get_player(handle);
    if (p == NULL) return 0;
    int status = p->width > 0 ? 1 : (av_gettime() - p->open_time > OPEN_TIMEOUT_US ? 3 : 0);
    pthread_mutex_unlock(&p->lock);
    return status;
}

/* The stand-in decodes no audio. */
JNIEXPORT jbyteArray JNICALL Java_com_quatevan_shcodeclib_FFMpeg_getAudioData(JNIEnv *env, jclass cls, jint handle) {
    return NULL;
}

/* The shown frame's time: the open time plus its timestamp, "yyyy-MM-dd HH:mm:ss.mmm". */
JNIEXPORT jstring JNICALL Java_com_quatevan_shcodeclib_FFMpeg_getPlayTime(JNIEnv *env, jclass cls, jint handle) {
    Player *p = get_player(handle);
    if (p == NULL) return NULL;
    int64_t us = p->open_time;
    if (p->first_pts != AV_NOPTS_VALUE && p->frame_pts != AV_NOPTS_VALUE)
        us += av_rescale_q(p->frame_pts - p->first_pts, p->fmt->streams[p->vstream]->time_base, AV_TIME_BASE_Q);
    pthread_mutex_unlock(&p->lock);
    time_t sec = (time_t) (us / 1000000);
    struct tm tm;
    localtime_r(&sec, &tm);
    char text[32], out[40];
    strftime(text, sizeof(text), "%Y-%m-%d %H:%M:%S", &tm);
    snprintf(out, sizeof(out), "%s.%03d", text, (int) (us / 1000 % 1000));
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jint JNICALL Java_com_quatevan_shcodeclib_FFMpeg_show(JNIEnv *env, jclass cls, jint handle, jint flag) {
    Player *p = get_player(handle);
    if (p == NULL) return ERR_GENERAL;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_quatevan_shcodeclib_FFMpeg_closeHandle(JNIEnv *env, jclass cls, jint handle) {
    Player *p = get_player(handle);
    if (p == NULL) return;
    free_player(p);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jint JNICALL Java_com_quatevan_shcodeclib_FFMpeg_openMP4(JNIEnv *env, jclass cls, jint handle, jstring jpath) {
    if (jpath == NULL) return ERR_GENERAL;
    Player *p = get_player(handle);
    if (p == NULL) return ERR_GENERAL;
    close_mp4(p);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int ret = avformat_alloc_output_context2(&p->mp4, NULL, "mp4", path);
    if (ret >= 0) {
        AVStream *out = avformat_new_stream(p->mp4, NULL);
        AVStream *in = p->fmt->streams[p->vstream];
        ret = out == NULL ? ERR_GENERAL : avcodec_parameters_copy(out->codecpar, in->codecpar);
        if (ret >= 0) {
            out->codecpar->codec_tag = 0;
            out->time_base = in->time_base;
            ret = avio_open(&p->mp4->pb, path, AVIO_FLAG_WRITE);
        }
        if (ret >= 0) ret = avformat_write_header(p->mp4, NULL);
        if (ret < 0) {
            if (p->mp4->pb) avio_closep(&p->mp4->pb);
            avformat_free_context(p->mp4);
            p->mp4 = NULL;
        }
    }
    p->mp4_started = 0;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    pthread_mutex_unlock(&p->lock);
    return ret < 0 ? ERR_GENERAL : 0;
}

JNIEXPORT jint JNICALL Java_com_quatevan_shcodeclib_FFMpeg_closeMP4(JNIEnv *env, jclass cls, jint handle) {
    Player *p = get_player(handle);
    if (p == NULL) return ERR_GENERAL;
    close_mp4(p);
    pthread_mutex_unlock(&p->lock);
    return 0;
}
