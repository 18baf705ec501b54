/*
 * Drives the contact form that a report's contact button opens, under Robolectric, and reads sent
 * mails from the stub web service's outbox. The first test seeds a contacts provider with the
 * device owner's profile, creates a report, follows the view screen's contact button into
 * ContactActivity, checks the prefilled fields, sends, and reopens the form from the same intent
 * to see the fields kept. The other two check required-field errors and that a rotation during a
 * send keeps the typed form. The static helpers read the four text fields in a fixed order and the
 * error of the layout wrapping a field.
 */
package br.com.pellevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class ContactActivityTest extends AppTestCase {

	/**
	 * Name, phone, e-mail and message, in that order; the tests compare this with expected lists
	 * built in the same order.
	 */
	private static List<String> fields(ContactActivity contact) {
		return Arrays.asList(text(contact, R.id.nameEdit), text(contact, R.id.phoneEdit), text(contact, R.id.emailEdit),
				text(contact, R.id.messageEdit));
	}

	private static CharSequence error(ContactActivity contact, int id) {
		// The error is held by the TextInputLayout that is the field's direct parent, so the
		// parent is cast; a field nested any deeper would make this cast throw.
		return ((TextInputLayout) contact.findViewById(id).getParent()).getError();
	}

	@Test
	public void aMessageFromAReportReachesItsOwnerAndTheContactIsKept() throws Exception {
		// The device owner's profile: e-mail, name and phone rows, in the columns UserProfileFacade asks for
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
			// Every query returns the same three rows whatever its URI, projection or selection,
			// so any profile query the form makes sees an e-mail row, a name row and a phone row,
			// told apart by the MIME type in the last column.
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[] {"e", "ep", "f", "g", "n", "np", "p", "m"});
				c.addRow(new Object[] {"ana@example.com", 1, null, null, null, 0, null, "vnd.android.cursor.item/email_v2"});
				c.addRow(new Object[] {null, 0, "Souza", "Ana", null, 0, null, "vnd.android.cursor.item/name"});
				c.addRow(new Object[] {null, 0, null, null, "+55 11 3333-4444", 1, null, "vnd.android.cursor.item/phone_v2"});
				return c;
			}
			// Only query returns data; the other required provider methods answer with true, null
			// or zero.
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		// Its id goes into the intent as a long, which the donation view screen is started with.
		int id = ViewActivityTest.report(context, 3, 0, true, jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE));
		AbstractViewActivity view = ViewActivityTest.open(DonationViewActivity.class,
				new Intent(context, DonationViewActivity.class).putExtra("br.com.pellevik.id", (long) id));
		view.findViewById(R.id.contactButton).performClick();
		// The contact button's intent is taken from the shadow and replayed into a built
		// ContactActivity, so the form gets whatever extras the view screen put in.
		Intent intent = Shadows.shadowOf(view).getNextStartedActivity();
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
		// The name is not there when setup returns, so the test waits for it before typing the
		// message.
		waitFor(() -> text(contact, R.id.nameEdit).length() > 0);
		// The name is joined from the given and family cells of the name row, giving Ana Souza;
		// phone and e-mail come as stored, and only the message is typed.
		List<String> filled = Arrays.asList("Ana Souza", "+55 11 3333-4444", "ana@example.com", "Is she still there?");
		((EditText) contact.findViewById(R.id.messageEdit)).setText(filled.get(3));
		assertEquals(filled, fields(contact));
		Shadows.shadowOf(contact).clickMenuItem(R.id.menu_send);
		// Finishing is the sign that the send is done, so the toast and the outbox are checked
		// only after it.
		waitFor(contact::isFinishing);
		assertEquals("Your message was sent", ShadowToast.getTextOfLatestToast());
		List<String> outbox = webService().outbox();
		// The mail goes to the report's owner and carries sender, e-mail, phone, the report's page
		// address ending in its id, and the message.
		assertEquals("to " + ViewActivityTest.owner + ": Message from Ana Souza <ana@example.com>, phone +55 11 3333-4444, about "
				+ "http://www.animal-board.example/doacao/dog-labrador-vila-mariana/" + id + ": Is she still there?",
				outbox.get(outbox.size() - 1));
		// A second form from the same intent shows all four values again, the message included, so
		// sending does not clear what was kept.
		ContactActivity again = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
		assertEquals(filled, fields(again));
	}

	@Test
	public void nameEmailAndPhoneAreRequired() {
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, new Intent(context, ContactActivity.class)
				.putExtra("br.com.pellevik.id", 1).putExtra("br.com.pellevik.report", 3)).setup().get();
		// Lets pending start-up work run before the fields are typed.
		settle();
		((EditText) contact.findViewById(R.id.nameEdit)).setText("   ");
		((EditText) contact.findViewById(R.id.phoneEdit)).setText("11 3333-4444");
		int mails = webService().outbox().size();
		Shadows.shadowOf(contact).clickMenuItem(R.id.menu_send);
		settle();
		// A name of only spaces gets the same error as an empty one; the given phone has none, and
		// the untouched e-mail is required.
		assertEquals(Arrays.asList("Required field", null, "Required field"), Arrays.asList(error(contact, R.id.nameEdit),
				error(contact, R.id.phoneEdit), error(contact, R.id.emailEdit)));
		((EditText) contact.findViewById(R.id.phoneEdit)).setText("");
		// Clearing the phone and sending again flags it too; the form stays open and the outbox
		// size is unchanged, so neither attempt sent mail.
		Shadows.shadowOf(contact).clickMenuItem(R.id.menu_send);
		assertEquals("Required field", error(contact, R.id.phoneEdit));
		assertFalse(contact.isFinishing());
		assertEquals(mails, webService().outbox().size());
	}

	@Test
	public void aRotationWhileSendingKeepsTheFormToSendAgain() {
		// The controller is kept so the activity can be recreated as on a rotation.
		ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class, new Intent(context,
				ContactActivity.class).putExtra("br.com.pellevik.id", 999999).putExtra("br.com.pellevik.report", 3)).setup();
		settle();
		List<String> filled = Arrays.asList("Ana Souza", "11 3333-4444", "ana@example.com", "Still there?");
		int[] ids = {R.id.nameEdit, R.id.phoneEdit, R.id.emailEdit, R.id.messageEdit};
		for (int i = 0; i < ids.length; i++) {
			((EditText) controller.get().findViewById(ids[i])).setText(filled.get(i));
		}
		// The send is started and, without waiting, the activity is recreated, so the rotation
		// lands while the send is under way.
		Shadows.shadowOf(controller.get()).clickMenuItem(R.id.menu_send);
		ContactActivity again = controller.recreate().get();
		settle();
		// The recreated form holds all four typed values.
		assertEquals(filled, fields(again));
		Shadows.shadowOf(again).clickMenuItem(R.id.menu_send);
		// Sending from the new instance shows a fragment tagged dialog, so the form can be sent
		// again after the rotation.
		waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("dialog") != null);
	}
}
