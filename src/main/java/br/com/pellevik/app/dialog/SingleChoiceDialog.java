/*
 * Shows a titled single-choice list whose entries come from an array resource and reports the
 * tapped position to a subclass. setArguments stores the title, array and preselected index in the
 * fragment's Bundle, and onCreateDialog reads them back to build the AlertDialog.
 */
package br.com.pellevik.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class SingleChoiceDialog extends DialogFragment {

  protected static final String ARG_TITLE_ID = "titleId";
  protected static final String ARG_ITEMS_ID = "itemsId";
  protected static final String ARG_CHECKED_ITEM = "checkedItem";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Recupera os argumentos
    Bundle args = getArguments();

    // Quais são os argumentos necessários?
    final int titleId = args.getInt(ARG_TITLE_ID);
    final int itemsId = args.getInt(ARG_ITEMS_ID);
    // An index into the array resource; a missing key reads as 0 and preselects the first entry,
    // while -1 marks none.
    final int checkedItem = args.getInt(ARG_CHECKED_ITEM);

    // Cria a janela
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(titleId) //
        .setSingleChoiceItems(itemsId, checkedItem,
            new DialogInterface.OnClickListener() {

              // which is passed on unchanged as the array index, with no item lookup.
              public void onClick(DialogInterface dialog, int which) {

                // Chama o ouvinte
                onSelected(dialog, which);
              }
            });

    // Recupera a janela de diálogo
    return builder.create();
  }

  public void setArguments(int titleId, int itemsId, int checkedItem) {

    // Cria os argumentos
    Bundle args = new Bundle();
    args.putInt(ARG_TITLE_ID, titleId);
    args.putInt(ARG_ITEMS_ID, itemsId);
    args.putInt(ARG_CHECKED_ITEM, checkedItem);

    // Define os argumentos
    setArguments(args);
  }

  public abstract void onSelected(DialogInterface dialog, int which);
}
