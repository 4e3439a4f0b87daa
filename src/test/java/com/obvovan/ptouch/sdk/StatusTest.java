/*
 * Builds 32-byte printer replies by hand and checks what MwStatus and PjStatus make of them
 * through setStatusData, checkStatus and getError. It also feeds answer bytes to getBatteryLevel
 * and checks both the level and the queries written. Each test reuses one status object, so the
 * order of its assertions matters. An overheat error carries into a later print-complete reply,
 * and PjStatus sets and clears the shared static Parameter.mMode9.
 */
package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** How MwStatus and PjStatus read the printer's replies and its battery. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    /** A loaded printer's reply with the model bytes and the given bytes changed, as checkStatus reads it. */
    private static String check(Status status, String id, int... changes) {
        // This is the reply of a loaded printer. Bytes 3 and 4 carry the model id as two
        // characters, and bytes 10, 11 and 17 are 1, the same layout StandInPrinter sends.
        byte[] reply = new byte[32];
        reply[0] = (byte) 0x80;
        reply[1] = 0x20;
        reply[2] = 0x42;
        reply[3] = (byte) id.charAt(0);
        reply[4] = (byte) id.charAt(1);
        reply[10] = 1;
        reply[11] = 1;
        reply[17] = 1;
        // changes holds index, value pairs: check(mw, "25", 11, 0x0F) sets byte 11 to 0x0F.
        for (int i = 0; i < changes.length; i += 2) {
            reply[changes[i]] = (byte) changes[i + 1];
        }
        status.setStatusData(reply);
        // The reply must be set before checkStatus reads it. The result joins the process status
        // and the error with a space.
        return status.checkStatus() + " " + status.getError();
    }

    private static int battery(Status status, ByteArrayOutputStream sent, int... replies) {
        // The replies are the printer's answers, read in order. Resetting sent leaves only this
        // call's queries in it.
        byte[] in = new byte[replies.length];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) replies[i];
        }
        sent.reset();
        return status.getBatteryLevel(new ByteArrayInputStream(in), sent);
    }

    private static byte[] command(int... bytes) {
        // Queries go out as 32-byte blocks, so the expected one is zero-padded to that size.
        byte[] command = new byte[32];
        for (int i = 0; i < bytes.length; i++) {
            command[i] = (byte) bytes[i];
        }
        return command;
    }

    @Test
    public void mwRepliesGiveTheirProcessStatusAndError() {
        MwStatus mw = new MwStatus();
        // The model decides which id bytes match: "24" fails against the "25" of MW_145BT.
        mw.setModel(Model.MW_145BT);
        assertEquals("PROCESS_REPLY_OK ERROR_NONE", check(mw, "25"));
        // A zero in byte 1 means no printer was found.
        assertEquals("PROCESS_ERROR_OCCURED ERROR_BROTHER_PRINTER_NOT_FOUND", check(mw, "25", 1, 0));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_NOT_SAME_MODEL", check(mw, "24"));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_WRONG_CASSETTE_DIRECT", check(mw, "25", 11, 0x0F));
        // On an MW, byte 11 is the cassette, and 0x0F and 0x0A give different errors.
        assertEquals("PROCESS_ERROR_OCCURED ERROR_NO_CASSETTE", check(mw, "25", 11, 0x0A));
        // Bytes 10 and 17 both at zero read as feed or cassette empty.
        assertEquals("PROCESS_ERROR_OCCURED ERROR_FEED_OR_CASSETTE_EMPTY", check(mw, "25", 10, 0, 17, 0));
        // error replies: byte 8 is read first, then byte 9
        assertEquals("PROCESS_ERROR_OCCURED ERROR_PAPER_JAM", check(mw, "25", 18, 2, 8, 0x04, 9, 0x20));
        // Only byte 8 differs from the jam case, and 0x05 reads as overheat.
        assertEquals("PROCESS_ERROR_OCCURED ERROR_OVERHEAT", check(mw, "25", 18, 2, 8, 0x05, 9, 0x20));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_COMMUNICATION_ERROR", check(mw, "25", 18, 2, 9, 0x02));
        // Byte 18 is the reply kind. Kind 5 reads byte 23: 3 starts cooling, 4 ends it and clears
        // the error, and 9 is a communication error.
        assertEquals("PROCESS_COOLING_START ERROR_OVERHEAT", check(mw, "25", 18, 5, 23, 3));
        // printing completed keeps the error there was
        assertEquals("PROCESS_PRINT_COMPLETE ERROR_OVERHEAT", check(mw, "25", 18, 1));
        assertEquals("PROCESS_COOLING_END ERROR_NONE", check(mw, "25", 18, 5, 23, 4));
        // Kind 6 reads byte 19: 0 gives edit, 1 gives normal and 2 gives a communication error.
        assertEquals("PROCESS_REPLY_EDIT ERROR_NONE", check(mw, "25", 18, 6));
        assertEquals("PROCESS_REPLY_NORMAL ERROR_NONE", check(mw, "25", 18, 6, 19, 1));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_COMMUNICATION_ERROR", check(mw, "25", 18, 7));
        // A plain reply after an error gives OK and ERROR_NONE again.
        assertEquals("PROCESS_REPLY_OK ERROR_NONE", check(mw, "25"));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_COMMUNICATION_ERROR", check(mw, "25", 18, 6, 19, 2));
        assertEquals("PROCESS_REPLY_OK ERROR_NONE", check(mw, "25"));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_COMMUNICATION_ERROR", check(mw, "25", 18, 5, 23, 9));
    }

    @Test
    public void mwBatteryLevelsFollowTheModelAndItsThresholds() {
        MwStatus mw = new MwStatus();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        mw.setModel(Model.MW_145BT);
        // For MW_145BT, one query goes out and one answer byte maps to a level. 0xC2 gives 3, 0xB7
        // gives 2 and 0xB6 gives 1, so the step from 2 to 1 lies between the last two.
        assertEquals(3, battery(mw, sent, 0xC2));
        assertArrayEquals(command(0x1B, 0x69, 0x61, 0x01, 0x55, 0x0E, 0x04, 0x01), sent.toByteArray());
        assertEquals(2, battery(mw, sent, 0xB7));
        assertEquals(1, battery(mw, sent, 0xB6));
        mw.setModel(Model.MW_260);
        // MW_260 sends a different query and returns the answer byte unchanged: 0x55 gives 85.
        assertEquals(0x55, battery(mw, sent, 0x55));
        assertArrayEquals(command(0x1B, 0x69, 0x61, 0x01, 0x55, 0x0E, 0x05, 0x00), sent.toByteArray());
        mw.setModel(Model.MW_140BT);
        // MW_140BT sends nothing and reports -1 without reading the answer.
        assertEquals(-1, battery(mw, sent, 0x55));
        assertEquals(0, sent.size());
    }

    @Test
    public void pjRepliesGiveTheirProcessStatusErrorAndMode9() {
        PjStatus pj = new PjStatus();
        pj.setModel(Model.PJ_663);
        // Byte 15 at 1 makes PjStatus set the static Parameter.mMode9.
        assertEquals("PROCESS_REPLY_OK ERROR_NONE", check(pj, "64", 15, 1));
        assertTrue(Parameter.mMode9);
        // The next reply, with byte 15 at 0 and the wrong model, leaves the flag false.
        assertEquals("PROCESS_ERROR_OCCURED ERROR_NOT_SAME_MODEL", check(pj, "63"));
        assertFalse(Parameter.mMode9);
        // A changed byte 2 means no printer was found.
        assertEquals("PROCESS_ERROR_OCCURED ERROR_BROTHER_PRINTER_NOT_FOUND", check(pj, "64", 2, 0x41));
        // On a PJ, byte 11 is the paper.
        assertEquals("PROCESS_ERROR_OCCURED ERROR_PAPER_EMPTY", check(pj, "64", 11, 0));
        // Byte 8 of an error reply decides the error: 0x08 is battery empty, 0x02 is paper empty
        // and 0x04 is a communication error.
        assertEquals("PROCESS_ERROR_OCCURED ERROR_BATTERY_EMPTY", check(pj, "64", 18, 2, 8, 0x08));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_PAPER_EMPTY", check(pj, "64", 18, 2, 8, 0x02));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_COMMUNICATION_ERROR", check(pj, "64", 18, 2, 8, 0x04));
        // overheating is an error on a PJ
        assertEquals("PROCESS_ERROR_OCCURED ERROR_OVERHEAT", check(pj, "64", 18, 5, 22, 3));
        assertEquals("PROCESS_PRINT_COMPLETE ERROR_OVERHEAT", check(pj, "64", 18, 1));
        assertEquals("PROCESS_COOLING_END ERROR_NONE", check(pj, "64", 18, 5, 22, 4));
        assertEquals("PROCESS_REPLY_EDIT ERROR_NONE", check(pj, "64", 18, 6));
        assertEquals("PROCESS_REPLY_NORMAL ERROR_NONE", check(pj, "64", 18, 6, 19, 1));
        // Reply kind 9 reads as a communication error.
        assertEquals("PROCESS_ERROR_OCCURED ERROR_COMMUNICATION_ERROR", check(pj, "64", 18, 9));
        assertEquals("PROCESS_REPLY_OK ERROR_NONE", check(pj, "64"));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_COMMUNICATION_ERROR", check(pj, "64", 18, 6, 19, 2));
        assertEquals("PROCESS_REPLY_OK ERROR_NONE", check(pj, "64"));
        assertEquals("PROCESS_ERROR_OCCURED ERROR_COMMUNICATION_ERROR", check(pj, "64", 18, 5, 22, 9));
        // PJ_560 is not told apart by its model bytes
        pj.setModel(Model.PJ_560);
        // PJ_560 accepts the id "00".
        assertEquals("PROCESS_REPLY_OK ERROR_NONE", check(pj, "00"));
    }

    @Test
    public void pjBatteryLevelsFollowThePowerTypeAndItsThresholds() {
        // No model is set here, so the levels depend only on the two answer bytes.
        PjStatus pj = new PjStatus();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The answers are two bytes, the power type and then the reading. The queries fill two
        // 32-byte blocks: the first holds two commands, the second the reading query.
        assertEquals(3, battery(pj, sent, 0x01, 0x97));
        byte[] queries = sent.toByteArray();
        assertArrayEquals(command(0x1B, 0x69, 0x61, 0x00, 0x1B, 0x7E, 0x65, 0x50, 0x05, 0x00),
                Arrays.copyOf(queries, 32));
        assertArrayEquals(command(0x1B, 0x7E, 0x65, 0x50, 0x04, 0x04), Arrays.copyOfRange(queries, 32, 64));
        // With power type 1, 0x97 gives 3, 0x84 gives 2 and 0x83 gives 1.
        assertEquals(2, battery(pj, sent, 0x01, 0x84));
        assertEquals(1, battery(pj, sent, 0x01, 0x83));
        // Power type 2 turns at lower readings: 0x74 gives 3, 0x6B gives 2 and 0x6A gives 1.
        assertEquals(3, battery(pj, sent, 0x02, 0x74));
        assertEquals(2, battery(pj, sent, 0x02, 0x6B));
        assertEquals(1, battery(pj, sent, 0x02, 0x6A));
        // Power type 0 gives 0 even at a reading of 0xFF, and type 3 gives -1.
        assertEquals(0, battery(pj, sent, 0x00, 0xFF));
        assertEquals(-1, battery(pj, sent, 0x03, 0x97));
    }
}
