import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone loads. The first start makes the game canvas; later starts and pauses go
 * to Device.resume and Device.suspend, and a pause queues the pause screen.
 */
public final class Gamelet extends MIDlet {
    static Gamelet instance;
    private Device device;

    protected void startApp() {
        if (this.device != null) {
            Device.resume();
            return;
        }
        instance = this;
        this.device = new Device();
        Display.getDisplay(this).setCurrent(this.device);
    }

    protected void pauseApp() {
        Device.suspend();
        GameScreen.setNextState(6);
    }

    protected void destroyApp(boolean unconditional) {
        Device.saveRecords();
    }
}
