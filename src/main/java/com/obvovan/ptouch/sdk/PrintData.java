package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Holds the print data buffer and computes scale and margins for a page.
 */
class PrintData {

    static {
        // The native library must load before any native method of this class is called; a missing
        // library fails class initialization.
        System.loadLibrary("createdata");
    }

    /**
     * It stores image information
     */
    int bitmapHeight;
    int bitmapWidth;
    int paperHeight;
    int paperWidth;
    int sampleSize;
    Paper  paper = new Paper();
    PrintData(){
    }
    byte[] buffer;

    /**
     * Printer model
     */
    PrinterModel printerModel;

    PrintData(PrinterModel printerModel) {
        this.printerModel = printerModel;
    }

    /**
     * Unboxes the list into the buffer in order; a null element in the list throws
     * NullPointerException.
     */
    PrintData(ArrayList<Byte> alData) {

        int i = 0;
        buffer = new byte[alData.size()];

        for(Byte b : alData) {
            buffer[i++] = b;
        }
    }

    /**
     *
     * @param strFileName: name of bitmap
     * @return - prnData
     *
     */
    byte[] createPrnData(String strFileName) {

        buffer = null;
        try (FileInputStream is = new FileInputStream(strFileName)) {

            // The buffer holds exactly the file, and the loop below stops when the index runs
            // past its end.
            buffer = new byte[is.available()];
            int i = 0;

            // Reads until the buffer overflows or the stream fails
            try {
                // Ends by an exception only, once every byte of the file is stored.
                while(true) {
                    buffer[i++] = (byte)is.read();

                }
            } catch(Exception e) {

            }


        } catch(FileNotFoundException e) {

        } catch(IOException e) {

        }

        // Returns null when the file cannot be opened.
        return buffer;

    }

    /**
     * Returns 1.0 unless the mode is FIT_TO_PAGE; then it is the smaller of the two axis ratios,
     * so the whole image fits. Example: a 200x100 bitmap on 100x100 paper in portrait gives
     * min(0.5, 1.0) = 0.5.
     */
    public double getScale(int bmpWidth, int bmpHeight, int width, int height) {
        double scale = 1.0;
        //Dont resize for Original
        if (Parameter.mPrintMode == PrinterInfo.PrintMode.FIT_TO_PAGE) {

            double scaleX, scaleY;
            if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {

                scaleX = (double) width / bmpWidth;
                scaleY = (double) height / bmpHeight;

            } else {
                // In landscape the bitmap is turned, so its height is matched to the paper width
                // and its width to the paper height.
                scaleX = (double) width / bmpHeight;
                scaleY = (double) height / bmpWidth;

            }
            scale = Math.min(scaleX, scaleY);
        }
        return scale;
    }

    /**
     * PJ-560, PJ-562 and PJ-563 get 100 ms between chunks, every other model 1 ms. Returns false
     * when the data could not be written.
     */
    public boolean flushBuffer(OutputStream os, int iWriteBytes) {

        int iWaitTime = 1;
        if(Parameter.mPrinter == PrinterInfo.Model.PJ_560 || Parameter.mPrinter == PrinterInfo.Model.PJ_562
                || Parameter.mPrinter == PrinterInfo.Model.PJ_563){
            iWaitTime = 100;
        }

        return flushBuffer(os, iWriteBytes, iWaitTime);
    }


    /**
     * Writes the first iWriteBytes of the buffer in chunks of at most mWriteSizeMax bytes, pausing
     * iWritePrmTime ms after each full chunk. Example: 2500 bytes with a maximum of 1000 go out as
     * 1000, 1000, then 500. Returns false after an IOException.
     */
    public boolean flushBuffer(OutputStream os, int iWriteBytes, int iWritePrmTime) {

        int seekpoint = 0;
        // Maximum number of bytes per write
        int iWriteByteMax = Parameter.mWriteSizeMax;

        try {
            // Write the buffer in chunks

            while(iWriteBytes > iWriteByteMax) {

                os.write(buffer, seekpoint, iWriteByteMax);
                // Number of bytes after subtracting the bytes already written
                iWriteBytes -= iWriteByteMax;
                // Advance the seek point
                seekpoint += iWriteByteMax;

                // Wait between chunks
                try {
                    Thread.sleep(iWritePrmTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            try {
                // A fixed one-second pause comes before the final chunk, whatever the data size.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Write the last bytes
            os.write(buffer, seekpoint, iWriteBytes);
            os.flush();
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "IOException is catched in flushBuffer method.");
            return false;
        }

        System.gc();
        return true;


    }

    /**
     * Convert   Bitmap object to rgb data and write to file.
     *
     * @param bmpData -  Bitmap object
     * @param width     - Bitmap width
     * @param height    - Bitmap height
     * @return - true on success, false if an exception occurred or a write failed
     */
    public static boolean byteFileWriteRGB(Bitmap bmpData, int width, int height) {

        // Reads the bitmap in ten strips, so that only one strip's pixel array is held at a time.
        boolean bRet = true;

        int pixels[] = null;
        int bunkatu_su = 10;

        // Example: a height of 105 gives ten strips of 10 rows and a final strip of 5 rows,
        // starting at row 100.
        int height_ave = height / bunkatu_su;
        int height_amari = height % bunkatu_su;
        boolean writeMode = false;

        try {

            int i = 0;
            for(i = 0; i < bunkatu_su; i++) {
                pixels = new int[width * height_ave];
                bmpData.getPixels(pixels, 0, width, 0, i * height_ave, width, height_ave);
                bRet &= byteFileWrite(pixels, width * height_ave, Printer.byteFilePath, writeMode);
                // The first strip is written with writeMode false and every later strip with true,
                // as the native writer's parameter describes.
                writeMode = true;
                pixels = null;
            }

            if(height_amari > 0) {
                pixels = new int[width * height_amari];
                // After the loop i is bunkatu_su, so the leftover rows begin just after the last
                // full strip.
                bmpData.getPixels(pixels, 0, width, 0, i * height_ave, width, height_amari);
                bRet &= byteFileWrite(pixels, width * height_amari, Printer.byteFilePath, writeMode);
                pixels = null;

            }

        } catch(Exception e) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * In portrait the vertical alignment places the image; in landscape the horizontal alignment
     * does. MIDDLE and CENTER round down on odd space, and a bitmap taller than the paper gives a
     * negative top.
     */
    public int getTopMargin(int paperHeight, int bmpHeight) {
        int top = 0;
        if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
            switch (Parameter.mVAlign) {
                case TOP:
                    top = Parameter.mMargin.top;
                    break;
                case MIDDLE:
                    top = (paperHeight - bmpHeight) / 2;
                    break;
                case BOTTOM:
                    top = paperHeight - bmpHeight;
                    break;
                default:
                    break;
            }
        } else {
            switch (Parameter.mAlign) {
                case LEFT:
                    top = Parameter.mMargin.left;
                    break;
                case CENTER:
                    top = (paperHeight - bmpHeight) / 2;
                    break;
                case RIGHT:
                    top = paperHeight - bmpHeight;
                    break;
                default:
                    break;
            }
        }

        return top;
    }

    public int getLeftMargin(int paperWidth, int bmpWidth) {
        int left = 0;

        if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
            switch (Parameter.mAlign) {
                case LEFT:
                    left = Parameter.mMargin.left;
                    break;
                case CENTER:
                    left = (paperWidth - bmpWidth) / 2;
                    break;
                case RIGHT:
                    left = paperWidth - bmpWidth;
                    break;
                default:
                    break;
            }
        } else {
            // In landscape TOP measures the top margin from the right edge of the paper, and
            // BOTTOM puts the image at column 0.
            switch (Parameter.mVAlign) {
                case TOP:
                    left = paperWidth - (Parameter.mMargin.top + bmpWidth);
                    break;
                case MIDDLE:
                    left = (paperWidth - bmpWidth) / 2;
                    break;
                case BOTTOM:
                    left = 0;
                    break;
                default:
                    break;
            }
        }
        return left;
    }

    /**
     * Portrait checks the right edge for overflow, landscape checks only that left is not
     * negative; both check the bottom edge.
     */
    public boolean marginCheck(int bmpWidth, int bmpHeight, int left, int top, int paperWidth, int paperHeight) {
        //Check if resizing bitmap bigger than paper margin

        if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
            if (left + bmpWidth > paperWidth) {
                return false;
            }
        } else {
            if (left < 0) {
                return false;
            }
        }
        if (top + bmpHeight > paperHeight) {
            return false;
        }
        return true;
    }



    /**
     *
     * @param pixel - pixel array for a bitmap object
     * @param pixel_size - Pixel count = number of bitmap width * number of bitmap height
     * @param lpFileName - string that shown for output file path
     * @param writeMode - false for the first chunk, true for following chunks
     * @return - boolean value = true: That is no problem, false: That has happened the problem.
     *
     */
    private static native boolean byteFileWrite(int pixel[], int pixel_size, String lpFileName, boolean writeMode);

    /**
     *
     * @param lpFileName - string that shown for input file path
     * @param width      - Bitmap width
     * @param height     - Bitmap height
     * @param dithering_mode - Monochrome setting
     * @param burning_pix    - Halftone setting
     * @return - one bit bitmap data
     */
    public static native byte[] makeOneBitBitmap(String lpFileName, int width, int height, int dithering_mode, int burning_pix, boolean IsLand, double zoom, int zoomW, int zoomH);

}
