/*
 * Base for wait screens that run background tasks. A thread started in the constructor checks the
 * state every 300 ms and calls doWork while the state is nonzero. The canvas meanwhile paints a
 * centered "Waiting..." box.
 */
package elsarex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class RefreshCanvas extends Canvas implements Runnable {

	private final long delay = 300L;
	private int state = 0;
	private int width;
	private int height;
	private String message = "Waiting...";
	private boolean shutdown = false;
	private Thread t = new Thread(this);

	public RefreshCanvas() {
		// The size is read once, so the box stays where it was centered at construction.
		this.width = getWidth();
		this.height = getHeight();
		this.shutdown = false;
		this.t.start();
	}

	public int getState() {
		return this.state;
	}

	protected void paint(Graphics g) {
		int w = g.getFont().stringWidth(this.message);
		g.setColor(0xffffff);
		g.fillRect(this.width / 2 - w / 2 - 5, this.height / 2 - 12, w + 10, 24);
		g.setColor(0);
		g.drawString(this.message, this.width / 2 - w / 2,
				this.height / 2 - 7, 0);
	}

	/**
	 * Implementations must set the state back to 0, or run will call this again with no pause.
	 */
	public abstract void doWork();

	public void stop() {
		// The loop ends only after its current sleep or doWork call returns.
		this.shutdown = true;
	}

	public void run() {
		while (!this.shutdown) {
			try {
				if (this.state != 0)
					doWork();
				else
					Thread.sleep(this.delay);
			} catch (InterruptedException e) {
			}
		}
	}

	public void setState(int s) {
		this.state = s;
	}
}
