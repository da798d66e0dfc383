/*
 * MIDlet entry point: each startApp call shows a new MeteoCanvas, and showAlert raises an error
 * alert that stays until dismissed and then returns to that canvas.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Meteo extends MIDlet {
    private Display display;
    private MeteoCanvas screen;
    
    public void startApp() {
        display = Display.getDisplay(this);
        screen = new MeteoCanvas(this);
        display.setCurrent(screen);
    }

    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
        screen = null;
        System.gc();
        notifyDestroyed();
    }

    public void showAlert(String message) {
        Alert alert = new Alert("Error", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, screen);
    }
}
