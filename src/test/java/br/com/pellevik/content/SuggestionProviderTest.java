/*
 * Queries the suggestion content provider the way a search view does and compares the rows it
 * returns as plain strings. The expected rows, in their order, are the replacement's suggestions;
 * empty or unknown text must give no rows.
 */
package br.com.pellevik.content;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import br.com.pellevik.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SuggestionProviderTest extends AppTestCase {

	/**
	 * The provider's authority followed by the search-suggest query path; the typed text travels
	 * in the selection arguments, not in the path.
	 */
	private static final Uri QUERY = Uri.parse("content://br.com.pellevik.provider.suggestion/"
			+ SearchManager.SUGGEST_URI_PATH_QUERY);

	/** Job 6: the replacement's suggestions for the typed text, as the search view asks for them (selection " ?"). */
	@Test
	public void suggestsTheAddressesForTheTypedText() {
		assertEquals(list("Vila Mariana, São Paulo - SP, Brasil|content://br.com.pellevik.provider.suggestion/address|2"),
				suggestions("vila mariana"));
		// Order matters here: List.equals compares position by position, so Salvador must come
		// before Rio de Janeiro.
		assertEquals(list("Barra, Salvador - BA, Brasil|content://br.com.pellevik.provider.suggestion/address|36",
				"Barra da Tijuca, Rio de Janeiro - RJ, Brasil|content://br.com.pellevik.provider.suggestion/address|18"),
				suggestions("barra"));
		assertEquals(list(), suggestions(""));
		assertEquals(list(), suggestions("Nowhere Land"));
	}

	/** Rows as "label|intent data|intent data id". */
	private List<String> suggestions(String text) {
		List<String> rows = new ArrayList<>();
		// try-with-resources closes the cursor when the loop ends or throws; a null cursor would
		// throw at moveToNext.
		try (Cursor cursor = context.getContentResolver().query(QUERY, null, " ?", new String[] {text}, null)) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
						+ cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + "|"
						+ cursor.getLong(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
			}
		}
		return rows;
	}

	private static List<String> list(String... rows) {
		// Arrays.asList compares equal to the ArrayList built by suggestions whenever both hold
		// the same strings in the same order.
		return java.util.Arrays.asList(rows);
	}
}
