/*
 * Plain stand-in for EltaBex's own small JNI library "EltaBex" (libEltaBex.so), written from
 * the two native methods that eltabex.EltaBex declares. It only records the strings it is given:
 * the install folder and the resource folders that native code would search. It loads no
 * renderer and does nothing else.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RESOURCE_DIRS 64

static char *s_installDir = NULL;
static char *s_resourceDirs[MAX_RESOURCE_DIRS];
static int s_numResourceDirs = 0;

/* A malloc'd copy of a Java string, or NULL. */
static char *copyJString(JNIEnv *env, jstring str)
{
    if (str == NULL)
        return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, str, NULL);
    if (utf == NULL)
        return NULL; /* OutOfMemoryError is pending */
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, str, utf);
    return copy;
}

JNIEXPORT void JNICALL Java_eltabex_EltaBex_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir)
{
    (void)cls;
    char *copy = copyJString(env, dir);
    free(s_installDir);
    s_installDir = copy;
}

JNIEXPORT void JNICALL Java_eltabex_EltaBex_addNativeResourceDir(JNIEnv *env, jclass cls, jstring dir)
{
    (void)cls;
    char *copy = copyJString(env, dir);
    if (copy == NULL)
        return;
    for (int i = 0; i < s_numResourceDirs; i++) {
        if (strcmp(s_resourceDirs[i], copy) == 0) {
            free(copy); /* already recorded */
            return;
        }
    }
    if (s_numResourceDirs < MAX_RESOURCE_DIRS)
        s_resourceDirs[s_numResourceDirs++] = copy;
    else
        free(copy);
}
