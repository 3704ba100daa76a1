// Stand-in for the system's wallpaper surface, which Robolectric lacks: lockCanvas() draws on the
// screen bitmap that the test, as the system, sets to the surface's size (unset: null, a surface
// not ready), and unlockCanvasAndPost counts the frames posted.
package net.seldeto.wallpaperrm;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowSurfaceHolder {
	public Bitmap screen;
	public int posted;

	@Implementation
	protected Canvas lockCanvas() {
		return screen == null ? null : new Canvas(screen);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) { posted++; }
}
