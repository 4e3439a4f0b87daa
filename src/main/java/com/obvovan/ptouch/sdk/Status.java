/*
 * Contract for model-specific status handlers: a model is set, the raw status bytes are supplied,
 * and then checkStatus classifies them as a ProcessStatus. getError reports the error, and
 * getBatteryLevel queries over the given streams.
 */
package com.obvovan.ptouch.sdk;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Status
{
  public abstract void setModel(PrinterInfo.Model model);

  public abstract void setStatusData(byte[] statusData);

  public abstract ProcessStatus checkStatus();

  public abstract PrinterInfo.ErrorCode getError();

  public abstract int getBatteryLevel(InputStream inputStream, OutputStream outputStream);

  public static enum ProcessStatus
  {
    PROCESS_REPLY_OK, PROCESS_PRINT_COMPLETE, PROCESS_ERROR_OCCURED, PROCESS_COOLING_START, PROCESS_COOLING_END, PROCESS_REPLY_EDIT, PROCESS_REPLY_NORMAL;

    private ProcessStatus() {
    }
  }
}
