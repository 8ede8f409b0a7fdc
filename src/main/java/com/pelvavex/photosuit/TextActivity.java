/*
 * Lets the user compose a line of styled text on a preview, save it as a PNG and hand the file's
 * path back to the calling activity. onCreate finds the views, fills the font and colour galleries
 * from string-array resources and applies the first font and colour. Gallery, seek bar, checkbox
 * and dialog listeners each update shared fields (typeface, textColor, gradientColor, shadowColor,
 * textSize, shadow radius and offset, styleIndex) and push the change straight onto previewText.
 * One click listener routes toolbar taps, and only once storage permission is held. Only one
 * AlertDialog at a time is tracked, through the dialog field.
 */
package com.pelvavex.photosuit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvavex.photosuit.be.ColorAdapter;
import com.pelvavex.photosuit.be.FontAdapter;
import com.pelvavex.photosuit.bd.ColorItem;
import com.pelvavex.photosuit.bd.FontItem;
import com.pelvavex.photosuit.analytics.Tracker;
import com.pelvavex.photosuit.utils.Constants;
import com.pelvavex.photosuit.utils.Logger;
import com.pelvavex.photosuit.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class TextActivity extends LocalBaseActivity {
	private String logTag = getClass().getSimpleName();
	RelativeLayout previewLayout;
	TextView previewText;
	LinearLayout fontPanel, colorPanel, shadowPanel;
	ImageView cancelView, toolbarView, editTextButton, fontButton,
			colorButton, shadowButton, styleButton;

	/**
	 * Assigned on each confirm tap just before saveTextImage reads it, so it stays null until the
	 * first confirm.
	 */
	File outputFile;
	Button confirmButton;
	/**
	 * Used both as the preview's text size through setTextSize and as the y-range of the gradient
	 * in applyTextGradient; replaced by the size seek bar's progress.
	 */
	private int textSize = 30;
	/**
	 * Becomes both dx and dy of the shadow, so the shadow moves diagonally.
	 */
	private int shadowOffset = 0;
	/**
	 * At 0, setShadowLayer removes the shadow layer, so the preview starts without a shadow.
	 */
	private int shadowRadius = 0;
	/**
	 * Checked item of styles_array: 0 normal, 1 bold, 2 italic, 3 bold italic, as the style dialog
	 * applies them.
	 */
	private int styleIndex = 0;
	/**
	 * singleColor true means a single flat colour (textColor twice) and false means
	 * textColor-to-gradientColor. Keep every branch that reads it consistent.
	 */
	private boolean editingTextColor = true, singleColor = true;
	Gallery fontGallery, colorGallery, shadowColorGallery;
	FontAdapter fontAdapter;
	ColorAdapter colorAdapter, shadowColorAdapter;
	ArrayList<FontItem> fontItems = new ArrayList<FontItem>();
	/**
	 * Shared by both colour galleries, so their selected flags are one set.
	 */
	ArrayList<ColorItem> colorItems = new ArrayList<ColorItem>();
	ImageView textColorView, textColorPanel, shadowColorView, shadowColorPanel;
	SeekBar textSizeSeekBar, alphaSeekBar, shadowOffsetSeekBar,
			shadowRadiusSeekBar;
	CheckBox gradientCheckBox;
	private Typeface typeface;
	private String textColor, gradientColor, shadowColor;
	private AlertDialog dialog;

	@Override
	@SuppressLint("WrongViewCast")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		Tracker.trackScreen(getActivityContext(), "TextView");
		if (AppUtils.shouldShowAds(getActivityContext())) {
			setBannerLayout(R.id.top_banner_layout);
			loadBanner();
		}

		cancelView = (ImageView) findViewById(R.id.cancelView);
		toolbarView = (ImageView) findViewById(R.id.toolbarView);
		confirmButton = (Button) findViewById(R.id.confirmButton);
		previewLayout = (RelativeLayout) findViewById(R.id.previewLayout);
		previewText = (TextView) findViewById(R.id.previewText);
		// Tapping the preview text opens the same edit dialog as the edit button.
		previewText.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				showTextEditDialog();
			}
		});
		editTextButton = (ImageView) findViewById(R.id.editTextButton);
		fontButton = (ImageView) findViewById(R.id.fontButton);
		colorButton = (ImageView) findViewById(R.id.colorButton);
		shadowButton = (ImageView) findViewById(R.id.shadowButton);
		fontPanel = (LinearLayout) findViewById(R.id.fontHorizontalLayout);
		colorPanel = (LinearLayout) findViewById(R.id.colorLinearLayout);
		shadowPanel = (LinearLayout) findViewById(R.id.shadowControlsLayout);
		styleButton = (ImageView) findViewById(R.id.styleButton);
		textColorView = (ImageView) findViewById(R.id.textColorView);
		textColorPanel = (ImageView) findViewById(R.id.textColorPanel);
		shadowColorView = (ImageView) findViewById(R.id.shadowColorView);
		shadowColorPanel = (ImageView) findViewById(R.id.shadowColorPanel);

		cancelView.setOnClickListener(clickListener);
		toolbarView.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		editTextButton.setOnClickListener(clickListener);
		fontButton.setOnClickListener(clickListener);
		colorButton.setOnClickListener(clickListener);
		shadowButton.setOnClickListener(clickListener);
		styleButton.setOnClickListener(clickListener);
		textColorView.setOnClickListener(clickListener);
		shadowColorView.setOnClickListener(clickListener);

		// Each resource entry becomes an unselected item; only the first is marked selected below,
		// if the list is not empty.
		fontItems.clear();
		String[] fs = this.getResources().getStringArray(
				R.array.file_names);
		for (int i = 0; i < fs.length; i++) {
			fontItems.add(new FontItem(fs[i], false));
		}
		colorItems.clear();
		String[] cs = this.getResources().getStringArray(
				R.array.color_list);
		for (int i = 0; i < cs.length; i++) {
			colorItems.add(new ColorItem(cs[i], false));
		}

		fontAdapter = new FontAdapter(getActivityContext());
		fontGallery = (Gallery) findViewById(R.id.fontGallery);
		fontGallery.setAdapter(fontAdapter);
		if (fontItems.size() > 0) {
			fontItems.get(0).selected = true;
		}
		fontAdapter.setItems(fontItems);
		fontGallery.setOnItemClickListener(fontClickListener);

		colorAdapter = new ColorAdapter(getActivityContext());
		colorGallery = (Gallery) findViewById(R.id.colorGallery);
		colorGallery.setAdapter(colorAdapter);
		if (colorItems.size() > 0) {
			colorItems.get(0).selected = true;
		}
		colorAdapter.setItems(colorItems);
		colorGallery.setOnItemClickListener(textColorListener);

		// Starts with the first colour as text colour and the second as gradient colour;
		// shadowColorView's tint shows gradientColor, not shadowColor.
		textColor = colorAdapter.getItemAt(0).color;
		gradientColor = colorAdapter.getItemAt(1).color;
		try {
			textColorView.setColorFilter(Color.parseColor(textColor));
			shadowColorView.setColorFilter(Color.parseColor(gradientColor));
		} catch (Exception e) {
			Logger.logException(e);
		}

		shadowColorAdapter = new ColorAdapter(getActivityContext());
		shadowColorGallery = (Gallery) findViewById(R.id.shadowColorGallery);
		shadowColorGallery.setAdapter(shadowColorAdapter);
		// The same colorItems list is given to the text colour adapter and the shadow adapter.
		shadowColorAdapter.setItems(colorItems);
		shadowColorGallery.setOnItemClickListener(shadowColorListener);
		// Reads position 20, so the colour list must hold more than 20 entries.
		shadowColor = shadowColorAdapter.getItemAt(20).color;

		textSizeSeekBar = (SeekBar) findViewById(R.id.textSizeSeekBar);
		textSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);

		alphaSeekBar = (SeekBar) findViewById(R.id.alphaSeekBar);
		alphaSeekBar.setOnSeekBarChangeListener(seekBarListener);

		shadowOffsetSeekBar = (SeekBar) findViewById(R.id.offsetSeekBar);
		shadowOffsetSeekBar.setOnSeekBarChangeListener(seekBarListener);

		shadowRadiusSeekBar = (SeekBar) findViewById(R.id.radiusSeekBar);
		shadowRadiusSeekBar.setOnSeekBarChangeListener(seekBarListener);

		gradientCheckBox = (CheckBox) findViewById(R.id.gradientCheckBox);
		gradientCheckBox.setOnClickListener(gradientToggleListener);

		// The font load and the first colouring share one try, so a font asset that fails to load
		// also skips the initial gradient.
		try {
			typeface = Typeface.createFromAsset(getActivityContext().getAssets(),
					fontAdapter.getItemAt(0).path);
			previewText.setTypeface(typeface);
			if (singleColor) {
				applyTextGradient(textColor, textColor);
			} else {
				applyTextGradient(textColor, gradientColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (AppUtils.shouldShowAds(getActivityContext())) {
			setBannerLayout(R.id.top_banner_layout);
			loadBanner();
		}
	}

	/**
	 * Switches between a flat colour and a two-colour gradient and redraws at once with the
	 * current colours.
	 */
	View.OnClickListener gradientToggleListener = new View.OnClickListener() {
		public void onClick(View v) {
			CheckBox c = (CheckBox) v;
			// A checked box draws a two-colour gradient, otherwise a single colour
			if (c.isChecked()) {
				singleColor = false;
				applyTextGradient(textColor, gradientColor);
			} else {
				singleColor = true;
				applyTextGradient(textColor, textColor);
			}
		}
	};

	/**
	 * Marks only the tapped font as selected, hands the flags back to the adapter and loads that
	 * asset as the preview typeface. The new typeface is set without a style, so bold or italic
	 * from the style dialog leaves the view while styleIndex keeps its value.
	 */
	AdapterView.OnItemClickListener fontClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			for (int i = 0; i < fontItems.size(); i++) {
				fontItems.get(i).selected = false;
			}
			fontItems.get(position).selected = true;
			fontAdapter.setItems(fontItems);
			typeface = Typeface.createFromAsset(getActivityContext().getAssets(),
					fontAdapter.getItemAt(position).path);
			previewText.setTypeface(typeface);
		}
	};

	/**
	 * Puts the picked colour into textColor or gradientColor, redraws the text, then refreshes the
	 * two indicator tints.
	 */
	AdapterView.OnItemClickListener textColorListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.i("check", "in textcolor text" + position);

			// Clearing every flag first keeps exactly one colour selected; this also clears the
			// shadow gallery's mark, as the list is shared.
			for (int i = 0; i < colorItems.size(); i++) {
				colorItems.get(i).selected = false;
			}
			colorItems.get(position).selected = true;
			colorAdapter.setItems(colorItems);
			// editingTextColor is true after a tap on textColorView and false after one on
			// shadowColorView; it chooses which slot this pick fills.
			if (editingTextColor) {
				textColor = colorAdapter.getItemAt(position).color;
			} else {
				gradientColor = colorAdapter.getItemAt(position).color;
			}

			// Passing textColor twice gives a flat colour; otherwise it runs from textColor to
			// gradientColor.
			if (singleColor) {
				applyTextGradient(textColor, textColor);
			} else {
				applyTextGradient(textColor, gradientColor);
			}

			try {
				textColorView.setColorFilter(Color.parseColor(textColor));
				shadowColorView.setColorFilter(Color.parseColor(gradientColor));
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	};

	/**
	 * Sets the shadow colour and redraws the shadow from the current radius and offset.
	 */
	AdapterView.OnItemClickListener shadowColorListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			for (int i = 0; i < colorItems.size(); i++) {
				colorItems.get(i).selected = false;
			}
			colorItems.get(position).selected = true;
			shadowColorAdapter.setItems(colorItems);
			shadowColor = shadowColorAdapter.getItemAt(position).color;

			// Dropping the shader here makes the text draw in flat textColor, so any gradient is
			// lost until a text colour pick or the checkbox builds it again.
			previewText.getPaint().setShader(null);
			previewText.setShadowLayer(shadowRadius, shadowOffset,
					shadowOffset, Color.parseColor(shadowColor));
			previewText.setTextColor(Color.parseColor(textColor));
			previewText.invalidate();
		}
	};

	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		// Each bar updates one value and redraws.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.textSizeSeekBar:
				// The gradient keeps the bounds computed from the textSize in force when it was
				// last built, as it is not rebuilt here.
				textSize = progress;
				previewText.setTextSize(textSize);
				break;
			case R.id.alphaSeekBar:
				try {
					// Progress maps to alpha in hundredths, e.g. 50 gives 0.5.
					previewText.setAlpha(progress / 100f);
				} catch (Exception e) {
					Logger.logException(e);
				}
				break;
			case R.id.radiusSeekBar:
				// Integer division, e.g. progress 37 gives radius 7.
				shadowRadius = progress / 5;
				previewText.setShadowLayer(shadowRadius, shadowOffset,
						shadowOffset, Color.parseColor(shadowColor));
				previewText.invalidate();
				break;
			case R.id.offsetSeekBar:
				// Centres the offset on progress 50: 0 gives -10 (shadow up and left), 50 gives 0
				// and 100 gives 10.
				shadowOffset = progress / 5 - 10;
				previewText.setShadowLayer(shadowRadius, shadowOffset,
						shadowOffset, Color.parseColor(shadowColor));
				previewText.invalidate();
				break;
			}
		}
	};

	/**
	 * Sets a vertical linear gradient on the text paint; both arguments go through
	 * Color.parseColor, which throws on strings it cannot read.
	 */
	public void applyTextGradient(String c1, String c2) {
		// With textSize 30 the colour runs from c1 at y=30 to c2 at y=60; CLAMP holds c1 above
		// that band and c2 below it.
		previewText.getPaint().setShader(
				new LinearGradient(0, textSize * 1, 0, textSize * 2,
						new int[] { Color.parseColor(c1),
								Color.parseColor(c2) }, new float[] { 0, 1 },
						Shader.TileMode.CLAMP));

		// Stroke width affects drawing only when the paint style includes a stroke.
		previewText.getPaint().setStrokeWidth(5);
		previewText.invalidate();
	}

	/**
	 * Every tap first runs the shared counter and user action handling, whichever view was tapped.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {

			try {
				AppUtils.putInt(getActivityContext(),"Common_Counter",0);
				AppUtils.handleCommonAction(getActivityContext());
			} catch (Exception e) {
				Logger.logException(e);
			}
			handleUserAction();
			boolean accessRequested = false;
			// While permission is missing, the tap only requests it and nothing else happens, so
			// the user must tap again after granting.
			if(!hasStoragePermission()){
				requestStoragePermission(Constants.ACCESS_REQUEST); accessRequested=true;
			}

			if(!accessRequested) {
				if (v == confirmButton) {
					// The name is fixed, so each confirm overwrites the same file in app-private
					// storage.
					outputFile = new File(getFilesDir(), "Nature_" + 1 + ".png");
					Intent intent = new Intent();
					intent.putExtra("text_path", saveTextImage());
					TextActivity.this.setResult(Activity.RESULT_OK, intent);
					TextActivity.this.finish();
				} else if (v == cancelView) {
					TextActivity.this.setResult(Activity.RESULT_CANCELED);
					TextActivity.this.finish();
				} else if (v == editTextButton) {
					showTextEditDialog();
				} else if (v == fontButton) {
					// Panels act as tabs: hidePanels resets all three, then only the chosen one is
					// shown with its button marked.
					hidePanels();
					fontPanel.setVisibility(View.VISIBLE);
					fontButton.setImageResource(R.drawable.color_selected);
				} else if (v == colorButton) {
					hidePanels();
					colorPanel.setVisibility(View.VISIBLE);
					textColorPanel.setVisibility(View.VISIBLE);
					colorButton.setImageResource(R.drawable.shadow_selected);
				} else if (v == shadowButton) {
					hidePanels();
					shadowPanel.setVisibility(View.VISIBLE);
					shadowButton.setImageResource(R.drawable.style_selected);
				} else if (v == styleButton) {
					showStyleDialog();
				} else if (v == textColorView) {
					// The two colour indicators act as a toggle: the tapped one shows its panel,
					// sets editingTextColor and swaps both icons.
					textColorPanel.setVisibility(View.VISIBLE);
					shadowColorPanel.setVisibility(View.GONE);
					editingTextColor = true;
					textColorView.setImageResource(R.drawable.base_selected);
					shadowColorView
							.setImageResource(R.drawable.shadow_unselected);
				} else if (v == shadowColorView) {
					Logger.debug("22", "22222222--");
					shadowColorPanel.setVisibility(View.VISIBLE);
					textColorPanel.setVisibility(View.GONE);
					editingTextColor = false;
					textColorView
							.setImageResource(R.drawable.base_unselected);
					shadowColorView.setImageResource(R.drawable.shadow_selected);
				}
			}
		}
	};

	/**
	 * Dismisses a showing dialog, cancels it and drops the reference so the next dialog starts
	 * clean; failures are only logged.
	 */
	private void dismissDialog() {
		try {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog.cancel();
				dialog = null;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Opens a dialog whose field starts with the preview's current text and, on Done, copies the
	 * typed text to the preview.
	 */
	private void showTextEditDialog() {
		try {
			dismissDialog();
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					AppUtils.getDialogContext(getActivityContext()));
			builder.setTitle(R.string.label_title);
			// Not cancelable, so only its two buttons close it.
			builder.setCancelable(false);
			final EditText editText = new EditText(getActivityContext());
			editText.setHint(R.string.enter_title);
			editText.setHintTextColor(Color.BLACK);
			editText.setTextColor(Color.BLACK);
			editText.setText(previewText.getText().toString());
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			builder.setView(editText);
			builder.setPositiveButton(R.string.label_done,
					new DialogInterface.OnClickListener() {
						// The dialog parameter shadows the field, so these handlers dismiss the
						// shown dialog without clearing the field.
						public void onClick(DialogInterface dialog, int which) {
							try {
								String capTitle = editText.getText().toString();
								try {
									previewText.setText(capTitle);
								} catch (Exception e) {
									Logger.logException(e);
								}
								if (dialog != null) {
									dialog.dismiss();
								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					});
			builder.setNegativeButton(R.string.label_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								try {
									dialog.dismiss();
								} catch (Exception e) {
									Logger.logException(e);
								}
							}
						}
					});
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Shows a single-choice list with the current styleIndex checked and applies the picked style
	 * at once, then closes.
	 */
	private void showStyleDialog() {
		try {
			dismissDialog();
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					AppUtils.getDialogContext(getActivityContext()));
			builder.setTitle(R.string.styles);

			builder.setSingleChoiceItems(R.array.styles_array, styleIndex,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Bold and italic choices build on the typeface currently on the view
							// rather than on the gallery font alone.
							if (which == 3) {
								styleIndex = 3;
								previewText.setTypeface(
										previewText.getTypeface(), Typeface.BOLD_ITALIC);
								previewText.invalidate();
							} else if (which == 2) {
								styleIndex = 2;
								previewText.setTypeface(
										previewText.getTypeface(), Typeface.ITALIC);
								previewText.invalidate();
							} else if (which == 1) {
								styleIndex = 1;
								previewText.setTypeface(
										previewText.getTypeface(), Typeface.BOLD);
								previewText.invalidate();
							} else {
								// Any other index falls back to normal and restores the gallery
								// font from the typeface field.
								styleIndex = 0;
								previewText.setTypeface(
										typeface, Typeface.NORMAL);
								previewText.invalidate();
							}
							dismissDialog();
						}
					});
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Renders previewLayout into the drawing cache and writes it as PNG to outputFile, returning
	 * its absolute path.
	 */
	private String saveTextImage() {
		previewLayout.setDrawingCacheEnabled(true);
		// Lays the view out at its measured size so the cached bitmap matches what is on screen.
		previewLayout.layout(0, 0, previewLayout.getMeasuredWidth(),
				previewLayout.getMeasuredHeight());

		Bitmap bitmap = previewLayout.getDrawingCache(true);

		// The stream is closed once compress has written it. If opening fails, the exception is
		// only logged, and the path is still returned and reported as saved.
		try (FileOutputStream out = new FileOutputStream(outputFile)) {
			// For PNG the quality value has no effect, as the format is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Logger.logException(e);
		}
		// Tells the gallery about the file even when writing failed.
		AppUtils.refreshGallery(getActivityContext(), outputFile);
		Logger.debug(logTag, "text_path:" + outputFile.getAbsolutePath());
		return outputFile.getAbsolutePath();
	}

	/**
	 * Hides all three tool panels and puts each tool button back to its unselected icon.
	 */
	private void hidePanels() {
		colorPanel.setVisibility(View.GONE);
		fontPanel.setVisibility(View.GONE);
		shadowPanel.setVisibility(View.GONE);

		fontButton.setImageResource(R.drawable.color_unselected);
		colorButton.setImageResource(R.drawable.shadow_unselected_mirror);
		shadowButton.setImageResource(R.drawable.style_unselected);
	}

	/**
	 * releaseResources runs before super.onDestroy; its failures are only logged, so
	 * super.onDestroy still runs.
	 */
	public void onDestroy(){
		try {
			releaseResources(true);
		} catch (Exception e) {
			Logger.logException(e);
		}
		super.onDestroy();
	}
}
