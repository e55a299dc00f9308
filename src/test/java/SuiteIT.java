/*
 * Drives the Registration and MHoroscope MIDlets inside MicroEmulator's Headless runner, with
 * record stores kept as files and the HoroscopeServer process on localhost:18080 behind them. The
 * server runs once for the whole class, while each test wipes the record-store files and restarts
 * Registration, so users the server holds outlast a test but phone data does not. Helpers poll the
 * current screen by title, press commands by label and fill TextFields in form order; silence
 * swaps the server for a socket that never answers.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.*;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlets as MicroEmulator hosts them, headless, against the stand-in server of stubs/.
 * The phone's record stores are files under the user.home that the pom sets, so that they outlast one start.
 */
public class SuiteIT {
    /**
     * Shared by all tests; tests that call silence restart it through startServer in a finally
     * block.
     */
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server's single source file with this JDK's java launcher; merging stderr into
        // stdout makes a startup error the line read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HoroscopeServer.java").redirectErrorStream(true).start();
        // Reading the first line blocks until the server prints its banner, which it does only
        // after binding the port.
        assertTrue(server.inputReader().readLine().startsWith("stand-in server"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Each test begins with an empty phone store and the Registration MIDlet. */
    @Before
    public void startRegistration() throws InterruptedException {
        // listFiles gives null when the directory does not exist yet, which the loop condition
        // allows for.
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) stores[i].delete();
        start("CoolazRegistrationMIDlet");
    }

    /** Starts a MIDlet as the README's start command does, headless. */
    static void start(String midlet) throws InterruptedException {
        // Remembered so the wait below can tell when the newly started MIDlet has replaced it.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--quiet", "--rms", "file", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", midlet});
        while (MIDletBridge.getCurrentMIDlet() == before || display() == null) Thread.sleep(10);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable await(String title) throws InterruptedException {
        // Polls up to 100 times at 100 ms each, about ten seconds in all.
        for (int i = 0; i < 100; i++) {
            Displayable current = display() == null ? null : display().getCurrent();
            if (current != null && title.equals(current.getTitle())) {
                return current;
            }
            Thread.sleep(100);
        }
        Displayable current = display().getCurrent();
        // The failure names the screen that is showing instead, with its text when it is an Alert,
        // such as a validation message.
        fail("no screen " + title + " but " + current.getTitle() + (current instanceof Alert ? ((Alert) current).getString() : ""));
        return null;
    }

    static void awaitSplash() throws InterruptedException {
        for (int i = 0; i < 500 && !(display().getCurrent() instanceof Splash); i++) Thread.sleep(10);
        assertTrue(display().getCurrent() instanceof Splash);
    }

    /** Answers the alert's text and dismisses it. */
    static String awaitAlert() throws InterruptedException {
        // Alerts are found by the title Alert and dismissed with their OK command.
        String text = ((Alert) await("Alert")).getString();
        press("OK");
        return text;
    }

    /** Stops the stand-in and holds its port with a server that takes connections and never answers them. */
    static ServerSocket silence() throws Exception {
        stopServer();
        // waitFor makes sure the process has exited and released port 18080 before the socket
        // binds it.
        server.waitFor();
        // The bound socket never calls accept, so the system queues incoming connections in its
        // backlog of 50 and the client's requests hang instead of being refused.
        return new ServerSocket(18080, 50, InetAddress.getByName("localhost"));
    }

    /** Presses the command on a thread of its own, which must be done at once, whatever the server does. */
    static void pressAtOnce(String label) throws InterruptedException {
        // This one-slot array carries any failure back to this thread, since the lambda can only
        // capture effectively final locals.
        Throwable[] failure = new Throwable[1];
        Thread press = new Thread(() -> {
            try {
                press(label);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        press.start();
        press.join(2000);
        assertFalse(label + " waits for the server", press.isAlive());
        assertNull(label + " failed: " + failure[0], failure[0]);
    }

    static void press(String label) {
        // Fires the first command on the current screen whose label matches exactly, through the
        // display's commandAction.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, display().getCurrent());
                return;
            }
        }
        fail("no command " + label);
    }

    static Form fill(String title, String... values) throws InterruptedException {
        // Sets the first values.length items in order, and these must be TextFields; items past
        // them keep their text.
        Form form = (Form) await(title);
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        return form;
    }

    static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** Exit: MicroEmulator shows its launcher; then the other MIDlet starts. */
    static void exitAndStart(String midlet) throws InterruptedException {
        while (!(display().getCurrent() instanceof Form)) Thread.sleep(10);
        // Exit is pressed only once a Form is showing; MicroEmulator then shows its launcher,
        // titled Launcher, before the next MIDlet is started.
        press("Exit");
        await("Launcher");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        start(midlet);
    }

    static void awaitThanks() throws InterruptedException {
        // The thank-you text comes only after the server's answer, so the form is polled up to 100
        // × 100 ms before the assertion.
        for (int i = 0; i < 100 && !text((Form) await("Registration")).startsWith("Thank-you for registering."); i++) Thread.sleep(100);
        assertTrue(text((Form) await("Registration")).startsWith("Thank-you for registering."));
    }

    static void storeUser(String... values) throws Exception {
        // open does not create the store, so the store must already exist.
        UserStore store = new UserStore();
        store.open("UserDetails");
        // Values are added in order, so on an empty store they get record ids 1, 2 and so on.
        for (int i = 0; i < values.length; i++) store.addRecord(values[i]);
    }

    static void register(String user, String mobile) throws InterruptedException {
        fill("Registration", "Ann", "Lee", user, "ann@example.org", mobile);
        press("Register");
    }

    /**
     * Registers, then restarts as MHoroscope and logs in with the username and password that the
     * Login form is expected to hold already.
     */
    static void login(String user, String mobile) throws InterruptedException {
        register(user, mobile);
        awaitThanks();
        exitAndStart("MHoroscope");
        awaitSplash();
        await("Login");
        press("Login");
        await("Enter Details");
    }

    @Test
    public void firstStartShowsSplashThenRegistrationForm() throws Exception {
        awaitSplash();
        Form form = (Form) await("Registration");
        String labels = "";
        for (int i = 0; i < form.size(); i++) labels += form.get(i).getLabel() + ";";
        assertEquals("First Name;Last Name;User Name;Email;Mobile Number;", labels);
    }

    @Test
    public void registerValidatesThenStoresTheSixValues() throws Exception {
        String[] alerts = {"Enter first name", "Enter last name", "Enter a username name", "Enter email address", "Enter mobile phone number"};
        String[] values = {"Ann", "Lee", "ann1", "ann@example.org", "5551"};
        for (int i = 0; i < alerts.length; i++) {
            // Fills only the first i fields, so the i-th alert is the one for the first empty
            // field; with i = 0 nothing is filled.
            fill("Registration", Arrays.copyOf(values, i));
            press("Register");
            assertEquals(alerts[i], awaitAlert());
        }
        register("ann1", "5551");
        awaitThanks();
        UserStore store = new UserStore();
        store.open("UserDetails");
        String stored = "";
        // Record ids 1 to 6 hold the username, the eight-character password the server made, first
        // name, last name, email and mobile number.
        for (int i = 1; i <= 6; i++) stored += new String(store.getRecord(i)) + ";";
        assertTrue(stored, stored.matches("ann1;[a-z0-9]{8};Ann;Lee;ann@example.org;5551;"));
    }

    @Test
    public void registerRejectsTakenUserNameAndMobileNumber() throws Exception {
        register("bob1", "5552");
        awaitThanks();
        // This wipes the phone store only; the server still holds bob1 and 5552, so it rejects
        // both repeats.
        startRegistration();
        register("bob1", "5553");
        assertEquals("Username exists Try another", awaitAlert());
        register("bob2", "5552");
        assertEquals("Mobile Number already registered", awaitAlert());
    }

    @Test
    public void registeredStartShowsDetails() throws Exception {
        storeUser("cid", "secret", "Cid", "Moe", "cid@example.org", "5554");
        exitAndStart("CoolazRegistrationMIDlet");
        assertEquals("You are already registered ", awaitAlert());
        assertEquals("Username\ncid\nPassword\nsecret\nFirst-Name\nCid\nLast-Name\nMoe\nEmail\ncid@example.org\n"
                + "Mobile Number\n5554\n\nGo to our website to update your details.", text((Form) await("Your Details")));
    }

    @Test
    public void horoscopeAsksToRegisterFirst() throws Exception {
        exitAndStart("MHoroscope");
        awaitSplash();
        assertEquals("You must register using the Registration MIDlet.\nIt's FREE!", text((Form) await("Your Horoscope")));
    }

    @Test
    public void horoscopeLoginFormHoldsStoredUser() throws Exception {
        storeUser("dee", "pw1");
        exitAndStart("MHoroscope");
        awaitSplash();
        Form login = (Form) await("Login");
        assertEquals("dee", ((TextField) login.get(0)).getString());
        assertEquals("pw1", ((TextField) login.get(1)).getString());
    }

    @Test
    public void loginChecksFieldsAndPassword() throws Exception {
        register("eve1", "5555");
        awaitThanks();
        exitAndStart("MHoroscope");
        awaitSplash();
        Form login = (Form) await("Login");
        String password = ((TextField) login.get(1)).getString();
        fill("Login", "eve1", "");
        press("Login");
        assertEquals("Username/Password can't be empty!", awaitAlert());
        fill("Login", "eve1", "wrong");
        press("Login");
        assertEquals("Invalid Username/Password!", awaitAlert());
        assertEquals("", ((TextField) login.get(0)).getString() + ((TextField) login.get(1)).getString());
        fill("Login", "eve1", password);
        press("Login");
        await("Enter Details");
    }

    @Test
    public void horoscopeOfASignInTheSession() throws Exception {
        login("fay1", "5556");
        Form signs = (Form) await("Enter Details");
        ((ChoiceGroup) signs.get(0)).setSelectedIndex(11, true);
        // The twelfth choice is selected above; the expected text is that sign's line in
        // stubs/horoscopes.txt.
        press("OK");
        Form horoscope = (Form) await("Your Horoscope");
        assertTrue(horoscope.get(0) instanceof ImageItem);
        assertEquals("A short trip or a new book widens your view.", text(horoscope));
        press("Back");
        await("Enter Details");
        // with the server silent the progress form stays up until Cancel
        try (ServerSocket silent = silence()) {
            press("OK");
            await("Loading ...");
            press("Cancel");
            assertEquals("Load cancelled", awaitAlert());
        } finally {
            // try-with-resources closes the socket before finally runs, so port 18080 is free
            // again when the server restarts.
            startServer();
        }
    }

    @Test
    public void registerAndLoginLeaveTheScreenFreeWhileTheServerIsSilent() throws Exception {
        fill("Registration", "Hal", "Lee", "hal1", "hal@example.org", "5558");
        try (ServerSocket silent = silence()) {
            // Fails if Register does not return within two seconds while the server never answers.
            pressAtOnce("Register");
        } finally {
            startServer();
        }
        awaitAlert();
        storeUser("hal", "pw");
        exitAndStart("MHoroscope");
        awaitSplash();
        await("Login");
        try (ServerSocket silent = silence()) {
            pressAtOnce("Login");
        } finally {
            startServer();
        }
        assertEquals("Invalid Username/Password!", awaitAlert());
    }

    @Test
    public void aboutShowsCopyrightAndImage() throws Exception {
        login("gus1", "5557");
        press("About");
        Alert about = (Alert) await("About");
        assertEquals("\u00a9 Sample Handset Studio 2002", about.getString());
        assertNotNull(about.getImage());
    }

    @Test
    public void encodesFormData() {
        FormData data = new FormData();
        data.add("user name", "a&b=c");
        data.add("x", "-_.*~/\u00e9");
        // A space becomes +, & and = become %26 and %3D, and ~ and / are escaped as %7E and %2F
        // because only letters, digits and - _ . * pass through; é becomes its two UTF-8 bytes,
        // %C3%A9.
        assertEquals("user+name=a%26b%3Dc&x=-_.*%7E%2F%C3%A9", data.toString());
    }
}
