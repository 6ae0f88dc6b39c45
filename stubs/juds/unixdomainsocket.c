/*
 * Stand-in for the native library of JUDS (uk.co.caprica:juds), whose jar holds it for Linux
 * x86_64 and i386 only. pom.xml's juds-native profile builds it on other machines and adds it to a
 * copy of the JUDS jar for the tests. It holds the functions that com.etsy.net.UnixDomainSocketClient
 * and its streams call: open (connect), read, write and close.
 */
#include <jni.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

/* JUDS.SOCK_STREAM is 1, JUDS.SOCK_DGRAM is 0; returns the socket's descriptor, or -1. */
JNIEXPORT jint JNICALL Java_com_etsy_net_UnixDomainSocket_nativeOpen(JNIEnv *env, jclass cls, jstring path, jint type)
{
    struct sockaddr_un addr;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = socket(AF_UNIX, type == 1 ? SOCK_STREAM : SOCK_DGRAM, 0);

    memset(&addr, 0, sizeof addr);
    addr.sun_family = AF_UNIX;
    strncpy(addr.sun_path, name, sizeof addr.sun_path - 1);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd != -1 && connect(fd, (struct sockaddr *) &addr, sizeof addr) == -1) {
        close(fd);
        fd = -1;
    }
    return fd;
}

/* Returns what read(2) returns: the bytes read, 0 at the end, or -1. */
JNIEXPORT jint JNICALL Java_com_etsy_net_UnixDomainSocket_nativeRead(JNIEnv *env, jclass cls, jint fd, jbyteArray buf, jint off, jint len)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    ssize_t n = read(fd, bytes + off, len);

    (*env)->ReleaseByteArrayElements(env, buf, bytes, 0);
    return (jint) n;
}

/* Writes all len bytes; returns len, or -1. */
JNIEXPORT jint JNICALL Java_com_etsy_net_UnixDomainSocket_nativeWrite(JNIEnv *env, jclass cls, jint fd, jbyteArray buf, jint off, jint len)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    jint done = 0;

    while (done < len) {
        ssize_t n = write(fd, bytes + off + done, len - done);
        if (n == -1) {
            done = -1;
            break;
        }
        done += (jint) n;
    }
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
    return done;
}

JNIEXPORT jint JNICALL Java_com_etsy_net_UnixDomainSocket_nativeClose(JNIEnv *env, jclass cls, jint fd)
{
    return close(fd);
}

JNIEXPORT jint JNICALL Java_com_etsy_net_UnixDomainSocket_nativeCloseInput(JNIEnv *env, jclass cls, jint fd)
{
    return shutdown(fd, SHUT_RD);
}

JNIEXPORT jint JNICALL Java_com_etsy_net_UnixDomainSocket_nativeCloseOutput(JNIEnv *env, jclass cls, jint fd)
{
    return shutdown(fd, SHUT_WR);
}
