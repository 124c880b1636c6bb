import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

	public class ShootingGallery extends MIDlet
{

		private  GalleryCanvas  gameCanvas;
	private Thread gameThread;

	public ShootingGallery() {
		gameCanvas = new GalleryCanvas(this);
		// The game loop thread starts in the constructor, before startApp shows the canvas, so
		// GalleryCanvas.run must cope with not yet being displayed.
		gameThread = new Thread(gameCanvas);
		gameThread.start();
	}

	/**
	 * Called when MIDlet is started. Shows the game canvas.
	 */
	public void startApp() {
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Lets the game end itself; notifyDestroyed tells the platform the MIDlet is finished.
	 */
	public void quit() {
		this.destroyApp(false);
		this.notifyDestroyed();
	}
}
