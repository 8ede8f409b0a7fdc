/*
 * Shows the user's saved frames one at a time with pinch zoom, lets the user step through them
 * with arrow buttons, and lets them delete, share or set the shown frame as wallpaper. onCreate
 * reads a start index, a count and an optional JSON frame from the intent, posts a reload of the
 * saved-frame list and binds the views; the shown frame comes from that JSON or from frames at
 * currentIndex. frameData, frames, currentIndex and totalCount are shared by navigation, the
 * action buttons and the reload, and a delete reloads the list and lets resolveNavigation choose
 * the next frame. Each display goes through ImageLoader, whose listener toggles the progress view,
 * the action buttons and the arrow dimming.
 */
package com.pelvavex.photosuit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.objects.FrameData;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.google.gson.Gson;
import com.pelvavex.photosuit.alerts.AlertHelper;
import com.pelvavex.photosuit.analytics.Tracker;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pelvavex.photosuit.imageuri.FrameImageUri;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Constants;
import com.pelvavex.photosuit.utils.IntentSharer;
import com.pelvavex.photosuit.utils.Logger;

import java.io.File;
import java.util.ArrayList;

public class ImageViewsActivity extends LocalBaseActivity {

	private String				tag					= this.getClass().getSimpleName();

	private AlertHelper			alerts				= new AlertHelper();

	/**
	 * Created on first use in showProgress and reused for every later show and dismiss.
	 */
	com.android.progressview.ProgressView	progressDialog;

	private PhotoViewAttacher		pinchZoom;
	ImageLoader					imageLoader;
	private boolean				imageLoaded			= false;

	/**
	 * The frame on screen, which delete, share and wallpaper act on; it is set from the intent
	 * JSON or from frames at currentIndex, and while it is null the action buttons do nothing.
	 */
	private FrameData			frameData;

	private ArrayList<FrameData>	frames				= new ArrayList<FrameData>();
	/**
	 * Zero-based position in frames, first taken from the "start" extra and then moved by the
	 * arrows and by resolveNavigation.
	 */
	private int					currentIndex		= 0;
	/**
	 * Starts from the "total" extra but is replaced by frames.size() on every reload, so after a
	 * reload it always matches the list.
	 */
	private int					totalCount			= 0;

	/**
	 * Built while the activity is being constructed on the main thread, so posted runnables run on
	 * the UI thread after the current lifecycle callback returns.
	 */
	Handler						handler				= new Handler();
	/**
	 * Holds at most one share dialog, because showShareDialog dismisses any earlier one before
	 * building a new dialog.
	 */
	private AlertDialog			alertDialog;

	private ImageView			shareIcon;
	private ImageView			deleteIcon;
	private ImageView			wallpaperIcon;
	private FrameLayout			shareButton;
	private FrameLayout			deleteButton;
	private FrameLayout			wallpaperButton;
	private ImageView			frameImageView;

	private ImageView			prevIcon;
	private ImageView			nextIcon;
	private FrameLayout			prevButton;
	private FrameLayout			nextButton;

	View.OnClickListener		actionClickListener	= new View.OnClickListener() {

														@Override
														public void onClick(View v) {

															boolean accessRequested = false;

															// Without storage access the tap only requests
															// permission and stops; the action is not replayed
															// after the grant, so the user has to tap again.
															if (!hasStoragePermission()) {
																requestStoragePermission(Constants.STORAGE_REQUEST);
																accessRequested = true;
															}

															if (!accessRequested) {
																if (frameData != null) {
																	if (v == deleteButton) {
																		if (frameData.sdcardPath != null
																				&& frameData.sdcardPath.length() > 0) {

																			Tracker.trackEvent(
																					getActivity(),
																					"Google Play Store",
																					"Image Views",
																					"Delete");

																			AppUtils.deleteImage(getActivity(),
																					new File(frameData.sdcardPath));

																			// Reload type 1 re-reads the saved frames and then
																			// resolveNavigation moves to a neighbour or closes
																			// the screen when none is left.
																			reloadFrames(1);
																		}
																		else {
																			alerts.showMessage(getActivity(),
																					getString(R.string.error_invalid_path));
																		}
																	}
																	else if (v == wallpaperButton) {
																		Tracker.trackEvent(
																				getActivity(),
																				"Google Play Store",
																				"Image Views",
																				"Set As Wallpaper");

																		setAsWallpaper();
																	}
																	else if (v == shareButton) {

																		Tracker.trackEvent(
																				getActivity(),
																				"Google Play Store",
																				"Image Views",
																				"Share");
																		shareFrame();
																	}

																}
															}

														}

													};

	View.OnClickListener		navClickListener		= new View.OnClickListener() {

															@Override
															public void onClick(View v) {
																// The view bound to nextButton (btn_arrow_next)
																// moves the index forward, and prevButton
																// (btn_arrow_back) moves it back. The icon fields
																// are paired the same way in initViews.
																if (v == nextButton) {
																	showNext();
																}
																else if (v == prevButton) {
																	showPrevious();
																}
															}
														};

	/**
	 * The "start" and "total" extras are read as strings, so they must hold decimal text: "3"
	 * gives currentIndex 3, while a non-numeric value makes parseInt throw a NumberFormatException
	 * that nothing here catches.
	 */
	private void readIntentExtras() {
		Bundle data = this.getIntent().getExtras();
		if (data != null) {
			if (data.containsKey("start")) {
				this.currentIndex = Integer.parseInt(data.getString("start"));
			}

			if (data.containsKey("total")) {
				this.totalCount = Integer.parseInt(data.getString("total"));
			}

			if (data.containsKey("FrameCategory")) {
				String frameJson = data.getString("FrameCategory");

				Logger.debug(tag, "FrameCategory Image Deatails::" + frameJson);

				frameData = new FrameData();
				Gson gson = new Gson();
				// Gson returns a new object, so the FrameData created just above is replaced by
				// whatever the JSON describes.
				frameData = gson.fromJson(frameJson, FrameData.class);
			}
		}
	}

	/**
	 * Fetches the shared ImageLoader instance; if that throws, the exception is logged and
	 * imageLoader stays null.
	 */
	private void initImageLoader() {
		try {

			imageLoader = ImageLoader.getInstance();
		}
		catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_image_view);
		readIntentExtras();

		Tracker.trackScreen(getActivity(), "Image Views");

		initImageLoader();

		// Called before initViews, but the reload is posted to the handler, so it runs only after
		// onCreate has returned and the views exist.
		reloadFrames(0);

		initViews();

		boolean adsEnabled = AppUtils.shouldShowAds(getActivity());

		if (adsEnabled) {
			setBannerLayout(R.id.adView);
			loadAds();
		}
	}

	/**
	 * The catch lets super.onDestroy run even when releasing resources fails.
	 */
	@Override
	public void onDestroy() {
		try {
			releaseResources(true);
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		super.onDestroy();
	}

	private void initViews() {

		nextIcon = (ImageView) this.findViewById(R.id.ic_arrow_next);
		nextButton = (FrameLayout) this.findViewById(R.id.btn_arrow_next);
		nextButton.setOnClickListener(navClickListener);
		
		prevIcon = (ImageView) this.findViewById(R.id.ic_arrow_back);
		prevButton = (FrameLayout) this.findViewById(R.id.btn_arrow_back);
		prevButton.setOnClickListener(navClickListener);

		shareIcon = (ImageView) this.findViewById(R.id.ic_share);
		shareButton = (FrameLayout) this.findViewById(R.id.btn_share);
		shareButton.setOnClickListener(actionClickListener);

		deleteIcon = (ImageView) this.findViewById(R.id.ic_delete);
		deleteIcon.setImageResource(R.drawable.ic_content_paper_sbc);
		deleteButton = (FrameLayout) this.findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(actionClickListener);

		wallpaperIcon = (ImageView) this.findViewById(R.id.ic_set_wallpaper);
		wallpaperButton = (FrameLayout) this.findViewById(R.id.btn_set_as_wallpaper);
		wallpaperButton.setOnClickListener(actionClickListener);

		frameImageView = (ImageView) this.findViewById(R.id.img_frame);

		// The attacher adds pinch zoom to the image view; displayFrame calls update() after each
		// load so the zoom matches the new bitmap.
		pinchZoom = new PhotoViewAttacher(frameImageView);

		pinchZoom.setScaleType(ScaleType.CENTER_INSIDE);

		tintIcons();

		// A frame passed in the intent is shown at once. Otherwise loadCurrentFrame finds frames
		// still empty, because the posted reload has not run yet, and does nothing; the reload
		// then shows the frame at currentIndex.
		if (frameData != null) {
			displayFrame();
		}
		else {
			loadCurrentFrame();
		}

	}

	/**
	 * Multiplying by white leaves each icon colour as it is, so this also clears any dimming from
	 * the dim methods.
	 */
	public void tintIcons() {

		try {

			int color = Color.parseColor("#FFFFFF");
			nextIcon.setColorFilter(color, Mode.MULTIPLY);
			prevIcon.setColorFilter(color, Mode.MULTIPLY);
			
			shareIcon.setColorFilter(color,
					Mode.MULTIPLY);

			deleteIcon.setColorFilter(color,
					Mode.MULTIPLY);

			wallpaperIcon.setColorFilter(color,
					Mode.MULTIPLY);
		}
		catch (Exception e) {
			Logger.logException(e);
		}
	}

	// Picks the frame to show after the list was reloaded, leaving when none is left
	private void resolveNavigation() {
		// This runs after a delete has shrunk the list. Example: with 5 frames, deleting index 4
		// leaves totalCount 4 and currentIndex 4, so the view steps back to index 3. If the last
		// frame is gone (0 of 0), the screen closes. Deleting index 0 of several shows the frame
		// that moved up to index 0.
		if (currentIndex == totalCount) {
			if (totalCount == 0) {
				getActivity().onBackPressed();
			}
			else {
				showPrevious();
			}
		}
		else if (totalCount == 1 && currentIndex == 0) {

			loadCurrentFrame();
		}
		else if (totalCount > 1 && currentIndex == 0) {

			loadCurrentFrame();
		}
		else {

			// A delete from the middle, e.g. index 2 of 5, leaves currentIndex 2 with totalCount 4
			// and steps back to index 1 rather than showing the frame that moved into index 2.
			showPrevious();
		}
	}
	
	/**
	 * This method only dims arrows; undimming happens through the reset calls in showNext and
	 * showPrevious before the next load. With a single frame at index 0, both arrows end up
	 * dimmed.
	 */
	private void updateNavArrows(){
		if (currentIndex == (totalCount-1)) {

			dimNextArrow();
		}
		
		if (currentIndex == 0) {

			dimPrevArrow();
		}
	}
	
	/**
	 * A MULTIPLY filter with #4D4D4D scales each channel to about 30 percent, so a white pixel of
	 * the icon becomes #4D4D4D.
	 */
	private void dimNextArrow(){
		int color = Color.parseColor("#4D4D4D");
		nextIcon.setColorFilter(color, Mode.MULTIPLY);
	}
	private void resetNextArrow(){
		int color = Color.parseColor("#FFFFFF");
		nextIcon.setColorFilter(color, Mode.MULTIPLY);
	}
	
	private void dimPrevArrow(){
		int color = Color.parseColor("#4D4D4D");
		prevIcon.setColorFilter(color, Mode.MULTIPLY);
	}
	
	private void resetPrevArrow(){
		int color = Color.parseColor("#FFFFFF");
		prevIcon.setColorFilter(color, Mode.MULTIPLY);
	}

	/**
	 * With totalCount 5, index 3 moves to 4 and loads it; at index 4 the index stays and only the
	 * next arrow is dimmed. trackNavigation and afterNavigation run in both branches.
	 */
	private void showNext() {
		if (currentIndex < totalCount - 1) {
			currentIndex = currentIndex + 1;

			resetNextArrow();
			resetPrevArrow();

			loadCurrentFrame();
			
			trackNavigation();
			
			afterNavigation();
		}
		else {
			dimNextArrow();
			trackNavigation();
			afterNavigation();

		}

	}

	/**
	 * Mirrors showNext: index 1 moves to 0 and loads it, while at index 0 the index stays and only
	 * the previous arrow is dimmed.
	 */
	private void showPrevious() {
		if (currentIndex > 0) {
			currentIndex = currentIndex - 1;

			resetNextArrow();
			resetPrevArrow();
			
			loadCurrentFrame();
			
			trackNavigation();
			
			afterNavigation();
		}
		else {
			
			dimPrevArrow();
			trackNavigation();

			afterNavigation();
		}
	}

	/**
	 * Runs on the handler. Without storage permission the list stays empty and totalCount becomes
	 * 0, which after a delete makes resolveNavigation close the screen.
	 */
	public void reloadFrames(final int reloadType) {

		handler.post(new Runnable() {
			public void run() {
				frames.clear();

				boolean hasAccess = hasStoragePermission();

				if (hasAccess) {
					frames.addAll(AppUtils.getSavedFrames());
				}

				totalCount = frames.size();

				// Type 1 follows a delete, so it moves to a neighbouring frame. Type 0 is the
				// first load: it shows the frame at the start index when the intent brought none.
				if (reloadType == 1) {
					resolveNavigation();
				}
				else if (frameData == null) {
					loadCurrentFrame();
				}
			}
		});
	}

	/**
	 * An index at or past the end of the list does nothing, and a negative index makes get throw,
	 * which is logged.
	 */
	private void loadCurrentFrame() {
		try {
			if (frames.size() > currentIndex) {
				frameData = frames.get(currentIndex);

				displayFrame();

			}
		}
		catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Clears the view first so the previous frame is not left on screen while the new one loads.
	 */
	private void displayFrame() {
		
		this.frameImageView.setImageResource(android.R.color.transparent);
		this.frameImageView.setImageBitmap(null);

		imageLoader.displayImage(FrameImageUri.getUri(getActivity(), frameData), frameImageView, new ImageLoadingListener() {
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				try {

					showProgress(false);
				}
				catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				try {

					showProgress(false);

					pinchZoom.update();

					imageLoaded = true;
					
					// The buttons were disabled when loading started and nothing else in this
					// class enables them, so after a failed or cancelled load they stay off until
					// another load completes.
					enableButtons();
					
					updateNavArrows();
					
				}
				catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				try {

					showProgress(false);

					alerts.showMessage(getActivity(), getString(R.string.error_load_failed));

				}
				catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {

				// Disabling the buttons here stops delete, share or wallpaper from acting on the
				// frame while its image is still loading.
				showProgress(true);
				
				disableButtons();

			}
		});
	}

	private void enableButtons() {

		deleteButton.setEnabled(true);

		wallpaperButton.setEnabled(true);

		shareButton.setEnabled(true);
	}
	
	private void disableButtons() {

		deleteButton.setEnabled(false);

		wallpaperButton.setEnabled(false);

		shareButton.setEnabled(false);
	}

	/**
	 * The colour comes from the stored "APP_COLOR_THEME" string with a default; a string
	 * parseColor cannot read throws, is logged, and no progress is shown.
	 */
	private void showProgress(boolean visible) {
		if (visible) {

			try {
				if (progressDialog == null) {
					progressDialog = new com.android.progressview.ProgressView(getActivity());
				}

				int progressColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME",
						"#AD1457"));

				progressDialog.setColor(progressColor);

				progressDialog.run();

			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
		else {

			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * The listener checks frameData for null before calling here; an empty or null sdcardPath only
	 * shows an error message.
	 */
	public void shareFrame() {

		if (frameData.sdcardPath != null && frameData.sdcardPath.length() > 0) {

			showShareDialog(getActivity(), frameData.sdcardPath);

		}
		else {
			alerts.showMessage(getActivity(), getString(R.string.error_invalid_path));
		}
	}

	/**
	 * Cancelling and clearing the field means the next showShareDialog always builds a new dialog.
	 */
	private void dismissShareDialog() {
		try {

			if (alertDialog != null) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}

				alertDialog.cancel();
				alertDialog = null;
			}
		}
		catch (Exception e) {
			Logger.logException(e);
		}
	}

	public void showShareDialog(final Activity activity, final String path) {
		try {

			dismissShareDialog();

			Builder shareDialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
			LayoutInflater inflater = getActivity().getLayoutInflater();

			View dialogView = inflater.inflate(R.layout.share_dialog, null);

			shareDialogBuilder.setView(dialogView);

			ImageView shareListPreview = (ImageView) dialogView.findViewById(R.id.iv_share_preview);

			// Drop cached copies so the preview shows the current file
			MemoryCacheUtils.removeFromCache("file://" + path, imageLoader.getMemoryCache());
			DiskCacheUtils.removeFromCache("file://" + path, imageLoader.getDiskCache());

			// The preview loads the file directly from its path, so it shows what is on disk now.
			imageLoader.displayImage("file://" + path, shareListPreview);

			// Each target icon below follows the same steps: close the dialog, track the choice,
			// show progress, then hand the path and app name to IntentSharer with that app's
			// package name. The progress is hidden again in onActivityResult.
			ImageView shareListFacebook = (ImageView) dialogView.findViewById(R.id.iv_share_list_item_facebook);

			shareListFacebook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						dismissShareDialog();

						Tracker.trackEvent(getActivity(), "Google Play Store", "Share", "Facebook");

						showProgress(true);

						IntentSharer.shareToApp(getActivity(), path, getString(R.string.app_name), "com.facebook.katana");

					}
					catch (Exception e) {
						Logger.logException(e);
					}

				}
			});

			ImageView shareListWhatsapp = (ImageView) dialogView.findViewById(R.id.iv_share_list_item_whatsapp);

			shareListWhatsapp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						dismissShareDialog();

						Tracker.trackEvent(getActivity(), "Google Play Store", "Share", "Whatsup");

						showProgress(true);

						IntentSharer.shareToApp(getActivity(), path, getString(R.string.app_name), "com.whatsapp");

					}
					catch (Exception e) {
						Logger.logException(e);
					}

				}
			});

			ImageView shareListInstagram = (ImageView) dialogView.findViewById(R.id.iv_share_list_item_instagram);

			shareListInstagram.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						dismissShareDialog();

						Tracker.trackEvent(getActivity(), "Google Play Store", "Share", "Instagram");

						showProgress(true);

						IntentSharer.shareToApp(getActivity(), path, getString(R.string.app_name), "com.instagram.android");

					}
					catch (Exception e) {
						Logger.logException(e);
					}

				}
			});

			ImageView shareListGoolePlus = (ImageView) dialogView.findViewById(R.id.iv_share_list_item_googleplus);

			shareListGoolePlus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						dismissShareDialog();

						Tracker.trackEvent(getActivity(), "Google Play Store", "Share", "G plus");

						showProgress(true);

						IntentSharer.shareToApp(getActivity(), path, getString(R.string.app_name), "com.google.android.apps.plus");
					}
					catch (Exception e) {
						Logger.logException(e);
					}

				}
			});

			ImageView shareListTwitter = (ImageView) dialogView.findViewById(R.id.iv_share_list_item_twitter);
			shareListTwitter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						dismissShareDialog();

						Tracker.trackEvent(getActivity(), "Google Play Store", "Share", "Twitter");

						showProgress(true);

						IntentSharer
								.shareToApp(getActivity(), path, getString(R.string.app_name), "com.twitter.android");
					}
					catch (Exception e) {
						Logger.logException(e);
					}

				}
			});

			// The catch-all entry shares through shareToAll without naming a package, and its icon
			// is never hidden.
			ImageView shareListMore = (ImageView) dialogView.findViewById(R.id.iv_share_list_other);
			shareListMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						dismissShareDialog();

						Tracker.trackEvent(getActivity(), "Google Play Store", "Share", "All Share apps");
					}
					catch (Exception e) {
						Logger.logException(e);
					}

					showProgress(true);

					IntentSharer.shareToAll(getActivity(), path, getString(R.string.app_name));
				}
			});

			// Only the icons of apps installed on the device stay visible; the others are set to
			// GONE so they take no space.
			if (AppUtils.isPackageInstalled(getActivity(), "com.facebook.katana")) {
				shareListFacebook.setVisibility(View.VISIBLE);
			}
			else {
				shareListFacebook.setVisibility(View.GONE);
			}

			if (AppUtils.isPackageInstalled(getActivity(), "com.whatsapp")) {
				shareListWhatsapp.setVisibility(View.VISIBLE);
			}
			else {
				shareListWhatsapp.setVisibility(View.GONE);
			}

			if (AppUtils.isPackageInstalled(getActivity(), "com.instagram.android")) {
				shareListInstagram.setVisibility(View.VISIBLE);
			}
			else {
				shareListInstagram.setVisibility(View.GONE);
			}

			if (AppUtils.isPackageInstalled(getActivity(), "com.google.android.apps.plus")) {
				shareListGoolePlus.setVisibility(View.VISIBLE);
			}
			else {
				shareListGoolePlus.setVisibility(View.GONE);
			}

			if (AppUtils.isPackageInstalled(getActivity(), "com.twitter.android")) {
				shareListTwitter.setVisibility(View.VISIBLE);
			}
			else {
				shareListTwitter.setVisibility(View.GONE);
			}

			alertDialog = shareDialogBuilder.create();
			alertDialog.show();

			// AlertDialog buttons can only be fetched after show(), which is why the colouring
			// follows it.
			int buttonColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME",
					"#AD1457"));

			alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);

		}
		catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * The listener has already checked frameData for null; a null or empty path only shows an
	 * error message.
	 */
	private void setAsWallpaper() {

		if (frameData.sdcardPath != null && frameData.sdcardPath.length() > 0) {

			setWallpaper(frameData.sdcardPath);
		}
		else {
			alerts.showMessage(getActivity(), getString(R.string.error_invalid_path));
		}
	}

	/**
	 * A path that is not an existing regular file does nothing and shows no message.
	 */
	public void setWallpaper(final String path) {
		try {
			final File imageFile = new File(path);
			if (imageFile.isFile()) {

				// The scan gives the file a content Uri that other apps can open; its callback
				// arrives off the UI thread, hence the runOnUiThread below.
				MediaScannerConnection.scanFile(getActivity(), new String[] { imageFile.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(final String path, final Uri uri) {
								try {
									getActivity().runOnUiThread(new Runnable() {

										@Override
										public void run() {

											showProgress(false);

											Logger.debug(tag, "picUri : " + uri);

											try {
												// ACTION_ATTACH_DATA with an image type lets the
												// user pick any app that can use the image, such as
												// a wallpaper setter.
												Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
												intent.addCategory(Intent.CATEGORY_DEFAULT);
												intent.setDataAndType(uri, "image/*");
												intent.putExtra("mimeType", "image/*");
												startActivity(Intent.createChooser(intent, "Set as:"));
											}
											catch (Exception no_wallpapers) {
												Logger.logException(no_wallpapers);

												// If no app takes the attach request and
												// startActivity throws, the image is opened with
												// ACTION_VIEW instead.
												try {
													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
													intent.setDataAndType(uri, "image/*");
													startActivity(intent);
												}
												catch (Exception more_no_wallpapers) {
													Logger.logException(more_no_wallpapers);
												}
											}
										}
									});
								}
								catch (Exception e) {
									Logger.logException(e);

									showProgress(false);

									alerts.showMessage(getActivity(), getString(R.string.error_load_failed));
								}
							}
						});
			}
		}
		catch (Exception e) {
			Logger.logException(e);

			showProgress(false);

			alerts.showMessage(getActivity(), getString(R.string.error_load_failed));
		}
	}

	/**
	 * Hides the progress for every request code and result, which is where the progress shown by
	 * the share actions ends.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		showProgress(false);
	}
}
