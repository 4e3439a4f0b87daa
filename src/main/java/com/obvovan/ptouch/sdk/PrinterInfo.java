package com.obvovan.ptouch.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PrinterInfo class
 */
public class PrinterInfo implements Parcelable {

    /**
     * Ptouch printer model. <br>
     */
    public enum Model {
        /**
         * Ptouch printer model. MW-140BT <br>
         */
        MW_140BT,

        /**
         * Ptouch printer model. MW-145BT <br>
         */
        MW_145BT,

        /**
         * Ptouch printer model. MW-260 <br>
         */
        MW_260,

        /**
         * Ptouch printer model. PJ-560 <br>
         */
        PJ_560,

        /**
         * Ptouch printer model. PJ-562 <br>
         */
        PJ_562,

        /**
         * Ptouch printer model. PJ-563 <br>
         */
        PJ_563,

        /**
         * Ptouch printer model. PJ-662 <br>
         */
        PJ_662,

        /**
         * Ptouch printer model. PJ-663 <br>
         */
        PJ_663
    }

    /**
     * Ptouch printer port <br>
     */
    public enum Port {
        /**
         * Ptouch printer connect interface. SERIAL. <br>
         */
        SERIAL,

        /**
         * Ptouch printer connect interface. IrDA. <br>
         */
        IRDA,

        /**
         * Ptouch printer connect interface. USB. <br>
         */
        USB,

        /**
         * Ptouch printer connect interface. Bluetooth <br>
         */
        BLUETOOTH,

        /**
         * Network
         */
        NET
    }

    /**
     * Ptouch printer media size <br>
     */
    public enum PaperSize {
        /**
         * PaperSize: CUSTOM.
         */
        CUSTOM,

        /**
         * PaperSize: A7.
         */
        A7,

        /**
         * PaperSize: A6.
         */
        A6,

        /**
         * PaperSize: A4.
         */
        A4,

        /**
         * PaperSize: LETTER.
         */
        LETTER,

        /**
         * PaperSize: LEGAL.
         */
        LEGAL
    }

    /**
     * Ptouch printer print mode. <br>
     */
    public enum PrintMode {
        /**
         * Print Original SIZE. <br>
         */
        ORIGINAL,

        /**
         * Fit to size. <br>
         */
        FIT_TO_PAGE
    }

    /**
     * Ptouch printer print orientation. <br>
     */
    public enum Orientation {
        /**
         * Print Orientation at PORTRAIT. <br>
         */
        PORTRAIT,

        /**
         * Print Orientation at LANDSCAPE. <br>
         */
        LANDSCAPE
    }

    /**
     * Ptouch printer print halftone. <br>
     */
    public enum Halftone {
        /**
         * Print Halftone type. <br>
         */
        THRESHOLD,

        /**
         * Print Halftone type. <br>
         */
        PATTERNDITHER,

        /**
         * Print Halftone type. <br>
         */
        ERRORDIFFUSION
    }

    /**
     * Ptouch printer print align. <br>
     */
    public enum Align {
        /**
         * Print align type. <br>
         */
        LEFT,

        /**
         * Print align type. <br>
         */
        CENTER,

        /**
         * Print align type. <br>
         */
        RIGHT
    }

    /**
     * Ptouch printer print vertical align. <br>
     */
    public enum VAlign {
        /**
         * Print align type. <br>
         */
        TOP,

        /**
         * Print align type. <br>
         */
        MIDDLE,

        /**
         * Print align type. <br>
         */
        BOTTOM
    }

    /**
     * Ptouch printer print margin. <br>
     */
    public static class Margin implements Parcelable {
        public int left;
        public int top;

        /**
         * Default constructor. <br>
         */
        public Margin() {
            left = 0;
            top = 0;
        }

        /**
         * Initialize constructor. <br>
         *
         * @param l - left margin
         * @param t - top margin
         */
        public Margin(int l, int t) {
            // Copies the values given without any range checks.
            left = l;
            top = t;
        }

        /**
         * Copy constructor. <br>
         */
        public Margin(Margin m) {
            this.left = m.left;
            this.top = m.top;
        }

        /**
         * An overload taking Margin, not an override of Object.equals, so collections do not use
         * it, and hashCode is unchanged. A null argument throws.
         */
        public boolean equals(Margin m) {
            return (this.left == m.left && this.top == m.top);
        }

        /**
         * Implement the Parcelable interface
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Implement the Parcelable interface
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {

            // Left is written before top; the Parcel constructor reads them back in the same
            // order.
            out.writeInt(left);
            out.writeInt(top);
        }

        /**
         * Create new parcelable instance
         */
        public static final Creator<Margin> CREATOR =
                new Creator<Margin>() {
                    public Margin createFromParcel(Parcel in) {
                        return new Margin(in);
                    }

                    public Margin[] newArray(int size) {
                        return new Margin[size];
                    }
                };

        /**
         * Object instantiation (for Parcelable)
         *
         * @param in An object abstracting the storing of object data
         */
        private Margin(Parcel in) {
            left = in.readInt();
            top = in.readInt();
        }
    }

    /**
     * PJ printer feed mode. <br>
     *
     */
    public enum PjFeedMode {
        /**
         * FREE. <br>
         *
         */
        PJ_FEED_MODE_FREE,

        /**
         * ENDOFPAGE. <br>
         *
         */
        PJ_FEED_MODE_ENDOFPAGE,

        /**
         * ENDOFPAGERETRACT. <br>
         *
         */
        PJ_FEED_MODE_ENDOFPAGERETRACT
    }

    /**
     * Ptouch printer model <br>
     */
    public Model printerModel = null;

    /**
     * Ptouch printer connect port <br>
     */
    public Port port = null;

    /**
     * Printer address <br>
     */
    public String address = null;

    /**
     * media size <br>
     */
    public PaperSize paperSize = null;

    /**
     * Print orientation setting <br>
     */
    public Orientation orientation = null;

    /**
     * Number of copies to be printed.
     */
    public int numberOfCopies = 0;

    /**
     * Halftone setting <br>
     */
    public Halftone halftone = null;

    /**
     * Print mode setting <br>
     */
    public PrintMode printMode = null;

    /**
     * Print align horizontal setting <br>
     */
    public Align align = null;

    /**
     * Print align vertical setting <br>
     */
    public VAlign valign = null;

    /**
     * Left and top margin setting <br>
     */
    public Margin margin = null;

    /**
     * Whether PjCarbon is on <br>
     */
    public boolean pjCarbon = false;

    /**
     * PjDensity number. <br>
     */
    public int pjDensity = 0;

    /**
     * PjFeed Mode. <br>
     *
     */
    public PjFeedMode pjFeedMode = null;


    /**
     * Default Constructor. <br>
     */
    public PrinterInfo() {

        // Every other field starts as null, or false or 0; a null field travels as null.
        margin = new Margin(0, 0);
    }

    /**
     * Implement the Parcelable interface
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Implement the Parcelable interface
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly. Enums
        // travel by name, so renaming a constant breaks reading older parcels.
        out.writeString(name(printerModel));
        out.writeString(name(port));
        out.writeString(address);
        out.writeString(name(paperSize));
        out.writeString(name(orientation));
        out.writeInt(numberOfCopies);
        out.writeString(name(halftone));
        out.writeString(name(printMode));
        out.writeString(name(align));
        out.writeString(name(valign));
        out.writeParcelable(margin, flags);
        // The boolean is sent as the text "true" or "false" and read back with parseBoolean.
        out.writeString(Boolean.toString(pjCarbon));
        out.writeInt(pjDensity);
        out.writeString(name(pjFeedMode));
    }

    /** The name a field travels under, null for null. */
    private static String name(Object field) {
        return field == null ? null : field.toString();
    }

    /** The enum constant of the given name, null for null. */
    private static <E extends Enum<E>> E value(Class<E> type, String name) {
        return name == null ? null : Enum.valueOf(type, name);
    }

    /**
     * Create new parcelable instance
     */
    public static final Creator<PrinterInfo> CREATOR =
        new Creator<PrinterInfo>() {
            public PrinterInfo createFromParcel(Parcel in) {
                return new PrinterInfo(in);
            }

            public PrinterInfo[] newArray(int size) {
                return new PrinterInfo[size];
            }
        };

    /**
     * Object instantiation (for Parcelable)
     * @param in An object abstracting the storing of object data
     */
    public PrinterInfo(Parcel in) {
        // value throws IllegalArgumentException if a name does not match a constant in this
        // build.
        printerModel = value(Model.class, in.readString());
        port = value(Port.class, in.readString());
        address = in.readString();
        paperSize = value(PaperSize.class, in.readString());
        orientation = value(Orientation.class, in.readString());
        numberOfCopies = in.readInt();
        halftone = value(Halftone.class, in.readString());
        printMode = value(PrintMode.class, in.readString());
        align = value(Align.class, in.readString());
        valign = value(VAlign.class, in.readString());
        margin = in.readParcelable(Margin.class.getClassLoader());
        pjCarbon = Boolean.parseBoolean(in.readString());
        pjDensity = in.readInt();
        pjFeedMode = value(PjFeedMode.class, in.readString());
    }

    /**
     * Error Code definition <br>
     */
    public enum ErrorCode {
        /**
         * No Error <br>
         */
        ERROR_NONE,

        /**
         * printer model is not same with printerInfo setting <br>
         */
        ERROR_NOT_SAME_MODEL,

        /**
         * No target Brother printer found <br>
         */
        ERROR_BROTHER_PRINTER_NOT_FOUND,

        /**
         * Paper empty. <br>
         */
        ERROR_PAPER_EMPTY,

        /**
         * battery shortage <br>
         */
        ERROR_BATTERY_EMPTY,

        /**
         * communication error <br>
         */
        ERROR_COMMUNICATION_ERROR,

        /**
         * overheating <br>
         */
        ERROR_OVERHEAT,

        /**
         * paperjam <br>
         */
        ERROR_PAPER_JAM,

        /**
         * high-voltage adapter <br>
         */
        ERROR_HIGH_VOLTAGE_ADAPTER,

        /**
         * change cassette <br>
         */
        ERROR_CHANGE_CASSETTE,

        /**
         * feed or cassette shortage <br>
         */
        ERROR_FEED_OR_CASSETTE_EMPTY,

        /**
         * system error <br>
         */
        ERROR_SYSTEM_ERROR,

        /**
         * no cassette <br>
         */
        ERROR_NO_CASSETTE,

        /**
         * wrong cassette direct <br>
         */
        ERROR_WRONG_CASSETTE_DIRECT,

        /**
         * create socket failed  <br>
         */
        ERROR_CREATE_SOCKET_FAILED,

        /**
         * connect socket failed  <br>
         */
        ERROR_CONNECT_SOCKET_FAILED,

        /**
         * getOutputStream failed  <br>
         */
        ERROR_GET_OUTPUT_STREAM_FAILED,

        /**
         * getInputStream failed  <br>
         */
        ERROR_GET_INPUT_STREAM_FAILED,

        /**
         * closeSocket failed  <br>
         */
        ERROR_CLOSE_SOCKET_FAILED,

        /**
         * out of memory  <br>
         */
        ERROR_OUT_OF_MEMORY,

        /**
         * Set over margin  <br>
         */
        ERROR_SET_OVER_MARGIN,

        /**
         * no SD card  <br>
         */
        ERROR_NO_SD_CARD,

        /**
         * is printing  <br>
         */
        ERROR_ISPRINTING,

        /**
         * FILE NOT SUPPORTED <br>
         */
        ERROR_FILE_NOT_SUPPORTED,

        /**
         * EVALUATION TIME UP <br>
         */
        ERROR_EVALUATION_TIMEUP
    }

    /**
     * Message Code value definition <br>
     */
    public enum Msg {
        /**
         * start communication  <br>
         */
        MESSAGE_START_COMMUNICATION,

        /**
         * start connect.  <br>
         */
        MESSAGE_START_CONNECT,

        /**
         * end connected.  <br>
         */
        MESSAGE_END_CONNECTED,

        /**
         * start getting output stream.  <br>
         */
        MESSAGE_START_GET_OUTPUT_STREAM,

        /**
         * end getting output stream.  <br>
         */
        MESSAGE_END_GET_OUTPUT_STREAM,

        /**
         * start getting input stream.  <br>
         */
        MESSAGE_START_GET_INPUT_STREAM,

        /**
         * end getting input stream.  <br>
         */
        MESSAGE_END_GET_INPUT_STREAM,

        /**
         * start sending status request.  <br>
         */
        MESSAGE_START_SEND_STATUS_REQUEST,

        /**
         * end sending status request.  <br>
         */
        MESSAGE_END_SEND_STATUS_REQUEST,

        /**
         * start reading printer status.  <br>
         */
        MESSAGE_START_READ_PRINTER_STATUS,

        /**
         * end reading printer status.  <br>
         */
        MESSAGE_END_READ_PRINTER_STATUS,

        /**
         * start create data.  <br>
         */
        MESSAGE_START_CREATE_DATA,

        /**
         * end create data.  <br>
         */
        MESSAGE_END_CREATE_DATA,

        /**
         * start send data.  <br>
         */
        MESSAGE_START_SEND_DATA,

        /**
         * end send data.  <br>
         */
        MESSAGE_END_SEND_DATA,

        /**
         * start socket close.  <br>
         */
        MESSAGE_START_SOCKET_CLOSE,

        /**
         * end socket close.  <br>
         */
        MESSAGE_END_SOCKET_CLOSE,

        /**
         * end communication.  <br>
         */
        MESSAGE_END_COMMUNICATION,


        /**
         * Print complete.  <br>
         */
        MESSAGE_PRINT_COMPLETE,

        /**
         * Print Error.  <br>
         */
        MESSAGE_PRINT_ERROR,

        /**
         * Paper empty.  <br>
         */
        MESSAGE_PAPER_EMPTY
    }
}
