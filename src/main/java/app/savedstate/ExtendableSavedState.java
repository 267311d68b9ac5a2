/*
 * Carries a view's saved state through a Parcel, together with a map of named Bundles, so several
 * separate pieces of state can travel with the superclass state. writeToParcel writes the super
 * state, then the entry count, then two parallel arrays of keys and bundles. The Parcel
 * constructor reads them back in that same order and rebuilds the map. CREATOR sends both
 * createFromParcel overloads to that constructor and passes the class loader when one is given.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState
{
	/**
	 * writeToParcel walks this map by index, so keys[i] and bundles[i] always come from the same
	 * entry.
	 */
	public final SimpleArrayMap<String, Bundle> states;

	public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>()
	{
		@Override
		public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader)
		{
			return new ExtendableSavedState(in, loader);
		}

		@Override
		public ExtendableSavedState createFromParcel(Parcel in)
		{
			return new ExtendableSavedState(in, null);
		}

		@Override
		public ExtendableSavedState[] newArray(int size)
		{
			return new ExtendableSavedState[size];
		}
	};

	public ExtendableSavedState(Parcel source, ClassLoader loader)
	{
		// The superclass reads the nested super state first, which matches the writeParcelable
		// call at the start of writeToParcel.
		super(source, loader);
		// The arrays below are sized from this count, so they match what was written; with size 2,
		// two keys and then two bundles follow.
		int size = source.readInt();

		String[] keys = new String[size];
		source.readStringArray(keys);
		Bundle[] bundles = new Bundle[size];
		source.readTypedArray(bundles, Bundle.CREATOR);

		this.states = new SimpleArrayMap<>(size);
		for(int i = 0; i < size; i++)
			this.states.put(keys[i], bundles[i]);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This must be written first because the Parcel constructor reads in this order.
		dest.writeParcelable(getSuperState(), flags);

		int size = states.size();
		dest.writeInt(size);

		String[] keys = new String[size];
		Bundle[] bundles = new Bundle[size];
		for(int i = 0; i < size; i++)
		{
			keys[i] = states.keyAt(i);
			bundles[i] = states.valueAt(i);
		}
		dest.writeStringArray(keys);
		dest.writeTypedArray(bundles, 0);
	}

	/**
	 * Used when saving: the map starts empty and callers fill it before the state is parcelled.
	 */
	public ExtendableSavedState(Parcelable superState)
	{
		super(superState);
		this.states = new SimpleArrayMap<>();
	}

	@Override
	public String toString()
	{
		return "ExtendableSavedState{"
				+ Integer.toHexString(System.identityHashCode(this))
				+ " states=" + states
				+ "}";
	}
}
