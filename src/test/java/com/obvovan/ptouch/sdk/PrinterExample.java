/*
 * Drives the Printer service by hand as a Robolectric test. run first pairs a bonded device, then
 * builds and binds the service and registers a callback that prints each message. It then turns
 * every semicolon-separated entry of the calls property into a reflective call. find picks the
 * method by name and argument count, convert parses each word into its parameter type, and show
 * prints the result. The closing report waits on StandInPrinter.received, which joins the
 * connections opened so far before it reads its file.
 */
package com.obvovan.ptouch.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.obvovan.ptouch.standin.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example: does the host's part (pairs the stand-in printer, creates the Printer service and
 * binds to it) and makes the calls of -Dcalls="method arg ...; method arg ...", printing each result.
 * Arguments follow the parameter types: int, String ("quoted" for spaces), byte[] as hex, and
 * PrinterInfo as field=value pairs over the current settings (margin=left,top).
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

    /** Bluetooth on and the stand-in printer among the bonded devices. */
    static void pairStandIn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // StandInPrinter opens no socket while the adapter is off, and creating Printer with
        // Bluetooth off asks the user to turn it on, so this must run before bind.
        shadowOf(adapter).setEnabled(true);
        // The bonded set becomes this one device, whose shadow is StandInPrinter.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:80:92:00:00:01")));
    }

    /** Creates the service as Android does and binds with the IPrinter action. */
    static IPrinter bind() {
        Printer service = Robolectric.buildService(Printer.class).create().get();
        // The action must be the IPrinter interface name; with Printer.ACTION, onBind gives null.
        return IPrinter.Stub.asInterface(service.onBind(new Intent(IPrinter.class.getName())));
    }

    @Test
    public void run() throws Exception {
        pairStandIn();
        IPrinter printer = bind();
        printer.registerCallback(new IPrinterCallback.Stub() {
            @Override
            public void msgChanged(String s) {
                System.out.println("  message " + s);
            }
        });
        for (String call : System.getProperty("calls", "getPrinterInfo").split(";")) {
            List<String> words = new ArrayList<>();
            // A word is either quoted text, kept with its spaces but without its quotes, or a run
            // of non-space characters: getPDFPages "/x y.pdf" gives [getPDFPages, /x y.pdf].
            Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(call);
            while (m.find()) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            // Empty entries, as from a trailing ';', are skipped before anything is printed.
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + call.trim());
            // The count leaves out the method name.
            Method method = find(words.get(0), words.size() - 1);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A PrinterInfo parameter takes every remaining word as field=value over the
                // settings the service holds now, so unnamed fields keep their values:
                // setPrinterInfo numberOfCopies=2 margin=3,4 changes only those two.
                if (types[i] == PrinterInfo.class) {
                    PrinterInfo info = printer.getPrinterInfo();
                    for (String pair : words.subList(i + 1, words.size())) {
                        // The limit of 2 keeps any further '=' inside the value.
                        String[] kv = pair.split("=", 2);
                        // Only public fields are found; an unknown name throws out of run.
                        Field field = PrinterInfo.class.getField(kv[0]);
                        field.set(info, convert(field.getType(), kv[1]));
                    }
                    args[i] = info;
                } else {
                    args[i] = convert(types[i], words.get(i + 1));
                }
            }
            // Static Printer methods such as createPrnFile are invoked with no receiver.
            Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : printer, args);
            System.out.println("< " + show(result));
        }
        System.out.println("the printer received " + StandInPrinter.received().length + " bytes, kept in "
                + StandInPrinter.received.getAbsolutePath());
    }

    /** An IPrinter method, or a static one of Printer, by name and number of arguments. */
    private static Method find(String name, int count) throws NoSuchMethodException {
        // IPrinter is searched first, so its method wins over a static Printer method with the
        // same name.
        for (Class<?> owner : List.of(IPrinter.class, Printer.class)) {
            for (Method method : owner.getMethods()) {
                List<Class<?>> types = List.of(method.getParameterTypes());
                // Instance methods of Printer are skipped. A method taking PrinterInfo matches any
                // count, since its pairs vary in number.
                if (method.getName().equals(name)
                        && (owner == IPrinter.class || Modifier.isStatic(method.getModifiers()))
                        && (types.size() == count || types.contains(PrinterInfo.class))) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(name + " with " + count + " arguments");
    }

    /**
     * The raw Enum cast lets Enum.valueOf take a type known only at run time.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, String value) {
        // The checks run in order, and any other type, String included, gets the word itself. For
        // example, byte[] "0a0b" gives {10, 11}, an enum needs the exact constant name, and Margin
        // "7,9" gives left 7, top 9.
        if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == byte[].class) {
            return HexFormat.of().parseHex(value);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        } else if (type == PrinterInfo.Margin.class) {
            String[] lt = value.split(",");
            return new PrinterInfo.Margin(Integer.parseInt(lt[0]), Integer.parseInt(lt[1]));
        }
        return value;
    }

    private static String show(Object result) throws IllegalAccessException {
        if (result instanceof PrinterStatus) {
            PrinterStatus status = (PrinterStatus) result;
            return status.errorCode + " battery " + status.batteryLevel + " status "
                    + HexFormat.of().formatHex(status.statusBytes);
        } else if (result instanceof PrinterInfo) {
            StringBuilder text = new StringBuilder();
            // Each public instance field prints as name=value, so a printed line can be pasted
            // back as setPrinterInfo arguments.
            for (Field field : PrinterInfo.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    Object value = field.get(result);
                    // A Margin prints as left,top, the form convert parses.
                    if (value instanceof PrinterInfo.Margin) {
                        value = ((PrinterInfo.Margin) value).left + "," + ((PrinterInfo.Margin) value).top;
                    }
                    text.append(field.getName()).append('=').append(value).append(' ');
                }
            }
            return text.toString().trim();
        }
        return String.valueOf(result);
    }
}
