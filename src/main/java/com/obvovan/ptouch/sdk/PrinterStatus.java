/*
 * Holds one printer status snapshot: 32 raw status bytes, an error code and a battery level. It
 * can be sent through an Android Parcel. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them.
 */
package com.obvovan.ptouch.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class PrinterStatus implements Parcelable {
	public byte[] statusBytes = new byte[32];  // 取得したプリンターステータス
	public PrinterInfo.ErrorCode errorCode;  // エラーコード
	public int batteryLevel;  // バッテリー残量

	public PrinterStatus() {
		Arrays.fill(statusBytes, (byte) 0);
		errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
		// -1 marks that no battery level has been read.
		batteryLevel = -1;
	}

	public PrinterStatus(Parcel in) {
		// Reads into the existing 32-byte array, so the parcel must carry an array of that same
		// length.
		in.readByteArray(statusBytes);
		// The error code travels as its ordinal, so both sides must use the same ErrorCode
		// declaration order.
		errorCode = PrinterInfo.ErrorCode.values()[in.readInt()];
		batteryLevel = in.readInt();
	}

	public static final Parcelable.Creator<PrinterStatus> CREATOR = new Parcelable.Creator<PrinterStatus>() {
		@Override
		public PrinterStatus createFromParcel(Parcel in) {
			return new PrinterStatus(in);
		}

		@Override
		public PrinterStatus[] newArray(int size) {
			return new PrinterStatus[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(statusBytes);
		dest.writeInt(errorCode.ordinal());
		dest.writeInt(batteryLevel);
	}
}
