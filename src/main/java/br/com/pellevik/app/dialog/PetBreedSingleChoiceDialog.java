/*
 * Shows a titled single-choice list of the breeds in one category, headed by an extra entry
 * labelled with the All string, and hands the chosen breed's id to a subclass. Callers first call
 * setArguments, which packs the title, category and preselected position into the fragment's
 * Bundle so they survive re-creation. onCreateDialog then reads them back, loads the breeds,
 * builds the adapter and wires each click to onSelected.
 */
package br.com.pellevik.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import br.com.pellevik.R;
import br.com.pellevik.content.model.PetBreed;
import br.com.pellevik.widget.PetBreedAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class PetBreedSingleChoiceDialog extends DialogFragment {

  protected static final String ARG_TITLE_ID = "titleId";
  protected static final String ARG_CATEGORY_ID = "categoryId";
  protected static final String ARG_CHECKED_ITEM = "checkedItem";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Recupera os argumentos
    Bundle args = getArguments();

    // Quais são os argumentos necessários?
    final int titleId = args.getInt(ARG_TITLE_ID);
    final int categoryId = args.getInt(ARG_CATEGORY_ID);
    // A key that was never stored reads as 0, so a missing checkedItem preselects the All entry.
    final int checkedItem = args.getInt(ARG_CHECKED_ITEM);

    // Recupera a atividade
    Activity activity = getActivity();

    // Recupera a lista
    List<PetBreed> list = new ArrayList<PetBreed>(PetBreed.getListByCategory(activity, categoryId));
    // Inserting at index 0 shifts every loaded breed down by one, so positions count the All
    // entry: checkedItem 0 marks All and 1 marks the first breed from the category. The list is
    // copied into a new ArrayList first so the insertion does not touch the returned list.
    list.add(0, new PetBreed(categoryId, 0, getString(R.string.All)));

    // Cria o adaptador da lista
    final PetBreedAdapter adapter =
        new PetBreedAdapter(activity, android.R.layout.simple_list_item_single_choice, list);

    // Cria a caixa de seleção
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    alertDialog //
        .setTitle(titleId) //
        .setSingleChoiceItems(adapter, checkedItem,
            new DialogInterface.OnClickListener() {

              // which is the adapter position, so the All entry is included; the dialog stays open
              // after a tap unless onSelected dismisses it.
              public void onClick(DialogInterface dialog, int which) {

                // Recupera o item selecionado
                PetBreed breed = (PetBreed) adapter.getItem(which);

                // Chama o ouvinte
                onSelected(dialog, breed.id);

              }
            });

    // Cria a janela
    return alertDialog.create();
  }

  public void setArguments(int titleId, int categoryId, int checkedItem) {

    // Cria os argumentos
    Bundle args = new Bundle();
    args.putInt(ARG_TITLE_ID, titleId);
    args.putInt(ARG_CATEGORY_ID, categoryId);
    args.putInt(ARG_CHECKED_ITEM, checkedItem);

    // Define os argumentos
    setArguments(args);
  }

  /**
   * Receives the id field of the chosen breed, not its position in the list.
   */
  public abstract void onSelected(DialogInterface dialog, int id);
}
