/*
 * Exercises the WallpaperRM live wallpaper under Robolectric. start builds an engine the way the
 * system would, and the tests then drive it through visibility, offset and surface callbacks,
 * while the shared surface shadow counts each posted frame. idle advances the main looper's clock
 * and checks that running count, so frame timing is tested as counts at exact millisecond points.
 * The shadow's lockCanvas hands out a canvas only after a test assigns a screen bitmap.
 */
package net.seldeto.wallpaperrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * Native graphics mode makes bitmaps and canvases hold real pixels, which the getPixel comparisons
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperRMTest {
	/**
	 * Shadow of the current engine's holder: start replaces it and idle reads it, so idle is only
	 * valid after start.
	 */
	private ShadowSurfaceHolder surface;

	// Binds the service and drives its engine up to a surface change, as the system does.
	private WallpaperRM.WallpaperEngine start(int w, int h) {
		WallpaperRM.WallpaperEngine e =
				(WallpaperRM.WallpaperEngine) Robolectric.setupService(WallpaperRM.class).onCreateEngine();
		SurfaceHolder holder = e.getSurfaceHolder();
		surface = Shadow.extract(holder);
		e.onCreate(holder);
		e.onSurfaceCreated(holder);
		e.onSurfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
		return e;
	}

	/**
	 * The posted count is cumulative since start, not per call.
	 */
	private void idle(long ms, int posted) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		assertEquals(posted, surface.posted);
	}

	@Test
	public void startsAsLiveWallpaper() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		var found = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals("android.permission.BIND_WALLPAPER", found.get(0).serviceInfo.permission);
		// WallpaperInfo reads the descriptor that the service's meta-data names.
		assertEquals(WallpaperRM.class.getName(), new WallpaperInfo(app, found.get(0)).getServiceName());

		WallpaperRM.WallpaperEngine e = start(300, 450);
		// Each sprite frame is half the surface in both dimensions, so 300x450 gives 150x225.
		assertEquals(10, e.charAry.length);
		for (var frames : e.charAry) {
			assertEquals(6, frames.size());
			for (Bitmap b : frames) {
				assertEquals(150, b.getWidth());
				assertEquals(225, b.getHeight());
			}
		}
	}

	@Test
	public void animatesTheSprites() {
		WallpaperRM.WallpaperEngine e = start(300, 450);
		SurfaceHolder holder = e.getSurfaceHolder();
		int[][] cs = e.charStatus;
		for (int[] s : cs) {
			// Start positions keep the whole sprite on screen: x up to 300 - 150, y up to 450 -
			// 225.
			assertTrue(s[0] >= 0 && s[0] <= 150 && s[1] >= 0 && s[1] <= 225);
			// The x step lies in 2..6 and both steps sum to 8, so the y step is also 2..6.
			assertTrue(s[2] >= 2 && s[2] <= 6);
			assertEquals(8, s[2] + s[3]);
		}
		// Side by side on a wider surface, facing left for 0 to 4, with 0 and 9 past the left and
		// right edges and 1 and 2 past the top and bottom.
		e.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1500, 450);
		surface.screen = Bitmap.createBitmap(1500, 450, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 10; i++) {
			int f = i < 5 ? -1 : 1;
			cs[i][0] = i * 150; cs[i][1] = 100; cs[i][2] *= f; cs[i][4] = f;
		}
		// Each value is just past a limit: x -2 is below 0, x 1351 is above 1500 - 150, y -1 is
		// above 0 while moving further up, and y 226 is above 450 - 225.
		cs[0][0] = -2; cs[9][0] = 1351; cs[1][1] = -1; cs[1][3] *= -1; cs[2][1] = 226;

		// Walk-cycle frame order; right-facing sprites use the same order offset by 3.
		int[] seq = {0, 1, 2, 1};
		for (int k = 0; k < 5; k++) {
			int[][] before = Arrays.stream(cs).map(int[]::clone).toArray(int[][]::new);
			if (k == 0) {
				e.onVisibilityChanged(true);
			} else {
				// The first frame posts as soon as the engine becomes visible; after that, no
				// frame may post before 150 ms, and exactly one posts at 150 ms.
				idle(149, k);
			}
			idle(k == 0 ? 0 : 1, k + 1);
			// (525, 50) lies above the row at y 100 and clear of sprites 1 and 2, so it shows the
			// background.
			assertEquals(Color.BLACK, surface.screen.getPixel(525, 50));
			for (int i = 0; i < 10; i++) {
				Bitmap want = e.charAry[i].get(seq[k % 4] + (before[i][4] == 1 ? 3 : 0));
				// Sprites are drawn at their position from before the step, sampled at the frame's
				// center (75, 112).
				assertEquals(want.getPixel(0, 0), surface.screen.getPixel(before[i][0] + 75, before[i][1] + 112));
				// Bounces happen only on the first frame, for the out-of-bounds sprites. For
				// example, sprite 9 at 1351 with step 4 turns and lands at 1347; after that, every
				// sprite stays inside.
				boolean turn = k == 0 && (i == 0 || i == 9), flip = k == 0 && (i == 1 || i == 2);
				assertEquals(turn ? -before[i][2] : before[i][2], cs[i][2]);
				assertEquals(turn ? -before[i][4] : before[i][4], cs[i][4]);
				assertEquals(flip ? -before[i][3] : before[i][3], cs[i][3]);
				// The step is applied after any bounce, so the new position uses the reversed
				// step.
				assertEquals(before[i][0] + cs[i][2], cs[i][0]);
				assertEquals(before[i][1] + cs[i][3], cs[i][1]);
			}
		}
	}

	@Test
	public void pausesAndResumes() {
		WallpaperRM.WallpaperEngine e = start(300, 450);
		SurfaceHolder holder = e.getSurfaceHolder();
		surface.screen = Bitmap.createBitmap(300, 450, Bitmap.Config.ARGB_8888);
		// Becoming visible posts one frame at once, and hiding stops any more over the next 1000
		// ms.
		e.onVisibilityChanged(true);
		e.onVisibilityChanged(false);
		idle(1000, 1);
		// While hidden, an offset change still posts a single frame.
		e.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 75, 0);
		idle(1000, 2);
		e.onVisibilityChanged(true);
		idle(150, 4);
		// Destroying the surface stops the timed frames even though the engine is visible.
		e.onSurfaceDestroyed(holder);
		idle(1000, 4);
		// A new surface posts one frame but does not restart the timed loop.
		e.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 300, 450);
		idle(1000, 5);
		e.onVisibilityChanged(true);
		// After the immediate frame on becoming visible, onDestroy keeps any later frame from
		// posting.
		e.onDestroy();
		idle(1000, 6);
	}
}
