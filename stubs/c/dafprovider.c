// Stand-in for the DAF native provider (libdafprovider): AuthProtocol's natives, a thin JNI layer over the Java protocol com.solmetro.daf.auth.AuthProvider in stubs/java.
#include <jni.h>
#include <stddef.h>
#include <stdint.h>

/* libdafnativeprovider defines it true: calls without a device use the device built into it */
#ifndef BUILT_IN_DEVICE
#define BUILT_IN_DEVICE JNI_FALSE
#endif

#define PROVIDER "com/solmetro/daf/auth/AuthProvider"
#define FN(name) Java_com_solmetro_daf_auth_AuthProtocol_##name

enum { ENROLL, AUTHENTICATE, CHANGE };

/* the long fields of AuthProtocol: global references, released by dispose */
static const char *HANDLES[] = { "protoPtr", "sessPtr", "devicePtr", "statePtr" };

static jfieldID handle(JNIEnv *env, jobject self, const char *name) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "J");
}

static void keep(JNIEnv *env, jobject self, const char *name, jobject obj) {
	jobject ref = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
	(*env)->SetLongField(env, self, handle(env, self, name), (jlong)(intptr_t)ref);
}

static jobject field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

/* the Java protocol of self; IllegalStateException once disposed */
static jobject proto(JNIEnv *env, jobject self) {
	jobject p = (jobject)(intptr_t)(*env)->GetLongField(env, self, handle(env, self, "protoPtr"));
	if (p == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "AuthProtocol disposed");
	}
	return p;
}

static jmethodID method(JNIEnv *env, jobject p, const char *name, const char *sig) {
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p), name, sig);
}

/* FindClass here uses the class loader of AuthProtocol, whose native is running */
static jobject start(JNIEnv *env, jclass cls, jint mode, jobject dev, jbyteArray token, jbyteArray state) {
	jclass pc = (*env)->FindClass(env, PROVIDER);
	if (pc == NULL) {
		return NULL;
	}
	jmethodID open = (*env)->GetStaticMethodID(env, pc, "open", "(ILcom/solmetro/daf/DADevice;[B[BZ)L" PROVIDER ";");
	jobject p = (*env)->CallStaticObjectMethod(env, pc, open, mode, dev, token, state, BUILT_IN_DEVICE);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	jobject self = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if (self == NULL) {
		return NULL;
	}
	keep(env, self, "protoPtr", p);
	keep(env, self, "sessPtr", field(env, p, "session", "Lcom/solmetro/daf/DASession;"));
	keep(env, self, "devicePtr", field(env, p, "device", "Lcom/solmetro/daf/DADevice;"));
	keep(env, self, "statePtr", field(env, p, "oldState", "[B"));
	return self;
}

JNIEXPORT jobject JNICALL FN(authenticate__Lcom_solmetro_daf_DADevice_2_3B_3B)(JNIEnv *env, jclass cls, jobject dev, jbyteArray token, jbyteArray state) {
	return start(env, cls, AUTHENTICATE, dev, token, state);
}

JNIEXPORT jobject JNICALL FN(authenticate___3B_3B)(JNIEnv *env, jclass cls, jbyteArray token, jbyteArray state) {
	return start(env, cls, AUTHENTICATE, NULL, token, state);
}

JNIEXPORT jobject JNICALL FN(changePassphrase__Lcom_solmetro_daf_DADevice_2_3B_3B)(JNIEnv *env, jclass cls, jobject dev, jbyteArray token, jbyteArray state) {
	return start(env, cls, CHANGE, dev, token, state);
}

JNIEXPORT jobject JNICALL FN(changePassphrase___3B_3B)(JNIEnv *env, jclass cls, jbyteArray token, jbyteArray state) {
	return start(env, cls, CHANGE, NULL, token, state);
}

JNIEXPORT jobject JNICALL FN(enroll__Lcom_solmetro_daf_DADevice_2_3B)(JNIEnv *env, jclass cls, jobject dev, jbyteArray token) {
	return start(env, cls, ENROLL, dev, token, NULL);
}

JNIEXPORT jobject JNICALL FN(enroll___3B)(JNIEnv *env, jclass cls, jbyteArray token) {
	return start(env, cls, ENROLL, NULL, token, NULL);
}

JNIEXPORT jbyteArray JNICALL FN(extractUserString)(JNIEnv *env, jclass cls, jbyteArray state) {
	jclass pc = (*env)->FindClass(env, PROVIDER);
	if (pc == NULL) {
		return NULL;
	}
	return (*env)->CallStaticObjectMethod(env, pc, (*env)->GetStaticMethodID(env, pc, "extractUserString", "([B)[B"), state);
}

#define CALL_BOOLEAN(name) \
	JNIEXPORT jboolean JNICALL FN(name)(JNIEnv *env, jobject self) { \
		jobject p = proto(env, self); \
		return p != NULL ? (*env)->CallBooleanMethod(env, p, method(env, p, #name, "()Z")) : JNI_FALSE; \
	}

#define CALL_BYTES(name) \
	JNIEXPORT jbyteArray JNICALL FN(name)(JNIEnv *env, jobject self) { \
		jobject p = proto(env, self); \
		return p != NULL ? (*env)->CallObjectMethod(env, p, method(env, p, #name, "()[B")) : NULL; \
	}

#define CALL_INPUT(name) \
	JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject self, jbyteArray arg) { \
		jobject p = proto(env, self); \
		if (p != NULL) { \
			(*env)->CallVoidMethod(env, p, method(env, p, #name, "([B)V"), arg); \
		} \
	}

CALL_BOOLEAN(requiresExistingPassphrase)
CALL_BOOLEAN(requiresNewPassphrase)
CALL_BOOLEAN(isFinished)
CALL_BYTES(getUserString)
CALL_BYTES(getState)
CALL_BYTES(getSecret)
CALL_BYTES(getNewSecret)
CALL_INPUT(setUserString)
CALL_INPUT(inputExistingPassphrase)
CALL_INPUT(inputNewPassphrase)

JNIEXPORT void JNICALL FN(dispose)(JNIEnv *env, jobject self) {
	for (size_t i = 0; i < sizeof HANDLES / sizeof HANDLES[0]; i++) {
		jfieldID f = handle(env, self, HANDLES[i]);
		jobject ref = (jobject)(intptr_t)(*env)->GetLongField(env, self, f);
		if (ref != NULL) {
			(*env)->DeleteGlobalRef(env, ref);
		}
		(*env)->SetLongField(env, self, f, 0);
	}
}
