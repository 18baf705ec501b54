/*
 * Wraps the app's calls to a web service of PHP scripts for lost-and-found, donation and
 * reproduction listings, saved searches, address lookup and user accounts. Each public method
 * builds a query string, a URL-encoded form or a multipart body. It then opens a fresh
 * DefaultHttpClient with one of two shared parameter sets, adds the device locale as
 * Accept-Language and executes the request. Some methods first map one status code to a specific
 * localized message; verifyHttpStatus then turns the remaining error codes into exceptions, and
 * verifyIOException turns any IOException into a WebServiceException. Read calls return the raw
 * response stream or its text, write calls return nothing, and the one instance comes from
 * getInstance.
 */
package br.com.pellevik.content.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import br.com.pellevik.R;
import br.com.pellevik.content.http.MultipartBrowserEntity.ProgressListener;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.content.model.UserAccount;
import br.com.pellevik.content.model.UserSavedSearch;
import br.com.pellevik.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PelleVikWS {

	/**
	 * The base address is read once, at class load, from the system property pellevik.ws.url, with
	 * a built-in fallback. Every endpoint below is this base plus a script name, so the property
	 * must be set before the class is first used and must end with a slash for the joined paths to
	 * be valid.
	 */
	private static final String URL_BASE = System.getProperty("pellevik.ws.url", "http://ws.animal-board.example/");

	/**
	 * Endpoint URLs grouped by feature; each is fixed when the class loads, so changing the
	 * property afterwards has no effect on them.
	 */
	private static final String URL_DONATION_CREATE = URL_BASE + "donation_create.php";
	private static final String URL_DONATION_UPDATE = URL_BASE + "donation_update.php";
	private static final String URL_DONATION_USER_LIST = URL_BASE + "donation_user_list.php";
	private static final String URL_DONATION_LIST = URL_BASE + "donation_list.php";
	private static final String URL_DONATION_GET = URL_BASE
			+ "donation_get.php";
	private static final String URL_DONATION_CONTACT = URL_BASE
			+ "donation_contact.php";

	private static final String URL_REPRODUCTION_CREATE = URL_BASE
			+ "reproduction_create.php";
	private static final String URL_REPRODUCTION_UPDATE = URL_BASE
			+ "reproduction_update.php";
	private static final String URL_REPRODUCTION_USER_LIST = URL_BASE
			+ "reproduction_user_list.php";
	private static final String URL_REPRODUCTION_LIST = URL_BASE
			+ "reproduction_list.php";
	private static final String URL_REPRODUCTION_GET = URL_BASE
			+ "reproduction_get.php";
	private static final String URL_REPRODUCTION_CONTACT = URL_BASE
			+ "reproduction_contact.php";

	private static final String URL_LOST_FOUND_CREATE = URL_BASE
			+ "lost_found_create.php";
	private static final String URL_LOST_FOUND_UPDATE = URL_BASE
			+ "lost_found_update.php";
	private static final String URL_LOST_FOUND_USER_LIST = URL_BASE
			+ "lost_found_user_list.php";
	private static final String URL_LOST_FOUND_LIST = URL_BASE
			+ "lost_found_list.php";
	private static final String URL_LOST_FOUND_GET = URL_BASE
			+ "lost_found_get.php";
	private static final String URL_LOST_FOUND_CONTACT = URL_BASE
			+ "lost_found_contact.php";

	private static final String URL_GEO_ADDRESS_GET = URL_BASE
			+ "geoaddress_get.php";
	private static final String URL_GEO_ADDRESS_SUGGEST = URL_BASE
			+ "geoaddress_suggest.php";

	private static final String URL_USER_CHANGE_PASSWORD = URL_BASE
			+ "user_change_password.php";
	private static final String URL_USER_RECOVER_PASSWORD = URL_BASE
			+ "user_recover_password.php";
	private static final String URL_USER_ACCOUNT_CREATE = URL_BASE
			+ "user_account_create.php";
	private static final String URL_USER_ACCOUNT_UPDATE = URL_BASE
			+ "user_account_update.php";
	private static final String URL_USER_ACCOUNT_GET = URL_BASE
			+ "user_account_get.php";
	private static final String URL_USER_ACCOUNT_LOGIN = URL_BASE
			+ "user_account_login.php";
	private static final String URL_USER_ACCOUNT_LOGOFF = URL_BASE
			+ "user_account_logoff.php";
	private static final String URL_USER_FACEBOOK_LOGIN = URL_BASE
			+ "user_facebook_login.php";
	private static final String URL_USER_GOOGLE_PLUS_LOGIN = URL_BASE
			+ "user_googleplus_login.php";

	private static final String URL_USER_SAVED_SEARCH_DELETE = URL_BASE
			+ "user_saved_search_delete.php";
	private static final String URL_USER_SAVED_SEARCH_SAVE = URL_BASE
			+ "user_saved_search_save.php";
	private static final String URL_USER_SAVED_SEARCH_LIST = URL_BASE
			+ "user_saved_search_list.php";
	private static final String URL_USER_SAVED_SEARCH_GET = URL_BASE
			+ "user_saved_search_get.php";

	/**
	 * The single shared instance, created lazily by getInstance with a plain null check and no
	 * locking.
	 */
	private static PelleVikWS me;
	/**
	 * Parameters used by the calls that read the response body: get, login, account creation, the
	 * two token logins and geoAddressGet by term. The static block gives it both a connect timeout
	 * and a read timeout.
	 */
	private static final HttpParams httpWithData = new BasicHttpParams();
	/**
	 * Parameters used by the calls that only check the status code and ignore the body. The static
	 * block gives it a connect timeout but no socket read timeout.
	 */
	private static final HttpParams httpNoData = new BasicHttpParams();

	/**
	 * Used for getString error messages and for the locale in getAcceptLanguage; it is always the
	 * Context given to the first getInstance call.
	 */
	private Context context;

	private PelleVikWS(Context appContext) {
		this.context = appContext;
	}

	/**
	 * Creates the instance on the first call only. The Context passed to any later call is
	 * ignored, so the first caller's Context stays referenced for as long as the class is loaded.
	 */
	public static PelleVikWS getInstance(Context appContext) {
		if (me == null) {
			me = new PelleVikWS(appContext);
		}
		return me;
	}

	static {
		// Timeouts are in milliseconds. Both parameter sets wait up to 10000 ms to connect. Only
		// httpWithData, the set used when a body is read back, also gets a read timeout of 2 ×
		// 10000 = 20000 ms.
		int timeOut = 10000;
		HttpConnectionParams.setConnectionTimeout(httpWithData, timeOut);
		HttpConnectionParams.setConnectionTimeout(httpNoData, timeOut);
		HttpConnectionParams.setSoTimeout(httpWithData, timeOut * 2);

		// Reuses the platform's default http.agent string as the User-Agent for both parameter
		// sets.
		String userAgent = System.getProperty("http.agent");
		httpWithData.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		httpNoData.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	}

	/**
	 * Posts email and password as a form and returns the response body as UTF-8 text for the
	 * caller to parse. A 401 is checked before verifyHttpStatus, so the user gets the
	 * invalid-username-or-password message instead of the generic unauthorized error that
	 * verifyHttpStatus raises for the same code.
	 */
	public String userAccountLogin(String username, String password)
			throws WebServiceException, IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", username));
		params.add(new BasicNameValuePair("password", password));

		// Stays null only when the try fails, and that path always ends in an exception from
		// verifyIOException, so a normal return means the body was read.
		String content = null;
		try {
			HttpClient client = new DefaultHttpClient(httpWithData);
			HttpPost post = new HttpPost(URL_USER_ACCOUNT_LOGIN);
			// Every request carries the locale from getAcceptLanguage, so the server can localize
			// its replies per call.
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse resp = client.execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new WebServiceException(
						context.getString(R.string.error_invalid_username_or_password));
			}
			// Runs after the 401 check, so only the remaining codes reach the generic mapping.
			verifyHttpStatus(resp);
			// Reads the whole body into a String with an explicit UTF-8 charset through
			// AppUtils.readString.
			content = AppUtils.readString(resp.getEntity().getContent(),
					Charset.forName("utf-8"));
		} catch (IOException e) {
			verifyIOException(e);
		}
		return content;
	}

	/**
	 * Returns the open response stream of the user's saved searches, which the caller must read
	 * and close. The token is URL-encoded, so a token such as "a b&c" is sent as a+b%26c and
	 * cannot split the query.
	 */
	public InputStream userSavedSearchList(String authToken)
			throws WebServiceException, IOException {
		String url = URL_USER_SAVED_SEARCH_LIST + "?authToken="
				+ URLEncoder.encode(authToken, "utf-8");
		return get(url);
	}

	/**
	 * Deletes one saved search with an HTTP DELETE that carries the id and token in the query
	 * string. Any status that verifyHttpStatus lets through counts as success, and the body is
	 * ignored.
	 */
	public void userSavedSearchDelete(String authToken, long id)
			throws WebServiceException, IOException {
		String url = URL_USER_SAVED_SEARCH_DELETE + "?id=" + id
				+ "&authToken=" + URLEncoder.encode(authToken, "utf-8");
		try {
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpDelete delete = new HttpDelete(url);
			delete.addHeader("Accept-Language", getAcceptLanguage());
			HttpResponse resp = client.execute(delete);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Posts a saved search as a URL-encoded form. Only WebServiceException is declared, because
	 * every IOException, including one raised while building the form entity, is converted by
	 * verifyIOException.
	 */
	public void userSavedSearchSave(String authToken, UserSavedSearch vo)
			throws WebServiceException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(10);
		params.add(new BasicNameValuePair("authToken", authToken));
		params.add(new BasicNameValuePair("title", vo.title));
		// The search box is sent as its north-east and south-west corners, each formatted with
		// String.valueOf; for example, -23.5 becomes "-23.5".
		params.add(new BasicNameValuePair("latitudeNe", String
				.valueOf(vo.latitudeNe)));
		params.add(new BasicNameValuePair("longitudeNe", String
				.valueOf(vo.longitudeNe)));
		params.add(new BasicNameValuePair("latitudeSw", String
				.valueOf(vo.latitudeSw)));
		params.add(new BasicNameValuePair("longitudeSw", String
				.valueOf(vo.longitudeSw)));
		params.add(new BasicNameValuePair("report", String.valueOf(vo.report)));
		params.add(new BasicNameValuePair("sort", vo.sort));
		params.add(new BasicNameValuePair("sendEmail", String
				.valueOf(vo.sendEmail)));
		// The id is sent only when positive, so a search with id 0 or below is posted with no id
		// field at all.
		if (vo.id > 0) {
			params.add(new BasicNameValuePair("id", String.valueOf(vo.id)));
		}
		// Optional fields are left out of the form when null rather than sent empty; dates are
		// sent in their toString form.
		if (vo.dateIni != null) {
			params.add(new BasicNameValuePair("dateIni", vo.dateIni.toString()));
		}
		if (vo.dateEnd != null) {
			params.add(new BasicNameValuePair("dateEnd", vo.dateEnd.toString()));
		}
		// The category name is sent only together with a non-null category id; the breed block
		// below follows the same pairing.
		if (vo.petCategoryId != null) {
			params.add(new BasicNameValuePair("petCategoryId", vo.petCategoryId
					.toString()));
			params.add(new BasicNameValuePair("petCategoryName",
					vo.petCategoryName));
		}
		if (vo.petBreedId != null) {
			params.add(new BasicNameValuePair("petBreedId", vo.petBreedId
					.toString()));
			params.add(new BasicNameValuePair("petBreedName", vo.petBreedName));
		}
		if (vo.gender != null) {
			params.add(new BasicNameValuePair("gender", vo.gender.toString()));
		}
		// The response body is never read; reaching the end without an exception is the only
		// success signal.
		try {
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_USER_SAVED_SEARCH_SAVE);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}

	}

	/**
	 * Fetches one saved search by id and token and returns the open stream, which the caller must
	 * read and close.
	 */
	public InputStream userSavedSearchGet(String authToken, long id)
			throws WebServiceException, IOException {
		String url = URL_USER_SAVED_SEARCH_GET + "?id=" + id + "&authToken="
				+ URLEncoder.encode(authToken, "utf-8");
		return get(url);
	}

	/**
	 * Lists the user's own lost-and-found entries. The token, page and pageSize are always sent,
	 * and each nullable filter is appended only when non-null. The integers and the java.sql.Date
	 * values, which print as yyyy-mm-dd, contain only URL-safe characters, so they are appended
	 * without encoding.
	 */
	public InputStream lostFoundUserList(String authToken, int page, int pageSize, Integer report, Integer status,
			Integer category, Date dateIni, Date dateEnd)
			throws WebServiceException, IOException {
		StringBuilder url = new StringBuilder();
		// Example: page 2, pageSize 20, status 1 and all other filters null give
		// ?authToken=<encoded>&page=2&pageSize=20&status=1.
		url.append(URL_LOST_FOUND_USER_LIST)
				.append("?authToken=")
				.append(URLEncoder.encode(authToken, "utf-8"))
				.append("&page=").append(page)
                .append("&pageSize=").append(pageSize);
		if (report != null) {
			url.append("&report=")
					.append(report);
		}
		if (status != null) {
			url.append("&status=")
					.append(status);
		}
		if (category != null) {
			url.append("&category=")
					.append(category);
		}
		if (dateIni != null) {
			url.append("&dateIni=").append(dateIni);
		}
		if (dateEnd != null) {
			url.append("&dateEnd=").append(dateEnd);
		}
		return get(url.toString());
	}

	/**
	 * Public search of lost-and-found entries inside a map box. Page, pageSize, report, the four
	 * box edges and order are always sent, and the rest only when non-null. order is appended
	 * without URL encoding, and a null order is appended as the text null, so the value must not
	 * contain reserved query characters.
	 */
	public InputStream lostFoundList(int page, int pageSize, int report, double latSw, double latNe,
			double lngSw, double lngNe, Integer category, Integer breed,
			Date dateIni, Date dateEnd, String order)
			throws WebServiceException, IOException {
		StringBuilder url = new StringBuilder();
		// Coordinates print through Double.toString: -23.55 appears as -23.55, but magnitudes
		// below 0.001 switch to exponent form, such as 1.0E-4.
		url.append(URL_LOST_FOUND_LIST)
                .append("?page=").append(page)
                .append("&pageSize=").append(pageSize)
				.append("&report=").append(report)
				.append("&latSw=").append(latSw)
				.append("&latNe=").append(latNe)
				.append("&lngSw=").append(lngSw)
				.append("&lngNe=").append(lngNe)
				.append("&order=").append(order);
		if (category != null) {
			url.append("&category=").append(category);
		}
		if (breed != null) {
			url.append("&breed=").append(breed);
		}
		if (dateIni != null) {
			url.append("&dateIni=").append(dateIni);
		}
		if (dateEnd != null) {
			url.append("&dateEnd=").append(dateEnd);
		}
		return get(url.toString());
	}

	/**
	 * Fetches one lost-and-found entry by id as an open stream; unlike the user lists, no token is
	 * sent.
	 */
	public InputStream lostFoundGet(long id) throws WebServiceException,
			IOException {
		return get(URL_LOST_FOUND_GET + "?id=" + id);
	}

	/**
	 * Same query layout as lostFoundUserList, but for donations and without the report filter.
	 */
	public InputStream donationUserList(String authToken, int page, int pageSize, Integer status,
			Integer category, Date dateIni, Date dateEnd)
			throws WebServiceException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_DONATION_USER_LIST)
                .append("?authToken=").append(URLEncoder.encode(authToken, "utf-8"))
                .append("&page=").append(page)
                .append("&pageSize=").append(pageSize);
		if (status != null) {
			url.append("&status=")
					.append(status);
		}
		if (category != null) {
			url.append("&category=")
					.append(category);
		}
		if (dateIni != null) {
			url.append("&dateIni=").append(dateIni);
		}
		if (dateEnd != null) {
			url.append("&dateEnd=").append(dateEnd);
		}
		return get(url.toString());
	}

	/**
	 * Same query layout as lostFoundList, but for donations and without the report parameter;
	 * order is likewise appended unencoded.
	 */
	public InputStream donationList(int page, int pageSize, double latSw, double latNe, double lngSw,
			double lngNe, Integer category, Integer breed, Date dateIni,
			Date dateEnd, String order) throws WebServiceException,
			IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_DONATION_LIST)
                .append("?page=").append(page)
                .append("&pageSize=").append(pageSize)
				.append("&latSw=").append(latSw)
				.append("&latNe=").append(latNe)
				.append("&lngSw=").append(lngSw)
				.append("&lngNe=").append(lngNe)
				.append("&order=").append(order);
		if (category != null) {
			url.append("&category=").append(category);
		}
		if (breed != null) {
			url.append("&breed=").append(breed);
		}
		if (dateIni != null) {
			url.append("&dateIni=").append(dateIni);
		}
		if (dateEnd != null) {
			url.append("&dateEnd=").append(dateEnd);
		}
		return get(url.toString());
	}

	/**
	 * Fetches one donation entry by id as an open stream, with no token.
	 */
	public InputStream donationGet(long id) throws WebServiceException,
			IOException {
		return get(URL_DONATION_GET + "?id=" + id);
	}

	/**
	 * The user's own reproduction entries, built like donationUserList with an extra optional
	 * gender filter placed before the dates.
	 */
	public InputStream reproductionUserList(String authToken, int page, int pageSize, Integer status,
			Integer category, Integer gender, Date dateIni, Date dateEnd)
			throws WebServiceException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_REPRODUCTION_USER_LIST)
                .append("?authToken=").append(URLEncoder.encode(authToken, "utf-8"))
				.append("&page=").append(page)
                .append("&pageSize=").append(pageSize);
		if (status != null) {
			url.append("&status=")
					.append(status);
		}
		if (category != null) {
			url.append("&category=")
					.append(category);
		}
		if (gender != null) {
			url.append("&gender=")
					.append(gender);
		}
		if (dateIni != null) {
			url.append("&dateIni=").append(dateIni);
		}
		if (dateEnd != null) {
			url.append("&dateEnd=").append(dateEnd);
		}
		return get(url.toString());
	}

	/**
	 * Fetches one reproduction entry by id as an open stream, with no token.
	 */
	public InputStream reproductionGet(long id) throws WebServiceException,
			IOException {
		return get(URL_REPRODUCTION_GET + "?id=" + id);
	}

    /**
     * Public reproduction search, built like donationList with an extra optional gender filter
     * appended after breed.
     */
    public InputStream reproductionList(int page, int pageSize, double latSw, double latNe,
			double lngSw, double lngNe, Integer category, Integer breed,
			Integer gender, Date dateIni, Date dateEnd, String order)
			throws WebServiceException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_REPRODUCTION_LIST)
                .append("?page=").append(page)
                .append("&pageSize=").append(pageSize)
				.append("&latSw=").append(latSw)
				.append("&latNe=").append(latNe)
				.append("&lngSw=").append(lngSw)
				.append("&lngNe=").append(lngNe)
				.append("&order=").append(order);
		if (category != null) {
			url.append("&category=").append(category);
		}
		if (breed != null) {
			url.append("&breed=").append(breed);
		}
		if (gender != null) {
			url.append("&gender=").append(gender);
		}
		if (dateIni != null) {
			url.append("&dateIni=").append(dateIni);
		}
		if (dateEnd != null) {
			url.append("&dateEnd=").append(dateEnd);
		}
		return get(url.toString());
	}

	/**
	 * Registers an account with a form post and returns the response body as UTF-8 text. Gender
	 * and birthday are added only when non-null, in their toString form.
	 */
	public String userAccountCreate(UserAccount user)
			throws WebServiceException {
		String content = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		params.add(new BasicNameValuePair("email", user.email));
		params.add(new BasicNameValuePair("name", user.name));
		params.add(new BasicNameValuePair("password", user.password));
		params.add(new BasicNameValuePair("lang", user.lang));
		if (user.gender != null) {
			params.add(new BasicNameValuePair("gender", user.gender.toString()));
		}
		if (user.birthday != null) {
			params.add(new BasicNameValuePair("birthday", user.birthday
					.toString()));
		}
		try {
			HttpClient client = new DefaultHttpClient(httpWithData);
			HttpPost post = new HttpPost(URL_USER_ACCOUNT_CREATE);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse resp = client.execute(post);
			// A 403 here is reported with the error_username_existis message; without this check,
			// verifyHttpStatus would report the same code as a generic unauthorized error.
			if (resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new WebServiceException(
						context.getString(R.string.error_username_existis));
			}
			verifyHttpStatus(resp);
			content = AppUtils.readString(resp.getEntity().getContent(),
					Charset.forName("utf-8"));
		} catch (IOException e) {
			verifyIOException(e);
		}
		return content;
	}

	/**
	 * Updates profile fields with a form post. The token, name, lang and showPhone are always
	 * sent, and the body is ignored.
	 */
	public void userAccountUpdate(String authToken, UserAccount user)
			throws WebServiceException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("authToken", authToken));
		params.add(new BasicNameValuePair("name", user.name));
		params.add(new BasicNameValuePair("lang", user.lang));
		params.add(new BasicNameValuePair("showPhone",
				String.valueOf(user.showPhone)));
		// TextUtils.isEmpty is true for both null and "", so an absent or blank phone is left out
		// of the form entirely.
		if (!TextUtils.isEmpty(user.phone)) {
			params.add(new BasicNameValuePair("phone", user.phone));
		}
		if (user.gender != null) {
			params.add(new BasicNameValuePair("gender", user.gender.toString()));
		}
		if (user.birthday != null) {
			params.add(new BasicNameValuePair("birthday", user.birthday
					.toString()));
		}
		try {
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_USER_ACCOUNT_UPDATE);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Fetches the current account's data as an open stream, identified only by the URL-encoded
	 * token.
	 */
	public InputStream userAccountGet(String authToken)
			throws WebServiceException, IOException {
		return get(URL_USER_ACCOUNT_GET + "?authToken="
				+ URLEncoder.encode(authToken, "utf-8"));
	}

	/**
	 * Sends an external access token, URL-encoded, in a GET and returns the open body stream. It
	 * repeats the steps of get without any special status mapping, so a 401 or 403 surfaces as
	 * UnauthorizedException from verifyHttpStatus.
	 */
	public InputStream userGooglePlusLogin(String accessToken)
			throws WebServiceException, IOException {
		String url = URL_USER_GOOGLE_PLUS_LOGIN + "?accessToken="
				+ URLEncoder.encode(accessToken, "utf-8");
		InputStream content = null;
		try {
			HttpClient client = new DefaultHttpClient(httpWithData);
			HttpGet get = new HttpGet(url);
			get.addHeader("Accept-Language", getAcceptLanguage());
			HttpResponse resp = client.execute(get);
			verifyHttpStatus(resp);
			// The stream is returned unconsumed; the caller must read and close it.
			content = resp.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);
		}
		return content;
	}

	/**
	 * Same steps as userGooglePlusLogin, sent to the other login endpoint.
	 */
	public InputStream userFacebookLogin(String accessToken)
			throws WebServiceException, IOException {
		String url = URL_USER_FACEBOOK_LOGIN + "?accessToken="
				+ URLEncoder.encode(accessToken, "utf-8");
		InputStream content = null;
		try {
			HttpClient client = new DefaultHttpClient(httpWithData);
			HttpGet get = new HttpGet(url);
			get.addHeader("Accept-Language", getAcceptLanguage());
			HttpResponse resp = client.execute(get);
			verifyHttpStatus(resp);
			content = resp.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);
		}
		return content;
	}

	/**
	 * Posts the token with the old and new password. A 403 is reported as an invalid current
	 * password before the generic mapping runs; a 401 still reaches verifyHttpStatus and becomes
	 * UnauthorizedException.
	 */
	public void userChangePassword(String authToken, String currentPassword,
			String password) throws WebServiceException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("authToken", authToken));
		params.add(new BasicNameValuePair("oldPassword", currentPassword));
		params.add(new BasicNameValuePair("newPassword", password));
		try {
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_USER_CHANGE_PASSWORD);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse resp = client.execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new WebServiceException(
						context.getString(R.string.error_invalid_current_password));
			}
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Asks the server to start password recovery for an email. A 404 is reported as user-not-found
	 * instead of the service-not-found message that verifyHttpStatus would give.
	 */
	public void userRecoverPassword(String username)
			throws WebServiceException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", username));
		try {
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_USER_RECOVER_PASSWORD);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse resp = client.execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new WebServiceException(
						context.getString(R.string.error_user_not_found));
			}
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Ends the session with an HTTP DELETE that carries the URL-encoded token. Any status that
	 * verifyHttpStatus lets through counts as success.
	 */
	public void userAccountLogoff(String authToken)
			throws WebServiceException, IOException {
		String url = URL_USER_ACCOUNT_LOGOFF + "?authToken="
				+ URLEncoder.encode(authToken, "utf-8");
		try {
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpDelete del = new HttpDelete(url);
			del.addHeader("Accept-Language", getAcceptLanguage());
			HttpResponse resp = client.execute(del);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Suggests addresses for a partial term, which is URL-encoded.
	 */
	public InputStream geoAddressSuggest(String term, Double lat, Double lng)
			throws WebServiceException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_GEO_ADDRESS_SUGGEST)
                .append("?term=")
                .append(URLEncoder.encode(term, "utf-8"));
		// The coordinates are appended only as a pair: if either one is null, both are dropped and
		// the term alone is sent.
		if (lat != null && lng != null) {
			url.append("&lat=").append(lat)
                    .append("&lng=").append(lng);
		}
		return get(url.toString());
	}

	/**
	 * Resolves free text to an address and returns the open stream. Unlike the id overload, a 404
	 * here gives the address-not-found message instead of the service-not-found one.
	 */
	public InputStream geoAddressGet(String term) throws WebServiceException,
			IOException {
		String url = URL_GEO_ADDRESS_GET + "?term="
				+ URLEncoder.encode(term, "utf-8");
		InputStream content = null;
		try {
			HttpClient client = new DefaultHttpClient(httpWithData);
			HttpGet get = new HttpGet(url);
			get.addHeader("Accept-Language", getAcceptLanguage());
			HttpResponse resp = client.execute(get);
			if (resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new WebServiceException(
						context.getString(R.string.error_address_not_found));
			}
			verifyHttpStatus(resp);
			content = resp.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);
		}
		return content;
	}

	/**
	 * Looks up an address by id through get, so a 404 here gives the service-not-found message.
	 */
	public InputStream geoAddressGet(long id) throws WebServiceException,
			IOException {
		return get(URL_GEO_ADDRESS_GET + "?id=" + id);
	}

	/**
	 * Sends a contact message about a lost-and-found entry as a form post. All five fields are
	 * added even when a value is null, and the response body is ignored.
	 */
	public void lostFoundContact(int id, String name, String phone,
			String email, String message) throws WebServiceException,
			IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("id", String.valueOf(id)));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("message", message));
		try {
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_LOST_FOUND_CONTACT);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Same five-field contact form as lostFoundContact, posted to the donation endpoint.
	 */
	public void donationContact(int id, String name, String phone,
			String email, String message) throws WebServiceException,
			IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("id", String.valueOf(id)));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("message", message));
		try {
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_DONATION_CONTACT);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Same five-field contact form as lostFoundContact, posted to the reproduction endpoint.
	 */
	public void reproductionContact(int id, String name, String phone,
			String email, String message) throws WebServiceException,
			IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("id", String.valueOf(id)));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("message", message));
		try {
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_REPRODUCTION_CONTACT);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

    /**
     * Creates a lost-and-found entry as a multipart post: UTF-8 text parts plus one file part per
     * picture. The progress listener is handed to the entity before any part is added.
     */
    public void lostFoundCreate(String authToken, Pet vo, ProgressListener progressListener)
			throws WebServiceException, IOException {
		try {
			Charset charset = Charset.forName("utf-8");
			MultipartBrowserEntity entity = new MultipartBrowserEntity();
			entity.setProgressListener(progressListener);
			// The fields below are added unconditionally. vo.lostFoundDate and vo.files must be
			// non-null, or toString and the loop throw NullPointerException before any request is
			// sent.
			entity.addPart("authToken", new StringBody(authToken, charset));
			entity.addPart("report",
					new StringBody(String.valueOf(vo.report), charset));
			entity.addPart(
					"petCategoryId",
					new StringBody(String.valueOf(vo.petCategoryId), charset));
			entity.addPart("petCategoryName", new StringBody(
					vo.petCategoryName, charset));
			entity.addPart("lostFoundDate",
					new StringBody(vo.lostFoundDate.toString(), charset));
			entity.addPart("description",
					new StringBody(vo.description, charset));
			entity.addPart("geoAddressId", new StringBody(
					String.valueOf(vo.geoAddressId), charset));
			// A breed id above 0 sends both the breed id and the breed name; the gender check
			// below follows the same rule, so 0 means not given.
			if (vo.petBreedId > 0) {
				entity.addPart(
						"petBreedId",
						new StringBody(String.valueOf(vo.petBreedId), charset));
				entity.addPart("petBreedName", new StringBody(vo.petBreedName,
						charset));
			}
			if (vo.gender > 0) {
				entity.addPart("gender",
						new StringBody(String.valueOf(vo.gender), charset));
			}
			// Every picture goes under the same field name, pictures[], and is always labelled
			// image/jpeg, whatever the file holds. An empty list sends no picture parts.
			for (File file : vo.files) {
				entity.addPart("pictures[]", new FileBody(file, "image/jpeg"));
			}

			// The request is executed only after the whole body has been assembled; the response
			// body is ignored.
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost callPost = new HttpPost(URL_LOST_FOUND_CREATE);
			callPost.addHeader("Accept-Language", getAcceptLanguage());
			callPost.setEntity(entity);
			HttpResponse resp = client.execute(callPost);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

    /**
     * Creates a reproduction entry as a multipart post shaped like lostFoundCreate, but without
     * report or date. Gender is always sent here, even when 0.
     */
    public void reproductionCreate(String authToken, Pet vo, ProgressListener progressListener)
			throws WebServiceException, IOException {
		try {
			Charset charset = Charset.forName("utf-8");
			MultipartBrowserEntity entity = new MultipartBrowserEntity();
			entity.setProgressListener(progressListener);
			entity.addPart("authToken", new StringBody(authToken, charset));
			entity.addPart("petCategoryId",
					new StringBody(String.valueOf(vo.petCategoryId), charset));
			entity.addPart("petCategoryName", new StringBody(
					vo.petCategoryName, charset));
			entity.addPart("gender",
					new StringBody(String.valueOf(vo.gender), charset));
			entity.addPart("description",
					new StringBody(vo.description, charset));
			entity.addPart("geoAddressId", new StringBody(
					String.valueOf(vo.geoAddressId), charset));
			if (vo.petBreedId > 0) {
				entity.addPart(
						"petBreedId",
						new StringBody(String.valueOf(vo.petBreedId), charset));
				entity.addPart("petBreedName", new StringBody(vo.petBreedName,
						charset));
			}
			for (File file : vo.files) {
				entity.addPart("pictures[]", new FileBody(file, "image/jpeg"));
			}

			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_REPRODUCTION_CREATE);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(entity);
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

    /**
     * Creates a donation entry as a multipart post shaped like lostFoundCreate, but without report
     * or date; gender is sent only when above 0.
     */
    public void donationCreate(String authToken, Pet vo, ProgressListener progressListener)
			throws WebServiceException, IOException {
		try {
			Charset charset = Charset.forName("utf-8");
			MultipartBrowserEntity entity = new MultipartBrowserEntity();
			entity.setProgressListener(progressListener);
			entity.addPart("authToken", new StringBody(authToken, charset));
			entity.addPart("petCategoryId",
					new StringBody(String.valueOf(vo.petCategoryId), charset));
			entity.addPart("petCategoryName", new StringBody(vo.petCategoryName, charset));
			entity.addPart("description", new StringBody(vo.description, charset));
			entity.addPart("geoAddressId", new StringBody(
					String.valueOf(vo.geoAddressId), charset));
			if (vo.petBreedId > 0) {
				entity.addPart(
						"petBreedId",
						new StringBody(String.valueOf(vo.petBreedId), charset));
				entity.addPart("petBreedName", new StringBody(vo.petBreedName,
						charset));
			}
			if (vo.gender > 0) {
				entity.addPart("gender",
						new StringBody(String.valueOf(vo.gender), charset));
			}
			for (File file : vo.files) {
				entity.addPart("pictures[]", new FileBody(file, "image/jpeg"));
			}

			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_DONATION_CREATE);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(entity);
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Updates a lost-and-found entry as a multipart post. It adds id and status, and it has no
	 * progress listener and no picture parts, so only text fields are posted.
	 */
	public void lostFoundUpdate(String authToken, Pet vo)
			throws WebServiceException, IOException {
		try {
			Charset charset = Charset.forName("utf-8");
			MultipartBrowserEntity entity = new MultipartBrowserEntity();
			entity.addPart("authToken", new StringBody(authToken, charset));
			entity.addPart("id", new StringBody(String.valueOf(vo.id), charset));
			entity.addPart("status",
					new StringBody(String.valueOf(vo.status), charset));
			entity.addPart("report",
					new StringBody(String.valueOf(vo.report), charset));
			entity.addPart(
					"petCategoryId",
					new StringBody(String.valueOf(vo.petCategoryId), charset));
			entity.addPart("petCategoryName", new StringBody(
					vo.petCategoryName, charset));
			// The date is sent under the field name petDate here, while lostFoundCreate sends the
			// same value as lostFoundDate.
			entity.addPart("petDate",
					new StringBody(vo.lostFoundDate.toString(), charset));
			entity.addPart("description",
					new StringBody(vo.description, charset));
			entity.addPart("geoAddressId", new StringBody(
					String.valueOf(vo.geoAddressId), charset));
			if (vo.petBreedId > 0) {
				entity.addPart(
						"petBreedId",
						new StringBody(String.valueOf(vo.petBreedId), charset));
				entity.addPart("petBreedName", new StringBody(vo.petBreedName,
						charset));
			}
			if (vo.gender > 0) {
				entity.addPart("gender",
						new StringBody(String.valueOf(vo.gender), charset));
			}

			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_LOST_FOUND_UPDATE);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(entity);
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Updates a reproduction entry with id, status and text fields and no pictures. Gender is
	 * always sent, as in reproductionCreate.
	 */
	public void reproductionUpdate(String authToken, Pet vo)
			throws WebServiceException, IOException {
		try {
			Charset charset = Charset.forName("utf-8");
			MultipartBrowserEntity entity = new MultipartBrowserEntity();
			entity.addPart("authToken", new StringBody(authToken, charset));
			entity.addPart("id", new StringBody(String.valueOf(vo.id), charset));
			entity.addPart("status",
					new StringBody(String.valueOf(vo.status), charset));
			entity.addPart(
					"petCategoryId",
					new StringBody(String.valueOf(vo.petCategoryId), charset));
			entity.addPart("petCategoryName", new StringBody(
					vo.petCategoryName, charset));
			entity.addPart("gender",
					new StringBody(String.valueOf(vo.gender), charset));
			entity.addPart("description",
					new StringBody(vo.description, charset));
			entity.addPart("geoAddressId", new StringBody(
					String.valueOf(vo.geoAddressId), charset));
			if (vo.petBreedId > 0) {
				entity.addPart(
						"petBreedId",
						new StringBody(String.valueOf(vo.petBreedId), charset));
				entity.addPart("petBreedName", new StringBody(vo.petBreedName,
						charset));
			}
			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_REPRODUCTION_UPDATE);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(entity);
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

    /**
     * Updates a donation entry with id, status and text fields and no pictures; gender is sent
     * only when above 0.
     */
    public void donationUpdate(String authToken, Pet vo)
			throws WebServiceException, IOException {
		try {
			Charset charset = Charset.forName("utf-8");
			MultipartBrowserEntity entity = new MultipartBrowserEntity();
			entity.addPart("authToken", new StringBody(authToken, charset));
			entity.addPart("id", new StringBody(String.valueOf(vo.id), charset));
			entity.addPart("status",
					new StringBody(String.valueOf(vo.status), charset));
			entity.addPart("petCategoryId",
					new StringBody(String.valueOf(vo.petCategoryId), charset));
			entity.addPart("petCategoryName", new StringBody(vo.petCategoryName, charset));
			entity.addPart("description", new StringBody(vo.description, charset));
			entity.addPart("geoAddressId", new StringBody(
					String.valueOf(vo.geoAddressId), charset));
			if (vo.petBreedId > 0) {
				entity.addPart(
						"petBreedId",
						new StringBody(String.valueOf(vo.petBreedId), charset));
				entity.addPart("petBreedName", new StringBody(vo.petBreedName,
						charset));
			}
			if (vo.gender > 0) {
				entity.addPart("gender",
						new StringBody(String.valueOf(vo.gender), charset));
			}

			HttpClient client = new DefaultHttpClient(httpNoData);
			HttpPost post = new HttpPost(URL_DONATION_UPDATE);
			post.addHeader("Accept-Language", getAcceptLanguage());
			post.setEntity(entity);
			HttpResponse resp = client.execute(post);
			verifyHttpStatus(resp);
		} catch (IOException e) {
			verifyIOException(e);
		}
	}

	/**
	 * Shared GET used by most read calls. It runs with httpWithData, so the 20000 ms read timeout
	 * applies, checks the status and returns the unconsumed entity stream. The caller owns that
	 * stream and must read and close it. A failed request throws and never returns null from the
	 * IOException path.
	 */
	private InputStream get(String url) throws WebServiceException {
		InputStream content = null;
		try {
			HttpClient client = new DefaultHttpClient(httpWithData);
			HttpGet get = new HttpGet(url);
			get.addHeader("Accept-Language", getAcceptLanguage());
			HttpResponse resp = client.execute(get);
			verifyHttpStatus(resp);
			content = resp.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);
		}
		return content;
	}

	/**
	 * Uses Locale.toString of the current configuration, which joins language and country with an
	 * underscore; for example, a Brazilian Portuguese locale gives pt_BR.
	 */
	private String getAcceptLanguage() {
		return context.getResources().getConfiguration().locale.toString();
	}

	/**
	 * Maps status codes to exceptions: 400 gives the bad-request message, 401 and 403 both give
	 * UnauthorizedException, 404 gives service-not-found, and 500 passes the server's reason
	 * phrase through as the message. Every other code, including success codes and errors such as
	 * 503, returns normally, and the caller goes on to use the response. Each thrown case first
	 * logs the reason phrase under the tag PelleVik.
	 */
	private void verifyHttpStatus(HttpResponse resp)
			throws WebServiceException {
		StatusLine statusLine = resp.getStatusLine();
		switch (statusLine.getStatusCode()) {
		case HttpURLConnection.HTTP_BAD_REQUEST:
			Log.e("PelleVik", statusLine.getReasonPhrase());
			throw new WebServiceException(
					context.getString(R.string.error_bad_request));
		case HttpURLConnection.HTTP_UNAUTHORIZED:
		case HttpURLConnection.HTTP_FORBIDDEN:
			Log.e("PelleVik", statusLine.getReasonPhrase());
			throw new UnauthorizedException(
					context.getString(R.string.error_unauthorized));
		case HttpURLConnection.HTTP_NOT_FOUND:
			Log.e("PelleVik", statusLine.getReasonPhrase());
			throw new WebServiceException(
					context.getString(R.string.error_service_not_found));
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			Log.e("PelleVik", statusLine.getReasonPhrase());
			throw new WebServiceException(statusLine.getReasonPhrase());
		}
	}

	/**
	 * Always throws, so code after a catch that calls it runs only when no IOException occurred.
	 * In every branch the original exception is kept as the cause.
	 */
	private void verifyIOException(IOException e) throws WebServiceException {
		// Read and connect timeouts both give the connect-timeout message; SocketException and
		// UnknownHostException, as when a host name cannot be resolved, give the connection
		// message.
		if (e instanceof SocketTimeoutException
				|| e instanceof ConnectTimeoutException) {
			throw new WebServiceException(
					context.getString(R.string.error_connect_timeout), e);
		} else if (e instanceof SocketException
				|| e instanceof UnknownHostException) {
			throw new WebServiceException(
					context.getString(R.string.error_connection), e);
		} else {
			// Any other IOException, such as an unsupported encoding, is passed on with its own
			// message.
			throw new WebServiceException(e.getMessage(), e);
		}
	}
}
