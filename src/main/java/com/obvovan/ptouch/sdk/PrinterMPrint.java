/*
 * Produces print data for the MPrint path. Each createPrnData call makes a new PrintData and hands
 * it to the shared conversion in PrinterModel, which calls back into createOneBitBitmap,
 * createRasterData and rasterToPrn in that order. Native code turns the pixel file into a one-bit
 * bitmap and then into raster data prefixed with the fixed sequence from initMwCommand.
 * rasterToPrn records the final length in the static writeSize.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Print using MPrint method<br>
 *
 */
class PrinterMPrint extends PrinterModel {

    static{
        System.loadLibrary("createdata");
    }
    PrintData mPrintData;

    /**
     * writeSize, only for MPrint
     */
    static int writeSize;

    /**
     * Because writeSize is static, this returns the length from the latest rasterToPrn call of any
     * instance, and 0 before the first one.
     */
    @Override
    public int getWriteSize() {return writeSize;}

    @Override
    public PrintData getPrintData() {
        return mPrintData;
    }

    @Override
    public int createPrnData(Bitmap bmpData, int dithering_mode) {

        // createRasterData reads margins through mPrintData, so this field must be set before the
        // shared conversion runs.
        mPrintData = new PrintData();
        return createPrnDataFromImage(mPrintData, bmpData, dithering_mode);

    }

    @Override
    public int createPrnData(String path, String byteFilePath, int dithering_mode, int pageNum) {

        mPrintData = new PrintData();
        return createPrnDataFromPDF(mPrintData, path, byteFilePath, dithering_mode, pageNum);

    }

    @Override
    protected byte[] createOneBitBitmap(int width, int height, int dithering_mode, boolean IsLand, double zoom, int zoomW, int zoomH) {

        long tt = System.currentTimeMillis();
        // Reads the pixel file written earlier at Printer.byteFilePath; the halftone argument is
        // fixed at 1.
        byte[] result = PrintData.makeOneBitBitmap(Printer.byteFilePath, width, height, dithering_mode, 1, IsLand, zoom, zoomW, zoomH);

        long nativetime = (System.currentTimeMillis() - tt);

        Log.d("BrotherAndroidSdk", "native=" + nativetime);

        return result;
    }

    @Override
    protected byte[] createRasterData(byte[] oneBitBitmap, int width, int height) {

        Paper paper = new Paper();
        int paperWidth = paper.getWidth(Parameter.mPaperSize);
        int paperHeight = paper.getHeight(Parameter.mPaperSize);


        int leftMargin = mPrintData.getLeftMargin(paperWidth, width);
        int topMargin = mPrintData.getTopMargin(paperHeight, height);

        // The caller reports a null return as a margin error; width and height already arrive
        // swapped in landscape.
        if (!mPrintData.marginCheck(width, height, leftMargin, topMargin, paperWidth, paperHeight)) {
            return null;
        }


        byte[] initMwCmd = initMwCommand();

        return oneBitBitmapToRaster(oneBitBitmap, width, height, paperWidth, paperHeight, topMargin, leftMargin, initMwCmd, initMwCmd.length);

    }

    byte[] initMwCommand() {

        byte[] rasterData = new byte[10];
        rasterData[0] = 0x1b;
        rasterData[1] = 0x40;
        rasterData[2] = 0x1b;
        rasterData[3] = 0x69;
        rasterData[4] = 0x61;
        rasterData[5] = 0x01;
        rasterData[6] = 0x1b;
        rasterData[7] = 0x40;
        rasterData[8] = 0x4d;
        rasterData[9] = 0x02;
        return rasterData;
    }

    @Override
    protected byte[] rasterToPrn(byte[] rasterData) {

        // The output is the raster plus one fixed trailing byte, so a 500-byte raster gives 501
        // bytes and writeSize 501.
        byte[] prnData = new byte[rasterData.length+1];

        for(int i = 0; i < rasterData.length; i++) {
            prnData[i] = rasterData[i];
        }

        prnData[rasterData.length] = 0x1a;
        writeSize = prnData.length;

        return prnData;
    }




    private static native byte[] oneBitBitmapToRaster(byte[] oneBitBitmapData, int bmpWidth, int bmpHeight, int width, int height, int topMargin, int leftMargin, byte[] initMwCmd, int initMwCmdLength);

}
