/*
 * Checks the Printer service through its binder. It covers which action binds, when creation asks
 * to enable Bluetooth, that settings persist into a newly created service, and that calls survive
 * the parcelling of transact. It also covers PDF page counting and the bytes createPrnFile writes.
 * Each PrinterExample.bind builds a fresh service, so a value seen across binds has outlived the
 * service object that took it.
 */
package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {
    /**
     * TemporaryFolder deletes its files after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bindGivesThePrinterInterfaceForItsActionOnly() throws Exception {
        Printer service = Robolectric.buildService(Printer.class).create().get();
        IBinder binder = service.onBind(new Intent(IPrinter.class.getName()));
        // A fresh service reports MW_145BT as its model.
        assertEquals(Model.MW_145BT, IPrinter.Stub.asInterface(binder).getPrinterInfo().printerModel);
        assertNull(service.onBind(new Intent(Printer.ACTION)));
    }

    @Test
    public void createAsksToTurnBluetoothOnOnlyWhenItIsOff() {
        // Nothing has enabled the adapter yet, so create starts an ACTION_REQUEST_ENABLE activity.
        Robolectric.buildService(Printer.class).create();
        // getNextStartedActivity removes the intent it returns, so the later null check sees only
        // what the second create started.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());

        PrinterExample.pairStandIn();
        Robolectric.buildService(Printer.class).create();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void settingsAreSavedAndReadBackByANewService() throws Exception {
        PrinterInfo info = PrinterExample.bind().getPrinterInfo();
        info.printerModel = Model.PJ_663;
        info.paperSize = PrinterInfo.PaperSize.LETTER;
        info.orientation = PrinterInfo.Orientation.LANDSCAPE;
        info.numberOfCopies = 3;
        info.halftone = PrinterInfo.Halftone.ERRORDIFFUSION;
        info.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
        info.align = PrinterInfo.Align.RIGHT;
        info.valign = PrinterInfo.VAlign.BOTTOM;
        info.margin = new PrinterInfo.Margin(7, 9);
        info.pjCarbon = true;
        info.pjDensity = 8;
        info.pjFeedMode = PrinterInfo.PjFeedMode.PJ_FEED_MODE_FREE;
        // The settings are written through one service and read back through another.
        assertTrue(PrinterExample.bind().setPrinterInfo(info));

        PrinterInfo back = PrinterExample.bind().getPrinterInfo();
        // Comparing one list shows every field when any one of them differs.
        assertEquals(Arrays.asList(Model.PJ_663, PrinterInfo.PaperSize.LETTER, PrinterInfo.Orientation.LANDSCAPE,
                3, PrinterInfo.Halftone.ERRORDIFFUSION, PrinterInfo.PrintMode.FIT_TO_PAGE, PrinterInfo.Align.RIGHT,
                PrinterInfo.VAlign.BOTTOM, 7, 9, true, 8, PrinterInfo.PjFeedMode.PJ_FEED_MODE_FREE),
                Arrays.asList(back.printerModel, back.paperSize, back.orientation, back.numberOfCopies,
                        back.halftone, back.printMode, back.align, back.valign, back.margin.left,
                        back.margin.top, back.pjCarbon, back.pjDensity, back.pjFeedMode));

        // A density of 11 is not stored: a new service still reads 8.
        back.pjDensity = 11;
        PrinterExample.bind().setPrinterInfo(back);
        assertEquals(8, PrinterExample.bind().getPrinterInfo().pjDensity);
    }

    /** The service as another process sees it: each call goes through a Proxy and transact. */
    static IPrinter remote(IPrinter local) {
        // A bare Binder has no local interface attached, so asInterface returns the Proxy, and
        // onTransact passes its parcels to the real service's binder.
        return IPrinter.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.asBinder().transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void callsThroughTransactCarrySettingsAndStatus() throws Exception {
        IPrinter remote = remote(PrinterExample.bind());
        PrinterInfo info = remote.getPrinterInfo();
        info.paperSize = PrinterInfo.PaperSize.A6;
        info.margin = new PrinterInfo.Margin(3, 4);
        // The paper size and margin must survive parcelling in both directions.
        assertTrue(remote.setPrinterInfo(info));
        PrinterInfo back = remote.getPrinterInfo();
        assertEquals(PrinterInfo.PaperSize.A6, back.paperSize);
        assertEquals(4, back.margin.top);
        // a client sends only what it sets: the fields it leaves null travel as null
        PrinterInfo model = new PrinterInfo();
        model.printerModel = Model.MW_260;
        // Only the model is set, and the A6 stored before must remain, so null fields don't
        // overwrite stored ones.
        assertTrue(remote.setPrinterInfo(model));
        back = remote.getPrinterInfo();
        assertEquals(Model.MW_260, back.printerModel);
        assertEquals(PrinterInfo.PaperSize.A6, back.paperSize);

        // transfer is documented to give an empty status
        PrinterStatus status = remote.transfer("/any", 1, "name");
        assertEquals(PrinterInfo.ErrorCode.ERROR_NONE, status.errorCode);
        // A battery of -1 and 32 zero status bytes make up the empty status.
        assertEquals(-1, status.batteryLevel);
        assertArrayEquals(new byte[32], status.statusBytes);
    }

    @Test
    public void pdfPagesCountsThePagesOfAPdfAndZeroForAnythingElse() throws Exception {
        File pdf = tmp.newFile("two.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        // A .pdf name doesn't make a PDF: the count follows the content and gives 0 for text.
        File text = tmp.newFile("text.pdf");
        Files.writeString(text.toPath(), "not a PDF");
        IPrinter printer = PrinterExample.bind();
        assertEquals(2, printer.getPDFPages(pdf.getPath()));
        assertEquals(0, printer.getPDFPages(text.getPath()));
    }

    @Test
    public void createPrnFileWritesTheGivenBytesToTheCard() throws Exception {
        // This is an absolute /sdcard on the host. made records whether this test created it, so
        // cleanup removes only what the test made.
        File card = new File("/sdcard");
        boolean made = card.mkdir();
        try {
            byte[] data = new byte[1300];
            Arrays.fill(data, (byte) 0x47);
            // With 1300 bytes and a length of 1030, the file holds just the first 1030.
            assertTrue(Printer.createPrnFile(data, 1030));
            assertArrayEquals(Arrays.copyOf(data, 1030), Files.readAllBytes(new File(card, "test.prn").toPath()));
            // The one-argument form writes the whole array and replaces the earlier file, leaving
            // 2 bytes rather than 1030.
            Printer.createPrnFile(new byte[] { 1, 2 });
            assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(card, "test.prn").toPath()));
        } finally {
            if (made) {
                new File(card, "test.prn").delete();
                card.delete();
            }
        }
    }
}
