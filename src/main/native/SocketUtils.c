/*
 * Native part of com.ibm.net.SocketUtils: sets TCP keep-alive on a socket descriptor.
 */
#include <errno.h>
#include <string.h>
#include <jni.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

/* Sets one int option; on failure throws java.net.SocketException with the system's message and returns 0. */
static int setOption(JNIEnv *env, const int fd, const int level, const int name, const int value) {
	if (setsockopt(fd, level, name, &value, sizeof(value)) != 0) {
		jclass exceptionClass = (*env)->FindClass(env, "java/net/SocketException");
		if (exceptionClass != NULL) {
			(*env)->ThrowNew(env, exceptionClass, strerror(errno));
		}
		return 0;
	}
	return 1;
}

JNIEXPORT void JNICALL Java_com_ibm_net_SocketUtils_configureKeepAlive(JNIEnv *env, jclass clazz, jlong fd,
		jint keepAliveIdle, jint keepAliveCount, jint keepAliveInterval) {
	if (setOption(env, (int)fd, SOL_SOCKET, SO_KEEPALIVE, 1)
			&& setOption(env, (int)fd, IPPROTO_TCP, TCP_KEEPIDLE, keepAliveIdle)
			&& setOption(env, (int)fd, IPPROTO_TCP, TCP_KEEPCNT, keepAliveCount)) {
		setOption(env, (int)fd, IPPROTO_TCP, TCP_KEEPINTVL, keepAliveInterval);
	}
}
