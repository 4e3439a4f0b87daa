/*
 * Turns a bitmap or one PDF page into printer data by running a subclass's abstract steps in a
 * fixed order: write the pixels to a file, build a one-bit bitmap from it, turn that into raster
 * data, then wrap it as print data. Both entry points store each stage in printData.buffer, so on
 * success it holds the final bytes. Paper size and orientation come from static Parameter fields,
 * which must be set before a call. Failing steps return result codes, and an OutOfMemoryError in
 * the steps is caught and returned as a code too.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;

import com.Foxit.AndJFPDFEMB.AndrJFPDFEMB;

/**
 * Abstract class of printer model
 */
public abstract class PrinterModel {

    protected abstract int getWriteSize();

    protected abstract PrintData getPrintData();

    /**
     * Conversion from bitmap to print data
     * @param bmpData - bitmap
     * @param dithering_mode - dithering mode
     * @return - result code, 0 on success
     */
    protected abstract int createPrnData(Bitmap bmpData , int dithering_mode);
    protected abstract int createPrnData(String path, String byteFilePath, int dithering_mode, int pageNum);
    abstract protected byte[] createOneBitBitmap(int width, int height, int dithering_mode, boolean IsLand, double zoom, int zoomW, int zoomH);
    abstract protected byte[] createRasterData(byte[] oneBitBitmap, int width, int height);
    abstract protected byte[] rasterToPrn(byte[] rasterData);

    // Result codes: 0 success, 1 out of memory, 2 margin error, 3 file write error, 4 data generation error
    protected int createPrnDataFromImage(PrintData printData, Bitmap bmpData , int dithering_mode) {

        int result = 0;

        try {

            boolean ret = createRGBFile(bmpData, printData);

            if (!ret) {
                result = Parameter.CREATE_RGB_FILE;
                return result;
            }


            int width = bmpData.getWidth();
            int height = bmpData.getHeight();

            Paper paper = new Paper();
            int paperWidth = paper.getWidth(Parameter.mPaperSize);
            int paperHeight = paper.getHeight(Parameter.mPaperSize);

            boolean bIsLand = (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE);

            // Scale stays 1.0 unless FIT_TO_PAGE is set. In that case it is the smaller ratio of
            // paper to image, with the axes crossed in landscape.
            double zoom = printData.getScale(width, height, paperWidth, paperHeight);
            int zoomW;
            int zoomH;
            if(zoom != 1.0) {
                // Rounds half up: a width of 301 at zoom 0.5 gives 150.5 + 0.5, so zoomW is 151.
                zoomW = (int)((width * zoom) + 0.5);
                zoomH = (int)((height * zoom) + 0.5);
            } else {
                zoomW = width;
                zoomH = height;
            }
            byte[] oneBitBitmap = createOneBitBitmap(width, height, dithering_mode, bIsLand, zoom, zoomW, zoomH );

            if (oneBitBitmap == null) {
                result = Parameter.CREATE_ONE_BIT_BITMAP;
                return result;
            }

            // The one-bit bitmap is built from the unswapped sizes, but in landscape the raster
            // step receives them swapped, so 200 by 100 becomes 100 wide and 200 high.
            if(Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
                int temp;

                temp = zoomW;
                zoomW = zoomH;
                zoomH = temp;
            }


            printData.buffer = createRasterData(oneBitBitmap, zoomW, zoomH);

            // Dropping the reference lets the one-bit array be collected before rasterToPrn
            // allocates its copy.
            oneBitBitmap = null;

            // A null raster means the placed image did not fit the paper with the chosen margins.
            if (printData.buffer == null) {
                result = Parameter.SET_OVER_MARGIN;
                return result;
            }

            printData.buffer = rasterToPrn(printData.buffer);

        } catch (OutOfMemoryError o) {
            // An allocation failure in any step above ends here. printData.buffer may then still
            // hold an intermediate stage.
            result = Parameter.OUT_OF_MEMORY;
        }

        return result;

    }

    // Result codes: 0 success, 1 out of memory or image creation error, 2 margin error,
    // 4 data generation error, 5 unsupported file
    protected int createPrnDataFromPDF(PrintData printData, String path, String byteFilePath, int dithering_mode, int pageNum) {

        int result = 0;

        try {

            // A zero from CanPrint or from GetPageCount gives the same unsupported-file code.
            if(AndrJFPDFEMB.CanPrint(path) == 0) {
                result = Parameter.WRONG_PDF;
                return result;
            }

            int pageCount = AndrJFPDFEMB.GetPageCount(path);

            if (pageCount == 0) {
                result = Parameter.WRONG_PDF;
                return result;
            }

            Paper paper = new Paper();
            int paperWidth = paper.getWidth(Parameter.mPaperSize);
            int paperHeight = paper.getHeight(Parameter.mPaperSize);

            // pageNum counts from 1 while makeImage takes a zero-based index, so page 1 renders
            // index 0. The page is drawn at paper size into byteFilePath.
            int ret = AndrJFPDFEMB.makeImage(path, pageNum - 1, paperWidth, paperHeight, byteFilePath);


            if(ret != 0)
            {
                // Any nonzero render result is reported with the out-of-memory code.
                result = Parameter.OUT_OF_MEMORY;
                return result;
            }
            int width = paperWidth;
            int height = paperHeight;

            boolean bIsLand = (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE);

            // The page is already rendered at paper size, so no scaling is applied.
            double zoom = 1.0;
            int zoomW = width;
            int zoomH = height;

            byte[] oneBitBitmap = createOneBitBitmap(width, height, dithering_mode, bIsLand, zoom, zoomW, zoomH );

            if (oneBitBitmap == null) {
                result = Parameter.CREATE_ONE_BIT_BITMAP;
                return result;
            }

            if(Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
                int temp;

                temp = zoomW;
                zoomW = zoomH;
                zoomH = temp;
            }


            printData.buffer = createRasterData(oneBitBitmap, zoomW, zoomH);

            oneBitBitmap = null;

            if (printData.buffer == null) {
                result = Parameter.SET_OVER_MARGIN;
                return result;
            }

            printData.buffer = rasterToPrn(printData.buffer);

        } catch (OutOfMemoryError o) {
            result = Parameter.OUT_OF_MEMORY;
        }

        return result;

    }

    /**
     * Convert Bitmap object to readable data and write to file.
     *
     * @param data - bitmap object
     * @param printData - print object
     * @return - true on success
     */
    protected boolean createRGBFile(Bitmap data, PrintData printData) {

        boolean ret = PrintData.byteFileWriteRGB(data, data.getWidth(), data.getHeight());

        // The bitmap is recycled whether or not the write succeeded, and a collection is requested
        // to free its pixels.
        data.recycle();
        Runtime.getRuntime().gc();

        return ret;
    }

}
