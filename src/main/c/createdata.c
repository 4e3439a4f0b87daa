/*
 * libcreatedata: turns images into printer raster data for PrintData, PrinterMPrint and
 * PrinterPocketJet.
 *
 * The RGB file holds R, G, B bytes a pixel, row by row. A one-bit bitmap holds rows of
 * (width + 7) / 8 bytes, eight dots a byte, most significant bit first; a dark dot is the bit value
 * the caller gives as burning_pix (MW 1, PJ 0). In the raster lines sent to a printer, a set bit
 * prints.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ROW_BYTES(w) (((w) + 7) / 8)

static int get_bit(const unsigned char *row, int x)
{
    return (row[x >> 3] >> (7 - (x & 7))) & 1;
}

static void set_bit(unsigned char *row, int x, int value)
{
    if (value) {
        row[x >> 3] |= (unsigned char) (0x80 >> (x & 7));
    } else {
        row[x >> 3] &= (unsigned char) ~(0x80 >> (x & 7));
    }
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, size_t size)
{
    jbyteArray result = (*env)->NewByteArray(env, (jsize) size);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) data);
    }
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_obvovan_ptouch_sdk_PrintData_byteFileWrite(
    JNIEnv *env, jclass cls, jintArray pixel, jint pixel_size, jstring lpFileName, jboolean writeMode)
{
    (void) cls;
    if (pixel == NULL || lpFileName == NULL || pixel_size < 0
        || (*env)->GetArrayLength(env, pixel) < pixel_size) {
        return JNI_FALSE;
    }
    const char *name = (*env)->GetStringUTFChars(env, lpFileName, NULL);
    if (name == NULL) {
        return JNI_FALSE;
    }
    FILE *file = fopen(name, writeMode ? "ab" : "wb");
    (*env)->ReleaseStringUTFChars(env, lpFileName, name);
    if (file == NULL) {
        return JNI_FALSE;
    }

    jint *argb = (*env)->GetIntArrayElements(env, pixel, NULL);
    unsigned char *rgb = malloc((size_t) pixel_size * 3 + 1);
    int ok = argb != NULL && rgb != NULL;
    if (ok) {
        for (jint i = 0; i < pixel_size; i++) {
            rgb[3 * i] = (unsigned char) (argb[i] >> 16);
            rgb[3 * i + 1] = (unsigned char) (argb[i] >> 8);
            rgb[3 * i + 2] = (unsigned char) argb[i];
        }
        ok = fwrite(rgb, 3, (size_t) pixel_size, file) == (size_t) pixel_size;
    }
    if (argb != NULL) {
        (*env)->ReleaseIntArrayElements(env, pixel, argb, JNI_ABORT);
    }
    free(rgb);
    if (fclose(file) != 0) {
        ok = 0;
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* 4x4 ordered dither matrix; a dot is dark where its brightness is below 16 * value + 8. */
static const int BAYER[4][4] = {
    { 0, 8, 2, 10 },
    { 12, 4, 14, 6 },
    { 3, 11, 1, 9 },
    { 15, 7, 13, 5 },
};

/*
 * Reads width x height RGB pixels from the file, scales them to zoomW x zoomH, makes each dot dark
 * or light by dithering_mode (0 threshold, 1 pattern dither, 2 error diffusion) and packs them;
 * with IsLand the result is turned a quarter clockwise, zoomH wide and zoomW tall. NULL when the
 * file is missing or short.
 */
JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrintData_makeOneBitBitmap(
    JNIEnv *env, jclass cls, jstring lpFileName, jint width, jint height, jint dithering_mode,
    jint burning_pix, jboolean IsLand, jdouble zoom, jint zoomW, jint zoomH)
{
    (void) cls;
    if (lpFileName == NULL || width <= 0 || height <= 0 || zoomW <= 0 || zoomH <= 0) {
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, lpFileName, NULL);
    if (name == NULL) {
        return NULL;
    }
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, lpFileName, name);
    if (file == NULL) {
        return NULL;
    }
    size_t size = (size_t) width * height * 3;
    unsigned char *rgb = malloc(size);
    size_t got = rgb != NULL ? fread(rgb, 1, size, file) : 0;
    fclose(file);
    if (got != size) {
        free(rgb);
        return NULL;
    }

    /* Brightness of each scaled dot, as an int so error diffusion can carry its error. */
    int *gray = malloc(sizeof(int) * (size_t) zoomW * zoomH);
    unsigned char *dark = malloc((size_t) zoomW * zoomH);
    if (gray == NULL || dark == NULL) {
        free(rgb);
        free(gray);
        free(dark);
        return NULL;
    }
    if (zoom <= 0) {
        zoom = (double) zoomW / width;
    }
    for (int y = 0; y < zoomH; y++) {
        int sy = (int) (y / zoom);
        if (sy >= height) {
            sy = height - 1;
        }
        for (int x = 0; x < zoomW; x++) {
            int sx = (int) (x / zoom);
            if (sx >= width) {
                sx = width - 1;
            }
            const unsigned char *p = rgb + ((size_t) sy * width + sx) * 3;
            gray[(size_t) y * zoomW + x] = (299 * p[0] + 587 * p[1] + 114 * p[2]) / 1000;
        }
    }
    free(rgb);

    for (int y = 0; y < zoomH; y++) {
        for (int x = 0; x < zoomW; x++) {
            size_t i = (size_t) y * zoomW + x;
            int g = gray[i];
            if (dithering_mode == 1) {
                dark[i] = g < BAYER[y & 3][x & 3] * 16 + 8;
            } else if (dithering_mode == 2) {
                /* Floyd-Steinberg: the error goes 7/16 right, 3/16, 5/16, 1/16 below. */
                dark[i] = g < 128;
                int err = g - (dark[i] ? 0 : 255);
                if (x + 1 < zoomW) {
                    gray[i + 1] += err * 7 / 16;
                }
                if (y + 1 < zoomH) {
                    if (x > 0) {
                        gray[i + zoomW - 1] += err * 3 / 16;
                    }
                    gray[i + zoomW] += err * 5 / 16;
                    if (x + 1 < zoomW) {
                        gray[i + zoomW + 1] += err / 16;
                    }
                }
            } else {
                dark[i] = g < 128;
            }
        }
    }
    free(gray);

    int outW = IsLand ? zoomH : zoomW;
    int outH = IsLand ? zoomW : zoomH;
    int rowBytes = ROW_BYTES(outW);
    int light = burning_pix ? 0 : 1;
    size_t outSize = (size_t) rowBytes * outH;
    unsigned char *out = malloc(outSize);
    if (out == NULL) {
        free(dark);
        return NULL;
    }
    memset(out, light ? 0xFF : 0x00, outSize);
    for (int y = 0; y < outH; y++) {
        unsigned char *row = out + (size_t) y * rowBytes;
        for (int x = 0; x < outW; x++) {
            /* Clockwise: the source's left column becomes the top row, read bottom to top. */
            size_t i = IsLand ? (size_t) (zoomH - 1 - x) * zoomW + y : (size_t) y * zoomW + x;
            set_bit(row, x, dark[i] ? !light : light);
        }
    }
    free(dark);
    jbyteArray result = to_java(env, out, outSize);
    free(out);
    return result;
}

/*
 * Sets in line (of lineBytes bytes, starting at bit offset) the dark dots of bitmap row by, placed
 * at column left of a page width dots wide; dots outside the page are left out.
 */
static void place_row(unsigned char *line, int lineBytes, int offset, const unsigned char *bmp,
                      int bmpWidth, int by, int darkBit, int left, int width)
{
    const unsigned char *row = bmp + (size_t) by * ROW_BYTES(bmpWidth);
    for (int bx = 0; bx < bmpWidth; bx++) {
        int px = left + bx;
        if (px >= 0 && px < width && offset + px < lineBytes * 8 && get_bit(row, bx) == darkBit) {
            set_bit(line, offset + px, 1);
        }
    }
}

/* PackBits (TIFF): a run of n equal bytes as 1 - n then the byte, n literals as n - 1 then them. */
static int pack_bits(const unsigned char *in, int n, unsigned char *out)
{
    int o = 0;
    int i = 0;
    while (i < n) {
        int run = 1;
        while (i + run < n && run < 128 && in[i + run] == in[i]) {
            run++;
        }
        if (run >= 2) {
            out[o++] = (unsigned char) (1 - run);
            out[o++] = in[i];
            i += run;
        } else {
            int start = i;
            while (i < n && i - start < 128 && !(i + 1 < n && in[i] == in[i + 1])) {
                i++;
            }
            out[o++] = (unsigned char) (i - start - 1);
            memcpy(out + o, in + start, (size_t) (i - start));
            o += i - start;
        }
    }
    return o;
}

static int bitmap_fits(JNIEnv *env, jbyteArray bmp, int bmpWidth, int bmpHeight)
{
    return bmp != NULL && bmpWidth >= 0 && bmpHeight >= 0
        && (*env)->GetArrayLength(env, bmp) >= (jsize) ((size_t) ROW_BYTES(bmpWidth) * bmpHeight);
}

/* Copies the first length bytes of the command to out; returns how many it copied. */
static int copy_command(JNIEnv *env, jbyteArray cmd, jint length, unsigned char *out)
{
    if (cmd == NULL || length <= 0) {
        return 0;
    }
    jsize have = (*env)->GetArrayLength(env, cmd);
    int n = length < have ? length : have;
    (*env)->GetByteArrayRegion(env, cmd, 0, n, (jbyte *) out);
    return n;
}

/*
 * The MW page: the init command, then each of the height raster lines of a width-dot page as
 * 'G' n1 n2 and the PackBits-compressed line, the bitmap's dark (1) dots at (leftMargin, topMargin).
 */
JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrinterMPrint_oneBitBitmapToRaster(
    JNIEnv *env, jclass cls, jbyteArray oneBitBitmapData, jint bmpWidth, jint bmpHeight, jint width,
    jint height, jint topMargin, jint leftMargin, jbyteArray initMwCmd, jint initMwCmdLength)
{
    (void) cls;
    if (!bitmap_fits(env, oneBitBitmapData, bmpWidth, bmpHeight) || width <= 0 || height <= 0) {
        return NULL;
    }
    int lineBytes = ROW_BYTES(width);
    size_t cap = (size_t) (initMwCmdLength > 0 ? initMwCmdLength : 0)
        + (size_t) height * (3 + lineBytes + lineBytes / 128 + 1);
    unsigned char *out = malloc(cap);
    unsigned char *line = malloc((size_t) lineBytes);
    jbyte *bmp = (*env)->GetByteArrayElements(env, oneBitBitmapData, NULL);
    jbyteArray result = NULL;
    if (out != NULL && line != NULL && bmp != NULL) {
        size_t o = (size_t) copy_command(env, initMwCmd, initMwCmdLength, out);
        for (int y = 0; y < height; y++) {
            memset(line, 0, (size_t) lineBytes);
            int by = y - topMargin;
            if (by >= 0 && by < bmpHeight) {
                place_row(line, lineBytes, 0, (const unsigned char *) bmp, bmpWidth, by, 1,
                          leftMargin, width);
            }
            int n = pack_bits(line, lineBytes, out + o + 3);
            out[o] = 'G';
            out[o + 1] = (unsigned char) (n & 0xFF);
            out[o + 2] = (unsigned char) (n >> 8);
            o += 3 + (size_t) n;
        }
        result = to_java(env, out, o);
    }
    if (bmp != NULL) {
        (*env)->ReleaseByteArrayElements(env, oneBitBitmapData, bmp, JNI_ABORT);
    }
    free(line);
    free(out);
    return result;
}

/*
 * The PJ page: the header, then each of the height raster lines of a width-dot page as 'G' n1 n2
 * and its bytes uncompressed, the bitmap's dark (0) dots at (xMargin, yMargin), then the form feed.
 * In Mode9 every line is lineMaxSizeM9 bytes and the page starts at byte printStartPosM9. The
 * PJ600's 180-degree turn is a command of its header, so bPj600 changes no data here.
 */
JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrinterPocketJet_oneBitBitmapToRaster(
    JNIEnv *env, jclass cls, jbyteArray oneBitBitmapData, jint rotate_x, jint rotate_y, jint width,
    jint height, jint yMargin, jint xMargin, jboolean bPj600, jboolean bMode9, jbyteArray header,
    jint headerLen, jint lineMaxSizeM9, jint printStartPosM9)
{
    (void) cls;
    (void) bPj600;
    if (!bitmap_fits(env, oneBitBitmapData, rotate_x, rotate_y) || width <= 0 || height <= 0) {
        return NULL;
    }
    int lineBytes = bMode9 ? lineMaxSizeM9 : ROW_BYTES(width);
    int offset = bMode9 ? printStartPosM9 * 8 : 0;
    if (lineBytes < 0 || lineBytes > 0xFFFF || offset < 0) {
        return NULL;
    }
    size_t cap = (size_t) (headerLen > 0 ? headerLen : 0) + (size_t) height * (3 + lineBytes) + 1;
    unsigned char *out = malloc(cap);
    jbyte *bmp = (*env)->GetByteArrayElements(env, oneBitBitmapData, NULL);
    jbyteArray result = NULL;
    if (out != NULL && bmp != NULL) {
        size_t o = (size_t) copy_command(env, header, headerLen, out);
        for (int y = 0; y < height; y++) {
            out[o] = 'G';
            out[o + 1] = (unsigned char) (lineBytes & 0xFF);
            out[o + 2] = (unsigned char) (lineBytes >> 8);
            unsigned char *line = out + o + 3;
            memset(line, 0, (size_t) lineBytes);
            int by = y - yMargin;
            if (by >= 0 && by < rotate_y) {
                place_row(line, lineBytes, offset, (const unsigned char *) bmp, rotate_x, by, 0,
                          xMargin, width);
            }
            o += 3 + (size_t) lineBytes;
        }
        out[o++] = 0x0C;
        result = to_java(env, out, o);
    }
    if (bmp != NULL) {
        (*env)->ReleaseByteArrayElements(env, oneBitBitmapData, bmp, JNI_ABORT);
    }
    free(out);
    return result;
}
