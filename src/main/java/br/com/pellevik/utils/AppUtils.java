package br.com.pellevik.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.DonationViewActivity;
import br.com.pellevik.app.FoundViewActivity;
import br.com.pellevik.app.LostViewActivity;
import br.com.pellevik.app.ReproductionViewActivity;
import br.com.pellevik.content.model.Pet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.List;

public class AppUtils {

	public static String formatBytes(long bytes) {

		String retStr = "";
		DecimalFormat newFormat = (DecimalFormat)DecimalFormat.getInstance();

		// Values below 1024 print as whole bytes, and values below 1048576 (1024 * 1024) print as
		// KB with up to two decimals. For example, 1536 gives "1.5 KB", with the default locale's
		// separators because getInstance() uses that locale.
		if (bytes < 1024) {
			newFormat.applyPattern("#,##0 bytes");
			retStr = newFormat.format(Long.valueOf(bytes));
		}
		else if (bytes < 1048576) {
			newFormat.applyPattern("#,##0.## KB");
			retStr = newFormat.format(Double.valueOf(bytes / 1024.0));
		}
		else {
			newFormat.applyPattern("#,##0.## MB");
			retStr = newFormat.format(Double.valueOf(bytes / (1024.0 * 1024.0)));
		}
		return retStr;
	}

	/**
	 * Procura a posição de uma palavra em um array de string.
	 * Fortemente baseado no método translate(...).
	 * @see translate
	 * @param context Contexto da activity
	 * @param word Palavra a ser procurada
	 * @param arrayId arrayId no R para o array em qual se deseja procurar
	 * @return Posição da palavra no arrayId ou null se a palavra não for encontrada
	 */
	public static Integer getPositionInArray(Context context, String word, int arrayId){
		// Stays null, not -1, when the word is absent, so callers must null-check before unboxing.
		// Only the first match is returned.
		Integer ret = null;
		Resources resources = context.getResources();
		String[] arrayFrom = resources.getStringArray(arrayId);
		for (int i=0; i < arrayFrom.length; i++) {
			if(arrayFrom[i].equals(word)){
				ret = i;
				break;				
			}
		}
		return ret;
	}

	/**
	 * @param ctx Contexto da Activity
	 * @return Última localização conhecida do usuário
	 */
	public static Location getUserPhysicalLocation(Context ctx) {

		Location loc = null;

		// A GPS fix is preferred, and the network provider is asked only when GPS has no cached
		// fix. Returns null when neither provider has one.
		LocationManager lm = (LocationManager) ctx.getSystemService(
				Context.LOCATION_SERVICE);

		// Get location from GPS if it's available
		loc = lm.
				getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// Or from network provider
		if (loc == null) {
			loc = 	lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		return loc;
	}

	/**
	 * Pega a localização do usuário.
	 * @param ctx Contexto da Activity
	 * @param map Map onde o usuário está
	 * @return Última localização conhecida do usuário
	 */
	public static Location getUserPhysicalLocation(Context ctx, GoogleMap map){

		// The map's own my-location is tried first. The providers' last known fix is only the
		// fallback.
		Location loc = map.getMyLocation();

		if (loc == null) // If getMyLocation doesn't work
			loc = getUserPhysicalLocation(ctx);

		return loc;
	}


	/**
	 * Vai até minha localização.
	 * @param ctx Contexto da Activity
	 * @param map Map que ta sendo usado
	 */
	public static void goToMyLocation(Context ctx, GoogleMap map){
		Location loc = getUserPhysicalLocation(ctx, map);

		if(loc != null){

			/* If zoom is in a good level (>13) just change the
			 * location without changing the zoom level. */
			float zoom = map.getCameraPosition().zoom;

			/* Seta a nova localização para ser mostrada */
			LatLng currentLoc = new LatLng(loc.getLatitude(), loc.getLongitude());

			/* Manda pra nova localizacao */
			if(zoom > 13){				
				// At zoom above 13 the current zoom is kept. Otherwise the camera zooms in to 14.
				map.animateCamera(CameraUpdateFactory.newLatLng(currentLoc));
			} else {				
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, 14));
			}
		} else {
			Toast.makeText(ctx, R.string.location_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Pega as dimensões da display usada para exibir a window da actitivity atual.
	 * @param ctx Contexto da Activity
	 * @return {x, y}
	 */
	public static Point getWindowDimentions(Context ctx) {

		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point ret = new Point();

		display.getSize(ret);

		return ret;
	}

	/**
	 * Testa a conexão com a internet
	 * @param ctx Contexto da activity
	 * @return true se está conectado ou se está conectando, false se não há conexão
	 */
	public static boolean isOnline(Context ctx) {		

		ConnectivityManager cm = 
				(ConnectivityManager) ctx.
				getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// Connecting counts as online, so true does not yet mean data can flow. A null NetworkInfo
		// means no active network.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Lê uma string de um stream
	 * @param inputStream stream de onde ler
	 * @param charset formato da string
	 * @return a string lida
	 * @throws IOException lançado quando a uma exceção de I/O acontece
	 */
	public static String readString(final InputStream inputStream, final Charset charset) throws IOException {
		// The whole stream is read into memory until read() stops returning data. The reader is
		// not closed here.
		final InputStreamReader streamReader = new InputStreamReader(inputStream, charset);
		final StringWriter writer = new StringWriter();
		final char[] buffer = new char[2048];
		int read;
		while ((read = streamReader.read(buffer)) > 0) {
			writer.write(buffer, 0, read);
		}
		return writer.toString();
	}

	/**
	 * Fecha um stream ou leitor, se houver, ignorando erros de I/O
	 * @param closeable o que fechar, ou null
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Chama a activity de visualização do tipo de relatório passado usando o ID
	 * @param ctx Contexto da Activity
	 * @param tipo Tipo de relatorio
	 * @param id ID do relatório
	 */
	public static void startViewActivity(Context ctx, int tipo, long id){

		// Type codes are 1 lost, 2 found, 3 donation and 5 reproduction; there is no 4, and any
		// other value starts nothing. Every type passes the id under the same extra key.
		switch(tipo){
		case Pet.REPORT_LOST:
			Intent perdido= new Intent(ctx, 
					LostViewActivity.class);
			perdido.putExtra("br.com.pellevik.id", id);
			ctx.startActivity(perdido);				
			break;
		case Pet.REPORT_FOUND:
			Intent encontrado= new Intent(ctx, 
					FoundViewActivity.class);
			encontrado.putExtra("br.com.pellevik.id", id);
			ctx.startActivity(encontrado);	
			break;
		case Pet.REPORT_DONATION:
			Intent doacao= new Intent(ctx, 
					DonationViewActivity.class);
			doacao.putExtra("br.com.pellevik.id", id);
			ctx.startActivity(doacao);
			break;
		case Pet.REPORT_REPRODUCTION:
			Intent reproducao= new Intent(ctx, 
					ReproductionViewActivity.class);
			reproducao.putExtra("br.com.pellevik.id", id);
			ctx.startActivity(reproducao);
			break;
		}
	}

	/**
	 * Chama a activity correta para o URI
	 * @param ctx Contexto da Activity
	 * @param uri URI para ser visualizado
	 */
	public static void startViewActivity(Context ctx, Uri uri){

		// The first path segment selects the report type and the last is parsed as the id, so
		// "/perdido/42" opens type 1 with id 42. An empty path, a single segment such as
		// "/perdido", or a non-numeric id throws, and that exception is swallowed, so the link
		// opens nothing.
		try{
			List<String> segs = uri.getPathSegments();
			String tipo = segs.get(0);

			if(tipo.equals("encontrado")){				
				long id = Long.parseLong(segs.get(segs.size() - 1));
				startViewActivity(ctx, Pet.REPORT_FOUND, id);
			} else if (tipo.equals("perdido")){
				long id = Long.parseLong(segs.get(segs.size() - 1));
				startViewActivity(ctx, Pet.REPORT_LOST, id);
			} else if(tipo.equals("doacao")) {
				long id = Long.parseLong(segs.get(segs.size() - 1));				
				startViewActivity(ctx, Pet.REPORT_DONATION, id);
			} else if(tipo.equals("reproducao")) {
				long id = Long.parseLong(segs.get(segs.size() - 1));
				startViewActivity(ctx, Pet.REPORT_REPRODUCTION, id);
			}
		} catch(Exception ex){
			// Endereço não reconhecido: ignora
		}
	}

	/**
	 * @param telefone texto para converter em URI
	 * @return URI de número de telefone fixo / celular para chamada
	 */
	public static Uri toPhoneUri(String telefone) {

		// Every non-digit is stripped, including a leading '+'. For example, "(11) 9876-5432"
		// becomes "tel:1198765432".
		return Uri.parse("tel:" + telefone.replaceAll("\\D+", ""));
	}

	/**
	 * Para obter, basicamente, a mesma string inserida em tema diferente
	 * @param context Contexto da Activity
	 * @param value String a ser traduzida / interpretada
	 * @param arrayIdFrom arrayId no R
	 * @param arrayIdTo arrayId no R
	 * @return Tradução dos dados do valor de entrada. Preferencialmente no arrayIdFrom existem strings
	 * parecidas com a do arrayIdTo para que traduza automaticamente. Ex. perdidos_titulo -> perdidos_select.
	 */
	public static String translate(Context context, String value, int arrayIdFrom, int arrayIdTo){
		// Both arrays are read as parallel lists, so a match at index i returns arrayTo[i].
		// arrayIdTo must have an entry at that index. Returns null when value is not in
		// arrayIdFrom.
		String translatedValue = null;
		Resources resource = context.getResources();
		String[] arrayFrom = resource.getStringArray(arrayIdFrom);
		String[] arrayTo = null;
		for (int i=0; i < arrayFrom.length; i++) {
			if(arrayFrom[i].equals(value)){
				arrayTo = resource.getStringArray(arrayIdTo);
				translatedValue = arrayTo[i];
				break;
			}
		}

		return translatedValue;
	}
}
