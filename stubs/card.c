/*
 * Stand-in for the native libraries of the crypto card ("card", libcard.so) and of the SM2 module
 * ("smximpl", libsmximpl.so); the build compiles this one file under both names. It is not the
 * device: it holds only the natives that the project calls and does their work through the JDK's
 * java.security classes and, for SM2, the project's own SM2Signer, with no crypto of its own.
 *
 * Every reply is a 4-byte little-endian status, 0 when done, then the payload. Null or unreadable
 * input gives a nonzero status alone.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define FAILED 1

/* DER of the digest OIDs by algId: 1 SHA-1 (Card.RSA_SHA1), 2 SHA-256, 3 SHA-512 */
static const unsigned char OID_SHA1[] = { 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a };
static const unsigned char OID_SHA256[] = { 0x06, 0x09, 0x60, 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01 };
static const unsigned char OID_SHA512[] = { 0x06, 0x09, 0x60, 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03 };

/* status, then a and b; a Java exception still pending turns the reply into a failure */
static jbyteArray reply(JNIEnv *env, jint status, jbyteArray a, jbyteArray b)
{
	jbyteArray parts[2], out;
	jsize n[2], i;
	jbyte head[4];

	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		status = FAILED;
	}
	parts[0] = status ? NULL : a;
	parts[1] = status ? NULL : b;
	for (i = 0; i < 2; i++)
		n[i] = parts[i] ? (*env)->GetArrayLength(env, parts[i]) : 0;
	out = (*env)->NewByteArray(env, 4 + n[0] + n[1]);
	for (i = 0; i < 4; i++)
		head[i] = (jbyte) (status >> (8 * i));
	(*env)->SetByteArrayRegion(env, out, 0, 4, head);
	for (i = 0; i < 2; i++) {
		if (n[i] > 0) {
			jbyte *p = (*env)->GetByteArrayElements(env, parts[i], NULL);
			(*env)->SetByteArrayRegion(env, out, 4 + (i ? n[0] : 0), n[i], p);
			(*env)->ReleaseByteArrayElements(env, parts[i], p, JNI_ABORT);
		}
	}
	return out;
}

/* calls a method of obj; nothing happens once a call before has failed */
static jvalue invoke(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jvalue r;
	jmethodID m;
	va_list ap;
	char kind = strchr(sig, ')')[1];

	r.j = 0;
	if ((*env)->ExceptionCheck(env) || obj == NULL)
		return r;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	if (m == NULL)
		return r;
	va_start(ap, sig);
	if (kind == 'V')
		(*env)->CallVoidMethodV(env, obj, m, ap);
	else if (kind == 'Z')
		r.z = (*env)->CallBooleanMethodV(env, obj, m, ap);
	else
		r.l = (*env)->CallObjectMethodV(env, obj, m, ap);
	va_end(ap);
	return r;
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...)
{
	jclass c;
	jmethodID m;
	jobject r = NULL;
	va_list ap;

	if ((*env)->ExceptionCheck(env) || (c = (*env)->FindClass(env, cls)) == NULL)
		return NULL;
	if ((m = (*env)->GetMethodID(env, c, "<init>", sig)) != NULL) {
		va_start(ap, sig);
		r = (*env)->NewObjectV(env, c, m, ap);
		va_end(ap);
	}
	return r;
}

/* cls.getInstance(alg), as KeyFactory, Signature and KeyPairGenerator have it */
static jobject get_instance(JNIEnv *env, const char *cls, const char *alg)
{
	char sig[128];
	jclass c;
	jmethodID m;

	if ((*env)->ExceptionCheck(env) || (c = (*env)->FindClass(env, cls)) == NULL)
		return NULL;
	snprintf(sig, sizeof(sig), "(Ljava/lang/String;)L%s;", cls);
	if ((m = (*env)->GetStaticMethodID(env, c, "getInstance", sig)) == NULL)
		return NULL;
	return (*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, alg));
}

/* a PKCS#8 private key or an X.509 SubjectPublicKeyInfo public key */
static jobject rsa_key(JNIEnv *env, jbyteArray der, int private)
{
	jobject kf = get_instance(env, "java/security/KeyFactory", "RSA");
	jobject spec = new_object(env, private ? "java/security/spec/PKCS8EncodedKeySpec"
			: "java/security/spec/X509EncodedKeySpec", "([B)V", der);

	return private
		? invoke(env, kf, "generatePrivate", "(Ljava/security/spec/KeySpec;)Ljava/security/PrivateKey;", spec).l
		: invoke(env, kf, "generatePublic", "(Ljava/security/spec/KeySpec;)Ljava/security/PublicKey;", spec).l;
}

/* DigestInfo(algorithm of algId, hash), DER; NULL for an unknown algId or a missing hash */
static jbyteArray digest_info(JNIEnv *env, jint algId, jbyteArray hash)
{
	const unsigned char *oid;
	jsize olen, hlen, n = 0;
	jbyte buf[128];
	jbyteArray out;

	switch (algId) {
	case 1: oid = OID_SHA1; olen = sizeof(OID_SHA1); break;
	case 2: oid = OID_SHA256; olen = sizeof(OID_SHA256); break;
	case 3: oid = OID_SHA512; olen = sizeof(OID_SHA512); break;
	default: return NULL;
	}
	if (hash == NULL || (hlen = (*env)->GetArrayLength(env, hash)) > 64)
		return NULL;
	buf[n++] = 0x30;
	buf[n++] = (jbyte) (olen + 2 + 2 + hlen + 2);
	buf[n++] = 0x30;
	buf[n++] = (jbyte) (olen + 2);
	memcpy(buf + n, oid, olen);
	n += olen;
	buf[n++] = 0x05;
	buf[n++] = 0x00;
	buf[n++] = 0x04;
	buf[n++] = (jbyte) hlen;
	(*env)->GetByteArrayRegion(env, hash, 0, hlen, buf + n);
	n += hlen;
	out = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, out, 0, n, buf);
	return out;
}

static jbyteArray one_byte(JNIEnv *env, jboolean zero)
{
	jbyte b = zero ? 0 : 1;
	jbyteArray out;

	if ((*env)->ExceptionCheck(env))
		return NULL;
	out = (*env)->NewByteArray(env, 1);
	(*env)->SetByteArrayRegion(env, out, 0, 1, &b);
	return out;
}

static jobject sm2_signer(JNIEnv *env)
{
	return new_object(env, "org/fenvavia/crypto/signers/SM2Signer", "()V");
}

/* RSA PKCS#1 v1.5 signature over DigestInfo(algId, hash) */
static jbyteArray external_sign(JNIEnv *env, jint algId, jbyteArray hash, jbyteArray privateKey)
{
	jbyteArray info = digest_info(env, algId, hash);
	jobject sig;

	if (info == NULL)
		return reply(env, FAILED, NULL, NULL);
	sig = get_instance(env, "java/security/Signature", "NONEwithRSA");
	invoke(env, sig, "initSign", "(Ljava/security/PrivateKey;)V", rsa_key(env, privateKey, 1));
	invoke(env, sig, "update", "([B)V", info);
	return reply(env, 0, invoke(env, sig, "sign", "()[B").l, NULL);
}

/* payload one byte: 0 when the signature is good, 1 when not */
static jbyteArray external_verify(JNIEnv *env, jint algId, jbyteArray hash, jbyteArray signValue, jbyteArray publicKey)
{
	jbyteArray info = digest_info(env, algId, hash);
	jobject sig;
	jboolean good;

	if (info == NULL || signValue == NULL)
		return reply(env, FAILED, NULL, NULL);
	sig = get_instance(env, "java/security/Signature", "NONEwithRSA");
	invoke(env, sig, "initVerify", "(Ljava/security/PublicKey;)V", rsa_key(env, publicKey, 0));
	invoke(env, sig, "update", "([B)V", info);
	good = invoke(env, sig, "verify", "([B)Z", signValue).z;
	return reply(env, 0, one_byte(env, good), NULL);
}

JNIEXPORT jint JNICALL Java_com_quatetix_device_local_Card_openDevice(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quatetix_device_local_Card_closeDevice(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_device_local_Card_externalSign(JNIEnv *env, jobject self,
		jint algId, jbyteArray hash, jbyteArray privateKey)
{
	return external_sign(env, algId, hash, privateKey);
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_device_local_Card_externalVerify(JNIEnv *env, jobject self,
		jint algId, jbyteArray hash, jbyteArray signValue, jbyteArray publicKey)
{
	return external_verify(env, algId, hash, signValue, publicKey);
}

/* payload: the new key's SubjectPublicKeyInfo DER, then its PKCS#8 DER */
JNIEXPORT jbyteArray JNICALL Java_com_quatetix_device_local_Card_rsaGenKeyPair(JNIEnv *env, jobject self, jint keySize)
{
	jobject gen = get_instance(env, "java/security/KeyPairGenerator", "RSA");
	jobject pair;

	invoke(env, gen, "initialize", "(I)V", keySize);
	pair = invoke(env, gen, "generateKeyPair", "()Ljava/security/KeyPair;").l;
	return reply(env, 0,
		invoke(env, invoke(env, pair, "getPublic", "()Ljava/security/PublicKey;").l, "getEncoded", "()[B").l,
		invoke(env, invoke(env, pair, "getPrivate", "()Ljava/security/PrivateKey;").l, "getEncoded", "()[B").l);
}

JNIEXPORT jint JNICALL Java_org_fenvavia_sm2soft_SM2Algorithm_openDevice(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_org_fenvavia_sm2soft_SM2Algorithm_closeDevice(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_org_fenvavia_sm2soft_SM2Algorithm_externalSign(JNIEnv *env, jobject self,
		jint algId, jbyteArray hash, jbyteArray privateKey)
{
	return external_sign(env, algId, hash, privateKey);
}

JNIEXPORT jbyteArray JNICALL Java_org_fenvavia_sm2soft_SM2Algorithm_externalVerify(JNIEnv *env, jobject self,
		jint algId, jbyteArray hash, jbyteArray signValue, jbyteArray publicKey)
{
	return external_verify(env, algId, hash, signValue, publicKey);
}

/* payload r || s, 32 bytes each */
JNIEXPORT jbyteArray JNICALL Java_org_fenvavia_sm2soft_SM2Algorithm_sm2ExternalSign(JNIEnv *env, jobject self,
		jint algId, jbyteArray hash, jbyteArray privateKey)
{
	return reply(env, 0, invoke(env, sm2_signer(env), "sign", "([B[B)[B", privateKey, hash).l, NULL);
}

/* status 0 when the signature r || s is good, nonzero when not; no payload */
JNIEXPORT jbyteArray JNICALL Java_org_fenvavia_sm2soft_SM2Algorithm_sm2ExternalVerify(JNIEnv *env, jobject self,
		jint algId, jbyteArray hash, jbyteArray signValue, jbyteArray publicKey)
{
	jboolean good = invoke(env, sm2_signer(env), "verify", "([B[B[B)Z", publicKey, hash, signValue).z;

	return reply(env, good ? 0 : FAILED, NULL, NULL);
}
