/*
 * libutils: the native methods of os.io.NamedPipe.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static void throwIOException(JNIEnv *env, const char *path)
{
    char msg[512];
    jclass cls;

    /* errno is read before any call into the JVM, which may change it */
    if (path != NULL)
        snprintf(msg, sizeof msg, "%s: %s", path, strerror(errno));
    else
        snprintf(msg, sizeof msg, "%s", strerror(errno));
    cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

static jint openPath(JNIEnv *env, jstring jpath, int flags)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int fd;

    if (path == NULL)
        return -1;
    fd = open(path, flags);
    if (fd < 0)
        throwIOException(env, path);
    else if (flags & O_NONBLOCK)
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return fd;
}

/* Opens the path for writing; on a fifo this waits for a reader. */
JNIEXPORT jint JNICALL Java_os_io_NamedPipe_npOpenSink(JNIEnv *env, jclass cls, jstring path)
{
    return openPath(env, path, O_WRONLY);
}

/*
 * Opens the path for reading. The read end opens without waiting for a writer, and is then
 * made blocking again.
 */
JNIEXPORT jint JNICALL Java_os_io_NamedPipe_npOpenSource(JNIEnv *env, jclass cls, jstring path)
{
    return openPath(env, path, O_RDONLY | O_NONBLOCK);
}

JNIEXPORT jint JNICALL Java_os_io_NamedPipe_npClose(JNIEnv *env, jclass cls, jint fd)
{
    int status = close(fd);

    if (status < 0)
        throwIOException(env, NULL);
    return status;
}
