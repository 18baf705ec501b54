package br.com.pellevik.app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public abstract class PickerDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

  protected static final String ARG_TITLE_ID = "titleId";
  protected static final String ARG_TIMESTAMP = "timestamp";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Recupera os argumentos
    Bundle args = getArguments();

    // Quais são os argumentos necessários?
    final int titleId = args.getInt(ARG_TITLE_ID);
    final long timestamp = args.getLong(ARG_TIMESTAMP);

    // Utiliza a data corrente por padrão
    Calendar calendar = Calendar.getInstance();

    // Define a data a partir de um momento anterior (deve estar correto)
    if (timestamp > 0) {
      // Only a positive timestamp is used; 0 or a missing argument opens the picker on today.
      calendar.setTimeInMillis(timestamp);
    }

    // Recupera a data do ano, mês e dia
    final int year = calendar.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based (January is 0), as DatePickerDialog expects, so it passes
    // through unchanged. The time of day is dropped.
    final int month = calendar.get(Calendar.MONTH);
    final int day = calendar.get(Calendar.DATE);

    // Cria a janela
    DatePickerDialog pickerDialog =
        new DatePickerDialog(getActivity(), this, year, month, day);
    pickerDialog.setTitle(titleId);

    return pickerDialog;
  }

  public void setArguments(int titleId, long timestamp) {

    // Cria os argumentos
    Bundle args = new Bundle();
    args.putInt(ARG_TITLE_ID, titleId);
    args.putLong(ARG_TIMESTAMP, timestamp);

    // Define os argumentos
    setArguments(args);
  }

  /**
   * monthOfYear arrives zero-based as well.
   */
  @Override
  public abstract void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
}
