/*
 * Content provider that answers search-suggestion queries by asking the PelleVik web service for
 * address suggestions and turning the JSON array it returns into a MatrixCursor. query takes the
 * typed text and calls readJson, which streams the response and adds one row per array element.
 * Insert, update, delete and getType do nothing and return null or 0.
 */
package br.com.pellevik.content;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import br.com.pellevik.content.http.PelleVikWS;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class SuggestionProvider
    extends ContentProvider {

    private static final String KEY_ID = "id";
    private static final String KEY_LABEL = "label";
    /**
     * Order matters: readJson fills the row values by position, with 0 as the row id, 1 as the
     * label, 2 as the intent data and 3 as the data id.
     */
    private static final String[] COLUMNS = {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
    };

    private Uri addressUri;

    @Override
    public boolean onCreate() {
        // Every suggestion row carries this same URI as intent data, and the data-id column tells
        // the rows apart.
        addressUri = Uri.parse("content://br.com.pellevik.provider.suggestion/address");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // The typed text is expected as the first selection argument; a null or empty array throws
        // here, outside the try block.
        String suggest = selectionArgs[0];

        if(!TextUtils.isEmpty(suggest)) {
            // Any failure is only logged, so the cursor may come back empty or hold just the rows
            // parsed before the error.
            try {
                readJson(cursor, suggest);
            }
            catch(Exception exception) {
                Log.e("PelleVik", "Error loading suggestions from server.", exception);
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private void readJson(MatrixCursor cursor, String suggest)
            throws Exception {

        InputStream inputStream = PelleVikWS.getInstance(getContext()).geoAddressSuggest(suggest, null, null);
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        // Closed on every path, so a failed read leaves no connection open.
        try {
            reader.beginArray();

            int index = 0;
            while(reader.hasNext()) {
                Object[] values = new Object[COLUMNS.length];
                // Row ids count from 1, so the first three elements get _ID values 1, 2 and 3.
                values[0] = ++index;
                values[2] = addressUri;

                reader.beginObject();
                // Keys are matched by name, so their order doesn't matter and unknown keys are
                // skipped. An element with no "label" key leaves its text column null.
                while(reader.hasNext()) {
                    String name = reader.nextName();
                    if(name.equals(KEY_ID))
                        values[3] = reader.nextLong();
                    else if(name.equals(KEY_LABEL))
                        values[1] = reader.nextString();
                    else
                        reader.skipValue();
                }
                reader.endObject();

                cursor.addRow(values);
            }
            reader.endArray();
        } finally {
            reader.close();
        }
    }
}
