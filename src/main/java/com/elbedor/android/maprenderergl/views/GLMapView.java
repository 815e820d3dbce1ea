/*
 * Hosts a map drawn by native code on a SurfaceView, with a dedicated render thread that creates,
 * uses and releases the native client. Public operations do not call the client's native methods
 * themselves; they wrap the work in a Runnable and queue it. Queries that need an answer queue a
 * RunnableWithResult and block until the render thread fills it or interrupts it. The
 * SurfaceHolder callbacks create and release the client through request and acknowledge flags on
 * the render thread, while a vsync source, either the platform Choreographer or a timer thread,
 * forwards frame ticks to the client. Touch input flows through two gesture detectors whose
 * callbacks become queued pinch, pan and tap calls and listener notifications, and camera state
 * and accuracy are saved to shared preferences on pause and restored on resume.
 */
package com.elbedor.android.maprenderergl.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elbedor.android.maprenderergl.Defaults;
import com.elbedor.android.maprenderergl.MapRendererGL;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.GeoPoint;
import com.elbedor.android.maprenderergl.entities.Overlay;
import com.elbedor.android.maprenderergl.entities.TouchableItem;
import com.elbedor.android.maprenderergl.exceptions.InitializationError;
import com.elbedor.android.maprenderergl.exceptions.NotInitializedException;
import com.elbedor.android.maprenderergl.gesturedetectors.TwoFingerGestureDetector;
import com.elbedor.android.maprenderergl.helpers.ZoomListenerWrapper;
import com.elbedor.android.maprenderergl.interfaces.Interruptible;
import com.elbedor.android.maprenderergl.interfaces.LocationLockBrokenListener;
import com.elbedor.android.maprenderergl.interfaces.NewUserPinListener;
import com.elbedor.android.maprenderergl.interfaces.NoMapInCenterListener;
import com.elbedor.android.maprenderergl.interfaces.TouchNotifiable;
import com.elbedor.android.maprenderergl.interfaces.TouchableItemTouchListener;
import com.elbedor.android.maprenderergl.interfaces.ZoomListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * Implements the surface callbacks and both gesture-listener interfaces itself, so init registers
 * this same object with the holder and with both detectors.
 */
public class GLMapView extends SurfaceView implements SurfaceHolder.Callback,
		TwoFingerGestureDetector.OnTwoFingerGestureListener,
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

	/**
	 * Creates the native client when a surface arrives, releases it when the surface goes or the
	 * thread stops, and runs queued events before drawing. The flags and the queue are guarded by
	 * this thread object's monitor, which also serves as the wait/notify channel between the
	 * render loop and the threads that queue work or wait for surface changes.
	 */
	private static class RenderThread extends Thread {
		/**
		 * Held weakly so the running thread does not keep a discarded view reachable; each use
		 * re-reads it and skips the work once it has been cleared.
		 */
		private WeakReference<GLMapView> view = null;

		/**
		 * One tick source per render thread; it is started right after the client is created and
		 * stopped before the client is released.
		 */
		private VsyncCallback vsyncCallback = null;

		public RenderThread(WeakReference<GLMapView> view) {
			this.view = view;
			vsyncCallback = VsyncCallback.getInstance(view);
			setName("GLMapView RenderThread");
		}

		@Override
		public void run() {
			// An InterruptedException from one of the loop's waits ends the thread normally.
			try {
				guardedRun();
			} catch (InterruptedException e) {
				// fall through and exit normally
			}
		}

		/**
		 * Each pass applies pending requests and takes at most one queued event under the lock,
		 * then runs that event outside the lock. Only when no event was taken does it check for
		 * stop, sleep while paused or without a client, or draw one frame. So queued work drains
		 * before the next frame, and a long event does not block threads that are queueing more.
		 */
		public void guardedRun() throws InterruptedException {
			Runnable event;

			while (true) {
				event = null;
				synchronized (this) {
					// The should flags are written by other threads and the is flags record what
					// this loop has acted on, so a mismatch means a new request.
					if (shouldPause != isPaused) {
						isPaused = shouldPause;
					}
					if (shouldStop != isStopped) {
						isStopped = shouldStop;
					}
					// A surface change: shouldInitialize false with a live client releases it;
					// true without one creates a client on the surface handed over by
					// surfaceCreated.
					if (shouldInitialize != isInitialized) {
						if (isInitialized) {
							// Ticks are stopped before the release so none reach a client that is
							// going away.
							vsyncCallback.stopCallbacks();
							GLMapView view = this.view.get();
							if (view != null)
								view.wrapNativeReleaseClient();
						} else {
							GLMapView view = this.view.get();
							if (view != null && surfaceHolder != null) {
								// The native call gets 0 and returns the new client handle, which
								// every later wrapNative call passes back.
								view.id = nativeInitClient(0,
										surfaceHolder.getSurface());
							}
							vsyncCallback.startCallbacks();
							// The holder is only needed for creation, so the reference is dropped
							// once it has been used.
							surfaceHolder = null;
						}
						// This change plus the notify below lets a surfaceCreated or
						// surfaceDestroyed caller that is waiting for it return.
						isInitialized = shouldInitialize;
					}
					// Events stay queued while no client exists, so work queued before the surface
					// appears runs after creation.
					if (isInitialized && !eventQueue.isEmpty()) {
						event = eventQueue.remove(0);
					}
					// Wakes a thread waiting on this monitor on each pass, not only after a
					// change; waiters sit in loops and recheck their condition.
					notify();
				}

				if (event != null) {
					event.run();
					// Going back to the top takes the next event, so all queued events run before
					// a frame is drawn.
					continue;
				}

				synchronized (this) {
					// Stopping releases the client if one exists, then interrupts queued
					// RunnableWithResult events so callers blocked in getResult get an exception
					// instead of waiting forever, and drops every other queued event.
					if (isStopped) {
						if (isInitialized) {
							vsyncCallback.stopCallbacks();
							GLMapView view = this.view.get();
							if (view != null)
								view.wrapNativeReleaseClient();
							isInitialized = false;
							shouldInitialize = false;
						}
						for (Runnable r : eventQueue) {
							if (r instanceof Interruptible) {
								((Interruptible) r).interrupt();
							}
						}
						eventQueue.clear();
						Log.d("MapRendererGL", "RenderThread: Stopping");
						return;
					}
					// Paused or without a client, the thread sleeps until a notify from a request,
					// a queued event or a surface change.
					if (isPaused || !isInitialized) {
						wait();
						continue;
					}
				}

				// Nothing is queued and drawing is allowed, so one frame is drawn before the loop
				// runs again.
				GLMapView view = this.view.get();
				if (view != null) {
					view.wrapNativeDrawFrame();
				}
			}
		}

		/**
		 * After a stop no new event is accepted, and a RunnableWithResult is interrupted at once
		 * so its caller's getResult throws instead of blocking. A null runnable is ignored. Before
		 * initialization events are still accepted and wait in the queue.
		 */
		public synchronized void enqueueEvent(Runnable r) {
			if (r != null) {
				if (isStopped) {
					if (r instanceof Interruptible) {
						((Interruptible) r).interrupt();
					}
					return;
				}
				eventQueue.add(r);
				notify();
			}
		}

		/**
		 * Unlike enqueueEvent, refuses work while no client exists and returns false, so the
		 * caller can fail fast instead of blocking until a surface appears. A null runnable counts
		 * as accepted.
		 */
		public synchronized boolean enqueueEventIfInitialized(Runnable r) {
			if (r != null) {
				if (isInitialized) {
					eventQueue.add(r);
					notify();
				} else {
					return false;
				}
			}
			return true;
		}

		/**
		 * Only records the request; the loop applies it on its next pass and then waits instead of
		 * drawing.
		 */
		public synchronized void onPause() {
			shouldPause = true;
			notify();
		}

		public synchronized void onResume() {
			shouldPause = false;
			notify();
		}

		/**
		 * Blocks the calling thread until the render loop has released the native client, so the
		 * surface is not torn down while the client still uses it. If the waiting thread is
		 * interrupted it returns early.
		 */
		public synchronized void surfaceDestroyed() {
			shouldInitialize = false;
			notify();
			try {
				while (isInitialized) {
					wait();
				}
			} catch (InterruptedException e) {
				return;
			}
		}

		/**
		 * Hands the holder to the loop and blocks until the client has been created on it, so the
		 * client exists once this returns normally.
		 */
		public synchronized void surfaceCreated(SurfaceHolder surfaceHolder) {
			shouldInitialize = true;
			this.surfaceHolder = surfaceHolder;
			notify();
			try {
				while (!isInitialized) {
					wait();
				}
			} catch (InterruptedException e) {
				return;
			}
		}

		/**
		 * Does not wait: the loop finishes any event it is running, then releases the client and
		 * exits.
		 */
		public synchronized void requestExit() {
			shouldStop = true;
			notify();
		}

		/**
		 * Lets the view tell whether this thread has been told to stop and must be replaced.
		 */
		private synchronized boolean isExitRequested() {
			return shouldStop;
		}

		/**
		 * Holds a value only between surfaceCreated and the loop creating the client.
		 */
		private SurfaceHolder surfaceHolder;
		/**
		 * First in, first out: events are appended at the end and taken from index 0.
		 */
		private List<Runnable> eventQueue = new ArrayList<Runnable>();
		private boolean shouldPause = false;
		private boolean isPaused = false;
		private boolean shouldStop = false;
		private boolean isStopped = false;
		private boolean shouldInitialize = false;
		private boolean isInitialized = false;
	}

	/**
	 * Overlay updates reach native code in slices of at most this many items; see updateOverlays.
	 */
	private static final int MAX_ITEMS_IN_OVERLAY_UPDATE = 128;

	/**
	 * Native client handle, written by the render thread when it creates the client and reset to 0
	 * on release.
	 */
	private int id = 0;

	/**
	 * If init fails the error is only logged and renderThread stays null, so queued operations
	 * become no-ops and blocking queries throw NotInitializedException or return a fallback.
	 */
	public GLMapView(Context context) {
		super(context);

		try {
			init(context);
		} catch (InitializationError e) {
			Log.e("MapRendererGL", "Could not init() GLMapView", e);
		}
	}

	public GLMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			init(context);
		} catch (InitializationError e) {
			Log.e("MapRendererGL", "Could not init() GLMapView", e);
		}
	}

	/**
	 * Reads the current camera and accuracy, which blocks on the render thread while a client
	 * exists and otherwise falls back to the last known values. It stores them with commit, which
	 * writes synchronously, and then asks the render thread to pause.
	 */
	public void onPause(Context context) {
		if (renderThread != null) {
			lastKnownCamProperties = getCam();
			lastKnownAccuracy = getAccuracy();
			context.getSharedPreferences("GLMapView", Context.MODE_PRIVATE)
					.edit()
					.putFloat(PREFKEY_LAT, (float) lastKnownCamProperties.getLat())
					.putFloat(PREFKEY_LNG, (float) lastKnownCamProperties.getLon())
					.putFloat(PREFKEY_ZOOM, lastKnownCamProperties.getZoom())
					.putFloat(PREFKEY_AZI, lastKnownCamProperties.getAzimuth())
					.putFloat(PREFKEY_ELE, lastKnownCamProperties.getElevation()).putFloat(PREFKEY_ACCU, (float)lastKnownAccuracy)
					.commit();
			renderThread.onPause();
		}
	}

	/**
	 * Restores latitude, longitude, zoom and accuracy from the same preferences, with Defaults or
	 * -1 when a key is absent. Azimuth and elevation are taken from Defaults rather than from the
	 * saved values. The setCam call is queued, so it runs once a client exists.
	 */
	public synchronized void onResume(Context context) {
		if (renderThread != null) {
			SharedPreferences prefs = context.getSharedPreferences("GLMapView",
					Context.MODE_PRIVATE);
			lastKnownCamProperties = new CamProperties(prefs.getFloat(PREFKEY_LAT,
					(float) Defaults.DEFAULT_CAM_PROPERTIES.getLat()),
					prefs.getFloat(PREFKEY_LNG,
							(float) Defaults.DEFAULT_CAM_PROPERTIES.getLon()),
					prefs.getFloat(PREFKEY_ZOOM, Defaults.DEFAULT_CAM_PROPERTIES
							.getZoom()),
					Defaults.DEFAULT_CAM_PROPERTIES.getAzimuth(),
					Defaults.DEFAULT_CAM_PROPERTIES.getElevation());
			lastKnownAccuracy = prefs.getFloat(PREFKEY_ACCU, -1);
			setCam(lastKnownCamProperties);
			renderThread.onResume();
		}
	}

	@Override
	protected synchronized void finalize() throws Throwable {
		try {
			if (renderThread != null)
				renderThread.requestExit();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Moves the camera without changing zoom, then calls noMapInCenterListener when the native
	 * center map id is 0; both steps run later on the render thread.
	 */
	public synchronized void setCam(final double lat, final double lng) {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeSetCam(lat, lng);
					if (noMapInCenterListener != null
							&& wrapNativeGetCenterMapID() == 0)
						noMapInCenterListener.onNoMapInCenter();
				}
			});
	}

	/**
	 * The zoom listener gets the level rounded down, for example 12.7 becomes 12, together with
	 * the accuracy read right after the move.
	 */
	public synchronized void setCam(final double lat, final double lng,
			final float zoomlevel) {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeSetCam(lat, lng, zoomlevel);
					if (zoomListenerWrapper != null)
						zoomListenerWrapper.onChangedZoomlevel(
								(int) Math.floor(zoomlevel),
								wrapNativeGetCurrentAccuracy());
					if (noMapInCenterListener != null
							&& wrapNativeGetCenterMapID() == 0)
						noMapInCenterListener.onNoMapInCenter();
				}
			});
	}

	/**
	 * Here the reported level is read back from the native camera after the move and truncated by
	 * the int cast, so it reflects the zoom the client actually holds.
	 */
	public synchronized void setCam(final CamProperties camProperties) {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeSetCam(camProperties.getLat(),
							camProperties.getLon(), camProperties.getZoom(),
							camProperties.getAzimuth(),
							camProperties.getElevation());
					if (zoomListenerWrapper != null)
						zoomListenerWrapper.onChangedZoomlevel(
								(int) wrapNativeGetCam().getZoom(),
								wrapNativeGetCurrentAccuracy());
					if (noMapInCenterListener != null
							&& wrapNativeGetCenterMapID() == 0)
						noMapInCenterListener.onNoMapInCenter();
				}
			});
	}

	/**
	 * Changes only the zoom, then reports floor(zoomlevel) and runs the center check, as the
	 * latitude, longitude and zoom overload does.
	 */
	public synchronized void setCam(final float zoomlevel) {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeSetCam(zoomlevel);
					if (zoomListenerWrapper != null)
						zoomListenerWrapper.onChangedZoomlevel(
								(int) Math.floor(zoomlevel),
								wrapNativeGetCurrentAccuracy());
					if (noMapInCenterListener != null
							&& wrapNativeGetCenterMapID() == 0)
						noMapInCenterListener.onNoMapInCenter();
				}
			});
	}

	/**
	 * The native animation starts on the render thread with a wrapper callback, so the zoom and
	 * no-map notifications come only when the animation finishes, followed by the caller's
	 * onFinish if one was given.
	 */
	public synchronized void animateCam(final double lat, final double lng,
			final float zoomlevel, final Runnable onFinish) {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					Runnable myOnFinish = new Runnable() {

						@Override
						public void run() {
							if (zoomListenerWrapper != null)
								zoomListenerWrapper.onChangedZoomlevel(
										(int) wrapNativeGetCam().getZoom(),
										wrapNativeGetCurrentAccuracy());
							if (noMapInCenterListener != null
									&& wrapNativeGetCenterMapID() == 0)
								noMapInCenterListener.onNoMapInCenter();
							if (onFinish != null)
								onFinish.run();
						}
					};
					wrapNativeAnimateCam(lat, lng, zoomlevel, myOnFinish);

				}
			});
	}

	/**
	 * Same wrapping as the other animateCam, but azimuth and elevation are animated as well.
	 */
	public synchronized void animateCam(final CamProperties properties,
			final Runnable onFinish) {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					Runnable myOnFinish = new Runnable() {

						@Override
						public void run() {
							if (zoomListenerWrapper != null)
								zoomListenerWrapper.onChangedZoomlevel(
										(int) wrapNativeGetCam().getZoom(),
										wrapNativeGetCurrentAccuracy());
							if (noMapInCenterListener != null
									&& wrapNativeGetCenterMapID() == 0)
								noMapInCenterListener.onNoMapInCenter();
							if (onFinish != null)
								onFinish.run();
						}
					};
					wrapNativeAnimateCam(properties.getLat(),
							properties.getLon(), properties.getZoom(),
							properties.getAzimuth(), properties.getElevation(),
							myOnFinish);

				}
			});
	}

	/**
	 * Keeps the current zoom cast to a whole level, so 13.6 becomes 13, and passes the caller's
	 * onFinish straight through. The center is checked right after the animation starts rather
	 * than when it ends, and the zoom listener is not notified.
	 */
	public synchronized void animateCam(final double lat, final double lng,
			final Runnable onFinish) {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					int zoomlevel = (int) wrapNativeGetCam().getZoom();
					wrapNativeAnimateCam(lat, lng, zoomlevel, onFinish);
					if (noMapInCenterListener != null
							&& wrapNativeGetCenterMapID() == 0)
						noMapInCenterListener.onNoMapInCenter();

				}
			});
	}

	/**
	 * The collection is copied into an array on the calling thread, so later additions or removals
	 * do not change the queued update.
	 */
	public synchronized void updateOverlays(final Collection<Overlay> overlays) {
		if (renderThread != null && overlays != null) {
			final Overlay[] overlaysArray = new Overlay[overlays.size()];
			overlays.toArray(overlaysArray);
			renderThread.enqueueEvent(new Runnable() {
					@Override
					public void run() {
					// Sends consecutive slices and flags only the last one: 300 overlays go as
					// 128, 128 and 44, with isLastBatch true on the third. An empty collection
					// still makes one call with an empty batch flagged last, because the do-while
					// body runs at least once.
					int itemsRemaining = overlaysArray.length;
					int itemsSent = 0;
					int itemsInThisBatch;
					do {
						itemsInThisBatch = Math.min(itemsRemaining, MAX_ITEMS_IN_OVERLAY_UPDATE);
						final Overlay[] batch = Arrays.copyOfRange(overlaysArray, itemsSent, itemsSent + itemsInThisBatch);
						itemsRemaining -= itemsInThisBatch;
						itemsSent += itemsInThisBatch;
						wrapNativeUpdateOverlays(batch, itemsRemaining == 0);
					} while (itemsRemaining > 0);
				}
			});
		}
	}

	/**
	 * Queued like the camera setters; the radius goes to native code unchanged.
	 */
	public synchronized void showLocationCircle(final double lat,
			final double lng, final double radius) {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeShowLocationCircle(lat, lng, radius);
				}
			});
	}

	public synchronized void clearLocationCircle() {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeClearLocationCircle();
				}
			});
	}

	/**
	 * Falls back to the last camera read or restored when there is no render thread or client, or
	 * when the wait is interrupted. That value is null until one of those has happened.
	 */
	public CamProperties getCam() {
		try {
			return getCurrentCam();
		} catch (NotInitializedException e) {
			return lastKnownCamProperties;
		}
	}

	/**
	 * Falls back the same way; the fallback starts at -1.
	 */
	public double getAccuracy() {
		try {
			return getCurrentAccuracy();
		} catch (NotInitializedException e) {
			return lastKnownAccuracy;
		}
	}

	/**
	 * Looks the id up through MapRendererGL from the camera position rather than asking the native
	 * client, and returns 0 when there is no camera or no renderer instance.
	 */
	public int getCenterMapID() {
		CamProperties camProperties = getCam();
		if (camProperties != null) {
			MapRendererGL rendererGL = MapRendererGL.getInstance(getContext());
			if (rendererGL != null) {
				return rendererGL.getMapIDForLatLng(camProperties.getLat(),
						camProperties.getLon());
			}
		}
		return 0;
	}

	/**
	 * Uses enqueueEvent rather than the IfInitialized variant, so before a client exists the
	 * request waits in the queue and this call blocks until creation. After a stop the request is
	 * interrupted and surfaces as NotInitializedException. The int level is widened to float for
	 * the native call.
	 */
	public double getAccuracyBlocking(final int zoomlevel)
			throws NotInitializedException {
		final RunnableWithResult<Double> runnable;

		synchronized (this) {
			if (renderThread == null) {
				throw new NotInitializedException("No Render Thread");
			}

			runnable = new RunnableWithResult<Double>() {
				public Double task() {
					return wrapNativeGetCurrentAccuracy(zoomlevel);
				}
			};

			renderThread.enqueueEvent(runnable);
		}

		try {
			return runnable.getResult();
		} catch (InterruptedException e) {
			throw new NotInitializedException(e);
		}
	}

	/**
	 * Asks the native client for the camera that fits the given bounds, blocking the same way as
	 * getAccuracyBlocking.
	 */
	public CamProperties getCamPropertiesForRectangleBlocking(
			final double minLat, final double maxLat, final double minLng,
			final double maxLng) throws NotInitializedException {
		final RunnableWithResult<CamProperties> runnable;

		// Only the check and the enqueue hold the view's monitor; the wait happens outside it, so
		// the view's other synchronized methods are not held up meanwhile.
		synchronized (this) {
			if (renderThread == null) {
				throw new NotInitializedException("No Render Thread");
			}

			runnable = new RunnableWithResult<CamProperties>() {
				public CamProperties task() {
					return wrapNativeGetCamPropertiesForRectangle(minLat,
							maxLat, minLng, maxLng);
				}
			};

			renderThread.enqueueEvent(runnable);
		}

		try {
			return runnable.getResult();
		} catch (InterruptedException e) {
			throw new NotInitializedException(e);
		}
	}

	public synchronized boolean isLocationLocked() {
		return this.locationLocked;
	}

	/**
	 * Gesture handlers read this flag to decide whether pinches centre on the view and whether
	 * pans are applied.
	 */
	public synchronized void setLocationLocked(boolean locationLocked) {
		this.locationLocked = locationLocked;
	}

	/**
	 * The wrapper exists only after a successful init; without it the listener is dropped.
	 */
	public synchronized void setZoomListener(ZoomListener listener) {
		if (zoomListenerWrapper != null)
			zoomListenerWrapper.setListener(listener);
	}

	public synchronized void setNewUserPinListener(NewUserPinListener listener) {
		newUserPinListener = listener;
	}

	public synchronized void setTouchableItemTouchListener(
			TouchableItemTouchListener listener) {
		this.touchableItemTouchListener = listener;
	}

	public synchronized void setLocationLockBrokenListener(
			LocationLockBrokenListener locationLockBrokenListener) {
		this.locationLockBrokenListener = locationLockBrokenListener;
	}

	public synchronized void setTouchNotifiable(TouchNotifiable touchNotifiable) {
		this.touchNotifiable = touchNotifiable;
	}

	public synchronized void setNoMapInCenterListener(
			NoMapInCenterListener noMapInCenterListener) {
		this.noMapInCenterListener = noMapInCenterListener;
	}

	/**
	 * Fails before any thread starts when the renderer is missing or not sane. The lock-break
	 * threshold scales with the renderer's factor, for example a 40 px base times 2.0 gives 80 px.
	 */
	private void init(Context context) throws InitializationError {
		MapRendererGL rendererGL = MapRendererGL.getInstance(context);
		if (rendererGL == null || !rendererGL.isSane())
			throw new InitializationError("Renderer not sane");

		locationLockBreakPixelThreshold = LOCATION_LOCK_BREAK_PIXEL_THRESHOLD_BASE
				* rendererGL.getScaleFactor();

		SurfaceHolder holder = getHolder();
		// These surface callbacks drive client creation and release on the render thread.
		holder.addCallback(this);

		renderThread = new RenderThread(new WeakReference<GLMapView>(this));
		renderThread.start();

		twoFingerGestureDetector = new TwoFingerGestureDetector(context, this);
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setOnDoubleTapListener(this);

		zoomListenerWrapper = new ZoomListenerWrapper();
	}

	/**
	 * Blocks the caller until the render thread converts the screen point. It throws
	 * NotInitializedException at once when there is no thread or client, and also when a stop
	 * interrupts the request.
	 */
	private GeoPoint getLatLng(final int x, final int y)
			throws NotInitializedException {
		if (renderThread == null) {
			throw new NotInitializedException("No Render Thread");
		}

		RunnableWithResult<GeoPoint> runnable = new RunnableWithResult<GeoPoint>() {
			public GeoPoint task() {
				return wrapNativeGetLatLng(x, y);
			}
		};

		if (!renderThread.enqueueEventIfInitialized(runnable)) {
			throw new NotInitializedException("Client is not initialized");
		}

		try {
			return runnable.getResult();
		} catch (InterruptedException e) {
			throw new NotInitializedException(e);
		}
	}

	/**
	 * Same pattern as getLatLng, returning the item under the point.
	 */
	private TouchableItem touch(final int x, final int y)
			throws NotInitializedException {
		if (renderThread == null) {
			throw new NotInitializedException("No Render Thread");
		}

		RunnableWithResult<TouchableItem> runnable = new RunnableWithResult<TouchableItem>() {
			public TouchableItem task() {
				return wrapNativeTouch(x, y);
			}
		};

		if (!renderThread.enqueueEventIfInitialized(runnable)) {
			throw new NotInitializedException("Client is not initialized");
		}

		try {
			return runnable.getResult();
		} catch (InterruptedException e) {
			throw new NotInitializedException(e);
		}
	}

	/**
	 * Also refreshes lastKnownAccuracy, which getAccuracy and onPause fall back to.
	 */
	private double getCurrentAccuracy() throws NotInitializedException {
		if (renderThread == null) {
			throw new NotInitializedException("No Render Thread");
		}

		RunnableWithResult<Double> runnable = new RunnableWithResult<Double>() {
			public Double task() {
				return wrapNativeGetCurrentAccuracy();
			}
		};

		if (!renderThread.enqueueEventIfInitialized(runnable)) {
			throw new NotInitializedException("Client is not initialized");
		}

		try {
			lastKnownAccuracy = runnable.getResult();
			return lastKnownAccuracy;
		} catch (InterruptedException e) {
			throw new NotInitializedException(e);
		}
	}

	/**
	 * Also refreshes lastKnownCamProperties; only the check and the enqueue run under the view's
	 * monitor.
	 */
	private CamProperties getCurrentCam() throws NotInitializedException {
		RunnableWithResult<CamProperties> runnable;

		synchronized (this) {

			if (renderThread == null) {
				throw new NotInitializedException("No Render Thread");
			}

			runnable = new RunnableWithResult<CamProperties>() {
				public CamProperties task() {
					return wrapNativeGetCam();
				}
			};

			if (!renderThread.enqueueEventIfInitialized(runnable)) {
				throw new NotInitializedException("Client is not initialized");
			}
		}

		try {
			lastKnownCamProperties = runnable.getResult();
			return lastKnownCamProperties;
		} catch (InterruptedException e) {
			throw new NotInitializedException(e);
		}
	}

	/**
	 * Blocks until the native client exists on the new surface.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (renderThread != null)
			renderThread.surfaceCreated(holder);
	}

	/**
	 * Format, width and height are not forwarded; the queued native resize receives only the
	 * client id.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (renderThread != null)
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeResize();
				}
			});
	}

	/**
	 * Blocks until the client has been released, before the holder's surface goes away.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (renderThread != null)
			renderThread.surfaceDestroyed();
	}

	@Override
	protected void onAttachedToWindow() {
		// A Java thread can start only once, so after a detach has requested exit, a reattach
		// builds a fresh render thread with every flag reset.
		synchronized (this) {
			if (renderThread != null && renderThread.isExitRequested()) {
				renderThread = new RenderThread(new WeakReference<GLMapView>(this));
				renderThread.start();
			}
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The thread releases its client and ends; onAttachedToWindow replaces it if the view is
		// attached again.
		if (renderThread != null)
			renderThread.requestExit();
		super.onDetachedFromWindow();
	}

	/**
	 * Each detector gets its own copy of the event through MotionEvent.obtain. The event counts as
	 * handled if the superclass or either detector consumed it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchNotifiable != null) {
			touchNotifiable.notifyOnTouch();
		}

		boolean twoFingerGestureHandled = false;
		if (twoFingerGestureDetector != null && event != null) {
			twoFingerGestureHandled = twoFingerGestureDetector.onTouchEvent(MotionEvent.obtain(event));
		}
		boolean gestureHandled = false;
		if(gestureDetector != null && event != null) {
			gestureHandled = gestureDetector.onTouchEvent(MotionEvent.obtain(event));
		}
		return super.onTouchEvent(event) || twoFingerGestureHandled || gestureHandled;
	}

	@Override
	public boolean onTwoFingerGesture(TwoFingerGestureDetector detector) {
		if (renderThread == null)
			return false;

		final int touchedPix_x = Math.round(detector.getFocusX());
		final int touchedPix_y = Math.round(detector.getFocusY());
		// Integer halves of the view size, for example 1080 by 1920 gives 540 and 960.
		final int focus_x = locationLocked ? (int) (getWidth() / 2)
				: touchedPix_x;
		final int focus_y = locationLocked ? (int) (getHeight() / 2)
				: touchedPix_y;
		final float rotation = -detector.getRotationDegrees();
		final float scale = detector.getScaleFactor();
		final float focusDistance = detector.getDistanceFromInitialFocus();

		if (locationLocked
				&& !detector.isCamElevationGesture()
				&& focusDistance > locationLockBreakPixelThreshold) {
			locationLocked = false;
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeStartPan(touchedPix_x, touchedPix_y);
				}
			});
			if (locationLockBrokenListener != null) {
				locationLockBrokenListener.onLocationLockBroken();
			}
		}

		// Queued after any pan restart so the render thread sees the restart first.
		renderThread.enqueueEvent(new Runnable() {
			public void run() {
				wrapNativePinch(focus_x, focus_y, scale);
				if (zoomListenerWrapper != null)
					zoomListenerWrapper.onChangedZoomlevel(
							(int) wrapNativeGetCam().getZoom(),
							wrapNativeGetCurrentAccuracy());
			}
		});

		// Checked after a possible unlock, so a gesture that has just broken the lock also pans in
		// this step.
		if (!locationLocked || detector.isCamElevationGesture())
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativePan(touchedPix_x, touchedPix_y);
				}
			});
		return true;
	}

	@Override
	public boolean onCamElevationGestureBegin(TwoFingerGestureDetector detector) {
		if (renderThread == null)
			return false;

		final int touchedPix_x = Math.round(detector.getFocusX());
		final int touchedPix_y = Math.round(detector.getFocusY());

		renderThread.enqueueEvent(new Runnable() {
			public void run() {
				wrapNativeStartCamElevationPan(touchedPix_x, touchedPix_y);
			}
		});

		return true;
	}

	@Override
	public boolean onTwoFingerGestureBegin(final TwoFingerGestureDetector detector) {
		if (renderThread == null)
			return false;

		final int touchedPix_x = Math.round(detector.getFocusX());
		final int touchedPix_y = Math.round(detector.getFocusY());
		final int focus_x = locationLocked ? (int) (getWidth() / 2)
				: touchedPix_x;
		final int focus_y = locationLocked ? (int) (getHeight() / 2)
				: touchedPix_y;
		renderThread.enqueueEvent(new Runnable() {
			public void run() {
				wrapNativeStartPinch(focus_x, focus_y, 1);
			}
		});
		renderThread.enqueueEvent(new Runnable() {
			public void run() {
				wrapNativeStartPan(touchedPix_x, touchedPix_y);
			}
		});

		return true;
	}

	@Override
	public void onTwoFingerGestureEnd(TwoFingerGestureDetector detector) {
		if (renderThread == null)
			return;
		final int touchedPix_x = Math.round(detector.getFocusX());
		final int touchedPix_y = Math.round(detector.getFocusY());
		final int focus_x = locationLocked ? (int) (getWidth() / 2)
				: touchedPix_x;
		final int focus_y = locationLocked ? (int) (getHeight() / 2)
				: touchedPix_y;
		final float rotation = -detector.getRotationDegrees();
		final float scale = detector.getScaleFactor();
		final float focusDistance = detector.getDistanceFromInitialFocus();

		if (locationLocked
				&& !detector.isCamElevationGesture()
				&& focusDistance > locationLockBreakPixelThreshold) {
			locationLocked = false;
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeStartPan(touchedPix_x, touchedPix_y);
				}
			});
			if (locationLockBrokenListener != null) {
				locationLockBrokenListener.onLocationLockBroken();
			}
		}

		renderThread.enqueueEvent(new Runnable() {
			public void run() {
				wrapNativeEndPinch(focus_x, focus_y, scale);
				if (zoomListenerWrapper != null)
					zoomListenerWrapper.onChangedZoomlevel(
							(int) wrapNativeGetCam().getZoom(),
							wrapNativeGetCurrentAccuracy());
			}
		});

		if (!locationLocked || detector.isCamElevationGesture())
			renderThread.enqueueEvent(new Runnable() {
				public void run() {
					wrapNativeEndPan(touchedPix_x, touchedPix_y);
				}
			});
	}

	@Override
	public boolean onTwoFingerTap(MotionEvent event) {
		if (renderThread == null)
			return false;

		PointF focus = TwoFingerGestureDetector.determineFocalPoint(event);
		final int focus_x = locationLocked ? (int) (getWidth() / 2) : Math
				.round(focus.x);
		final int focus_y = locationLocked ? (int) (getHeight() / 2) : Math
				.round(focus.y);
		renderThread.enqueueEvent(new Runnable() {
			public void run() {
				wrapNativeTap(focus_x, focus_y, 1, 2, new Runnable() {
					public void run() {
						if (zoomListenerWrapper != null)
							zoomListenerWrapper.onChangedZoomlevel(
									(int) wrapNativeGetCam().getZoom(),
									wrapNativeGetCurrentAccuracy());
					}
				});
			}
		});
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		if (renderThread == null)
			return false;

		int x = Math.round(event.getX());
		int y = Math.round(event.getY());
		TouchableItem touchableItem = new TouchableItem();
		try {
			touchableItem = touch(x, y);
		} catch (NotInitializedException e) {
			// do nothing
		}
		if (touchableItemTouchListener != null) {
			touchableItemTouchListener.onTouchableItemTouched(touchableItem);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (renderThread == null)
			return false;

		PointF focus = TwoFingerGestureDetector.determineFocalPoint(event);
		final int focus_x = locationLocked ? (int) (getWidth() / 2) : Math
				.round(focus.x);
		final int focus_y = locationLocked ? (int) (getHeight() / 2) : Math
				.round(focus.y);
		final int numTouches = event.getPointerCount();
		renderThread.enqueueEvent(new Runnable() {
			public void run() {
				wrapNativeTap(focus_x, focus_y, 2, numTouches, new Runnable() {
					@Override
					public void run() {
						if (zoomListenerWrapper != null)
							zoomListenerWrapper.onChangedZoomlevel(
									(int) wrapNativeGetCam().getZoom(),
									wrapNativeGetCurrentAccuracy());
					}
				});
			}
		});
		return true;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		if (renderThread != null) {
			try {
				GeoPoint geopoint = getLatLng(Math.round(event.getX()),
						Math.round(event.getY()));
				if (newUserPinListener != null) {
					newUserPinListener.onNewUserPinCreated(geopoint);
				}
			} catch (NotInitializedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Runs on the render thread; resetting id to 0 leaves no stale handle for later calls.
	 */
	private void wrapNativeReleaseClient() {
		nativeReleaseClient(id);
		id = 0;
	}

	private void wrapNativeDrawFrame() {
		nativeDrawFrame(id);
	}

	/**
	 * Unlike the other wrappers, this runs on the vsync source's thread rather than on the render
	 * thread.
	 */
	private void wrapNativeVsyncCallback() {
		nativeVsyncCallback(id);
	}

	private void wrapNativeResize() {
		nativeResize(id);
	}

	private void wrapNativeSetCam(double lat, double lng) {
		nativeSetCam(id, lat, lng);
	}

	private void wrapNativeSetCam(double lat, double lng, float zoom) {
		nativeSetCam(id, lat, lng, zoom);
	}

	private void wrapNativeSetCam(double lat, double lng, float zoom,
			float azi, float ele) {
		nativeSetCam(id, lat, lng, zoom, azi, ele);
	}

	private void wrapNativeSetCam(float zoomlevel) {
		nativeSetCam(id, zoomlevel);
	}

	private void wrapNativeAnimateCam(double lat, double lng, float zoomlevel,
			Runnable onFinish) {
		nativeAnimateCam(id, lat, lng, zoomlevel, onFinish);
	}

	private void wrapNativeAnimateCam(double lat, double lng, float zoom, float azi, float ele,
			Runnable onFinish) {
		nativeAnimateCam(id, lat, lng, zoom, azi, ele, onFinish);
	}


	private CamProperties wrapNativeGetCam() {
		return nativeGetCam(id);
	}

	private TouchableItem wrapNativeTouch(int screenX, int screenY) {
		return nativeTouch(id, screenX, screenY);
	}

	private void wrapNativeStartRotate(int x, int y, float angle) {
		nativeStartRotate(id, x, y, angle);
	}

	private void wrapNativeRotate(int x, int y, float angle) {
		nativeRotate(id, x, y, angle);
	}

	private void wrapNativeEndRotate(int x, int y, float angle) {
		nativeEndRotate(id, x, y, angle);
	}

	private void wrapNativeStartPinch(int x, int y, float scale) {
		nativeStartPinch(id, x, y, scale);
	}

	private void wrapNativePinch(int x, int y, float scale) {
		nativePinch(id, x, y, scale);
	}

	private void wrapNativeEndPinch(int x, int y, float scale) {
		nativeEndPinch(id, x, y, scale);
	}

	private void wrapNativeStartCamElevationPan(int x, int y) {
		nativeStartCamElevationPan(id, x, y);
	}

	private void wrapNativeStartPan(int x, int y) {
		nativeStartPan(id, x, y);
	}

	private void wrapNativePan(int x, int y) {
		nativePan(id, x, y);
	}

	private void wrapNativeEndPan(int x, int y) {
		nativeEndPan(id, x, y);
	}

	private void wrapNativeTap(int x, int y, int tapCount,
			int numFingersTouched, Runnable onFinish) {
		nativeTap(id, x, y, tapCount, numFingersTouched, onFinish);
	}

	private GeoPoint wrapNativeGetLatLng(int x, int y) {
		return nativeGetLatLng(id, x, y);
	}

	private void wrapNativeUpdateOverlays(final Overlay[] overlays, final boolean isLastBatch) {
		nativeUpdateOverlays(id, overlays, isLastBatch);
	}

	private void wrapNativeShowLocationCircle(double lat, double lng,
			double radius) {
		nativeShowLocationCircle(id, lat, lng, radius);
	}

	private void wrapNativeClearLocationCircle() {
		nativeClearLocationCircle(id);
	}

	private int wrapNativeGetCenterMapID() {
		return nativeGetCenterMapID(id);
	}

	private double wrapNativeGetCurrentAccuracy() {
		return nativeGetCurrentAccuracy(id);
	}

	private double wrapNativeGetCurrentAccuracy(float zoomlevel) {
		return nativeGetCurrentAccuracy(id, zoomlevel);
	}

	private CamProperties wrapNativeGetCamPropertiesForRectangle(
			double minLat, double maxLat, double minLng, double maxLng) {
		return nativeGetCamPropertiesForRectangle(id, minLat, maxLat, minLng,
				maxLng);
	}

	/**
	 * Null when init failed; replaced by onAttachedToWindow after an exit request.
	 */
	private RenderThread renderThread = null;

	/**
	 * Each native method is static and takes the client handle first; creation passes 0 and
	 * returns the new handle.
	 */
	private static native int nativeInitClient(int id, Surface surface);

	private static native void nativeReleaseClient(int id);

	private static native void nativeDrawFrame(int id);

	private static native void nativeVsyncCallback(int id);

	private static native void nativeResize(int id);

	private static native void nativeSetCam(int id, double lat, double lng);

	private static native void nativeSetCam(int id, double lat, double lng,
			float zoom);

	private static native void nativeSetCam(int id, double lat, double lng,
			float zoom, float azi, float ele);

	private static native void nativeSetCam(int id, float zoomlevel);

	private static native void nativeAnimateCam(int id, double lat, double lng,
			float zoomlevel, Runnable onFinish);

	private static native void nativeAnimateCam(int id, double lat, double lng, float zoom, float azi, float ele, Runnable onFinish);

	private static native CamProperties nativeGetCam(int id);

	private static native TouchableItem nativeTouch(int id, int screenX,
			int screenY);

	private static native void nativeStartRotate(int id, int x, int y,
			float rotation);

	private static native void nativeRotate(int id, int x, int y, float rotation);

	private static native void nativeEndRotate(int id, int x, int y,
			float rotation);

	private static native void nativeStartPinch(int id, int x, int y, float scale);

	private static native void nativePinch(int id, int x, int y, float scale);

	private static native void nativeEndPinch(int id, int x, int y, float scale);

	private static native void nativeStartCamElevationPan(int id, int x, int y);

	private static native void nativeStartPan(int id, int x, int y);

	private static native void nativePan(int id, int x, int y);

	private static native void nativeEndPan(int id, int x, int y);

	private static native void nativeTap(int id, int x, int y, int tapCount,
			int numFingersTouched, Runnable onFinish);

	private static native GeoPoint nativeGetLatLng(int id, int x, int y);

	private static native void nativeUpdateOverlays(int id,
			final Overlay[] overlays, final boolean isLastBatch);

	private static native void nativeShowLocationCircle(int id, double lat,
			double lng, double radius);

	private static native void nativeClearLocationCircle(int id);

	private static native int nativeGetCenterMapID(int id);

	private static native double nativeGetCurrentAccuracy(int id);

	private static native double nativeGetCurrentAccuracy(int id, float zoomlevel);

	private static native CamProperties nativeGetCamPropertiesForRectangle(
			int id, double minLat, double maxLat, double minLng, double maxLng);

	/**
	 * Created in init; onTouchEvent skips them while they are null.
	 */
	private TwoFingerGestureDetector twoFingerGestureDetector = null;
	private GestureDetector gestureDetector = null;
	private ZoomListenerWrapper zoomListenerWrapper = null;
	private TouchableItemTouchListener touchableItemTouchListener = null;
	private NewUserPinListener newUserPinListener = null;
	private LocationLockBrokenListener locationLockBrokenListener = null;
	private TouchNotifiable touchNotifiable = null;
	private NoMapInCenterListener noMapInCenterListener = null;

	/**
	 * Starts unlocked; the gesture handlers clear it when the lock is broken.
	 */
	private boolean locationLocked = false;

	private CamProperties lastKnownCamProperties = null;
	/**
	 * -1 stands for an accuracy that has been neither read nor saved.
	 */
	private double lastKnownAccuracy = -1;

	/**
	 * Replaced in init by the base times the renderer's scale factor.
	 */
	private float locationLockBreakPixelThreshold = LOCATION_LOCK_BREAK_PIXEL_THRESHOLD_BASE;

	private static final float LOCATION_LOCK_BREAK_PIXEL_THRESHOLD_BASE = 40;

	/**
	 * Keys in the GLMapView preferences file, written by onPause and read by onResume.
	 */
	private static final String PREFKEY_LAT = "lat";
	private static final String PREFKEY_LNG = "lng";
	private static final String PREFKEY_ZOOM = "zoom";
	private static final String PREFKEY_AZI = "azi";
	private static final String PREFKEY_ELE = "ele";
	private static final String PREFKEY_ACCU = "accu";

	/**
	 * Lets a caller thread hand work to the render thread and wait for its result. Completion and
	 * interruption are both signalled through this object's monitor. getResult returns once run
	 * has finished and throws if the object was interrupted because the render thread was stopping
	 * or already stopped.
	 */
	private static abstract class RunnableWithResult<ResultType> implements
			Runnable, Interruptible {

		/**
		 * Runs on the render thread and holds this object's monitor during the task; a waiting
		 * caller has released that monitor inside wait and wakes only after the result is stored.
		 */
		public synchronized void run() {
			result = task();
			hasRun = true;
			notify();
		}

		public abstract ResultType task();

		public synchronized void interrupt() {
			interrupted = true;
			notify();
		}

		/**
		 * Waits in a loop so spurious wakeups are harmless; if the object has been interrupted,
		 * the exception is thrown even when a result is present.
		 */
		public synchronized ResultType getResult() throws InterruptedException {
			while (!hasRun && !interrupted) {
				wait();
			}
			if (interrupted) {
				throw new InterruptedException();
			}
			return result;
		}

		private ResultType result = null;
		private boolean hasRun = false;
		private boolean interrupted = false;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static class PostJBVsyncCallback extends VsyncCallback implements
			Choreographer.FrameCallback {
		private boolean shouldStop;
		private Choreographer choreographer;

		public PostJBVsyncCallback(WeakReference<GLMapView> view) {
			super(view);
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Choreographer.getInstance returns the choreographer of the calling thread's
				// looper, here the thread that constructs the render thread, so frames arrive on
				// that thread.
				choreographer = Choreographer.getInstance();
			}
			shouldStop = false;
		}

		@Override
		public synchronized void startCallbacks() {
			if(choreographer != null) {
				choreographer.postFrameCallback(this);
				shouldStop = false;
			}
		}

		@Override
		public synchronized void stopCallbacks() {
			if(choreographer != null) {
				choreographer.removeFrameCallback(this);
				shouldStop = true;
			}
		}

		@Override
		public void doFrame(long frameTimeNanos) {
			if (shouldStop) {
				shouldStop = false;
			} else {
				vsync();

				if(choreographer != null) {
					choreographer.postFrameCallback(this);
				}
			}
		}
	}

	/**
	 * Emulates vsync on older platforms with a maximum-priority timer thread that ticks about
	 * every 16.67 ms.
	 */
	private static class PreJBVsyncCallback extends VsyncCallback implements
			Runnable {

		public PreJBVsyncCallback(WeakReference<GLMapView> view) {
			super(view);
		}

		@Override
		public void run() {
			long thisFrametimeNanos = 0;
			while (true) {
				long nowNanos = System.nanoTime();

				boolean isSlightlyAhead = (thisFrametimeNanos - nowNanos) > 0;
				if (isSlightlyAhead) {
					LockSupport.parkNanos(thisFrametimeNanos - nowNanos);
				}

				synchronized (this) {
					// stopCallbacks also interrupts the thread, which ends a park early so this
					// check is reached soon.
					if (!running)
						return;
				}

				if (!isSlightlyAhead) {
					vsync();
					// roughly one frame at 60 Hz
					thisFrametimeNanos = nowNanos + 16666667L;
				}
			}
		}

		@Override
		public synchronized void startCallbacks() {
			if (!running) {
				running = true;
				thread = new Thread(this);
				thread.setName("GLMapView PreJB VSync Emulation Timer Thread");
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			}
		}

		@Override
		public synchronized void stopCallbacks() {
			running = false;
			if (thread != null)
				thread.interrupt();
		}

		private boolean running;
		private Thread thread;
	}

	/**
	 * Common base for the two tick sources; a subclass calls vsync once per frame.
	 */
	private static abstract class VsyncCallback {
		protected VsyncCallback(WeakReference<GLMapView> view) {
			this.view = view;
		}

		/**
		 * Chooses Choreographer ticks on Jelly Bean and later, and the timer emulation before
		 * that.
		 */
		public static VsyncCallback getInstance(WeakReference<GLMapView> view) {
			VsyncCallback callback;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Log.d("MapRendererGL",
						"VsyncCallback: Real VSync possible (Jelly Bean)");
				callback = new PostJBVsyncCallback(view);
			} else {
				Log.d("MapRendererGL",
						"VsyncCallback: Using VSync emulation (Pre Jelly Bean)");
				callback = new PreJBVsyncCallback(view);
			}

			return callback;
		}

		public abstract void startCallbacks();

		public abstract void stopCallbacks();

		/**
		 * Forwards a tick to the native client while the view is still reachable.
		 */
		public void vsync() {
			GLMapView view = this.view.get();
			if (view != null)
				view.wrapNativeVsyncCallback();
		}

		private WeakReference<GLMapView> view = null;
	}
}
