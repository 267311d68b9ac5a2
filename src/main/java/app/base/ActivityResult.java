/*
 * Holds a request code paired with the Intent carrying result data, both as public mutable fields.
 */
package app.base;

import android.content.Intent;

public class ActivityResult
{
    public int requestCode;
    public Intent data;

    public ActivityResult(int requestCode, Intent arguments)
    {
        this.requestCode = requestCode;
        this.data = arguments;
    }
}
