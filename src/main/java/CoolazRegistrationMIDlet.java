/*
 * Registers a user once and then shows the stored details on later starts. startApp builds the
 * screens, opens the "UserDetails" store through UserStore and picks a screen. If the store has no
 * record, a splash leads to the registration form. Otherwise the six stored records are listed on
 * a details form. The Register command checks the fields, then posts them on a background thread
 * to the URL in the "Reg" application property. Unless the reply is "userExists" or
 * "numberExists", the username, the reply and the four other fields are added to the store in that
 * order.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public class CoolazRegistrationMIDlet extends MIDlet implements CommandListener {
	/**
	 * JME Display class
	 */
	private Display display = null;
	/**
	 * Main MIDlet forms
	 */
	private Form
		registrationForm = null,
		detailsForm =null;
	/**
	 * The progess gauge
	 */
	private Gauge progressGauge = null;
	/**
	 * The global alert
	 */
	private Alert alert  = null;
	/**
	 * The Register Commands
	 */
	private Command
		exitCommand = null,
		okCommand = null,
		aboutCommand = null,
		cancelCommand = null,
		registerCommand = null;

	/**
	 * Input fields
	 */
	private TextField
		usernameField = null,
		firstNameField = null,
		lastNameField = null,
		emailField = null,
		mobileField = null;
	/**
	 * The encode data object
	 */
	private FormData data = null;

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

	private int attempts;

	private byte[] buffer;
	/**
	 * User storage
	 */
	private UserStore userStore = null;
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
	 * pauseApp nulls most components, so every start, including a resume, rebuilds them through
	 * initComponents before the store is touched.
	 */
	public void startApp() {
		initComponents();
		try  {
			// The store name matches the one MHoroscope reads, so both MIDlets see the same six
			// records.
			userStore.create("UserDetails");
			userStore.open("UserDetails");
			userStore.enumerate();
			// No first record means registration has not happened yet, so only the registration
			// form is offered.
			if(userStore.nextRecord()==null){
				showSplash(display, registrationForm, 2000,"/icons/s.png");
			}
			else{
				detailsForm.addCommand(exitCommand);
				detailsForm.append("Username\n");
				// Indices 1 to 6 follow the order in which register() adds records, so the second
				// record shown as "Password" is the server's reply text.
				detailsForm.append(new String(userStore.getRecord(usernameIndex)));
				detailsForm.append("\n" + "Password\n");
				detailsForm.append(new String(userStore.getRecord(passwordIndex)));
				detailsForm.append("\n" + "First-Name\n");
				detailsForm.append(new String(userStore.getRecord(firstNameIndex)));
				detailsForm.append("\n" + "Last-Name\n");
				detailsForm.append(new String(userStore.getRecord(lastNameIndex)));
				detailsForm.append("\n" + "Email\n");
				detailsForm.append(new String(userStore.getRecord(emailIndex)));
				detailsForm.append("\n" + "Mobile Number\n");
				detailsForm.append(new String(userStore.getRecord(mobileIndex)));
				detailsForm.append("\n" + "\n" + "Go to our website to update your details.");

				detailsForm.setCommandListener(this);
				// The alert is shown first and the details form follows it.
				showAlert("You are already registered ",detailsForm);

			}
		} catch (Exception ex) {
		}
	}

	/**
	 * detailsForm and userStore are not nulled here, but the next startApp replaces both.
	 */
	public void pauseApp() {
		display 	    = null;
		progressGauge   = null;
		alert		    = null;
		usernameField   = null;
		firstNameField  = null;
		lastNameField   = null;
		emailField		= null;	
		mobileField     = null;
		exitCommand     = null;
		okCommand       = null;
		aboutCommand    = null;
		cancelCommand   = null;
		registerCommand = null;
		registrationForm	 = null;
		data      = null;
	}

	/**
	 * Only an unconditional destroy, which is what the Exit command asks for, closes the store;
	 * both branches end the MIDlet.
	 */
	public void destroyApp(boolean unconditional) {
		if(unconditional){
			userStore.close();
			notifyDestroyed();
		}
		else{
			notifyDestroyed();
		}
	}

	public void commandAction(Command command, Displayable next) {
		if (command == exitCommand) {
			destroyApp(true);
		} 
		/* RegisterForm Commands */
		else if (command == registerCommand && next == registrationForm) {
			String msg = validateFields();
			if (!msg.equals("")) {
				showAlert(msg, registrationForm);
			} else {
				// The network exchange runs on its own thread so the thread that delivers commands
				// is not held while register() waits for the reply.
				new Thread() {
					public void run() {
						if (register()){
							clearForm(registrationForm);
							// clearForm removes the input items from the same form, which then
							// shows only the thank-you text with the MIDlet-Name property
							// inserted.
							registrationForm.append("Thank-you for registering.\nYou may now use the " + getAppProperty("MIDlet-Name") + " midlet");
							registrationForm.addCommand(exitCommand);
							registrationForm.setCommandListener(CoolazRegistrationMIDlet.this);
							display.setCurrent(registrationForm);
						}
					}
				}.start();
			}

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
		progressGauge = new Gauge("Progress", false, 10, 0);
		/* Alert */
		alert = new Alert("Alert");
		/* Text fields */
		usernameField = new TextField("User Name", null, 25, TextField.ANY);
		firstNameField = new TextField("First Name", null, 25, TextField.ANY);
		lastNameField = new TextField("Last Name", null, 25, TextField.ANY);
		emailField = new TextField("Email", null, 50, TextField.ANY);
		mobileField = new TextField("Mobile Number", null, 25, TextField.ANY);
		/* Commands */
		exitCommand = new Command("Exit", Command.EXIT, 1);
		okCommand = new Command("OK", Command.SCREEN, 1);
		aboutCommand = new Command("About", Command.HELP, 30);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		registerCommand = new Command("Register", Command.SCREEN, 2);
		/* Register Form Content*/
		detailsForm = new Form("Your Details");
		registrationForm = new Form("Registration");
		data = new FormData();
		userStore = new UserStore();
		
		registrationForm.addCommand(registerCommand);
		registrationForm.addCommand(exitCommand);

		registrationForm.append(firstNameField);
		registrationForm.append(lastNameField);
		registrationForm.append(usernameField);
		registrationForm.append(emailField);
		registrationForm.append(mobileField);

		registrationForm.setCommandListener(this);
	}

	/**
	 * Shows the alert
	 * @param msg
	 * @param next
	 */
	private void showAlert(String msg, Screen next) {
		// With a next screen the display returns to it once the alert ends; with null the alert
		// alone becomes current.
		alert.setString(msg);
		if (next == null) {
			display.setCurrent(alert);
		} else {
			display.setCurrent(alert, next);
		}
	}

	/**
	 * Synchronized so that two quick Register presses cannot mix their entries in the shared data
	 * object. The server username gets the MIDlet-Name and MIDlet-Version properties appended, for
	 * example "bob" with "Horo" and "1.0" becomes "bobHoro1.0", while the store keeps plain "bob".
	 */
	private synchronized boolean register() {
		boolean regSuccess = false;
		data.add("firstName", firstNameField.getString());
		data.add("lastName", lastNameField.getString());
		data.add("username", usernameField.getString() + getAppProperty("MIDlet-Name") + getAppProperty("MIDlet-Version"));
		data.add("email", emailField.getString());
		data.add("mobileNumber", mobileField.getString());
		try {
			HttpClient fetcher = new HttpClient();
			Object result = fetcher.fetch(getAppProperty("Reg"), data.toString(), true, false);
			// A fresh FormData after a completed fetch means the next attempt starts with no
			// fields left over.
			data = new FormData();
			if (result != null) {
				// A non-null reply that is not a String leaves regSuccess false and shows no
				// alert.
				if (result instanceof String) {
					String return_data = (String) result;
					if(return_data.equals("userExists")){
						showAlert("Username exists Try another", registrationForm);						
					}
					else if(return_data.equals("numberExists")){
						showAlert("Mobile Number already registered", registrationForm);						
					}
					else {
						// store the user details locally
						userStore.addRecord((usernameField.getString()));
						userStore.addRecord(return_data);
						userStore.addRecord((firstNameField.getString()));
						userStore.addRecord((lastNameField.getString()));
						userStore.addRecord((emailField.getString()));
						userStore.addRecord((mobileField.getString()));

						regSuccess = true;						
					}
				}
			} else {
				showAlert("Error loading url: ", registrationForm);
			}
		} catch (IOException ex) {
			showAlert("Error loading url: ", registrationForm);
		}

		return regSuccess;
	}

	/**
	 * Checks the input fields
	 * @return the first error message, or an empty string
	 */
	private String validateFields() {
		String errors = "";
		// The checks run in the order the fields sit on the form and only the first empty one is
		// reported; with first name and email both empty the result is "Enter first name".
		if (firstNameField.getString().equals("")) {
			errors = "Enter first name";
		}
		else if (lastNameField.getString().equals("")) {
			errors = "Enter last name";
		}
		else if (usernameField.getString().equals("")) {
			errors = "Enter a username name";
		}
		else if (emailField.getString().equals("")) {
			errors = "Enter email address";
		}
		else if (mobileField.getString().equals("")) {
			errors = "Enter mobile phone number";
		}
		return errors;
	}




	/**
	 * Clears a form
	 * @param form
	 */
	public void clearForm(Form form) {
		// Deleting from the last index down keeps the remaining indices valid; a form of size 5
		// loses items 4, 3, 2, 1, then 0.
		for (int i = form.size() - 1; i >= 0; i--) {
			form.delete(i);
		}
	}

}
