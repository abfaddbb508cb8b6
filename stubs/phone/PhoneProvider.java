// Stand-in for the phone's call log (authority call_log) and contacts (com.android.contacts)
// providers, which Robolectric lacks: SQLite tables with the columns that the app reads. The start
// and the tests register one instance for each authority and insert rows as the phone would.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.List;

public class PhoneProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "phone.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                        + " name TEXT, numberlabel TEXT, date INTEGER, duration INTEGER, type INTEGER)");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * calls (call_log/calls), contacts (contacts) or phones (data/phones); null for other paths.
     */
    private static String table(Uri uri) {
        String path = String.valueOf(uri.getPath());
        switch (path) {
            case "/calls":
            case "/contacts":
                return path.substring(1);
            case "/data/phones":
                return "phones";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && "phone_lookup".equals(segments.get(0))) {
            return lookUp(segments.get(1), projection == null ? new String[]{"_id", "display_name"} : projection);
        }
        String table = table(uri);
        // An unrecognised path gives a null cursor in this stub, unlike the phone's call log and
        // contacts providers, which throw IllegalArgumentException for an unknown URI.
        return table == null ? null
                : mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * The contacts with a phone number that compares equal to number.
     */
    private Cursor lookUp(String number, String[] projection) {
        MatrixCursor result = new MatrixCursor(projection);
        Cursor phones = mHelper.getReadableDatabase().rawQuery("SELECT contacts._id, display_name, data1"
                + " FROM phones JOIN contacts ON contacts._id = phones.contact_id", null);
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(2))) {
                Object[] row = new Object[projection.length];
                for (int column = 0; column < projection.length; column++) {
                    int index = phones.getColumnIndex(projection[column]);
                    row[column] = index < 0 ? null : phones.getString(index);
                }
                result.addRow(row);
            }
        }
        phones.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every URI, unlike the phone's providers, which return a MIME
        // type, such as the call log's directory type for calls.
        return null;
    }
}
