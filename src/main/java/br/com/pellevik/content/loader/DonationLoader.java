/*
 * Fetches a single donation record by id from PelleVikWS on a background thread and parses the
 * reply's "data" object into a Pet marked as a donation, including its picture list.
 * loadInBackground builds the Pet, deliverResult caches it and forwards it only while the loader
 * is started, and onStartLoading redelivers the cache or forces a load when none is held. Any
 * request or parse failure returns null and keeps its cause for getException.
 */
package br.com.pellevik.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;

public class DonationLoader extends AsyncTaskLoader<Pet> {

  /**
   * Only the top-level "data" object is read; the other keys name its fields, with coordinates
   * spelled "latitude" and "longitude".
   */
  private static final String KEY_DATA = "data";
  private static final String KEY_ID = "id";
  private static final String KEY_USER_ID = "userId";
  private static final String KEY_STATUS = "status";
  private static final String KEY_PET_CATEGORY_ID = "petCategoryId";
  private static final String KEY_PET_CATEGORY_NAME = "petCategoryName";
  private static final String KEY_PET_BREED_ID = "petBreedId";
  private static final String KEY_PET_BREED_NAME = "petBreedName";
  private static final String KEY_GENDER = "gender";
  private static final String KEY_DESCRIPTION = "description";
  private static final String KEY_GEO_ADDRESS_ID = "geoAddressId";
  private static final String KEY_STATE = "state";
  private static final String KEY_CITY = "city";
  private static final String KEY_NEIGHBORHOOD = "neighborhood";
  private static final String KEY_LATITUDE = "latitude";
  private static final String KEY_LONGITUDE = "longitude";
  private static final String KEY_CREATED_DATE = "createdDate";
  private static final String KEY_THUMB_URL = "thumbUrl";
  private static final String KEY_URL = "url";
  private static final String KEY_PICTURES = "pictures";
  private static final String KEY_CONTACT_PHONE = "contactPhone";

  /**
   * Record to fetch, fixed for this loader's lifetime and passed to donationGet on every load.
   */
  private long id;

  private Pet data;
  private Exception exception;

  public DonationLoader(Context context, long id) {
    super(context);

    this.id = id;
  }

  /**
   * Cause of the last failed load; only a reset clears it, so it is still set after a later
   * successful load.
   */
  public Exception getException() {
    return exception;
  }

  @Override
  public void deliverResult(Pet result) {
    // The Pet is cached before the reset check, so a reset loader drops both the Pet and any
    // stored failure; a stopped loader keeps the Pet for onStartLoading instead of forwarding it.
    data = result;

    if (isReset()) {
      data = null;
      exception = null;
    }

    if (isStarted()) {
      super.deliverResult(result);
    }
  }

  @Override
  public Pet loadInBackground() {
    JsonReader reader = null;
    try {
      Context context = getContext();

      InputStream is = PelleVikWS.getInstance(context).donationGet(id);

      reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));

      Pet pet = new Pet();
      // The report type is preset because no key read below sets it; a "report" key in the reply
      // would be skipped.
      pet.report = Pet.REPORT_DONATION;

      reader.beginObject();

      // Without a "data" key the loop only skips values, and the Pet comes back with just its
      // report type set.
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals(KEY_DATA)) {
          reader.beginObject();

          while (reader.hasNext()) {
            name = reader.nextName();

            if (name.equals(KEY_ID)) {
              pet.id = reader.nextInt();
            } else if (name.equals(KEY_USER_ID)) {
              pet.userId = reader.nextInt();
            } else if (name.equals(KEY_STATUS)) {
              pet.status = reader.nextInt();
            } else if (name.equals(KEY_PET_CATEGORY_ID)) {
              pet.petCategoryId = reader.nextInt();
            } else if (name.equals(KEY_PET_CATEGORY_NAME)) {
              pet.petCategoryName = reader.nextString();
            } else if (name.equals(KEY_PET_BREED_ID)) {
              pet.petBreedId = reader.nextInt();
            } else if (name.equals(KEY_PET_BREED_NAME)) {
              // nextString throws on a JSON null and the catch consumes that null, leaving the
              // field unset; unguarded string fields such as category name, state, city, url and
              // contactPhone fail the whole load on a null.
              try {
                pet.petBreedName = reader.nextString();
              } catch (Exception e) {
                reader.nextNull();
              }
            } else if (name.equals(KEY_GENDER)) {
              pet.gender = reader.nextInt();
            } else if (name.equals(KEY_DESCRIPTION)) {
              try {
                pet.description = reader.nextString();
              } catch (Exception e) {
                reader.nextNull();
              }
            } else if (name.equals(KEY_GEO_ADDRESS_ID)) {
              pet.geoAddressId = reader.nextInt();
            } else if (name.equals(KEY_STATE)) {
              pet.state = reader.nextString();
            } else if (name.equals(KEY_CITY)) {
              pet.city = reader.nextString();
            } else if (name.equals(KEY_NEIGHBORHOOD)) {
              try {
                pet.neighborhood = reader.nextString();
              } catch (Exception e) {
                reader.nextNull();
              }
            } else if (name.equals(KEY_LATITUDE)) {
              pet.latitude = reader.nextDouble();
            } else if (name.equals(KEY_LONGITUDE)) {
              pet.longitude = reader.nextDouble();
            } else if (name.equals(KEY_CREATED_DATE)) {
              // Timestamp.valueOf accepts only yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other text
              // throws and the whole record is lost.
              pet.createdDate = Timestamp.valueOf(reader.nextString());
            } else if (name.equals(KEY_THUMB_URL)) {
              try {
                pet.thumbUrl = reader.nextString();
              } catch (Exception e) {
                reader.nextNull();
              }
            } else if (name.equals(KEY_URL)) {
              pet.url = reader.nextString();
            } else if (name.equals(KEY_PICTURES)) {
              // Three is only the starting capacity: more pictures grow the list, an empty array
              // gives a zero-length array, and a null in place of the array makes beginArray
              // throw.
              ArrayList<String> pictures = new ArrayList<String>(3);
              reader.beginArray();
              while (reader.hasNext()) {
                pictures.add(reader.nextString());
              }
              reader.endArray();

              String[] array = new String[pictures.size()];
              // toArray fills the exactly sized array and returns it.
              pet.pictures = pictures.toArray(array);
            } else if (name.equals(KEY_CONTACT_PHONE)) {
              pet.contactPhone = reader.nextString();
            }
            else {
              // Unknown keys are skipped, so extra fields in the reply do not break parsing.
              reader.skipValue();
            }
          }

          reader.endObject();

        } else {
          reader.skipValue();
        }
      }

      reader.endObject();

      reader.close();

      return pet;

    } catch (Exception e) {
      // The cause is kept for getException; the null returned below is delivered and cached as no
      // Pet, so the next start loads again.
      Log.e("PelleVik", "Error loading lost and found.", e);
      exception = e;
      AppUtils.closeQuietly(reader);
    }

    return null;
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();
    // The cache goes with the reset, so a later start loads afresh.
    data = null;
    exception = null;
  }

  @Override
  protected void onStartLoading() {
    if (data != null) {
      deliverResult(data);
    }

    if (takeContentChanged() || data == null) {
      // If the data has changed since the last time it was loaded
      // or is not currently available, start a load.
      forceLoad();
    }
  }
}
