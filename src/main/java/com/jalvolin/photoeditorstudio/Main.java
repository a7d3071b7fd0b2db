/*
 * Shows a grid of device images, opens one for editing, previews filters, rotations, flips and
 * slider adjustments on a downsampled copy, and saves or shares the result as a new JPEG. Tapping
 * a grid item calls openImage to decode a working bitmap, then starts one ThumbEffects task per
 * effect button to paint small previews onto those buttons. Each edit runs in a PictureEffects
 * task that reads the committed bitmapCurrent and writes bitmapEffect, which is then displayed. Ok
 * commits that preview, and any panel switch through hideOtherOptionsList discards it and resets
 * the sliders. Saving writes the result to disk and asks the media scanner to index it, and the
 * scan callback reloads the grid. At start-up policy() reads an acceptance flag from a local
 * database, and the storage permission request, the grid load and the ads all wait on it.
 */
package com.jalvolin.photoeditorstudio;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class Main extends Activity {
	
	/**
	 * Containers whose visibility switches the screen between the grid, the editor with its main
	 * buttons, and the single option panel open at a time.
	 */
	private LinearLayout linearTitle, linearMainButtons, linearEditButtons, linearOptions, linearEffects, linearGrid, linearLoading,
	linearBrightness, linearContrast, linearSaturation, linearTinte, linearRotate;
	
	private RelativeLayout relativeImage;
	
	private Button btnSave, btnShare, btnDelete, btnUndo, btnEditOk, btnEditCancel;
	
	private ImageView btnEffects, btnBrightness, btnContrast, btnSaturation, btnTinte, btnRotate, btnRotateLeft, btnRotateRight, 
	btnRotateHorizontal, btnRotateVertical;
	private Button btnEffectColorFilter, btnEffectInvert, btnEffectEngrave, btnEffectGreyScale,
	btnEffectEmboss, btnEffectSaturationFilter, btnEffectSepiaBrown, btnEffectSepiaGreen, btnEffectSepiaBlue, btnEffectContrast,
	btnEffectNoise, btnEffectReflectation, btnEffectSnow, btnEffectHue, btnEffectFlipHorizontal;
	
	private ImageView imageView;
	private GridView gridView;
	private GridViewAdapter gridViewAdapter;
	private MediaData mediaData;
	/**
	 * GRID or IMAGE. onBack uses it to decide between finishing the activity and returning to the
	 * grid.
	 */
	private int status;
	private int value;
	
	/**
	 * Image list from mediaData.getImages(), and the same list handed to the adapter, so a grid
	 * position indexes it directly. Each map's "path" entry is the file that opens on a tap.
	 */
	private LinkedList<HashMap<String, Object>> data;
	private HashMap<String, Object> itemSelected;
	/**
	 * Task codes passed as the single AsyncTask parameter. Filters use 10-26, rotation and flips
	 * 30-33, and slider options 50-54. Each task's doInBackground picks its branch by comparing
	 * against these.
	 */
	private final int EFFECT_NONE = -1;
	private final int GRID = 0;
	private final int IMAGE = 1;
	private final int EFFECT_COLOR_FILTER = 10;
	private final int EFFECT_INVERT = 11;
	private final int EFFECT_HIGHLIGHT = 12;
	private final int EFFECT_GREY_SCALE = 13;
	private final int EFFECT_EMBOSS = 14;
	private final int EFFECT_SATURATION_FILTER = 15;
	private final int EFFECT_ENGRAVE = 16;
	private final int EFFECT_SNOW = 17;
	private final int EFFECT_CONTRAST = 18;
	private final int EFFECT_NOISE = 19;
	private final int EFFECT_REFLECTATION = 20;
	private final int EFFECT_BRIGHTNESS = 21;
	private final int EFFECT_SEPIA_BROWN = 22;
	private final int EFFECT_SEPIA_GREEN = 23;
	private final int EFFECT_SEPIA_BLUE = 24;
	private final int EFFECT_HUE = 25;
	private final int EFFECT_FLIP_HORIZONTAL = 26;
	private final int ROTATE_LEFT = 30;
	private final int ROTATE_RIGHT = 31;
	private final int ROTATE_HORIZONTAL = 32;
	private final int ROTATE_VERTICAL = 33;
	private final int OPTION_BRIGHTNESS = 50;
	private final int OPTION_CONTRAST = 51;
	private final int OPTION_SATURATION = 52;
	private final int OPTION_TINTE = 53;
	private final int OPTION_ROTATE = 54;
	/**
	 * Code of the last PictureEffects task, set when the task starts. showGrid resets it to
	 * EFFECT_NONE.
	 */
	private int effect;
	/**
	 * bitmapOriginal is the image as decoded on open and is used by Undo. bitmapCurrent is the
	 * committed state that every edit starts from. bitmapEffect is the latest result, the one
	 * displayed and saved. bitmapThumb is the small source for the effect-button previews.
	 */
	private Bitmap bitmapCurrent = null, bitmapThumb = null, bitmapOriginal = null, bitmapEffect = null;
	private SeekBar skbBrightness, skbContrast, skbSaturation, skbTinte;
	/**
	 * The instance built here has no client; onCreate replaces it with one that handles scan
	 * callbacks before connecting.
	 */
	private MediaScannerConnection msc = new MediaScannerConnection(this, null);
	/**
	 * True while a PictureEffects task runs or a save is writing. The rotate and effect buttons
	 * ignore clicks while it is set.
	 */
	private boolean processing = false;
	/**
	 * File shown in the editor. Delete removes it and Share sends it, and saveImage points it at
	 * each newly written file.
	 */
	private String pathcurrent = "";
	/**
	 * True while the display is the opened file with no edits. Undo then goes back to the grid
	 * instead of restoring.
	 */
	private boolean original = false;
	/**
	 * True when the display matches pathcurrent on disk, so Share can send that file without
	 * saving first.
	 */
	private boolean saved = false;
	/**
	 * Slider and rotation state in the units PictureEffects reads. initOptions sets the neutral
	 * values, and rotateGrades stays at 0, 90, 180 or 270.
	 */
	private int brightness = 0;
	private int contrast = 0;
	private int saturation = 0;
	private int tinte = 0;
	private int rotateGrades = 0;
	private int rotateHorizontal = 0;
	private int rotateVertical = 0;
	
	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to storagePermitted's request.
	 */
	final int	REQUESTCODE_STORAGE_PERMISSION	= 100;
	/**
	 * Mirrors the acceptance flag stored in the config table. The grid, permissions and ads wait
	 * until it is true.
	 */
	private boolean policy = false;
	
	/**
	 * Builds the screen with only the grid visible, then wires every button, slider and grid
	 * click. Last, it runs policy(), which decides whether images are loaded at all.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// Every completed scan reloads the image list and replaces the grid adapter, so a newly
		// saved file appears there. The scanner calls back on its own thread, so the reload is
		// posted to the UI thread.
		msc = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				Log.d(getClass().getSimpleName(), "------- Scanned");
				runOnUiThread(new Runnable() {
					public void run() {
						updateGridView(true);
					}
				});
			}
			
			@Override
			public void onMediaScannerConnected() {
				Log.d(getClass().getSimpleName(), "------- Connected");
			}
		});
		// scanFile in saveImage needs this connection. onMediaScannerConnected only logs, so
		// nothing waits for the connection here.
		msc.connect();
		
		effect = EFFECT_NONE;
		
		linearTitle = (LinearLayout)findViewById(R.id.linearTitle);
		linearMainButtons = (LinearLayout)findViewById(R.id.linearMainButtons);
		linearEditButtons = (LinearLayout)findViewById(R.id.linearEditButtons);
		relativeImage = (RelativeLayout)findViewById(R.id.relativeImage);
		linearOptions = (LinearLayout)findViewById(R.id.linearOptions);
		linearBrightness = (LinearLayout)findViewById(R.id.linearBrightness);
		linearContrast = (LinearLayout)findViewById(R.id.linearContrast);
		linearSaturation = (LinearLayout)findViewById(R.id.linearSaturation);
		linearEffects = (LinearLayout)findViewById(R.id.linearEffects);
		linearRotate = (LinearLayout)findViewById(R.id.linearRotate);
		linearTinte = (LinearLayout)findViewById(R.id.linearTinte);
		skbBrightness = (SeekBar)findViewById(R.id.seekBarBrightness);
		skbContrast = (SeekBar)findViewById(R.id.seekBarContrast);
		skbSaturation = (SeekBar)findViewById(R.id.seekBarSaturation);
		skbTinte = (SeekBar)findViewById(R.id.seekBarTinte);
		linearGrid = (LinearLayout)findViewById(R.id.linearGrid);
		linearLoading = (LinearLayout)findViewById(R.id.linearLoading);
		
		// Start-up state: only the grid and title show. The editor parts appear in openImage.
		linearMainButtons.setVisibility(View.GONE);
		linearEditButtons.setVisibility(View.GONE);
		relativeImage.setVisibility(View.GONE);
		linearOptions.setVisibility(View.GONE);
		linearBrightness.setVisibility(View.GONE);
		linearContrast.setVisibility(View.GONE);
		linearSaturation.setVisibility(View.GONE);
		linearEffects.setVisibility(View.GONE);
		linearRotate.setVisibility(View.GONE);
		linearTinte.setVisibility(View.GONE);
		linearGrid.setVisibility(View.VISIBLE);
		linearLoading.setVisibility(View.GONE);
		
		btnSave = (Button)findViewById(R.id.btnSave);
		btnShare = (Button)findViewById(R.id.btnShare);
		btnDelete = (Button)findViewById(R.id.btnDelete);
		btnUndo = (Button)findViewById(R.id.btnUndo);
		btnEffects = (ImageView)findViewById(R.id.btnEffects);
		btnBrightness = (ImageView)findViewById(R.id.btnBrightness);
		btnContrast = (ImageView)findViewById(R.id.btnContrast);
		btnSaturation = (ImageView)findViewById(R.id.btnSaturation);
		btnTinte = (ImageView)findViewById(R.id.btnTinte);
		btnRotate = (ImageView)findViewById(R.id.btnRotate);
		btnRotateLeft = (ImageView)findViewById(R.id.btnRotateLeft);
		btnRotateRight = (ImageView)findViewById(R.id.btnRotateRight);
		btnRotateHorizontal = (ImageView)findViewById(R.id.btnRotateHorizontal);
		btnRotateVertical = (ImageView)findViewById(R.id.btnRotateVertical);
		btnEditOk = (Button)findViewById(R.id.btnEditOk);
		btnEditCancel = (Button)findViewById(R.id.btnEditCancel);
		btnEffectColorFilter = (Button)findViewById(R.id.btnEffectColorFilter);
		btnEffectInvert = (Button)findViewById(R.id.btnEffectInvert);
		btnEffectEngrave = (Button)findViewById(R.id.btnEffectEngrave);
		btnEffectGreyScale = (Button)findViewById(R.id.btnEffectGreyScale);
		btnEffectEmboss = (Button)findViewById(R.id.btnEffectEmboss);
		btnEffectSaturationFilter = (Button)findViewById(R.id.btnEffectSaturationFilter);
		btnEffectSepiaBrown = (Button)findViewById(R.id.btnEffectSepiaBrown);
		btnEffectSepiaGreen = (Button)findViewById(R.id.btnEffectSepiaGreen);
		btnEffectSepiaBlue = (Button)findViewById(R.id.btnEffectSepiaBlue);
		btnEffectContrast = (Button)findViewById(R.id.btnEffectContrast);
		btnEffectNoise = (Button)findViewById(R.id.btnEffectNoise);
		btnEffectReflectation = (Button)findViewById(R.id.btnEffectReflectation);
		btnEffectSnow = (Button)findViewById(R.id.btnEffectSnow);
		btnEffectHue = (Button)findViewById(R.id.btnEffectHue);
		btnEffectFlipHorizontal = (Button)findViewById(R.id.btnEffectFlipHorizontal);	
		
		imageView = (ImageView)findViewById(R.id.imageView);
		
		gridView = (GridView)findViewById(R.id.gridView);
		// The activity starts in grid mode. mediaData supplies the list that updateGridView loads.
		status = GRID;
		mediaData = new MediaData(this);
		
		// Opens the tapped image, then builds a small source bitmap and queues one preview task
		// per effect button. bitmapThumb is assigned before the tasks start, and every task reads
		// that one field.
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				status = IMAGE;
				itemSelected = data.get(position);
				openImage(itemSelected.get("path").toString());

				// The longer side is divided by 60 for the sample factor. For example, a 3000 px
				// side gives 50, so previews come out around 60 px.
				bitmapThumb = getBitmap(itemSelected.get("path").toString(), 60);
				// Each task renders one preset and paints its own button, so the buttons fill in
				// as the tasks finish.
				new ThumbEffects().execute(EFFECT_INVERT);
				new ThumbEffects().execute(EFFECT_GREY_SCALE);
				new ThumbEffects().execute(EFFECT_COLOR_FILTER);
				new ThumbEffects().execute(EFFECT_SATURATION_FILTER);
				new ThumbEffects().execute(EFFECT_SEPIA_BROWN);
				new ThumbEffects().execute(EFFECT_SEPIA_GREEN);
				new ThumbEffects().execute(EFFECT_SEPIA_BLUE);
				new ThumbEffects().execute(EFFECT_SNOW);
				new ThumbEffects().execute(EFFECT_REFLECTATION);
				new ThumbEffects().execute(EFFECT_HUE);
				new ThumbEffects().execute(EFFECT_ENGRAVE);
				new ThumbEffects().execute(EFFECT_FLIP_HORIZONTAL);
				new ThumbEffects().execute(EFFECT_CONTRAST);
				new ThumbEffects().execute(EFFECT_NOISE);
				new ThumbEffects().execute(EFFECT_EMBOSS);
			}
		});
		
		// Writes bitmapEffect under a name chosen by Utils.getFreeFilename in the Images folder.
		// The opened file is left untouched.
		btnSave.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				File newimage = new File(Utils.getFolder("Images"), Utils.getFreeFilename("image.jpg", "Images"));
				saveImage(bitmapEffect, newimage.getPath());
			}
		});
		
		btnShare.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				// When saved, pathcurrent already holds the displayed image. Otherwise the dialog
				// offers save-then-share, and the share runs only if the write succeeded.
				if (saved) {
					share(pathcurrent);
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
					alert.setMessage(Words.get("saveandshare"));
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							File newimage = new File(Utils.getFolder("Images"), Utils.getFreeFilename("image.jpg", "Images"));
							if (saveImage(bitmapEffect, newimage.getPath())) {
								share(newimage.getPath());
							}
						}
					});
					alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					alert.show();
				}
			}
		});
		
		// On confirmation, deletes pathcurrent, reloads the grid so the entry disappears, and
		// returns to the grid. On failure it stays in the editor.
		btnDelete.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
				alert.setMessage(Words.get("areyousuredelete") + " " + Utils.getFilename(pathcurrent) + "?");
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (delete(new File(pathcurrent))) {
							updateGridView(true);
							Toast.makeText(Main.this, Words.get("filewasdeleted"), Toast.LENGTH_SHORT).show();
							showGrid();
						} else {
							Toast.makeText(Main.this, Words.get("filecouldnotdeleted"), Toast.LENGTH_SHORT).show();
						}
					}
				});
				alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alert.show();
			}
		});
		
		// From an unedited image, Undo leaves the editor. Otherwise it makes the decoded original
		// the committed state again and restores the open-time button states.
		btnUndo.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (original) {
					showGrid();
				} else {
					imageView.setImageBitmap(bitmapOriginal);
					bitmapCurrent = bitmapOriginal;
					original = true;
					saved = true;
					btnDelete.setEnabled(true);
					btnDelete.setBackgroundResource(R.drawable.btn_delete_on);
					btnSave.setEnabled(false);
					btnSave.setBackgroundResource(R.drawable.btn_save_off);
				}
			}
		});
		
		// bitmapEffect is null while a task is running. After a panel switch it equals
		// bitmapCurrent, so Ok commits only a finished preview. The hide call then resets the
		// sliders, so later edits start from the committed image.
		btnEditOk.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapEffect != null) {
					bitmapCurrent = bitmapEffect;
				}
				hideOtherOptionsList("ALL");
			}
		});
		
		btnEditCancel.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				// Drops the preview by showing the committed bitmap again, which Save then writes.
				imageView.setImageBitmap(bitmapCurrent);
				hideOtherOptionsList("ALL");
			}
		});
		
		// Toggle shared by every panel button. hideOtherOptionsList(name) closes the other panels
		// and shows Ok/Cancel. A hidden panel then opens with its button marked; a second tap
		// closes everything.
		btnEffects.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				hideOtherOptionsList("EFFECTS");
				if (linearEffects.getVisibility() == View.GONE) {
					linearEffects.setVisibility(View.VISIBLE);
					btnEffects.setBackgroundResource(R.drawable.btn_down);
				} else {
					hideOtherOptionsList("ALL");
				}
			}
		});
		
		btnBrightness.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				hideOtherOptionsList("BRIGHTNESS");
				if (linearBrightness.getVisibility() == View.GONE) {
					linearBrightness.setVisibility(View.VISIBLE);
					btnBrightness.setBackgroundResource(R.drawable.btn_down);
				} else {
					hideOtherOptionsList("ALL");
				}
			}
		});
		
		btnContrast.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				hideOtherOptionsList("CONTRAST");
				if (linearContrast.getVisibility() == View.GONE) {
					linearContrast.setVisibility(View.VISIBLE);
					btnContrast.setBackgroundResource(R.drawable.btn_down);
				} else {
					hideOtherOptionsList("ALL");
				}
			}
		});
		
		btnSaturation.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				hideOtherOptionsList("SATURATION");
				if (linearSaturation.getVisibility() == View.GONE) {
					linearSaturation.setVisibility(View.VISIBLE);
					btnSaturation.setBackgroundResource(R.drawable.btn_down);
				} else {
					hideOtherOptionsList("ALL");
				}
			}
		});
		
		btnTinte.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				hideOtherOptionsList("TINTE");
				if (linearTinte.getVisibility() == View.GONE) {
					linearTinte.setVisibility(View.VISIBLE);
					btnTinte.setBackgroundResource(R.drawable.btn_down);
				} else {
					hideOtherOptionsList("ALL");
				}
			}
		});
		
		btnRotate.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				hideOtherOptionsList("ROTATE");
				if (linearRotate.getVisibility() == View.GONE) {
					linearRotate.setVisibility(View.VISIBLE);
					btnRotate.setBackgroundResource(R.drawable.btn_down);
				} else {
					hideOtherOptionsList("ALL");
				}
			}
		});
		
		// Tracks the slider only in lastvalue and starts the task on release. This avoids one task
		// per progress step.
		skbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int lastvalue = 0;
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Releasing at the value already applied starts no task.
				if (brightness != lastvalue) {
					brightness = lastvalue;
					new PictureEffects().execute(OPTION_BRIGHTNESS);
				}
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The slider is offset by 255, so progress 255 means no change. For example,
				// progress 300 gives +45 and 200 gives -55.
				lastvalue = progress - 255;
			}
		});
		
		// Stores the raw progress. PictureEffects turns it into a factor, so the neutral 75 gives
		// 1.0.
		skbContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int lastvalue = 0;
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (contrast != lastvalue) {
					contrast = lastvalue;
					new PictureEffects().execute(OPTION_CONTRAST);
				}
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lastvalue = progress;
			}
		});
		
		// Raw progress, divided by 100 in PictureEffects, so 100 is the unchanged image and 0 is
		// fully desaturated.
		skbSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int lastvalue = 0;
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (saturation != lastvalue) {
					saturation = lastvalue;
					new PictureEffects().execute(OPTION_SATURATION);
				}
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lastvalue = progress;
			}
		});
		
		// Raw progress, mapped to red, green and blue weights in PictureEffects.
		skbTinte.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int lastvalue = 0;
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (tinte != lastvalue) {
					tinte = lastvalue;
					new PictureEffects().execute(OPTION_TINTE);
				}
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lastvalue = progress;
			}
		});
		
		// Keeps rotateGrades within 0-270 by lifting 0 to 360 before subtracting. For example, 0
		// becomes 270 and 90 becomes 0. The task rotates bitmapCurrent by this total angle, so
		// repeated taps do not stack on an uncommitted preview.
		btnRotateLeft.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					if (rotateGrades == 0) {
						rotateGrades = 360;
					}
					rotateGrades = rotateGrades - 90;
					new PictureEffects().execute(ROTATE_LEFT);
				}
			}
		});
		
		// Adds 90 and wraps 360 back to 0. For example, 270 becomes 0.
		btnRotateRight.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					rotateGrades = rotateGrades + 90;
					if (rotateGrades == 360) {
						rotateGrades = 0;
					}
					new PictureEffects().execute(ROTATE_RIGHT);
				}
			}
		});
		
		// Toggles the flag. Like the rotation buttons, the preview is computed from bitmapCurrent
		// alone, so a flip replaces an uncommitted rotation preview rather than adding to it.
		btnRotateHorizontal.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					if (rotateHorizontal == 0) {
						rotateHorizontal = 1;
					} else {
						rotateHorizontal = 0;
					}
					new PictureEffects().execute(ROTATE_HORIZONTAL);
				}
			}
		});
		
		btnRotateVertical.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					if (rotateVertical == 0) {
						rotateVertical = 1;
					} else {
						rotateVertical = 0;
					}
					new PictureEffects().execute(ROTATE_VERTICAL);
				}
			}
		});
		
		// Every effect button starts one PictureEffects task with its code. It needs a decoded
		// bitmap, since getBitmap can return null, and no task already running.
		btnEffectColorFilter.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_COLOR_FILTER);
				}
			}
		});
		
		btnEffectInvert.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_INVERT);
				}
			}
		});
		
		btnEffectEngrave.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_ENGRAVE);
				}
			}
		});
		
		btnEffectGreyScale.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_GREY_SCALE);
				}
			}
		});
		
		btnEffectEmboss.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_EMBOSS);
				}
			}
		});
		
		btnEffectSaturationFilter.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_SATURATION_FILTER);
				}
			}
		});
		
		btnEffectSepiaBrown.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_SEPIA_BROWN);
				}
			}
		});
		
		btnEffectSepiaGreen.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_SEPIA_GREEN);
				}
			}
		});
		
		btnEffectSepiaBlue.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_SEPIA_BLUE);
				}
			}
		});
		
		btnEffectContrast.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_CONTRAST);
				}
			}
		});
		
		btnEffectNoise.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_NOISE);
				}
			}
		});
		
		btnEffectReflectation.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_REFLECTATION);
				}
			}
		});
		
		btnEffectSnow.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_SNOW);
				}
			}
		});
		
		btnEffectHue.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_HUE);
				}
			}
		});
		
		btnEffectFlipHorizontal.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if (bitmapCurrent != null && !processing) {
					new PictureEffects().execute(EFFECT_FLIP_HORIZONTAL);
				}
			}
		});

		policy();

	}

	/**
	 * Takes a panel name or "ALL". "ALL" hides the Ok/Cancel bar, and any other value shows it.
	 * Every panel except the named one is hidden and its button background reset. A name that
	 * matches no panel hides all of them but still shows the bar.
	 */
	public void hideOtherOptionsList(String options) {
		if (options.equals("ALL")) {
			linearEditButtons.setVisibility(View.GONE);
		} else {
			linearEditButtons.setVisibility(View.VISIBLE);
		}
		if (!options.equals("EFFECTS")) {
			linearEffects.setVisibility(View.GONE);
			btnEffects.setBackgroundResource(R.drawable.bg_btn);
		}
		if (!options.equals("CONTRAST")) {
			linearContrast.setVisibility(View.GONE);
			btnContrast.setBackgroundResource(R.drawable.bg_btn);
		}
		if (!options.equals("BRIGHTNESS")) {
			linearBrightness.setVisibility(View.GONE);
			btnBrightness.setBackgroundResource(R.drawable.bg_btn);
		}
		if (!options.equals("SATURATION")) {
			linearSaturation.setVisibility(View.GONE);
			btnSaturation.setBackgroundResource(R.drawable.bg_btn);
		}
		if (!options.equals("TINTE")) {
			linearTinte.setVisibility(View.GONE);
			btnTinte.setBackgroundResource(R.drawable.bg_btn);
		}
		if (!options.equals("ROTATE")) {
			linearRotate.setVisibility(View.GONE);
			btnRotate.setBackgroundResource(R.drawable.bg_btn);
		}
		// Every panel switch shows bitmapCurrent and resets the sliders. Any uncommitted preview
		// is lost unless Ok was pressed first, and Save and Share write bitmapCurrent.
		imageView.setImageBitmap(bitmapCurrent);
		// Aligning bitmapEffect with the displayed bitmap makes a later Ok or Save act on what is
		// on screen.
		bitmapEffect = bitmapCurrent;
		initOptions();
	}

	/**
	 * setProgress calls each slider listener's onProgressChanged. This keeps each listener's
	 * lastvalue aligned with these neutral positions, and the fields hold the same values, so a
	 * release anywhere but there applies.
	 */
	public void initOptions() {
		// Neutral values matched to the slider positions. Brightness progress 255 is 0, contrast
		// 75 maps to factor 1.0, saturation 100 to 1.0, and tint 0 gives zero weights.
		brightness = 0;
		contrast = 75;
		saturation = 100;
		tinte = 0;
		rotateGrades = 0;
		rotateHorizontal = 0;
		rotateVertical = 0;
		skbBrightness.setProgress(255);
		skbContrast.setProgress(75);
		skbSaturation.setProgress(100);
		skbTinte.setProgress(0);
	}

	/**
	 * With full true, builds a new adapter, which is required before any false call because the
	 * adapter starts null. With false, the existing adapter gets the new list and a redraw. Every
	 * caller shown passes true.
	 */
	public void updateGridView(boolean full) {
		data = mediaData.getImages();
		if (full) {
			gridViewAdapter = new GridViewAdapter(this, data);
			gridView.setAdapter(gridViewAdapter);
		} else {
			gridViewAdapter.setData(data);
			gridViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends the file as a stream extra with a file URI, and the MIME type comes from Utils. The
	 * chooser lets the user pick the receiving app.
	 */
	public void share(String path) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		File filesend = new File(path);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filesend));
		shareIntent.setType(Utils.getMimeType(filesend));
		startActivity(Intent.createChooser(shareIntent, Words.get("share")));
	}

	/**
	 * Switches from the grid to the editor and makes the decoded file both the committed and the
	 * original bitmap. It marks the state unedited and saved, so Delete is on and Save is off
	 * until an edit finishes.
	 */
	public void openImage(String path) {
		pathcurrent = path;
		linearGrid.setVisibility(View.GONE);
		linearTitle.setVisibility(View.GONE);
		linearEditButtons.setVisibility(View.GONE);
		// The longer side is divided by 300 for the sample factor, and the decoder rounds it down
		// to a power of two. For example, a 4000 px side gives 13, rounded to 8, so about 500 px.
		// A side under 300 gives 0, which decodes at full size.
		bitmapCurrent = getBitmap(path, 300);
		bitmapOriginal = bitmapCurrent;
		imageView.setImageBitmap(bitmapCurrent);
		initOptions();
		linearMainButtons.setVisibility(View.VISIBLE);
		relativeImage.setVisibility(View.VISIBLE);
		linearOptions.setVisibility(View.VISIBLE);
		original = true;
		saved = true;
		btnDelete.setEnabled(true);
		btnDelete.setBackgroundResource(R.drawable.btn_delete_on);
		btnSave.setEnabled(false);
		btnSave.setBackgroundResource(R.drawable.btn_save_off);
	}

	/**
	 * Compresses to JPEG at quality 80 on the calling thread. Returns false on any exception,
	 * including a null bitmap or a path that cannot be opened, and then pathcurrent and saved stay
	 * as they were.
	 */
	public boolean saveImage(Bitmap bitmapOut, String path) {
		boolean success = true;
		processing = true;
		try {
			OutputStream stream = new FileOutputStream(path);
			try {
				// The finally closes the stream even when compression throws.
				bitmapOut.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			} finally {
				stream.close();
			}
			// From here the new file is the one shown, so Delete and Share act on it.
			pathcurrent = path;
			btnDelete.setEnabled(true);
			btnDelete.setBackgroundResource(R.drawable.bg_delete);
			saved = true;
			// The scan completion also reloads the grid, which is a second refresh after the
			// immediate one below.
			msc.scanFile(path, Utils.getMimeType(new File(path)));
			Toast.makeText(getApplicationContext(), Words.get("imagesavedin") + ": " + path, Toast.LENGTH_SHORT).show();
			processing = false;
			updateGridView(true);
		} catch (Exception e) {
			processing = false;
			success = false;
		}
		return success;
	}

	/**
	 * Decodes in two passes. The first reads only the dimensions, and the second decodes pixels
	 * downsampled so the longer side is near THUMBNAIL_SIZE. Returns null when the file cannot be
	 * decoded.
	 */
	public Bitmap getBitmap(String path, int THUMBNAIL_SIZE) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		Bitmap bitmap = null;
		// Bounds decoding leaves width and height at -1 for files it cannot read, so such files
		// skip the pixel decode.
		if ((bounds.outWidth != -1) && (bounds.outHeight != -1)) {
			int maxSide = bounds.outHeight > bounds.outWidth ? bounds.outHeight : bounds.outWidth;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = maxSide / THUMBNAIL_SIZE;
			bitmap = BitmapFactory.decodeFile(path, opts);
		}
		return bitmap;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Releases the scanner connection opened in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		msc.disconnect();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * The ifs are checked in sequence, but finish leaves status at GRID, so only one branch runs.
	 */
	public void onBack() {
		if (status == GRID) {
			finish();
		}
		if (status == IMAGE) {
			showGrid();
		}
	}

	/**
	 * Hiding the panels with "ALL" also resets the preview and sliders. The grid list is not
	 * reloaded here, so callers that changed files reload it first.
	 */
	public void showGrid() {
		relativeImage.setVisibility(View.GONE);
		linearMainButtons.setVisibility(View.GONE);
		linearOptions.setVisibility(View.GONE);
		hideOtherOptionsList("ALL");
		linearTitle.setVisibility(View.VISIBLE);
		linearGrid.setVisibility(View.VISIBLE);
		status = GRID;
		effect = EFFECT_NONE;
	}

	/**
	 * Empties a directory before deleting it, because an empty directory is needed for it to be
	 * removed. The result reports only the top file, and a failed child shows up only as a failed
	 * parent.
	 */
	boolean delete(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * Hides the title in landscape and shows it in portrait, whatever screen is active.
	 */
	@Override  
	public void onConfigurationChanged(Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			linearTitle.setVisibility(View.GONE);
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			linearTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Renders one preset effect on bitmapThumb in the background and sets it as the matching
	 * button's background on the UI thread. It uses the same parameters as PictureEffects, so a
	 * preview matches what the button applies.
	 */
	public class ThumbEffects extends AsyncTask<Integer, Void, Void> {

		/**
		 * Saved in doInBackground because onPostExecute receives no parameter and needs it to pick
		 * the button.
		 */
		int type;
		Bitmap thumbEffect = null;

		@Override
		protected void onPreExecute() {

		}

		/**
		 * A code outside the fifteen effect codes leaves thumbEffect null.
		 */
		@Override
		protected Void doInBackground(Integer... params) {
			type = params[0];
			if (type == EFFECT_COLOR_FILTER) {
				thumbEffect = ImageEffects.doColorFilter(bitmapThumb, 0.5, 0.5, 0.5);
			}
			if (type == EFFECT_INVERT) {
				thumbEffect = ImageEffects.doInvert(bitmapThumb);
			}
			if (type == EFFECT_ENGRAVE) {
				thumbEffect = ImageEffects.engrave(bitmapThumb);
			}
			if (type == EFFECT_GREY_SCALE) {
				thumbEffect = ImageEffects.doGreyScale(bitmapThumb);
			}
			if (type == EFFECT_EMBOSS) {
				thumbEffect = ImageEffects.emboss(bitmapThumb);
			}
			if (type == EFFECT_SATURATION_FILTER) {
				thumbEffect = ImageEffects.saturationFilter(bitmapThumb, 7);
			}
			if (type == EFFECT_SEPIA_BROWN) {
				thumbEffect = ImageEffects.createSepiaToningEffect(bitmapThumb, 100, 0.5, 0.5, 0.0);
			}
			if (type == EFFECT_SEPIA_GREEN) {
				thumbEffect = ImageEffects.createSepiaToningEffect(bitmapThumb, 100, 0.0, 0.5, 0.0);
			}
			if (type == EFFECT_SEPIA_BLUE) {
				thumbEffect = ImageEffects.createSepiaToningEffect(bitmapThumb, 100, 0.0, 0.0, 0.5);
			}
			if (type == EFFECT_CONTRAST) {
				thumbEffect = ImageEffects.createContrast(bitmapThumb, 50.0);
			}
			if (type == EFFECT_NOISE) {
				thumbEffect = ImageEffects.noise(bitmapThumb);
			}
			if (type == EFFECT_REFLECTATION) {
				thumbEffect = ImageEffects.reflection(bitmapThumb);
			}
			if (type == EFFECT_SNOW) {
				thumbEffect = ImageEffects.snow(bitmapThumb);
			}
			if (type == EFFECT_HUE) {
				thumbEffect = ImageEffects.hueFilter(bitmapThumb, 5);
			}
			if (type == EFFECT_FLIP_HORIZONTAL) {
				thumbEffect = ImageEffects.flip(bitmapThumb, 2);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... params) {

		}
		/**
		 * Runs on the UI thread, where changing the view backgrounds is allowed.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (type == EFFECT_COLOR_FILTER) {
				btnEffectColorFilter.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_INVERT) {
				btnEffectInvert.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_ENGRAVE) {
				btnEffectEngrave.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_GREY_SCALE) {
				btnEffectGreyScale.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_EMBOSS) {
				btnEffectEmboss.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_SATURATION_FILTER) {
				btnEffectSaturationFilter.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_SEPIA_BROWN) {
				btnEffectSepiaBrown.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_SEPIA_GREEN) {
				btnEffectSepiaGreen.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_SEPIA_BLUE) {
				btnEffectSepiaBlue.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_CONTRAST) {
				btnEffectContrast.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_NOISE) {
				btnEffectNoise.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_REFLECTATION) {
				btnEffectReflectation.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_SNOW) {
				btnEffectSnow.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_HUE) {
				btnEffectHue.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
			if (type == EFFECT_FLIP_HORIZONTAL) {
				btnEffectFlipHorizontal.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			}
		}
	}

	/**
	 * Applies one edit to bitmapCurrent off the UI thread, and always starts from the committed
	 * bitmap, never the previous preview. The result goes into bitmapEffect and is shown in
	 * onPostExecute.
	 */
	public class PictureEffects extends AsyncTask<Integer, Void, Void> {

		/**
		 * Code of the requested edit, taken from the first parameter.
		 */
		int type;

		@Override
		protected void onPreExecute() {
			// Clearing bitmapEffect first lets Ok tell a finished result from none. Effect buttons
			// check processing before starting another task, and it is cleared in onPostExecute.
			// Save, Share, Delete, Undo and the sliders stay disabled until then.
			bitmapEffect = null;
			processing = true;
			linearLoading.setVisibility(View.VISIBLE);
			btnSave.setEnabled(false);
			btnSave.setBackgroundResource(R.drawable.btn_save_off);
			btnShare.setEnabled(false);
			btnShare.setBackgroundResource(R.drawable.btn_share_off);
			btnDelete.setEnabled(false);
			btnDelete.setBackgroundResource(R.drawable.btn_delete_off);
			btnUndo.setEnabled(false);
			btnUndo.setBackgroundResource(R.drawable.btn_undo_off);
			skbBrightness.setEnabled(false);
			skbContrast.setEnabled(false);
			skbSaturation.setEnabled(false);
			skbTinte.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			type = params[0];
			// Records the running code in the activity.
			effect = type;
			if (type == EFFECT_COLOR_FILTER) {
				bitmapEffect = ImageEffects.doColorFilter(bitmapCurrent, 0.5, 0.5, 0.5);
			}
			if (type == EFFECT_INVERT) {
				bitmapEffect = ImageEffects.doInvert(bitmapCurrent);
			}
			if (type == EFFECT_ENGRAVE) {
				bitmapEffect = ImageEffects.engrave(bitmapCurrent);
			}
			if (type == EFFECT_GREY_SCALE) {
				bitmapEffect = ImageEffects.doGreyScale(bitmapCurrent);
			}
			if (type == EFFECT_EMBOSS) {
				bitmapEffect = ImageEffects.emboss(bitmapCurrent);
			}
			if (type == EFFECT_SATURATION_FILTER) {
				bitmapEffect = ImageEffects.saturationFilter(bitmapCurrent, 7);
			}
			if (type == EFFECT_SEPIA_BROWN) {
				bitmapEffect = ImageEffects.createSepiaToningEffect(bitmapCurrent, 100, 0.5, 0.5, 0.0);
			}
			if (type == EFFECT_SEPIA_GREEN) {
				bitmapEffect = ImageEffects.createSepiaToningEffect(bitmapCurrent, 100, 0.0, 0.5, 0.0);
			}
			if (type == EFFECT_SEPIA_BLUE) {
				bitmapEffect = ImageEffects.createSepiaToningEffect(bitmapCurrent, 100, 0.0, 0.0, 0.5);
			}
			if (type == EFFECT_CONTRAST) {
				bitmapEffect = ImageEffects.createContrast(bitmapCurrent, 50.0);
			}
			if (type == EFFECT_NOISE) {
				bitmapEffect = ImageEffects.noise(bitmapCurrent);
			}
			if (type == EFFECT_REFLECTATION) {
				bitmapEffect = ImageEffects.reflection(bitmapCurrent);
			}
			if (type == EFFECT_BRIGHTNESS) {
				bitmapEffect = ImageEffects.doBrightness(bitmapCurrent, value);
			}
			if (type == EFFECT_SNOW) {
				bitmapEffect = ImageEffects.snow(bitmapCurrent);
			}
			if (type == EFFECT_HUE) {
				bitmapEffect = ImageEffects.hueFilter(bitmapCurrent, 5);
			}
			if (type == EFFECT_FLIP_HORIZONTAL) {
				bitmapEffect = ImageEffects.flip(bitmapCurrent, 2);
			}
			// Both directions use the absolute angle kept by the click handlers, so left and right
			// differ only in how rotateGrades was updated.
			if (type == ROTATE_LEFT) {
				bitmapEffect = ImageEffects.rotate(bitmapCurrent, rotateGrades);
			}
			if (type == ROTATE_RIGHT) {
				bitmapEffect = ImageEffects.rotate(bitmapCurrent, rotateGrades);
			}
			// With the flag off, the preview is the committed bitmap unchanged, which undoes an
			// uncommitted flip.
			if (type == ROTATE_HORIZONTAL) {
				if (rotateHorizontal == 1) {
					bitmapEffect = ImageEffects.flip(bitmapCurrent, 2);
				} else {
					bitmapEffect = bitmapCurrent;
				}
			}
			if (type == ROTATE_VERTICAL) {
				if (rotateVertical == 1) {
					bitmapEffect = ImageEffects.flip(bitmapCurrent, 1);
				} else {
					bitmapEffect = bitmapCurrent;
				}
			}
			if (type == OPTION_BRIGHTNESS) {
				bitmapEffect = ImageEffects.doBrightness(bitmapCurrent, brightness);
			}
			if (type == OPTION_CONTRAST) {
				// Contrast progress is shifted by 25 and scaled. For example, 75 gives 1.0, 125
				// gives 1.5 and 0 gives 0.25.
				bitmapEffect = ImageEffects.contrast(bitmapCurrent, (float) ((contrast + 25) / 100.0));
			}
			if (type == OPTION_SATURATION) {
				// For example, saturation 50 gives 0.5, half the original colour strength.
				bitmapEffect = ImageEffects.saturation(bitmapCurrent, (float) (saturation / 100.0));
			}
			if (type == OPTION_TINTE) {
				// Slider ranges: up to 100 red, 100-200 red to green, above 200 green to blue
				double r = 0, g = 0, b = 0;
				// For example, 150 gives r 0.5, g 0.5; 250 gives g 0.5, b 0.5; 50 gives r 0.5. At
				// 200 the middle branch gives g 1.0 and r 0.
				if (tinte > 200) {
					b = (tinte - 200) / 100.0;
					g = (300 - tinte) / 100.0;
				} else if (tinte > 100) {
					g = (tinte - 100) / 100.0;
					r = (200 - tinte) / 100.0;
				} else {
					r = tinte / 100.0;
					Log.d(getClass().getSimpleName(), "R:" + r + ";G:" + g + ";B:" + b);
				}
				bitmapEffect = ImageEffects.color(bitmapCurrent, r, g, b);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... params) {

		}

		/**
		 * Ends the busy state, marks the image as edited and unsaved, shows the preview and opens
		 * the Ok/Cancel bar. Delete is not re-enabled, because the preview has no file until it is
		 * saved or undone.
		 */
		@Override
		protected void onPostExecute(Void result) {
			processing = false;
			original = false;
			saved = false;
			imageView.setImageBitmap(bitmapEffect);
			linearLoading.setVisibility(View.GONE);
			linearEditButtons.setVisibility(View.VISIBLE);
			btnSave.setEnabled(true);
			btnSave.setBackgroundResource(R.drawable.bg_save);
			btnShare.setEnabled(true);
			btnShare.setBackgroundResource(R.drawable.bg_share);
			btnUndo.setEnabled(true);
			btnUndo.setBackgroundResource(R.drawable.bg_undo);
			skbBrightness.setEnabled(true);
			skbContrast.setEnabled(true);
			skbSaturation.setEnabled(true);
			skbTinte.setEnabled(true);
		}
	}

	/**
	 * Returns true only when read and write storage are both granted. Otherwise it starts the
	 * request and returns false, and the grid load then happens in onRequestPermissionsResult.
	 */
	private boolean storagePermitted(Activity activity) {
		if (ActivityCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[] {
				permission.READ_EXTERNAL_STORAGE,
				permission.WRITE_EXTERNAL_STORAGE
			}, REQUESTCODE_STORAGE_PERMISSION);
			return false;
		}
		return true;
	}

	/**
	 * Loads the grid once storage is granted, or shows a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUESTCODE_STORAGE_PERMISSION:
				// Results follow the order of the request array, so index 0 is the read
				// permission. An empty array, from an interrupted request, takes the denied
				// branch.
				if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
					updateGridView(true);
				} else {
					Toast.makeText(getApplicationContext(), Words.get("permissiondenied"), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * Loads an ad into the layout's ad view. policy() calls it only after acceptance.
	 */
	public void ads() {
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Reads the acceptance flag. If it is set, it closes the database and goes straight to
	 * permissions, the grid and ads. Otherwise it shows a dialog that must be answered: accept
	 * does the same set-up and stores the flag, and cancel closes the activity.
	 */
	public void policy() {
		DBApp dbOpen = new DBApp(Main.this, "photoeditorstudio", null, 1);
		// The database stays open for the dialog callbacks. Each button closes it, and an accepted
		// policy closes it at once.
		final SQLiteDatabase db = dbOpen.getWritableDatabase();
		// Column 1 of row '1' holds the flag as text. If the row is missing, policy stays false
		// and the dialog appears.
		Cursor c = db.rawQuery(" SELECT * FROM config WHERE idconfig='1'", null);
		if (c.moveToFirst()) { 
			// Only the exact text "true" counts as accepted.
			if (c.getString(1).equals("true")) {
				policy = true;
			} else {
				policy = false;
			}
		}
		c.close();
		if (policy) {
			db.close();
			// Runtime permission requests exist only from Android M. Earlier versions hold storage
			// access from install, so the grid loads directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (storagePermitted(Main.this)) {
					updateGridView(true);
				}
			} else {
				updateGridView(true);
			}
			ads();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
			alert.setTitle("Privacy Policy");
			// Renders the HTML message, and the link movement method makes its links tappable
			// inside the dialog.
			TextView txtPolicy = new TextView(Main.this);
			txtPolicy.setPadding(40, 80, 40, 40);
			String msgPrivacy = "<p style='text-align:center'>By using this App, you agree the <a href='http://apps.example/terms.html'>Terms and Conditions</a>, and the <a href='http://apps.example/privacy.html'>Privacy Policy</a>.</p>";
			txtPolicy.setText(Html.fromHtml(msgPrivacy));
			txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());
			alert.setView(txtPolicy);
			// Runs the same set-up as an already accepted launch. It then writes "true" to the
			// policy column, so the next start skips the dialog.
			alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					policy = true;
					dialog.cancel();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || storagePermitted(Main.this)) {
						updateGridView(true);
					}
					ads();
					ContentValues values = new ContentValues();
					values.put("policy", "true");
					// Stored after the set-up calls, before the database is closed.
					db.update("config", values, "idconfig='1'", null);
					db.close();
				}
			});
			// Declining closes the database and the activity, so nothing loads without acceptance.
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					policy = false;
					db.close();
					finish();
				}
			});
			// With the dialog not cancelable, it can only close through a button, and each button
			// closes the database.
			alert.setCancelable(false);
			alert.show();
		}
	}
}
