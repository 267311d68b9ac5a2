/*
 * A ListPreference whose entries are sound titles and whose values are URI strings. The
 * constructor fills uriByTitle in order: raw resources named in XML, the system default for
 * ringtoneType unless its path lies under external storage, a silent entry, then internal audio
 * flagged as notification or alarm, sorted by title. The map's keys become the entries and its
 * URIs become the entry values. Saved values may be resource names ("package:raw/name") or
 * android.resource URIs; resolveSavedValue and toResourceName convert between the two forms, using
 * getRingtoneUri.
 */
package com.beldanex.teatime;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class RingtonePreference extends ListPreference
{
	/**
	 * Insertion order fixes the list order. Putting an existing key again replaces its URI but
	 * keeps its first position.
	 */
	public final Map<String, Uri> uriByTitle = new LinkedHashMap<>();
	public int ringtoneType;
	public boolean showDefault;
	public boolean showSilent;
	public CharSequence[] entryTitles;
	public CharSequence[] entryValues;
	public String currentValue;
	public Context context;

	public RingtonePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;

		// Load attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TeaTimeRingtonePreference, 0, 0);
		ringtoneType = ta.getInt(R.styleable.TeaTimeRingtonePreference_ringtoneType, RingtoneManager.TYPE_RINGTONE);
		showDefault = ta.getBoolean(R.styleable.TeaTimeRingtonePreference_showDefault, true);
		showSilent = ta.getBoolean(R.styleable.TeaTimeRingtonePreference_showSilent, true);
		entryTitles = ta.getTextArray(R.styleable.TeaTimeRingtonePreference_entryTitles);
		entryValues = ta.getTextArray(R.styleable.TeaTimeRingtonePreference_android_entryValues);
		ta.recycle();

		// Load resource Uris
		if(entryTitles != null)
		{
			for(CharSequence title : entryTitles)
			{
				Uri uri = getRingtoneUri(context, title.toString());
				String value = null;
				if(entryTitles != null && entryValues != null)
				{
					// The title's position picks the value from entryValues at the same index, and
					// that value, not the title, becomes the map key.
					int index = Arrays.asList(entryTitles).indexOf(title);
					value = entryValues[index].toString();
				}

				uriByTitle.put(value, uri);
			}
		}

		// Load default Uri
		if(showDefault)
		{
			Uri defaultUri = RingtoneManager.getDefaultUri(ringtoneType);
			if(defaultUri != null)
			{
				String extStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				String defaultUriPath = defaultUri.getPath();
				// Defaults whose path contains the external storage path are left out of the list.
				if(defaultUriPath != null && !defaultUriPath.contains(extStoragePath))
				{
					Ringtone defaultRingtone = RingtoneManager.getRingtone(context, defaultUri);
					if(defaultRingtone != null) uriByTitle.put(defaultRingtone.getTitle(context), defaultUri);
				}
			}
		}

		// Add silent
		if(showSilent)
			uriByTitle.put(context.getString(R.string.pref_ringtone_silent), Uri.parse(""));

		// Add all other
		RingtoneManager manager = new RingtoneManager(this.context);
		manager.setType(ringtoneType);

		final Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		final String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, "title_key"};
		final String[] selectionArgs = new String[]{"1"};
		final String[] selectType = new String[]{MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION};
		// The loop runs from the last type down to index 1, giving "(is_notification=1 or
		// is_alarm)"; SQL treats the bare is_alarm column as true when it is nonzero.
		final StringBuilder selection = new StringBuilder("(");
		for(int i = selectType.length - 1; i > 0; i--)
		{
			selection.append(selectType[i]).append("=").append(selectionArgs[0]).append(" or ");
		}
		selection.append(selectType[0]).append(")");

		Cursor cursor = context.getContentResolver().query(uri, projection, selection.toString(), null, "title_key");
		// The TreeMap re-sorts rows by title; rows with the same title collapse into one, keeping
		// the last row's id.
		Map<String, Uri> map = new TreeMap<>();
		while(cursor.moveToNext())
		{
			long id = cursor.getLong(0);
			map.put(cursor.getString(1), ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id));
		}
		cursor.close();
		// These are appended after the earlier entries; a title already present keeps its place
		// but takes the media URI.
		uriByTitle.putAll(map);

		// Populate entrys and entryValues
		setEntries(uriByTitle.keySet().toArray(new String[0]));

		// Values follow the same LinkedHashMap order as the entries, so index i pairs an entry
		// with its value.
		Uri[] uris = uriByTitle.values().toArray(new Uri[0]);
		String[] values = new String[uris.length];
		for(int i = 0; i < uris.length; i++)
		{
			values[i] = uris[i].toString();
		}
		setEntryValues(values);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersisted, Object defaultValue)
	{
		if(restorePersisted)
		{
			String restored = getPersistedString("");
			// A stored resource name becomes its android.resource URI; any other string is kept as
			// is.
			currentValue = resolveSavedValue(context, restored);
		}
		else
		{
			// A default naming a configured title becomes that raw resource's URI, and its
			// resource-name form is what gets passed to setValue.
			if(entryTitles != null && defaultValue != null && defaultValue.toString().length() > 0 && Arrays.asList(entryTitles).contains(defaultValue))
				currentValue = getRingtoneUri(context, defaultValue.toString()).toString();
			else
				currentValue = (String)defaultValue;

			setValue(toResourceName(context, currentValue));
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	/**
	 * The reverse of resolveSavedValue: an android.resource URI for this package becomes the name
	 * from getResourceName, and any other value, or null, is returned unchanged.
	 */
	public static String toResourceName(Context context, String value)
	{
		String prefix = "android.resource://" + context.getPackageName() + "/";
		if(value != null)
		{
			if(value.startsWith(prefix))
			{
				int resId = Integer.parseInt(value.replace(prefix, ""));
				value = context.getResources().getResourceName(resId);
			}
		}

		return value;
	}

	/**
	 * The resource-name form of the raw "teahouse" sound, which resolveSavedValue turns into a
	 * URI.
	 */
	public static String getDefaultValue(Context context)
	{
		return context.getPackageName() + ":raw/" + "teahouse";
	}

	public static Uri getRingtoneUri(Context context, String value)
	{
		int id = context.getResources().getIdentifier(value, "raw", context.getPackageName());
		String uriString = "android.resource://" + context.getPackageName() + "/" + id;
		return Uri.parse(uriString);
	}

	/**
	 * Converts a raw resource name into its android.resource uri.
	 */
	public static String resolveSavedValue(Context context, String value)
	{
		// Strings without the "package:raw/" prefix, such as URIs, pass through unchanged.
		if(value == null)
			return null;

		String prefix = context.getPackageName() + ":raw/";
		if(value.startsWith(prefix))
		{
			String resourceName = value.replace(prefix, "");
			value = RingtonePreference.getRingtoneUri(context, resourceName).toString();
		}

		return value;
	}
}
