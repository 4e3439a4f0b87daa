package com.obvovan.ptouch.sdk;

/**
 * All settings are static fields, so every Parameter instance reads and writes the same shared
 * values; creating a new instance does not reset or isolate them.
 */
public class Parameter {

    public static final int OUT_OF_MEMORY = 1;
    public static final int SET_OVER_MARGIN = 2;
    public static final int CREATE_ONE_BIT_BITMAP = 4;
    public static final int CREATE_RGB_FILE = 3;
    public static final int WRONG_PDF = 5;

    /**
     * Byte order selectors; only the values 0 and 1 are defined.
     */
    public static final int BIG_ENDIAN = 0;
    public static final int LITTLE_ENDIAN = 1;

    /**
     * The value that initParam assigns to mWriteSizeMax.
     */
    public static final int WRITE_SIZE_MAX_DEF = 1000;
    public static final int WRITE_SIZE_M9_MAX = 661;

    public static final int DATATYPE_IMAGE = 0;
    public static final int DATATYPE_PRN = 1;
    public static final int DATATYPE_TEMPLATE = 2;
    public static final int DATATYPE_BINARY = 3;
    public static final int DATATYPE_PDF = 4;

    // プリンタ構成文字列
    static PrinterInfo.Model mPrinter;
    // ポート文字列
    static PrinterInfo.Port mPort;
    // ポート識別文字列
    static String mAddress;
    // 用紙構成文字列
    static PrinterInfo.PaperSize mPaperSize;
    // 印刷の向き
    static PrinterInfo.Orientation mOrientation;
    // 印刷枚数
    static int mNumberOfCopies;
    // ハーフトーン文字列
    static PrinterInfo.Halftone mHalfToning;
    // 印刷方法
    static PrinterInfo.PrintMode mPrintMode;
    // 水平方向
    static PrinterInfo.Align mAlign;
    // 垂直方向
    static PrinterInfo.VAlign mVAlign;
    // マージン
    static PrinterInfo.Margin mMargin;
    // 書き込みサイズ
    static int mWriteSizeMax;
    // 複写モード
    static boolean mPjCarbon;
    // 濃度
    static int mPjDensity;
    // 用紙送り方法
    static PrinterInfo.PjFeedMode mPjFeedMode;
    // mode9 フラグ
    static boolean mMode9;

    /*
     * initParam 全パラメータを初期値に設定
     */
    public void initParam() {

        // Must run before setLeftMargin or setTopMargin, because mMargin is created only here and
        // stays null until then.
        mPrinter = PrinterInfo.Model.MW_145BT;
        mPort = PrinterInfo.Port.BLUETOOTH;
        mAddress = "";
        mPaperSize = PrinterInfo.PaperSize.A7;
        mOrientation = PrinterInfo.Orientation.PORTRAIT;
        mNumberOfCopies = 1;
        mHalfToning = PrinterInfo.Halftone.THRESHOLD;
        mPrintMode = PrinterInfo.PrintMode.ORIGINAL;
        mAlign = PrinterInfo.Align.LEFT;
        mVAlign = PrinterInfo.VAlign.TOP;
        // A fresh Margin object each time, so margins from an earlier setMargin call are not kept.
        mMargin = new PrinterInfo.Margin();
        mWriteSizeMax = WRITE_SIZE_MAX_DEF;
        mPjCarbon = false;
        mPjDensity = 5;
        mPjFeedMode = PrinterInfo.PjFeedMode.PJ_FEED_MODE_ENDOFPAGE;
        mMode9 = false;
    }

    /*
     * setModel プリンタ構成文字列設定
     *
     * @param modelName プリンタ構成文字列
     */
    public void setModel(PrinterInfo.Model modelName) {
        mPrinter = modelName;
    }

    /*
     * getModel プリンタ構成文字列取得
     *
     * @return mPrinter プリンタ構成文字列
     */
    public PrinterInfo.Model getModel() {
        return mPrinter;
    }

    /*
     * setPort ポート文字列設定
     *
     * @param portName ポート文字列
     */
    public void setPort(PrinterInfo.Port portName) {
        mPort = portName;
    }

    /*
     * getPort ポート文字列取得
     *
     * @return mPort ポート文字列
     */
    public PrinterInfo.Port getPort() {
        return mPort;
    }

    /*
     * setAddress ポート識別文字列設定
     *
     * @param address ポート識別文字列
     */
    public void setAddress(String address) {
        mAddress = address;
    }

    /*
     * getAddress ポート識別文字列取得
     *
     * @return mAddress ポート識別文字列
     */
    public String getAddress() {
        return mAddress;
    }

    /*
     * setPaperSize 用紙構成文字列設定
     *
     * @param sizeName 用紙構成文字列
     */
    public void setPaperSize(PrinterInfo.PaperSize sizeName) {
        mPaperSize = sizeName;
    }

    /*
     * getPaperSize 用紙構成文字列取得
     *
     * @return mPaperSize 用紙構成文字列
     */
    public PrinterInfo.PaperSize getPaperSize() {
        return mPaperSize;
    }

    /*
     * setOrientation 印刷指定の向き設定
     *
     * @param orientationType 向きタイプ
     */
    public void setOrientation(PrinterInfo.Orientation orientationType) {
        mOrientation = orientationType;
    }

    /*
     * getOrientation 印刷指定の向き取得
     *
     * @return mOrientation 向きタイプ
     */
    public PrinterInfo.Orientation getOrientation() {
        return mOrientation;
    }

    /*
     * setNumberOfCopies 印刷枚数設定
     *
     * @param copyNum 印刷枚数
     */
    public void setNumberOfCopies(int copyNum) {
        mNumberOfCopies = copyNum;
    }

    /*
     * getNumberOfCopies 印刷枚数取得
     *
     * @return mNumberOfCopies 印刷枚数
     */
    public int getNumberOfCopies() {
        return mNumberOfCopies;
    }

    /*
     * setHalftone ハーフトーン設定
     *
     * @param HalfToning ハーフトーン
     */
    public void setHalftone(PrinterInfo.Halftone HalfToning) {
        mHalfToning = HalfToning;
    }

    /*
     * getHalftone ハーフトーン取得
     *
     * @return mHalfToning ハーフトーン
     */
    public PrinterInfo.Halftone getHalftone() {
        return mHalfToning;
    }

    /*
     * setPrintMode PrintMode設定
     *
     * @param pMode 印刷方法
     */
    public void setPrintMode(PrinterInfo.PrintMode pMode) {
        mPrintMode = pMode;
    }

    /*
     * getPrintMode PrintMode取得
     *
     * @return mPrintMode 印刷方法
     */
    public PrinterInfo.PrintMode getPrintMode() {
        return mPrintMode;
    }

    /*
     * setAlign Align設定
     *
     * @param align Align(水平方向)
     */
    public void setAlign(PrinterInfo.Align align) {
        mAlign = align;
    }

    /*
     * getAlign Align取得
     *
     * @return mAlign Align(水平方向)
     */
    public PrinterInfo.Align getAlign() {
        return mAlign;
    }

    /*
     * setVAlign VAlign設定
     *
     * @param valign VAlign(垂直方向)
     */
    public void setVAlign(PrinterInfo.VAlign valign) {
        mVAlign = valign;
    }

    /*
     * getVAlign VAlign取得
     *
     * @return mVAlign VAlign(垂直方向)
     */
    public PrinterInfo.VAlign getVAlign() {
        return mVAlign;
    }

    /*
     * setMargin マージン設定
     *
     * @param margin マージン
     */
    public void setMargin(PrinterInfo.Margin margin) {
        // Keeps the given object itself, so later changes the caller makes to it show up here, and
        // passing null makes the margin setters and getters throw.
        mMargin = margin;
    }

    /*
     * getMargin マージン取得
     *
     * @return mMargin マージン
     */
    public PrinterInfo.Margin getMargin() {
        return mMargin;
    }

    /*
     * setPjCarbon 複写モード設定
     *
     * @param isCarbon 複写モード(true:複写モード/false:複写モード以外)
     */
    public void setPjCarbon(boolean isCarbon) {
        mPjCarbon = isCarbon;
    }

    /*
     * getPjCarbon 複写モード取得
     *
     * @return mPjCarbon 複写モード(true:複写モード/false:複写モード以外)
     */
    public boolean getPjCarbon() {
        return mPjCarbon;
    }

    /*
     * setPjDensity 濃度設定
     *
     * @param density 濃度
     */
    public void setPjDensity(int density) {
        mPjDensity = density;
    }

    /*
     * getPjDensity 濃度取得
     *
     * @return mPjDensity 濃度
     */
    public int getPjDensity() {
        return mPjDensity;
    }

    /*
     * setPjFeedMode 用紙送り設定
     *
     * @param feedMode 用紙送り方法
     */
    public void setPjFeedMode(PrinterInfo.PjFeedMode feedMode) {
        mPjFeedMode = feedMode;
    }

    /*
     * getPjFeedMode 用紙送り取得
     *
     * @return mPjFeedMode 用紙送り方法
     */
    public PrinterInfo.PjFeedMode getPjFeedMode() {
        return mPjFeedMode;
    }

    /*
     * setLeftMargin 左マージン設定
     *
     * @param leftMargin 左マージン
     */
    public void setLeftMargin(int leftMargin) {
        // Changes the shared mMargin in place, which is also the object getMargin handed out
        // earlier.
        mMargin.left = leftMargin;
    }

    /*
     * getLeftMargin 左マージン取得
     *
     * @return mMargin.left 左マージン
     */
    public int getLeftMargin() {
        return mMargin.left;
    }

    /*
     * setTopMargin 上のマージン設定
     *
     * @param topMargin 上のマージン
     */
    public void setTopMargin(int topMargin) {
        mMargin.top = topMargin;
    }

    /*
     * getTopMargin 上のマージン取得
     *
     * @return mMargin.top 上のマージン
     */
    public int getTopMargin() {
        return mMargin.top;
    }

    /*
     * setMode9 set mode9 flag
     */
    public void setMode9(boolean isMode9) {
        // There is no getter in this class; the flag is read straight from the static field.
        mMode9 = isMode9;
    }
}
