package br.com.pellevik.app.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.PelleVikApplication;
import br.com.pellevik.app.dialog.AlertSupportDialog;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.view.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Activity que exibe um formulário de recuperar senha: passo1 informar o email.
 */
public class UserRecoverPasswordActivity extends AppCompatActivity {

	// Keys
	private static final String KEY_EMAIL = "email";

	// Form
	private EditText emailEdit;

	// Task
	private RecoverTask recoverTask;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_recover_password);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Recover click
		View view = findViewById(R.id.recoverButton);
		// The listener reads emailEdit only when clicked, and onCreate has assigned it by then.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before validation errors or the progress dialog appear.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if (validateForm()) {
					// iniciar recovery
					recoverTask = new RecoverTask();
					// Each valid tap starts a new task. recoverTask keeps the latest one, so the
					// progress dialog can cancel it.
					recoverTask.execute();
				}
			}
		});

		// EditText
		emailEdit = (EditText) findViewById(R.id.emailEdit);

		// Verifica bundle salvo
		if (savedInstanceState != null) {
			// Preenche formulário a partir do bundle
			emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
		}
	}

	// Menu
	// ===================================================

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	// ===================================================

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_EMAIL, emailEdit.getText().toString());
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

		// A request still running dies with this screen (a rotation too): its dialog is closed and
		// its result dropped. The recreated screen keeps the e-mail, so the user can send again.
		if (recoverTask != null) {
			recoverTask.dialog.dismiss();
			recoverTask.cancel(true);
		}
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

		// email
		field = emailEdit.getText().toString();
		// An email made only of whitespace counts as empty. The format is not checked here.
		if (field.trim().length() < 1) {
			// The layout must wrap emailEdit in a TextInputLayout, or this cast fails.
			parent = (TextInputLayout) emailEdit.getParent();
			message = getString(R.string.validate_required);
			parent.setError(message);
			result = false;
		}

		return result;
	}

	// ASyncTask
	// ========================================================================

	/**
	 * Envia a solicitação de recuperação de senha
	 * 
	 * @see UserRecoverPasswordActivity.onCreate(Bundle)
	 */
	private class RecoverTask extends AsyncTask<Void, Void, Object> {

		ProgressDialog dialog;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(UserRecoverPasswordActivity.this);
			dialog.setMessage(getString(R.string.wait_sending));
			dialog.setCanceledOnTouchOutside(false);
			// Touching outside does not dismiss the dialog, but the back key cancels it.
			// cancel(true) then prevents onPostExecute from running.
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (recoverTask != null) {
						recoverTask.cancel(true);
						recoverTask = null;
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
			Object result = null;
			String email;

			// Email
			email = emailEdit.getEditableText().toString();

			// Executa a recuperação de senha
			try {
				// Only the application context is passed on, not the activity.
				PelleVikWS.getInstance(UserRecoverPasswordActivity.this.getApplicationContext()).userRecoverPassword(email);
			} catch (Exception e) {
				// Any exception becomes the result, and its message is shown in an alert.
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
			// The dialog is dismissed and the reference cleared whether the request failed or
			// succeeded.
			dialog.dismiss();
			recoverTask = null;

			if (!isCancelled()) {
				// Verifica resultado
				if (result instanceof Exception) {
					// Alert mensagem
					AlertSupportDialog dialog = new AlertSupportDialog();
					dialog.setArguments(((Exception) result).getMessage());
					dialog.show(getSupportFragmentManager(), "dialog");
				} else {
					// Exibe mensagem de sucesso
					ToastHelper.show(
							UserRecoverPasswordActivity.this,
							R.string.success_request_sent,
							Toast.LENGTH_LONG);

					// Finaliza
					finish();
				}
			}
		}
	}

	// ===================================================
}
