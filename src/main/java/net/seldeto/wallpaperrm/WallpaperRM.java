/*
 * Animates ten sprites that drift across a black live-wallpaper surface and bounce off its edges.
 * The service hands each engine the app resources, and the engine decodes the sprite bitmaps and
 * gives each sprite a random speed. Once the surface size is known, the sprites are scattered
 * across it. drawFrame then paints every sprite, moves it, and reposts itself through the handler
 * every 150 ms while the wallpaper is visible. Hiding or destroying the surface removes the
 * pending callback, which ends the loop.
 */
package net.seldeto.wallpaperrm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class WallpaperRM extends WallpaperService {
	@Override
	public void onCreate() { super.onCreate(); }
	@Override
	public void onDestroy() { super.onDestroy(); }
	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine(getResources());
	}
	public class WallpaperEngine extends Engine {
		private int charNum = 10;

		private final Handler handler = new Handler();

		/**
		 * Animation step shared by all sprites, cycling 0, 1, 2, 3 so that every sprite shows the
		 * same pose in the same frame.
		 */
		private int count;
		ArrayList<Bitmap> []charAry = new ArrayList[charNum];
		// per character: x, y, x speed, y speed, facing direction (1 or -1)
		int[][] charStatus = new int[charNum][5];

		private final Runnable drawThread = new Runnable() {
			@Override
			public void run() { drawFrame(); }
		};
		private boolean visible;

		final int charW = 150;
		final int charH = 225;
		Bitmap bg1;
		private int width;
		private int height;
		private int bgx;
		private int bgy;

		public WallpaperEngine(Resources res) {
			count = 0;
			
			// Each sprite decodes its own copies of the six bitmaps, so ten sprites hold sixty
			// bitmaps in memory.
			for(int i = 0; i < charNum; i++){
				charAry[i] = new ArrayList<Bitmap>();
				charAry[i].add(BitmapFactory.decodeResource(res, R.drawable.reimu01));
				charAry[i].add(BitmapFactory.decodeResource(res, R.drawable.reimu02));
				charAry[i].add(BitmapFactory.decodeResource(res, R.drawable.reimu03));
				charAry[i].add(BitmapFactory.decodeResource(res, R.drawable.reimu01b));
				charAry[i].add(BitmapFactory.decodeResource(res, R.drawable.reimu02b));
				charAry[i].add(BitmapFactory.decodeResource(res, R.drawable.reimu03b));
				// xi falls in 2..6 and yi = 8 - xi, so both speeds are positive and sum to 8; for
				// xi = 3, yi = 5, so the sprite first heads right and down.
				int xi = (int)(Math.random() * 5.0 + 2.0);
				int yi = Math.abs(xi - 8);
				charStatus[i][2] = xi; charStatus[i][3] = yi;
				charStatus[i][4] = 1;
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) { super.onCreate(surfaceHolder); }
		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawThread);
		}
		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				drawFrame();
			} else {
				handler.removeCallbacks(drawThread);
			}
		}
		@Override
		public void onSurfaceChanged(
				SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			for(int i = 0; i < charNum; i++){
				// Positions run from 0 up to width - charW (and height - charH), which starts each
				// sprite fully inside the surface; every size change scatters all sprites again.
				charStatus[i][0] = (int)(Math.random() * (width - charW));
				charStatus[i][1] = (int)(Math.random() * (height - charH));
			}
			drawFrame();
		}
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) { super.onSurfaceCreated(holder); }
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// With visible false, a drawFrame already in progress will not post another frame.
			this.visible = false;
			handler.removeCallbacks(drawThread);
		}
		@Override
		public void onOffsetsChanged(
				float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			drawFrame();
		}

		private void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();

			Canvas c = holder.lockCanvas();
			// the surface may not be ready yet
			if (c == null) return;
			c.drawColor(Color.BLACK);
			for(int i = 0; i < charNum; i++){
				// Facing -1 uses bitmaps 0 to 2 and facing 1 uses 3 to 5; count 3 reuses the
				// middle pose, so poses play 0, 1, 2, 1 and loop smoothly.
				if(charStatus[i][4] == -1){
					switch (count) {
					case 0:
						c.drawBitmap(charAry[i].get(0), charStatus[i][0], charStatus[i][1], null);
						break;
					case 1:
						c.drawBitmap(charAry[i].get(1), charStatus[i][0], charStatus[i][1], null);
						break;
					case 2:
						c.drawBitmap(charAry[i].get(2), charStatus[i][0], charStatus[i][1], null);
						break;
					case 3:
						c.drawBitmap(charAry[i].get(1), charStatus[i][0], charStatus[i][1], null);
						break;
					default:
						break;
					}
				} else {
					switch (count) {
					case 0:
						c.drawBitmap(charAry[i].get(3), charStatus[i][0], charStatus[i][1], null);
						break;
					case 1:
						c.drawBitmap(charAry[i].get(4), charStatus[i][0], charStatus[i][1], null);
						break;
					case 2:
						c.drawBitmap(charAry[i].get(5), charStatus[i][0], charStatus[i][1], null);
						break;
					case 3:
						c.drawBitmap(charAry[i].get(4), charStatus[i][0], charStatus[i][1], null);
						break;
					default:
						break;
					}
				}
				// Edges are tested before the move. For example, at x = 2 with x speed -5 the
				// sprite moves to -3; the next frame sees x < 0, flips the speed to 5 and the
				// facing, and moves it back to 2.
				if(charStatus[i][0] < 0 || width - charW < charStatus[i][0]) {
					charStatus[i][4] = -charStatus[i][4];
					charStatus[i][2] = charStatus[i][2] * -1;
				}
				if(charStatus[i][1] < 0 || height - charH < charStatus[i][1]) charStatus[i][3] = charStatus[i][3] * -1;
				charStatus[i][0] += charStatus[i][2];
				charStatus[i][1] += charStatus[i][3];
			}

			holder.unlockCanvasAndPost(c);
			if(count == 3) count = 0; else count++;

			// Clearing first keeps at most one callback pending, because drawFrame is also called
			// directly on visibility, size and offset changes.
			handler.removeCallbacks(drawThread);
			if (visible) {
				handler.postDelayed(drawThread, 150);
			}
		}
	}
}
