/*
 * Runs the connect features against a local stub server launched as a separate Java process, which
 * the app reaches through the HTTP proxy settings. Test methods run in name order (a_ to d_) and
 * share one first run, so each depends on the state left by the one before. Covers the login
 * prompt and upload, stored credentials, connection and server failures, cancelling, and
 * downloading a plan with its limits.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.TimeZone;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Connect against the CareLink stand-in (stubs/CareLinkServer.java), and the activity plan after a download. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectTest extends PhoneTest {
    /**
     * Static, since the process, its upload log and its port must outlive each test for the next
     * ones.
     */
    static Process stub;
    static File log;
    static String port;
    static int code;

    @BeforeClass
    public static void startStub() throws Exception {
        // UTC fixes the date handling for the downloaded plan and upload checks.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        log = File.createTempFile("uploads", ".log");
        // Runs the stub's source directly with the test JVM's java launcher. It gets port 0, a
        // data file and the log path, and it prints the port it actually bound.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CareLinkServer.java",
            "0", "stubs/carelink-data.txt", log.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line;
        // Blocks until the stub prints its ready line, then takes the port after the last colon.
        while (!(line = out.readLine()).startsWith("CareLink stand-in listening on 127.0.0.1:")) { }
        port = line.substring(line.lastIndexOf(':') + 1);
        // The app's HTTP requests go through this proxy host and port, which is how they reach the
        // stub.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // Runs once for the class, so all four tests share the same saved profile and data.
        firstRun();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
        log.delete();
    }

    static String upload() throws Exception {
        choose("Upload Diaries");
        String text = alert("Connect Result");
        press("OK");
        list("CareLink Connect");
        return text;
    }

    @Test
    public void a_uploadAsksForLoginFirstThenSendsTheDiaries() throws Exception {
        openMenu(0, 1);
        form("Medication");
        type("Medication", "Aspirin");
        type("Dosage", "2");
        press("Save");
        alert("Medication Saved");
        press("OK");
        openMenu(2, 1);
        choose("Upload Diaries");
        form("Username/Password");
        type("Username", "alice");
        press("Save");
        // Only a username was typed, so saving is refused until the password is also filled.
        assertEquals("Please enter both username and password", alert("Username/Password"));
        press("OK");
        type("Password", "abc");
        press("Save");
        // The stub's log must show two uploads for alice: category 1 and category 13, the second
        // of size 25.
        assertEquals("2 sections uploaded for alice", alert("Connect Result"));
        String log = Files.readAllLines(ConnectTest.log.toPath()).toString();
        assertTrue(log, log.matches("\\[\\S+\tuser=alice\tclient=HL-MIDP-0001\tcategory=1\tsize=\\d+, "
            + "\\S+\tuser=alice\tclient=HL-MIDP-0001\tcategory=13\tsize=25\\]"));
        // Reaches the store through the midlet's controller by reflection.
        ActivityRecordStore store = (ActivityRecordStore) field(field(midlet, "controller"), "dataManager");
        // The password is stored as its MD5 hash. This value is the one CryptoTest asserts for
        // "abc".
        assertArrayEquals(new String[] {"alice", "900150983cd24fb0d6963f7d28e17f72"}, store.loadClinic());
        press("OK");
        list("CareLink Connect");
    }

    @Test
    public void b_helpAndUsername() throws Exception {
        choose("Help");
        assertTrue(text().startsWith("Go to www.carelink.example to get your username/web account"));
        press("Back");
        choose("Username");
        // The username saved by the upload is shown again, while the password field starts empty.
        assertEquals("Please enter your CareLink username and password below\n\nUsername:alice\nPassword:\n", text());
        type("Password", "abc");
        press("Save");
        assertEquals("Username & Password saved", alert("Username/Password"));
        press("OK");
        list("CareLink Connect");
    }

    @Test
    public void c_serverErrorsAndCancel() throws Exception {
        // Binding and then closing a socket yields a local port with no listener, so the upload
        // fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        closed.close();
        assertTrue(upload().startsWith("Error trying to connect to server:\n"));
        // A local HttpServer answers with the status in code, or with 200 after a 2 s delay when
        // code is 0. Its body "plain" cannot be decrypted.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            try { Thread.sleep(code == 0 ? 2000 : 0); } catch (InterruptedException e) { }
            x.sendResponseHeaders(code == 0 ? 200 : code, 5);
            x.getResponseBody().write("plain".getBytes());
            x.close();
        });
        fake.start();
        System.setProperty("http.proxyPort", "" + fake.getAddress().getPort());
        code = 500;
        assertEquals("Error uploading data to the server. Code:500", upload());
        code = 200;
        assertEquals("Error decrypting the data", upload());
        code = 0; // answers after 2 s: Cancel first, and no result comes after it
        choose("Upload Diaries");
        // Waits until the upload shows the ConnectScreen, so Cancel reaches that screen.
        while (!(display.getCurrent() instanceof ConnectScreen)) {
            Thread.sleep(20);
        }
        press("Cancel");
        List menu = list("CareLink Connect");
        // Waits past the 2 s delay. The menu must still be current, showing that the late answer
        // produced no result screen.
        Thread.sleep(2500);
        assertSame(menu, display.getCurrent());
        fake.stop(0);
        // Points the proxy back at the stub for the download test.
        System.setProperty("http.proxyPort", port);
    }

    @Test
    public void d_downloadStoresThePlanAndLimitsTheActivityMenuShows() throws Exception {
        choose("Download Plans/Limits");
        assertEquals("Activity Plan downloaded. \nActivity Totals Limits downloaded. \n"
            + "Tracked Activity Limits downloaded. \n", alert("Connect Result"));
        press("OK");
        press("Back");
        openMenu(0, 2);
        choose("View Activity Plan");
        // The plan list has a details entry followed by one entry per plan day from the stub's
        // data.
        assertEquals("Plan Details|06 January|07 January|08 January|", strings(list("Activity Plan")));
        choose("Plan Details");
        form("Info");
        assertEquals("TitleGetting active\n\n\nValidity Period06 January 2025 - 30 March 2025\n", text());
        press("Back");
        choose("07 January");
        form("07 January");
        assertEquals("Swim 20 minutes\n", text());
        press("Back");
        press("Back");
        choose("Activity Limits");
        // After the download, the limits lists show the items the stub sent.
        assertEquals("Choose Activity Item...| |1. Duration|2. Calories Burned|",
            strings(list("Activity Totals Limits")));
        press("Back");
        choose("Tracked Activities");
        assertEquals("Choose Activity...| |1. Running, 5 mph (12 min/mile)|", strings(list("Tracked Activity")));
    }
}
