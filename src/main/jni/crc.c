/*
 * Native side of com.telnevia.gimbalCmd.gimbalCRC: CRC-16/XMODEM (polynomial 0x1021, start 0,
 * most significant bit first, no final xor), the CRC the gimbal frames carry.
 * fyCrc16* computes it bit by bit; fyCrcInit builds the table that fyCrcTableFast and the
 * fyCrcUpdate* family use. The running forms keep one CRC each: UpdateInit, Update(byte), UpdateGet.
 */
#include <jni.h>

#define CRC_POLY 0x1021

static unsigned short crc_table[256];
static unsigned short crc_running;
static unsigned short crc16_running;

static unsigned short crc16_byte(unsigned short crc, unsigned char data)
{
	int i;
	crc ^= (unsigned short)(data << 8);
	for (i = 0; i < 8; i++)
		crc = (crc & 0x8000) ? (unsigned short)((crc << 1) ^ CRC_POLY) : (unsigned short)(crc << 1);
	return crc;
}

static unsigned short crc_table_byte(unsigned short crc, unsigned char data)
{
	return (unsigned short)((crc << 8) ^ crc_table[((crc >> 8) ^ data) & 0xff]);
}

JNIEXPORT void JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_fyCrcInit(JNIEnv *env, jobject obj)
{
	int i;
	for (i = 0; i < 256; i++)
		crc_table[i] = crc16_byte(0, (unsigned char)i);
}

JNIEXPORT void JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_fyCrcUpdateInit(JNIEnv *env, jobject obj)
{
	crc_running = 0;
}

JNIEXPORT void JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_fyCrcUpdate(JNIEnv *env, jobject obj, jbyte data)
{
	crc_running = crc_table_byte(crc_running, (unsigned char)data);
}

JNIEXPORT jlong JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_fyCrcUpdateGet(JNIEnv *env, jobject obj)
{
	return crc_running;
}

JNIEXPORT jlong JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_fyCrcTableFast(JNIEnv *env, jobject obj, jbyteArray msg, jlong len)
{
	unsigned short crc = 0;
	jlong i;
	jbyte *data = (*env)->GetByteArrayElements(env, msg, NULL);
	for (i = 0; i < len; i++)
		crc = crc_table_byte(crc, (unsigned char)data[i]);
	(*env)->ReleaseByteArrayElements(env, msg, data, JNI_ABORT);
	return crc;
}

JNIEXPORT void JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_fyCrc16UpdateInit(JNIEnv *env, jobject obj)
{
	crc16_running = 0;
}

JNIEXPORT void JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_fyCrc16Update(JNIEnv *env, jobject obj, jbyte data)
{
	crc16_running = crc16_byte(crc16_running, (unsigned char)data);
}

JNIEXPORT jlong JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_fyCrc16UpdateGet(JNIEnv *env, jobject obj)
{
	return crc16_running;
}

JNIEXPORT jlong JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_fyCrc16Massage(JNIEnv *env, jobject obj, jbyteArray msg, jlong len)
{
	unsigned short crc = 0;
	jlong i;
	jbyte *data = (*env)->GetByteArrayElements(env, msg, NULL);
	for (i = 0; i < len; i++)
		crc = crc16_byte(crc, (unsigned char)data[i]);
	(*env)->ReleaseByteArrayElements(env, msg, data, JNI_ABORT);
	return crc;
}

JNIEXPORT jstring JNICALL Java_com_telnevia_gimbalCmd_gimbalCRC_stringFromJNI(JNIEnv *env, jobject obj)
{
	return (*env)->NewStringUTF(env, "CRC-16/XMODEM");
}
