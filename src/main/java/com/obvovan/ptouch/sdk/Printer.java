/*
 * An Android bound service that prints to a paired Bluetooth printer and reports its status. Each
 * print or status call on the stub claims a single job slot through startPrinting. It then records
 * the job kind in dataType and its source in bitmap, path or byteCommand, starts a
 * CommunicationThread, and polls mIsThreadEnd once a second. The thread connects to paired devices
 * in turn, optionally exchanges the 32-byte status, builds and sends the data, and leaves the
 * outcome in mError, statusData32 and mBattery. The caller copies those into a PrinterStatus and
 * resets them. Settings live in a Parameter object mirrored to the "PrinterPreferences" shared
 * preferences, and each step is broadcast to registered callbacks as a Msg name.
 */
package com.obvovan.ptouch.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.Foxit.AndJFPDFEMB.AndrJFPDFEMB;
import com.obvovan.ptouch.sdk.PrinterInfo.Align;
import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Halftone;
import com.obvovan.ptouch.sdk.PrinterInfo.Margin;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.Msg;
import com.obvovan.ptouch.sdk.PrinterInfo.Orientation;
import com.obvovan.ptouch.sdk.PrinterInfo.PaperSize;
import com.obvovan.ptouch.sdk.PrinterInfo.PjFeedMode;
import com.obvovan.ptouch.sdk.PrinterInfo.Port;
import com.obvovan.ptouch.sdk.PrinterInfo.PrintMode;
import com.obvovan.ptouch.sdk.PrinterInfo.VAlign;
import com.obvovan.ptouch.sdk.Status.ProcessStatus;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class Printer  extends Service{

    /**
     * RFCOMM service record UUID passed to createRfcommSocketToServiceRecord for every paired
     * device that is tried.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Directory under external storage that getByteFilePath creates if needed; TEMP_FILE_NAME is
     * appended to it to form byteFilePath.
     */
    private static final String TEMP_FILE_PATH = "/com.obvovan.ptouch.sdk";
    private static final String TEMP_FILE_NAME = "/image.rgb";

    public static final String ACTION = "Brother Print SDK Service";

    /**
     * Static, so it is shared by every instance; set by getByteFilePath before image and PDF jobs
     * and read by creatData as the output path for PDF data.
     */
    public static String byteFilePath;
    /**
     * Current print settings: defaults from initParam, overlaid by stored preferences, read by the
     * worker thread while a job runs.
     */
    private Parameter printerParam;
    private SharedPreferences PrinterPreferences;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice mPrinterDevice;
    /**
     * Listeners that get each Msg name from sendMessage; RemoteCallbackList drops a listener once
     * its client process dies.
     */
    private final RemoteCallbackList<IPrinterCallback> callbackList = new RemoteCallbackList<IPrinterCallback>();
    int mValue = 0;
    /**
     * Socket and streams for the device currently being tried; prepareConnection nulls the streams
     * and replaces the socket on each attempt.
     */
    private BluetoothSocket bluetoothSocket;
    private OutputStream _dout;
    private InputStream _din;
    /**
     * Status reply filled by readPrinterStatus; cloned into each PrinterStatus and zero-filled
     * once a finished job's result has been taken.
     */
    private byte[] statusData32 = new byte[32];
    private Bitmap bitmap;
    private String path;
    private Status mpStatus;
    private PrinterModel mpModel;
    /**
     * -1 means no level was read; reset to -1 after each result and before each device attempt in
     * run.
     */
    private int mBattery = -1;
    /**
     * Set true by run when it finishes; every blocking stub call polls it after resetting it to
     * false.
     */
    private boolean mIsThreadEnd;
    /**
     * True only for getPrinterStatus: run then closes after the status exchange, skipping
     * waitForPaper, data creation and sending.
     */
    private boolean mIsGetStatus;
    /**
     * Outcome of the job, written by the thread's steps and read once the thread has ended;
     * callers reset it to ERROR_NONE afterwards.
     */
    private PrinterInfo.ErrorCode mError;
    /**
     * Command bytes built by startPTTPrint, the replace calls and flushPTTPrint, or replaced whole
     * by writeBytes; wrapped into PrintData by the thread.
     */
    private ArrayList<Byte> byteCommand;
    /**
     * Character set name given to startPTTPrint; null makes getBytes use the platform default.
     */
    private String charEncode;
    /**
     * Volatile so the clearing write at the end of a job is seen by the next caller's synchronized
     * check in startPrinting.
     */
    private volatile boolean mIsPrinting = false;
    /**
     * Page number handed to the model's createPrnData for PDF jobs.
     */
    private int mPDFPageNum = 1;

    /**
     * One of the Parameter.DATATYPE_* values; selects the branches taken in creatData and
     * sendDataToPrinter for the next thread.
     */
    private int dataType;

    /**
     * Loads defaults, then overlays stored preferences so saved values win. If an adapter exists
     * but is off, starts the system request to enable it; FLAG_ACTIVITY_NEW_TASK is needed because
     * the activity is started from a Service context. On a device without an adapter,
     * bluetoothAdapter stays null.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        printerParam = new Parameter();
        printerParam.initParam();
        getPrinterPreferences();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if( bluetoothAdapter != null ){
            if(!bluetoothAdapter.isEnabled()){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(enableBtIntent);
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Ends the whole process with the service, taking any running CommunicationThread and the
        // static byteFilePath with it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Only an intent whose action is the IPrinter class name gets the stub; any other action gets
     * null and so no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return IPrinter.class.getName().equals(intent.getAction()) ? serviceIf : null;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * AIDL implementation returned by onBind. Binder calls run on binder threads, and the print
     * and status calls block there until the worker thread sets mIsThreadEnd.
     */
    private IPrinter.Stub serviceIf = new IPrinter.Stub() {
        // Chooses the job by extension: image files are decoded and rendered, files with no
        // extension are sent as raw printer data, and anything else is rejected. Blocks until the
        // worker thread ends.
        @Override
        /**
         * Print File Function
         * @param	filepath	= String type : Print data. Please set absolute path.
         * @return	value		= Value. For Error Code, see implementation class "Printer",
         * 						Interface "IPrinter" (AIDL).
         */
        public PrinterStatus printFile(String filepath) throws RemoteException {
            PrinterStatus result = new PrinterStatus();

            // Exclusion of other printing
            if(startPrinting() == false){
                // When busy, returns at once with the current shared status and battery but leaves
                // the running job's fields and mIsPrinting untouched.
                result.errorCode = PrinterInfo.ErrorCode.ERROR_ISPRINTING;
                result.statusBytes = statusData32.clone();
                result.batteryLevel = mBattery;
                return result;
            }

            // Set Flags
            mIsGetStatus = false;
            // Reset before the thread starts so the poll below cannot see the previous job's true
            // value.
            mIsThreadEnd = false;

            // PrintCheck: the extension of the file name, "" when it has none
            String extention = filepath.lastIndexOf(".") > filepath.lastIndexOf("/") ? filepath.substring(filepath.lastIndexOf(".") + 1) : "";
            // Case-insensitive: "/a/b.JPG" gives "JPG" and takes the image path. "/a.d/file" has
            // its last dot before its last slash, so the extension is "" and the file goes to
            // sendFile.
            if(extention.equalsIgnoreCase("jpg") || extention.equalsIgnoreCase("jpeg")
                    || extention.equalsIgnoreCase("bmp") || extention.equalsIgnoreCase("png")) {

                // CreateBitmap
                Bitmap bmp = decodeFile(filepath);

                // decodeFile yields null on a decode failure or on memory exhaustion; both are
                // reported as out-of-memory, with the same state reset as a finished job,
                // including freeing the slot.
                if(bmp == null){
                    result.errorCode = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                    result.statusBytes = statusData32.clone();
                    result.batteryLevel = mBattery;
                    mBattery = -1;
                    mError = ErrorCode.ERROR_NONE;

                    Arrays.fill(statusData32, (byte)0x00);
                    mIsPrinting = false;
                    return result;
                }

                // Print
                printImage(bmp);
            }
            else if(extention.equals("")){
                // Print
                sendFile(filepath);
            }
            else{
                // Any other extension, such as "pdf" or "txt", is refused here; PDFs go through
                // printPDF.
                result.errorCode = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
                result.statusBytes = statusData32.clone();
                result.batteryLevel = mBattery;
                mBattery = -1;
                mError = ErrorCode.ERROR_NONE;

                Arrays.fill(statusData32, (byte)0x00);
                mIsPrinting = false;
                return result;
            }

            // Polls once a second until run sets mIsThreadEnd; an interrupt is swallowed and the
            // wait goes on.
            while(mIsThreadEnd == false){
                try{
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){
                }
            }
            // Takes the thread's outcome, then resets the shared fields so the next job starts
            // from ERROR_NONE, battery -1 and zeroed status bytes.
            result.errorCode = mError;
            result.statusBytes = statusData32.clone();
            result.batteryLevel = mBattery;
            mBattery = -1;
            mError = ErrorCode.ERROR_NONE;

            Arrays.fill(statusData32, (byte)0x00);

            // Cleared only after the copy above, so a new job cannot claim the slot and overwrite
            // the fields while this result is still being read.
            mIsPrinting = false;
            return result;
        }

        // Runs the connection and status exchange without sending print data; the result carries
        // the error, status bytes and battery level found.
        @Override
        /**
         * To Request the printer status
         * @return	PrinterStatus : error code, status bytes and battery level
         */
        public PrinterStatus getPrinterStatus()throws RemoteException{
            PrinterStatus result = new PrinterStatus();

            // Exclusion of other printing
            if(startPrinting() == false){
                result.errorCode = ErrorCode.ERROR_ISPRINTING;
                result.statusBytes = statusData32.clone();
                result.batteryLevel = mBattery;
                return result;
            }

            // Set Flags
            mIsGetStatus = true;
            // With mIsGetStatus set above, run closes the connection right after the status check;
            // this reset keeps the poll from ending early.
            mIsThreadEnd = false;

            // Print
            startCommunication();

            // Polls once a second until run finishes; interrupts are ignored.
            while(mIsThreadEnd == false){
                try{
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){
                }
            }
            result.errorCode = mError;
            result.statusBytes = statusData32.clone();
            result.batteryLevel = mBattery;
            mBattery = -1;
            mError = ErrorCode.ERROR_NONE;

            Arrays.fill(statusData32, (byte)0x00);

            mIsPrinting = false;

            // Return Value
            return result;
        }

        // Builds the temporary output path under external storage, creating its directory when
        // absent; mkdir makes only the last level, and its result is not checked.
        private void getByteFilePath() {
            String path = Environment.getExternalStorageDirectory().toString()+TEMP_FILE_PATH;
            File newdir = new File(path);
            if(!newdir.exists()){
                newdir.mkdir();
            }
            byteFilePath = path+TEMP_FILE_NAME;
        }

        // Reloads settings, clears margins in fit-to-page mode, and hands the bitmap to a new
        // thread through a shared field. Returns true at once; the print outcome arrives later in
        // mError.
        private boolean printImage(Bitmap bitmap) throws RemoteException{
            // Acquisition setup
            getPrinterPreferences();

            // Set margin
            marginRevise();

            // Create byteFilePath
            getByteFilePath();

            // Set before startCommunication, so creatData sees it: everything written before
            // Thread.start is visible to the started thread.
            Printer.this.bitmap = bitmap;
            dataType = Parameter.DATATYPE_IMAGE;
            startCommunication();

            return true;
        }

        // Raw-file job: no creatData work; sendDataToPrinter reads the file at path and sends its
        // bytes once. Returns true before anything is sent.
        private boolean sendFile(String filePath) throws RemoteException{
            // Acquisition setup
            getPrinterPreferences();

            Printer.this.path = filePath;
            dataType = Parameter.DATATYPE_PRN;
            startCommunication();

            return true;
        }

        // Forces fit-to-page and portrait on the in-memory parameters only, after the reload, so
        // they hold for this job but are not saved to preferences. fit-to-page also makes
        // marginRevise replace the margins.
        private boolean printPdf(String filePath){
            // Acquisition setup
            getPrinterPreferences();

            // Set printMode
            printerParam.setPrintMode(PrinterInfo.PrintMode.FIT_TO_PAGE);
            printerParam.setOrientation(PrinterInfo.Orientation.PORTRAIT);

            // Set margin
            marginRevise();

            // Create byteFilePath
            getByteFilePath();

            Printer.this.path = filePath;
            // creatData turns the PDF at path into printer data through the model, writing to
            // byteFilePath for page mPDFPageNum.
            dataType = Parameter.DATATYPE_PDF;
            startCommunication();

            return true;
        }

        @Override
        /**
         * Set processing when internal event occurs
         * @param	callback	= IPrinterCallback (AIDL) : callback
         */
        public void registerCallback(IPrinterCallback callback)
                throws RemoteException {
            callbackList.register(callback);
        }

        @Override
        /**
         * Release processing when internal event occurs
         * @param	callback	= IPrinterCallback (AIDL) : callback
         */
        public void unregisterCallback(IPrinterCallback callback)
                throws RemoteException {
            callbackList.unregister(callback);
        }

        // Reloads stored settings first, so the returned values match what the next job will use.
        @Override
        /**
         * Get Printer Info
         * @return	PrinterInfo (AIDL) : PrinterInfo
         */
        public PrinterInfo getPrinterInfo() throws RemoteException {
            // Acquisition setup
            getPrinterPreferences();

            PrinterInfo printerInfo = new PrinterInfo();
            printerInfo.printerModel = printerParam.getModel();
            printerInfo.port = printerParam.getPort();
            printerInfo.address = printerParam.getAddress();
            printerInfo.paperSize = printerParam.getPaperSize();
            printerInfo.orientation = printerParam.getOrientation();
            printerInfo.numberOfCopies = printerParam.getNumberOfCopies();
            printerInfo.halftone = printerParam.getHalftone();
            printerInfo.printMode = printerParam.getPrintMode();
            printerInfo.align = printerParam.getAlign();
            printerInfo.valign = printerParam.getVAlign();
            printerInfo.margin = printerParam.getMargin();
            printerInfo.pjCarbon = printerParam.getPjCarbon();
            printerInfo.pjDensity = printerParam.getPjDensity();
            printerInfo.pjFeedMode = printerParam.getPjFeedMode();

            return printerInfo;
        }

        // Applies only the fields that are set: null enums, copies of zero or less and densities
        // outside 0 to 10 keep their current values. pjCarbon is a boolean, so it is always
        // applied. The merged settings are then saved.
        @Override
        /**
         * Set printer-related information
         * @param	printerInfo		= PrinterInfo (AIDL) : printerInfo
         * @return true:	setup complete
         */
        public boolean setPrinterInfo(PrinterInfo printerInfo)
                throws RemoteException {
            // Set printerModel
            if(printerInfo.printerModel != null){
                printerParam.setModel(printerInfo.printerModel);
            }

            // Set port
            if(printerInfo.port != null){
                printerParam.setPort(printerInfo.port);
            }

            // Set paperSize
            if(printerInfo.paperSize != null){
                printerParam.setPaperSize(printerInfo.paperSize);
            }

            // Set orientation
            if(printerInfo.orientation != null){
                printerParam.setOrientation(printerInfo.orientation);
            }

            // Set numberOfCopies
            if(printerInfo.numberOfCopies > 0){
                // Zero or negative counts keep the previous count.
                printerParam.setNumberOfCopies(printerInfo.numberOfCopies);
            }

            // Set halftone
            if(printerInfo.halftone != null){
                printerParam.setHalftone(printerInfo.halftone);
            }

            // Set printMode
            if(printerInfo.printMode != null){
                printerParam.setPrintMode(printerInfo.printMode);
            }

            // Set align
            if(printerInfo.align != null){
                printerParam.setAlign(printerInfo.align);
            }

            // Set valign
            if(printerInfo.valign != null){
                printerParam.setVAlign(printerInfo.valign);
            }

            // Set margin
            if(printerInfo.margin != null){
                printerParam.setMargin(printerInfo.margin);
            }

            // Set pjCarbon
            printerParam.setPjCarbon(printerInfo.pjCarbon);

            // Set pjDensity
            if(printerInfo.pjDensity >= 0 && printerInfo.pjDensity <= 10){
                // A density such as -1 or 11 leaves the current value in place.
                printerParam.setPjDensity(printerInfo.pjDensity);
            }

            // Set pjFeedMode
            if(printerInfo.pjFeedMode != null){
                printerParam.setPjFeedMode(printerInfo.pjFeedMode);
            }

            // Save setup
            setPrinterPreferences();

            // Always true; the settings are committed synchronously by setPrinterPreferences.
            return true;
        }

        // Starts a new template command buffer, discarding any commands not yet flushed, and
        // stores the encoding for later text. A key outside 1 to 99 returns false but keeps the
        // mode bytes already added.
        @Override
        /**
         * Start batch setting print mode of P_touch template
         * @param	pTouchTemplateKey	= key number being set
         * @return
         *		true:	Batch setup start
         *		false:	Cannot start batch setup
         */
        public boolean startPTTPrint(int pTouchTemplateKey, String encode)
                throws RemoteException {
            byte[] key;
            boolean ret = false;

            // Create StartCommand
            byteCommand = new ArrayList<Byte>();
            byteCommand.clear();
            charEncode = encode;
            // Added before the key check, so these bytes stay in the buffer even when false is
            // returned.
            addByteCommand(new byte[]{0x1B, 0x69, 0x61, 0x03});

            // Each digit is 48 plus its value: key 7 gives bytes 48 and 55, key 42 gives 52 and
            // 50.
            if(pTouchTemplateKey >= 1 && pTouchTemplateKey <= 99){
                // "^TS0" followed by the two key digits
                key =  new byte[]{
                        94,
                        84,
                        83,
                        48,
                        (byte)(48 + pTouchTemplateKey/10),
                        (byte)(48 + pTouchTemplateKey%10) };
                addByteCommand(key);
                ret = true;
            }
            return ret;
        }

        @Override
        /**
         * Add replacement text for the template, followed by a tab
         * @return
         *		true:	Text added
         *		false:	Text could not be encoded
         */
        public boolean replaceText(String data)
                throws RemoteException {
            // Encodes the text with charEncode and appends a tab byte as separator. If encoding
            // fails nothing is appended. byteCommand must already exist, created by startPTTPrint
            // or writeBytes.
            boolean ret = false;

            // String is encoded
            byte[] buf = getBytes(data);

            if(buf != null){
                addByteCommand(buf);
                ret = true;
                byte[] tab = { 9 };
                addByteCommand(tab);
            }
            return ret;
        }

        @Override
        /**
         * Add replacement text for the template object with the given index
         * @return
         *		true:	Text added
         *		false:	Invalid index or text could not be encoded
         */
        public boolean replaceTextIndex(String data, int num)
                throws RemoteException {
            byte[] index;
            boolean ret = false;

            // Index 12 appends digit bytes 49 and 50; index 51 returns false without adding
            // anything. The index bytes stay in the buffer even if replaceText then fails to
            // encode.
            if(1 <= num && num <= 50){
                // "^OS" followed by the two index digits
                index = new byte[] { 94, 79, 83,
                        (byte)(48 + num / 10), (byte)(48 + num % 10) };
                addByteCommand(index);
                ret = replaceText(data);
            }
            return ret;
        }

        @Override
        /**
         * Add replacement text for the template object with the given name
         * @return
         *		true:	Text added
         *		false:	Name too long or text could not be encoded
         */
        public boolean replaceTextName(String data, String name)
                throws RemoteException {
            // The name goes between this three-byte prefix and objNameEnd, a single zero byte from
            // Java's zero-filled array.
            byte[] objNameCmd = new byte[]{0x5E, 0x4F, 0x4E};
            byte[] objNameEnd = new byte[1];
            boolean ret = false;
            byte[] bufObjName;

            // Counts characters, not bytes, so a 20-character name may encode to more than 20
            // bytes.
            if(name.length() <= 20){
                // String is encoded
                bufObjName = getBytes(name);
                if(bufObjName != null){
                    addByteCommand(objNameCmd);
                    addByteCommand(bufObjName);
                    addByteCommand(objNameEnd);

                    ret = replaceText(data);
                }
            }

            return ret;
        }

        // Returns the platform-default encoding when charEncode is null; otherwise writes through
        // an OutputStreamWriter in the named charset. An unknown charset name gives null, and so
        // does an IOException while the streams are closed in finally.
        private byte[] getBytes(String text) {
            ByteArrayOutputStream bo = null;
            OutputStreamWriter ow = null;
            PrintWriter pw = null;

            try{
                if(charEncode == null){
                    return text.getBytes();
                }

                try{
                    bo = new ByteArrayOutputStream();
                    ow = new OutputStreamWriter(bo, charEncode);
                    pw = new PrintWriter(ow);
                    pw.write(text);
                    // Flush pushes the writer's buffered characters into bo; without it
                    // toByteArray could return fewer bytes than the text.
                    pw.flush();
                    return bo.toByteArray();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            } finally {
                if(pw != null){
                    pw.close();
                }
                if(ow != null){

                    try {
                        ow.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                if(bo != null){

                    try {
                        bo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }

        // Appends the closing commands to the template buffer, then sends it once, ignoring the
        // copy count. When busy, returns only the error code; the buffer is left unchanged because
        // the commands are added after the slot is taken.
        @Override
        /**
         * Flush template buffer of P_touch
         * @return	PrinterStatus : error code, status bytes and battery level
         */
        public PrinterStatus flushPTTPrint() throws RemoteException {
            PrinterStatus result = new PrinterStatus();

            // Exclusion of other printing
            if(startPrinting() == false){
                result.errorCode = ErrorCode.ERROR_ISPRINTING;
                return result;
            }
            printBeginingCmd();
            escpModeCmd();
            mIsGetStatus = false;
            mIsThreadEnd = false;

            // Acquisition setup
            getPrinterPreferences();

            // Template jobs skip creatData and the status loop; sendDataToPrinter wraps
            // byteCommand and breaks after one send.
            dataType = Parameter.DATATYPE_TEMPLATE;
            startCommunication();

            while(mIsThreadEnd == false){
                try{
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){
                }
            }
            result.errorCode = mError;
            result.statusBytes = statusData32.clone();
            result.batteryLevel = mBattery;
            mBattery = -1;
            mError = ErrorCode.ERROR_NONE;

            Arrays.fill(statusData32, (byte)0x00);

            mIsPrinting = false;
            return result;
        }

        private void printBeginingCmd(){
            byte[] byteArray;
            byteArray = new byte[]{0x5E, 0x46, 0x46};
            addByteCommand(byteArray);
        }

        private void escpModeCmd(){
            byte[] byteArray;
            byteArray = new byte[]{0x1B, 0x69, 0x61, 0x00, 0x1B, 0x40};		//ESC/P Mode
            addByteCommand(byteArray);
        }

        // Boxes each byte into the list in order; the list must have been created first.
        private void addByteCommand(byte[] byteArray) {
            for (byte b : byteArray) {
                byteCommand.add(b);
            }
        }

        // Replaces any pending template buffer with the given bytes and sends them once. For this
        // type the send loop stops before the copy count and the status loop are reached.
        @Override
        /**
         * Send raw bytes to the printer
         * @return	PrinterStatus : error code, status bytes and battery level
         */
        public PrinterStatus writeBytes(byte[] data) throws RemoteException {
            PrinterStatus result = new PrinterStatus();

            // Exclusion of other printing
            if(startPrinting() == false){
                result.errorCode = ErrorCode.ERROR_ISPRINTING;
                return result;
            }
            // To create byte command
            byteCommand = new ArrayList<Byte>();
            byteCommand.clear();
            addByteCommand(data);
            mIsGetStatus = false;
            mIsThreadEnd = false;

            // Acquisition setup
            getPrinterPreferences();

            dataType = Parameter.DATATYPE_BINARY;
            startCommunication();

            while(mIsThreadEnd == false){
                try{
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){
                }
            }
            result.errorCode = mError;
            result.statusBytes = statusData32.clone();
            result.batteryLevel = mBattery;
            mBattery = -1;
            mError = ErrorCode.ERROR_NONE;

            Arrays.fill(statusData32, (byte)0x00);
            mIsPrinting = false;
            return result;
        }

        @Override
        /**
         * Transfer function; returns an empty status
         */
        public PrinterStatus transfer(String filepath, int key, String name)
                throws RemoteException {
            return new PrinterStatus();
        }

        @Override
        /**
         * Get PDF Pages
         * @param	filepath	= String type : Print data. Please set absolute path.
         * @return	value		= Page
         */
        public int getPDFPages(String filepath)
                throws RemoteException {

            int page;

            // A zero from CanPrint is reported as zero pages without asking the library for a
            // count.
            int ret = AndrJFPDFEMB.CanPrint(filepath);
            if (0 == ret) {
                // Can't Print
                page = 0;
            } else {
                // Get Page Count
                page = AndrJFPDFEMB.GetPageCount(filepath);
            }

            // Return Value
            return page;
        }

        // Refuses once timeLimitCheck fails or the name does not end in pdf. Otherwise prints the
        // requested page through printPdf and blocks until the thread ends.
        @Override
        /**
         * Print PDF Function
         * @param	filepath	= String type : Print data. Please set absolute path.
         * @param	pagenum		= Print page
         * @return	value		= Value. For Error Code, see implementation class "Printer",
         * 						Interface "IPrinter" (AIDL).
         */
        public PrinterStatus printPDF(String filepath, int pagenum)
                throws RemoteException {
            // Stored in the shared field that creatData passes to the model for the page to
            // render.
            mPDFPageNum = pagenum;
            PrinterStatus result = new PrinterStatus();

            // Exclusion of other printing
            if(startPrinting() == false){
                result.errorCode = PrinterInfo.ErrorCode.ERROR_ISPRINTING;
                result.statusBytes = statusData32.clone();
                result.batteryLevel = mBattery;
                return result;
            }

            // TimeLimitCheck
            if(timeLimitCheck() == false){
                // Refused once timeLimitCheck finds more than 62 days since its stored date; the
                // shared state is reset and the slot freed as in other early returns.
                result.errorCode = ErrorCode.ERROR_EVALUATION_TIMEUP;
                result.statusBytes = statusData32.clone();
                result.batteryLevel = mBattery;
                mBattery = -1;
                mError = ErrorCode.ERROR_NONE;

                Arrays.fill(statusData32, (byte)0x00);
                mIsPrinting = false;
                return result;
            }

            // Set Flags
            mIsGetStatus = false;
            mIsThreadEnd = false;

            // PrintCheck
            String extention = filepath.substring(filepath.lastIndexOf(".", filepath.length()) + 1, filepath.length());
            if(extention.equalsIgnoreCase("pdf")) {
                printPdf(filepath);
            }
            else{
                result.errorCode = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
                result.statusBytes = statusData32.clone();
                result.batteryLevel = mBattery;
                mBattery = -1;
                mError = ErrorCode.ERROR_NONE;

                Arrays.fill(statusData32, (byte)0x00);
                mIsPrinting = false;
                return result;
            }

            // Polls once a second for the thread to finish, ignoring interrupts.
            while(mIsThreadEnd == false){
                try{
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){
                }
            }
            result.errorCode = mError;
            result.statusBytes = statusData32.clone();
            result.batteryLevel = mBattery;
            mBattery = -1;
            mError = ErrorCode.ERROR_NONE;

            Arrays.fill(statusData32, (byte)0x00);

            mIsPrinting = false;
            return result;
        }
    };

    /**
     * Returns the live buffer, not a copy; its contents are zeroed after each finished job.
     */
    public byte[] getLastError(){
        return statusData32;
    }

    /**
     * Takes the printer for one job; false while another job has it
     */
    private synchronized boolean startPrinting(){
        // Synchronized on the service so the check and the set happen as one step when two binder
        // threads call at once; only the caller that sees false proceeds.
        if(mIsPrinting == true){
            return false;
        }
        mIsPrinting = true;
        return true;
    }

    /**
     * Starts a fresh thread per call. Callers must set dataType, the data source and mIsThreadEnd
     * before calling.
     */
    public void startCommunication(){
        new CommunicationThread().start();
    }

    /**
     * Carries out one job from connection to close, trying each paired device in turn; all of its
     * results go into the service's shared fields.
     */
    public class CommunicationThread extends Thread {
        PrintData printData;

        /**
         * Clears the old streams and creates a socket for mPrinterDevice. Discovery is cancelled
         * whether or not creation worked, because an ongoing discovery slows Bluetooth
         * connections.
         */
        public boolean prepareConnection(){
            boolean bRet = true;
            sendMessage(Msg.MESSAGE_START_COMMUNICATION);
            _din = null;
            _dout = null;
            try {
                bluetoothSocket = mPrinterDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                mError = ErrorCode.ERROR_CREATE_SOCKET_FAILED;
                Log.e("Brother Print SDK", "IOException is catched in createRfcommSocketToServiceRecord method.");
                bRet = false;
            }
            bluetoothAdapter.cancelDiscovery();
            return bRet;
        }

        /**
         * Blocking connect; on failure the error is recorded and run closes the socket and moves
         * on to the next paired device.
         */
        public boolean startConnection(){
            boolean bRet = true;
            sendMessage(Msg.MESSAGE_START_CONNECT);
            try {
                bluetoothSocket.connect();
            } catch (IOException ioe) {
                mError = ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
                Log.e("Brother Print SDK", "IOException is catched in connect method.");
                Log.e("Brother Print SDK", ioe.getMessage());
                return false;
            }
            sendMessage(Msg.MESSAGE_END_CONNECTED);
            return bRet;
        }

        public boolean setStream(){
            boolean bRet = true;
            // Pauses 500 ms before taking the streams. This wait(int) is the helper below, not
            // Object.wait, and it closes the socket if interrupted.
            wait(500);
            sendMessage(Msg.MESSAGE_START_GET_OUTPUT_STREAM);
            try {
                _dout = bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                mError = ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
                Log.e("Brother Print SDK", "IOException is catched in getOutputStream method method.");
                return false;
            }
            sendMessage(Msg.MESSAGE_END_GET_OUTPUT_STREAM);
            sendMessage(Msg.MESSAGE_START_GET_INPUT_STREAM);
            try {
                _din = bluetoothSocket.getInputStream();
            } catch (IOException e) {
                mError = ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
                Log.e("Brother Print SDK", "IOException is catched in getInputStream method method.");
                return false;
            }
            sendMessage(Msg.MESSAGE_END_GET_INPUT_STREAM);

            return bRet;
        }

        /**
         * Builds printer data only for image and PDF jobs; other types return true untouched. The
         * model returns 0 on success. Known codes map to specific errors, and any other nonzero
         * code is treated as out-of-memory.
         */
        public boolean creatData(){
            boolean bRet = true;
            if(dataType == Parameter.DATATYPE_IMAGE || dataType == Parameter.DATATYPE_PDF){
                int dithering_mode = getDitheringModeInt();
                int iRet = 0;

                sendMessage(Msg.MESSAGE_START_CREATE_DATA);
                if( dataType == Parameter.DATATYPE_IMAGE ){
                    iRet = mpModel.createPrnData(bitmap, dithering_mode);
                }
                else if( dataType == Parameter.DATATYPE_PDF ){
                    iRet = mpModel.createPrnData(path, byteFilePath, dithering_mode, mPDFPageNum);
                }
                // For example CREATE_RGB_FILE becomes ERROR_NO_SD_CARD, and an unlisted code such
                // as 99 becomes ERROR_OUT_OF_MEMORY.
                switch(iRet){
                    case Parameter.WRONG_PDF:
                        mError = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
                        bRet = false;
                        break;
                    case Parameter.CREATE_ONE_BIT_BITMAP:
                        mError = ErrorCode.ERROR_OUT_OF_MEMORY;
                        bRet = false;
                        break;
                    case Parameter.CREATE_RGB_FILE:
                        mError = ErrorCode.ERROR_NO_SD_CARD;
                        bRet = false;
                        break;
                    case Parameter.SET_OVER_MARGIN:
                        mError = ErrorCode.ERROR_SET_OVER_MARGIN;
                        bRet = false;
                        break;
                    case Parameter.OUT_OF_MEMORY:
                        mError = ErrorCode.ERROR_OUT_OF_MEMORY;
                        bRet = false;
                        break;
                    default:
                        if(iRet != 0){
                            mError = ErrorCode.ERROR_OUT_OF_MEMORY;
                            bRet = false;
                        }
                        break;
                }
                // Sent on failure as well, so listeners always see a matching end message.
                sendMessage(Msg.MESSAGE_END_CREATE_DATA);
            }
            return bRet;
        }

        /**
         * Maps the halftone setting to the integer the model's createPrnData takes: pattern dither
         * 1, error diffusion 2, any other value 0.
         */
        private int getDitheringModeInt(){
            int ditheringMode;
            switch (printerParam.getHalftone()){
                case PATTERNDITHER:
                    ditheringMode = 1;
                    break;
                case ERRORDIFFUSION:
                    ditheringMode = 2;
                    break;
                default:
                    ditheringMode = 0;
                    break;
            }
            return ditheringMode;
        }

        /**
         * Sends the job once per pass, decrementing the copy count. Raw-file and template jobs
         * stop after one pass, and binary jobs before the count is touched. Image and PDF jobs on
         * status-capable models wait on status replies between copies. For example, 2 copies on a
         * PJ_560 image job send twice with no status reads: copy goes 1, then 0, and the loop
         * ends.
         */
        public void sendDataToPrinter(){
            int copy = printerParam.getNumberOfCopies();
            boolean bSent = true;
            while(true){
                // Resends the same prepared model buffer each pass, limited to getWriteSize bytes.
                if(dataType==Parameter.DATATYPE_IMAGE){
                    sendMessage(Msg.MESSAGE_START_SEND_DATA);
                    bSent = mpModel.getPrintData().flushBuffer(_dout,mpModel.getWriteSize());
                    sendMessage(Msg.MESSAGE_END_SEND_DATA);
                }
                else if(dataType==Parameter.DATATYPE_PRN){
                    sendMessage(Msg.MESSAGE_START_CREATE_DATA);
                    PrintData printData = new PrintData();
                    printData.createPrnData(path);
                    sendMessage(Msg.MESSAGE_END_CREATE_DATA);
                    // A null buffer means the file could not be turned into data; the loop ends
                    // without sending anything.
                    if(printData.buffer == null){
                        mError = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
                        break;
                    }
                    sendMessage(Msg.MESSAGE_START_SEND_DATA);
                    bSent = printData.flushBuffer(_dout, printData.buffer.length);
                    sendMessage(Msg.MESSAGE_END_SEND_DATA);
                }
                else if(dataType==Parameter.DATATYPE_TEMPLATE || dataType==Parameter.DATATYPE_BINARY){
                    sendMessage(Msg.MESSAGE_START_CREATE_DATA);
                    // Wraps the accumulated command list; the same bytes go out for template and
                    // binary jobs.
                    PrintData printData = new PrintData(byteCommand);
                    sendMessage(Msg.MESSAGE_END_CREATE_DATA);
                    sendMessage(Msg.MESSAGE_START_SEND_DATA);
                    bSent = printData.flushBuffer(_dout, printData.buffer.length);
                    sendMessage(Msg.MESSAGE_END_SEND_DATA);
                }
                else if(dataType==Parameter.DATATYPE_PDF){
                    sendMessage(Msg.MESSAGE_START_SEND_DATA);
                    bSent = mpModel.getPrintData().flushBuffer(_dout,mpModel.getWriteSize());
                    sendMessage(Msg.MESSAGE_END_SEND_DATA);
                }

                printData = null;
                // A failed send ends the loop with a communication error, whatever copies remain.
                if( bSent == false ){
                    mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                    break;
                }
                if( dataType == Parameter.DATATYPE_BINARY ){
                    break;
                }
                copy--;
                if( dataType == Parameter.DATATYPE_TEMPLATE || dataType == Parameter.DATATYPE_PRN ){
                    break;
                }

                // Reads status until an error (copy is zeroed so the outer loop ends as well), an
                // OK reply, or an edit reply once no copies remain. An edit reply with copies left
                // sends a new request and reads again; any other state just reads again.
                if( statusRequestCheck() == true ){
                    while(true){
                        readPrinterStatus();
                        mpStatus.setStatusData(statusData32);
                        waitForPaper();
                        ProcessStatus process = mpStatus.checkStatus();
                        if(process == ProcessStatus.PROCESS_ERROR_OCCURED){
                            copy = 0;
                            mError = mpStatus.getError();
                            break;
                        }
                        else if(process == ProcessStatus.PROCESS_REPLY_EDIT){
                            if(copy<=0){
                                break;
                            }
                            else{
                                statusRequest();
                            }
                        }
                        else if(process == ProcessStatus.PROCESS_REPLY_OK){
                            break;
                        }
                    }
                }
                if(copy<=0){
                    break;
                }
            }
            // mError may also have been set by waitForPaper or the status loop, so the final
            // message reflects every step.
            if(mError == ErrorCode.ERROR_NONE){
                sendMessage(Msg.MESSAGE_PRINT_COMPLETE);
            }
            else{
                sendMessage(Msg.MESSAGE_PRINT_ERROR);
            }
            System.gc();
        }

        /**
         * Skips a socket that was never created. A close failure records an error and returns
         * false without sending the end messages.
         */
        public boolean closeConnection(){
            boolean bRet = true;
            sendMessage(Msg.MESSAGE_START_SOCKET_CLOSE);
            try {
                if(bluetoothSocket != null){
                    bluetoothSocket.close();
                }
            } catch (IOException e) {
                mError = ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
                Log.e("Brother Print SDK", "IOException is catched in close method.");
                return false;
            }
            sendMessage(Msg.MESSAGE_END_SOCKET_CLOSE);
            sendMessage(Msg.MESSAGE_END_COMMUNICATION);
            return bRet;
        }

        /**
         * Picks the matching status parser and data builder by model family. Models outside these
         * cases leave mpStatus and mpModel as they were.
         */
        public void getPrinterStatus(PrinterInfo.Model modelName){
            switch(modelName){
                case MW_140BT:
                case MW_145BT:
                case MW_260:
                    mpStatus = new MwStatus();
                    mpModel = new PrinterMPrint();
                    break;
                case PJ_560:
                case PJ_562:
                case PJ_563:
                case PJ_662:
                case PJ_663:
                    mpStatus = new PjStatus();
                    mpModel = new PrinterPocketJet();
                    break;
            }
            mpStatus.setModel(modelName);
        }

        /**
         * Tries each paired device in turn. Connection failures and ERROR_NOT_SAME_MODEL move on
         * to the next device; any other status error stops the search. The first device that
         * passes gets the data, then the loop ends. With no paired devices nothing is attempted,
         * and the caller sees the values from its last reset.
         */
        public void run(){
            mIsThreadEnd = false;
            getPrinterStatus(printerParam.getModel());
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if( pairedDevices.size() > 0 ){
                for(BluetoothDevice device: pairedDevices){
                    // Every attempt starts with a clean error, battery and status buffer, so a
                    // failure on an earlier device does not carry over.
                    mPrinterDevice = device;
                    mBattery = -1;
                    mError = ErrorCode.ERROR_NONE;
                    Arrays.fill(statusData32, (byte)0x00);
                    if(prepareConnection()==false){
                        closeConnection();
                        continue;
                    }
                    if(startConnection()==false){
                        closeConnection();
                        continue;
                    }
                    if(setStream()==false){
                        closeConnection();
                        continue;
                    }

                    // PJ_560, PJ_562 and PJ_563 skip this exchange, so no battery level is read
                    // for them.
                    if( statusRequestCheck() == true ){
                        statusRequest();
                        readPrinterStatus();
                        mpStatus.setStatusData(statusData32);
                        // Status-only calls report the state as found, without waiting for paper.
                        if(mIsGetStatus == false){
                            waitForPaper();
                        }
                        // ERROR_NOT_SAME_MODEL means this paired device is not the configured
                        // model, so the next one is tried; any other error ends the job.
                        if(mpStatus.checkStatus() != ProcessStatus.PROCESS_REPLY_OK){
                            mError = mpStatus.getError();
                            if(mError == ErrorCode.ERROR_NOT_SAME_MODEL){
                                // Try the next paired device
                                closeConnection();
                                continue;
                            }
                            else{
                                closeConnection();
                                break;
                            }
                        }
                        // Read only after an OK status; the model's status object queries it over
                        // the open streams.
                        mBattery = mpStatus.getBatteryLevel(_din, _dout);
                    }

                    if(mIsGetStatus){
                        closeConnection();
                        break;
                    }

                    if(creatData()==false){
                        closeConnection();
                        break;
                    }
                    sendDataToPrinter();
                    // A close failure already left its own error in mError.
                    if(closeConnection()==false){
                        break;
                    }
                    // Only one device ever receives data.
                    break;
                }
            }
            // Reached on every normal exit from the loop; it releases the waiting binder call.
            mIsThreadEnd = true;
        }

        /**
         * Serialized on callbackList because RemoteCallbackList allows only one broadcast at a
         * time. A failing listener is logged and the others still receive the message.
         */
        private void sendMessage(Msg message) {
            // notify to listener the message
            synchronized(callbackList){
                int n = callbackList.beginBroadcast();
                for(int i=0; i<n; i++){
                    try{
                        callbackList.getBroadcastItem(i).msgChanged(message.toString());
                    }
                    catch(android.os.RemoteException e){
                        Log.e("Brother Print SDK", "IOException is catched in getBroadcastItem method.");
                    }
                }
                if(n > 0){
                    callbackList.finishBroadcast();
                }
            }
        }

        /**
         * True for every model except PJ_560, PJ_562 and PJ_563, which get no status exchange.
         */
        private boolean statusRequestCheck(){
            boolean bRet = true;
            switch( printerParam.getModel() ){
                case PJ_560:
                case PJ_562:
                case PJ_563:
                    bRet = false;
                    break;
                default:
                    break;
            }
            return bRet;
        }

        /**
         * Write and flush failures are only logged; the following readPrinterStatus will then wait
         * for a reply.
         */
        private void statusRequest(){
            sendMessage(Msg.MESSAGE_START_SEND_STATUS_REQUEST);
            byte[] status = { 0x1B, 0x69, 0x53 };
            try {
                _dout.write(status);
            } catch (IOException e) {
                Log.e("Brother Print SDK", "InterruptedException is catched in write method.");
            }
            try {
                _dout.flush();
            } catch (IOException e) {
                Log.e("Brother Print SDK", "InterruptedException is catched in flush method.");
            }
            sendMessage(Msg.MESSAGE_END_SEND_STATUS_REQUEST);
        }

        /**
         * Reads until all 32 bytes arrive, possibly over several reads: for example 20, then 12. A
         * read returning 0 or less leaves the count unchanged; an IOException stops early and
         * leaves a partial buffer. Then sleeps one second and always returns true.
         */
        private boolean readPrinterStatus(){
            sendMessage(Msg.MESSAGE_START_READ_PRINTER_STATUS);
            int iReadByte;
            int iReadAllByte = 0;
            while(iReadAllByte < 32){
                try {
                    iReadByte = _din.read(statusData32, iReadAllByte, statusData32.length - iReadAllByte);
                    if(iReadByte > 0){
                        iReadAllByte = iReadAllByte + iReadByte;
                    }
                } catch (IOException e) {
                    Log.e("Brother Print SDK", "IOException is catched in read method.");
                    break;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
            }
            sendMessage(Msg.MESSAGE_END_READ_PRINTER_STATUS);
            return true;
        }

        /**
         * Sleeps the given milliseconds; if interrupted, closes the socket through cancel so later
         * stream calls fail.
         */
        public void wait(int msec){
            try{
                sleep(msec);
            }
            catch(InterruptedException e){
                Log.e("Brother Print SDK", "InterruptedException is catched in wait method.");
                cancel();
            }
            return;
        }

        public void cancel(){
            try{
                bluetoothSocket.close();
            }
            catch(IOException e){
                Log.e("Brother Print SDK", "IOException is catched in cancel method.");
            }
        }

        /**
         * If the current status shows empty paper or feed, runs up to 30 rounds of message,
         * request and read, about one second each because of readPrinterStatus's sleep. Stops at
         * the first OK reply and takes its error; otherwise mError keeps the empty-paper error.
         */
        public void waitForPaper(){
            mpStatus.checkStatus();
            mError = mpStatus.getError();
            if(mError==ErrorCode.ERROR_PAPER_EMPTY
                    || mError==ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY){
                for(int i=0 ; i<30 ; i++){
                    sendMessage(Msg.MESSAGE_PAPER_EMPTY);
                    statusRequest();
                    readPrinterStatus();
                    mpStatus.setStatusData(statusData32);
                    if( mpStatus.checkStatus() == ProcessStatus.PROCESS_REPLY_OK ){
                        mError = mpStatus.getError();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Decodes as RGB_565, which uses two bytes per pixel instead of four. In fit-to-page mode an
     * OutOfMemoryError retries with inSampleSize 2, 3 and so on, while a plain null result ends
     * the loop. Other modes try once at full size and return null on memory exhaustion.
     */
    private Bitmap decodeFile(String pathName){
        BitmapFactory.Options bfOptions=new BitmapFactory.Options();
        bfOptions.inJustDecodeBounds=false;
        bfOptions.inPreferredConfig=Bitmap.Config.RGB_565;
        Bitmap bmp = null;
        if(printerParam.mPrintMode==PrintMode.FIT_TO_PAGE){
            for(int scaleFactor = 1 ; bmp == null ; scaleFactor++){
                try{
                    bfOptions.inSampleSize = scaleFactor;
                    bmp=BitmapFactory.decodeFile(pathName, bfOptions);
                    break;
                }
                catch(OutOfMemoryError e){
                    bmp = null;
                }
            }
        }
        else{
            try{
                bfOptions.inSampleSize=1;
                bmp=BitmapFactory.decodeFile(pathName, bfOptions);
            }
            catch(OutOfMemoryError e){
            }
        }
        return bmp;
    }

    /**
     * Get Setup Information
     */
    public void getPrinterPreferences(){
        // For each key an unset marker (empty string, 0 for copies and margins, false for
        // pjCarbon, -1 for density) means the current parameter value is written back. Otherwise
        // the stored value replaces the parameter. So a stored margin of 0 counts as unset: with
        // leftMargin 5 in memory, 5 is saved.
        PrinterPreferences = getSharedPreferences("PrinterPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = PrinterPreferences.edit();

        // Set printerModel
        if( PrinterPreferences.getString("printer", "").equals("") ){
            editor.putString("printer", printerParam.getModel().toString());
        }
        else{
            // valueOf requires the stored string to be an exact Model constant name and throws for
            // anything else.
            printerParam.setModel(Model.valueOf(PrinterPreferences.getString("printer", "")));
        }

        // Set port
        if( PrinterPreferences.getString("port", "").equals("") ){
            editor.putString("port", printerParam.getPort().toString());
        }
        else{
            printerParam.setPort(Port.valueOf(PrinterPreferences.getString("port", "")));
        }

        // Set paperSize
        if( PrinterPreferences.getString("paperSize", "").equals("") ){
            editor.putString("paperSize", printerParam.getPaperSize().toString());
        }
        else{
            printerParam.setPaperSize(PaperSize.valueOf(PrinterPreferences.getString("paperSize", "")));
        }

        // Set orientation
        if( PrinterPreferences.getString("orientation", "").equals("") ){
            editor.putString("orientation", printerParam.getOrientation().toString());
        }
        else{
            printerParam.setOrientation(Orientation.valueOf(PrinterPreferences.getString("orientation", "")));
        }

        // Set numberOfCopies
        if( PrinterPreferences.getInt("numberOfCopies", 0) == 0 ){
            // A stored 0 counts as unset, so the in-memory count is saved instead.
            editor.putInt("numberOfCopies", printerParam.getNumberOfCopies());
        }
        else{
            printerParam.setNumberOfCopies(PrinterPreferences.getInt("numberOfCopies", 0));
        }

        // Set halftone
        if( PrinterPreferences.getString("halftone", "").equals("") ){
            editor.putString("halftone", printerParam.getHalftone().toString());
        }
        else{
            printerParam.setHalftone(Halftone.valueOf(PrinterPreferences.getString("halftone", "")));
        }

        // Set printMode
        if( PrinterPreferences.getString("printMode", "").equals("") ){
            editor.putString("printMode", printerParam.getPrintMode().toString());
        }
        else{
            printerParam.setPrintMode(PrintMode.valueOf(PrinterPreferences.getString("printMode", "")));
        }

        // Set pjCarbon
        if( !PrinterPreferences.getBoolean("pjCarbon", false) ){
            // A stored false counts as unset: the current pjCarbon is written, so a true in memory
            // is saved and a stored true is loaded.
            editor.putBoolean("pjCarbon", printerParam.getPjCarbon());
        }
        else{
            printerParam.setPjCarbon(PrinterPreferences.getBoolean("pjCarbon", false));
        }

        // Set pjDensity
        if( PrinterPreferences.getInt("pjDensity", -1) == -1){
            editor.putInt("pjDensity", printerParam.getPjDensity());
        }
        else{
            // The default 0 is never used here, because the -1 check above proves the key holds a
            // value.
            printerParam.setPjDensity(PrinterPreferences.getInt("pjDensity", 0));
        }

        // Set pjFeedMode
        if( PrinterPreferences.getString("pjFeedMode", "").equals("") ){
            editor.putString("pjFeedMode", printerParam.getPjFeedMode().toString());
        }
        else{
            printerParam.setPjFeedMode(PjFeedMode.valueOf(PrinterPreferences.getString("pjFeedMode", "")));
        }

        // Set align
        if( PrinterPreferences.getString("align", "").equals("") ){
            editor.putString("align", printerParam.getAlign().toString());
        }
        else{
            printerParam.setAlign(Align.valueOf(PrinterPreferences.getString("align", "")));
        }

        // Set leftMargin
        if( PrinterPreferences.getInt("leftMargin", 0) == 0 ){
            // A stored 0 is treated as no value, so the current margin stays and is written back.
            editor.putInt("leftMargin", printerParam.getLeftMargin());
        }
        else{
            printerParam.setLeftMargin(PrinterPreferences.getInt("leftMargin", 0));
        }

        // Set valign
        if( PrinterPreferences.getString("valign", "").equals("") ){
            editor.putString("valign", printerParam.getVAlign().toString());
        }
        else{
            printerParam.setVAlign(VAlign.valueOf(PrinterPreferences.getString("valign", "")));
        }

        // Set topMargin
        if( PrinterPreferences.getInt("topMargin", 0) == 0 ){
            editor.putInt("topMargin", printerParam.getTopMargin());
        }
        else{
            printerParam.setTopMargin(PrinterPreferences.getInt("topMargin", 0));
        }

        // All changes are written in one synchronous commit.
        editor.commit();
    }

    /**
     * Set Setup Information
     */
    public void setPrinterPreferences(){
        // Saves every field at once. getPrinterPreferences can read the enums back only if their
        // toString returns the constant name that valueOf expects.
        PrinterPreferences = getSharedPreferences("PrinterPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = PrinterPreferences.edit();

        editor.putString("printer", printerParam.getModel().toString());
        editor.putString("port", printerParam.getPort().toString());
        editor.putString("paperSize", printerParam.getPaperSize().toString());
        editor.putString("orientation", printerParam.getOrientation().toString());
        editor.putInt("numberOfCopies", printerParam.getNumberOfCopies());
        editor.putString("halftone", printerParam.getHalftone().toString());
        editor.putString("printMode", printerParam.getPrintMode().toString());
        editor.putBoolean("pjCarbon", printerParam.getPjCarbon());
        editor.putInt("pjDensity", printerParam.getPjDensity());
        editor.putString("pjFeedMode", printerParam.getPjFeedMode().toString());
        editor.putString("align", printerParam.getAlign().toString());
        editor.putInt("leftMargin", printerParam.getLeftMargin());
        editor.putString("valign", printerParam.getVAlign().toString());
        editor.putInt("topMargin", printerParam.getTopMargin());

        editor.commit();
    }

    // Writes the whole buffer to a prn file
    public static boolean createPrnFile( byte[] byteBuffer ) {
        createPrnFile( byteBuffer, byteBuffer.length);
        return true;		// always returns true
    }

    // Writes writeSize bytes of the buffer to a prn file
    public static boolean createPrnFile( byte[] byteBuffer, int writeSize ) {

        // writeSize must not exceed byteBuffer.length, or the copy loop below reads past the end
        // of the array.
        byte b_array[] = new byte[512];		// 一度に512バイトずつ出力します。

        // Fixed path; FileOutputStream without append truncates, so each call replaces the
        // previous file.
        File file = new File("/sdcard/test.prn");

        // Try-with-resources closes the stream even when a write throws; the error is only logged.
        try (BufferedOutputStream   out               =
                    new BufferedOutputStream(new FileOutputStream(file))) {

            int iWriteAllByte = 0;
            int iWriteByte;

            // 512バイト毎に書き込むので２重のループを使っています。
            while( iWriteAllByte < writeSize ) {
                // Copies up to 512 bytes per chunk: a writeSize of 1200 gives chunks of 512, 512
                // and 176.
                for( iWriteByte = 0;
                     (iWriteAllByte + iWriteByte) < writeSize && 512 > iWriteByte;
                     iWriteByte++ ) {

                    b_array[iWriteByte] = byteBuffer[iWriteAllByte + iWriteByte];
                }
                out.write(b_array, 0, iWriteByte);

                iWriteAllByte += iWriteByte;
            }

        } catch (IOException e) {
            Log.e("Brother Print SDK", "IOException is catched in flushBuffer method.");
        }

        b_array = null;
        System.gc();

        return true;		// always returns true
    }

    /**
     * The first call stores the current time and returns true. Later calls count whole days since
     * then with integer division and refuse after 62: 62 days and 23 hours gives 62 and passes, 63
     * days fails. An unparsable stored date counts as now, and the stored date is never changed
     * after the first write.
     */
    private boolean timeLimitCheck(){
        boolean bRet = true;
        Date installDate;
        PrinterPreferences = getSharedPreferences("PrinterPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = PrinterPreferences.edit();
        SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   // date format
        if( PrinterPreferences.getString("date", "").equals("") ){
            installDate = new Date(System.currentTimeMillis());
            editor.putString("date", sDate.format(installDate));
            editor.commit();
        }
        else{
            try {
                installDate = sDate.parse(PrinterPreferences.getString("date", ""));
            } catch (ParseException e) {
                installDate = new Date(System.currentTimeMillis());
            }
            Date printDate = new Date(System.currentTimeMillis());
            if((printDate.getTime()-installDate.getTime())/(1000*60*60*24)>62){
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * In fit-to-page mode replaces the margins with a new default Margin object; other modes keep
     * the configured margins.
     */
    private void marginRevise(){
        if(printerParam.getPrintMode() == PrintMode.FIT_TO_PAGE){
            PrinterInfo.Margin margin = new Margin();
            printerParam.setMargin(margin);
        }
    }
}
