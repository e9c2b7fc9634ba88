/*
 * Stand-in for the native library "test" (test.dll) that dalnerio.jni.TestNative loads: its HDID
 * gave the hard disk's serial number and CPUID the processor's id. No disk serial can be read here,
 * so HDID gives ""; CPUID gives the processor signature of the CPUID instruction (leaf 1, EDX then
 * EAX in hex, the form Windows shows as ProcessorId), or "" where there is no such instruction.
 * It is not part of the Maven build; build it by hand where TestNative is to run:
 *
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libtest.so libtest.c
 *   java -Djava.library.path=<its directory> ... dalnerio.jni.TestNative
 */
#include <jni.h>
#include <stdio.h>
#if defined(__x86_64__) || defined(__i386__)
#include <cpuid.h>
#endif

JNIEXPORT jstring JNICALL Java_dalnerio_jni_TestNative_HDID(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_dalnerio_jni_TestNative_CPUID(JNIEnv *env, jclass cls)
{
	char s[32] = "";
#if defined(__x86_64__) || defined(__i386__)
	unsigned int a, b, c, d;
	if (__get_cpuid(1, &a, &b, &c, &d))
		snprintf(s, sizeof s, "%08X%08X", d, a);
#endif
	return (*env)->NewStringUTF(env, s);
}
