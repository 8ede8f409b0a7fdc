/*
 * Runs the photo editing screen. It loads a photo from the path in the "image_uri" extra and lets
 * the user replace or crop it, layer sticker and text bitmaps over it, and apply lookup-table
 * colour filters. It then renders the canvas layout to a file so the result can be saved and
 * shared. A single toolbar listener checks storage permission first, then either launches child
 * activities, whose results return through onActivityResult by request code, or starts background
 * tasks. originalBitmap holds the unfiltered photo and filteredBitmap the latest filter output,
 * and setPhoto resets both. hasUnsavedChanges is set by stickers, filters, touches and photo
 * replacement, and decides whether back offers to save. Two receivers bring in outside input: a
 * global one adds stickers, and a local one applies remote app settings.
 */
package com.pelvavex.photosuit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.hlistview.widget.AdapterView;
import com.android.hlistview.widget.HListView;
import com.android.objects.ResponceData;
import com.android.stickerview.StickerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.pelvavex.photosuit.alerts.AlertHelper;
import com.pelvavex.photosuit.analytics.Tracker;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Constants;
import com.pelvavex.photosuit.utils.IntentSharer;
import com.pelvavex.photosuit.utils.Logger;
import com.pelvavex.photosuit.utils.UriPathResolver;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class DashActivity extends LocalBaseActivity
{
	private String imagePath;
	private String logTag = getClass().getSimpleName();
	private LinearLayout filterPanel;
	private HListView filterList;
	private com.pelvavex.photosuit.adapter.FilterAdapter filterAdapter;
	/**
	 * The unfiltered photo. Each filter is applied to this bitmap rather than to the last result,
	 * so filters replace each other instead of stacking. Reset restores the photo from it.
	 */
	private Bitmap originalBitmap;
	/**
	 * Output of the last FilterTask. setPhoto points it back at originalBitmap, so a new photo
	 * starts unfiltered.
	 */
	private Bitmap filteredBitmap;
	private LinearLayout helpLayout;
	/**
	 * The one sticker currently in edit mode. setActiveSticker and onEdit switch it, and
	 * clearStickerFocus takes it out of edit mode without changing which sticker it is.
	 */
	private StickerView activeSticker;
	private AlertDialog dialog;
	/**
	 * Created once in onCreate and reused by every FilterTask, which swaps in a different lookup
	 * bitmap on each run.
	 */
	private jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter lookupFilter;
	private jp.co.cyberagent.android.gpuimage.GPUImage gpuImage;
	private AlertHelper alertHelper = new AlertHelper();
	ImageLoader imageLoader;
	RelativeLayout canvasLayout;
	ImageView photoView;
	RelativeLayout stickerContainer;
	ImageView frameButton;
	ImageView addPhotoButton;
	ImageView emojiButton;
	ImageView textButton;
	ImageView saveButton;
	ImageView resetButton;
	ImageView filterButton;
	ImageView lockButton;
	File imageFile;
	/**
	 * Flipped by the lock button. While true, photoView has no touch listener; while false, it
	 * gets a multi-touch listener.
	 */
	boolean stickerEditEnabled = true;
	com.android.progressview.ProgressView progressView;
	/**
	 * Set right after the thumbnail task starts, not when it ends, so a second tap on the filter
	 * button while the list is loading does not start another load.
	 */
	private boolean filterLoaded = false;
	UpdateReceiver updateReceiver;
	/**
	 * Shared click handler for all eight toolbar buttons. It tells them apart by comparing the
	 * clicked view with each field by reference.
	 */
	View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			boolean accessRequested = false;
			// Without storage permission, the click only requests it; the chosen action does not
			// run and the user has to tap again once access is granted.
			if (!hasStoragePermission()) {
				requestStoragePermission(Constants.ACCESS_DENIED);
				accessRequested = true;
			}
			if (!accessRequested) {
				// The active sticker leaves edit mode before any toolbar action runs, including
				// the save that captures canvasLayout.
				clearStickerFocus();
				if (v == frameButton) {

					resetFilterButton();
					try {
						if (filterPanel.getVisibility() == View.VISIBLE)
							hideView(filterPanel);

						Tracker.trackEvent(getActivity(),"Google Play Store","Dashboard","Frame");

						// Frame crops whatever file imagePath points at now. After a gallery pick
						// that path is the picked file; after a crop it is not changed, because
						// the cropped path is only loaded and never stored.
						imageFile = new File(imagePath);
						openCropForImage();
					} catch (Exception  e) {
						Logger.logException(e);
					}

				} else if (v == addPhotoButton) {
					resetFilterButton();
					try {
						if (filterPanel.getVisibility() == View.VISIBLE)
							hideView(filterPanel);

						Tracker.trackEvent(getActivity(),"Google Play Store","Dashboard","Add Photo");
						pickImage();

					} catch (Exception e) {
						Logger.logException(e);
					}
				} else if (v == emojiButton) {
					resetFilterButton();
					try {
						if (filterPanel.getVisibility() == View.VISIBLE)
							hideView(filterPanel);

						Tracker.trackEvent(getActivity(),"Google Play Store","Dashboard","Emojo");
						updateAdView(false);
						Intent stickerIntent = new Intent(getActivity(), StickerActivity.class);

						// With ads enabled the intent goes through showInterstitial, and without
						// ads it starts directly. Both routes use the same request code.
						if (com.pelvavex.photosuit.utils.AppUtils.shouldShowAds(getActivity())) {
							showInterstitial(getActivity(), stickerIntent, 333);
						} else {
							startActivityForResult(stickerIntent, 333);
						}
						
					} catch (Exception e) {
						Logger.logException(e);
					}
				} else if (v == textButton) {
					resetFilterButton();
					try {
						if (filterPanel.getVisibility() == View.VISIBLE)
							hideView(filterPanel);

						Tracker.trackEvent(getActivity(),"Google Play Store","Dashboard","Text");

						updateAdView(false);
						Intent textIntent = new Intent(getActivity(), TextActivity.class);
						if (com.pelvavex.photosuit.utils.AppUtils.shouldShowAds(getActivity())) {
							showInterstitial(getActivity(), textIntent, 444);
						} else {
							startActivityForResult(textIntent, 444);
						}
					} catch (Exception e) {
						Logger.logException(e);
					}
				} else if (v == filterButton) {
					try {
						onEditAction();

						Tracker.trackEvent(getActivity(),"Google Play Store","Dashboard","Filter Effect");

						try {
							// The filter list is built only on the first tap; later taps only
							// toggle the panel.
							if (!filterLoaded) {
								loadFilterThumbnails();
								filterLoaded = true;
							}
						} catch (Exception e) {
							Logger.logException(e);
						}

						// Toggles the panel. Opening it gives the button its pressed background
						// with a white tint; closing it restores the resting background with the
						// theme colour, which matches resetFilterButton.
						if (filterPanel.getVisibility() == View.VISIBLE) {
							hideView(filterPanel);
							try {
								filterButton.setBackgroundResource(R.drawable.resting_state_button);
								// The theme colour comes from the stored "APP_COLOR_THEME" string,
								// with a fixed fallback. Color.parseColor throws on a malformed
								// value, and the surrounding catch only logs it, leaving the old
								// tint.
								int customColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
								filterButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);

							} catch (Exception e) {
								Logger.logException(e);
							}
						} else {
							showView(filterPanel);
							try {
								filterButton.setBackgroundResource(R.drawable.resting_state_button_press);
								int customColor = Color.parseColor("#FFFFFF");
								filterButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);

							} catch (Exception e) {
								Logger.logException(e);
							}

						}
					} catch (Exception e) {
						Logger.logException(e);
					}
				} else if (v == resetButton) {
					resetFilterButton();
					try {
						onEditAction();
						if (filterPanel.getVisibility() == View.VISIBLE)
							hideView(filterPanel);

						Tracker.trackEvent(getActivity(),"Google Play Store","Dashboard","Reset");
						// Reset clears every sticker from both the container and the tracking
						// list, then puts back the unfiltered photo. Because originalBitmap is
						// already set, setPhoto also marks the screen as changed.
						stickerContainer.removeAllViews();
						stickerViews.clear();
						if (originalBitmap != null) {
							setPhoto(originalBitmap);
						} else {
							// If no photo has loaded yet, the file at imagePath is loaded again.
							loadImage(imagePath, false);
						}
					} catch (Exception e) {
						Logger.logException(e);
					}
				} else if (v == saveButton) {
					resetFilterButton();
					try {
						onEditAction();
						if (filterPanel.getVisibility() == View.VISIBLE)
							hideView(filterPanel);

						Tracker.trackEvent(getActivity(),"Google Play Store","Dashboard","Save");

						// Save from the toolbar writes the canvas and then opens the share dialog.
						// It does not close the screen.
						new SaveTask(true, false).execute(canvasLayout);
					} catch (Exception e) {
						Logger.logException(e);
					}
				} else if (v == lockButton) {
					// Locking attaches a MultiTouchListener to photoView that reports touches to
					// stickerTouchListener; unlocking removes it.
					if (stickerEditEnabled) {
						stickerEditEnabled = false;
						lockButton.setImageResource(R.drawable.ic_lock_on);
						photoView.setOnTouchListener(new com.android.collageviews.MultiTouchListener(stickerTouchListener));
					} else {
						stickerEditEnabled = true;
						lockButton.setImageResource(R.drawable.ic_lock);
						photoView.setOnTouchListener(null);
					}
				}
			}
		}
	};
	/**
	 * Kept in step with the children of stickerContainer: addSticker adds to both, delete removes
	 * from both, and reset clears both.
	 */
	private ArrayList<View> stickerViews = new ArrayList<View>();
	/**
	 * Read by onBackPressed to decide whether to ask about saving; it is cleared only after a save
	 * succeeds.
	 */
	boolean hasUnsavedChanges = false;
	com.android.collageviews.OnTouchCallback stickerTouchListener = new com.android.collageviews.OnTouchCallback() {
		@Override
		public void onTouch(View v, MotionEvent e)
		{
			// A touch that starts on the photo counts as an edit and takes the current sticker out
			// of edit mode.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				hasUnsavedChanges = true;
				clearStickerFocus();
			}

			if (e.getAction() == MotionEvent.ACTION_UP) {

			}
			if (e.getAction() == MotionEvent.ACTION_MOVE) {

			}
		}
	};
	/**
	 * Save settings passed to AppUtils.saveBitmap. The file name is fixed when the activity is
	 * constructed, using seconds since the epoch, so every save from one instance of this screen
	 * uses the same name.
	 */
	private int saveQuality = 100;
	private String saveFormat = "png";
	private String saveFileName = "Girls Photo Editor New_" + System.currentTimeMillis() / 1000L;
	/**
	 * One entry per filter thumbnail. Position 0 stands for the unfiltered photo, and position n
	 * for lookup drawable n-1.
	 */
	private ArrayList<com.pelvavex.photosuit.model.FilterItem> filterItems = new ArrayList<com.pelvavex.photosuit.model.FilterItem>();
	/**
	 * Keeps exactly one item selected: it clears every flag, sets the tapped one, and hands the
	 * list back to the adapter. Only then does it run the filter for that position in the
	 * background.
	 */
	AdapterView.OnItemClickListener filterItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			for (int i = 0; i < filterItems.size(); i++) {
				filterItems.get(i).selected = false;
			}
			filterItems.get(position).selected = true;
			filterAdapter.setItems(filterItems);

			if (parent == filterList) {
				hasUnsavedChanges = true;
				new FilterTask(position).execute();
			}
		}
	};
	/**
	 * Listens for the plain "ACTION_DASH" broadcast. When the extras carry "sticker_path", the
	 * image at that path is loaded and added as a sticker.
	 */
	BroadcastReceiver dashReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{

			if (intent.getAction().equals("ACTION_DASH")) {
				Bundle extras = intent.getExtras();
				if (extras != null && extras.containsKey("sticker_path")) {
					// Fetches the loader again before use, so loadSticker has a loader even if the
					// field is not yet set.
					initImageLoader();

					String stickerPath = extras.getString("sticker_path");
					Logger.debug(logTag,"sticker_path:--NEW "+stickerPath);
					loadSticker(stickerPath);
				}
			}
		}
	};

	/**
	 * Order matters here: the image loader must be fetched before initViews, because initViews
	 * calls loadImage, which reads imageLoader.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dash);

		registerDashReceiver();

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_uri")) {
			imagePath = getIntent().getExtras().getString("image_uri");
		} else {
			finish();
		}

		Tracker.trackScreen(getActivity(),"Dashboard");

		initImageLoader();
		registerUpdateReceiver();
		// The filter objects are created before any filter tap can start a FilterTask, which
		// depends on both.
		lookupFilter = new jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter();
		gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(getActivity());

		//load views
		initViews();
	}

	/**
	 * Fetches the image library's shared singleton. A failure is only logged, leaving imageLoader
	 * null.
	 */
	private void initImageLoader()
	{
		try {
			imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Binds every toolbar button to the shared listener and tints it, sets up the filter list and
	 * the help overlay, and starts loading the photo. On first run it shows the help overlay;
	 * otherwise it starts ads.
	 */
	private void initViews()
	{
		canvasLayout = (RelativeLayout) findViewById(R.id.canvas_layout);
		photoView = (ImageView) findViewById(R.id.iv_photo);
		stickerContainer = (RelativeLayout) findViewById(R.id.stickerContainer);

		frameButton = (ImageView) findViewById(R.id.button_frame);
		frameButton.setOnClickListener(toolbarClickListener);

		addPhotoButton = (ImageView) findViewById(R.id.button_add_photo);
		addPhotoButton.setOnClickListener(toolbarClickListener);

		emojiButton = (ImageView) findViewById(R.id.button_emoji);
		emojiButton.setOnClickListener(toolbarClickListener);

		textButton = (ImageView) findViewById(R.id.button_text);
		textButton.setOnClickListener(toolbarClickListener);

		filterButton = (ImageView) findViewById(R.id.button_filter);
		filterButton.setOnClickListener(toolbarClickListener);

		resetButton = (ImageView) findViewById(R.id.button_reset);
		resetButton.setOnClickListener(toolbarClickListener);

		saveButton = (ImageView) findViewById(R.id.button_save);
		saveButton.setOnClickListener(toolbarClickListener);

		lockButton = (ImageView) findViewById(R.id.button_lock);
		lockButton.setOnClickListener(toolbarClickListener);

		try {
			int customColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));

			lockButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);
			frameButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);;
			addPhotoButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);;
			emojiButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);;
			textButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);;
			filterButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);;
			resetButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);;
			saveButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);;

			// Matches the initial unlocked state, in which stickerEditEnabled is true and the
			// photo takes no multi-touch gestures.
			photoView.setOnTouchListener(null);
		} catch (Exception e) {
			Logger.logException(e);
		}

		filterPanel = (LinearLayout) findViewById(R.id.filter_panel);
		filterList = (HListView) findViewById(R.id.filter_list);
		filterAdapter = new com.pelvavex.photosuit.adapter.FilterAdapter(getActivity());
		filterList.setAdapter(filterAdapter);
		filterList.setOnItemClickListener(filterItemClickListener);

		helpLayout = (LinearLayout) findViewById(R.id.help_layout);
		// On first run, ads start only after the help overlay is dismissed, so the overlay is
		// never covered by an ad.
		helpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				helpLayout.setVisibility(View.GONE);

				if (AppUtils.shouldShowAds(getActivity())) {
					loadBannerAd(R.id.ad_layout);
					loadInterstitialAd();
				}
			}
		});

		loadImage(imagePath, false);

		// The flag defaults to true and is cleared immediately, so the help overlay appears on the
		// first run only.
		if (AppUtils.getBoolean(getActivity(), "firstTimeHelp2", true)) {
			AppUtils.putBoolean(getActivity(), "firstTimeHelp2", false);
			helpLayout.setVisibility(View.VISIBLE);
		} else {
			if (AppUtils.shouldShowAds(getActivity())) {
				loadBannerAd(R.id.ad_layout);
				loadInterstitialAd();
			}
		}
	}

	/**
	 * Returns the filter button to its resting look. Every toolbar action except filter and lock
	 * calls this, because those actions also close the panel.
	 */
	private void resetFilterButton()
	{
		try {

			filterButton.setBackgroundResource(R.drawable.resting_state_button);
			int customColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
			filterButton.setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Wraps a bitmap in a StickerView that fills stickerContainer, adds it to the container and
	 * the tracking list, and makes it the active sticker. A null bitmap is ignored and does not
	 * count as a change.
	 */
	public void addSticker(Bitmap stickerBitmap)
	{
		if (stickerBitmap != null) {
			try {
				hasUnsavedChanges = true;
				final StickerView sticker = new StickerView(this);
				sticker.setBitmap(stickerBitmap);
				sticker.setOperationListener(new StickerView.OperationListener() {
					@Override
					public void onDeleteClick()
					{
						// delete listener
						stickerViews.remove(sticker);
						stickerContainer.removeView(sticker);
					}

					@Override
					public void onEdit(StickerView v)
					{
						// Tapping another sticker moves edit mode to it: the previous active
						// sticker leaves edit mode first, so only one sticker shows its edit
						// state.
						activeSticker.setInEdit(false);
						activeSticker = v;
						hasUnsavedChanges = true;
						activeSticker.setInEdit(true);
					}
				});
				// Each sticker covers the whole container and sits centred in it.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				stickerContainer.addView(sticker, params);
				stickerViews.add(sticker);
				setActiveSticker(sticker);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * The previous active sticker leaves edit mode before the new one enters it, so at most one
	 * sticker is in edit mode.
	 */
	private void setActiveSticker(StickerView activeSticker)
	{
		try {
			if (this.activeSticker != null)
				this.activeSticker.setInEdit(false);

			this.activeSticker = activeSticker;
			activeSticker.setInEdit(true);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public void clearStickerFocus()
	{
		if (activeSticker != null)
			activeSticker.setInEdit(false);
	}

	/**
	 * One ProgressView is created lazily and reused. It is recoloured with the theme colour each
	 * time it is shown, and hiding does nothing if it was never created.
	 */
	private void showProgress(boolean show)
	{
		try {
			if (show) {
				try {
					if (progressView == null)
						progressView = new com.android.progressview.ProgressView(getActivity());

					int customColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
					progressView.setColor(customColor);
					progressView.run();
				} catch (Exception e) {
					Logger.logException(e);
				}
			} else {
				try {
					if (progressView != null)
						progressView.dismiss();

				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Listens on the local broadcast manager for the package name plus ".UPDATE_ACTION", so only
	 * broadcasts sent inside this app reach UpdateReceiver.
	 */
	private void registerUpdateReceiver()
	{
		try {
			updateReceiver = new UpdateReceiver();
			IntentFilter updateIntentFilter = new IntentFilter();
			updateIntentFilter.addAction(getActivity().getPackageName() + ".UPDATE_ACTION");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, updateIntentFilter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterUpdateReceiver()
	{
		try {
			if (updateReceiver != null)
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Both receivers are unregistered before super.onDestroy, so neither can fire into a destroyed
	 * screen. Any failure is only logged so that super still runs.
	 */
	@Override
	public void onDestroy()
	{
		try {
			unregisterDashReceiver();
			updateAdView(true);
			unregisterUpdateReceiver();
		} catch (Exception e) {
			Logger.logException(e);
		}
		super.onDestroy();
	}

	/**
	 * Asks whether to save before leaving. Save runs SaveTask(true, true); since finishing takes
	 * precedence over sharing in onPostExecute, the screen closes after a successful save. No
	 * closes the screen without saving.
	 */
	public void showExitDialog()
	{
		try {
			// Any dialog already open is dismissed and the field is cleared first, so the field
			// only ever holds the newest dialog.
			dismissDialog();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));

			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setMessage(R.string.do_you_save_image);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(R.string.save_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					try {
						if (dialog != null)
							dialog.dismiss();

						Tracker.trackEvent(getActivity(),"Google Play Store","Dashboard",getString(R.string.save_btn));

						new SaveTask(true, true).execute(canvasLayout);
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.no_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					try {
						if (dialog != null)
							dialog.dismiss();

						Tracker.trackEvent(getActivity(),"Google Play Store","Splash",getString(R.string.no_btn));

						getActivity().finish();
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			});
			dialog = alertDialogBuilder.create();
			dialog.show();

			// The buttons are recoloured after show(), because AlertDialog creates its buttons
			// only when the dialog is shown.
			int customColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_dd));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(customColor);

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Back first closes an open filter panel. With no panel open, it asks about saving if there
	 * are changes; otherwise it leaves normally.
	 */
	@Override
	public void onBackPressed()
	{
		if (filterPanel.getVisibility() == View.VISIBLE)
			hideView(filterPanel);
		else if (hasUnsavedChanges) {
			clearStickerFocus();
			showExitDialog();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// pickImage shows the progress view before launching the picker, so it is hidden here
		// whatever result comes back.
		showProgress(false);

		Logger.debug(logTag,"requestCode: " + requestCode);
		Logger.debug(logTag,"resultCode : " + resultCode);

		// Text result: the bitmap is decoded from the file at "text_path" and added as a sticker.
		// Without RESULT_OK, or with an empty path, nothing is added.
		if (requestCode == 444) {

			if (com.pelvavex.photosuit.utils.AppUtils.shouldShowAds(getActivity())) {
				loadBannerAd(R.id.ad_layout);
			}

			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("text_path")) {
				String textPath = data.getStringExtra("text_path");
				if (textPath != null && textPath.length() != 0) {
					try {
						final Bitmap photoImg = BitmapFactory.decodeFile(textPath);
						if (photoImg != null) {
							Logger.debug(logTag,"decodeFile getHeight is " + photoImg.getHeight());
							Logger.debug(logTag,"decodeFile getHeight is " + photoImg.getWidth());
							addSticker(photoImg);
						}
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			}

		} else if (requestCode == 292) {
			if (com.pelvavex.photosuit.utils.AppUtils.shouldShowAds(getActivity())) {
				loadBannerAd(R.id.ad_layout);
			}

			if (resultCode == Activity.RESULT_OK) {

				onEditAction();
				// A pick that cannot be resolved must not reload the photo picked before.
				imageFile = null;

				if (data != null && data.getData() != null) {

					Uri tmp_fileUri = data.getData();
					Logger.debug(logTag,"tmp_fileUri : " + tmp_fileUri.getPath());

					String selectedImagePath = UriPathResolver.getPath(getActivity(), tmp_fileUri);

					if ((selectedImagePath != null) && (selectedImagePath.length() != 0)) {

						Logger.debug(logTag,"selectedImagePath : " + selectedImagePath);
						imageFile = new File(selectedImagePath);
						Logger.debug(logTag,"fileUri : " + imageFile.getAbsolutePath());

					}

				}

				if ((imageFile != null) && (imageFile.exists())) {
					// imagePath is updated only when the file exists, so a later Frame tap crops
					// the newly picked photo.
					imagePath = imageFile.getAbsolutePath();
					Logger.debug(logTag,"file_path::" + imagePath);
					loadImage(imagePath, false);
				} else {
					alertHelper.showMessage(getActivity(), getString(R.string.unable_to_load_photo));
				}
			}
		} else if (requestCode == 393) {

			if (com.pelvavex.photosuit.utils.AppUtils.shouldShowAds(getActivity())) {
				loadBannerAd(R.id.ad_layout);
			}

			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("cropp_path")) {
				String croppedImagePath = data.getStringExtra("cropp_path");
				if (croppedImagePath != null && croppedImagePath.length() != 0)
					loadImage(croppedImagePath, true);
			}
		}

	}

	/**
	 * Scales both sides by the same factor and truncates each to an int. For example, a 1000x800
	 * bitmap at scale 0.5 becomes 500x400.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float scale)
	{
		int imgH = (int) (bitmap.getHeight() * scale);
		int imgW = (int) (bitmap.getWidth() * scale);
		return Bitmap.createScaledBitmap(bitmap, imgW, imgH, true);
	}

	/**
	 * Returns screen width minus photoView's left and right margins, divided by the bitmap width.
	 * For example, a 1080 screen with 20+20 margins gives 1040; a 2080-wide bitmap then gives 0.5.
	 */
	private float computeFitScale(Bitmap bitmap)
	{
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) photoView.getLayoutParams();
		int margin = (layoutParams.leftMargin + layoutParams.rightMargin);
		int viewW = screenWidth - margin;
		return (float) viewW / bitmap.getWidth();
	}

	/**
	 * Evicts the file's URI from the memory and disk caches before loading, so a file rewritten at
	 * the same path is read fresh. The listener drives the progress view, and a successful load
	 * replaces the photo, scaled first when fitToWidth is true.
	 */
	private void loadImage(String file_path, final boolean fitToWidth)
	{
		Logger.debug(logTag,"file_path:" + file_path);

		MemoryCacheUtils.removeFromCache("file://" + file_path, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache("file://" + file_path, imageLoader.getDiskCache());

		imageLoader.loadImage("file://" + file_path, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				Logger.debug(logTag,"onLoadingStarted");
				showProgress(true);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				Logger.debug(logTag,"onLoadingFailed");
				showProgress(false);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				Logger.debug(logTag,"Image Loaded");
				showProgress(false);

				if (fitToWidth) {
					float scale = computeFitScale(loadedImage);
					setPhoto(scaleBitmap(loadedImage, scale));
				} else
					setPhoto(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				Logger.debug(logTag,"onLoadingCancelled");
				showProgress(false);
			}
		});
	}

	/**
	 * Loads the file the same way as loadImage, with cache eviction and progress, but adds the
	 * result as a new sticker instead of replacing the photo. A null bitmap is ignored.
	 */
	public void loadSticker(String file_path)
	{
		Logger.debug(logTag,"sticker_path OLD:" + file_path);

		MemoryCacheUtils.removeFromCache("file://" + file_path, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache("file://" + file_path, imageLoader.getDiskCache());

		imageLoader.loadImage("file://" + file_path, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{ showProgress(true); }

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{ showProgress(false); }

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				showProgress(false);

				if (loadedImage != null) {
					Logger.debug(logTag," photoImg.getHeight():" + loadedImage.getHeight());
					Logger.debug(logTag,"photoImg.getWidth():" + loadedImage.getWidth());
					addSticker(loadedImage);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{ showProgress(false); }
		});
	}

	/**
	 * A null bitmap leaves the current photo and both bitmap fields unchanged.
	 */
	private void setPhoto(Bitmap bitmap)
	{
		if (bitmap != null) {
			// The first photo loaded is no change; one that replaces it is.
			if (originalBitmap != null)
				hasUnsavedChanges = true;

			originalBitmap = bitmap;
			// Both fields point at the same bitmap until a filter runs.
			filteredBitmap = originalBitmap;
			photoView.setImageBitmap(originalBitmap);
		}
	}

	/**
	 * Dismisses the dialog if it is showing, cancels it, and clears the field so later calls do
	 * nothing until a new dialog is stored.
	 */
	private void dismissDialog()
	{
		try {
			if (dialog != null) {
				if (dialog.isShowing())
					dialog.dismiss();

				dialog.cancel();
				dialog = null;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * Builds the share dialog from a custom layout. It previews the saved file after evicting it
	 * from both caches, and each share button dismisses the dialog, records the event, shows
	 * progress and passes the saved path to IntentSharer with a target package. Buttons whose
	 * target package is not installed are hidden.
	 */
	public void showShareDialog(Activity activity, final String path)
	{
		try {
			dismissDialog();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));

			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View dialogLayout = inflater.inflate(R.layout.dialog_share, null);
			alertDialogBuilder.setView(dialogLayout);

			ImageView af_preview = (ImageView) dialogLayout.findViewById(R.id.af_preview);

			MemoryCacheUtils.removeFromCache("file://" + path, imageLoader.getMemoryCache());
			DiskCacheUtils.removeFromCache("file://" + path, imageLoader.getDiskCache());
			imageLoader.displayImage("file://" + path, af_preview);

			ImageView sharer_fb = (ImageView) dialogLayout.findViewById(R.id.sharer_facebook);
			sharer_fb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						dismissDialog();
						Tracker.trackEvent(getActivity(),"Google Play Store","Share","Facebook");

						showProgress(true);
						IntentSharer.shareToApp(getActivity(), path, getString(R.string.app_share_content), "com.facebook.katana");
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			});

			ImageView sharer_wa = (ImageView) dialogLayout.findViewById(R.id.sharer_whatsapp);
			sharer_wa.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						dismissDialog();
						Tracker.trackEvent(getActivity(),"Google Play Store","Share","Whatsup");

						showProgress(true);
						IntentSharer.shareToApp(getActivity(), path, getString(R.string.app_share_content), "com.whatsapp");
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			});

			ImageView sharer_in = (ImageView) dialogLayout.findViewById(R.id.sharer_instagram);
			sharer_in.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						dismissDialog();
						Tracker.trackEvent(getActivity(),"Google Play Store","Share","Instagram");

						showProgress(true);
						IntentSharer.shareToApp(getActivity(), path, getString(R.string.app_share_content), "com.instagram.android");
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			});

			ImageView sharer_gp = (ImageView) dialogLayout.findViewById(R.id.sharer_gplus);
			sharer_gp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						dismissDialog();
						Tracker.trackEvent(getActivity(),"Google Play Store","Share","G plus");

						showProgress(true);
						IntentSharer.shareToApp(getActivity(), path, getString(R.string.app_share_content), "com.google.android.apps.plus");
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			});

			ImageView sharer_tw = (ImageView) dialogLayout.findViewById(R.id.sharer_twitter);
			sharer_tw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						dismissDialog();
						Tracker.trackEvent(getActivity(),"Google Play Store","Share","Twitter");

						showProgress(true);
						IntentSharer.shareToApp(getActivity(), path, getString(R.string.app_share_content), "com.twitter.android");
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			});

			ImageView sharer_all = (ImageView) dialogLayout.findViewById(R.id.sharer_all);
			sharer_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{

					try {
						dismissDialog();
						Tracker.trackEvent(getActivity(),"Google Play Store","Share","All Share apps");

					} catch (Exception e) {
						Logger.logException(e);
					}
					// For share-to-all, the progress view and the share call sit outside the try,
					// so they run even if dismissing or tracking throws.
					showProgress(true);
					IntentSharer.shareToAll(getActivity(), path, getString(R.string.app_share_content));
				}
			});

			ImageView backBtn = (ImageView) dialogLayout.findViewById(R.id.af_back);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dismissDialog();
				}
			});

			if (AppUtils.isPackageInstalled(getActivity(), "com.facebook.katana"))
				sharer_fb.setVisibility(View.VISIBLE);
			else
				sharer_fb.setVisibility(View.GONE);

			if (AppUtils.isPackageInstalled(getActivity(), "com.whatsapp"))
				sharer_wa.setVisibility(View.VISIBLE);
			else
				sharer_wa.setVisibility(View.GONE);

			if (AppUtils.isPackageInstalled(getActivity(), "com.instagram.android"))
				sharer_in.setVisibility(View.VISIBLE);
			else
				sharer_in.setVisibility(View.GONE);

			if (AppUtils.isPackageInstalled(getActivity(), "com.google.android.apps.plus"))
				sharer_gp.setVisibility(View.VISIBLE);
			else
				sharer_gp.setVisibility(View.GONE);

			if (AppUtils.isPackageInstalled(getActivity(), "com.twitter.android"))
				sharer_tw.setVisibility(View.VISIBLE);
			else
				sharer_tw.setVisibility(View.GONE);

			dialog = alertDialogBuilder.create();
			// The window background is made transparent so only the inflated layout's own
			// background shows.
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.show();

			int customColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME","#AD1457"));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(customColor);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(customColor);


		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Fades the view out over 100 ms and only then makes it INVISIBLE, so it keeps its layout
	 * space. Below Jelly Bean it becomes invisible at once, with no animation.
	 */
	public void hideView(final View view)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					view.setVisibility(View.INVISIBLE);
				}
			});
		} else
			view.setVisibility(View.INVISIBLE);
	}

	/**
	 * Animates alpha back to 1 over 100 ms and sets VISIBLE when the animation ends, restoring the
	 * alpha that hideView faded to 0.
	 */
	public void showView(final View view)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.animate().alpha(1.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					view.setVisibility(View.VISIBLE);
				}
			});
		} else
			view.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens a picker for any image type with request code 292, excluded from the recent-apps list.
	 * The progress shown here is hidden in onActivityResult.
	 */
	public void pickImage()
	{
		try {
			updateAdView(false);
			showProgress(true);

			Intent intentGallery = new Intent();
			intentGallery.setType("image/*");
			intentGallery.setAction(Intent.ACTION_PICK);
			intentGallery.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			if (com.pelvavex.photosuit.utils.AppUtils.shouldShowAds(getActivity())) {
				showInterstitial(getActivity(), intentGallery, 292);
			} else {
				startActivityForResult(intentGallery, 292);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Starts cropping only when imageFile exists on disk; otherwise the user gets the
	 * unable-to-load message.
	 */
	public void openCropForImage()
	{
		if ((imageFile != null) && (imageFile.exists())) {
			String file_Path = imageFile.getAbsolutePath();
			Logger.debug(logTag,"file_path::" + file_Path);
			startCropActivity(file_Path);
		} else {
			alertHelper.showMessage(getActivity(), getString(R.string.unable_to_load_photo));
		}
	}

	/**
	 * Passes the file path to CropActivity as the "image-path" extra; the crop returns under
	 * request code 393.
	 */
	private void startCropActivity(String file_path)
	{
		updateAdView(false);

		Intent cropIntent = new Intent(DashActivity.this, CropActivity.class);
		cropIntent.putExtra("image-path", file_path);

		if (com.pelvavex.photosuit.utils.AppUtils.shouldShowAds(getActivity())) {
			showInterstitial(getActivity(), cropIntent, 393);
		} else {
			startActivityForResult(cropIntent, 393);
		}
	}

	//populate all filters
	private void populateFilters()
	{
		filterItems.clear();

		for (int i = 0; i < 21; i++) {
			filterItems.add(new com.pelvavex.photosuit.model.FilterItem("filter_" + i, false));
		}
	}

	/**
	 * Fills filterItems on a background thread. Back on the main thread it selects the first entry
	 * and passes the list to the adapter, showing progress around the load.
	 */
	private void loadFilterThumbnails()
	{
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				showProgress(true);
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				try {
					populateFilters();
				} catch (Exception e) {
					Logger.logException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);

				if (filterItems.size() > 0)
					filterItems.get(0).selected = true;

				filterAdapter.setItems(filterItems);

				showProgress(false);
			}
		}.execute();
	}

	/**
	 * Applies the filter for one list position on a background thread. Position 0 returns
	 * originalBitmap; any other position n loads the drawable named "lookup" + (n - 1) by resource
	 * name and runs it over originalBitmap. For example, position 3 uses lookup2.
	 */
	private class FilterTask extends AsyncTask<Void, Void, Bitmap>
	{
		int filterIndex = 1;

		public FilterTask(int position)
		{
			filterIndex = position;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			try {
				if (filterIndex == 0) {
					filteredBitmap = originalBitmap;
				} else {

					lookupFilter.setBitmap(BitmapFactory.decodeResource(getResources(),
							getResources().getIdentifier("lookup" + (filterIndex - 1), "drawable", getPackageName())));
					gpuImage.setImage(originalBitmap);
					gpuImage.setFilter(lookupFilter);
					// The result is stored in the shared field as well as returned, so
					// filteredBitmap always holds the last filter applied.
					filteredBitmap = gpuImage.getBitmapWithFilterApplied();

				}
			} catch (Exception e) {
				Logger.logException(e);
			}

			return filteredBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);
			showProgress(false);
			// Only the view shows the filtered bitmap; originalBitmap stays untouched for the next
			// filter or a reset.
			if (bitmap != null)
				photoView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Renders the layout passed to execute into a bitmap and writes it with the activity's name,
	 * quality and format. On success it clears hasUnsavedChanges, then finishes if shouldFinish is
	 * set, or otherwise shares if shouldShare is set.
	 */
	private class SaveTask extends AsyncTask<RelativeLayout, Void, String>
	{
		final boolean shouldShare;
		final boolean shouldFinish;

		public SaveTask(boolean share, boolean finish)
		{
			shouldShare = share;
			shouldFinish = finish;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected String doInBackground(RelativeLayout... relativeLayouts)
		{
			String filePath = null;
			try {
				Bitmap finalBitmap = AppUtils.getBitmapFromView(relativeLayouts[0]);

				if (finalBitmap != null) {
					filePath = AppUtils.saveBitmap(getActivity(), finalBitmap, saveFileName, saveQuality, saveFormat);
				}
			} catch (Exception e) {
				// Any failure while rendering or writing is reported, and the path stays null,
				// which onPostExecute treats as a failed save.
				Logger.reportException(getActivity(), "SaveFilesTask", e);
			}
			return filePath;
		}

		@Override
		protected void onPostExecute(String path)
		{
			super.onPostExecute(path);

			try {
				showProgress(false);
				// A null or empty path means nothing was written: the user gets a failure toast,
				// and hasUnsavedChanges stays set.
				if (path != null && path.length() != 0) {
					hasUnsavedChanges = false;
					if (shouldFinish)
						getActivity().finish();
					else if (shouldShare)
						showShareDialog(getActivity(), path);
				} else
					Toast.makeText(getActivity(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
				Logger.logException(e);
			}
		}
	}

	/**
	 * Registered globally for the plain "ACTION_DASH" action, in onCreate, and unregistered in
	 * onDestroy. Failures in either direction are only printed.
	 */
	private void registerDashReceiver()
	{
		try {
			registerReceiver(dashReceiver, new IntentFilter("ACTION_DASH"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterDashReceiver()
	{
		try {
			unregisterReceiver(dashReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the JSON settings from the extra named with the package name plus ".SPLASH_DATA" into
	 * ResponceData. Status 1 or 2 clears the disabled-layout flag, stores the ads flag (removing
	 * ads when disabled_ad is 1), and may offer an update. Status 3 sets the disabled-layout flag
	 * and shows an alert. Any other status, or an empty response, changes nothing.
	 */
	private class UpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.debug(logTag,"UpdateAppData UPDATE_ACTION Call:" + intent.getAction());

			if (intent.getAction().equals(getActivity().getPackageName() + ".UPDATE_ACTION")) {

				Logger.debug(logTag,"UpdateAppData UPDATE_ACTION Call:");

				Bundle extras = intent.getExtras();
				if (extras != null && extras.containsKey(getActivity().getPackageName() + ".SPLASH_DATA")) {
					String json_response = extras.getString(getActivity().getPackageName() + ".SPLASH_DATA");
					if (json_response != null && json_response.length() > 0) {
						Logger.debug(logTag,"UpdateAppData response:" + json_response);

						Type constantDataType = new com.google.gson.reflect.TypeToken<ResponceData>() { }.getType();
						ResponceData responceData = new com.google.gson.Gson().fromJson(json_response, constantDataType);

						if (responceData != null && (responceData.statuscode == 1 || responceData.statuscode == 2)) {
							AppUtils.putBoolean(getActivity(), Constants.DISABLED_LAYOUT, false);

							if (responceData.disabled_ad == 1) {
								AppUtils.putBoolean(getActivity(), Constants.IS_DISABLEDADS, true);
								removeAds();
							} else {
								AppUtils.putBoolean(getActivity(), Constants.IS_DISABLEDADS, false);
							}

							// The update dialog appears only for update_app 1 or 2 when the remote
							// version code is higher than the installed one. For example, a remote
							// version of 12 against an installed 10, with update_app 2, shows the
							// dialog in mode 2.
							if (responceData.meta_values != null && (responceData.meta_values.update_app == 1 || responceData.meta_values.update_app == 2)
									&& responceData.meta_values.current_version_code > AppUtils.getVersionCode(getActivity())) {
								alertHelper.showUpdateDialog(getActivity(), responceData.meta_values.update_app, responceData.meta_values.update_url);
							}
						} else if (responceData != null && responceData.statuscode == 3) {
							AppUtils.putBoolean(getActivity(), Constants.DISABLED_LAYOUT, true);
							alertHelper.showAlert(getActivity(), getString(R.string.dialog_loaded_by_mistake), false, true);

						}
					}
				}
			}
		}
	}
}
