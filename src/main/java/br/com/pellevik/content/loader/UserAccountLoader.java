/*
 * Finds the app's account, gets an auth token for it and loads the account record from the web
 * service, all in the background. The steps run in that order and each needs the one before, so a
 * missing account or token stops the chain before any request is sent. deliverResult caches the
 * account it hands out, onStartLoading replays that cache or starts a new fetch, and onReset
 * clears both the cache and the stored error.
 */
package br.com.pellevik.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.pellevik.R;
import br.com.pellevik.app.account.UserAccountUtils;
import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.http.UnauthorizedException;
import br.com.pellevik.content.model.UserAccount;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Loads the signed-in user's account through PelleVikWS using an auth token from AccountManager. A
 * missing account, a missing token, and parse or network errors all end in a null result, with the
 * cause in getException.
 */
public class UserAccountLoader extends AsyncTaskLoader<UserAccount> {

	/**
	 * Only this top-level key is read; the account fields sit in the object under it.
	 */
	private static final String KEY_DATA = "data";
	
	private static final String KEY_ID = "id";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_NAME = "name";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_BIRTHDAY = "birthday";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_LANG = "lang";
	private static final String KEY_SHOW_PHONE = "showPhone";
	private static final String KEY_CREATED_DATE = "createdDate";

	/**
	 * A null result empties this cache, so the next start fetches again.
	 */
	private UserAccount data;
	private Exception exception;

	public UserAccountLoader(Context context) {
		
		super(context);
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(UserAccount data) {
		
		this.data = data;
		// A reset loader keeps neither result nor error, and it is no longer started, so nothing
		// is passed on.
		if(isReset()) {
			this.data = null;
			this.exception = null;
		}
		
		if(isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public UserAccount loadInBackground() {
		
		JsonReader r = null;
		try {
			
			Context context = getContext();
			// Stays null unless a data object is parsed, so a reply without one returns null and
			// this call sets no exception.
			UserAccount user = null;
			Account account = UserAccountUtils.getAccount(context);
			if(account != null) {

				final AccountManager am = AccountManager.get(context);
				// Blocks until the authenticator answers, which is why it runs here off the main
				// thread; false asks for no notification when user action is needed. Its checked
				// exceptions end up in the catch below.
				final String token = am.blockingGetAuthToken(account, "br.com.pellevik", false);
				// With a null token no request is sent: UnauthorizedException is stored, user
				// stays null, and null is returned.
				if(token != null) {
	
					PelleVikWS ws = PelleVikWS.getInstance(context);
					// The token is the only credential sent with the request.
					InputStream is = ws.userAccountGet(token);
						
		        	r = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		        	r.beginObject();
			        while (r.hasNext()) {
			            String name = r.nextName();
			            if(name.equals(KEY_DATA)) {
			            	
			            	user = new UserAccount();
			        		r.beginObject();
			        		
                       		while (r.hasNext()) {
                                name = r.nextName();
                    			if(name.equals(KEY_ID)) {
                    				user.id = r.nextInt();
                    			} else if(name.equals(KEY_EMAIL)) {
                    				user.email = r.nextString();
                    			} else if(name.equals(KEY_LANG)) {
                    				user.lang = r.nextString();
                    			} else if(name.equals(KEY_NAME)) {
                    				user.name = r.nextString();
                    			} else if(name.equals(KEY_PHONE)) {
                    				
                    				try{
                    					user.phone = r.nextString();
                    				} catch(Exception e){
                    					r.nextNull();
                    				}
                    			} else if(name.equals(KEY_GENDER)) {
                    				
                    				// A JSON null gender makes nextInt throw and nextNull consumes
                    				// it; a number sent as a string is still read by nextInt.
                    				try{
                    					user.gender = r.nextInt();
                    				} catch(Exception e){
                    					r.nextNull();
                    				}
                    			} else if(name.equals(KEY_BIRTHDAY)) {
                    				
                    				// A JSON null birthday makes nextString throw before
                    				// Date.valueOf runs, and nextNull then consumes the null. A
                    				// string not in yyyy-mm-dd form is already consumed and leaves
                    				// the birthday unset.
                    				try{
                        				String strDate = r.nextString();
                    					user.birthday = Date.valueOf(strDate);
                    				} catch(Exception e){
                    					if(!(e instanceof IllegalArgumentException))
                    						r.nextNull();
                    				}
                    			} else if(name.equals(KEY_SHOW_PHONE)) {
                    				// No null guard here; anything but a JSON boolean fails the
                    				// load.
                    				user.showPhone = r.nextBoolean();
                    			} else if(name.equals(KEY_CREATED_DATE)) {
                    				// Needs the Timestamp text form yyyy-mm-dd hh:mm:ss with an
                    				// optional fraction; other text or a null fails the whole
                    				// load.
                    				user.createdDate = Timestamp.valueOf(r.nextString());
                    			} else{
                    				r.skipValue();
                    			}
                    		}
                    		r.endObject();
			            	
			            } else {
			            	r.skipValue();
			            }
			        }
			        r.endObject();
			        // Closing the reader also closes the response stream; on failure the catch
			        // does it instead.
			        r.close();
			        
				} else
					exception = new UnauthorizedException(context.getString(R.string.error_unauthorized));
			}else
				exception = new Exception(context.getString(R.string.error_user_not_authenticated));
	        
	        // Reached on every path that does not throw: the parsed account, or null after a
	        // missing account, a missing token or a reply without data.
	        return user;
	        
		} catch(Exception e) {
			
			Log.e("PelleVik", "Error loading user account.", e);
			// Stays for getException until a reset or a later failure; the missing-token and
			// missing-account paths store theirs without logging.
			exception = e;
			AppUtils.closeQuietly(r);
		}
		
		return null;
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// The cache goes with the reset, so a later start loads afresh.
		data = null;
		exception = null;
	}
	
	@Override
	protected void onStartLoading() {

		if(data != null) {
			deliverResult(data);
		}
		
		// A cached account with no flagged content change is reused without a token request or
		// network call.
		if(takeContentChanged() || data == null) {
			forceLoad();
		}
	}
}
