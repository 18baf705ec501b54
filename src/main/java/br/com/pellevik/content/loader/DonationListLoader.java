/*
 * Fetches one page of donation listings from PelleVikWS on a background thread and parses the JSON
 * reply into a DonationList. The constructor fixes the page and filter values. loadInBackground
 * streams and parses the reply, deliverResult caches what it returns, and onStartLoading
 * redelivers that cache or forces a new load when there is none. Any request or parse failure
 * loses the whole page and yields null.
 */
package br.com.pellevik.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.pellevik.content.http.PelleVikWS;
import br.com.pellevik.content.model.DonationList;
import br.com.pellevik.content.model.Pet;
import br.com.pellevik.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Loads one page of donation pets from PelleVikWS and caches the last page delivered. A failed load
 * delivers null and keeps the cause in exception until reset.
 */
public class DonationListLoader extends AsyncTaskLoader<DonationList> {

  /**
   * Keys of the list reply: "count" and "list" sit at the top level, and the rest sit inside each
   * pet object, where coordinates arrive as "lat" and "lng".
   */
  private static final String KEY_COUNT = "count";
  private static final String KEY_LIST = "list";
  private static final String KEY_ID = "id";
  private static final String KEY_PET_CATEGORY_NAME = "petCategoryName";
  private static final String KEY_PET_BREED_NAME = "petBreedName";
  private static final String KEY_STATE = "state";
  private static final String KEY_CITY = "city";
  private static final String KEY_NEIGHBORHOOD = "neighborhood";
  private static final String KEY_LATITUDE = "lat";
  private static final String KEY_LONGITUDE = "lng";
  private static final String KEY_THUMB_URL = "thumbUrl";
  private static final String KEY_CREATED_DATE = "createdDate";

  /**
   * Page and filter values, set only by the constructor and passed unchanged to donationList on
   * every load.
   */
  private int page;
  private int pageSize;
  private double latSw;
  private double latNe;
  private double lngSw;
  private double lngNe;
  private Integer petCategoryId;
  private Integer petBreedId;
  private Date dateIni;
  private Date dateEnd;
  private String order;

  private DonationList data;
  private Exception exception;

  public DonationListLoader(Context context, int page, int pageSize, double latSw, double latNe,
      double lngSw, double lngNe, Integer petCategoryId, Integer petBreedId,
      Date dateIni, Date dateEnd, String order) {
    super(context);

    this.page = page;
    this.pageSize = pageSize;
    this.latSw = latSw;
    this.latNe = latNe;
    this.lngSw = lngSw;
    this.lngNe = lngNe;
    this.petCategoryId = petCategoryId;
    this.petBreedId = petBreedId;
    this.dateIni = dateIni;
    this.dateEnd = dateEnd;
    this.order = order;
  }

  public Exception getException() {
    return exception;
  }

  @Override
  public void deliverResult(DonationList result) {
    // The result is cached before the reset check, so a reset loader drops both the result and any
    // stored failure; only a started loader forwards it, while a stopped one keeps it for
    // onStartLoading.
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
  public DonationList loadInBackground() {
    JsonReader reader = null;
    try {
      Context context = getContext();

      InputStream is = PelleVikWS.getInstance(context)
          .donationList(page, pageSize, latSw, latNe, lngSw, lngNe, petCategoryId, petBreedId,
              dateIni, dateEnd, order);

      reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));

      // This local shadows the cache field, which is filled only when the result reaches
      // deliverResult.
      DonationList data = new DonationList();

      reader.beginObject();

      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals(KEY_COUNT)) {
          data.count = reader.nextInt();
        } else if (name.equals(KEY_LIST)) {
          reader.beginArray();
          while (reader.hasNext()) {

            // The list is created on the first element, so an empty "list" array leaves data.list
            // as DonationList initialised it.
            if (data.list == null) data.list = new ArrayList<Pet>();
            Pet pet = new Pet();
            // Every pet in this reply is marked a donation, because no key in the items sets the
            // report type.
            pet.report = Pet.REPORT_DONATION;

            data.list.add(pet);

            reader.beginObject();

            while (reader.hasNext()) {
              name = reader.nextName();

              if (name.equals(KEY_ID)) {
                pet.id = reader.nextInt();
              } else if (name.equals(KEY_PET_CATEGORY_NAME)) {
                pet.petCategoryName = reader.nextString();
              } else if (name.equals(KEY_PET_BREED_NAME)) {
                // nextString throws on a JSON null, and the catch consumes that null with
                // nextNull, leaving the field unset; unguarded fields such as category name, state
                // and city fail the whole load on a null.
                try {
                  pet.petBreedName = reader.nextString();
                } catch (Exception e) {
                  reader.nextNull();
                }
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
              } else if (name.equals(KEY_THUMB_URL)) {
                try {
                  pet.thumbUrl = reader.nextString();
                } catch (Exception e) {
                  reader.nextNull();
                }
              } else if (name.equals(KEY_CREATED_DATE)) {
                // Timestamp.valueOf needs the yyyy-[m]m-[d]d hh:mm:ss[.f...] form; other text
                // throws and the whole page is lost.
                pet.createdDate = Timestamp.valueOf(reader.nextString());
              } else {
                // Unknown keys are skipped, so extra fields in the reply do not break parsing.
                reader.skipValue();
              }
            }

            reader.endObject();
          }
          reader.endArray();
        } else {
          reader.skipValue();
        }
      }

      reader.endObject();

      // The reader is closed here on success; on failure the catch hands it to
      // AppUtils.closeQuietly.
      reader.close();

      return data;

    } catch (Exception e) {
      // The cause is kept for getException, and the null returned below is delivered and cached
      // like any result, so the next start loads again.
      Log.e("PelleVik", "Error loading donation list.", e);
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
