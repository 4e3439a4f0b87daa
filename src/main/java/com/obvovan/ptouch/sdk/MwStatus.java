/*
 * Interprets a 32-byte status reply for the MW_140BT, MW_145BT and MW_260 models as a
 * ProcessStatus plus an ErrorCode, and queries battery level over streams the caller supplies.
 * setModel and setStatusData have to come first: the model drives the battery query and the model
 * check, and the stored bytes drive checkStatus. checkStatus branches on byte 18 and, depending on
 * it, hands off to checkError, or to checkPrinter then checkPaper, storing their result in mError
 * for getError to return.
 */
package com.obvovan.ptouch.sdk;

import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MwStatus extends Status {
	private byte			mStatus[]	= new byte[32];
	/**
	 * Starts as ERROR_NONE and changes only inside checkStatus; nothing resets it between calls.
	 */
	private ErrorCode		mError		= ErrorCode.ERROR_NONE;
	private Model			mModelName;

	@Override
	public ErrorCode getError() {
		return mError;
	}

	// Set model name.
	// [IN] modelname : model name to set.
	@Override
	public void setModel(Model modelName) {
		mModelName = modelName;
	}

	// Set status data.
	// [IN] data : status data to set.
	@Override
	public void setStatusData(byte data[]) {
		// Copies exactly 32 bytes, so shorter data throws IndexOutOfBoundsException and bytes past
		// index 31 are ignored; later changes to data do not reach mStatus.
		System.arraycopy(data, 0, mStatus, 0, 32);
	}

	// Get the battery level of the printer.
	// [IN] is : InputStream object
	// [IN] os : OutputStream object
	// [OUT] battery level or -1(error).
	@Override
	public int getBatteryLevel(InputStream is, OutputStream os) {
		int batteryLevel = -1;

		// If setModel has not been called the null model makes this switch throw
		// NullPointerException; models other than MW_145BT and MW_260 return -1 without touching
		// either stream.
		switch (mModelName) {
			case MW_145BT:
				batteryLevel = getBatteryMw145(is, os);
				break;

			case MW_260:
				batteryLevel = getBatteryMw260(is, os);
				break;

			default:
				break;
		}

		return batteryLevel;
	}

	// Get the Battery level of MW-260.
	// [IN] is : InputStream object
	// [IN] os : OutputStream object
	// [OUT] raw battery byte returned by the printer or -1(error)

	// [IN] 1b 69 61 01 55 0e 05 00

	private int getBatteryMw260(InputStream is, OutputStream os) {
		int batteryLevel = -1;
		int dwPos = 0;

		// The whole 32-byte buffer is written, so the eight command bytes go out followed by 24
		// zero bytes.
		byte[] byCommand = new byte[32];
		byCommand[dwPos++] = 0x1b;
		byCommand[dwPos++] = 0x69;
		byCommand[dwPos++] = 0x61;
		byCommand[dwPos++] = 0x1;
		byCommand[dwPos++] = 0x55;
		byCommand[dwPos++] = 0x0e;
		byCommand[dwPos++] = 0x05;
		byCommand[dwPos++] = 0x0;

		try {
			os.write(byCommand);
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
			return batteryLevel;
		}
		
		try {
			os.flush();
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
			return batteryLevel;
		}

		byte[] byPower = new byte[1];
		try {
			// A single read call is made; anything but exactly one byte leaves -1. The byte is
			// widened as a signed value, so the result lies in -128 to 127.
			if (is.read(byPower) == 1) {
				batteryLevel = byPower[0];
			}
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
		}

		return batteryLevel;
	}

	// Get the Battery level of MW-145.
	// [IN] is : InputStream object
	// [IN] os : OutputStream object
	// [OUT] battery level( 1-3) or -1(error)

	// [IN] 1b 69 61 01 55 0e 04 01

	private int getBatteryMw145(InputStream is, OutputStream os) {
		int batteryLevel = -1;
		int dwPos = 0;

		byte[] byCommand = new byte[32];
		byCommand[dwPos++] = 0x1b;
		byCommand[dwPos++] = 0x69;
		byCommand[dwPos++] = 0x61;
		byCommand[dwPos++] = 0x1;
		byCommand[dwPos++] = 0x55;
		byCommand[dwPos++] = 0x0e;
		byCommand[dwPos++] = 0x04;
		byCommand[dwPos++] = 0x01;

		try {
			os.write(byCommand);
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
			return batteryLevel;
		}

		try {
			os.flush();
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
			return batteryLevel;
		}

		byte[] byPower = new byte[1];
		try {
			// A read that yields no byte or end of stream returns -1 without logging.
			if (is.read(byPower) != 1) {
				return batteryLevel;
			}
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
			return batteryLevel;
		}

		// Bytes compare as unsigned values: 0xc2-0xff give 3, 0xb7-0xc1 give 2, and 0x00-0xb6
		// give 1.
		if ((byPower[0] & 0xff) >= 0xc2) {
			batteryLevel = 3;
		} else if ((byPower[0] & 0xff) >= 0xb7) {
			batteryLevel = 2;
		} else {
			batteryLevel = 1;
		}

		return batteryLevel;
	}

	/**
	 * Byte 8 is tested first and wins; byte 9 is consulted only when byte 8 matches none of its
	 * four values. Tests are exact equality, so 0, a combination such as 0x05, or any other
	 * unlisted value in byte 9 gives ERROR_COMMUNICATION_ERROR.
	 */
	private ErrorCode checkError() {
		ErrorCode error;

		switch (mStatus[8]) {
			case (byte) 0x01:
				error = ErrorCode.ERROR_NO_CASSETTE;
				break;
			case (byte) 0x04:
				error = ErrorCode.ERROR_PAPER_JAM;
				break;
			case (byte) 0x08:
				error = ErrorCode.ERROR_BATTERY_EMPTY;
				break;
			case (byte) 0x40:
				error = ErrorCode.ERROR_HIGH_VOLTAGE_ADAPTER;
				break;
			default:
				switch (mStatus[9]) {
					case (byte) 0x01:
						error = ErrorCode.ERROR_CHANGE_CASSETTE;
						break;
					case (byte) 0x20:
						error = ErrorCode.ERROR_OVERHEAT;
						break;
					case (byte) 0x40:
						error = ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
						break;

					case (byte) 0x80:
						error = ErrorCode.ERROR_SYSTEM_ERROR;
						break;

					default:
						error = ErrorCode.ERROR_COMMUNICATION_ERROR;
						break;
				}
				break;
		}
		return error;
	}

	/**
	 * Both tests always run in sequence, so a model mismatch overwrites the header error. Bytes 3
	 * and 4 must be '2','3' for MW_140BT, '2','5' for MW_145BT and '2','4' for MW_260; other
	 * models skip the model test, and a null model throws NullPointerException.
	 */
	private ErrorCode checkPrinter() {
		ErrorCode error = ErrorCode.ERROR_NONE;

		// Check if this is Brother printer.
		if (mStatus[0] != (byte) 0x80 || mStatus[1] != (byte) 0x20
				|| mStatus[2] != (byte) 0x42) {
			error = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}

		// Check the model name.
		switch (mModelName) {
		case MW_140BT:
			if (mStatus[3] != (byte) '2' || mStatus[4] != (byte) '3') {
				error = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
			break;

		case MW_145BT:
			if (mStatus[3] != (byte) '2' || mStatus[4] != (byte) '5') {
				error = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
			break;

		case MW_260:
			if (mStatus[3] != (byte) '2' || mStatus[4] != (byte) '4') {
				error = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
			break;
		default:
			break;
		}
		return error;
	}

	/**
	 * Byte 11 is tested first: 0x0f gives ERROR_WRONG_CASSETTE_DIRECT; 0x00, 0x09 to 0x0d, or 0x17
	 * and above read unsigned give ERROR_NO_CASSETTE. Only otherwise is byte 10 checked, and the
	 * empty error needs bytes 10 and 17 both zero, e.g. byte 11 = 0x05, byte 10 = 0, byte 17 = 0
	 * gives ERROR_FEED_OR_CASSETTE_EMPTY.
	 */
	private ErrorCode checkPaper() {
		ErrorCode error = ErrorCode.ERROR_NONE;

		// Check if there is cassette.
		if (mStatus[11] == (byte) 0x0f) {
			error = ErrorCode.ERROR_WRONG_CASSETTE_DIRECT;
		} else if (mStatus[11] == (byte) 0x00 || (mStatus[11] >= 0x09 && mStatus[11] <= 0x0d)
				|| (mStatus[11] & 0xff) >= 0x17) {
			error = ErrorCode.ERROR_NO_CASSETTE;
		}
		// Check if feeding/cassette is empty.
		else if (mStatus[10] == (byte) 0x00) {
			if (mStatus[17] == (byte) 0x00) {
				error = ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
			}
		}
		return error;
	}

	@Override
	public ProcessStatus checkStatus() {
		ProcessStatus status = ProcessStatus.PROCESS_ERROR_OCCURED;
		
		// Byte 18 picks the branch and any unlisted value gives ERROR_COMMUNICATION_ERROR. The
		// 0x01 branch and the two valid 0x06 branches leave mError as an earlier call set it.
		switch (mStatus[18]) {
			case 0x01:
				status = ProcessStatus.PROCESS_PRINT_COMPLETE;
				break;

			case 0x02:
				mError = checkError();
				status = ProcessStatus.PROCESS_ERROR_OCCURED;
				break;

			case 0x05:
				// Byte 23 tells cooling start (0x03, recorded as ERROR_OVERHEAT) from cooling end
				// (0x04, which clears mError); any other value is a communication error.
				if (mStatus[23] == 0x03) {
					mError = ErrorCode.ERROR_OVERHEAT;
					status = ProcessStatus.PROCESS_COOLING_START;
				} else if (mStatus[23] == 0x04) {
					mError = ErrorCode.ERROR_NONE;
					status = ProcessStatus.PROCESS_COOLING_END;
				} else {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					status = ProcessStatus.PROCESS_ERROR_OCCURED;
				}
				break;

			case 0x06:
				if (mStatus[19] == 0x00) {
					status = ProcessStatus.PROCESS_REPLY_EDIT;
				} else if (mStatus[19] == 0x01) {
					status = ProcessStatus.PROCESS_REPLY_NORMAL;
				} else {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					status = ProcessStatus.PROCESS_ERROR_OCCURED;
				}
				break;

			case 0x00:
				// The header and model check comes first and ends the branch on failure, so
				// checkPaper only runs when bytes 0 to 4 match.
				mError = checkPrinter();
				if (mError != ErrorCode.ERROR_NONE) {
					status = ProcessStatus.PROCESS_ERROR_OCCURED;
					break;
				}

				// Check the paper cassette.
				mError = checkPaper();
				if (mError != ErrorCode.ERROR_NONE) {
					status = ProcessStatus.PROCESS_ERROR_OCCURED;
					break;
				}
				
				status = ProcessStatus.PROCESS_REPLY_OK;
				break;

			default:
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				status = ProcessStatus.PROCESS_ERROR_OCCURED;
				break;
		}
		return status;
	}
	
}
