import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash screen: shows an image for a time, then the next screen
 */
public class Splash extends Canvas implements Runnable {
	/**
	 * JME Display class
	 */
	private Display display;
	/**
	 * The screen shown after the splash
	 */
	private Displayable next;
	/**
	 * How long the splash shows, in milliseconds
	 */
	private int time;
	/**
	 * The splash image
	 */
	private Image image = null;

	public Splash(Display display, Displayable next, int time, String path) {
		this.display = display;
		this.next = next;
		this.time = time;
		try {
			image = Image.createImage(path);
		} catch (IOException ex) {
		}
		display.setCurrent(this);
		new Thread(this).start();
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Waits out the splash time, then shows the next screen
	 */
	public void run() {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ex) {
		}
		display.setCurrent(next);
	}
}
