package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.RemoteException;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.standin.StandInPrinter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The print service's jobs, with the stand-in printer at the far end. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {
    /** What an MW job sends first: the status request and the MW_145BT battery query. */
    private static final int MW_QUERIES = 3 + 32;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private IPrinter printer;

    @Before
    public void setUp() throws Exception {
        StandInPrinter.resetState();
        StandInPrinter.received = tmp.newFile("received.prn");
        PrinterExample.pairStandIn();
        printer = PrinterExample.bind();
        printer.registerCallback(callback(messages));
    }

    private static IPrinterCallback callback(List<String> messages) {
        return new IPrinterCallback.Stub() {
            @Override
            public void msgChanged(String s) {
                messages.add(s);
            }
        };
    }

    private void set(Consumer<PrinterInfo> change) throws RemoteException {
        PrinterInfo info = printer.getPrinterInfo();
        change.accept(info);
        printer.setPrinterInfo(info);
    }

    private File png(String name, Bitmap bitmap) throws Exception {
        File file = tmp.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The job's result; the test fails where the job does not end. */
    private static PrinterStatus ends(Callable<PrinterStatus> job) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return job.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get(60, TimeUnit.SECONDS);
    }

    /** What the printer received after the status request and battery query. */
    private static byte[] afterQueries() throws Exception {
        byte[] data = StandInPrinter.received();
        return Arrays.copyOfRange(data, MW_QUERIES, data.length);
    }

    @Test
    public void statusThroughTheBinderGivesTheReplyAndBatteryAndCallsTheCallbackWhileRegistered() throws Exception {
        IPrinter remote = PrinterServiceTest.remote(printer);
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        IPrinterCallback callback = callback(heard);
        remote.registerCallback(callback);
        // a reading of 0x80 + 50 * 127 / 100 = 0xBF is level 2
        StandInPrinter.charge = 50;
        PrinterStatus status = remote.getPrinterStatus();
        assertEquals(ErrorCode.ERROR_NONE, status.errorCode);
        assertEquals(2, status.batteryLevel);
        assertArrayEquals(new byte[] { (byte) 0x80, 0x20, 0x42, '2', '5' }, Arrays.copyOf(status.statusBytes, 5));
        assertEquals(0, status.statusBytes[18]);
        assertEquals("MESSAGE_START_COMMUNICATION", heard.get(0));
        assertEquals("MESSAGE_END_COMMUNICATION", heard.get(heard.size() - 1));

        remote.unregisterCallback(callback);
        int heardBefore = heard.size();
        StandInPrinter.model = "MW_260";
        assertEquals(ErrorCode.ERROR_NOT_SAME_MODEL, remote.getPrinterStatus().errorCode);
        assertEquals(heardBefore, heard.size());
        byte[] request = { 0x1B, 0x69, 0x53 };
        byte[] battery = Arrays.copyOf(new byte[] { 0x1B, 0x69, 0x61, 0x01, 0x55, 0x0E, 0x04, 0x01 }, 32);
        byte[] expected = Arrays.copyOf(request, MW_QUERIES + 3);
        System.arraycopy(battery, 0, expected, 3, 32);
        System.arraycopy(request, 0, expected, MW_QUERIES, 3);
        assertArrayEquals(expected, StandInPrinter.received());
    }

    @Test
    public void callsWhileAJobRunsAreRefusedAndLeaveItsResultAlone() throws Exception {
        String image = new File(tmp.getRoot(), "a.png").getPath();
        List<PrinterStatus> refused = new ArrayList<>();
        printer.registerCallback(new IPrinterCallback.Stub() {
            @Override
            public void msgChanged(String s) throws RemoteException {
                if (s.equals("MESSAGE_START_SOCKET_CLOSE") && refused.isEmpty()) {
                    refused.add(printer.printFile(image));
                    refused.add(printer.writeBytes(new byte[] { 0x1B, 0x40 }));
                    refused.add(printer.flushPTTPrint());
                }
            }
        });
        PrinterStatus status = ends(printer::getPrinterStatus);
        assertEquals(3, refused.size());
        for (PrinterStatus each : refused) {
            assertEquals(ErrorCode.ERROR_ISPRINTING, each.errorCode);
        }
        assertEquals(ErrorCode.ERROR_NONE, status.errorCode);
        assertEquals(3, status.batteryLevel);
        assertArrayEquals(new byte[] { (byte) 0x80, 0x20, 0x42, '2', '5' }, Arrays.copyOf(status.statusBytes, 5));
        assertEquals(MW_QUERIES, StandInPrinter.received().length);
    }

    @Test
    public void aJobEndsWithItsErrorWhenNoSocketCanBeMadeOrTheLinkDrops() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(ErrorCode.ERROR_CREATE_SOCKET_FAILED, ends(printer::getPrinterStatus).errorCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        File raw = tmp.newFile("long");
        Files.write(raw.toPath(), new byte[20000]);
        StandInPrinter.reach = MW_QUERIES + 1;
        assertEquals(ErrorCode.ERROR_COMMUNICATION_ERROR, ends(() -> printer.printFile(raw.getPath())).errorCode);
        assertTrue(messages.contains("MESSAGE_PRINT_ERROR"));
    }

    @Test
    public void statusOfAPjPrinterWithoutPaperIsPaperEmpty() throws Exception {
        set(info -> info.printerModel = PrinterInfo.Model.PJ_663);
        StandInPrinter.model = "PJ_663";
        StandInPrinter.paper = false;
        assertEquals(ErrorCode.ERROR_PAPER_EMPTY, printer.getPrinterStatus().errorCode);
    }

    @Test
    public void printFileSendsTheImageAtItsPlaceOnceForEachCopy() throws Exception {
        set(info -> {
            info.numberOfCopies = 2;
            info.margin = new PrinterInfo.Margin(24, 5);
        });
        Bitmap image = CreateDataTest.image(40, 20);
        for (int i = 0; i < 16 * 8; i++) {
            image.setPixel(i % 16, i / 16, Color.BLACK);
        }
        assertEquals(ErrorCode.ERROR_NONE, printer.printFile(png("a.png", image).getPath()).errorCode);

        byte[] data = afterQueries();
        byte[] init = new PrinterMPrint().initMwCommand();
        int at = 0;
        for (int copy = 0; copy < 2; copy++) {
            // the second copy follows the status request sent on the phase change
            at += copy * 3;
            assertArrayEquals(init, Arrays.copyOfRange(data, at, at + init.length));
            List<byte[]> lines = new ArrayList<>();
            at = CreateDataTest.mwLines(data, at + init.length, lines);
            assertEquals(1180, lines.size());
            for (int y = 0; y < 1180; y++) {
                for (int x = 0; x < 816; x++) {
                    if ((x >= 24 && x < 40 && y >= 5 && y < 13) != CreateDataTest.dot(lines.get(y), x)) {
                        fail("copy " + copy + " dot " + x + "," + y);
                    }
                }
            }
            assertEquals(0x1A, data[at++]);
        }
        assertEquals(data.length, at);
        assertEquals("MESSAGE_START_COMMUNICATION", messages.get(0));
        assertEquals(2, Collections.frequency(messages, "MESSAGE_START_SEND_DATA"));
        assertTrue(messages.contains("MESSAGE_PRINT_COMPLETE"));
        assertFalse(messages.contains("MESSAGE_PRINT_ERROR"));
    }

    @Test
    public void printFileRefusesWhileBusyForOtherFilesAndForImagesOverTheMargin() throws Exception {
        assertEquals(ErrorCode.ERROR_FILE_NOT_SUPPORTED, printer.printFile(tmp.newFile("a.txt").getPath()).errorCode);
        String nothing = new File(tmp.getRoot(), "nothing-here.png").getPath();
        assertEquals(ErrorCode.ERROR_OUT_OF_MEMORY, printer.printFile(nothing).errorCode);
        assertEquals(0, StandInPrinter.received().length);
        // A7 is 816 dots wide
        String wide = png("wide.png", CreateDataTest.image(900, 10)).getPath();
        CompletableFuture<PrinterStatus> first = CompletableFuture.supplyAsync(() -> {
            try {
                return printer.printFile(wide);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
        while (!messages.contains("MESSAGE_START_COMMUNICATION")) {
            Thread.sleep(10);
        }
        assertEquals(ErrorCode.ERROR_ISPRINTING, printer.printFile(wide).errorCode);
        assertEquals(ErrorCode.ERROR_SET_OVER_MARGIN, first.get().errorCode);
    }

    @Test
    public void printFileWithoutExtensionSendsExactlyItsBytes() throws Exception {
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        File raw = tmp.newFile("label");
        Files.write(raw.toPath(), bytes);
        assertEquals(ErrorCode.ERROR_NONE, printer.printFile(raw.getPath()).errorCode);
        assertArrayEquals(bytes, afterQueries());
    }

    @Test
    public void printPdfPrintsTheChosenPageOnAPjPrinterWithinTheEvaluationTime() throws Exception {
        StandInPrinter.model = "PJ_663";
        set(info -> {
            info.printerModel = PrinterInfo.Model.PJ_663;
            info.paperSize = PrinterInfo.PaperSize.A4;
        });
        // page 1 dark at its top, page 2 at its bottom
        File pdf = tmp.newFile("two.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int y : new int[] { 742, 0 }) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.addRect(0, y, 200, 100);
                    content.fill();
                }
            }
            doc.save(pdf);
        }
        PrinterStatus status = printer.printPDF(pdf.getPath(), 2);
        assertEquals(ErrorCode.ERROR_NONE, status.errorCode);
        assertEquals(3, status.batteryLevel);

        // the status request, two battery queries and 21 bytes before the header
        byte[] data = StandInPrinter.received();
        int header = 3 + 32 + 32 + 21;
        assertArrayEquals(new byte[] { 0x1B, 0x40, 0x1B, 0x7E, 0x68, (byte) 0xE4, 0x0C },
                Arrays.copyOfRange(data, header, header + 7));
        // A4 at 300 dpi: 3300 lines of 300 bytes
        assertEquals(header + 32 + 3300 * 303 + 1, data.length);
        assertEquals(0x0C, data[data.length - 1]);
        int line = header + 32 + 3;
        assertEquals(0, data[line + 100 * 303 + 10]);
        assertEquals(-1, data[line + 3200 * 303 + 10]);

        File text = tmp.newFile("text.pdf");
        Files.writeString(text.toPath(), "not a PDF");
        assertEquals(ErrorCode.ERROR_FILE_NOT_SUPPORTED, printer.printPDF(text.getPath(), 1).errorCode);

        Date firstUse = new Date(System.currentTimeMillis() - 63L * 24 * 60 * 60 * 1000);
        RuntimeEnvironment.getApplication().getSharedPreferences("PrinterPreferences", Context.MODE_PRIVATE).edit()
                .putString("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(firstUse)).commit();
        assertEquals(ErrorCode.ERROR_EVALUATION_TIMEUP, printer.printPDF(pdf.getPath(), 2).errorCode);
    }

    @Test
    public void templatePrintSendsTheTemplateCommands() throws Exception {
        assertFalse(printer.startPTTPrint(0, "UTF-8"));
        assertFalse(printer.startPTTPrint(100, "UTF-8"));
        assertTrue(printer.startPTTPrint(3, "UTF-8"));
        assertTrue(printer.replaceText("ab"));
        assertTrue(printer.replaceTextIndex("c", 12));
        assertFalse(printer.replaceTextIndex("x", 51));
        assertTrue(printer.replaceTextName("d", "name"));
        assertFalse(printer.replaceTextName("x", "a name of 21 letters!"));
        assertEquals(ErrorCode.ERROR_NONE, printer.flushPTTPrint().errorCode);
        assertArrayEquals("\u001Bia\u0003^TS003ab\t^OS12c\t^ONname\u0000d\t^FF\u001Bia\u0000\u001B@"
                .getBytes(StandardCharsets.US_ASCII), afterQueries());
    }

    @Test
    public void writeBytesSendsThem() throws Exception {
        byte[] bytes = { 0x1B, 0x40, 0x0A, 0x7F };
        assertEquals(ErrorCode.ERROR_NONE, printer.writeBytes(bytes).errorCode);
        assertArrayEquals(bytes, afterQueries());
    }
}
