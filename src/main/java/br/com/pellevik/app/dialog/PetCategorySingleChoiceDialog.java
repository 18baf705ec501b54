package br.com.pellevik.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import br.com.pellevik.content.model.PetCategory;
import br.com.pellevik.widget.PetCategoryAdapter;

import java.util.List;

/**
 * Lists every category from PetCategory.getList. Subclasses receive the chosen category's id, not
 * its position.
 */
public abstract class PetCategorySingleChoiceDialog extends DialogFragment {

  protected static final String ARG_TITLE_ID = "titleId";
  protected static final String ARG_CHECKED_ITEM = "checkedItem";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Recupera os argumentos
    Bundle args = getArguments();

    // Quais são os argumentos necessários?
    final int titleId = args.getInt(ARG_TITLE_ID);
    // A missing key reads as 0, which checks the first category.
    final int checkedItem = args.getInt(ARG_CHECKED_ITEM);

    // Recupera a atividade
    Activity activity = getActivity();

    // Recupera a lista
    List<PetCategory> list = PetCategory.getList(activity);

    // Cria o adaptador da lista
    final PetCategoryAdapter adapter =
        new PetCategoryAdapter(activity, android.R.layout.simple_list_item_single_choice, list);

    // Cria a caixa de seleção
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    alertDialog //
        .setTitle(titleId) //
        .setSingleChoiceItems(adapter, checkedItem,
            new DialogInterface.OnClickListener() {

              // which indexes the adapter list directly, so onSelected gets the id of the category
              // at that position.
              public void onClick(DialogInterface dialog, int which) {

                // Recupera o item selecionado
                PetCategory category = (PetCategory) adapter.getItem(which);

                // Chama o ouvinte
                onSelected(dialog, category.id);

              }
            });

    // Cria a janela
    return alertDialog.create();
  }

  /**
   * onCreateDialog reads these arguments without a null check, so call this before the dialog is
   * shown.
   */
  public void setArguments(int titleId, int checkedItem) {

    // Cria os argumentos
    Bundle args = new Bundle();
    args.putInt(ARG_TITLE_ID, titleId);
    args.putInt(ARG_CHECKED_ITEM, checkedItem);

    // Define os argumentos
    setArguments(args);
  }

  public abstract void onSelected(DialogInterface dialog, int id);
}
