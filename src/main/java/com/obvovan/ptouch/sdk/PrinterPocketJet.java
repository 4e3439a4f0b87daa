/*
 * Turns an image or a PDF page into a printer job for the PJ models. createPrnData stores a fresh
 * PrintData and passes it to createPrnDataFromImage or createPrnDataFromPDF. createOneBitBitmap
 * gets a 1-bit bitmap from native code. createRasterData checks margins, builds a command header
 * and has native code merge header and bitmap into raster data. rasterToPrn then puts 21 zero
 * bytes in front and records the total size. The pj600 flag and the mode-9 line and start values
 * are per-conversion instance state that the header builders read. writeSize is static, so it is
 * shared by every instance.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

class PrinterPocketJet extends PrinterModel
{
    /**
     * Set by rasterToPrn to the full job length (21 plus the raster length) and returned by
     * getWriteSize; a later job on any instance replaces it.
     */
    static	int		writeSize;
    /**
     * Reset to 0 by createRasterData and filled only by initPjCommandM9, so it stays 0 outside
     * mode 9 or for an unmatched paper code.
     */
    int		lineMaxSizeM9;
    /**
     * Stays null until a createPrnData overload runs; createRasterData dereferences it for
     * margins.
     */
    PrintData	mPrintData = null;
    /**
     * Recomputed on each createRasterData call before the header is built, because
     * getFeedModeCmdValue and initPjCommand read it.
     */
    boolean	pj600;
    int		printStartPosM9;
    static {
        // Loads the native library when the class initializes, so the native oneBitBitmapToRaster
        // declared below can be linked.
        System.loadLibrary("createdata");
    }

    @Override
    public int getWriteSize() {
        return writeSize;
    }

    @Override
    public PrintData getPrintData() {
        return mPrintData;
    }

    @Override
    public int createPrnData(Bitmap bitmap, int dithering_mode) {
        mPrintData = new PrintData();

        return this.createPrnDataFromImage(mPrintData, bitmap, dithering_mode);
    }

    @Override
    public int createPrnData(String printFilePath, String convFilePath, int dithering_mode,int pagenum) {
        mPrintData = new PrintData();

        return this.createPrnDataFromPDF(mPrintData, printFilePath, convFilePath, dithering_mode, pagenum);
    }

    /*
        android画像データから1BitBitmapを生成する
     */
    @Override
    protected byte[] createOneBitBitmap(int width, int height, int dithering_mode, boolean landScape, double zoom,
                                        int dstWidth, int dstHeight) {
        byte[] oneBitBitmap;

        long	start = System.currentTimeMillis();
        // The fixed 0 argument and Printer.byteFilePath are passed through unchanged; only the
        // caller's width, height, dithering, orientation, zoom and target size vary.
        oneBitBitmap = PrintData.makeOneBitBitmap(Printer.byteFilePath, width, height, dithering_mode, 0,
                landScape, zoom, dstWidth, dstHeight);
        long	nativetime = System.currentTimeMillis() - start;
        // Logs the elapsed milliseconds of the native conversion at debug level.
        Log.d("BrotherAndroidSdk", "native=" + nativetime);

        return oneBitBitmap;
    }

    @Override
    protected byte[] createRasterData(byte[] oneBitBitmap, int rotate_x, int rotate_y) {
        byte[] rasterData = null;

    /*
        RasterDataを生成する
        余白チェック
        1bitbitmap
            +
        ヘッダ
            ↓
        ラスター
     */
        Paper	paperObj = new Paper();
        int		width = paperObj.getWidth(Parameter.mPaperSize);
        int		height = paperObj.getHeight(Parameter.mPaperSize);
        int		xMargin = mPrintData.getLeftMargin(width, rotate_x);
        int		yMargin = mPrintData.getTopMargin(height, rotate_y);

        // 余白チェック
        boolean bRet = mPrintData.marginCheck(rotate_x, rotate_y, xMargin, yMargin, width, height);
        if (!bRet) {
            // A failed margin check yields null, and no header is built.
            return rasterData;
        }

        int		nSetPaper = paperObj.getSetPaper(Parameter.mPaperSize);
        pj600 = false;
        boolean bMode9 = false;
        // Cleared here so that values from an earlier mode-9 job do not reach a non-mode-9
        // conversion.
        printStartPosM9 = 0;
        lineMaxSizeM9 = 0;
        byte[]	header;

        // PJ600の場合
        if (Parameter.mPrinter == PrinterInfo.Model.PJ_662 || Parameter.mPrinter == PrinterInfo.Model.PJ_663) {
            // Must be set before the header is built: the builders and getFeedModeCmdValue read
            // it.
            pj600 = true;
        }

        // Mode9用のヘッダはlineMaxSizeM9とprintStartPosM9も設定する
        if (Parameter.mMode9) {
            header = initPjCommandM9(nSetPaper);
        } else {
            header = initPjCommand(nSetPaper);
        }

        // header.length is always 32, the allocated size, whichever builder ran.
        bMode9 = Parameter.mMode9;

        // １ＢＩＴイメージをラスターデータに変換する
        rasterData = oneBitBitmapToRaster(oneBitBitmap, rotate_x, rotate_y, width, height, yMargin, xMargin,
                pj600, bMode9, header, header.length, lineMaxSizeM9, printStartPosM9);

        return rasterData;
    }

    byte[] initPjCommand(int nSetPaper) {
        // Fixed 32-byte buffer; bytes past the last command stay zero. The non-PJ600 path fills 21
        // bytes, and the PJ600 path fills 31.
        byte[] header = new byte[32];
        int j = 0;

		// ESC@ ... Initialize
        header[j++] = 0x1b;
        header[j++] = 0x40;

		// Paper Select ESC~   ... Initialize Paper Status
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x68;
		//
        header[j++] = 0x00;	//  old:外部(パッカー),内部(0xA8),新:外部(パッカー),内部(0xE4)
        header[j++] = 0x00;	//  old:外部(パッカー),内部(0x09),新:外部(パッカー),内部(0x0C)
        // The switch overwrites the two zero bytes just written at indexes 5 and 6. With no
        // default, an unmatched paper code leaves them at 0x00.
        switch (nSetPaper) {
            case Paper.PJ_A4_200:
                header[5] = (byte) 0x98;
                header[6] = (byte) 0x08;
                break;
            case Paper.PJ_A4_300:
                header[5] = (byte) 0xE4;
                header[6] = (byte) 0x0C;
                break;
            case Paper.PJ_LETTER_200:	//SD
                header[5] = (byte) 0x55;
                header[6] = (byte) 0x08;
                break;
            case Paper.PJ_LETTER_300:	//LD
                header[5] = (byte) 0x80;
                header[6] = (byte) 0x0C;
                break;
            case Paper.PJ_LEGAL_200:	//External:SD
                header[5] = (byte) 0xAD;
                header[6] = (byte) 0x0A;
                break;
            case Paper.PJ_LEGAL_300: //Internal:LD
                header[5] = (byte) 0x04;
                header[6] = (byte) 0x10;
                break;
        }

		// Print Density ESC~d
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x64;
        // Densities 0..10 map through the table; any other value falls back to index 5.
        header[j++] = this.getDensityCmdValue(Parameter.mPjDensity);
        header[j++] = 0x00;

		// Periphera Setting ESC~f ... Set Paper Feeding Method
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x66;
        header[j++] = this.getFeedModeCmdValue();

        // ESC~p  ... Turn Off Autocutter
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x70;
        header[j++] = 0x00;
        // Runs after index 19 was written as 0x00 and before j moves on to index 20, so the flag
        // replaces that byte rather than being overwritten.
        if (Parameter.mPjCarbon) header[19] = 0x01;  // Carbon Mode
        header[j++] = 0x00;

        // PJ600のみ
        if (pj600) {
            // Use Rotation 180  tentative
            header[j++] = 0x1b;
            header[j++] = 0x7e;
            header[j++] = 0x65;
            header[j++] = 0x44;
            header[j++] = 0x01;

            // Turn lamp off(tentative)
            header[j++] = 0x1b;
            header[j++] = 0x7e;
            header[j++] = 0x65;
            header[j++] = 0x51;
            header[j++] = 0x00;
        }

        return header;
    }

    /**
     * Same layout as initPjCommand, shifted one byte later by the three-byte initialize command.
     * The two rotation and lamp commands are always included, giving 32 used bytes. It also sets
     * the mode-9 line width and start position for the paper.
     */
    byte[] initPjCommandM9(int nSetPaper) {
        byte[] header = new byte[32];
        int j = 0;

		// ESC^@ ... Initialize
        header[j++] = 0x1b;
        header[j++] = 0x5e;
        header[j++] = 0x40;

        // Paper Select ESC~   ... Initialize Paper Status
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x68;
        //
        header[j++] = 0x00;	//  old:外部(パッカー),内部(0xA8),新:外部(パッカー),内部(0xE4)
        header[j++] = 0x00;	//  old:外部(パッカー),内部(0x09),新:外部(パッカー),内部(0x0C)
        // Writes indexes 6 and 7 here. An unmatched code leaves them at zero and leaves both
        // mode-9 fields at the 0 set by createRasterData.
        switch (nSetPaper) {
            case Paper.PJ_A4_200:
                header[6] = (byte) 0x98;	//外部
                header[7] = (byte) 0x08;
                lineMaxSizeM9 = Paper.LINE_WIDTH_M9_MAX_200;
                printStartPosM9 = Paper.PRINT_START_POS_A4_200;
                break;
            case Paper.PJ_A4_300:
                header[6] = (byte) 0xE4;	//内部
                header[7] = (byte) 0x0C;
                lineMaxSizeM9 = Paper.LINE_WIDTH_M9_MAX_300;
                printStartPosM9 = Paper.PRINT_START_POS_A4_300;
                break;
            case Paper.PJ_LETTER_200:	//SD
                header[6] = (byte) 0x55;
                header[7] = (byte) 0x08;
                lineMaxSizeM9 = Paper.LINE_WIDTH_M9_MAX_200;
                printStartPosM9 = Paper.PRINT_START_POS_LETTER_200;
                break;
            case Paper.PJ_LETTER_300:	//LD
                header[6] = (byte) 0x80;
                header[7] = (byte) 0x0C;
                lineMaxSizeM9 = Paper.LINE_WIDTH_M9_MAX_300;
                printStartPosM9 = Paper.PRINT_START_POS_LETTER_300;
                break;
            case Paper.PJ_LEGAL_200:	//External:SD
                header[6] = (byte) 0xAD;
                header[7] = (byte) 0x0A;
                lineMaxSizeM9 = Paper.LINE_WIDTH_M9_MAX_200;
                printStartPosM9 = Paper.PRINT_START_POS_LEGAL_200;
                break;
            case Paper.PJ_LEGAL_300: //Internal:LD
                header[6] = (byte) 0x04;
                header[7] = (byte) 0x10;
                lineMaxSizeM9 = Paper.LINE_WIDTH_M9_MAX_300;
                printStartPosM9 = Paper.PRINT_START_POS_LEGAL_300;
                break;
        }

		// Print Density ESC~d
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x64;
        header[j++] = getDensityCmdValue(Parameter.mPjDensity);
        header[j++] = 0x00;

		// Periphera Setting ESC~f ... Set Paper Feeding Method
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x66;
        header[j++] = getFeedModeCmdValue();

        // ESC~p  ... Turn Off Autocutter
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x70;
        header[j++] = 0x00;
        // Index 20 here plays the role index 19 plays in initPjCommand, because of the one-byte
        // shift.
        if (Parameter.mPjCarbon) header[20] = 0x01;  // Carbon Mode
        header[j++] = 0x00;

        // Use Rotation 180  tentative
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x65;
        header[j++] = 0x44;
        header[j++] = 0x01;

        // Turn lamp off(tentative)
        header[j++] = 0x1b;
        header[j++] = 0x7e;
        header[j++] = 0x65;
        header[j++] = 0x51;
        header[j++] = 0x00;

        return header;
    }

    byte getDensityCmdValue(int setDensity) {
        // Eleven entries; for example, density 3 gives 0x48, and density 12 is out of range and
        // becomes 5, giving 0x78.
        byte[] densityTbl = new byte[]{
                0,
                0x18, 0x30, 0x48, 0x60, 0x78, (byte) 0x90, (byte) 0xA8, (byte) 0xC0, (byte) 0xD8, (byte) 0xFF
        };
        if (setDensity < 0 || 10 < setDensity) {
            setDensity = 5;
        }

        return densityTbl[setDensity];
    }

    byte getFeedModeCmdValue() {
        // Any feed mode not listed below keeps 0x02, the same as end-of-page.
        byte retByte = 0x02;
        switch (Parameter.mPjFeedMode) {
            case PJ_FEED_MODE_FREE:
                retByte = 0x00;
                break;
            case PJ_FEED_MODE_ENDOFPAGE:
                retByte = 0x02;
                break;
            case PJ_FEED_MODE_ENDOFPAGERETRACT:
                // PJ600のみ有効
                if (pj600) {
                    retByte = 0x03;
                }
                break;
        }

        return retByte;
    }

    /*
		            ラスタデータにヘッダを追加する
	*/
    @Override
    protected byte[] rasterToPrn(byte[] rasterData) {
        // ヘッダが21バイト
        byte[] prnData = new byte[rasterData.length + 21];
        int headerLen = 21;

        // Copies raster byte i to index i + 21.
        for (int i = 0; i < rasterData.length; i++) {
            prnData[i + headerLen] = rasterData[i];
        }
        writeSize = prnData.length;

        return prnData;
    }

    /*
    	1bit ビットマップをPjRasterdataに変換する
         */
    private native static byte[] oneBitBitmapToRaster(byte[] oneBitBitmapData, int rotate_x, int rotate_y,
                                                      int width, int height, int yMargin, int xMargin, boolean bPj600,
                                                      boolean bMode9, byte[] header, int headerLen,
                                                      int lineMaxSizeM9, int printStartPosM9);
}
