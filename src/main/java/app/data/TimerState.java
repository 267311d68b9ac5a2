package app.data;

public enum TimerState
{
	NotStarted, Running, FinishedButNotConfirmed;
	
	/**
	 * Must list the constants in declaration order for position to equal ordinal(); -1 is returned
	 * only if a constant is missing here.
	 */
	public static final TimerState[] VALUES = new TimerState[] {
		NotStarted, Running, FinishedButNotConfirmed
	};

	/**
	 * Returns the index of the current state in {@link #VALUES}.
	 */
	public int position()
	{
		for (int idx = 0; idx < VALUES.length; idx++)
		{
			if (VALUES[idx] == this)
				return idx;
		}
		return -1;
	}
}
