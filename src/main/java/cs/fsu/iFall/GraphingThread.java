/*
 * Runs a draw loop on its own thread: while the volatile running flag is set, it locks the
 * holder's canvas, has the panel draw on it, then posts it.
 */
package cs.fsu.iFall;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class GraphingThread extends Thread {

	private SurfaceHolder _surfaceHolder;
	private GraphSurfaceView _panel;
	private volatile boolean _run = false;

	public GraphingThread(SurfaceHolder surfaceHolder, GraphSurfaceView panel) {
		_surfaceHolder = surfaceHolder;
		_panel = panel;
	}

	public void setRunning(boolean run) {
		_run = run;
	}

	@Override
	public void run() {
		while (_run) {
			Canvas c = _surfaceHolder.lockCanvas();
			//No canvas until the surface is ready
			if (c != null) {
				try {
					_panel.onDraw(c);
				} finally {
					// Posting in finally releases the locked canvas even when drawing throws.
					_surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}
}
