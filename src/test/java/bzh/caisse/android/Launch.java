/*
 * Drives the real MainActivity from a file of raw bridge messages and prints what comes back, for
 * checking the app by hand rather than by assertion. A printer at the saved address receives the
 * output, the till page is built through Till, and each file line goes to the CaisseNative bridge
 * unchanged. Nothing here fails on a wrong reply; only a missing file, a non-isolated network or
 * an I/O error stops the run.
 */
package bzh.caisse.android;

import android.widget.TextView;

import bzh.caisse.stubs.PrinterStandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, with Robolectric as MainActivity's host: the printer stand-in on 10.77.0.9 saved as
 * the printer, the app started, then each line of the file -Dlaunch names posted from the page.
 * mvn -q test -Dtest=Launch -Dlaunch=src/test/java/bzh/caisse/android/launch.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        // Refuses to run unless loopback is the only network interface, so the printer socket and
        // anything the app opens stay local.
        Till.isolated();
        try (PrinterStandIn printer = new PrinterStandIn("10.77.0.9")) {
            // Written before Till is built, so the activity already finds the printer address in
            // the "terminal" preferences when it starts.
            RuntimeEnvironment.getApplication().getSharedPreferences("terminal", 0).edit()
                    .putString("printerIp", "10.77.0.9").commit();
            Till till = new Till();
            StringBuilder bar = new StringBuilder("Barre :");
            // Lists every bar button's label in brackets, in child order, to show what the till
            // drew at start.
            for (int i = 0; i < till.bar.getChildCount(); i++) bar.append(" [").append(((TextView) till.bar.getChildAt(i)).getText()).append(']');
            System.out.println(bar + "\nPage : " + till.web.getUrl());
            for (String line : Files.readAllLines(Path.of(System.getProperty("launch")))) {
                // The line is posted as it stands, without the id and op that Till.post adds, so
                // each file line must be a whole message.
                List<String> replies = SupportLibReflectionUtil.post(till.web, "CaisseNative", line);
                try {
                    // Waits at most 20 seconds; await signals the timeout with AssertionError,
                    // which is caught so one silent message does not end the run.
                    Till.await(() -> !replies.isEmpty());
                } catch (AssertionError none) {
                    // Printed as an empty list: the app dropped the message.
                }
                System.out.println("> " + line + "\n< " + replies);
            }
            // Gives the printer time to receive bytes sent by the last messages before its text is
            // read.
            Thread.sleep(500);
            System.out.println("Imprimé :\n" + printer.text());
        }
    }
}
