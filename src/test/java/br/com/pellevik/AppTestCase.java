package br.com.pellevik;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.UserAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.webservice.WebService;

/**
 * Runs the app under Robolectric against the web-service replacement on 127.0.0.1, with a fresh app state
 * (the app's singletons hold a Context) and the device at a known place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** Centre of Vila Mariana, São Paulo, which the replacement's gazetteer holds. */
	public static final double LATITUDE = -23.5890, LONGITUDE = -46.6345;

	private static WebService ws;

	protected Context context;

	@Before
	public void setUpApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		webService();
		for (String name : new String[] {"content.http.PelleVikWS", "content.http.PelleVikWSContext",
				"content.preferences.ContactPreferences", "content.preferences.FoundFilterPreferences",
				"content.preferences.LostFilterPreferences", "content.preferences.DonationFilterPreferences",
				"content.preferences.ReproductionFilterPreferences", "content.preferences.UserLostFilterPreferences",
				"content.preferences.UserFoundFilterPreferences", "content.preferences.UserDonationFilterPreferences",
				"content.preferences.UserReproductionFilterPreferences", "content.preferences.PelleVikPreferences",
				"utils.LazyImageLoader"}) {
			Field me = Class.forName("br.com.pellevik." + name).getDeclaredField("me");
			me.setAccessible(true);
			me.set(null, null);
		}
		setLocation(LATITUDE, LONGITUDE);
	}

	/** The replacement, started once for the JVM; the app reaches it through pellevik.ws.url. */
	public static synchronized WebService webService() {
		if (ws == null) {
			ws = WebService.start();
		}
		System.setProperty("pellevik.ws.url", ws.url());
		return ws;
	}

	/** The device's last known position, as its location providers would give it. */
	protected void setLocation(double latitude, double longitude) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			Shadows.shadowOf(lm).setProviderEnabled(provider, true);
			Shadows.shadowOf(lm).setLastKnownLocation(provider, location);
		}
	}

	/** Adds the account as a log-in does: e-mail as the name, the password and the service's token. */
	protected Account addAccount(String email, String password, String token) {
		Account account = new Account(email, "br.com.pellevik");
		AccountManager am = AccountManager.get(context);
		am.addAccountExplicitly(account, password, null);
		am.setAuthToken(account, "br.com.pellevik", token);
		return account;
	}

	/** A person registered at the replacement through the app's PelleVikWS; returns the token. */
	protected String register(String email, String password) throws Exception {
		UserAccount user = new UserAccount();
		user.email = email;
		user.name = "Ana Lima";
		user.password = password;
		user.lang = "pt_BR";
		return PelleVikWS.getInstance(context).userAccountCreate(user);
	}

	/** Publishes the pet through the app's create call of its report kind. */
	protected static void publish(Context context, String token, Pet pet) throws Exception {
		PelleVikWS ws = PelleVikWS.getInstance(context);
		if (pet.report <= 2) {
			ws.lostFoundCreate(token, pet, null);
		} else if (pet.report == 3) {
			ws.donationCreate(token, pet, null);
		} else {
			ws.reproductionCreate(token, pet, null);
		}
	}

	/** Opens a field's choice dialog and picks the entry showing the text. */
	protected static void choose(Activity screen, int field, String entry) {
		screen.findViewById(field).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (findByText(adapter.getView(i, null, dialog.getListView()), entry) != null) {
				Shadows.shadowOf(dialog).clickOnItem(i);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + entry);
	}

	/** Opens a date field's picker, sets the date and confirms it. */
	protected static void date(Activity screen, int field, int year, int month, int day) {
		screen.findViewById(field).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the background work (tasks, loaders, HTTP) run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper and the background work for a while. */
	public static void settle() {
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The first visible view under root whose text is the given one (a row, a button, a menu entry). */
	public static View findByText(View root, String text) {
		if (root.getVisibility() == View.VISIBLE && root instanceof TextView
				&& text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A small JPEG file, as the camera or the gallery gives one. */
	protected File jpeg(String name, int color) throws Exception {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(context.getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
