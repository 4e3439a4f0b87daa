/*
 * Checks the raster path from bitmap to printer bytes: PrintData's RGB file of an image and its
 * conversion to one-bit rows under three modes, a landscape turn and zoom, and the streams
 * PrinterMPrint and PrinterPocketJet build from a placed image. Before each test Parameter's
 * initParam runs and Printer.byteFilePath is pointed at a fresh temporary file, which PrintData
 * writes and then reads back. Helpers make white bitmaps with chosen black dots, read one dot of a
 * packed row, and unpack PackBits lines so every dot of a page can be compared.
 */
package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of libcreatedata and of the models' raster data. */
@RunWith(RobolectricTestRunner.class)
public class CreateDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Parameter's settings are static fields that several tests assign, so initParam runs
        // before each test.
        new Parameter().initParam();
        // PrintData writes and reads the RGB data at this static path, so each test gets its own
        // file.
        Printer.byteFilePath = tmp.newFile("image.rgb").getPath();
    }

    /** A white bitmap with the given dots black. */
    static Bitmap image(int width, int height, int... xy) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // The varargs are x, y pairs: image(3, 2, 0, 0, 0, 1) blackens (0, 0) and (0, 1).
        for (int i = 0; i < xy.length; i += 2) {
            bitmap.setPixel(xy[i], xy[i + 1], Color.BLACK);
        }
        return bitmap;
    }

    static boolean dot(byte[] row, int x) {
        // Dots are packed most significant bit first: x = 9 lies in byte 1 under mask 0x80 >> 1 =
        // 0x40.
        return (row[x / 8] & (0x80 >> (x % 8))) != 0;
    }

    /** Unpacks the PackBits raster lines ('G' n1 n2 data) from at; gives where they end. */
    static int mwLines(byte[] data, int at, List<byte[]> lines) {
        while (at < data.length && data[at] == 'G') {
            // The two bytes after 'G' are the packed length, low byte first: 5 and 1 give 261
            // bytes, so the line ends 264 bytes after its 'G'.
            int end = at + 3 + ((data[at + 1] & 0xFF) | (data[at + 2] & 0xFF) << 8);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (at += 3; at < end; ) {
                // A signed count n of 0 or more copies the next n + 1 bytes; a negative n repeats
                // the next byte 1 - n times, so -3 gives four copies.
                int n = data[at++];
                if (n >= 0) {
                    line.write(data, at, n + 1);
                    at += n + 1;
                } else {
                    for (int k = 0; k < 1 - n; k++) {
                        line.write(data[at]);
                    }
                    at++;
                }
            }
            lines.add(line.toByteArray());
        }
        // Returns the index of the first byte that does not start a line, such as the print
        // command after the last line.
        return at;
    }

    private byte[] oneBit(int width, int height, int mode, int burning, boolean land, double zoom, int w, int h) {
        return PrintData.makeOneBitBitmap(Printer.byteFilePath, width, height, mode, burning, land, zoom, w, h);
    }

    @Test
    public void rgbFileRoundTripKeepsDarkAndLightDotsAndItsBitValue() throws Exception {
        // 12 rows: ten strips of one row and a rest of two; 10 dots a row leave 6 padding bits
        assertEquals(true, PrintData.byteFileWriteRGB(image(10, 12, 0, 0, 9, 0, 3, 11), 10, 12));
        // Three bytes per pixel: 10 × 12 × 3 = 360.
        assertEquals(10 * 12 * 3, new File(Printer.byteFilePath).length());

        byte[] dark1 = oneBit(10, 12, 0, 1, false, 1.0, 10, 12);
        // Rows are 2 bytes for 10 dots, so 12 rows make 24: (0,0) is byte 0 mask 0x80, (9,0) byte
        // 1 mask 0x40, and (3,11) byte 22 mask 0x10.
        byte[] expected = new byte[24];
        expected[0] = (byte) 0x80;
        expected[1] = 0x40;
        expected[22] = 0x10;
        assertArrayEquals(expected, dark1);
        byte[] dark0 = oneBit(10, 12, 0, 0, false, 1.0, 10, 12);
        // With burning 0 every bit is inverted, padding bits included, so each byte is the
        // complement of the burning-1 byte.
        for (int i = 0; i < 24; i++) {
            assertEquals(~expected[i] & 0xFF, dark0[i] & 0xFF);
        }

        new File(Printer.byteFilePath).delete();
        // A missing file and a file one byte short of width × height × 3 both give null.
        assertNull(oneBit(10, 12, 0, 1, false, 1.0, 10, 12));
        Files.write(new File(Printer.byteFilePath).toPath(), new byte[10 * 12 * 3 - 1]);
        assertNull(oneBit(10, 12, 0, 1, false, 1.0, 10, 12));
    }

    @Test
    public void thresholdMakesAGreyFieldOneValueWhilePatternAndDiffusionMixIt() {
        Bitmap grey = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(96, 96, 96));
        PrintData.byteFileWriteRGB(grey, 16, 16);
        byte[][] dots = new byte[3][];
        int[] darkDots = new int[3];
        for (int mode = 0; mode < 3; mode++) {
            dots[mode] = oneBit(16, 16, mode, 1, false, 1.0, 16, 16);
            for (byte b : dots[mode]) {
                darkDots[mode] += Integer.bitCount(b & 0xFF);
            }
        }
        // Under threshold every dot of this grey turns dark: 16 × 16 = 256.
        assertEquals(256, darkDots[0]);
        // the ordered matrix darkens 10 of each 16 dots at this grey, in a fixed pattern
        assertArrayEquals(new byte[] { 0x55, 0x55, (byte) 0xBB, (byte) 0xBB, 0x55, 0x55, (byte) 0xEE, (byte) 0xEE },
                Arrays.copyOf(dots[1], 8));
        // Diffusion gives about the same share as the pattern, 10/16 of 256 = 160, within 16 dots
        // either way.
        assertEquals(160, darkDots[2], 16);
        assertNotEquals(Arrays.toString(dots[1]), Arrays.toString(dots[2]));
    }

    @Test
    public void landscapeTurnsAQuarterClockwise() {
        // 3 wide, 2 tall, dots at the top-left and bottom-left corners
        PrintData.byteFileWriteRGB(image(3, 2, 0, 0, 0, 1), 3, 2);
        // Turning sends (x, y) to (1 - y, x): (0,0) goes to (1,0) and (0,1) to (0,0), filling row
        // 0 as 0xC0.
        byte[] turned = oneBit(3, 2, 0, 1, true, 1.0, 3, 2);
        // 2 wide, 3 tall: the left column becomes the top row, read from the bottom
        assertArrayEquals(new byte[] { (byte) 0xC0, 0, 0 }, turned);
        PrintData.byteFileWriteRGB(image(3, 2, 2, 1), 3, 2);
        assertArrayEquals(new byte[] { 0, 0, (byte) 0x80 }, oneBit(3, 2, 0, 1, true, 1.0, 3, 2));
    }

    @Test
    public void zoomScalesEachDot() {
        PrintData.byteFileWriteRGB(image(2, 2, 0, 0, 1, 1), 2, 2);
        // Each dot becomes a 2 × 2 block: (0,0) fills rows 0 and 1 as 0xC0, and (1,1) rows 2 and 3
        // as 0x30.
        assertArrayEquals(new byte[] { (byte) 0xC0, (byte) 0xC0, 0x30, 0x30 }, oneBit(2, 2, 0, 1, false, 2.0, 4, 4));
        PrintData.byteFileWriteRGB(image(4, 4, 0, 0, 1, 0, 0, 1, 1, 1), 4, 4);
        // The dark 2 × 2 block at the top left shrinks to the single dot (0,0); each 2-dot row
        // still takes one byte.
        assertArrayEquals(new byte[] { (byte) 0x80, 0 }, oneBit(4, 4, 0, 1, false, 0.5, 2, 2));
    }

    @Test
    public void mwRasterIsTheInitCommandAndPackedLinesOfThePlacedImageThenThePrintCommand() {
        // landscape on A7 (816 x 1180) at the top: the top margin is taken from the right edge
        Parameter.mOrientation = PrinterInfo.Orientation.LANDSCAPE;
        Parameter.mMargin = new PrinterInfo.Margin(4, 16);
        PrinterMPrint model = new PrinterMPrint();
        // 20 wide, 10 tall, a dark row at the top: turned, it is a dark column at the right
        int[] topRow = new int[40];
        for (int x = 0; x < 20; x++) {
            topRow[2 * x] = x;
        }
        // The dark top row turns into the image's rightmost column, so the page has one dark
        // column 20 dots tall.
        assertEquals(0, model.createPrnData(image(20, 10, topRow), 0));

        byte[] data = model.getPrintData().buffer;
        assertEquals(data.length, model.getWriteSize());
        assertArrayEquals(model.initMwCommand(), Arrays.copyOf(data, 10));
        List<byte[]> lines = new ArrayList<>();
        // The init command takes the first 10 bytes and the packed lines run up to the single
        // closing byte.
        assertEquals(data.length - 1, mwLines(data, 10, lines));
        assertEquals(0x1A, data[data.length - 1]);
        assertEquals(1180, lines.size());
        for (int y = 0; y < 1180; y++) {
            for (int x = 0; x < 816; x++) {
                // 10 wide turned image ends 16 dots from the right; rows from the left margin 4
                boolean inside = x == 816 - 16 - 1 && y >= 4 && y < 24;
                if (inside != dot(lines.get(y), x)) {
                    fail("dot " + x + "," + y);
                }
            }
        }
    }

    @Test
    public void pjRasterIsHeaderLinesAndFormFeedWithAndWithoutMode9() {
        // PJ_662 on A4: 1600 x 2200 dots; Mode9 lines are 220 bytes, the page starting at byte 8
        Parameter.mPrinter = PrinterInfo.Model.PJ_662;
        Parameter.mPaperSize = PrinterInfo.PaperSize.A4;
        Parameter.mMargin = new PrinterInfo.Margin(8, 3);
        for (boolean mode9 : new boolean[] { false, true }) {
            Parameter.mMode9 = mode9;
            PrinterPocketJet model = new PrinterPocketJet();
            assertEquals(0, model.createPrnData(image(9, 2, 0, 0, 8, 1), 0));
            byte[] data = model.getPrintData().buffer;
            assertEquals(data.length, model.getWriteSize());
            byte[] header = mode9 ? model.initPjCommandM9(0) : model.initPjCommand(0);
            // The 32-byte header starts after 21 leading bytes and must equal the command the
            // model itself builds for the chosen mode.
            assertArrayEquals(header, Arrays.copyOfRange(data, 21, 21 + 32));
            int lineBytes = mode9 ? 220 : 200;
            int start = mode9 ? 8 * 8 : 0;
            // Lines are sent unpacked at a fixed length: 21 + 32 + 2200 × 223 + 1 = 490654 bytes
            // with Mode9.
            assertEquals(21 + 32 + 2200 * (3 + lineBytes) + 1, data.length);
            assertEquals(0x0C, data[data.length - 1]);
            for (int y = 0; y < 2200; y++) {
                int at = 21 + 32 + y * (3 + lineBytes);
                // The length's high byte is 0 because both line sizes are under 256 bytes.
                assertArrayEquals(new byte[] { 'G', (byte) lineBytes, 0 }, Arrays.copyOfRange(data, at, at + 3));
                byte[] line = Arrays.copyOfRange(data, at + 3, at + 3 + lineBytes);
                for (int x = 0; x < lineBytes * 8; x++) {
                    // The image sits 8 dots right of the start and 3 rows down, so (0,0) lands at
                    // row 3 and (8,1) at row 4, 16 dots in.
                    boolean inside = (y == 3 && x == start + 8) || (y == 4 && x == start + 16);
                    if (inside != dot(line, x)) {
                        fail("dot " + x + "," + y);
                    }
                }
            }
        }
    }

    @Test
    public void anImageWiderThanThePageIsOverTheMargin() {
        // A7 is 816 dots wide
        assertEquals(0, new PrinterMPrint().createPrnData(image(816, 4), 0));
        // One dot past the 816-dot width turns result 0 into 2.
        assertEquals(2, new PrinterMPrint().createPrnData(image(817, 4), 0));
    }
}
