/*
 * Lets the user edit their account profile and send the changes to the server. onCreate fills the
 * form either from the saved instance state or from the UserAccount passed in the intent extra.
 * The save menu item validates the name and then runs SaveTask. SaveTask copies the widgets into a
 * new UserAccount and sends it, together with the account's cached auth token, through PelleVikWS.
 * On success the screen shows a toast, fills any empty contact preferences and finishes with
 * RESULT_OK; on failure it shows the exception message in an alert. The birthday field is shared
 * by the date dialog, state saving and the task, and 0 means no date.
 */
package br.com.pellevik.app.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.PelleVikApplication;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.app.dialog.PickerDateDialog;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.UserAccount;
import br.com.pellevik.content.preferences.ContactPreferences;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Activity que permite editar informações da conta do usuário.
 */
public class UserEditActivity extends AppCompatActivity {

	// Keys
	private static final String KEY_NAME = "name";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_BIRTHDAY = "birtday";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_SHOW_PHONE = "showPhone";

	private EditText nameEdit;
	private EditText birthdayEdit;
	private EditText phoneEdit;
	private CheckBox showPhoneCheck;
	private Spinner genderSpinner;
	private Spinner languageSpinner;

	/**
	 * Epoch milliseconds of the chosen birthday; 0 means unset, so showBirthday is skipped and
	 * SaveTask sends a null date.
	 */
	private long birthday = 0; // Data aniversário em time.

	// Controller
	private SaveTask saveTask;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_edit);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		nameEdit = (EditText) findViewById(R.id.nameEdit);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		showPhoneCheck = (CheckBox) findViewById(R.id.showPhoneCheckbox);
		birthdayEdit = (EditText) findViewById(R.id.birthdayEdit);
		// Opens the date picker with the current value; the chosen date comes back through
		// BirthdayDialog.onDateSet, which updates this field and the text.
		birthdayEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BirthdayDialog dialog = new BirthdayDialog();
				dialog.setArguments(R.string.Birthday, birthday);
				dialog.show(getSupportFragmentManager(), "dateIni");
			}
		});

		// Language
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.language_options,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner = (Spinner) findViewById(R.id.languageSpinner);
		languageSpinner.setAdapter(adapter);

		// Gender
		adapter = ArrayAdapter.createFromResource(this, R.array.gender_options,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
		genderSpinner.setAdapter(adapter);

		// Verifica bundle salvo
		if (savedInstanceState != null) {
			// Preenche formulário a partir do bundle
			nameEdit.setText(savedInstanceState.getString(KEY_NAME));
			phoneEdit.setText(savedInstanceState.getString(KEY_PHONE));
			languageSpinner.setSelection(savedInstanceState.getInt(KEY_LANGUAGE));
			genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));
			birthday = savedInstanceState.getLong(KEY_BIRTHDAY);
			showPhoneCheck.setChecked(savedInstanceState.getBoolean(KEY_SHOW_PHONE));
			if (birthday != 0) {
				showBirthday();
			}
		} else {
			// Obtém dados da intent
			UserAccount data = (UserAccount) getIntent().getSerializableExtra("br.com.pellevik.data");

			// Preenche formulário com dados da intent
			nameEdit.setText(data.name);
			phoneEdit.setText(data.phone);
			showPhoneCheck.setChecked(data.showPhone);
			// The stored language code is looked up in language_values, and SaveTask maps the
			// position back through the same array, so language_options and language_values must
			// keep the same order.
			languageSpinner.setSelection(AppUtils.getPositionInArray(this, data.lang, R.array.language_values));
			if (data.birthday != null) {
				birthday = data.birthday.getTime();
				showBirthday();
			}
			if (data.gender != null) {
				// The stored gender number is used directly as the spinner position, which matches
				// SaveTask sending the position itself (position 0 becomes null).
				genderSpinner.setSelection(data.gender);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		// Voltar
		case android.R.id.home:
			// The caller can tell a back press (RESULT_CANCELED) apart from a completed save,
			// which returns RESULT_OK.
			this.setResult(RESULT_CANCELED); // Resposta Canceled
			finish();
			break;

		// Botão Save
		case R.id.menu_save:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard first so any validation error set on the name field is visible.
			imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
			if (validateForm()) {
				saveTask = new SaveTask();
				saveTask.execute();
			}
			break;

		default:
			result = false;
			break;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_NAME, nameEdit.getText().toString());
		outState.putString(KEY_PHONE, phoneEdit.getText().toString());
		// Saves the raw birthday value, so 0 survives a rotation and still means unset.
		outState.putLong(KEY_BIRTHDAY, birthday);
		outState.putInt(KEY_LANGUAGE, languageSpinner.getSelectedItemPosition());
		outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());
		outState.putBoolean(KEY_SHOW_PHONE, showPhoneCheck.isChecked());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Tracker t = ((PelleVikApplication) getApplication()).getTracker();
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A save still running dies with this screen (a rotation too): its dialog is closed and its
		// result dropped. The recreated screen keeps the form, so the user can save again.
		if (saveTask != null) {
			// The dialog cannot be null here: execute() runs onPreExecute on the main thread
			// before returning, and saveTask is assigned only as execute() is called.
			saveTask.dialog.dismiss();
			saveTask.cancel(true);
		}
	}

	// Calendar aniversario
	// ===================================================

	/**
	 * Mostra data de aniversário
	 */
	private void showBirthday() {
		// Shows the date only, with the year, in the device locale; time of day is not shown.
		String formatedDate = DateUtils.formatDateTime(this, birthday, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
		birthdayEdit.setText(formatedDate);
	}

	/**
	 * Dialog que seleciona data de aniversário
	 */
	public static class BirthdayDialog extends PickerDateDialog {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The month is zero-based, as DatePicker reports it, and the time is local midnight.
			// For example, 2000, 0, 15 becomes 15 January 2000 at 00:00.
			Calendar calendar = new GregorianCalendar(year, month, day);
			// The cast requires this dialog to be shown only from UserEditActivity.
			UserEditActivity activity = (UserEditActivity) getActivity();
			activity.birthday = calendar.getTimeInMillis();
			activity.showBirthday();
		}
	}

	// ===================================================

	/**
	 * Atualiza o nome e telefone do ContatctPreferences.</p>
	 * Somente se os dados ainda não tiverem sido armazenados.
	 */
	private void updateContactData() {
		// Requisição OK
		String name = nameEdit.getEditableText().toString();
		String phone = phoneEdit.getEditableText().toString();

		ContactPreferences contactPrefs = ContactPreferences.getInstance(this);
		SharedPreferences.Editor editor = contactPrefs.getEditor();
		if (TextUtils.isEmpty(contactPrefs.getName())) {
			editor.putString("name", name);
		}
		if (TextUtils.isEmpty(contactPrefs.getPhone())) {
			editor.putString("phone", phone);
		}
		editor.commit();
	}

	/**
	 * Valida se alguma regra de validada foi desrespeitada no formulário
	 * 
	 * @return true se o formulário for válido
	 */
	private boolean validateForm() {
		boolean result = true;

		TextInputLayout parent;
		String field, message;

		// name
		field = nameEdit.getText().toString();
		// A name made only of spaces counts as empty; the error is shown on the enclosing
		// TextInputLayout, so the layout must wrap nameEdit directly.
		if (field.trim().length() < 1) {
			parent = (TextInputLayout) nameEdit.getParent();
			message = getString(R.string.validate_required);
			parent.setError(message);
			result = false;
		}

		return result;
	}

	// ASyncTask
	// ========================================================================

	/**
	 * Salva informações do usuário
	 * 
	 * @see UserEditActivity.onOptionsItemSelected(MenuItem)
	 */
	private class SaveTask extends AsyncTask<Void, Void, Object> {

		/**
		 * Created in onPreExecute; onDestroy also dismisses it, so it must stay reachable from the
		 * outer class.
		 */
		ProgressDialog dialog;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(UserEditActivity.this);
			dialog.setMessage(getString(R.string.wait_saving));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// A back press cancels the progress dialog and the task. Clearing saveTask
					// stops onDestroy from touching the finished task again.
					if (saveTask != null) {
						saveTask.cancel(true);
						saveTask = null;
					}
				}
			});
			dialog.show();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected Object doInBackground(Void... params) {
			String name, phone;
			Integer gender;
			String language;
			java.sql.Date birthdayDate;
			boolean showPhone;

			// Obtém os dados para realizar a atualização
			Resources res = getResources();

			// Name
			name = nameEdit.getEditableText().toString();

			// Language
			language = res.getStringArray(R.array.language_values)[languageSpinner.getSelectedItemPosition()];

			// Phone
			phone = phoneEdit.getEditableText().toString();

			// Gender (posição 0 = não informado)
			int position = genderSpinner.getSelectedItemPosition();
			// Position 0 is the "not informed" entry and is sent as null; any other position is
			// sent unchanged, for example position 2 sends gender 2.
			gender = (position == 0) ? null : position;

			// Birthday
			long birthdayDateTime = birthday;
			// A 0 birthday becomes null rather than the 1970 epoch date.
			birthdayDate = (birthdayDateTime == 0) ? null : new java.sql.Date(
					birthdayDateTime);

			// Show Phone
			showPhone = showPhoneCheck.isChecked();

			// ---------------------------------

			// Atualiza a conta do usuário
			Object result = null;
			// Any failure, including the array index error when no account of this type exists, is
			// caught and returned as the result, so onPostExecute can show its message instead of
			// crashing.
			try {
				// Obtém Usuário
				UserAccount data = new UserAccount();
				data.name = name;
				data.lang = language;
				data.phone = phone;
				data.gender = gender;
				data.birthday = birthdayDate;
				data.showPhone = showPhone;

				// Obtém Account
				AccountManager accountManager = AccountManager.get(UserEditActivity.this);
				Account account = accountManager.getAccountsByType("br.com.pellevik")[0];
				// peekAuthToken only reads the token cached by AccountManager and never prompts
				// the user; the server call gets whatever is cached.
				String token = accountManager.peekAuthToken(account, "br.com.pellevik");
				PelleVikWS.getInstance(UserEditActivity.this).userAccountUpdate(token, data);

			} catch (Exception e) {
				result = e;
			}

			// Retorna resultados
			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			// The dialog is dismissed and the reference cleared before checking the result, so
			// neither outcome leaves a stale task for onDestroy.
			dialog.dismiss();
			saveTask = null;

			if (!isCancelled()) {
				// Verifica resultado
				if (result instanceof Exception) {
					// Alert mensagem
					AlertSupportDialog dialog = new AlertSupportDialog();
					// The alert shows the exception's own message text, whatever the web-service
					// layer put there.
					dialog.setArguments(((Exception) result).getMessage());
					dialog.show(getSupportFragmentManager(), "dialog");
				} else {
					// Exibe mensagem de sucesso
					ToastHelper.show(UserEditActivity.this, R.string.success_account_updated, Toast.LENGTH_LONG);

					// Alimenta ContactPreferences
					updateContactData();

					// Finaliza activity
					setResult(Activity.RESULT_OK); // Resposta OK
					// The form is only closed on success; after an error it stays open so the user
					// can correct it and save again.
					finish();
				}
			}
		}
	}
}
