/*
 * Shows a full-screen splash image loaded from assets, with the app icon and a tinted loading
 * spinner placed over it, then opens the dashboard activity after a random delay. The spinner and
 * icon positions are stored in the image's own pixel units. After layout they are turned into view
 * coordinates through the ImageView's image matrix. Navigation runs through navigateRunnable on
 * the activity's Handler. The static instance field decides the path: show an ad through AdLoader,
 * launch and finish, or launch directly once the activity has stopped. scheduleNavigation lets
 * other code restart the delay, counted from when onCreate ran.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity
{
	/**
	 * Set in onCreate and cleared in onStop, in onDestroy and when navigation begins;
	 * scheduleNavigation and navigateRunnable both read it.
	 */
	private static SplashScreenActivity instance=null;
	private long startTimeMillis;
	private Handler handler;
	/**
	 * Stops onCreate from posting navigation a second time; scheduleNavigation sets it as well.
	 */
	private boolean delayScheduled=false;
	private final String tag="SplashScreenActivity";

	/**
	 * The position and size values below are in the splash image's pixel units and are scaled by
	 * the image matrix before use.
	 */
	final String themeColor="#3976F6";
	final int loadingCircleSize=280;
	final int iconHolderSize=280;
	final int loadingCircleLeft=616;
	final int loadingCircleTop=1200;
	final int iconHolderLeft=616;
	final int iconHolderTop=480;
	final String splashImageName="1607678101754.png";
	final long minDelayMillis=2000;
	final long maxDelayMillis=5000;
	final String dashboardClassName="Dashboard_000";

	
	/**
	 * Maps one image-space value to view pixels and clamps the result into 0..maxValue. Example:
	 * scale 0.5, multiplier 616, offset 20 gives 308 + 20 = 328, and with maxValue 300 it returns
	 * 300.
	 */
	public static int clampCoordinate(float scale, int multiplier, int offset, int maxValue)
	{
		int result = Math.round(scale * multiplier) + offset;
		if (result < 0)
		{
			return 0;
		}
		if (result > maxValue)
		{
			return maxValue;
		}
		return result;
	}

	/**
	 * Chooses a new total delay and subtracts the time already spent since onCreate. Example:
	 * random 3000 and elapsed 1200 posts after 1800, and elapsed 4000 posts after 0. Pending runs
	 * are removed first, so only one navigation stays queued, and nothing happens when no splash
	 * instance exists.
	 */
	public static void scheduleNavigation(long minMillis, long maxMillis)
	{
		if (instance == null) return;

		SplashScreenActivity activity = instance;

		long randomDelay = randomDelay(minMillis, maxMillis);
		long elapsed = System.currentTimeMillis() - activity.startTimeMillis;

		long delay = Math.max(0, randomDelay - elapsed);
		activity.handler.removeCallbacks(activity.navigateRunnable);
		activity.handler.postDelayed(activity.navigateRunnable, delay);
		activity.delayScheduled = true;
	}

	
	// Returns {left, top, scaledWidth, scaledHeight, intrinsicWidth, intrinsicHeight, scaleX, scaleY, viewWidth, viewHeight}
	public static Object[] computeImageBounds(ImageView imageView)
	{
		// Returns null when there is no view or no drawable, for example when the splash asset
		// failed to load.
		if (imageView == null || imageView.getDrawable() == null)
		{
			return null;
		}

		float[] matrixValues = new float[9];
		imageView.getImageMatrix().getValues(matrixValues);

		// Only the scale entries are read. The left and top values below assume the scaled image
		// is centred, rather than using the matrix translation.
		float scaleX = matrixValues[Matrix.MSCALE_X];
		float scaleY = matrixValues[Matrix.MSCALE_Y];

		Drawable drawable = imageView.getDrawable();
		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();

		int scaledWidth = Math.round(intrinsicWidth * scaleX);
		int scaledHeight = Math.round(intrinsicHeight * scaleY);

		int viewWidth = imageView.getWidth();
		int viewHeight = imageView.getHeight();

		// Example: a view 1200 wide and an image 1440 wide at scale 0.75 give scaled 1080 and left
		// 60. The result is negative when the scaled image is larger than the view.
		int left = (viewWidth - scaledWidth) / 2;
		int top = (viewHeight - scaledHeight) / 2;

		return new Object[] {
			left,
			top,
			scaledWidth,
			scaledHeight,
			intrinsicWidth,
			intrinsicHeight,
			scaleX,
			scaleY,
			viewWidth,
			viewHeight
		};
	}

	/**
	 * Returns a whole number from min to max inclusive, hence the +1 in the bound. Example: 2000
	 * and 5000 give nextInt(3001) + 2000. The result is max when the two are equal or when max is
	 * zero.
	 */
	private static long randomDelay(long min, long max)
	{
		if (min == max)
		{
			return max;
		}
		if (max == 0)
		{
			return max;
		}
		return new Random().nextInt((int) (max - min) + 1) + (int) min;
	}

	private Runnable navigateRunnable=new Runnable()
	{
		@Override
		public void run()
		{
			// A null instance means the activity has stopped or navigation already began, so the
			// dashboard is launched with no ad and the splash is not finished.
			if (instance == null)
			{
				try
				{
					// The dashboard class is looked up by name under the package; if it cannot be
					// found or started, the exception is swallowed.
					Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(intent);
				}
				catch (Exception e)
				{}
			}
			else
			{
				// Cleared before the ad runs, so a second run of this runnable takes the branch
				// with no ad.
				instance = null;
				AdLoader.showAdThen(SplashScreenActivity.this, new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								startActivity(intent);
							}
							catch (Exception e)
							{}

							// Posted so that finish runs on a later handler turn, after
							// startActivity has returned.
							handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										finish();
									}
								});
						}
					});
			}
		}
	};

	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		handler = new Handler();
		AdLoader.onActivityCreate(this);

		// Immersive full-screen hides the status and navigation bars; onStop sets only the layout
		// flags so the bars show again.
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_IMMERSIVE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		);

		setContentView(R.layout.splash);

		final ImageView splashView = (ImageView)findViewById(R.id.splash_view);
		final ImageView splashIcon = (ImageView)findViewById(R.id.splash_icon_holder);

		Bitmap splashBitmap;
		try
		{
			// If decoding fails, the view stays empty and the icon is not set either, because both
			// steps share this try block.
			InputStream assetStream = getAssets().open(splashImageName);
			splashBitmap = BitmapFactory.decodeStream(assetStream);
			assetStream.close();

			splashView.setImageBitmap(splashBitmap);
			
			Drawable appIcon = getPackageManager().getApplicationIcon(getPackageName());
			splashIcon.setImageDrawable(appIcon);
		}
		catch (Exception e)
		{}

		final ProgressBar loadingCircle = (ProgressBar)findViewById(R.id.splash_loading_circle);

		// Posted so the code runs after layout, when the view size and image matrix hold real
		// values.
		loadingCircle.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(themeColor), PorterDuff.Mode.MULTIPLY);

					Object[] bounds = computeImageBounds(splashView);

					// Index meanings in bounds: 6 is scaleX, 7 is scaleY, 0 is left, 1 is top, 8
					// is view width, 9 is view height.
					int circleLeft = clampCoordinate(((Float)bounds[6]).floatValue(), loadingCircleLeft, ((Integer)bounds[0]).intValue(), ((Integer)bounds[8]).intValue());
					int circleTop = clampCoordinate(((Float)bounds[7]).floatValue(), loadingCircleTop, ((Integer)bounds[1]).intValue(), ((Integer)bounds[9]).intValue());
					// Both sides use the X scale, so the spinner stays square.
					int circleSize = Math.round(((Float)bounds[6]).floatValue() * loadingCircleSize);

					loadingCircle.setX(circleLeft);
					loadingCircle.setY(circleTop);

					ViewGroup.LayoutParams circleParams = loadingCircle.getLayoutParams();
					circleParams.height = circleSize;
					circleParams.width = circleSize;
					loadingCircle.setLayoutParams(circleParams);

					int iconSize = Math.round(((Float)bounds[6]).floatValue() * iconHolderSize);

					ViewGroup.LayoutParams iconParams = splashIcon.getLayoutParams();
					iconParams.width = iconSize;
					iconParams.height = iconSize;
					splashIcon.setLayoutParams(iconParams);

					int iconLeft = clampCoordinate(((Float)bounds[6]).floatValue(), iconHolderLeft, ((Integer)bounds[0]).intValue(), ((Integer)bounds[8]).intValue());
					int iconTop = clampCoordinate(((Float)bounds[7]).floatValue(), iconHolderTop, ((Integer)bounds[1]).intValue(), ((Integer)bounds[9]).intValue());

					splashIcon.setX(iconLeft);
					splashIcon.setY(iconTop);
				}
			});

		// Serves as the reference time for the elapsed time computed in scheduleNavigation.
		startTimeMillis = System.currentTimeMillis();
		// This is false here unless scheduleNavigation ran after instance was set above; in that
		// case its delay is kept.
		if (!delayScheduled)
		{
			delayScheduled = true;
			handler.postDelayed(navigateRunnable, randomDelay(minDelayMillis, maxDelayMillis));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		instance = null;
		AdLoader.onActivityDestroy(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AdLoader.onActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// With instance cleared, a pending navigation launches directly without an ad.
		instance = null;
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		);
	}
}
