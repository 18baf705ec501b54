/*
 * Checks the four filter screens against their preference stores under Robolectric. The first test
 * runs one date rule on each screen in turn, then reads the kept day back from each preferences
 * class. The second walks the found filter's pickers, its clear menu and cancel, reading
 * FoundFilterPreferences before, between and after screens. Screens are driven through
 * AppTestCase's date and choose helpers, and OK ends a screen with RESULT_OK only when its input
 * passes.
 */
package br.com.pellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;
import br.com.pellevik.content.preferences.DonationFilterPreferences;
import br.com.pellevik.content.preferences.FoundFilterPreferences;
import br.com.pellevik.content.preferences.LostFilterPreferences;
import br.com.pellevik.content.preferences.ReproductionFilterPreferences;

import java.sql.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FilterActivityTest extends AppTestCase {

	/** Job 4: every filter screen refuses a start date after the end date; the same day passes and is kept. */
	@Test
	public void filterScreensRefuseAStartDateAfterTheEndDate() {
		// Each screen is built fresh; what its OK stores is what the assertions after the loop
		// read.
		for (Class<? extends Activity> type : java.util.Arrays.asList(LostFilterActivity.class, FoundFilterActivity.class,
				DonationFilterActivity.class, ReproductionFilterActivity.class)) {
			Activity filter = Robolectric.buildActivity(type).setup().get();
			// Month arguments are zero-based: 4 is stored as the fifth month, as the valueOf check
			// below shows. A start one day after the end must be refused with a toast and the
			// screen left open.
			date(filter, R.id.dateIniLayout, 2024, 4, 2);
			date(filter, R.id.dateEndLayout, 2024, 4, 1);
			filter.findViewById(R.id.okButton).performClick();
			assertEquals("The start date must not be after the end date", ShadowToast.getTextOfLatestToast());
			assertFalse(filter.isFinishing());
			// Moving the end to the start's day makes them equal, which passes, so the screen
			// finishes with RESULT_OK.
			date(filter, R.id.dateEndLayout, 2024, 4, 2);
			filter.findViewById(R.id.okButton).performClick();
			assertTrue(type.getName(), filter.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		}
		// Both ends were set to the same day on every screen, so whichever end each store is read
		// from gives that one day.
		Date day = Date.valueOf("2024-05-02");
		assertEquals(day, LostFilterPreferences.getInstance(context).getDateEndAsDate());
		assertEquals(day, FoundFilterPreferences.getInstance(context).getDateIniAsDate());
		assertEquals(day, DonationFilterPreferences.getInstance(context).getDateEndAsDate());
		assertEquals(day, ReproductionFilterPreferences.getInstance(context).getDateIniAsDate());
	}

	/**
	 * The filter preferences: defaults, the choices kept and shown again, a new category clearing the breed
	 * (categories without breeds hide it), cancel keeping the stored filter, and the clear menu's defaults.
	 */
	@Test
	public void filterPreferencesKeepTheChoices() {
		FoundFilterPreferences prefs = FoundFilterPreferences.getInstance(context);
		// Defaults before any screen has saved: order 1, shown as newest first, and no dates.
		assertEquals(1, prefs.getOrder());
		assertNull(prefs.getDateIniAsDate());
		assertNull(prefs.getDateEndAsDate());
		Activity filter = Robolectric.buildActivity(FoundFilterActivity.class).setup().get();
		assertEquals("All|Newest first", text(filter, R.id.categorySubtitle) + "|" + text(filter, R.id.orderSubtitle));
		choose(filter, R.id.categoryLayout, "Dog");
		choose(filter, R.id.breedLayout, "Boxer");
		// Rabbit has no breeds, so the breed picker is hidden; switching to Cat then shows it with
		// an empty subtitle, so the earlier Boxer choice does not carry over.
		choose(filter, R.id.categoryLayout, "Rabbit");
		assertEquals(View.GONE, filter.findViewById(R.id.breedLayout).getVisibility());
		choose(filter, R.id.categoryLayout, "Cat");
		assertEquals("", text(filter, R.id.breedSubtitle));
		choose(filter, R.id.breedLayout, "Angora");
		choose(filter, R.id.orderLayout, "Nearest first");
		date(filter, R.id.dateIniLayout, 2024, 0, 15);
		filter.findViewById(R.id.okButton).performClick();
		// The store keeps ids, not labels: category 2 for Cat, breed 1 for Angora, order 0 for
		// nearest first; the end date stays null since only the start was set, and month 0 is the
		// first month.
		assertEquals("2|1|0|2024-01-15|null", prefs.getPetCategory() + "|" + prefs.getPetBreed() + "|" + prefs.getOrder()
				+ "|" + prefs.getDateIniAsDate() + "|" + prefs.getDateEndAsDate());

		// A new screen reads the stored ids back and shows their labels.
		filter = Robolectric.buildActivity(FoundFilterActivity.class).setup().get();
		assertEquals("Cat|Angora|Nearest first", text(filter, R.id.categorySubtitle) + "|"
				+ text(filter, R.id.breedSubtitle) + "|" + text(filter, R.id.orderSubtitle));
		assertFalse(text(filter, R.id.dateIniSubtitle).isEmpty());
		// Clear resets what the screen shows; cancelling afterwards leaves the stored category at
		// 2, so clear alone does not write the store.
		shadowOf(filter).clickMenuItem(R.id.menu_clear);
		assertEquals("All||Newest first|", text(filter, R.id.categorySubtitle) + "|" + text(filter, R.id.dateIniSubtitle)
				+ "|" + text(filter, R.id.orderSubtitle) + "|" + text(filter, R.id.dateEndSubtitle));
		filter.findViewById(R.id.cancelButton).performClick();
		assertTrue(filter.isFinishing());
		assertEquals(2, prefs.getPetCategory());
	}

}
