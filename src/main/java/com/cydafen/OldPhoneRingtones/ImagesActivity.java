/*
 * Shows the ringtone list screen: tabs choose which resource items appear, a search filter and a
 * sort order narrow and arrange them, and taps preview, save, set or remove sounds. onCreate
 * restores saved state and reads the launch intent, then hideLoadingIndicator wires the views and
 * builds the list through setCategoryType and refreshList. Setting a sound goes through
 * onItemSelected, the permission checks and then saveAndSetRingtone, and each system screen or
 * permission prompt resumes the flow through its request code in onActivityResult or
 * onRequestPermissionsResult. Removal records the defaults that pointed at deleted copies and
 * restores them from cached URIs or a picker, while interstitials are gated by click counters and
 * remote config flags.
 */
package com.cydafen.OldPhoneRingtones;

import app.ui.DefaultLanguages;
import app.ui.LikeListStorage;
import app.ui.RadioListAdapter;
import common.RingtoneNamer;
import app.ui.Selection;
import helpers.ActivityHelper;
import helpers.DisplayOrder;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.Utilities;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Relies on fields and helpers it does not declare, such as dialog, activityContext, activityRef,
 * interstitialAd, displayMetrics, pageUrls, articleOpen and the banner and toast methods. The
 * single dialog field is shared by every dialog here: each show assigns it and each dismiss
 * listener sets it back to null, and most dialogs pair a pauseBanner before showing with a
 * resumeBanner on dismissal.
 */
public class ImagesActivity extends WebArticleActivity
{
    /**
     * Preference keys in "ARpreferences" are this prefix plus the ringtone type, so the default
     * for RingtoneManager.TYPE_ALARM (4) is stored under "defaultType4". cacheDefaultRingtoneUri
     * writes these keys and applyPendingDefaults reads them back.
     */
    private final static String PREF_KEY_PREFIX = "defaultType";

	/**
	 * Request codes for startActivityForResult and requestPermissions. Each value selects one case
	 * in onActivityResult or onRequestPermissionsResult, so the values must stay distinct from one
	 * another.
	 */
	private static final int REQUEST_CODE_PICK_CONTACT = 73729;
	private static final int PERMISSIONS_REQUEST_RINGTONE_RECORD = 73073123;
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_FOR_SETTING = 73073124;
	private static final int REQUEST_CODE_CONTACTS_PERMISSION_SETTINGS = 73073129;
	private static final int REQUEST_CODE_STORAGE_PERMISSION_SETTINGS = 73073130;
	private static final int PERMISSIONS_REQUEST_RINGTONE_REMOVE = 730731125;
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_FROM_MENU = 730731126;
	private static final int PERMISSIONS_REQUEST_ON_WRITESETTINGS = 730731227;
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_TO_REMOVE = 730731228;
	private static final int REQUEST_CODE_PICK_RINGTONE = 730731323;

	/**
	 * Maps a base item index to the resource name used for both the raw sound and the drawable;
	 * getRingtoneResourceName adds the variant suffix.
	 */
	final private RingtoneNamer fileNameProvider = new RingtoneNamer();

	// Category types: 98 all, 97 favorites, 99 selection, 0-3 ringtone groups
	final public static List CATEGORY_TYPES = Arrays.asList(98, 97, 99, 0, 1, 2, 3);
    /**
     * Filled in onCreate from a resource string array and indexed by Selection.index. A title of
     * "--" keeps that index out of the list, and refreshList checks the index against the title
     * count before reading it.
     */
    private ArrayList<String> ringtoneTitles;
	/**
	 * File names matched against media store rows when saved copies are found, tested or removed;
	 * getRingtoneFileNameFor appends "_offset" for variants.
	 */
	private ArrayList<String> ringtoneFileNames;
	/**
	 * The current tab. Values 0 to 3 take their membership from resource arrays, 97 uses
	 * favoritePositions, 98 shows everything in tab_all and 99 uses selectedPositions. The value
	 * survives recreation under the "animalsType" key.
	 */
	private int categoryType;
    /**
     * 0 keeps resource order, 1 sorts ascending and 2 sorts descending. The value is kept both in
     * the instance state and in the "sortingType" preference.
     */
    private int sortingType;
    public final DefaultLanguages languageHolder = new DefaultLanguages();

    /**
     * Media store URI of the copy written by the last saveAndSetRingtone call. It is handed back
     * in picker mode, applied to a contact after REQUEST_CODE_PICK_CONTACT and retitled by
     * renameRingtone.
     */
    private Uri newRingtoneUri = null;
    /**
     * The item chosen for setting. index picks the base entry, and an offset above 0 picks a
     * downloaded variant from the files directory instead of a raw resource.
     */
    private Selection ringtonePosition = new Selection();
	/**
	 * Either a RingtoneManager type (1 ringtone, 2 notification, 4 alarm) or 3 for a contact
	 * ringtone, which does not collide with those constants. 0 and unlisted values fall to the
	 * default branches, where saveAndSetRingtone flags the copy as ringtone, notification and
	 * alarm at once.
	 */
	private int setAsType = 0;
	/**
	 * The item waiting for removal across permission prompts. An index of -1 means none, which
	 * makes ensureRemovePermission and the REQUEST_CODE_MANAGE_WRITE_SETTINGS_TO_REMOVE case do
	 * nothing.
	 */
	private Selection removingPosition = new Selection();
	/**
	 * Holds one entry per element of the tab's resource array, set to 1 when that position belongs
	 * to the current tab. setCategoryType rebuilds it, and refreshList copies it before filtering.
	 */
	private ArrayList<Integer> checkedFlags = new ArrayList<>();

	/**
	 * Created in onCreate and released in onDestroy; play calls are skipped while it is null.
	 */
	private AudioPlayer soundPlayer = null;
	/**
	 * Created in hideLoadingIndicator and released in onDestroy. Helpers that can run earlier,
	 * such as clearPlayingMarks and applySorting, check it for null.
	 */
	private ImageListController listAdapter = null;
	/**
	 * Adapter positions marked as playing by playRingtone. While this list is not empty, the back
	 * key stops playback instead of leaving the screen.
	 */
	private List<Integer> playingPositions = new ArrayList<>();
	/**
	 * Ringtone types whose default pointed at a copy that was just deleted. applyPendingDefaults
	 * drops each type it restores, and the picker result assigns one sound to whatever types are
	 * left and then empties the map.
	 */
	private ConcurrentHashMap<Integer, Boolean> ringtoneTypesInUse = new ConcurrentHashMap<>();
    /**
     * Set when a dialog hands off to a runtime prompt or to another dialog. Its dismiss listener
     * then skips resumeBanner, and the next step resumes the banner instead.
     */
    private boolean permissionPending = false;
    /**
     * Liked item positions, loaded from LikeListStorage and replaced by onLikesChanged; they
     * decide the contents and visibility of the 99 tab.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();
	/**
	 * Positions reported by the RingtoneScanner callback; they drive the 97 tab and the marks
	 * drawn by the adapter.
	 */
	private final List<Selection> favoritePositions = new ArrayList<>();
	/**
	 * Only the latest scan should report, so loadSoundFiles cancels the previous task before
	 * starting another.
	 */
	private RingtoneScanner loadTask = null;
    /**
     * Stays -1 for a normal launch. A positive EXTRA_RINGTONE_TYPE from a ringtone picker intent
     * makes the screen return the saved URI and finish, instead of setting a default.
     */
    private int pickerType = -1;
	/**
	 * The trimmed search text, restored from the instance state; an empty value turns filtering
	 * off in refreshList.
	 */
	private String filterText = "";
    /**
     * Stays 0 until the first check, so the initial tab selection is not animated.
     */
    private int checkedRadioId = 0;
    /**
     * Play clicks and pause clicks counted since the last interstitial was shown. They are
     * compared with playClicksToInterstitial and pauseClicksToInterstitial and reset to 0 only
     * when an ad is actually shown.
     */
    private int adClickCount = 0;
    private int pauseClickCount = 0;
    /**
     * initAds can be reached from the consent success path, the consent error path and onCreate;
     * getAndSet lets only the first caller proceed.
     */
    private final AtomicBoolean adsInitStarted = new AtomicBoolean(false);
    /**
     * Set from the consent callback; it makes the about dialog show the privacy options link.
     */
    private boolean privacyOptionsRequired = false;
    /**
     * Hides the purchase entry in the menu. onCreate sets it from the ad-free state and the system
     * country.
     */
    private boolean purchaseDisabled = false;

	/**
	 * Values must match the cases in setCategoryType; melodies maps to 2 and others to 3.
	 */
	View.OnClickListener radioClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Clicks feed setCategoryType, which also checks the button and scrolls it into view,
			// so a tab change made in code looks the same as one made by a click.
			switch (v.getId())
			{
                case R.id.app_radio:
					setCategoryType(0);
                    break;
                case R.id.pers_radio:
					setCategoryType(1);
					break;
				case R.id.others_radio:
					setCategoryType(3);
					break;
				case R.id.melodies_radio:
					setCategoryType(2);
					break;
                case R.id.all_radio:
					setCategoryType(98);
					break;
                case R.id.favorites_radio:
					setCategoryType(97);
                    break;
                case R.id.selection_radio:
					setCategoryType(99);
                    break;
				default:
					break;
			}
		}
	};

    /**
     * Builds a mailto URI whose subject fills the feedback format with the app name, version name
     * and code, system country, OS release, manufacturer and model, then opens it with
     * ACTION_VIEW. If the package info can't be read, the version fields stay "" and 0. When no
     * app handles the intent, a toast is shown instead.
     */
    public static void sendFeedbackEmail(final AdActivity activity, final String optionalMessage)
	{
		PackageInfo pkgInfo = null;
		String versionName = "";
		int versionCode = 0;
		String modelName = "";
		String systemName = "";
		final String country;
		try
		{
			pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionName = pkgInfo.versionName;
			versionCode = pkgInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		country = LocaleManager.getSystemCountry(activity);

		systemName = Build.VERSION.RELEASE;
		modelName = Build.MODEL;
		String subject = String.format(activity.getString(R.string.feedback_subject_format),
		activity.getString(R.string.app_name),
		versionName,
		Integer.valueOf(versionCode),
		country,
		systemName,
		Build.MANUFACTURER,
		modelName);
		String uriText =
		"mailto:?subject=" + subject +
		"&body=" + optionalMessage +
		"&to=" + activity.getString(R.string.feedback_address);
		Uri uri = Uri.parse(uriText);
		Intent emailIntent = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			activity.startActivity(emailIntent);
		}
		catch (ActivityNotFoundException e)
		{
			activity.showToastResource(R.string.no_mail_app, (byte) 1);
		}
	}

	/**
	 * Creates the directory with mkdir when it is missing, which makes only one level, so the
	 * parent must already exist. The non-short-circuit & evaluates all three checks, and the
	 * result is true only for an existing, writable directory.
	 */
	private static boolean isWritableDirectory(File dir)
	{
		File file = new File(dir.getAbsolutePath());

		boolean result = file.exists() || file.mkdir();

		return result & file.isDirectory() & file.canWrite();
	}

	/**
	 * With write-settings access, saving starts at once; below M canWriteSettings is always true,
	 * so this branch is taken there. On M and later without access, the dialog explains the need
	 * using getSetAsLabel and sends the user to the system screen. On return,
	 * REQUEST_CODE_MANAGE_WRITE_SETTINGS_FOR_SETTING continues to saveAndSetRingtone.
	 */
	private void showWriteSettingsDialog()
	{
		if(canWriteSettings())
		{
			saveAndSetRingtone();
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final AlertDialog.Builder builder = ActivityHelper.createDialogBuilder(activityContext);
			builder.setTitle(R.string.permission_title);
			builder.setMessage(getSetAsLabel());
			builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					try
					{
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_FOR_SETTING);
					}
                    catch (Exception ex)
					{
					    CatchException.logException(ex);
                        showToastText(getString(R.string.settings_not_opened), (byte) 1);
					}

				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					return;
				}
			});

			// The pauseBanner call before show is balanced by resumeBanner in the dismiss
			// listener, whichever button closes the dialog.
			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogi)
				{
					dialog = null; resumeBanner();
				}
			});
			dialog.setCancelable(true);
			dialog.setOwnerActivity(this);
			pauseBanner();
			dialog.show();
		}
	}

	/**
	 * Lets the window draw its own status bar background, so the status_bar color takes effect;
	 * nothing happens when no window is attached.
	 */
	private void configureStatusBar()
{
		Window window = getWindow();
		if(window != null)
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.status_bar));
		}
	}

	/**
	 * Menu path for removing every saved copy. With write-settings access it deletes the copies
	 * and restores the defaults they replaced. Otherwise, on M and later, it opens the system
	 * screen, and REQUEST_CODE_MANAGE_WRITE_SETTINGS_FROM_MENU repeats these steps on return.
	 */
	private void requestWriteSettings()
	{
		if(canWriteSettings())
		{
            // The single & runs both calls even when nothing was deleted. The done toast appears
            // only when some row was deleted and no type was left for the picker, for example 2
            // rows deleted and every type restored from the cache.
            if (removeExistingRingtones() & !applyPendingDefaults())
            {
                showToastText(getString(R.string.done_message), (byte) 0);
            }
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			try
			{
			    startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_FROM_MENU);
			}
            catch (Exception ex)
			{
			    CatchException.logException(ex);
                showToastText(getString(R.string.settings_not_opened), (byte) 1);
			}
		}
	}

	/**
	 * playingPositions holds list positions marked by playRingtone. Each is reset with stopItem,
	 * and the list is emptied even when listAdapter is null.
	 */
	private void clearPlayingMarks()
	{
        if(listAdapter!=null)
        {
            for (int i = 0; i < playingPositions.size(); i++)
            listAdapter.stopItem(playingPositions.get(i));
        }
		playingPositions.clear();
	}

	/**
	 * Removes the item in removingPosition. When its file is a current default, restoring the old
	 * default needs write-settings access; on M and later without it, the system screen opens and
	 * REQUEST_CODE_MANAGE_WRITE_SETTINGS_TO_REMOVE repeats the same steps. Otherwise the file is
	 * removed directly. The done toast appears only when something was deleted, no picker was
	 * started and no interstitial took its place.
	 */
	private void ensureRemovePermission()
	{
		if(removingPosition.index!=-1)
		{
			if(isRingtoneSetAsDefault(removingPosition))
			{
				if(canWriteSettings())
				{
					boolean removed = removeRingtoneFor(removingPosition);
					boolean typesLeft = applyPendingDefaults();
					if(removed && !typesLeft && !showInterstitial(showAfterTrashInterstitial))
					{
						showToastText(getString(R.string.done_message), (byte) 0);
					}
				}
				else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					try
					{
						startActivityForResult(intent,REQUEST_CODE_MANAGE_WRITE_SETTINGS_TO_REMOVE);
					}
                    catch (Exception ex)
					{
					    CatchException.logException(ex);
                        showToastText(getString(R.string.settings_not_opened), (byte) 1);
					}
				}
			}
			else
			{
				boolean removed = removeRingtoneFor(removingPosition);
				if(removed && !showInterstitial(showAfterTrashInterstitial))
				{
					showToastText(getString(R.string.done_message), (byte) 0);
				}
			}
		}
	}


    private String getAppPackageName()
	{
		return getPackageName();
	}

	/**
	 * Returns the media store _ID of a saved sound, or -1 when there is no match or the query
	 * throws. Below Q, nameId must be the absolute path, and it is matched against DATA with no
	 * wildcards added. From Q on, rows are narrowed to RELATIVE_PATH relativePath + "/" (for
	 * example "Ringtones/"). The first row, in cursor order, whose DATA ends with "/" + nameId +
	 * ".ogg" is taken.
	 */
	private long findMediaId(Uri rootUri, String nameId, ContentResolver resolver, String relativePath)
	{
		Cursor cursor = null;
		String[] projection = null;
		String selection = "";
		String[] selectionArgs;
		long result = -1;
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			{
                projection = new String[]{MediaStore.Audio.Media._ID};
                selection = MediaStore.Audio.Media.DATA + " LIKE ?";
                selectionArgs = new String[]{nameId};
                cursor = resolver.query(rootUri, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    result = cursor.getLong(cursor.getColumnIndex(projection[0]));
                }
            }
            else
            {
                projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
                selection = MediaStore.Audio.Media.RELATIVE_PATH + " LIKE ?";
                selectionArgs = new String[]{relativePath + "/"};
                cursor = resolver.query(rootUri, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    // The do-while reads the current row before moving on, which works because
                    // getCount() > 0 was checked and moveToFirst was called.
                    do
                {
                        String fullDataPath = cursor.getString(cursor.getColumnIndex(projection[1]));
                        if (fullDataPath != null && fullDataPath.endsWith("/" + nameId + ".ogg"))
                        {
                            result = cursor.getLong(cursor.getColumnIndex(projection[0]));
                            break;
                        }
                    }
                    while(cursor.moveToNext());
                }
            }
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    return -1;
		}
		finally
		{
			if(cursor != null)
			cursor.close();
		}
		return result;
	}

    /**
     * beginDelayedTransition must run before the visibility changes so that they are animated.
     * While search is open the back arrow closes it, and hideSearchView removes that listener
     * again.
     */
    private void showSearchView()
	{
		findViewById(R.id.searchButton).setVisibility(View.GONE);
		((FloatingActionButton)findViewById(R.id.backButton)).setSize(FloatingActionButton.SIZE_MINI);

		ViewGroup parent = findViewById(R.id.imViewMain);
		TransitionManager.beginDelayedTransition(parent);

		SearchView searchView = findViewById(R.id.searchView);
		searchView.setVisibility(View.VISIBLE);
		searchView.requestFocus();

		ImageView imageView = findViewById(R.id.backArrowView);
        imageView.setBackgroundResource(R.drawable.back_arrow_search);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSearchView();
			}
		});
	}

    /**
     * Returns the first writable directory named type, trying these places in order: the external
     * storage root; the public directory; each external files directory cut at "/Android", so
     * "/storage/1a2b-3c4d/Android/data/pkg/files" gives "/storage/1a2b-3c4d/Ringtones"; the
     * children of /storage; mount points parsed from the mount command; a fixed path list; and two
     * environment variables. Each candidate may be created by isWritableDirectory. The result is
     * null when none works.
     */
    public static File findWritableStorageDir(Context context, String type)
	{
		String rootPath = Environment.getExternalStorageDirectory().getPath();
		if(!rootPath.endsWith("/")) rootPath += "/";
		File dir = new File(rootPath + type);

		if (isWritableDirectory(dir))
		{
			return dir;
		}

        dir = Environment.getExternalStoragePublicDirectory(type);
        if (isWritableDirectory(dir))
        {
            return dir;
        }

		File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
		if(externalFilesDirs != null)
		{
			for(File file : externalFilesDirs)
			{
				if(file != null)
				{
					String[] path = file.getPath().split("/Android");
					dir = new File(path[0] + "/" + type);

					if (isWritableDirectory(dir))
					{
						return dir;
					}
				}
			}
		}

		File[] files = new File("/storage/").listFiles();
		if(files != null)
		{
			for(File file : files)
			{
				if(file != null)
				{
					dir = new File(file.getAbsolutePath() + "/" + type);

					if (isWritableDirectory(dir))
					{
						return dir;
					}
				}
			}
		}

		// The whole output of mount is read into one string. If starting or reading the process
		// fails, the string stays empty and both parsing passes are skipped.
		String mount = "";
		try
		{
			Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
			process.waitFor();
			InputStream inputStream = process.getInputStream();
			byte[] buffer = new byte[1024];
			int read;

			while ((read = inputStream.read(buffer)) != -1)
			{
				String chunk = new String(buffer, 0, read);
				mount += chunk;
			}
			inputStream.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if(!mount.trim().isEmpty())
		{
			// The first pass looks at lines naming "/dev/block/vold"; fields starting with "/" and
			// not containing "vold" are mount points. On M and later, only points ending in two
			// groups of four hex digits are tried. In "/dev/block/vold/public:179,129
			// /mnt/media_rw/1a2b-3c4d vfat rw", the device field is skipped because it contains
			// "vold", and "/mnt/media_rw/1a2b-3c4d" is tried. Earlier systems try points
			// containing "ext" or "sdcard".
			String lines[] = mount.split("\n");
			for(String line: lines)
			{
				if(line.toLowerCase().contains("/dev/block/vold"))
				{
					String fields[] = line.split(" ");
					for(String field : fields)
					{
						if(field.startsWith("/") && !field.toLowerCase(java.util.Locale.US).contains("vold"))
						{
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								if(field.toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}"))
								{
									dir = new File(field + "/" + type);
									if (isWritableDirectory(dir))
									{
										return dir;
									}
								}
							}
							else

							if(field.toLowerCase().contains("ext") || field.toLowerCase().contains("sdcard"))
							{
								dir = new File(field + "/" + type);
								if (isWritableDirectory(dir))
								{
									return dir;
								}
							}
						}
					}
				}
			}

			// The second pass runs only when the first found nothing writable. Any line without
			// "asec" that mentions vold, one of the listed file systems and "rw" offers every path
			// field that does not contain "vold".
			for(String line: lines)
			{
				if(!line.toLowerCase(java.util.Locale.US).contains("asec"))
				{
					if(line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))
					{
						String fields[] = line.split(" ");
						for(String field : fields)
						{
							if(field.startsWith("/") && !field.toLowerCase(java.util.Locale.US).contains("vold"))
							{
								dir = new File(field + "/" + type);
								if (isWritableDirectory(dir))
								{
									return dir;
								}
							}
						}
					}
				}
			}
		}

		String[] externalDirCandidates = new String[]{
				// Список кандидатов
				"/HWUserData",
				"/LocalDisk",
				"/FAT",
				"/mnt/emmc",
				"/mnt/ext_card",
				"/mnt/extern_sd",
				"/mnt/extsd",
				"/mnt/ext_sd",
				"/mnt/ext_sdcard",
				"/mnt/external",
				"/mnt/external1",
				"/mnt/external_sd",
				"/mnt/external_sdcard",
				"/mnt/externalSdCard",
				"/mnt/extsdcard",
				"/mnt/extSdCard",
				"/mnt/flash",
				"/mnt/media",
				"/mnt/media_rw/sdcard1",
				"/mnt/nand",
				"/mnt/sdcard",
				"/mnt/sdcard/_ExternalSD",
				"/mnt/sdcard/ext_sd",
				"/mnt/sdcard/extStorages/SdCard",
				"/mnt/sdcard/external_sd",
				"/mnt/sdcard/external_sdcard",
				"/mnt/sdcard/SD_CARD",
				"/mnt/sdcard/sdcard1",
				"/mnt/sdcard/sdcard2",
				"/mnt/sdcard/tflash",
				"/mnt/sdcard/removable_sdcard",
				"/mnt/sdcard-ext",
				"/mnt/sdcard2",
				"/removable/microsd",
				"/Removable/MicroSD",
				"/Removable/SD",
				"/sdcard/sd",
				"/storage/sdcard0",
				"/storage/sdcard0/external_sdcard",
				"/storage/sdcard1",
				"/storage/extsdcard",
				"/storage/extSdCard",
				"/storage/external_SD",
				"/storage/ext_sd",
				"/storage/removable/sdcard1",
				"/storage/usbcard1",
				"/data/sdext",
				"/data/sdext2",
				"/data/sdext3",
				"/data/sdext3",
				"/media/external",
				"/media/external/audio/media"
			};

		// Пытаемся получить дополнительный путь
		String secondaryStoragePath = System.getenv("SECONDARY_STORAGE");
		// SECONDARY_STORAGE is used when it is set and not empty, otherwise
		// EXTERNAL_SDCARD_STORAGE. A null result is replaced by "", so the concatenation below
		// never produces "null/".
		if(secondaryStoragePath == null || secondaryStoragePath.length() == 0)
		secondaryStoragePath = System.getenv("EXTERNAL_SDCARD_STORAGE");
		if(secondaryStoragePath == null) secondaryStoragePath = "";

		List<String> externalDirs = new ArrayList<String>();
		externalDirs.addAll(Arrays.asList(externalDirCandidates));
		externalDirs.add(secondaryStoragePath);

		for(String path: externalDirs)
		{
			dir = new File(path + "/" + type);
			if(isWritableDirectory(dir)) return dir;
		}

		// saveAndSetRingtone answers null with error code 1.
		return null;
	}

	/**
	 * Replaces selectedPositions with newPositions, minus any position at or past the number of
	 * file names. Because position is an Integer, remove drops that value rather than the element
	 * at that index. The 99 tab is shown only while something remains; when it is the current tab
	 * it is rebuilt, or replaced by 98 once the selection is empty.
	 */
	private void updateSelectedPositions(ArrayList<Integer> newPositions)
	{
	    selectedPositions.clear();
		selectedPositions.addAll(newPositions);
		for (Integer position : newPositions)
		{
		    if (position >= ringtoneFileNames.size())
		    {
		        selectedPositions.remove(position);
		    }
		}
		if(selectedPositions.size() > 0)
		{
			findViewById(R.id.selection_radio).setVisibility(View.VISIBLE);
			if(categoryType == 99)
			{
				setCategoryType(categoryType);
			}
		}
		else
		{
			findViewById(R.id.selection_radio).setVisibility(View.GONE);
			if(categoryType == 99)
			{
				setCategoryType(98);
			}
		}
	}

    /**
     * Maps each of the three ringtone types to the file name of its current default without
     * ".ogg"; a default whose DATA is ".../Ringtones/bell.ogg" gives "bell". Unset defaults and
     * failed lookups store "" and never null, because ConcurrentHashMap rejects null values.
     */
    private ConcurrentHashMap<Integer, String> getDefaultRingtoneNames()
	{
		ConcurrentHashMap<Integer, String> defaultRingtoneNames = new ConcurrentHashMap<>();
		List ringtoneTypes = Arrays.asList(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
		for (Object ringtoneType1 : ringtoneTypes)
		{
			int ringtoneType = (int)ringtoneType1;
			try
			{
				Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), ringtoneType);
				if (defaultRingtoneUri != null)
				{
					String fileName = getRingtoneFileName(defaultRingtoneUri);
					defaultRingtoneNames.put(Integer.valueOf(ringtoneType), fileName.replace(".ogg", ""));
				}
				else
				{
					defaultRingtoneNames.put(Integer.valueOf(ringtoneType), "");
				}
            }
            catch(Exception e)
			{
			    CatchException.logException(e);
                defaultRingtoneNames.put(Integer.valueOf(ringtoneType), "");
			}
		}
        return defaultRingtoneNames;
	}

	/**
	 * Uses the URI's last segment as the _ID, queries that URI for DATA and returns the part after
	 * the last "/". For example, id 42 with DATA "/storage/emulated/0/Ringtones/bell.ogg" gives
	 * "bell.ogg". An empty id gives "", and so does a query that throws, including one whose row
	 * or path is missing.
	 */
	private String getRingtoneFileName(Uri ringtoneUri)
	{
		String result = "";
		String id = ringtoneUri.getLastPathSegment();
		if(id != null && !id.isEmpty())
		{
			Cursor cursor = null;
			String[] projection = null;
			String selection = "";
			String[] selectionArgs;
			try
			{
				projection = new String[]{
						MediaStore.Audio.Media.DATA
				};
				selection = MediaStore.Audio.Media._ID + " LIKE ?";
				selectionArgs = new String[]{id};
				cursor = getContentResolver().query(ringtoneUri, projection, selection, selectionArgs, null);
				if (cursor != null)
				{
					cursor.moveToFirst();
					String fullDataPath = cursor.getString(cursor.getColumnIndex(projection[0]));
					result = fullDataPath.substring(fullDataPath.lastIndexOf('/')).replaceAll("/", "");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "";
			}
			finally
			{
				if (cursor != null)
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Counts pause clicks. When ads are on, this flag is enabled, an interstitial is loaded and
	 * the count has reached pauseClicksToInterstitial, it shows the ad and returns true so that
	 * the caller skips the rating dialog; with a threshold of 3, the third pause shows the ad. The
	 * counter resets only in onAdShowedFullScreenContent, so after a failure the next click
	 * retries once a new ad has loaded.
	 */
	private boolean showInterstitialAd()
	{
		pauseClickCount++;
		if(!isAdFree())
		{
			if(showAfterPauseInterstitial && (interstitialAd != null))
			{
				if(pauseClickCount >= pauseClicksToInterstitial)
				{
					interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
					{
						// On dismissal the ad is reloaded with the filtering time, and
						// LocaleManager.updateConfig reapplies the app language; on failure it
						// reloads with 0. interstitialAd is cleared once the ad is shown, so the
						// same ad is not reused.
						@Override
						public void onAdDismissedFullScreenContent()
						{
							super.onAdDismissedFullScreenContent();
							loadInterstitial(interstitialFilteringTime);
							LocaleManager.updateConfig(activityContext, language);
						}

						@Override
						public void onAdShowedFullScreenContent()
						{
							super.onAdShowedFullScreenContent();
							interstitialAd = null;
							pauseClickCount = 0;
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError)
						{
							super.onAdFailedToShowFullScreenContent(adError);
							interstitialAd = null;
							loadInterstitial(0);
							LocaleManager.updateConfig(activityContext, language);
						}
					});

					cancelToast();
					interstitialAd.show(this);
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Uses the same gating as showInterstitialAd, but with adClickCount and
     * playClicksToInterstitial. When the ad shows, playback waits until the ad is dismissed or
     * fails to show, so the sound doesn't start under it; otherwise the sound plays at once.
     */
    private void playSoundWithAd(final int positionInList, final Selection positionForRingtone)
	{
	    adClickCount++;
		if(!isAdFree())
		{
			if(showTransInterstitial && (interstitialAd != null))
			{
				if(adClickCount >= playClicksToInterstitial)
				{
					interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
					{
						@Override
						public void onAdDismissedFullScreenContent()
						{
							super.onAdDismissedFullScreenContent();
							loadInterstitial(interstitialFilteringTime);
							LocaleManager.updateConfig(activityContext, language);
							if (soundPlayer == null) CatchException.log("sound==null in onAdDismissedFullScreenContent()");
							playRingtone(positionInList, positionForRingtone);
						}

						@Override
						public void onAdShowedFullScreenContent()
						{
							super.onAdShowedFullScreenContent();
							interstitialAd = null;
							adClickCount = 0;
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError)
						{
							super.onAdFailedToShowFullScreenContent(adError);
							interstitialAd = null;
							loadInterstitial(0);
							LocaleManager.updateConfig(activityContext, language);
							if (soundPlayer == null) CatchException.log("sound==null in onAdFailedToShowFullScreenContent()");
							playRingtone(positionInList, positionForRingtone);
						}
					});

					cancelToast();
					interstitialAd.show(this);
					return;
				}
			}
		}
		playRingtone(positionInList, positionForRingtone);
	}

	/**
	 * Picks the message for the write-settings dialog: 3 gives the contact text, while
	 * TYPE_RINGTONE and any unlisted value fall to the ringtone text.
	 */
	private String getSetAsLabel()
	{
		String result;
		switch(setAsType)
		{
			default:
				result = getString(R.string.write_settings_ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.write_settings_notification);
				break;
			case 3:
				result = getString(R.string.write_settings_contact);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.write_settings_alarm);
				break;

		}
		return result;
	}

	/**
	 * Builds the media store title from the app name prefix plus the item title, with "_offset"
	 * added for variants; title "Bell" at offset 2 becomes "<app name>: Bell_2".
	 */
	private String buildRingtoneTitle(Selection positionForRingtone)
	{
		String result = getTitlePrefix() + ringtoneTitles.get(positionForRingtone.index);
        if (positionForRingtone.offset > 0)
        {
            result = String.format("%s_%d", result, positionForRingtone.offset);
        }
        return result;
	}

	/**
	 * Both links are built as HTML anchors and need LinkMovementMethod to react to taps. With the
	 * feedback button, the dialog offers sendFeedbackEmail and close; without it, only OK.
	 */
	private void showInfoDialog(final boolean withFeedbackButton)
	{
		final AlertDialog.Builder builder = ActivityHelper.createDialogBuilder(activityContext);
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.info_dialog, null);
		builder.setView(dialogView);

		final TextView urlTextView1 = dialogView.findViewById(R.id.link_text1);
		String link1Url = getString(R.string.info_link1_url);
		String htmlText1 = "<html><a href=\"" + link1Url + "\">" + getString(R.string.info_link1_text) + "</a></html>";
		urlTextView1.setText(Html.fromHtml(htmlText1));
		urlTextView1.setMovementMethod(LinkMovementMethod.getInstance());
		final TextView urlTextView2 = dialogView.findViewById(R.id.link_text2);
		String link2Url = getString(R.string.info_link2_url);
		String htmlText2 = "<html><a href=\"" + link2Url + "\">" + getString(R.string.info_link2_text) + "</a></html>";
		urlTextView2.setText(Html.fromHtml(htmlText2));
		urlTextView2.setMovementMethod(LinkMovementMethod.getInstance());

		if(withFeedbackButton)
		{
			builder.setPositiveButton(getResources().getString(R.string.send_feedback), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					sendFeedbackEmail(activityRef, "");
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}
		else
		{
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}

		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogi)
			{
				dialog = null; resumeBanner();
			}
		});

		dialog.setCancelable(true);
		dialog.setOwnerActivity(this);
		pauseBanner();
		dialog.show();
	}

	private String getTitlePrefix()
    {
        return getString(R.string.app_name) + ": ";
    }

    /**
     * The dialog is full-screen and not cancelable, so only the OK button closes it. OK first
     * tries the after-set interstitial and shows the rating dialog only when no ad was shown.
     */
    private void showSuccessDialog()
    {
        final Dialog successDialog = new Dialog(activityContext, R.style.FullScreenDialog);

        LayoutInflater inflater = activityRef.getLayoutInflater();
        successDialog.setContentView(inflater.inflate(R.layout.success_dialog, null));
        TextView messageArea = successDialog.findViewById(R.id.message);
        messageArea.setText(getDoneMessage());

        Button okButton = successDialog.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				successDialog.dismiss();
				if(!showInterstitial(showAfterSetInterstitial)) RatingDialog.showIfDue(ImagesActivity.this, true, true);
			}
		});
        successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ImagesActivity.this.dialog = null; resumeBanner();
            }
        });

		dialog = successDialog;
        successDialog.setCancelable(false);
		dialog.setOwnerActivity(ImagesActivity.this);
		pauseBanner();
		dialog.show();

    }

	/**
	 * Clearing the query reaches onQueryTextChange, which resets filterText and rebuilds the list
	 * when a filter was active.
	 */
	private void hideSearchView()
	{
		((FloatingActionButton)findViewById(R.id.backButton)).setSize(FloatingActionButton.SIZE_NORMAL);

		ViewGroup parent = findViewById(R.id.imViewMain);
		TransitionManager.beginDelayedTransition(parent);

		findViewById(R.id.searchButton).setVisibility(View.VISIBLE);

		SearchView searchView = findViewById(R.id.searchView);
		searchView.setVisibility(View.GONE);
		searchView.setQuery("", false);

		ImageView imageView = findViewById(R.id.backArrowView);
		imageView.setBackgroundResource(R.drawable.back_arrow);
		imageView.setOnClickListener(null);
	}

	/**
	 * The first call starts Mobile Ads initialization on a background thread and then calls
	 * updateAdsState(true, false) on the UI thread; later calls return at once.
	 */
	private void initAds()
	{
		if(adsInitStarted.getAndSet(true)) return;

		new Thread(() ->
		{
			MobileAds.initialize(this, s -> {});

			runOnUiThread(() -> updateAdsState(true, false));
		}).start();
	}

	/**
	 * Shows the about content in a WebView, together with a switch that saves the non-personalized
	 * ads choice as soon as it is toggled, a link that resets the analytics data and, when consent
	 * requires it, a privacy options link. On dismissal it notifies onConsentChanged, reloads ads
	 * if the privacy options were opened, and destroys the WebView.
	 */
	private void showAboutDialog()
	{
		final AlertDialog.Builder builder = ActivityHelper.createDialogBuilder(activityContext);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView;
		try
		{
			dialogView = inflater.inflate(R.layout.about_dialog, null);
			builder.setView(dialogView);
		}
		catch(Exception ex)
		{
			showToastResource(R.string.no_app_for_action, (byte) 1);
			resumeBanner();
			return;
		}

		final WebView webView = ActivityHelper.setupWebView(activityContext, dialogView);

		builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		final SwitchCompat nonPersonalizedAdsSwitch = dialogView.findViewById(R.id.non_personalized_ads_switch);
		nonPersonalizedAdsSwitch.setChecked(isNonPersonalizedAds(activityContext));
		nonPersonalizedAdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setNonPersonalizedAds(activityContext, isChecked);
			}
		});

		SpannableString spannableString = new SpannableString(getString(R.string.privacy_policy));
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView privacyPolicyTextView = dialogView.findViewById(R.id.privacy_policy);
		privacyPolicyTextView.setText(spannableString);
		privacyPolicyTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				FirebaseAnalytics.getInstance(activityContext).resetAnalyticsData();
				showToastResource(R.string.analytics_data_reset, (byte) 2);
			}
		});

		// Passed to PrivacyOptionsClickListener and read in onDismiss. A one-element array lets
		// its content change, while the local captured by the anonymous listener stays effectively
		// final.
		final boolean[] privacyClicked = new boolean[]{false};

		if(privacyOptionsRequired)
		{
			SpannableString privacyOptionsString = new SpannableString(getString(R.string.privacy_options));
			privacyOptionsString.setSpan(new UnderlineSpan(), 0, privacyOptionsString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView privacyOptionsTextView = dialogView.findViewById(R.id.privacy_options);
			privacyOptionsTextView.setText(privacyOptionsString);
			privacyOptionsTextView.setOnClickListener(new PrivacyOptionsClickListener(this, privacyClicked));
			privacyOptionsTextView.setVisibility(View.VISIBLE);
		}

		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogi)
			{
				dialog = null; resumeBanner();
				onConsentChanged();

				if(privacyClicked[0]) updateAdsState(false, false);

				webView.stopLoading();
				webView.clearHistory();
				webView.clearCache(true);
				webView.destroy();
			}
		});
		dialog.setCancelable(false);
		dialog.setOwnerActivity(this);
		dialog.show();

	}

	/**
	 * Queries ogg rows whose DATA matches "%/oldphone_%.ogg" and confirms each candidate with
	 * RingtoneScanner.PATTERN. The result is true only when a confirmed copy exists, and false on
	 * any query error; it gates the remove-all menu entry.
	 */
	private boolean hasOggFileOnDevice()
	{
		boolean result = false;
		Cursor cursor = null;
		String[] projection = null;
		String selection = "";
		String selectionArgs[];
		Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		try
		{
			Pattern pattern = Pattern.compile(RingtoneScanner.PATTERN);
			projection = new String[]{MediaStore.Audio.Media.DATA};
			selection = MediaStore.Audio.Media.MIME_TYPE + "='audio/ogg' AND " + MediaStore.Audio.Media.DATA + " like ? ";
			selectionArgs = new String[]{"%/oldphone_%.ogg"};
			cursor = getContentResolver().query(audioUri, projection, selection, selectionArgs, null);
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					String filePath = cursor.getString(cursor.getColumnIndex(projection[0]));
					if (filePath != null && pattern.matcher(filePath).find())
                    {
                        result = true;
                        break;
                    }
				}
				while(cursor.moveToNext());
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
            return false;
		}
		finally
		{
			if(cursor != null)
			cursor.close();
		}
		return result;
	}

	/**
	 * Does nothing for sortingType 0, or while the adapter does not exist yet.
	 */
	private void applySorting()
	{
        if (listAdapter != null)
        {
			if (sortingType == 1)
			{
                listAdapter.sortAscending();
			}
			else if (sortingType == 2)
			{
                listAdapter.sortDescending();
			}
		}
	}

    /**
     * Returns true when the file name of rawPosition, including its variant suffix, equals the
     * current default's file name without ".ogg" for any of the three types. A type whose lookup
     * fails is logged, and the next type is checked.
     */
    private boolean isRingtoneSetAsDefault(Selection rawPosition)
	{
		List ringtoneTypes = Arrays.asList(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
		String selectedFileName = getRingtoneFileNameFor(rawPosition);
		for (Object ringtoneType1 : ringtoneTypes)
		{
			int ringtoneType = (int)ringtoneType1;
			try
			{
				Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(activityContext, ringtoneType);
				if (defaultRingtoneUri != null)
				{
                    String fileName = getRingtoneFileName(defaultRingtoneUri);
                    if (!fileName.isEmpty())
                    {
                        fileName = fileName.replace(".ogg", "");
                        if (fileName.contentEquals(selectedFileName))
                        {
                            return true;
                        }
					}
				}
			}
			catch(Exception e)
			{
				CatchException.logException(e);
			}
		}
		return false;
	}

	/**
	 * Tries the store URI first and then the web prefix. Each intent is started only when some
	 * activity resolves it, and the toast covers both the case where neither resolves and any
	 * exception.
	 */
	public static void openAppStorePage(final AdActivity activity, final String packageName)
	{
		Uri uri = Uri.parse(activity.getString(R.string.store_uri_prefix) + packageName);
		Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);

		try
		{
            if(storeIntent.resolveActivity(activity.getPackageManager()) != null)
            {
                activity.startActivity(storeIntent);
            }
            else
            {
                uri = Uri.parse(activity.getString(R.string.store_web_prefix) + packageName);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                if(webIntent.resolveActivity(activity.getPackageManager()) != null)
                {
                    activity.startActivity(webIntent);
                }
                else
                {
                    activity.showToastText(activity.getString(R.string.no_app_for_action), (byte) 1);
                }
            }
		}
        catch (Exception e)
        {
            CatchException.logException(e);
            activity.showToastText(activity.getString(R.string.no_app_for_action), (byte) 1);
        }

	}

	private boolean isSearchVisible()
	{
		return findViewById(R.id.searchView).getVisibility() == View.VISIBLE;
	}

    /**
     * Checks only STREAM_MUSIC, the stream that onStart binds to the volume keys.
     */
    private boolean isVolumeZero()
	{
		AudioManager audioManager = (AudioManager) activityRef.getSystemService(Context.AUDIO_SERVICE);
		int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(currVolume == 0) return true; else return false;
	}

	/**
	 * Saves the current default URI of ringtoneType before it is replaced, unless its file is one
	 * of this app's copies. For example, "oldphone_bell_2.ogg" matches the pattern and is skipped,
	 * while "chime.ogg" is stored. A default that can't be resolved writes nothing, so an older
	 * cached value stays.
	 */
	private void cacheDefaultRingtoneUri(int ringtoneType)
	{
		try
		{
			Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), ringtoneType);
			if (defaultRingtoneUri != null)
			{
				String fileName = getRingtoneFileName(defaultRingtoneUri);
				if (!fileName.isEmpty() && !fileName.matches("oldphone_([a-zA-Z_]+)([a-zA-Z])(-\\d+)?(_\\d)?[.]ogg"))
				{
					SharedPreferences prefs = getSharedPreferences("ARpreferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					String key = PREF_KEY_PREFIX + ringtoneType;
					editor.putString(key, defaultRingtoneUri.toString());
					editor.apply();
				}
			}
		}
        catch (Exception ex)
        {
            CatchException.logException(ex);
		}
	}

    private boolean hasContactsPermission()
	{
	    return (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.READ_CONTACTS)
	    == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * From Q on, saves go through MediaStore and read access is treated as granted; earlier, the
	 * runtime permission decides.
	 */
	private boolean hasReadStoragePermission()
	{
        boolean result = false;
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
	    {
            result = ContextCompat.checkSelfPermission(activityContext, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            result = true;
        }
        return result;
	}

	private boolean hasWriteContactsPermission()
	{
	    return (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_CONTACTS)
	    == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Below M, writing system settings needs no special grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(activityContext);
		}
		return result;
	}

	/**
	 * Same rule as hasReadStoragePermission, applied to the write permission.
	 */
	private boolean hasWriteStoragePermission()
	{
        boolean result = false;
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
	    {
            result = ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            result = true;
        }
        return result;
	}

	/**
	 * Stops playback, checks the tab's button, then rebuilds checkedFlags with one entry per
	 * element of the tab's array. Tabs 99 and 97 set 1 at selectedPositions and favoritePositions
	 * respectively; the others copy the array values. For example, with 40 entries in tab_all and
	 * selectedPositions [3, 7], tab 99 gets 40 zeros with 1 at positions 3 and 7. The list is
	 * rebuilt last.
	 */
	private void setCategoryType(int type)
	{
		stopPlayback();
		categoryType = type;
		Resources res = getResources();
		TypedArray flags;
		RadioButton button;
		switch (type)
		{
			case 0:
				flags = res.obtainTypedArray(R.array.tab_analog_phones);
				button = findViewById(R.id.app_radio);
				break;
			case 1:
				flags = res.obtainTypedArray(R.array.tab_digital_phones);
				button = findViewById(R.id.pers_radio);
				break;
			case 2:
				flags = res.obtainTypedArray(R.array.tab_alarms);
				button = findViewById(R.id.melodies_radio);
				break;
			case 3:
				flags = res.obtainTypedArray(R.array.tab_notifications);
				button = findViewById(R.id.others_radio);
				break;
			case 97:
				flags = res.obtainTypedArray(R.array.tab_all);
				button = findViewById(R.id.favorites_radio);
				break;
			case 99:
				flags = res.obtainTypedArray(R.array.tab_all);
				button = findViewById(R.id.selection_radio);
				break;
			default:
				flags = res.obtainTypedArray(R.array.tab_all);
				button = findViewById(R.id.all_radio);
				break;
		}
		button.setChecked(true);
		scrollToButton(button);

		if (type == 99)
		{
			checkedFlags.clear();
			for (int i = 0; i < flags.length(); i++) checkedFlags.add(0);
			for (int i = 0; i < selectedPositions.size(); i++) checkedFlags.set(selectedPositions.get(i), 1);
		}
		else if (type == 97)
		{
			checkedFlags.clear();
			for (int i = 0; i < flags.length(); i++) checkedFlags.add(0);
			for (Selection favorite : favoritePositions) checkedFlags.set(favorite.index, 1);
		}
		else if (type <= 98)
		{
			checkedFlags.clear();
			for (int i = 0; i < flags.length(); i++) checkedFlags.add(flags.getInt(i, 0));
		}
		// recycle hands the TypedArray back, so it must not be read after this line.
		flags.recycle();
		refreshList();
	}

	/**
	 * Walks DisplayOrder and builds one RingtoneRecord per visible position. With a filter, a
	 * position stays visible only if it belongs to the tab, has a real title and contains the text
	 * ignoring case, so "bell" keeps "Old Bell". The list is then sorted or refreshed, its marks
	 * are redrawn, and it scrolls to the top.
	 */
	private void refreshList()
	{
		DisplayOrder order = new DisplayOrder(activityContext);
		ArrayList<Integer> visibleFlags = new ArrayList<>(checkedFlags);
		if (!filterText.isEmpty())
		{
			for (int i = 0; i < order.count(); i++)
			{
				int position = order.positionAt(i);
				if (checkedFlags.get(position) != 0 && position < ringtoneTitles.size()
						&& !ringtoneTitles.get(position).contentEquals("--")
						&& ringtoneTitles.get(position).toLowerCase().contains(filterText.toLowerCase()))
				{
					visibleFlags.set(position, 1);
				}
				else
				{
					visibleFlags.set(position, 0);
				}
			}
		}

		TypedArray itemIds = getResources().obtainTypedArray(R.array.ringtone_last_page);
		int widthPixels = displayMetrics.widthPixels;
		Selection selection = new Selection();
		ArrayList<RingtoneRecord> records = new ArrayList<>();
		boolean firstItem = true;
		int itemHeight = 0;
		for (int i = 0; i < order.count(); i++)
		{
			int position = order.positionAt(i);
			if (visibleFlags.get(position) != 0 && position < ringtoneTitles.size() && !ringtoneTitles.get(position).contentEquals("--"))
			{
				selection.index = position;
				selection.offset = 0;
				// The item height is taken from the first image scaled to the screen width
				if (firstItem)
				{
					// inJustDecodeBounds reads only the image size without decoding pixels. With a
					// width of 1080 and a first image of 540 by 300, scale is 2.0, and every
					// record gets a height of 600.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					BitmapFactory.decodeResource(getResources(), getDrawableId(selection), options);
					float scale = (float) widthPixels / options.outWidth;
					itemHeight = (int) (options.outHeight * scale);
					firstItem = false;
				}
				// records.size() before add is the record's index in display order, while position
				// keeps the resource index for lookups.
				records.add(new RingtoneRecord(getDrawableId(selection), records.size(), ringtoneTitles.get(position),
						(String) pageUrls.get(position), widthPixels, itemHeight, position, itemIds.getInt(position, 0)));
			}
		}
		itemIds.recycle();
		listAdapter.replaceItems(records);
		if (sortingType != 0)
		{
			applySorting();
		}
		else
		{
			listAdapter.refreshAdapter();
		}
		updateFavoriteMarks();
		listAdapter.scrollTo(0);
	}

	/**
	 * Copies the sound into the files directory as "tmpsound" plus two random digits, 00 to 99,
	 * reading the whole asset into one buffer of its declared length. The copy then gets its TITLE
	 * tag through jaudiotagger in Android mode. The file is returned only if tagging succeeds,
	 * otherwise null; saveAndSetRingtone deletes it after writing.
	 */
	private File copyToTempFile(AssetFileDescriptor descriptor, String title)
	{
		String tempPath = String.valueOf(getFilesDir()) + File.separator
				+ String.format(Locale.ENGLISH, "tmpsound%02d.ogg", Integer.valueOf(new Random().nextInt(100)));
		String tempName = tempPath.substring(tempPath.lastIndexOf(File.separator) + 1);
		FileOutputStream output = null;
		try
		{
			// openFileOutput writes into getFilesDir, the same directory tempPath points at, so
			// the tagging step opens the file that was just written.
			output = openFileOutput(tempName, MODE_PRIVATE);
			int length = (int) descriptor.getLength();
			byte[] buffer = new byte[length];
			try (BufferedInputStream in = new BufferedInputStream(descriptor.createInputStream()))
			{
				in.read(buffer, 0, length);
				output.write(buffer);
			}
			catch (IOException e)
			{
				CatchException.logException(e);
			}
		}
		catch (Exception e)
		{
			CatchException.logException(e);
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				try
				{
					output.flush();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Writes the title tag into the temporary copy
		try
		{
			File file = new File(tempPath);
			TagOptionSingleton.getInstance().setAndroid(true);
			AudioFile audioFile = AudioFileIO.read(file);
			audioFile.getTagOrCreateAndSetDefault().setField(FieldKey.TITLE, title);
			audioFile.commit();
			return file;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (CannotReadException e)
		{
			e.printStackTrace();
		}
		catch (TagException e)
		{
			e.printStackTrace();
		}
		catch (ReadOnlyFileException e)
		{
			e.printStackTrace();
		}
		catch (InvalidAudioFrameException e)
		{
			e.printStackTrace();
		}
		catch (CannotWriteException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private void updateFavoriteMarks()
	{
		if (listAdapter != null)
		{
			listAdapter.setMarkedItems(favoritePositions);
		}
	}

	/**
	 * Runs only with read access. The callback replaces favoritePositions, redraws the marks and
	 * updates the 97 tab, which may rebuild the list when that tab is current.
	 */
	private void loadSoundFiles()
	{
		if (hasReadStoragePermission())
		{
			if (loadTask != null)
			{
				loadTask.cancel(true);
			}
			loadTask = new RingtoneScanner(getContentResolver(), getAppPackageName(), getTitlePrefix(), ringtoneFileNames,
					new RingtoneScanner.ScanCallback()
			{
				@Override
				public void onRingtonesFound(List list)
				{
					favoritePositions.clear();
					favoritePositions.addAll(list);
					updateFavoriteMarks();
					updateFavoritesVisibility();
				}
			});
			loadTask.execute();
		}
	}

	/**
	 * Releases and nulls the player, so later play calls skip it.
	 */
	private void releaseSoundPlayer()
	{
		if (soundPlayer != null)
		{
			soundPlayer.release();
			CatchException.log("releaseSound()");
			soundPlayer = null;
		}
	}

	/**
	 * Deletes every app copy in the media store whose name, with each "_digit" removed, is a known
	 * file name and whose path matches RingtoneScanner.PATTERN; "name_2" is checked as "name".
	 * Before deleting a copy, it records in ringtoneTypesInUse any type whose default file name
	 * equals that copy's name. Below Q the file itself is deleted too. Afterwards the list is
	 * rescanned, and the result is true when at least one row was deleted.
	 */
	private boolean removeExistingRingtones()
	{
		String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
		Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		Cursor cursor = null;
		int deletedCount = 0;
		try
		{
			Pattern pattern = Pattern.compile(RingtoneScanner.PATTERN);
			cursor = resolver.query(audioUri, projection, "mime_type='audio/ogg' AND _data like ? ",
					new String[]{"%/oldphone_%.ogg"}, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				Set<Map.Entry<Integer, String>> defaults = getDefaultRingtoneNames().entrySet();
				do
				{
					String path = cursor.getString(cursor.getColumnIndex(projection[1]));
					if (path != null)
					{
						String name = path.substring(path.lastIndexOf('/')).replaceAll("/", "").replace(".ogg", "");
						if (ringtoneFileNames.indexOf(name.replaceAll("(_\\d)", "")) != -1 && pattern.matcher(path).find())
						{
							// Remember which default sounds point to the file being removed
							for (Map.Entry<Integer, String> entry : defaults)
							{
								if (entry.getValue().equals(name))
								{
									ringtoneTypesInUse.put(entry.getKey(), Boolean.TRUE);
								}
							}
							long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
							{
								File file = new File(path);
								if (file.exists())
								{
									file.delete();
								}
							}
							Uri uri = ContentUris.withAppendedId(audioUri, id);
							if (uri != null)
							{
								deletedCount += resolver.delete(uri, null, null);
							}
						}
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		loadSoundFiles();
		return deletedCount > 0;
	}

	/**
	 * Works like removeExistingRingtones but for one item. Only rows whose file name without
	 * ".ogg" equals getRingtoneFileNameFor(position) exactly are deleted, so removing the variant
	 * "bell_2" does not remove "bell".
	 */
	private boolean removeRingtoneFor(Selection position)
	{
		String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
		Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		String fileName = getRingtoneFileNameFor(position);
		Cursor cursor = null;
		int deletedCount = 0;
		try
		{
			Pattern pattern = Pattern.compile(RingtoneScanner.PATTERN);
			cursor = resolver.query(audioUri, projection, "mime_type='audio/ogg' AND _data like ? ",
					new String[]{"%/oldphone_%.ogg"}, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				Set<Map.Entry<Integer, String>> defaults = getDefaultRingtoneNames().entrySet();
				do
				{
					String path = cursor.getString(cursor.getColumnIndex(projection[1]));
					if (path != null && fileName != null && pattern.matcher(path).find()
							&& fileName.contentEquals(path.substring(path.lastIndexOf('/')).replaceAll("/", "").replace(".ogg", "")))
					{
						for (Map.Entry<Integer, String> entry : defaults)
						{
							if (entry.getValue().equals(fileName))
							{
								ringtoneTypesInUse.put(entry.getKey(), Boolean.TRUE);
							}
						}
						long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
						{
							File file = new File(path);
							if (file.exists())
							{
								file.delete();
							}
						}
						Uri uri = ContentUris.withAppendedId(audioUri, id);
						if (uri != null)
						{
							deletedCount += resolver.delete(uri, null, null);
						}
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		loadSoundFiles();
		return deletedCount > 0;
	}

	/**
	 * Explains why storage access is needed, then either requests it or, on M and later when it is
	 * blocked, opens the app details screen (continued under
	 * REQUEST_CODE_STORAGE_PERMISSION_SETTINGS). permissionPending is reset before showing and set
	 * when a runtime request starts. In that case onDismiss skips resumeBanner, and
	 * onRequestPermissionsResult calls it instead.
	 */
	private void showReadStoragePermissionDialog()
	{
		if (ActivityCompat.shouldShowRequestPermissionRationale(activityRef, Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			ActivityHelper.markPermissionRequested(activityContext, Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		final AlertDialog.Builder builder = ActivityHelper.createDialogBuilder(activityContext);
		builder.setTitle(R.string.permission_title);
		builder.setMessage(getString(R.string.storage_permission_message));
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& ActivityHelper.isPermissionBlocked(activityRef, Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					try
					{
						startActivityForResult(intent, REQUEST_CODE_STORAGE_PERMISSION_SETTINGS);
					}
					catch (Exception ex)
					{
						CatchException.logException(ex);
						showToastText(getString(R.string.settings_not_opened), (byte) 1);
					}
					return;
				}
				permissionPending = true;
				ActivityCompat.requestPermissions(activityRef,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_RINGTONE_RECORD);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogi)
			{
				dialog = null;
				if (!permissionPending) resumeBanner();
			}
		});
		dialog.setCancelable(true);
		dialog.setOwnerActivity(this);
		pauseBanner();
		permissionPending = false;
		dialog.show();
	}

	/**
	 * Asks for contacts access and, when it is missing, storage access in one dialog. If either
	 * permission is blocked on M and later, the app details screen opens and
	 * REQUEST_CODE_CONTACTS_PERMISSION_SETTINGS continues on return. Otherwise the runtime
	 * request, with write storage added below Q, returns under
	 * PERMISSIONS_REQUEST_RINGTONE_RECORD, which saves directly when setAsType is 3.
	 */
	private void showContactsPermissionDialog()
	{
		if (ActivityCompat.shouldShowRequestPermissionRationale(activityRef, Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			ActivityHelper.markPermissionRequested(activityContext, Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ActivityCompat.shouldShowRequestPermissionRationale(activityRef, Manifest.permission.READ_CONTACTS))
		{
			ActivityHelper.markPermissionRequested(activityContext, Manifest.permission.READ_CONTACTS);
		}
		String message = getString(R.string.contacts_permission_message);
		if (!hasReadStoragePermission())
		{
			message = message + "\n\n" + getString(R.string.storage_permission_message);
		}
		final AlertDialog.Builder builder = ActivityHelper.createDialogBuilder(activityContext);
		builder.setTitle(R.string.permission_title);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int sdkVersion = Build.VERSION.SDK_INT;
				if (sdkVersion >= Build.VERSION_CODES.M
						&& (ActivityHelper.isPermissionBlocked(activityRef, Manifest.permission.READ_EXTERNAL_STORAGE)
						|| ActivityHelper.isPermissionBlocked(activityRef, Manifest.permission.READ_CONTACTS)))
				{
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					try
					{
						startActivityForResult(intent, REQUEST_CODE_CONTACTS_PERMISSION_SETTINGS);
					}
					catch (Exception ex)
					{
						CatchException.logException(ex);
						showToastText(getString(R.string.settings_not_opened), (byte) 1);
					}
					return;
				}
				// Set before the runtime request, so closing this dialog leaves resumeBanner to
				// onRequestPermissionsResult.
				permissionPending = true;
				if (sdkVersion < Build.VERSION_CODES.Q)
				{
					ActivityCompat.requestPermissions(activityRef,
							new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
							Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_RINGTONE_RECORD);
					return;
				}
				ActivityCompat.requestPermissions(activityRef,
						new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
						PERMISSIONS_REQUEST_RINGTONE_RECORD);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogi)
			{
				dialog = null;
				if (!permissionPending) resumeBanner();
			}
		});
		dialog.setCancelable(true);
		dialog.setOwnerActivity(this);
		pauseBanner();
		// Reset before showing, so an earlier hand-off does not stop this dialog's dismissal from
		// resuming the banner.
		permissionPending = false;
		dialog.show();
	}

	/**
	 * Remove-all path: the result comes back under PERMISSIONS_REQUEST_RINGTONE_REMOVE and
	 * continues with requestWriteSettings.
	 */
	private void requestWriteStorage()
	{
		ActivityCompat.shouldShowRequestPermissionRationale(activityRef, Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityCompat.requestPermissions(activityRef, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				PERMISSIONS_REQUEST_RINGTONE_REMOVE);
	}

	/**
	 * Single-item removal path: PERMISSIONS_REQUEST_ON_WRITESETTINGS continues with
	 * ensureRemovePermission.
	 */
	private void requestWriteStorageForRingtone()
	{
		ActivityCompat.shouldShowRequestPermissionRationale(activityRef, Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityCompat.requestPermissions(activityRef, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				PERMISSIONS_REQUEST_ON_WRITESETTINGS);
	}

	/**
	 * For each recorded type, restores the default cached under PREF_KEY_PREFIX + type and drops
	 * the type, but only when that URI still resolves to a file that is neither "ringtone_cache"
	 * nor an app copy. The loop walks a copy of the keys, so removing keys during it is harmless.
	 * Types that are left open a system ringtone picker titled with their labels joined by commas.
	 * The method returns true while any type remains.
	 */
	private boolean applyPendingDefaults()
	{
		Set set = new HashSet(ringtoneTypesInUse.keySet());
		SharedPreferences prefs = getSharedPreferences("ARpreferences", MODE_PRIVATE);
		for (Object o : set)
		{
			int ringtoneType = (int) o;
			String key = PREF_KEY_PREFIX + ringtoneType;
			String uriString = prefs.getString(key, null);
			if (uriString != null)
			{
				try
				{
					Uri defaultRingtoneUri = Uri.parse(uriString);
					String fileName = getRingtoneFileName(defaultRingtoneUri);
					if (!fileName.isEmpty() && !fileName.equals("ringtone_cache") && !fileName.matches("oldphone_([a-zA-Z_]+)([a-zA-Z])(-\\d+)?(_\\d)?[.]ogg"))
					{
						Context context = getApplicationContext();
						RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, defaultRingtoneUri);
						if (ringtoneTypesInUse != null)
						ringtoneTypesInUse.remove(Integer.valueOf(ringtoneType));
					}
				}
				catch (Exception ex)
				{
					CatchException.logException(ex);
				}
			}
		}

		// Types whose previous sound could not be restored are chosen by the user
		if(ringtoneTypesInUse.size() > 0)
		{
			String title = "";
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			// Labels follow the map's iteration order; if both the ringtone and alarm types are
			// left, both labels appear, separated by one comma.
			for(Object o: ringtoneTypesInUse.keySet())
			{
				int ringtoneType = (int)o;
				if(!title.isEmpty()) title += ",";
                switch (ringtoneType)
				{
					case RingtoneManager.TYPE_RINGTONE:
                        title += getString(R.string.label_ringtone);
                        break;
                    case RingtoneManager.TYPE_NOTIFICATION:
                        title += getString(R.string.label_notification);
						break;
					case RingtoneManager.TYPE_ALARM:
                        title += getString(R.string.label_alarm);
						break;
                    default:
                        break;
                }
			}
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
			try
			{
				startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
			}
			catch(Exception ex)
			{
				CatchException.logException(ex);
				showToastText(getString(R.string.no_app_for_action), (byte) 1);
			}
		}

		return ringtoneTypesInUse.size() > 0;
	}

	private void scrollToButton(final RadioButton button)
	{
		// Создаем объект Runnable, который будет запущен через мс
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Получаем координаты кнопки и прокручиваем ScrollView до этих координат
				Rect scrollBounds = new Rect();
				HorizontalScrollView scrollView = findViewById(R.id.scroll_view);
				scrollView.getDrawingRect(scrollBounds);
				// Suppose the visible area runs from 0 to 720 and the button sits at x 650 with
				// width 150, so its right edge is 800. The view then scrolls to 0 + (800 - 720) =
				// 80, just enough to show that edge. A button left of the area scrolls to its own
				// x.
				float left = button.getX();
				float right = left + button.getWidth();

				if(scrollBounds.left > left)
				{
					scrollView.scrollTo((int) left, 0);
				}
				else if(scrollBounds.right < right)
				{
					scrollView.scrollTo((int) (scrollBounds.left + (right - scrollBounds.right)), 0);
				}

			}
		};
		// Создаем объект Handler для запуска Runnable через 100 мс
		Handler handler = new Handler();
		handler.postDelayed(runnable, 100);
	}

	/**
	 * Stores the new likes, then offers the after-like interstitial. The rating dialog is offered
	 * only when no ad was shown and showRatingDialog is set.
	 */
	public void onLikesChanged(ArrayList<Integer> likedPositions, boolean showRatingDialog)
	{
		updateSelectedPositions(likedPositions);
		if(!showInterstitial(showAfterLikeInterstitial) && showRatingDialog)
		{
			RatingDialog.showIfDue(this, true, false);
		}
	}

	/**
	 * itemPosition is not used; any pause stops all playback.
	 */
	public void onPauseRequested(Selection itemPosition)
	{
		stopPlayback();
		if(!showInterstitialAd()) RatingDialog.showIfDue(this, true, false);
	}

	public void onPlayRequested(final int positionInList, final Selection positionForRingtone)
	{
		playSoundWithAd(positionInList, positionForRingtone);
	}

    public void onRingtoneClosed()
    {
        showInterstitial(showAfterRingtoneCloseInterstitial);
    }

    /**
     * The position is copied first because the storage request may return later through
     * onRequestPermissionsResult, whose handler reads removingPosition.
     */
    public void onRemoveRequested(Selection removePosition)
	{
		removingPosition.copyFrom(removePosition);
		if(hasWriteStoragePermission())
		{
			ensureRemovePermission();
		}
		else
		{
			requestWriteStorageForRingtone();
		}
	}

	/**
	 * Only one article opens while articleOpen is set.
	 */
	public void onArticleRequested(Selection itemPosition)
	{
		if(!articleOpen)
		{
			articleOpen = true;
			openArticle(itemPosition.index);
		}
	}

    /**
     * Writes the chosen sound into shared storage and applies it. It caches the current default,
     * then opens the raw resource or the downloaded variant. Below Q it copies the sound into a
     * writable folder and registers or updates its media store row; from Q on it inserts or
     * updates the row in RELATIVE_PATH and writes the bytes through the resolver. In picker mode
     * the URI is returned; otherwise it becomes a default or a contact ringtone. Failures show
     * error codes 1, 2, 3 or 5.
     */
    protected void saveAndSetRingtone()
	{
		String folderType = Environment.DIRECTORY_RINGTONES;
		String title = buildRingtoneTitle(ringtonePosition);
		// TYPE_RINGTONE and 3 keep the Ringtones folder. The contact case caches nothing because
		// no system default changes.
		switch(setAsType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				folderType = Environment.DIRECTORY_RINGTONES;
				cacheDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
				break;
			case RingtoneManager.TYPE_ALARM:
				folderType = Environment.DIRECTORY_ALARMS;
				cacheDefaultRingtoneUri(RingtoneManager.TYPE_ALARM);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				folderType = Environment.DIRECTORY_NOTIFICATIONS;
				cacheDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
				break;
		}

        // Cleared so that a failed save leaves it null and shows error 3, instead of applying the
        // previous copy.
        newRingtoneUri = null;
		Uri soundUri = null;
		FileOutputStream output = null;
		File file = null;
		ContentResolver ringtoneResolver = getContentResolver();
		AssetFileDescriptor assetFileDescriptor = null;

		String fileName = getRingtoneFileNameFor(ringtonePosition);
		// Offset 0 reads the packaged raw resource by name; other offsets read the downloaded file
		// named by DownloadTaskBase.oggFileName in the files directory.
		if(ringtonePosition.offset == 0)
		{
			soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + getRingtoneResourceName(ringtonePosition));
		}
		else
		{
			File downloadedFile = new File(activityContext.getFilesDir(), DownloadTaskBase.oggFileName(getRingtoneResourceName(ringtonePosition)));
			soundUri = Uri.fromFile(downloadedFile);
		}

		try
		{
			assetFileDescriptor = ringtoneResolver.openAssetFileDescriptor(soundUri, "r");
		}
		catch (FileNotFoundException e)
		{
			if(Utilities.isDebugable(activityContext))
			{
				String errorMessage = e.getMessage();
			}
			CatchException.logException(e);
			showToastText(getString(R.string.error_code) + " 5", (byte) 1);
			return;
		}

		ContentValues data = new ContentValues();
		// These flags tell the media store what kind of sound the copy is. A contact ringtone is
		// flagged as a ringtone, and any unlisted value sets all three flags.
		switch(setAsType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			case 3:
				data.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				data.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
				break;
			case RingtoneManager.TYPE_ALARM:
				data.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
				break;
			default:
				data.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
				data.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
				data.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
				break;
		}

		Uri root = soundUri;
		long recordId = -1;
		long actualFileSize = 0;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			// Below Q the file lives at <folder>/<fileName>.ogg on the writable volume returned by
			// findWritableStorageDir.
			File extDir = findWritableStorageDir(activityContext, folderType);
			if(extDir != null)
			{
				file = new File(extDir, fileName + ".ogg");
			}
			else
			{
				showToastText(getString(R.string.error_code) + " 1", (byte) 1);
				return;
			}
			// An existing copy is reused
			if(!file.exists())
			if(assetFileDescriptor!=null)
			{
				// Copies the sound in 1024-byte chunks. On failure the output stream is closed and
				// the save stops with a toast.
				try (FileInputStream in = assetFileDescriptor.createInputStream())
				{
					byte[] buffer = new byte[1024];
					output = new FileOutputStream(file);
					int size = in.read(buffer);
					while(size != -1)
					{
						output.write(buffer, 0, size);
						size = in.read(buffer);
					}
					output.close();
				}
				catch(IOException e)
				{
					if(Utilities.isDebugable(activityContext))
					{
						String errorMessage = e.getMessage();
					}
					CatchException.logException(e);
					try
					{
						if(output != null) output.close();
					}
					catch(IOException e2)
					{
						e2.printStackTrace();
					}
					showToastResource(R.string.file_write_error, (byte) 1);
					return;
				}
			}

			if(assetFileDescriptor==null)
			{
				showToastText(getString(R.string.error_code) + " 2", (byte) 1);
				return;
			}

			// Register the file in the media store or update the existing record
			root = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			recordId = findMediaId(root, file.getAbsolutePath(), ringtoneResolver, folderType);
			if(recordId == -1)
			{
				try
				{
					data.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					data.put(MediaStore.MediaColumns.TITLE, title);
					data.put(MediaStore.MediaColumns.SIZE, file.length());
					data.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
					data.put(MediaStore.Audio.Media.ARTIST, getAppPackageName());
					data.put(MediaStore.Audio.Media.IS_MUSIC, false);
					newRingtoneUri = ringtoneResolver.insert(root, data);
				}
				catch (Exception ex)
				{
					CatchException.logException(ex);
				}
			}
			else
			{
				try
				{
					data.put(MediaStore.MediaColumns.TITLE, title);
					Uri uri = ContentUris.withAppendedId(root, recordId);
					newRingtoneUri = uri;
					ringtoneResolver.update(uri, data, null, null);
				}
				catch (Exception ex)
				{
					CatchException.logException(ex);
				}
			}

		}
		else
		{
			// Scoped storage: the sound is written through the media store
			root = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			// Matches by file name inside the type folder, so an earlier save of the same item is
			// updated in place rather than duplicated.
			recordId = findMediaId(root, fileName, ringtoneResolver, folderType);
			if(recordId == -1)
			{
				if(assetFileDescriptor==null)
				{
					showToastText(getString(R.string.error_code) + " 2", (byte) 1);
					return;
				}

				// The temp copy carries the title tag, and its length is used as SIZE because
				// writing the tag changes the file size. When tagging failed, the descriptor
				// length is used and the untagged source is written.
				File tempFile = copyToTempFile(assetFileDescriptor, title);
				if (tempFile != null)
                {
                    actualFileSize = tempFile.length();
                }
                else
                {
                    actualFileSize = assetFileDescriptor.getLength();
                }

                try
				{
					data.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".ogg");
					data.put(MediaStore.MediaColumns.RELATIVE_PATH, folderType);
					data.put(MediaStore.MediaColumns.SIZE, actualFileSize);
					data.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
					data.put(MediaStore.Audio.Media.ARTIST, getAppPackageName());
					data.put(MediaStore.Audio.Media.IS_MUSIC, false);
					newRingtoneUri = ringtoneResolver.insert(root, data);

					try (OutputStream outStream = getContentResolver().openOutputStream(newRingtoneUri))
					{
						// The whole file is read into one buffer of actualFileSize bytes and
						// written in one call.
						byte[] buffer = new byte[(int)actualFileSize];
						try
						{
							BufferedInputStream in;
							if (tempFile != null)
							{
								in = new BufferedInputStream(new FileInputStream(tempFile.getPath()));
							}
							else
							{
								in = new BufferedInputStream(assetFileDescriptor.createInputStream());
							}
							in.read(buffer, 0, buffer.length);
							in.close();
							outStream.write(buffer);
							outStream.close();
							outStream.flush();
						}
						catch(IOException e)
						{
							CatchException.logException(e);
							showToastResource(R.string.file_write_error, (byte) 1);
                            if (tempFile != null) tempFile.delete();
                            return;
                        }
					}
					catch (Exception e)
					{
						CatchException.logException(e);
						showToastResource(R.string.sound_not_set, (byte) 1);
						if (tempFile != null) tempFile.delete();
						return;
					}
				}
				catch (Exception ex)
				{
					CatchException.logException(ex);
                }
				if (tempFile != null) tempFile.delete();
            }
			else
			{
				if(assetFileDescriptor!=null)
				{
					File tempFile = copyToTempFile(assetFileDescriptor, title);
					if (tempFile != null)
					{
						actualFileSize = tempFile.length();
						try
						{
							// IS_PENDING 1 hides the row from other apps while its content is
							// replaced. Afterwards data is cleared down to IS_PENDING 0, which the
							// update below applies. When no temp copy exists, data still holds the
							// type flags, and that same update applies them instead.
							data.put(MediaStore.Audio.Media.IS_PENDING, 1);
							Uri uri = ContentUris.withAppendedId(root, recordId);
							newRingtoneUri = uri;
							ringtoneResolver.update(newRingtoneUri, data, null, null);

							try (OutputStream outStream = getContentResolver().openOutputStream(newRingtoneUri))
							{
								byte[] buffer = new byte[(int)actualFileSize];
								try
								{
									BufferedInputStream in = new BufferedInputStream(new FileInputStream(tempFile.getPath()));
									in.read(buffer, 0, buffer.length);
									in.close();
									outStream.write(buffer);
									outStream.close();
									outStream.flush();
								}
								catch(IOException e)
								{
									CatchException.logException(e);
									showToastResource(R.string.file_write_error, (byte) 1);
									tempFile.delete();
									return;
								}
							}
							catch (Exception e)
							{
								CatchException.logException(e);
							}

							data.clear();
							data.put(MediaStore.Audio.Media.IS_PENDING, 0);
						}
						catch(Exception ex)
						{
							CatchException.logException(ex);
						}
						tempFile.delete();
					}
				}
				try
				{
					newRingtoneUri = ContentUris.withAppendedId(root, recordId);
					ringtoneResolver.update(newRingtoneUri, data, null, null);
				}
				catch (Exception ex)
				{
					CatchException.logException(ex);
				}
			}
		}


		// Picker mode hands back whatever URI was produced, null included, and closes the screen
		// without touching the system defaults.
		if(pickerType != -1)
		{
			Intent intent = new Intent();
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, newRingtoneUri);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		else
		{
			if(newRingtoneUri == null)
			{
				showToastText(getString(R.string.error_code) + " 3", (byte) 1);
				return;
			}
			try
			{
				// Each system type replaces its default and shows the success dialog; the
				// loadSoundFiles call afterwards refreshes the marks for the new copy.
				switch (setAsType)
				{
					case RingtoneManager.TYPE_RINGTONE:
						RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newRingtoneUri);
						showSuccessDialog();
						break;
					case RingtoneManager.TYPE_ALARM:
						RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, newRingtoneUri);
						showSuccessDialog();
						break;
					case RingtoneManager.TYPE_NOTIFICATION:
						RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, newRingtoneUri);
						showSuccessDialog();
						break;
					// The contact is applied later under REQUEST_CODE_PICK_CONTACT. newRingtoneUri
					// must survive until then, and onSaveInstanceState stores it for that.
					case 3:
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
						startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
						break;
				}
			}
			catch (Exception ex)
			{
			    CatchException.logException(ex);
				showToastResource(R.string.sound_not_set, (byte) 3);
			}
		}
		loadSoundFiles();
	}

	/**
	 * Copies the item, then takes the target type from the menu entry at itemPosition, or from
	 * pickerType when itemPosition is -1. Contact ringtones need storage plus both contacts
	 * permissions before saving. Other types need storage, followed by the write-settings check in
	 * showWriteSettingsDialog.
	 */
	public void onItemSelected(Selection positionForRingtone, int itemPosition)
	{
		ringtonePosition.copyFrom(positionForRingtone);
		if(ringtonePosition.index==-1)
		{
			CatchException.log("sndPositionForRingtone.basePosition == -1");
		}
		if(itemPosition!=-1)
		{
			setAsType = new RingtoneCategories(activityContext).items[itemPosition].categoryId;
		}
		else setAsType = pickerType;

		if(setAsType == 3)
		{
			if(hasWriteStoragePermission() && hasContactsPermission() && hasWriteContactsPermission())
			{
				saveAndSetRingtone();
			}
			else
			{
				showContactsPermissionDialog();
			}
		}
	    else
		{
            if(hasWriteStoragePermission())
            {
                showWriteSettingsDialog();
            }
			else
            {
                showReadStoragePermissionDialog();
            }
		}
    }

	/**
	 * Called by RenameDialog: the copy saved last (newRingtoneUri) gets name as its media store
	 * title. Nothing happens while no copy has been saved.
	 */
	public static void renameRingtone(AdActivity activity, String name)
	{
		Uri uri = ((ImagesActivity) activity).newRingtoneUri;
		if (uri == null) return;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, name);
		activity.getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Shares a text containing the store link through a chooser, or shows a toast when nothing can
	 * handle ACTION_SEND.
	 */
	public void sendAppEmail()
    {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_text) + ".\n\n" + getString(R.string.store_web_prefix) + getPackageName());
		intent.setType("text/plain");

		if(intent.resolveActivity(getPackageManager()) != null)
		{
			startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
		}
		else
		{
			showToastResource(R.string.no_app_for_action, (byte) 1);
		}
    }

    /**
     * Chooses a toast from the error text. The FileNotFoundException class name means "not found";
     * "java.net.", as in "java.net.UnknownHostException: host", means a network error; anything
     * else gets the generic download error.
     */
    public void showErrorMessage(String message)
    {
		if(message.contains(FileNotFoundException.class.getName()))
        {
            showToastResource(R.string.download_not_found, (byte) 1);
        }
		else
        if(message.contains("java.net."))
        {
            showToastResource(R.string.download_network_error, (byte) 1);
        }
		else
        {
            showToastResource(R.string.download_error, (byte) 1);
        }
	}

    /**
     * Mirrors updateSelectedPositions for the 97 tab: the tab is shown while favoritePositions is
     * not empty, rebuilt when it is current, and replaced by 98 when the list empties.
     */
    public void updateFavoritesVisibility()
    {
        if(favoritePositions.size() > 0)
        {
            findViewById(R.id.favorites_radio).setVisibility(View.VISIBLE);
            if(categoryType == 97)
            {
				setCategoryType(categoryType);
            }
        }
        else
        {
            findViewById(R.id.favorites_radio).setVisibility(View.GONE);
            if(categoryType == 97)
            {
                setCategoryType(98);
            }
        }
    }

    /**
     * Locale.ENGLISH keeps the suffix digits ASCII, so offset 2 gives "name_2" in every system
     * language; the result names both the raw sound and the drawable.
     */
    public String getRingtoneResourceName(Selection itemPosition)
	{
		String result = fileNameProvider.getName(itemPosition.index);
		if(itemPosition.offset > 0)
		result = String.format(Locale.ENGLISH, "%s_%d", result, itemPosition.offset);
		return result;
	}

    /**
     * Shares adClickCount and its threshold with playSoundWithAd. When the ad is shown, the
     * variant is downloaded and played from the callbacks.
     */
    public void downloadAndPlayWithAd(final int positionInList, final Selection positionForRingtone)
	{
		adClickCount++;
		if(!isAdFree())
		{
			if(showTransInterstitial && (interstitialAd != null))
			{
				if(adClickCount >= playClicksToInterstitial)
				{
					interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
					{
						@Override
						public void onAdDismissedFullScreenContent()
						{
							super.onAdDismissedFullScreenContent();
							loadInterstitial(interstitialFilteringTime);
							LocaleManager.updateConfig(activityContext, language);
							if (listAdapter != null) listAdapter.downloadAndPlay(positionForRingtone, positionInList);
						}

						@Override
						public void onAdShowedFullScreenContent()
						{
							super.onAdShowedFullScreenContent();
							interstitialAd = null;
							adClickCount = 0;
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError)
						{
							super.onAdFailedToShowFullScreenContent(adError);
							interstitialAd = null;
							loadInterstitial(0);
							LocaleManager.updateConfig(activityContext, language);
							if (listAdapter != null) listAdapter.downloadAndPlay(positionForRingtone, positionInList);
						}
					});

					cancelToast();
					interstitialAd.show(this);
					return;
				}
			}
		}
		if (listAdapter != null) listAdapter.downloadAndPlay(positionForRingtone, positionInList);
	}

	/**
	 * Alarms get their own message; every other type uses the general done text.
	 */
	String getDoneMessage()
    {
        switch(setAsType)
        {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.done_alarm_message);
			default:
				return getString(R.string.done_message);
		}
	}

    /**
     * Joins the license text parts into one string. If that fails, the view stays empty but the
     * dialog still opens; since it is not cancelable, only OK closes it.
     */
    public void showLicenseDialog()
	{
		final AlertDialog.Builder builder = ActivityHelper.createDialogBuilder(activityContext);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.license_dialog, null);
		builder.setView(dialogView);

		final TextView textView = dialogView.findViewById(R.id.textArea);

		try
		{
			Resources res = getResources();
			String[] helpText = res.getStringArray(R.array.license_text_parts);

			String textBuffer = "";
			for(int i = 0; i < helpText.length; i++)
			{
				textBuffer += helpText[i];
			}
			textView.setText(String.format(Locale.ENGLISH, "%s", textBuffer));
		}
		catch (Exception ex)
		{
			CatchException.logException(ex);
		}

		builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		pauseBanner();
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogi)
				{
					dialog = null; resumeBanner();
				}
		});
		dialog.setCancelable(false);
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name.
	 */
	public int getDrawableId(Selection itemPosition)
	{
		return getResources().getIdentifier(getRingtoneResourceName(itemPosition), "drawable", getPackageName());
	}

	/**
	 * Entries that open another dialog set permissionPending, so closing this menu skips
	 * resumeBanner and the next dialog's dismissal calls it.
	 */
	public void showItemMenu()
	{
        final AlertDialog.Builder builder = ActivityHelper.createDialogBuilder(this);

		// Menu items are told apart by their drawable ids in the switch below, so removing
		// lively_cb_ring1 drops the purchase entry.
		final RingtoneCatalog catalog = new RingtoneCatalog(this);

		// The purchase entry is hidden where it is not offered
        if (purchaseDisabled)
        {
			catalog.removeItem(R.drawable.lively_cb_ring1);
		}

		RingtoneAdapter adapter = new RingtoneAdapter(this, R.layout.menu_row, catalog);
        // Reset before the menu opens, so a hand-off from an earlier dialog does not stop this
        // menu's dismissal from resuming the banner.
        permissionPending = false;
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(((RingtoneCatalog.RingtoneItem) catalog.items.get(which)).id)
				{
					// Remove-all needs storage access first, and
					// PERMISSIONS_REQUEST_RINGTONE_REMOVE continues when it has to be requested.
					// With access granted, nothing happens when no app copy is on the device.
					case R.drawable.beep:
                        if(hasWriteStoragePermission())
			            {
                            if (hasOggFileOnDevice()) requestWriteSettings();
                        }
                        else
                        {
                            requestWriteStorage();
						}
						break;
					case R.drawable.classic_phone:
						permissionPending = true;
						ActivityHelper.showLanguageDialog(activityContext, languageHolder);
						break;
					case R.drawable.candybar_phone:
						ActivityHelper.markRated(activityContext);
						openAppStorePage(activityRef, getPackageName());
						break;
					case R.drawable.lively_cb_ring1:
						launchPurchase();
                        break;
					case R.drawable.buzz:
						sendAppEmail();
                        break;
					case R.drawable.nokia_melody1:
						permissionPending = true;
						showSortingDialog();
                        break;
					case R.drawable.old_res_ring:
						openWebsite();
                        break;
					case R.drawable.ios_old_phone:
                        permissionPending = true;
						showInfoDialog(true);
                        break;
                    case R.drawable.about:
						permissionPending = true;
	                    showAboutDialog();
                        break;
                    case R.drawable.lively_ring:
						permissionPending = true;
						showLicenseDialog();
                        break;
                    default:
                        break;
                }
				// Dismissal comes after the action, so permissionPending is already set when the
				// dismiss listener checks it.
				dialog.dismiss();
			}
		});

		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogi)
			{
				dialog = null;
				if(!permissionPending) resumeBanner();
			}
		});

		pauseBanner();
		dialog.show();
    }

	/**
	 * displayMetrics is filled first because refreshList reads widthPixels. listAdapter is created
	 * before setCategoryType because refreshList dereferences it.
	 */
	@Override
    protected void hideLoadingIndicator()
    {
        super.hideLoadingIndicator();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        ((RadioGroup)findViewById(R.id.animalsGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
       {
           @Override
           public void onCheckedChanged(RadioGroup group, int checkedId)
           {
                // Plays a 350 ms fade-in from 20% opacity on the newly checked tab, skipping the
                // very first check.
                if(checkedRadioId != 0)
                {
                    Animation fadeIn = new AlphaAnimation(0.2f, 1.0f);
                    fadeIn.setDuration(350);
                    RadioButton checkedButton = findViewById(checkedId);
                    checkedButton.startAnimation(fadeIn);
                }

                checkedRadioId = checkedId;
           }
       });

		View appBarLayout = findViewById(R.id.appbar);
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
		params.setBehavior( new FixAppBarLayoutBehavior() );

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		        showInfoDialog(false);
		    }
		 });

		final SearchView searchView = findViewById(R.id.searchView);
		// Restores an open search after recreation. The query listener is attached only further
		// down, so setting the text here doesn't trigger refreshList while listAdapter is still
		// null.
		if(!filterText.isEmpty() && !isSearchVisible())
		{
			showSearchView();
			searchView.setQuery(filterText, false);
		}

        appBarLayout.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (!isSearchVisible())
				{
					showSearchView();
					if(imm!=null) imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
				}
				else
				{
					if(imm!=null) imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					hideSearchView();
				}

			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// The list is refreshed only when the trimmed text changes, so adding a trailing
				// space causes no rebuild.
				String text = newText.trim();
				if(!filterText.equals(text))
				{
					filterText = text;
					refreshList();
				}
				return false;
			}
		});

		findViewById(R.id.moreButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showItemMenu();
			}
		});

		findViewById(R.id.adButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(fullScreenAd != null) fullScreenAd.show(ImagesActivity.this);
			}
		});

		// The adapter is told whether the screen runs in picker mode. The next line loads the
		// likes, and updateSelectedPositions may already rebuild the list through setCategoryType
		// when the tab is 99, so the adapter must exist before that call.
		listAdapter = new ImageListController(this, (pickerType != -1));
		updateSelectedPositions(LikeListStorage.loadLikeList(activityContext));
		listAdapter.setItems(selectedPositions);

		addRefreshListener(new RefreshListener()
        {
			@Override
            public void onRefresh()
            {
				if(listAdapter!=null) listAdapter.refreshAdapter();
			}
		});

		findViewById(R.id.app_radio).setOnClickListener(radioClickListener);
        findViewById(R.id.pers_radio).setOnClickListener(radioClickListener);
        findViewById(R.id.melodies_radio).setOnClickListener(radioClickListener);
        findViewById(R.id.others_radio).setOnClickListener(radioClickListener);
		findViewById(R.id.favorites_radio).setOnClickListener(radioClickListener);
		findViewById(R.id.all_radio).setOnClickListener(radioClickListener);
        findViewById(R.id.selection_radio).setOnClickListener(radioClickListener);

		// Builds the current tab, then scans for saved copies; the scan's callback may show the 97
		// tab.
		setCategoryType(categoryType);
		loadSoundFiles();
	}

	/**
	 * Applies the same suffix rule as getRingtoneResourceName to the media file name; an index
	 * outside ringtoneFileNames throws.
	 */
	public String getRingtoneFileNameFor(Selection itemPosition)
	{
		String result = ringtoneFileNames.get(itemPosition.index);
		if(itemPosition.offset > 0)
		result = String.format(Locale.ENGLISH, "%s_%d", result, itemPosition.offset);
		return result;
	}

	/**
	 * Tries the website address, then the fallback address, and shows a toast when neither can be
	 * opened.
	 */
	public void openWebsite()
	{
		Uri uri = Uri.parse(getString(R.string.website_url));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		try
		{
            if(intent.resolveActivity(getPackageManager()) != null)
            {
                startActivity(intent);
            }
            else
            {
                uri = Uri.parse(getString(R.string.website_url_fallback));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                if(webIntent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(webIntent);
                }
                else
                {
                    showToastText(getString(R.string.no_app_for_action), (byte) 1);
                }
            }
		}
        catch (Exception e)
        {
			CatchException.logException(e);
            showToastText(getString(R.string.no_app_for_action), (byte) 1);
        }

    }

	/**
	 * Shown by the back key outside picker mode. Users who have already rated, or who launched
	 * fewer than twice, see a reduced layout whose continue button opens the website; others reach
	 * the store page through the stars or the continue button and are marked as rated. "Later"
	 * dismisses the dialog and finishes the activity, while the rate button only cancels the
	 * dialog. Nothing is shown while the activity is finishing.
	 */
	public void showRatingDialog()
	{
		final Dialog rateDialog = new Dialog(activityContext, R.style.FullScreenDialog);
		dialog = rateDialog;

		LayoutInflater inflater = activityRef.getLayoutInflater();
		dialog.setContentView(inflater.inflate(R.layout.rating_dialog, null));

        ActivityHelper.RatingInfo rating = ActivityHelper.getRatingInfo(activityContext);
        if(rating.rated || (rating.launchCount < 2))
        {
            dialog.findViewById(R.id.fill_star_line).setVisibility(View.GONE);
            dialog.findViewById(R.id.click_line).setVisibility(View.GONE);
            TextView titleView = dialog.findViewById(R.id.rate_title);
            titleView.setPadding(20, 20, 20, 20);
        }
        else
        {
            if(showFilledStars) dialog.findViewById(R.id.click_line).setBackground(getResources().getDrawable(R.drawable.stars_filled));
        }

        Button remindLater = dialog.findViewById(R.id.later_button);
		remindLater.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rateDialog.dismiss();
				finish();
			}
		});

        Button rateButton = dialog.findViewById(R.id.rate_button);
		rateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rateDialog.cancel();
			}
		});

		Button continueButton = dialog.findViewById(R.id.continue_button);

        if(rating.rated || (rating.launchCount < 2))
        {
            continueButton.setText(R.string.visit_website);
            continueButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openWebsite();
                }
            });
        }
        else
        {
            continueButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ActivityHelper.markRated(activityContext);
                    openAppStorePage(activityRef, getPackageName());
                }
            });
            ImageView fillStarImage = dialog.findViewById(R.id.click_line);
            fillStarImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ActivityHelper.markRated(activityContext);
                    openAppStorePage(activityRef, getPackageName());
                }
            });
        }

		ImageView imageView = dialog.findViewById(R.id.responce_image);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                openWebsite();
            }
		});

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ImagesActivity.this.dialog = null; resumeBanner();
            }
        });

		dialog.setCanceledOnTouchOutside(false);
        try
        {
            if (!isFinishing())
            {
                dialog.show();
                pauseBanner();
            }
        }
		catch (Exception ex)
		{
			CatchException.logException(ex);
		}
	}

	/**
	 * Reads every ad flag and threshold at once from the active or default values, then calls
	 * fetchAndActivate and reads them again on success. Debuggable builds fetch with no minimum
	 * interval; other builds fetch at most once per 21600 seconds. updateAdsState(false, true)
	 * runs after success, after failure and after an exception, so ads are set up in every case.
	 */
	void initRemoteConfig()
	{
		try
		{
			remoteConfig = FirebaseRemoteConfig.getInstance();

			long cacheExpiration = 0;
			if (!Utilities.isDebugable(activityContext))
			cacheExpiration = 21600L; // 6 hours in seconds.

			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(cacheExpiration).build();
			remoteConfig.setConfigSettingsAsync(configSettings);
			remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        showTransInterstitial = remoteConfig.getBoolean("after_play_interstitial_enable");
        showAfterSetInterstitial = remoteConfig.getBoolean("after_set_interstitial_enable");
        showAfterPauseInterstitial = remoteConfig.getBoolean("after_pause_interstitial_enable");
        showAfterLikeInterstitial = remoteConfig.getBoolean("after_like_interstitial_enable");
        showAfterTrashInterstitial = remoteConfig.getBoolean("after_trash_interstitial_enable");
        showAfterWikiInterstitial = remoteConfig.getBoolean("after_wiki_interstitial_enable");
		showAfterRingtoneCloseInterstitial = remoteConfig.getBoolean("after_ringtone_close_interstitial_enable");
        showBannerAds = remoteConfig.getBoolean("lower_banner_enable");
        showFilledStars = remoteConfig.getBoolean("show_filled_stars");
		showAdButton = remoteConfig.getBoolean("show_ad_button");
		showAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");
		bannerIdChoice = remoteConfig.getLong("lower_banner_id_choice");
		interstitialIdChoice = remoteConfig.getLong("interstitial_id_choice");
		showNonPersonalizedAds = remoteConfig.getBoolean("show_non_personalized_ads");
		playClicksToInterstitial = remoteConfig.getLong("play_clicks_to_interstitial");
		pauseClicksToInterstitial = remoteConfig.getLong("pause_clicks_to_interstitial");
		interstitialFilteringTime = (int) remoteConfig.getLong("interstit_filtering_time");
        remoteConfig.fetchAndActivate().addOnCompleteListener(activityRef, new OnCompleteListener<Boolean>()
        {
            @Override
            public void onComplete(Task<Boolean> task)
            {
                if (task.isSuccessful())
                {
                    showTransInterstitial = remoteConfig.getBoolean("after_play_interstitial_enable");
					showAfterSetInterstitial = remoteConfig.getBoolean("after_set_interstitial_enable");
					showAfterPauseInterstitial = remoteConfig.getBoolean("after_pause_interstitial_enable");
					showAfterLikeInterstitial = remoteConfig.getBoolean("after_like_interstitial_enable");
					showAfterTrashInterstitial = remoteConfig.getBoolean("after_trash_interstitial_enable");
                    showAfterWikiInterstitial = remoteConfig.getBoolean("after_wiki_interstitial_enable");
		            showAfterRingtoneCloseInterstitial = remoteConfig.getBoolean("after_ringtone_close_interstitial_enable");

                    showBannerAds = remoteConfig.getBoolean("lower_banner_enable");
                    showFilledStars = remoteConfig.getBoolean("show_filled_stars");
					showAdButton = remoteConfig.getBoolean("show_ad_button");
					showAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");
					bannerIdChoice = remoteConfig.getLong("lower_banner_id_choice");
					interstitialIdChoice = remoteConfig.getLong("interstitial_id_choice");
					showNonPersonalizedAds = remoteConfig.getBoolean("show_non_personalized_ads");
					playClicksToInterstitial = remoteConfig.getLong("play_clicks_to_interstitial");
					pauseClicksToInterstitial = remoteConfig.getLong("pause_clicks_to_interstitial");
					interstitialFilteringTime = (int) remoteConfig.getLong("interstit_filtering_time");
					updateAdsState(false, true);
                }
            }
        }).addOnFailureListener(activityRef, new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
				updateAdsState(false, true);
            }
        });
        }
		catch (Exception ex)
		{
		CatchException.logException(ex);
			updateAdsState(false, true);
		}
	}

	/**
	 * Choice 0 rebuilds the list through setCategoryType, because only a rebuild brings back
	 * resource order. The choice is saved to the "sortingType" preference read in onCreate.
	 */
	public void showSortingDialog()
	{
		final AlertDialog.Builder builder = ActivityHelper.createDialogBuilder(activityContext);
		builder.setTitle(R.string.sort_title);

		final String[] radioButtons =
		{
				getString(R.string.sort_default),
				getString(R.string.sort_ascending),
				getString(R.string.sort_descending)
		};

		final RadioListAdapter adapter = new RadioListAdapter(ImagesActivity.this, R.layout.radio_row, radioButtons, sortingType);

		// default shares its code with case 0, so any index other than 1 or 2 restores resource
		// order.
		builder.setSingleChoiceItems(adapter, sortingType, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					default:
                    case 0:
						sortingType = 0;
						setCategoryType(categoryType);
                        break;
					case 1:
						sortingType = 1;
						stopPlayback();
						applySorting();
						break;
					case 2:
						sortingType = 2;
						stopPlayback();
						applySorting();
						break;
				}

				// The radio mark is updated before the dialog is dismissed, and the choice is
				// stored in "sortingType" for the next start without saved state.
				adapter.setSelectedPosition(which);
				adapter.notifyDataSetChanged();

				SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ARpreferences", MODE_PRIVATE).edit();
				editor.putInt("sortingType", sortingType);
				editor.apply();
				dialog.dismiss();
			}
		});

		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogi)
			{
				dialog = null;
				resumeBanner();
			}
		});

		dialog.setOwnerActivity(this);
		pauseBanner();
		dialog.show();
	}

	/**
	 * Does nothing when there is no player and no item is marked as playing.
	 */
	public void stopPlayback()
	{
		if(soundPlayer != null)
		{
			soundPlayer.stop();
		}
		if((playingPositions != null) && !playingPositions.isEmpty())
		{
			clearPlayingMarks();
		}
	}

	/**
	 * Highlights and records the position first, then restarts the player with the item's raw
	 * sound; the position is recorded even when no player exists. At zero music volume, the system
	 * volume panel is shown without changing the level (ADJUST_SAME with FLAG_SHOW_UI), together
	 * with a toast.
	 */
	public void playRingtone(int positionInList, Selection positionForRingtone)
	{
		if(listAdapter!=null) listAdapter.selectItem(positionInList);
		playingPositions.add(positionInList);
		try
		{
			if(soundPlayer != null)
			{
				soundPlayer.stop();
				soundPlayer.playRawByName(getRingtoneResourceName(positionForRingtone), categoryType != 3);
			}
		}
		catch(Exception ex)
		{
		    CatchException.logException(ex);
		}
		if(isVolumeZero())
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager!=null) audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			showToastText(getString(R.string.volume_is_zero), (byte) 3);
		}
	}

	/**
	 * Works like playRingtone but plays a file by name through playFileAtMaxVolume.
	 */
	public void playRingtoneFromName(int positionInList, String ringtoneName)
	{
		if(listAdapter!=null) listAdapter.selectItem(positionInList);
		playingPositions.add(positionInList);
		try
		{
			if(soundPlayer != null)
			{
				soundPlayer.stop();
				soundPlayer.playFileAtMaxVolume(ringtoneName, categoryType != 3);
			}
		}
		catch(Exception ex)
		{
		    CatchException.logException(ex);
		}
		if(isVolumeZero())
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager!=null) audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			showToastText(getString(R.string.volume_is_zero), (byte) 3);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
			// After the write-settings screen, saving continues only if the grant is now present.
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS_FOR_SETTING:
				if(canWriteSettings())
				{
					saveAndSetRingtone();
				}
				else
				{
                    showToastResource(R.string.sound_not_set, (byte) 3);
                }
				break;
			// After the app details screen opened from the contacts dialog, all three permissions
			// are checked again before saving.
			case REQUEST_CODE_CONTACTS_PERMISSION_SETTINGS:
				if(hasWriteStoragePermission() && hasContactsPermission() && hasWriteContactsPermission())
				{
					saveAndSetRingtone();
				}
				else
				{
					showToastResource(R.string.sound_not_set, (byte) 3);
				}
				break;
			// After the app details screen opened from the storage dialog, the flow continues with
			// the write-settings check.
			case REQUEST_CODE_STORAGE_PERMISSION_SETTINGS:
				if(hasWriteStoragePermission())
				{
					showWriteSettingsDialog();
				}
				else
				{
					showToastResource(R.string.sound_not_set, (byte) 3);
				}
				break;
			// Remove-all is retried after the write-settings screen, with the same & rule as in
			// requestWriteSettings.
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS_FROM_MENU:
				if(canWriteSettings())
				{
					if(removeExistingRingtones() & !applyPendingDefaults())
					{
						showToastText(getString(R.string.done_message), (byte) 0);
					}
				}
				else
				{
					showToastResource(R.string.sound_not_removed, (byte) 3);
				}
				break;
			// The single removal is retried for the item kept in removingPosition, which survives
			// recreation through the instance state.
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS_TO_REMOVE:
				if(canWriteSettings())
				{
					if(removingPosition.index!=-1)
					{
						boolean removed = removeRingtoneFor(removingPosition);
						boolean typesLeft = applyPendingDefaults();
						if(removed && !typesLeft && !showInterstitial(showAfterTrashInterstitial))
						{
							showToastText(getString(R.string.done_message), (byte) 0);
						}
					}
				}
				else
				{
                    showToastResource(R.string.sound_not_removed, (byte) 3);
                }
				break;
			// Reads the picked contact's LOOKUP_KEY, resolves the current contact URI from it and
			// stores newRingtoneUri as the contact's CUSTOM_RINGTONE. Error 8 means no saved copy,
			// 7 an empty cursor, 6 a lookup that found nothing, and 4 any exception.
			case REQUEST_CODE_PICK_CONTACT:
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        if (newRingtoneUri != null)
                        {
                            Uri contactData = data.getData();
                            String[] projection = { ContactsContract.Contacts.LOOKUP_KEY };
                            Cursor cursor = getContentResolver().query(contactData, projection, null, null, null);
                            cursor.moveToFirst();
                            if (cursor.getCount() > 0)
                            {
                                String lookupKey = cursor.getString(0);
                                cursor.close();
                                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                                Uri currentContactUri = ContactsContract.Contacts.lookupContact(getContentResolver(), contactUri);

                                if (currentContactUri != null)
                                {
                                    ContentValues values = new ContentValues(1);
                                    values.put(ContactsContract.Data.CUSTOM_RINGTONE, newRingtoneUri.toString());
                                    getContentResolver().update(currentContactUri, values, null, null);

                                    showSuccessDialog();
                                } else
                                {
                                    showToastText(getString(R.string.error_code) + " 6", (byte) 1);
                                    CatchException.log("ImagesActivity::onActivityResult Error code: 6");
                                    return;
                                }
                            } else
                            {
                                cursor.close();
                                showToastText(getString(R.string.error_code) + " 7", (byte) 1);
                                CatchException.log("ImagesActivity::onActivityResult Error code: 7");
                                return;
                            }
                        } else
                        {
                            showToastText(getString(R.string.error_code) + " 8", (byte) 1);
                            CatchException.log("ImagesActivity::onActivityResult Error code: 8");
                            return;
                        }
                    } catch (Exception ex)
                    {
                        if (Utilities.isDebugable(activityContext))
                        {
                            String errorMessage = ex.getMessage();
                        }
                        CatchException.logException(ex);
                        showToastText(getString(R.string.error_code) + " 4", (byte) 1);
                    }
                }
			break;
			// The picked sound becomes the default for every type still recorded; the map is
			// emptied in finally even when setting fails.
			case REQUEST_CODE_PICK_RINGTONE:
            {
                if (resultCode == RESULT_OK)
                {
                    Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (pickedUri != null)
                    {
                        try
                        {
                            for (Object o : ringtoneTypesInUse.keySet())
                            {
                                int ringtoneType = (int) o;
                                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), ringtoneType, pickedUri);
                            }
                            showToastText(getString(R.string.done_message), (byte) 0);
                        } catch (Exception ex)
                        {
                            CatchException.logException(ex);
                        } finally
                        {
                            ringtoneTypesInUse.clear();
                        }
                    }
                }
            }
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);

        // Passes the width held in displayMetrics to the adapter's setBlockSize.
        if(listAdapter!=null) listAdapter.setBlockSize(displayMetrics.widthPixels);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Runs before setContentView, so the layout is inflated only after the language step.
		Utilities.LocaleHolder holder = Utilities.checkAndPrepareLanguage(activityContext, languageHolder, language, country);
		language = holder.lang;
		country = holder.country;

		setContentView(R.layout.main_screen);
		configureStatusBar();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ringtoneTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.ringtone_titles)));
        ringtoneFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.ringtone_file_names)));

        // With no saved state, the category is CATEGORY_TYPES' first entry (98) and the sorting
        // comes from the preference written by showSortingDialog.
        if (savedInstanceState != null)
        {
			categoryType = savedInstanceState.getInt("animalsType", ((Integer)CATEGORY_TYPES.get(0)).intValue());
            setAsType = savedInstanceState.getInt("setAsType", 0);
            // "newRingtonUri" must match the key written in onSaveInstanceState; when the key is
            // missing, newRingtoneUri stays null.
            String savedRingtoneUri = savedInstanceState.getString("newRingtonUri", null);
            if(savedRingtoneUri!=null) newRingtoneUri = Uri.parse(savedRingtoneUri);
            ringtonePosition.index = savedInstanceState.getInt("basePositionForRingtone", 0);
            ringtonePosition.offset = savedInstanceState.getInt("extPositionForRingtone", 0);
            removingPosition.index = savedInstanceState.getInt("basePositionForRemoving", -1);
            removingPosition.offset = savedInstanceState.getInt("extPositionForRemoving", 0);
            filterText = savedInstanceState.getString("filteringPhrase", filterText);
            sortingType = savedInstanceState.getInt("sortingType", 0);
		}
		else
		{
			categoryType = ((Integer)CATEGORY_TYPES.get(0)).intValue();
            sortingType = getApplicationContext().getSharedPreferences("ARpreferences", MODE_PRIVATE).getInt("sortingType", 0);
		}

		Intent intent = getIntent();
		String action = intent.getAction();
        // Shortcut actions override the restored tab. A ringtone picker launch sets pickerType
        // only for a positive EXTRA_RINGTONE_TYPE, so a missing extra (-1) keeps the normal mode.
        if (action!=null)
        switch (action)
		{
			case "ANALOG_PHONES":
				categoryType = 0;
                break;
			case "DIGITAL_PHONES":
                categoryType = 1;
                break;
			case "ALARMS":
                categoryType = 2;
                break;
            case "NOTIFICATIONS":
                categoryType = 3;
                break;
			case RingtoneManager.ACTION_RINGTONE_PICKER:
			{
				int purposeId = intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1);
				if (purposeId > 0) pickerType = purposeId;
				break;
			}
			default:
				break;
		}

		// When playback completes, the marks are cleared and the rating dialog may show.
		soundPlayer = new AudioPlayer(this, true);
		soundPlayer.addListener(new PlaybackListener()
		{
			@Override
			public void onCompleted()
			{
				clearPlayingMarks();
				RatingDialog.showIfDue(ImagesActivity.this, true, false);
			}
		});

        String systemCountry = LocaleManager.getSystemCountry(activityContext);
        // Two-letter country codes separated by spaces, and contains() compares the system country
        // against this text. The purchase entry is disabled when the app is ad-free, when the
        // country is unknown, or when the country is absent from the list.
        String availableCountries = "AX FO GF PF GI GL GP VA IS LI MQ YT MC NC RE BL SM MF PM SJ WF AL GH GE KZ KE MA TR NZ AU BH BD BY CM KH CA CL AT BE BG HR CY CZ DK EE FI FR GR ES NL IE LT LU LV MT DE PL PT RO SK SI SE HU IT IN ID MY MX MD NG NO OM RU SA RS SG ZA KR TW TH UA AE GB US GU MP PW PR AS VI MH UZ VN BR EG LA NP UG PH SN JP CI ZM";
        if (isAdFree() || systemCountry.isEmpty() || !availableCountries.contains(systemCountry))
        {
            purchaseDisabled = true;
        }
		if (!isAdFree())
        {
            initRemoteConfig();

            // The consent information update runs asynchronously. On success, the form is shown if
            // needed, the privacy options flag is set and ads are initialized; on error, ads are
            // initialized anyway. The check at the end lets consent stored earlier start ads
            // without waiting, and adsInitStarted keeps initialization to one run.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            ImagesActivity activity = this;
            consentInformation.requestConsentInfoUpdate(this, params,
            () ->
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, loadAndShowError->
                {
                    if (loadAndShowError != null)
                    {
                        Log.w(ImagesActivity.class.getSimpleName(), String.format("%s: %s",
                        Integer.valueOf(loadAndShowError.getErrorCode()), loadAndShowError.getMessage()));
                    }

                    if (consentInformation.getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
                    {
                        activity.privacyOptionsRequired = true;
                    }

                    boolean canRequestAds = consentInformation.canRequestAds();
                    activity.initAds();
                });
            },
            requestConsentError -> {
            Log.w(ImagesActivity.class.getSimpleName(), String.format("%s: %s",
            Integer.valueOf(requestConsentError.getErrorCode()), requestConsentError.getMessage()));
                activity.initAds();
            });

            if (consentInformation.canRequestAds()) initAds();
		}

		// Called last because it builds the list from pickerType, categoryType, sortingType and
		// filterText set above.
		hideLoadingIndicator();

		ActivityHelper.registerLaunch(activityContext);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();               // Remember to CALL THE SUPERCLASS

		// Cancels any running scan, then releases the adapter and the player.
		if(loadTask != null) loadTask.cancel(true);
		if(playingPositions != null) playingPositions.clear();
		if(listAdapter!=null) listAdapter.release();
		if(selectedPositions != null) selectedPositions.clear();
		releaseSoundPlayer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ke)
	{
		// For the back key, the checks run in order: close the search, then an open article; when
		// nothing plays, exit through the rating dialog, or finish in picker mode; otherwise stop
		// playback. The key is consumed by returning true. Home, call and camera keys only stop
		// playback and are passed on.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_HOME:
				stopPlayback();
				break;
			case KeyEvent.KEYCODE_BACK:
				cancelToast();
                if (isSearchVisible())
                {
                    hideSearchView(); return true;
                }
				if(articleOpen)
				{
					closeWebView();
				}
				else if((playingPositions != null) && playingPositions.isEmpty())
				{
					if(pickerType == -1)
					{
						showRatingDialog();
					}
					else
					{
						finish();
					}
				}
				else
				{
					stopPlayback();
				}
				return true;
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_CAMERA:
				stopPlayback();
				break;
		}
		return super.onKeyDown(keyCode, ke);
	}

	@Override
    protected void onPause()
    {
        super.onPause();
    	stopPlayback();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// This pairs with permissionPending: dialogs that started a runtime request left
		// resumeBanner to this point.
		this.resumeBanner();
		// A result counts as granted only when every entry is granted. RINGTONE_RECORD resumes
		// setting, directly for contacts and through the write-settings check otherwise;
		// RINGTONE_REMOVE continues remove-all; ON_WRITESETTINGS continues the single removal. The
		// list is rescanned after any result, since read access may have just been granted.
		boolean isGranted = true;
		for(int result : grantResults)
		{
			if(result != PackageManager.PERMISSION_GRANTED)
			{
				isGranted = false;
				break;
			}
		}
		switch(requestCode)
		{
			case PERMISSIONS_REQUEST_RINGTONE_RECORD:
				if(isGranted)
				{
				    if (setAsType == 3)
					{
                        saveAndSetRingtone();
                    }
					else
					{
                        showWriteSettingsDialog();
					}
                }
				else
				{
                    showToastResource(R.string.sound_not_set, (byte) 3);
                }
				break;
			case PERMISSIONS_REQUEST_RINGTONE_REMOVE:
				if(isGranted)
				{
					requestWriteSettings();
				}
				else
				{
                    showToastResource(R.string.sound_not_removed, (byte) 3);
                }
				break;
			case PERMISSIONS_REQUEST_ON_WRITESETTINGS:
				if(isGranted)
				{
					ensureRemovePermission();
				}
				else
				{
                    showToastResource(R.string.sound_not_removed, (byte) 3);
                }
				break;
		}

		loadSoundFiles();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in onCreate. newRingtoneUri is written only when
		// set, so the contact step still finds it after recreation.
		savedInstanceState.putInt("animalsType", categoryType);
        savedInstanceState.putInt("setAsType", setAsType);
        if(newRingtoneUri!=null) savedInstanceState.putString("newRingtonUri", newRingtoneUri.toString());
        savedInstanceState.putInt("basePositionForRingtone", ringtonePosition.index);
        savedInstanceState.putInt("extPositionForRingtone", ringtonePosition.offset);
        savedInstanceState.putInt("basePositionForRemoving", removingPosition.index);
		savedInstanceState.putInt("extPositionForRemoving", removingPosition.offset);
		savedInstanceState.putString("filteringPhrase", filterText);
        savedInstanceState.putInt("sortingType", sortingType);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Volume keys control the music stream, the same stream isVolumeZero checks.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
