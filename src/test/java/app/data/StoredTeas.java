package app.data;

import android.content.ContentValues;
import android.content.Context;

/** Stores and reads teas for the tests as the editor does: the tea's values, then its further infusions. */
public final class StoredTeas {
    private StoredTeas() {
    }

    /** Inserts the tea and its infusions and returns its new id, which the tea also takes. */
    public static long insert(Context context, Tea tea) {
        TeaDatabase db = new TeaDatabase(context);
        db.open();
        ContentValues values = new ContentValues();
        db.writeValues(tea, values);
        tea.teaId = db.database.insert("TEA", null, values);
        db.writeInfusions(tea);
        db.close();
        return tea.teaId;
    }

    public static Tea read(Context context, long id) {
        TeaDatabase db = new TeaDatabase(context);
        db.open();
        Tea tea = db.getTea(id);
        db.close();
        return tea;
    }
}
