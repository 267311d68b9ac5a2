package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import b.e.h;

/**
 * Saved state that carries a string-keyed map of Bundles alongside the superclass state.
 */
public class ExtendableSavedState extends b.i.a.a_2
{
	public final h<String, Bundle> states;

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
		super(source, loader);
		// This read order (count, key array, typed Bundle array) must match writeToParcel, after
		// the superclass has read its own part.
		int size = source.readInt();

		String[] keys = new String[size];
		source.readStringArray(keys);
		Bundle[] states = new Bundle[size];
		source.readTypedArray(states, Bundle.CREATOR);

		this.states = new h<>(size);
		for(int i = 0; i < size; i++)
			this.states.put(keys[i], states[i]);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(b_4, flags);

		int size = states.d_3;
		dest.writeInt(size);

		// Keys and Bundles go out as two parallel arrays of equal length, so index i of each forms
		// one map entry.
		String[] keys = new String[size];
		Bundle[] bundles = new Bundle[size];
		for(int i = 0; i < size; i++)
		{
			keys[i] = states.h(i);
			bundles[i] = states.k(i);
		}
		dest.writeStringArray(keys);
		dest.writeTypedArray(bundles, 0);
	}

	public ExtendableSavedState(Parcelable superState)
	{
		super(superState);
		this.states = new h<>();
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
