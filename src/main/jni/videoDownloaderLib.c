/*
 * videoDownloaderLib: the natives of com.dallalia.videodownloader.utils. HTTP goes through
 * libcurl, which follows redirects and honours the http_proxy and no_proxy variables.
 */
#include <jni.h>
#include <curl/curl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	char *data;
	size_t size;
} Buffer;

static size_t append(void *chunk, size_t size, size_t count, void *userdata)
{
	Buffer *buffer = (Buffer *) userdata;
	size_t length = size * count;
	char *grown = realloc(buffer->data, buffer->size + length + 1);
	if (grown == NULL)
		return 0;
	buffer->data = grown;
	memcpy(buffer->data + buffer->size, chunk, length);
	buffer->size += length;
	buffer->data[buffer->size] = '\0';
	return length;
}

/* The body of a GET of url, following redirects, or NULL when the request fails. */
static char *fetch(const char *url)
{
	Buffer buffer = { calloc(1, 1), 0 };
	CURL *curl = curl_easy_init();
	CURLcode code = CURLE_FAILED_INIT;
	if (curl != NULL) {
		curl_easy_setopt(curl, CURLOPT_URL, url);
		curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
		curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
		curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, append);
		curl_easy_setopt(curl, CURLOPT_WRITEDATA, &buffer);
		code = curl_easy_perform(curl);
		curl_easy_cleanup(curl);
	}
	if (code != CURLE_OK) {
		free(buffer.data);
		return NULL;
	}
	return buffer.data;
}

static int hexValue(char c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

/* Decodes %XX escapes and '+' in place. */
static void urlDecode(char *text)
{
	char *out = text;
	for (; *text; text++) {
		if (*text == '%' && hexValue(text[1]) >= 0 && hexValue(text[2]) >= 0) {
			*out++ = (char) (hexValue(text[1]) * 16 + hexValue(text[2]));
			text += 2;
		} else {
			*out++ = *text == '+' ? ' ' : *text;
		}
	}
	*out = '\0';
}

/* The decoded value of key in the form-encoded text, cut off at end, or NULL. */
static char *formValue(const char *form, const char *end, const char *key)
{
	size_t keyLength = strlen(key);
	const char *field = form;
	while (field < end) {
		const char *next = memchr(field, '&', end - field);
		if (next == NULL)
			next = end;
		if ((size_t) (next - field) > keyLength && strncmp(field, key, keyLength) == 0
				&& field[keyLength] == '=') {
			size_t length = next - field - keyLength - 1;
			char *value = malloc(length + 1);
			memcpy(value, field + keyLength + 1, length);
			value[length] = '\0';
			urlDecode(value);
			return value;
		}
		field = next + 1;
	}
	return NULL;
}

/* The URL of the stream with the given itag of a YouTube watch page, or NULL. */
static char *youtubeLink(const char *watchUrl, int format)
{
	const char *id = strstr(watchUrl, "?v=");
	if (id == NULL)
		id = strstr(watchUrl, "&v=");
	if (id == NULL)
		return NULL;
	id += 3;
	size_t idLength = strcspn(id, "&#");
	char infoUrl[256];
	snprintf(infoUrl, sizeof infoUrl, "http://www.youtube.com/get_video_info?video_id=%.*s",
			(int) (idLength < 64 ? idLength : 64), id);

	char *info = fetch(infoUrl);
	if (info == NULL)
		return NULL;
	char *map = formValue(info, info + strlen(info), "url_encoded_fmt_stream_map");
	free(info);
	if (map == NULL)
		return NULL;

	char *link = NULL;
	const char *stream = map;
	const char *mapEnd = map + strlen(map);
	while (link == NULL && stream < mapEnd) {
		const char *streamEnd = strchr(stream, ',');
		if (streamEnd == NULL)
			streamEnd = mapEnd;
		char *itag = formValue(stream, streamEnd, "itag");
		if (itag != NULL && atoi(itag) == format)
			link = formValue(stream, streamEnd, "url");
		free(itag);
		stream = streamEnd + 1;
	}
	free(map);
	return link;
}

/* The content of the page's og:video meta tag with &amp; decoded, or NULL. */
static char *pageLink(const char *url)
{
	static const char tag[] = "<meta property=\"og:video\" content=\"";
	char *page = fetch(url);
	if (page == NULL)
		return NULL;
	char *link = NULL;
	char *start = strstr(page, tag);
	if (start != NULL) {
		start += sizeof tag - 1;
		char *end = strchr(start, '"');
		if (end != NULL) {
			link = malloc(end - start + 1);
			char *out = link;
			while (start < end) {
				if (strncmp(start, "&amp;", 5) == 0) {
					*out++ = '&';
					start += 5;
				} else {
					*out++ = *start++;
				}
			}
			*out = '\0';
		}
	}
	free(page);
	return link;
}

/* A Java string of the UTF-8 text, "" for NULL; frees the text. */
static jstring toJava(JNIEnv *env, char *text)
{
	size_t length = text == NULL ? 0 : strlen(text);
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
	if (length > 0)
		(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) text);
	free(text);
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID constructor = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
	return (jstring) (*env)->NewObject(env, stringClass, constructor, bytes,
			(*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	curl_global_init(CURL_GLOBAL_DEFAULT);
	return JNI_VERSION_1_6;
}

JNIEXPORT jstring JNICALL Java_com_dallalia_videodownloader_utils_getSourceFromPage(
		JNIEnv *env, jclass type, jstring url)
{
	const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
	char *page = fetch(chars);
	(*env)->ReleaseStringUTFChars(env, url, chars);
	return toJava(env, page);
}

JNIEXPORT jstring JNICALL Java_com_dallalia_videodownloader_utils_getVideoLinkFromYoutube(
		JNIEnv *env, jclass type, jstring parameters, jint format)
{
	const char *chars = (*env)->GetStringUTFChars(env, parameters, NULL);
	char *link = youtubeLink(chars, format);
	(*env)->ReleaseStringUTFChars(env, parameters, chars);
	return toJava(env, link);
}

JNIEXPORT jstring JNICALL Java_com_dallalia_videodownloader_utils_getVideoLinkFromPage(
		JNIEnv *env, jclass type, jstring url)
{
	const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
	char *link = strstr(chars, "youtube.com/watch") != NULL ? youtubeLink(chars, 18) : pageLink(chars);
	(*env)->ReleaseStringUTFChars(env, url, chars);
	return toJava(env, link);
}
