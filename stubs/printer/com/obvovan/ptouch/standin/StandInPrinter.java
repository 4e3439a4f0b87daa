/*
 * Stand-in for the printer, a device that can't be had here. It is a Robolectric shadow of
 * BluetoothDevice (listed in robolectric.properties) that sits at the far end of each RFCOMM socket
 * the print service opens: it reads what the service writes, answers status requests, battery
 * queries and print commands from its own state, and appends every byte it receives to a file.
 * As on Android, no socket is made while Bluetooth is off.
 */
package com.obvovan.ptouch.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class StandInPrinter extends ShadowBluetoothDevice {
    /** The serial-port service record, the only one a printer answers. */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Bytes 3 and 4 of the status reply of each model. */
    private static final Map<String, String> MODEL_IDS = Map.of("MW_140BT", "23", "MW_145BT", "25",
            "MW_260", "24", "PJ_560", "50", "PJ_562", "52", "PJ_563", "53", "PJ_662", "63", "PJ_663", "64");

    /**
     * Its state, from the system properties printer.model (a PrinterInfo.Model name), printer.paper,
     * printer.charge (0 to 100), printer.received (the file it appends what it receives to) and
     * printer.reach (the bytes a connection takes before its link drops, as out of range).
     */
    public static String model;
    public static boolean paper;
    public static int charge;
    public static File received;
    public static long reach;

    private static final List<Thread> connections = new ArrayList<>();

    static {
        resetState();
        // each run starts a new record
        received.delete();
    }

    /** Back to the state the system properties give. */
    public static void resetState() {
        model = System.getProperty("printer.model", "MW_145BT");
        paper = Boolean.parseBoolean(System.getProperty("printer.paper", "true"));
        charge = Integer.getInteger("printer.charge", 100);
        received = new File(System.getProperty("printer.received", "target/stand-in-printer.prn"));
        reach = Long.getLong("printer.reach", Long.MAX_VALUE);
    }

    /** Waits until every connection so far has ended, then gives what the file holds. */
    public static byte[] received() throws IOException, InterruptedException {
        List<Thread> ended;
        synchronized (connections) {
            ended = new ArrayList<>(connections);
            connections.clear();
        }
        for (Thread connection : ended) {
            connection.join(60000);
        }
        return received.exists() ? Files.readAllBytes(received.toPath()) : new byte[0];
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            throw new IOException("Bluetooth is off");
        }
        // Android creates an RFCOMM socket for any UUID and finds out about a missing service
        // record only on connect; here an unknown UUID throws at once.
        if (!SERIAL_PORT.equals(uuid)) {
            throw new IOException("no service record " + uuid);
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Thread connection = new Thread(() -> serve(socket), "stand-in printer");
        connection.setDaemon(true);
        synchronized (connections) {
            connections.add(connection);
        }
        connection.start();
        return socket;
    }

    /**
     * Reads until the service has closed the socket and every byte it wrote is taken, or until the
     * link drops: then what the service writes fails.
     */
    private static void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        InputStream in = pipes.getOutputStreamSink();
        OutputStream out = pipes.getInputStreamFeeder();
        byte[] data = new byte[8192];
        int have = 0;
        long skip = 0;
        long taken = 0;
        boolean connected = false;
        try (OutputStream record = new FileOutputStream(received, true)) {
            while (true) {
                int available = in.available();
                if (available == 0) {
                    if (socket.isConnected()) {
                        connected = true;
                    } else if (connected) {
                        return;
                    }
                    Thread.sleep(1);
                    continue;
                }
                int n = in.read(data, have, Math.min(available, data.length - have));
                synchronized (in) {
                    in.notifyAll(); // wakes a writer that waits for room
                }
                record.write(data, have, n);
                record.flush();
                taken += n;
                if (taken >= reach) {
                    in.close();
                    return;
                }
                have += n;
                int i = 0;
                while (i < have) {
                    if (skip > 0) {
                        int k = (int) Math.min(skip, have - i);
                        i += k;
                        skip -= k;
                        continue;
                    }
                    int length = step(data, i, have, out);
                    if (length < 0) {
                        break;
                    }
                    skip = length;
                }
                System.arraycopy(data, i, data, 0, have - i);
                have -= i;
            }
        } catch (IOException | InterruptedException e) {
            // the service's end is gone
        }
    }

    /**
     * The length of the command at data[i], answering it where it asks for an answer; -1 while too
     * few bytes are there to tell. Raster lines ('G' n1 n2) are stepped over by their count.
     */
    private static int step(byte[] data, int i, int have, OutputStream out) {
        int left = have - i;
        switch (data[i]) {
            case 0x1B:
                if (left < 3) {
                    return left == 2 && data[i + 1] == '@' ? 2 : -1;
                }
                switch (data[i + 1]) {
                    case '@':
                        return 2;
                    case '^':
                        return 3;
                    case 'i':
                        if (data[i + 2] == 'S') {
                            answer(out, status(0x00));
                            return 3;
                        }
                        return data[i + 2] == 'a' ? 4 : 3;
                    case '~':
                        if (data[i + 2] == 'f') {
                            return 4;
                        }
                        if (data[i + 2] != 'e') {
                            return 5;
                        }
                        if (left < 5) {
                            return -1;
                        }
                        if (data[i + 3] != 'P') {
                            return 5;
                        }
                        // power type (01: battery), then its reading
                        answer(out, new byte[] { data[i + 4] == 5 ? (byte) 0x01 : reading() });
                        return 6;
                    default:
                        return 2;
                }
            case 'U':
                if (left < 4) {
                    return -1;
                }
                if (data[i + 1] == 0x0E) {
                    answer(out, new byte[] { data[i + 2] == 4 ? reading() : (byte) charge });
                }
                return 4;
            case 'M':
                return 2;
            case 'G':
                return left < 3 ? -1 : 3 + ((data[i + 1] & 0xFF) | (data[i + 2] & 0xFF) << 8);
            case 0x1A:
            case 0x0C:
                // printing completed, then the phase change (byte 19 is 0x00)
                answer(out, status(0x01));
                answer(out, status(0x06));
                return 1;
            default:
                return 1;
        }
    }

    /** The battery's reading: 0x80 when empty up to 0xFF when full. */
    private static byte reading() {
        return (byte) (0x80 + charge * 127 / 100);
    }

    /** A 32-byte status reply of the given kind (byte 18). */
    private static byte[] status(int kind) {
        byte[] status = new byte[32];
        status[0] = (byte) 0x80;
        status[1] = 0x20;
        status[2] = 0x42;
        String id = MODEL_IDS.getOrDefault(model, "00");
        status[3] = (byte) id.charAt(0);
        status[4] = (byte) id.charAt(1);
        byte loaded = (byte) (paper ? 0x01 : 0x00);
        status[10] = loaded;
        // MW: byte 11 is the cassette, which stays in; PJ: byte 11 is the paper
        status[11] = model.startsWith("MW") ? 0x01 : loaded;
        status[17] = loaded;
        status[18] = (byte) kind;
        return status;
    }

    private static void answer(OutputStream out, byte[] reply) {
        try {
            out.write(reply);
            out.flush();
        } catch (IOException e) {
            // nobody reads any more
        }
    }
}
