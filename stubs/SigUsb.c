/*
 * Stand-in for the maker's native SigUsb USB driver, which can't be had. Instead of a USB pad it
 * talks to the pad stand-in (PadStandIn) over TCP on 127.0.0.1, at the port written after the
 * transport name in the port name ("USB:47290", "HID:47290"). It serves one pad at a time.
 */
#include <jni.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static int pad = -1;

/* a(String portName): connects to the pad stand-in. */
JNIEXPORT jboolean JNICALL
Java_com_velririo_driver_SigUsbBridge_a__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring portName)
{
	const char *name = (*env)->GetStringUTFChars(env, portName, NULL);
	struct sockaddr_in address;
	memset(&address, 0, sizeof address);
	address.sin_family = AF_INET;
	address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	address.sin_port = htons(strlen(name) > 4 ? atoi(name + 4) : 0);
	(*env)->ReleaseStringUTFChars(env, portName, name);
	if (pad >= 0)
		close(pad);
	pad = socket(AF_INET, SOCK_STREAM, 0);
	if (pad >= 0 && connect(pad, (struct sockaddr *) &address, sizeof address) == 0)
		return JNI_TRUE;
	if (pad >= 0)
		close(pad);
	pad = -1;
	return JNI_FALSE;
}

/* a(): closes the connection. */
JNIEXPORT jboolean JNICALL
Java_com_velririo_driver_SigUsbBridge_a__(JNIEnv *env, jobject self)
{
	if (pad < 0)
		return JNI_FALSE;
	close(pad);
	pad = -1;
	return JNI_TRUE;
}

/*
 * b(): one 8-byte report, little-endian; 0 once the connection is gone. It waits at most 100 ms
 * and then gives 0 as well, so that the close, synchronized on the same bridge, gets its turn.
 */
JNIEXPORT jlong JNICALL
Java_com_velririo_driver_SigUsbBridge_b(JNIEnv *env, jobject self)
{
	struct pollfd ready = { pad, POLLIN, 0 };
	unsigned char report[8];
	jlong value = 0;
	int index;
	if (pad < 0 || poll(&ready, 1, 100) <= 0)
		return 0;
	if (recv(pad, report, sizeof report, MSG_WAITALL) != sizeof report)
		return 0;
	for (index = 7; index >= 0; index--)
		value = value << 8 | report[index];
	return value;
}

/* c(): the bytes waiting, or null. */
JNIEXPORT jbyteArray JNICALL
Java_com_velririo_driver_SigUsbBridge_c(JNIEnv *env, jobject self)
{
	static jbyte waiting[65536];
	jbyteArray data;
	ssize_t count;
	if (pad < 0 || (count = recv(pad, waiting, sizeof waiting, MSG_DONTWAIT)) <= 0)
		return NULL;
	data = (*env)->NewByteArray(env, count);
	(*env)->SetByteArrayRegion(env, data, 0, count, waiting);
	return data;
}

/* a(byte[] data): sends the bytes. */
JNIEXPORT jboolean JNICALL
Java_com_velririo_driver_SigUsbBridge_a___3B(JNIEnv *env, jobject self, jbyteArray data)
{
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	ssize_t sent = pad < 0 ? -1 : send(pad, bytes, length, MSG_NOSIGNAL);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return sent == length;
}
