/*
 * Stand-in for the app's native library "native-lib" (its own build can't be had). It gives
 * di/App and activities/SplashActivity their native stringFromJNI(): an array of KEY_COUNT
 * strings whose element N is the value of "keys.N" in the stand-in settings file
 * stubs/tls/keys.properties (keys.4 and keys.7 are the passwords of the key stores in res/raw);
 * an element the file does not name is an empty string.
 *
 * The file is read on each call, at the path KEYS_FILE (relative to the working directory, which
 * is the project folder when the build runs the app). Build:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libnative-lib.so stubs/native-lib/native-lib.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef KEYS_FILE
#define KEYS_FILE "stubs/tls/keys.properties"
#endif

#define KEY_COUNT 8
#define LINE_MAX_LEN 512

static jobjectArray readKeys(JNIEnv *env) {
    char values[KEY_COUNT][LINE_MAX_LEN];
    char line[LINE_MAX_LEN];
    jclass stringClass;
    jobjectArray result;
    FILE *file;
    int i;

    for (i = 0; i < KEY_COUNT; i++) {
        values[i][0] = '\0';
    }
    file = fopen(KEYS_FILE, "r");
    if (file != NULL) {
        while (fgets(line, sizeof(line), file) != NULL) {
            char *end;
            long index;

            line[strcspn(line, "\r\n")] = '\0';
            if (strncmp(line, "keys.", 5) != 0) {
                continue;
            }
            index = strtol(line + 5, &end, 10);
            if (end == line + 5 || *end != '=' || index < 0 || index >= KEY_COUNT) {
                continue;
            }
            strncpy(values[index], end + 1, LINE_MAX_LEN - 1);
            values[index][LINE_MAX_LEN - 1] = '\0';
        }
        fclose(file);
    }

    stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL) {
        return NULL;
    }
    result = (*env)->NewObjectArray(env, KEY_COUNT, stringClass, NULL);
    if (result == NULL) {
        return NULL;
    }
    for (i = 0; i < KEY_COUNT; i++) {
        jstring value = (*env)->NewStringUTF(env, values[i]);
        if (value == NULL) {
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, result, i, value);
        (*env)->DeleteLocalRef(env, value);
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_pl_alnedex_mobile2_di_App_stringFromJNI(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return readKeys(env);
}

JNIEXPORT jobjectArray JNICALL
Java_pl_alnedex_mobile2_activities_SplashActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return readKeys(env);
}
