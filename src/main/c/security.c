/*
 * Native part of ActivitySecurity (library MusicNew4sharedCom): the app validator, the ad id
 * pass-through, the config request signature and the OAuth 1.0 header of the 4shared API.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

typedef struct {
    char *key;
    char *value;
} Param;

static char *copyString(JNIEnv *env, jstring text) {
    if (text == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

static int isEmpty(const char *text) {
    return text == NULL || text[0] == '\0';
}

/* RFC 3986 percent-encoding: all but ALPHA, DIGIT, '-', '.', '_' and '~'. */
static char *encode(const char *text) {
    static const char hex[] = "0123456789ABCDEF";
    const char *in = text == NULL ? "" : text;
    char *out = malloc(strlen(in) * 3 + 1), *p = out;
    for (; *in; in++) {
        unsigned char c = (unsigned char) *in;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
            c == '-' || c == '.' || c == '_' || c == '~') {
            *p++ = (char) c;
        } else {
            *p++ = '%';
            *p++ = hex[c >> 4];
            *p++ = hex[c & 15];
        }
    }
    *p = '\0';
    return out;
}

/* HMAC-SHA1 of message keyed with key, into 20 bytes. */
static void hmacSha1(const char *key, const char *message, unsigned char digest[20]) {
    unsigned int length = 20;
    HMAC(EVP_sha1(), key, (int) strlen(key), (const unsigned char *) message, strlen(message), digest, &length);
}

static int compareParams(const void *a, const void *b) {
    const Param *left = a, *right = b;
    int byKey = strcmp(left->key, right->key);
    return byKey != 0 ? byKey : strcmp(left->value, right->value);
}

static void addParam(Param *params, int *count, const char *key, const char *value) {
    params[*count].key = encode(key);
    params[*count].value = encode(value);
    (*count)++;
}

JNIEXPORT jboolean JNICALL Java_com_welvetix_music_activity_ActivitySecurity_ValidatorSecurity(
        JNIEnv *env, jobject self, jobject context, jstring packagename) {
    /* The licence check: no key is held here, so every app is refused. */
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_welvetix_music_activity_ActivitySecurity_smartAd(
        JNIEnv *env, jobject self, jobject context, jstring adsUrl) {
    return adsUrl;
}

JNIEXPORT jstring JNICALL Java_com_welvetix_music_activity_ActivitySecurity_nganjukSignature(
        JNIEnv *env, jobject self, jobject context, jstring noncenya, jstring nstamp) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getPackageName = (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;");
    char *packageName = copyString(env, (jstring) (*env)->CallObjectMethod(env, context, getPackageName));
    char *nonce = copyString(env, noncenya), *stamp = copyString(env, nstamp);
    char *message = malloc(strlen(nonce) + strlen(stamp) + 1);
    unsigned char digest[20];
    char hex[41];
    strcpy(message, nonce);
    strcat(message, stamp);
    hmacSha1(packageName, message, digest);
    for (int i = 0; i < 20; i++) {
        sprintf(hex + i * 2, "%02x", digest[i]);
    }
    free(packageName);
    free(nonce);
    free(stamp);
    free(message);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_welvetix_music_activity_ActivitySecurity_Authorization(
        JNIEnv *env, jobject self, jobject context, jstring nganjukKey, jstring urlPath, jstring urlParam,
        jstring consumerKey, jstring consumerScreet, jstring pvtToken, jstring pvtTokenScret,
        jstring token, jstring tokenSecret) {
    char *path = copyString(env, urlPath), *query = copyString(env, urlParam);
    char *key = copyString(env, consumerKey), *secret = copyString(env, consumerScreet);
    char *userToken = copyString(env, token), *userSecret = copyString(env, tokenSecret);
    char *privateToken = copyString(env, pvtToken), *privateSecret = copyString(env, pvtTokenScret);
    /* The user's token signs when there is one, else the private token. */
    const char *oauthToken = !isEmpty(userToken) ? userToken : privateToken;
    const char *oauthSecret = !isEmpty(userToken) ? userSecret : privateSecret;

    unsigned char random[16];
    char nonce[33], timestamp[24];
    RAND_bytes(random, sizeof random);
    for (int i = 0; i < 16; i++) {
        sprintf(nonce + i * 2, "%02x", random[i]);
    }
    snprintf(timestamp, sizeof timestamp, "%ld", (long) time(NULL));

    int capacity = 8 + (query == NULL ? 0 : (int) strlen(query)), count = 0;
    Param *params = calloc(capacity, sizeof(Param));
    addParam(params, &count, "oauth_consumer_key", key);
    addParam(params, &count, "oauth_nonce", nonce);
    addParam(params, &count, "oauth_signature_method", "HMAC-SHA1");
    addParam(params, &count, "oauth_timestamp", timestamp);
    addParam(params, &count, "oauth_version", "1.0");
    if (!isEmpty(oauthToken)) {
        addParam(params, &count, "oauth_token", oauthToken);
    }
    /* The query arrives decoded (Uri.getQuery), one name=value pair between each '&'. */
    if (!isEmpty(query)) {
        for (char *pair = strtok(query, "&"); pair != NULL; pair = strtok(NULL, "&")) {
            char *equals = strchr(pair, '=');
            if (equals != NULL) {
                *equals = '\0';
            }
            addParam(params, &count, pair, equals != NULL ? equals + 1 : "");
        }
    }
    qsort(params, count, sizeof(Param), compareParams);

    size_t normalizedLength = 1;
    for (int i = 0; i < count; i++) {
        normalizedLength += strlen(params[i].key) + strlen(params[i].value) + 2;
    }
    char *normalized = calloc(normalizedLength, 1);
    for (int i = 0; i < count; i++) {
        if (i > 0) {
            strcat(normalized, "&");
        }
        strcat(normalized, params[i].key);
        strcat(normalized, "=");
        strcat(normalized, params[i].value);
    }
    char *encodedPath = encode(path), *encodedParams = encode(normalized);
    char *base = malloc(strlen(encodedPath) + strlen(encodedParams) + 6);
    sprintf(base, "GET&%s&%s", encodedPath, encodedParams);

    char *encodedSecret = encode(secret), *encodedTokenSecret = encode(isEmpty(oauthToken) ? "" : oauthSecret);
    char *signingKey = malloc(strlen(encodedSecret) + strlen(encodedTokenSecret) + 2);
    sprintf(signingKey, "%s&%s", encodedSecret, encodedTokenSecret);
    unsigned char digest[20], signature[32];
    hmacSha1(signingKey, base, digest);
    EVP_EncodeBlock(signature, digest, 20);

    char *encodedSignature = encode((const char *) signature);
    char *header = malloc(normalizedLength + strlen(encodedSignature) + 256);
    strcpy(header, "OAuth ");
    for (int i = 0; i < count; i++) {
        if (strncmp(params[i].key, "oauth_", 6) == 0) {
            strcat(header, params[i].key);
            strcat(header, "=\"");
            strcat(header, params[i].value);
            strcat(header, "\", ");
        }
    }
    strcat(header, "oauth_signature=\"");
    strcat(header, encodedSignature);
    strcat(header, "\"");
    jstring result = (*env)->NewStringUTF(env, header);

    for (int i = 0; i < count; i++) {
        free(params[i].key);
        free(params[i].value);
    }
    char *owned[] = {path, query, key, secret, userToken, userSecret, privateToken, privateSecret, normalized,
                     encodedPath, encodedParams, base, encodedSecret, encodedTokenSecret, signingKey,
                     encodedSignature, header};
    for (size_t i = 0; i < sizeof owned / sizeof owned[0]; i++) {
        free(owned[i]);
    }
    free(params);
    return result;
}
