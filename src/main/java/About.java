import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * This class is used to provide copyright information
 * ability to a MIDlet.
 */
public class About {
  /**
   * The copyright message.
   */
  private static String copyright = "\u00a9 Sample Handset Studio 2002";

  private Displayable displayable;

  /**
   * Private constructor to prevent instantiation of this
   * <p/>
   * class.
   */
  private About() {
  }

  /**
   * This method displays a copyrigh alert on the screen.
   *
   * @param display Display instance to display the
   *                <p/>
   *                alert.
   */
  public static void show(Display display) {
    // Create an alert that stays until the user dismisses it.
    Alert alert = new Alert("About");
    alert.setTimeout(Alert.FOREVER);
    // Only show an image when the display has more than two colors.
    if (display.numColors() > 2) {
      String name = display.isColor() ? "/icons/s.png" : "/icons/s.png";
      // And try to load the image.
      try {
        alert.setImage(Image.createImage(name));
      }
      catch (java.io.IOException ex) {
      }
    }
    // Force a garbage collection.
    Runtime.getRuntime().gc();
    // Set the alertText to the copyright message.
    alert.setString(copyright);
    // And display the screen.
    display.setCurrent(alert);
  }
}
