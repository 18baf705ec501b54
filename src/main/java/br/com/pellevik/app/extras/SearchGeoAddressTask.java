package br.com.pellevik.app.extras;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.GeoAddress;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.view.ToastHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Consulta o PelleVik para obter os detalhes de um determinado endereço de acordo com os dados de
 * pesquisa. Pode-se pesquisar um endereço a partir do seu identificador único ou através de um
 * texto de pesquisa.
 *
 */
public class SearchGeoAddressTask extends AsyncTask<Void, Void, Object> {

  // id JSON-Object
  private static final String KEY_DATA = "data";

  // id JSON-Object
  private static final String KEY_ID = "id";
  private static final String KEY_CITY = "city";
  private static final String KEY_FORMATTED_ADDRESS = "formattedAddress";
  private static final String KEY_LATITUDE = "latitude";
  private static final String KEY_LATITUDE_NE = "latitudeNe";
  private static final String KEY_LATITUDE_SW = "latitudeSw";
  private static final String KEY_LONGITUDE = "longitude";
  private static final String KEY_LONGITUDE_NE = "longitudeNe";
  private static final String KEY_LONGITUDE_SW = "longitudeSw";
  private static final String KEY_NEIGHBORHOOD = "neighborhood";
  private static final String KEY_STATE = "state";

  // Identificador de pesquisa
  private long id;

  // Texto de pesquisa
  private String term;

  // Atividade
  private Activity activity;

  // Progresso
  private ProgressDialog dialog;

  // Ouvinte do resultado da pesquisa
  private SearchGeoAddressListener listener;

  /**
   * Called only when a GeoAddress was parsed and the task was not cancelled.
   */
  public interface SearchGeoAddressListener {

    public void onAddressFound(GeoAddress address);
  }

  /**
   * Consulta o PelleVik para obter os detalhes de um endereço a partir do seu identificador.
   *
   * @param activity Atividade a ser informada em caso de qualquer mensagem de progresso, sucesso ou
   *        falha.
   * @param id Identificador de pesquisa
   */
  public SearchGeoAddressTask(Activity activity, long id) {

    this.activity = activity;
    this.id = id;
  }

  /**
   * Consulta o PelleVik para obter os detalhes de um endereço por meio de um texto de pesquisa.
   *
   * @param activity Atividade a ser informada em caso de qualquer mensagem de progresso, sucesso ou
   *        falha.
   * @param term Texto de pesquisa
   */
  public SearchGeoAddressTask(Activity activity, String term) {

    // A null or empty term makes doInBackground search by id instead, with id left at 0.
    this.activity = activity;
    this.term = term;
  }

  public void setSearchAddressListener(SearchGeoAddressListener listener) {

    this.listener = listener;
  }

  @Override
  protected void onPreExecute() {

    // Cria uma janela de progresso e sua mensagem
    dialog = new ProgressDialog(activity);
    dialog.setMessage(activity.getText(R.string.wait_searching_address));
    dialog.setCancelable(true);
    // Back cancels the task through the listener below. Touching outside is ignored, so a stray
    // tap does not abort the search.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {

        // Passing true lets AsyncTask interrupt the background thread. After a cancel,
        // onPostExecute is not called.
        SearchGeoAddressTask.this.cancel(true);
      }
    });
    dialog.show();
  }

  /**
   * Executa a consulta desejada pelo fluxo de conexão atual.
   *
   * @return Objeto GeoAddress, null se não houver dados ou a exceção em caso de falha
   */
  @Override
  protected Object doInBackground(Void... params) {

    InputStream is = null;
    // Stays null when the response has no "data" object, and onPostExecute reports that as address
    // not found.
    Object result = null;
    try {

      // Consulta pelo identificador ou pelo texto de pesquisa
      if (TextUtils.isEmpty(term)) {
        is = PelleVikWS.getInstance(activity).geoAddressGet(id);
      } else {
        is = PelleVikWS.getInstance(activity).geoAddressGet(term);
      }

      // Processa as informações recebidas
      JsonReader reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));
      reader.beginObject();
      while (reader.hasNext()) {

        String name = reader.nextName();
        // Only the "data" object is read. A repeated "data" key replaces the earlier address.
        if (name.equals(KEY_DATA)) {

          GeoAddress address = new GeoAddress();
          // The address becomes the result before its fields are read. If parsing fails midway,
          // the catch replaces it with the exception, so a partial address is never returned.
          result = address;

          reader.beginObject();
          while (reader.hasNext()) {

            name = reader.nextName();
            if (name.equals(KEY_ID)) {
              // nextInt throws if the value is not an integer that fits in an int. The catch below
              // turns that into an error dialog.
              address.id = reader.nextInt();
            } else if (name.equals(KEY_CITY)) {
              address.city = reader.nextString();
            } else if (name.equals(KEY_FORMATTED_ADDRESS)) {
              address.formattedAddress = reader.nextString();
            } else if (name.equals(KEY_LATITUDE)) {
              address.latitude = reader.nextDouble();
            } else if (name.equals(KEY_LONGITUDE)) {
              address.longitude = reader.nextDouble();
            } else if (name.equals(KEY_LATITUDE_NE)) {
              address.latitudeNe = reader.nextDouble();
            } else if (name.equals(KEY_LATITUDE_SW)) {
              address.latitudeSw = reader.nextDouble();
            } else if (name.equals(KEY_LONGITUDE_NE)) {
              address.longitudeNe = reader.nextDouble();
            } else if (name.equals(KEY_LONGITUDE_SW)) {
              address.longitudeSw = reader.nextDouble();
            } else if (name.equals(KEY_NEIGHBORHOOD)) {
              // neighborhood may be JSON null. nextString throws on it, and nextNull then consumes
              // the value and leaves the field unset. The other string fields have no such
              // handling, so a null there fails the lookup.
              try { // Pode ser nulo
                address.neighborhood = reader.nextString();
              } catch (Exception e) {
                reader.nextNull();
              }
            } else if (name.equals(KEY_STATE)) {
              address.state = reader.nextString();
            } else {
              // Unknown keys are skipped, so extra fields from the server do not break parsing.
              reader.skipValue();
            }
          }
          reader.endObject();

        } else {
          reader.skipValue();
        }
      }
      reader.endObject();

      // Finaliza a leitura
      reader.close();

    } catch (Exception e) {

      // Retorna a exceção para ser exibida
      result = e;
    } finally {
      // Closed on every path, so a response that fails to parse does not keep the connection.
      AppUtils.closeQuietly(is);
    }

    // Returns a GeoAddress, null or the exception. The UI is touched only later, in onPostExecute
    // on the main thread.
    return result;
  }

  /**
   * Informa ao usuário ou ao ouvinte o status final da consulta realizada.
   *
   * @param result Resultado da operação na classe GeoAddress; Caso contrário o objeto é uma
   *        exceção.
   */
  @Override
  protected void onPostExecute(Object result) {

    if (!isCancelled()) { // Não mostra mensagens de falha se a atividade foi cancelada pelo usuário

      if (result == null) { // Nenhum endereço retornado

        // Informa o usuário
        ToastHelper.show(activity, R.string.error_address_not_found, Toast.LENGTH_SHORT);

      } else if (result instanceof Exception) { // Foi retornada uma exceção

        // Cria a caixa de diálogo
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Ajusta os componentes
        builder
            .setTitle(android.R.string.dialog_alert_title) //
            .setMessage(((Exception) result).getMessage()) //
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {

                // Fecha a janela
                dialog.dismiss();
              }
            });

        // Mostra a janela
        builder.show();

      } else { // Tudo OK: Informa o endereço encontrado

        // Ouvinte ativo?
        if (listener != null) {
          // The cast holds because every non-null result that is not an exception is a GeoAddress.
          // Without a listener, the found address is dropped.
          listener.onAddressFound((GeoAddress) result);
        }
      }
    }

    // Fecha a janela de progresso
    dialog.dismiss();
  }
}
