/*
 * Base screen for viewing one report. It sets up the shared layout, whose toolbar background fades
 * in as the page scrolls over the gallery and whose title slides in once the gallery is out of
 * view. It also gives subclasses helpers for the gallery, map, action buttons and load-error
 * states. A subclass loads its data, sets title and subtitle, calls the create helpers, and
 * supplies the share link and the reload step behind the retry button. Each start of the screen
 * sends a screen-view hit to the app's analytics tracker.
 */
package br.com.pellevik.app;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.pellevik.R;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.view.AbstractAnimationListener;
import br.com.pellevik.view.ScrollView;
import br.com.pellevik.widget.GalleryAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

public abstract class AbstractViewActivity extends AppCompatActivity {


    /**
     * Toolbar texts, set by the subclass once data loads; they are read when the slide-in
     * animation starts.
     */
    protected String title;
    protected String subtitle;

    /**
     * True while the toolbar shows no title, so each slide animation runs once per threshold
     * crossing rather than on every scroll event.
     */
    private boolean noTitle = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.pellevik_view);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setSubtitle("");

        final View toolbarBg = findViewById(R.id.toolbarBg);

        // Gallery height in pixels. The scroll offset is divided by it, so the background is fully
        // opaque just as the gallery scrolls out of view.
        final float alphaSpeed = getResources().getDimension(R.dimen.view_gallery_height);
        // Starts transparent so the gallery shows through the toolbar at the top of the page.
        toolbarBg.setAlpha(0);

        final View toolbarLayout = findViewById(R.id.toolbarLayout);

        final TextView toolbarTitle = (TextView)findViewById(R.id.toolbarTitle);
        final TextView toolbarSubtitle = (TextView)findViewById(R.id.toolbarSubtitle);

        ScrollView scrollView =(ScrollView) findViewById(R.id.scrollView);
        scrollView.setOnScrollViewListener(new ScrollView.OnScrollViewListener(){

            @Override
            public void onScrollChanged(ScrollView v, int l, int t, int oldl, int oldt) {

                // Example: with a 300 px gallery, a scroll of 150 gives alpha 0.5, and a scroll of
                // 300 or more gives 1 or above, which brings in the title.
                float a = t / alphaSpeed;
                toolbarBg.setAlpha(a);

                if (a >= 1) {
                    // Text is set at animation start so it moves in with the layout.
                    if (noTitle) {
                        Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.abc_slide_in_bottom);
                        anim.setAnimationListener(new AbstractAnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                toolbarTitle.setText(title);
                                toolbarSubtitle.setText(subtitle);
                            }
                        });
                        toolbarLayout.startAnimation(anim);
                        noTitle = false;
                    }
                } else {

                    // Back under the threshold the title slides out; the text is cleared only at
                    // the end, so it stays visible while leaving.
                    if (!noTitle) {
                        Animation anim = AnimationUtils.loadAnimation(v.getContext(),R.anim.abc_slide_out_bottom);
                        anim.setAnimationListener(new AbstractAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                toolbarTitle.setText("");
                                toolbarSubtitle.setText("");
                            }
                        });
                        toolbarLayout.startAnimation(anim);
                        noTitle = true;
                    }

                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) item closes the screen; any other item returns false so it counts as
        // unhandled.
        boolean returnValue = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                returnValue = false;
        }
        return returnValue;
    }

    @Override
    protected void onStart() {
        super.onStart();

        PelleVikApplication app = (PelleVikApplication) getApplication();
        Tracker tracker = app.getTracker();
        // The runtime class name is sent, so each subclass reports its own screen name.
        tracker.setScreenName(getClass().getName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Wires the call, contact and share buttons. report and id are forwarded to the contact
     * screen, and phone decides whether calling is offered.
     */
    protected void createViewButtons(final int report, final int id, final String phone) {


        // TextUtils.isEmpty is true for null as well as "", so a missing phone hides both the call
        // button and the number.
        if (TextUtils.isEmpty(phone)) {
            findViewById(R.id.callButton).setVisibility(View.GONE);
            findViewById(R.id.phoneText).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.phoneText)).setText(phone);

            findViewById(R.id.callButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // ACTION_CALL places the call directly instead of opening the dialer, which on
                    // Android needs the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(AppUtils.toPhoneUri(phone));
                    startActivity(intent);
                }
            });
        }

        findViewById(R.id.contactButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), ContactActivity.class);
                // The contact screen reads its id and report back under these extra keys.
                intent.putExtra("br.com.pellevik.id", id);
                intent.putExtra("br.com.pellevik.report", report);
                startActivity(intent);
            }
        });



        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                // getShareUrl is called at click time, so the subclass's data must be loaded
                // before the button is pressed.
                intent.putExtra(Intent.EXTRA_TEXT, getShareUrl());
                startActivity(Intent.createChooser(intent, getString(R.string.Share_via)));
            }
        });

    }

    protected abstract String getShareUrl();


    /**
     * Fills the picture pager and keeps a "showing x of n" counter in step with the selected page.
     */
    protected void createViewGallery(final String[] pictures) {

        final TextView galleryText = (TextView) findViewById(R.id.galleryText);
        galleryText.setText(getString(R.string.format_showing, 1, pictures.length));

        Point point = AppUtils.getWindowDimentions(this);
        int y = (int)getResources().getDimension(R.dimen.view_gallery_height);
        ViewPager gallery = (ViewPager) findViewById(R.id.gallery);

        // Each page is sized to the window width and the gallery height, and center-cropped.
        GalleryAdapter adapter = new GalleryAdapter(getSupportFragmentManager(), pictures,
                ImageView.ScaleType.CENTER_CROP, point.x, y);
        gallery.setAdapter(adapter);
        gallery.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pages count from 0, so selecting position 2 of 5 pictures shows 3 of 5.
                galleryText.setText(getString(R.string.format_showing, position + 1, pictures.length));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Shows a static map centered on the point at zoom level 14. Gestures and the location button
     * are off, and only the zoom buttons remain.
     */
    protected void createViewMap(double lat, double lng) {

        Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = ((SupportMapFragment)mapFragment).getMap();

        UiSettings settings = map.getUiSettings();
        settings.setAllGesturesEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomControlsEnabled(true);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 14));

    }

    /**
     * Replaces the progress bar with the exception message and a retry button.
     */
    protected void showExceptionOnLoad(Exception exception) {

        findViewById(R.id.progressBar).setVisibility(View.GONE);

        TextView text = (TextView) findViewById(R.id.errorText);
        text.setText(exception.getMessage());
        text.setVisibility(View.VISIBLE);

        final Button button = (Button) findViewById(R.id.tryButton);
        button.setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restores the loading state before restartLoader runs, so a second failure
                // comes back through this method and shows the error again.
                v.setVisibility(View.GONE);
                findViewById(R.id.errorText).setVisibility(View.GONE);
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                restartLoader();
            }
        });
    }

    protected abstract void restartLoader();

    /**
     * Empty-result state: the message is shown with no retry button.
     */
    protected void showNoDataFound() {

        findViewById(R.id.progressBar).setVisibility(View.GONE);

        TextView text = (TextView) findViewById(R.id.errorText);
        text.setText(R.string.error_record_not_found);
        text.setVisibility(View.VISIBLE);

    }

}
