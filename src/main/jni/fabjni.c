/*
 * fabjni: measures a model for FZSizeSelectActivity.
 *
 * calculateVolume(objPath) reads the .obj file's vertices ("v x y z") and faces ("f a b c ...",
 * polygons triangulated as fans, indices 1-based or negative, "a/t/n" forms allowed) and returns
 * { extentX, extentY, extentZ } / cbrt(volume): the model's size along each axis once it is scaled
 * to a volume of 1. The volume is the closed mesh's, from the signed volumes of its triangles, of
 * either winding. A 2 x 2 x 2 cube gives 1, 1, 1; a 1 x 2 x 4 box gives 0.5, 1, 2.
 * It returns null when the file cannot be read or encloses no volume.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    double *xyz;
    long count;
    long capacity;
} Vertices;

static int add_vertex(Vertices *v, double x, double y, double z) {
    if (v->count == v->capacity) {
        long capacity = v->capacity ? v->capacity * 2 : 1024;
        double *grown = realloc(v->xyz, sizeof(double) * 3 * capacity);
        if (!grown) {
            return 0;
        }
        v->xyz = grown;
        v->capacity = capacity;
    }
    v->xyz[3 * v->count] = x;
    v->xyz[3 * v->count + 1] = y;
    v->xyz[3 * v->count + 2] = z;
    v->count++;
    return 1;
}

/* The 0-based vertex of a face's index token, or -1. */
static long vertex_index(const char *token, long count) {
    long i = strtol(token, NULL, 10);
    if (i > 0 && i <= count) {
        return i - 1;
    }
    if (i < 0 && -i <= count) {
        return count + i;
    }
    return -1;
}

/* Six times the signed volume of the tetrahedron (origin, a, b, c). */
static double triple(const double *a, const double *b, const double *c) {
    return a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0])
            + a[2] * (b[0] * c[1] - b[1] * c[0]);
}

/* Measures the file: fills extent[3] and returns the volume, or -1 when it cannot be read. */
static double measure(const char *path, double extent[3]) {
    FILE *file = fopen(path, "r");
    if (!file) {
        return -1;
    }
    Vertices v = { NULL, 0, 0 };
    double min[3] = { HUGE_VAL, HUGE_VAL, HUGE_VAL };
    double max[3] = { -HUGE_VAL, -HUGE_VAL, -HUGE_VAL };
    double six_volume = 0;
    char line[4096];
    while (fgets(line, sizeof line, file)) {
        if (line[0] == 'v' && (line[1] == ' ' || line[1] == '\t')) {
            double p[3];
            if (sscanf(line + 2, "%lf %lf %lf", &p[0], &p[1], &p[2]) == 3) {
                if (!add_vertex(&v, p[0], p[1], p[2])) {
                    break;
                }
                for (int a = 0; a < 3; a++) {
                    if (p[a] < min[a]) min[a] = p[a];
                    if (p[a] > max[a]) max[a] = p[a];
                }
            }
        } else if (line[0] == 'f' && (line[1] == ' ' || line[1] == '\t')) {
            long first = -1, previous = -1;
            char *save = NULL;
            for (char *token = strtok_r(line + 2, " \t\r\n", &save); token; token = strtok_r(NULL, " \t\r\n", &save)) {
                long index = vertex_index(token, v.count);
                if (index < 0) {
                    continue;
                }
                if (first < 0) {
                    first = index;
                } else if (previous >= 0) {
                    six_volume += triple(&v.xyz[3 * first], &v.xyz[3 * previous], &v.xyz[3 * index]);
                }
                if (index != first) {
                    previous = index;
                }
            }
        }
    }
    fclose(file);
    free(v.xyz);
    if (v.count == 0) {
        return 0;
    }
    for (int a = 0; a < 3; a++) {
        extent[a] = max[a] - min[a];
    }
    return fabs(six_volume) / 6.0;
}

JNIEXPORT jfloatArray JNICALL
Java_com_bratero_shop_activities_FZSizeSelectActivity_calculateVolume(JNIEnv *env, jobject self, jstring objPath) {
    if (objPath == NULL) {
        return NULL;
    }
    const char *path = (*env)->GetStringUTFChars(env, objPath, NULL);
    if (path == NULL) {
        return NULL;
    }
    double extent[3];
    double volume = measure(path, extent);
    (*env)->ReleaseStringUTFChars(env, objPath, path);
    if (volume <= 0) {
        return NULL;
    }
    double side = cbrt(volume);
    jfloat factors[3];
    for (int a = 0; a < 3; a++) {
        factors[a] = (jfloat) (extent[a] / side);
    }
    jfloatArray result = (*env)->NewFloatArray(env, 3);
    if (result != NULL) {
        (*env)->SetFloatArrayRegion(env, result, 0, 3, factors);
    }
    return result;
}
