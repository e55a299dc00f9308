/*
 * Lets a registered user log in and read the horoscope for a chosen sign. startApp builds the
 * forms, opens the "UserDetails" store written by the registration MIDlet and either shows a "must
 * register" message or fills the login fields from stored records 1 and 2. The Login command posts
 * the credentials on a background thread to the "Login" URL property through the shared HttpClient
 * and moves on to the sign form when the reply is "true". OK starts a worker thread whose run()
 * posts the sign to the "Sign" URL property and shows the reply, optionally with an icon. Cancel
 * drops that worker, so its result is discarded.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * The Main Horoscope Midlet
 */
public class MHoroscope extends MIDlet implements CommandListener, Runnable{
	/**
	 * JME Display class
	 */
	private Display display = null;
	/**
	 * Main MIDlet forms
	 */
	private Form
	loginForm = null,
	inputForm = null,
	horoscopeForm = null,
	progressForm = null;
	/**
	 * The progess gauge
	 */
	private Gauge progressGauge = null;
	/**
	 * The global alert
	 */
	private Alert alert  = null;
	/**
	 * The Commands
	 */
	private Command
	backCommand = null,
	exitCommand = null,
	okCommand = null,
	aboutCommand = null,
	cancelCommand = null,
	loginCommand = null;
	/**
	 * Input fields
	 */
	private TextField
	usernameField = null,
	passwordField = null;
	/**
	 * The horoscope thread
	 */
	private Thread worker = null;
	/**
	 * The encode data object
	 */
	private FormData data = null;
	/**
	 * All zodiac signs for input
	 */
	private ChoiceGroup signChoice;

	private RecordStore recordStore = null;

	private String emptyText = "";
	/**
	 * Record stuff
	 */
	private RecordEnumeration enumeration = null;
	/**
	 * A record fitler
	 */
	private RecordFilter filter = null;

	private int counter;

	private byte[] buffer;
	/**
	 * Whether the user has logged in
	 */
	private boolean loggedIn = false;
	/**
	 * User storage
	 */
	private UserStore userStore = null;
	private HttpClient client = null;

	/**
	 * RMS record indices
	 */
	private int
	usernameIndex = 1,
	passwordIndex = 2,
	firstNameIndex = 3, 
	lastNameIndex = 4,
	emailIndex = 5,
	mobileIndex = 6;

	/**
	 * loginForm is made current before the store is read, so it stays on screen if any store call
	 * throws.
	 */
	public void startApp() {
		initComponents();
		display.setCurrent(loginForm);
		try  {
			userStore.create("UserDetails");
			userStore.open("UserDetails");
			userStore.enumerate();
			if(userStore.nextRecord()==null){
				// Without a registration the horoscope form is reused as the message screen, and
				// Back is removed so it cannot lead to the sign form.
				clearForm(horoscopeForm);
				horoscopeForm.removeCommand(backCommand);
				horoscopeForm.append("You must register using the Registration MIDlet.\nIt's FREE!");
				showSplash(display, horoscopeForm, 2000,"/icons/s.png");
			}
			else{
				// Records 1 and 2 hold the username and the server reply stored by the
				// registration MIDlet, so the login fields arrive filled in.
				usernameField.setString(new String(userStore.getRecord(usernameIndex))); 
				passwordField.setString(new String(userStore.getRecord(passwordIndex)));
				showSplash(display, loginForm, 2000,"/icons/s.png");
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Every component and the store are dropped here; startApp rebuilds them through
	 * initComponents when the MIDlet resumes.
	 */
	public void pauseApp() {
		progressGauge   = null;
		alert		      = null;
		signChoice      = null;
		usernameField   = null;
		passwordField   = null;
		backCommand     = null;
		exitCommand     = null;
		okCommand       = null;
		aboutCommand    = null;
		cancelCommand   = null;
		loginCommand    = null;
		inputForm       = null;
		horoscopeForm   = null;
		progressForm    = null;
		loginForm       = null;
		data            = null;
		userStore.close();
		userStore				= null;
	}

	public void destroyApp(boolean unconditional) {
		// userStore may already be null after pauseApp, so it is closed only when present.
		if(unconditional && userStore != null){
			userStore.close();
			notifyDestroyed();
		}
		else{
			notifyDestroyed();
		}
	}

	public void showSplash(Display display, Displayable screen, int time, String splashpath) {
		new Splash(display, screen, time,splashpath);

	}

	/**
	 * Does what the name suggests
	 */
	private void initComponents() {
		/* Preloader display */
		display = Display.getDisplay(this);
		// The gauge runs from 0 to 10; a load moves it to 1 and 5 when the worker starts and to 10
		// when the reply arrives.
		progressGauge = new Gauge("Progress", false, 10, 0);
		/* Alert */
		alert = new Alert("Alert");
		alert.setTimeout(Alert.FOREVER);
		alert.setType(AlertType.ERROR);
		/* ChoiceGroups */
		signChoice = new ChoiceGroup("Sign", ChoiceGroup.EXCLUSIVE);
		/* Text fields */
		usernameField = new TextField("Username", null, 25, TextField.ANY);
		passwordField = new TextField("Password", null, 40, TextField.PASSWORD );
		/* Commands */
		backCommand = new Command("Back", Command.BACK, 1);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		okCommand = new Command("OK", Command.SCREEN, 1);
		aboutCommand = new Command("About", Command.HELP, 30);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		loginCommand = new Command("Login", Command.SCREEN, 2);
		/* Horoscope Forms */
		inputForm = new Form("Enter Details");
		horoscopeForm = new Form("Your Horoscope");
		progressForm = new Form("Progress");
		loginForm = new Form("Login");
		data = new FormData();
		userStore = new UserStore();
		client = new HttpClient();
		
		inputForm.addCommand(okCommand);
		inputForm.addCommand(exitCommand);
		inputForm.addCommand(aboutCommand);
		
		// The displayed names also form the icon file names in run(), for example
		// "/icons/Leo.png".
		signChoice.append("Capricorn", null);
		signChoice.append("Aquarius", null);
		signChoice.append("Pisces", null);
		signChoice.append("Aries", null);
		signChoice.append("Taurus", null);
		signChoice.append("Gemini", null);
		signChoice.append("Cancer", null);
		signChoice.append("Leo" , null);
		signChoice.append("Virgo", null);
		signChoice.append("Libra", null);
		signChoice.append("Scorpio", null);
		signChoice.append("Sagittarius", null);
		
		inputForm.append(signChoice);
		inputForm.setCommandListener(this);
		
		horoscopeForm.addCommand(backCommand);
		horoscopeForm.addCommand(exitCommand);
		horoscopeForm.setCommandListener(this);
		
		progressForm.append(progressGauge);
		progressForm.addCommand(cancelCommand);
		progressForm.setCommandListener(this);
		
		loginForm.addCommand(loginCommand);
		loginForm.addCommand(exitCommand);
		loginForm.append(usernameField);
		loginForm.append(passwordField);
		loginForm.setCommandListener(this);
	}

	/**
	 * Does as the name suggests
	 * @param status
	 * @param label
	 */
	void setProgress(String status, String label) {
		// The form is emptied before the gauge is appended again, so repeated loads never show two
		// gauges, and the value is reset to 0.
		clearForm(progressForm);
		progressForm.append(progressGauge);
		progressGauge.setValue(0);
		progressGauge.setLabel(label);
		progressForm.setTitle(status);
	}

	/**
	 * Shows the alert
	 * @param msg
	 * @param next
	 */
	private void showAlert(String msg, Screen next) {
		alert.setString(msg);
		if (next == null) {
			display.setCurrent(alert);
		} else {
			display.setCurrent(alert, next);
		}
	}

	/**
	 * Clears a form
	 * @param form
	 */
	public void clearForm(Form form) {
		for (int i = form.size() - 1; i >= 0; i--) {
			form.delete(i);
		}	
	}

	/**
	 * Commandlistener acts on all registered actions
	 * @param command
	 * @param next
	 */
	public void commandAction(Command command, Displayable next) {
		if (command == exitCommand) {
			destroyApp(true);
		} 
		else if (command == backCommand && next == horoscopeForm) {
			display.setCurrent(inputForm);
		} 
		else if (command == okCommand && next == inputForm) {
			// The horoscope form is emptied first so a new reply does not stack under an earlier
			// one.
			clearForm(horoscopeForm);
			String msg = validateSign(signChoice.getString(signChoice.getSelectedIndex()));
			if (msg == null) {
				data = new FormData();
				data.add("sign", formatSign(signChoice.getString(signChoice.getSelectedIndex())));
				setProgress("Loading ...", signChoice.getString(signChoice.getSelectedIndex()) + " zodiac data");
				display.setCurrent(progressForm);
				// The new thread becomes the current worker; run() compares itself with this field
				// to decide whether its result still counts.
				worker = new Thread(this);
				progressGauge.setValue(1);
				worker.start();
				progressGauge.setValue(5);
			} else {
				showAlert(msg, inputForm);
			}
		} else if (command == aboutCommand) {
			About.show(display);
		} else if (command == cancelCommand) {
			// The running thread is not stopped; clearing worker makes run() return early or skip
			// its error alert once the fetch ends.
			worker = null;
			showAlert("Load cancelled", inputForm);
		}
		else if (command == loginCommand) {
			if (!usernameField.getString().equals("") && !passwordField.getString().equals("") ) {
				// Login runs off the command thread because login() blocks on the network; a
				// failure clears both fields before alerting.
				new Thread() {
					public void run() {
						loggedIn = login();
						if (loggedIn){
							display.setCurrent(inputForm);					
						}
						else {
							usernameField.setString("");
							passwordField.setString("");
							showAlert("Invalid Username/Password!", loginForm);
						}
					}
				}.start();
			}
			else {
				showAlert("Username/Password can't be empty!", loginForm);
			}
		}
	}

	/**
	 * Is there zodiac data
	 * @param sign
	 * @return
	 */
	private String validateSign(String sign) {
		// Every entry in signChoice is a non-empty name, so for those choices this returns null
		// and the load goes ahead.
		String error = null;
		if (sign.equals("")) {
			error = "Enter zodiac sign!";
		}
		return error;
	}
	/**
	 * This does the horoscope fetching
	 */
	public void run() {
		try {
			Object result = client.fetch(getAppProperty("Sign"), data.toString(), true, false);
			// If Cancel was pressed, or another load began, during the fetch, this thread is no
			// longer the worker and its reply is dropped.
			if (worker != Thread.currentThread()) {
				return;
			}
			data = new FormData();
			progressGauge.setValue(10);
			if (result != null) {
				if (result instanceof String) {
					String horo = (String) result;
					Image image = null;
					try {
						// A missing icon only leaves the image out; the text reply is still shown.
						image = Image.createImage("/icons/" + signChoice.getString(signChoice.getSelectedIndex()) + ".png");
					} catch (Exception e) { 
					}
					if (image != null) {
						horoscopeForm.append(image);
					}
					horoscopeForm.append(horo); 
					clearForm(progressForm);
					display.setCurrent(horoscopeForm);
				}
			} else {
				showAlert("Error loading zodiac data for: " + signChoice.getString(signChoice.getSelectedIndex()),inputForm);
			}
		} catch (IOException ex) {
			if (worker == Thread.currentThread()) {
				showAlert("Error loading zodiac data for: " + signChoice.getString(signChoice.getSelectedIndex()),inputForm);
			}
		}
	}

	private boolean login() {
		boolean loginSuccess = false;
		FormData authData = new FormData();
		// The username gets the same MIDlet-Name and MIDlet-Version suffix that the registration
		// MIDlet sends, so the two must match for the server to recognise the user.
		authData.add("username", usernameField.getString() + getAppProperty("MIDlet-Name") + getAppProperty("MIDlet-Version"));
		authData.add("password", passwordField.getString());
		try {
			Object result = client.fetchKeepingCookie(getAppProperty("Login"), authData.toString(), true, false);
			if (result != null) {
				if (result instanceof String) {
					String return_data = (String) result;
					if(return_data.equals("true")){
						loginSuccess = true;
					}
				}
				// Any non-null reply, even one other than "true", turns on cookie sending for the
				// same client that run() later uses.
				client.setSendCookie(true);
			} else {
				// The caller then sees false and shows "Invalid Username/Password!", which
				// replaces this alert; an IOException also ends as false with only the caller's
				// alert.
				showAlert("Check Username/Password.",loginForm);
			}
		} catch (IOException ex) {
		}
		return loginSuccess;
	}

	/**
	 * Formats the sign for input string by removing spaces
	 * @param sign
	 * @return
	 */
	private String formatSign(String sign) {
		// Each space is dropped and other characters are copied, so "Leo" stays "Leo", while null
		// gives an empty string.
		String formatted = "";
		if (sign != null) {
			for (int i = 0; i < sign.length(); i++) {
				formatted += (sign.charAt(i) == ' ' ? "" : new String() + sign.charAt(i));
			}
			return formatted;
		} else {
			return formatted;
		}
	}
}
