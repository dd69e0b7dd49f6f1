/*
 * Stand-in for the native voice-activity-detection (VAD) library behind com.evtanix.ai.jni.Sad.
 * It is not the real library: it detects speech by the mean absolute level of each chunk of
 * 16-bit little-endian mono PCM. Only the four natives that MuteCheckClient calls are here.
 *
 * Settings come from the config JSON (MuteParam's params), each with a plain default:
 *   sample_rate      samples per second                         (16000)
 *   threshold        mean absolute level that counts as speech  (500)
 *   tail_silence_ms  trailing silence that ends speech          (300)
 *   min_save_len     bytes of pre-speech audio the SDK keeps     (6400)
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_RESOURCES 256

typedef struct {
    int used;
    long sample_rate;
    long threshold;
    long tail_silence_ms;
    long min_save_len;
    int in_speech;
    long long samples;   /* samples decoded since the last reset */
    long silence_ms;     /* trailing silence inside the current speech */
} Resource;

static Resource resources[MAX_RESOURCES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Reads the number after "key": in a flat JSON object, or def when it is missing. */
static long config_value(const char *config, const char *key, long def) {
    char pattern[64];
    const char *p;
    if (config == NULL) {
        return def;
    }
    snprintf(pattern, sizeof(pattern), "\"%s\"", key);
    p = strstr(config, pattern);
    if (p == NULL) {
        return def;
    }
    p = strchr(p + strlen(pattern), ':');
    if (p == NULL) {
        return def;
    }
    {
        char *end;
        long value = strtol(p + 1, &end, 10);
        return end == p + 1 ? def : value;
    }
}

static void configure(Resource *r, const char *config) {
    r->sample_rate = config_value(config, "sample_rate", 16000);
    r->threshold = config_value(config, "threshold", 500);
    r->tail_silence_ms = config_value(config, "tail_silence_ms", 300);
    r->min_save_len = config_value(config, "min_save_len", 6400);
    if (r->sample_rate <= 0) {
        r->sample_rate = 16000;
    }
    r->in_speech = 0;
    r->samples = 0;
    r->silence_ms = 0;
}

static Resource *find(jint id) {
    if (id < 1 || id > MAX_RESOURCES || !resources[id - 1].used) {
        return NULL;
    }
    return &resources[id - 1];
}

JNIEXPORT jstring JNICALL Java_com_evtanix_ai_jni_Sad_OpenResource(JNIEnv *env, jobject self, jstring path, jstring config) {
    char reply[128];
    const char *model = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    const char *cfg = config == NULL ? NULL : (*env)->GetStringUTFChars(env, config, NULL);
    int id = 0;

    pthread_mutex_lock(&lock);
    if (model != NULL && access(model, R_OK) == 0) {
        for (int i = 0; i < MAX_RESOURCES; i++) {
            if (!resources[i].used) {
                resources[i].used = 1;
                configure(&resources[i], cfg);
                id = i + 1;
                break;
            }
        }
    }
    if (id > 0) {
        snprintf(reply, sizeof(reply), "{\"id\":%d,\"min_save_len\":%ld}", id, resources[id - 1].min_save_len);
    } else {
        snprintf(reply, sizeof(reply), "{\"error_code\":1,\"msg\":\"cannot open resource\"}");
    }
    pthread_mutex_unlock(&lock);

    if (model != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, model);
    }
    if (cfg != NULL) {
        (*env)->ReleaseStringUTFChars(env, config, cfg);
    }
    return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT jstring JNICALL Java_com_evtanix_ai_jni_Sad_DecodeData(JNIEnv *env, jobject self, jint id, jbyteArray data, jint len, jint eos) {
    char reply[128];
    jsize size = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    jbyte *bytes = data == NULL ? NULL : (*env)->GetByteArrayElements(env, data, NULL);
    Resource *r;

    if (len > size) {
        len = size;
    }
    pthread_mutex_lock(&lock);
    r = find(id);
    if (r == NULL) {
        snprintf(reply, sizeof(reply), "{\"error_code\":1,\"result\":[]}");
    } else {
        long count = len / 2;
        long long sum = 0;
        long begin_ms = (long) (r->samples * 1000 / r->sample_rate);
        long chunk_ms;
        for (long i = 0; i < count; i++) {
            int sample = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
            sum += sample < 0 ? -sample : sample;
        }
        r->samples += count;
        chunk_ms = (long) (r->samples * 1000 / r->sample_rate) - begin_ms;
        int loud = count > 0 && sum / count >= r->threshold;

        if (!r->in_speech && loud) {
            r->in_speech = 1;
            r->silence_ms = 0;
            snprintf(reply, sizeof(reply), "{\"error_code\":0,\"result\":[{\"state\":0,\"begin\":%ld}]}", begin_ms);
        } else if (!r->in_speech) {
            snprintf(reply, sizeof(reply), "{\"error_code\":0,\"result\":[]}");
        } else {
            r->silence_ms = loud ? 0 : r->silence_ms + chunk_ms;
            if (eos || r->silence_ms >= r->tail_silence_ms) {
                r->in_speech = 0;
                snprintf(reply, sizeof(reply), "{\"error_code\":0,\"result\":[{\"state\":2,\"end\":%ld}]}", begin_ms + chunk_ms);
            } else {
                snprintf(reply, sizeof(reply), "{\"error_code\":0,\"result\":[{\"state\":1}]}");
            }
        }
    }
    pthread_mutex_unlock(&lock);

    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT jstring JNICALL Java_com_evtanix_ai_jni_Sad_ResetResource(JNIEnv *env, jobject self, jint id, jstring config) {
    const char *cfg = config == NULL ? NULL : (*env)->GetStringUTFChars(env, config, NULL);
    Resource *r;
    int result = 1;

    pthread_mutex_lock(&lock);
    r = find(id);
    if (r != NULL) {
        configure(r, cfg);
        result = 0;
    }
    pthread_mutex_unlock(&lock);

    if (cfg != NULL) {
        (*env)->ReleaseStringUTFChars(env, config, cfg);
    }
    return (*env)->NewStringUTF(env, result == 0 ? "{\"result\":0}" : "{\"result\":1}");
}

JNIEXPORT jint JNICALL Java_com_evtanix_ai_jni_Sad_CloseResource(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&lock);
    if (find(id) != NULL) {
        resources[id - 1].used = 0;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}
