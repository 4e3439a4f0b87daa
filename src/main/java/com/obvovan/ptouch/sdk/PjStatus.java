/*
 * Interprets the printer's 32-byte status reply and reports a ProcessStatus plus an error code,
 * and separately queries the battery level over the supplied streams. setStatusData fills mStatus
 * and setModel sets mModelName, and both must happen before checkStatus, because checkStatus reads
 * the buffer and checkPrinter switches on the model. checkStatus stores the error that getError
 * later returns. It also writes the mode9 flag into the static fields that every Parameter shares.
 */
package com.obvovan.ptouch.sdk;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PjStatus extends Status {
    private byte[] mStatus;
    private PrinterInfo.Model mModelName;
    private PrinterInfo.ErrorCode mError;
    private Parameter printerParam;

    public PjStatus() {
        // Sized to match the exact 32 bytes that setStatusData copies in.
        mStatus = new byte[32];
        mError = PrinterInfo.ErrorCode.ERROR_NONE;
    }

    /**
     * set model
     *
     * @param modelName PrinterInfo.Model
     */
    @Override
    public void setModel(PrinterInfo.Model modelName) {
        mModelName = modelName;
    }

    /**
     * get error
     * @return mError PrinterInfo.ErrorCode
     */
    @Override
    public PrinterInfo.ErrorCode getError() {
        return mError;
    }

    /**
     * set status data
     *
     * @param data byte[]
     */
    @Override
    public void setStatusData(byte[] data) {
        // プリンターからのステータス受信
        System.arraycopy(data, 0, mStatus, 0, 32);
    }

    /**
     * 電池状態の取得
     *
     * @param in パケットを取得するためのインスタンス
     * @param out パケットを送信するためのインスタンス
     * @return battery 電池状態
     */
    @Override
    public int getBatteryLevel(InputStream in, OutputStream out) {
        // Stays -1 on every I/O failure, and also when the reply matches no branch below.
        int battery = -1;
        byte[] byCommand = new byte[32];
        int dwPos = 0;

        // The first frame is sent as the whole 32-byte buffer, including the zero bytes after
        // position 9.
        byCommand[dwPos++] = 0x1b;
        byCommand[dwPos++] = 0x69;
        byCommand[dwPos++] = 0x61;
        byCommand[dwPos++] = 0;
        byCommand[dwPos++] = 0x1b;
        byCommand[dwPos++] = 0x7e;
        byCommand[dwPos++] = 0x65;
        byCommand[dwPos++] = 0x50;
        byCommand[dwPos++] = 5;
        byCommand[dwPos++] = 0;
        try {
            out.write(byCommand);
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
            return battery;
        }
        try {
            out.flush();
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
            return battery;
        }

        byte[] byPower = new byte[1];
        // Preset to 0xff so that a read returning no byte leaves a type that matches no branch,
        // and the method returns -1.
        byte[] byType = { (byte) 0xff };
        try {
            in.read(byType);
            dwPos = 0;
            // The buffer is reused for the second frame, and clearing it stops bytes 6–9 of the
            // first frame from being sent again after the new 6-byte frame.
            Arrays.fill(byCommand, (byte) 0);
            byCommand[dwPos++] = 0x1b;
            byCommand[dwPos++] = 0x7e;
            byCommand[dwPos++] = 0x65;
            byCommand[dwPos++] = 0x50;
            byCommand[dwPos++] = 4;
            byCommand[dwPos++] = 4;
            try {
                out.write(byCommand);
            } catch (IOException e) {
                Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
                return battery;
            }
            try {
                out.flush();
            } catch (IOException e) {
                Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
                return battery;
            }
            try {
                // Nothing read leaves no level to tell.
                if (in.read(byPower) != 1) {
                    return battery;
                }
            } catch (IOException e) {
                Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
                return battery;
            }
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
            return battery;
        }

        // 電源種別と電池残量から電池状態を決定
        if (byType[0] == 0x00) {
            battery = 0;
        } else if (byType[0] == 0x01 && (byPower[0] & 0xff) >= 0x97) {
            battery = 3;
        } else if (byType[0] == 0x01 && (byPower[0] & 0xff) >= 0x84) {
            battery = 2;
        } else if (byType[0] == 0x01 && (byPower[0] & 0xff) < 0x84) {
            battery = 1;
        } else if (byType[0] == 0x02 && byPower[0] >= 0x74) {
            battery = 3;
        } else if (byType[0] == 0x02 && byPower[0] >= 0x6b) {
            battery = 2;
        } else if (byType[0] == 0x02 && byPower[0] < 0x6b) {
            battery = 1;
        }

        return battery;
    }

    /**
     * checkPrinter
     *
     * @return ErrorCode(ERROR_NONE or ERROR_BROTHER_PRINTER_NOT_FOUND or
     *         ERROR_NOT_SAME_MODEL)
     */
    private PrinterInfo.ErrorCode checkPrinter() {
        PrinterInfo.ErrorCode error = PrinterInfo.ErrorCode.ERROR_NONE;

        // ステータス先頭3バイトの確認
        if ((mStatus[0] != (byte) 0x80) || (mStatus[1] != 0x20) || (mStatus[2] != 0x42)) {
            error = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
        }

        // Only PJ_662 and PJ_663 compare bytes 3 and 4. Every other model passes this check.
        switch (mModelName) {
            case PJ_662:
                if (mStatus[3] != 0x36 || mStatus[4] != 0x33) {
                    error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
                }
                break;

            case PJ_663:
                if (mStatus[3] != 0x36 || mStatus[4] != 0x34) {
                    error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
                }
                break;

            default:
                break;
        }

        return error;
    }

    /**
     * checkPaper
     *
     * @return ErrorCode(ERROR_NONE or ERROR_PAPER_EMPTY)
     */
    private PrinterInfo.ErrorCode checkPaper() {
        PrinterInfo.ErrorCode error = PrinterInfo.ErrorCode.ERROR_NONE;

        // 用紙あり/なし
        if (mStatus[11] == 0) {
            error = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
        }

        return error;
    }

    /**
     * ステータスのチェック
     *
     * @return ProcessStatus
     */
    @Override
    public ProcessStatus checkStatus() {
        // The new instance writes to static fields, so the mode9 flag it sets is seen by every
        // Parameter user.
        printerParam = new Parameter();
        printerParam.setMode9(false);
        if (mStatus[15] == 0x01)
            printerParam.setMode9(true);

        ProcessStatus status;
        // Byte 18 selects the kind of reply, and each case reads its own detail byte.
        switch (mStatus[18]) {
            case 0x00:
                // The printer check runs before the paper check, and the first failure ends this
                // case.
                mError = checkPrinter();
                if (mError != PrinterInfo.ErrorCode.ERROR_NONE) {
                    status = ProcessStatus.PROCESS_ERROR_OCCURED;
                    break;
                }

                mError = checkPaper();
                if (mError != PrinterInfo.ErrorCode.ERROR_NONE) {
                    status = ProcessStatus.PROCESS_ERROR_OCCURED;
                    break;
                }

                // エラーなし
                status = ProcessStatus.PROCESS_REPLY_OK;
                break;

            case 0x01:
                // mError is not reset here, so getError still returns whatever an earlier call
                // stored.
                status = ProcessStatus.PROCESS_PRINT_COMPLETE;
                break;

            case 0x02:
                // Byte 8 gives the cause. 0x02 means no paper, 0x08 means battery empty, and any
                // other value is reported as a communication error.
                if (mStatus[8] == 0x02) {
                    mError = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
                } else if (mStatus[8] == 0x08) {
                    mError = PrinterInfo.ErrorCode.ERROR_BATTERY_EMPTY;
                } else {
                    mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                }
                status = ProcessStatus.PROCESS_ERROR_OCCURED;
                break;

            case 0x05:
                // Byte 22 separates an overheat error (0x03) from the end of cooling (0x04).
                // Cooling end clears the error.
                if (mStatus[22] == 0x03) {
                    mError = PrinterInfo.ErrorCode.ERROR_OVERHEAT;
                    status = ProcessStatus.PROCESS_ERROR_OCCURED;
                } else if (mStatus[22] == 0x04) {
                    mError = PrinterInfo.ErrorCode.ERROR_NONE;
                    status = ProcessStatus.PROCESS_COOLING_END;
                } else {
                    mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                    status = ProcessStatus.PROCESS_ERROR_OCCURED;
                }
                break;

            case 0x06:
                // Byte 19 selects the edit reply (0x00) or the normal reply (0x01). Only other
                // values change mError.
                if (mStatus[19] == 0x00) {
                    status = ProcessStatus.PROCESS_REPLY_EDIT;
                } else if (mStatus[19] == 0x01) {
                    status = ProcessStatus.PROCESS_REPLY_NORMAL;
                } else {
                    mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                    status = ProcessStatus.PROCESS_ERROR_OCCURED;
                }
                break;

            default:
                // Any unlisted value of byte 18 is reported as a communication error.
                mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                status = ProcessStatus.PROCESS_ERROR_OCCURED;
        }

        return status;
    }
}
