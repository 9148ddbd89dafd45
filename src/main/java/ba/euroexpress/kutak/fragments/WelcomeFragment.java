package ba.euroexpress.kutak.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.activities.MenuBrowseActivity;
import ba.euroexpress.kutak.activities.TutorialProvider;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.ViewTimeoutSlider;
import ba.euroexpress.kutak.components.factories.NewsViewFactory;
import ba.euroexpress.kutak.components.factories.SpecialOfferViewFactory;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * welcome screen showing special offers, news and the location map
 * 
 */
public class WelcomeFragment extends Fragment implements
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        TutorialProvider {

    /**
     * async service to call bizzare with
     */
    private final AsyncService bizzareService;

    /**
     * container of special offers
     */
    private FrameLayout specialOfferContainer;

    /**
     * button that opens older news
     */
    private View oldNews;

    /**
     * QR button to open QR code scanner
     */
    private View qrButton;

    /**
     * container of news article views
     */
    private LinearLayout news;

    /**
     * specials view slider
     */
    private ViewTimeoutSlider slider;

    /**
     * swipe to refresh layout
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * google map handle object
     */
    private GoogleMap googleMap;

    /**
     * show this offer today
     */
    private SpecialOffer todaysSpecialOffer;

    /**
     * the interface to notify activity of item clicks
     */
    private WelcomeFragmentEventListener onItemClickListener;

    /**
     * constructs a new WelcomeFragment
     */
    public WelcomeFragment() {
        // Each instance creates its own async service, which both refreshData and the
        // pull-to-refresh handler use.
        bizzareService = ServiceFactory.createAsync();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View v =
                inflater.inflate(R.layout.fragment_welcome, container, false);

        // set special offers container
        specialOfferContainer =
                v.findViewById(R.id.component_welcome_bizzare_today_container);
        // A click on the container opens the menu browser; the slider it holds is added later, in
        // refreshData.
        specialOfferContainer.setOnClickListener(this);

        // QR and old button click event listener
        qrButton =
                v.findViewById(R.id.component_welcome_bizzare_qr_button);
        qrButton.setOnClickListener(this);

        oldNews =
                v.findViewById(R.id.component_welcome_bizzare_old_news);
        oldNews.setOnClickListener(this);

        // newsfeed container
        news =
                v.findViewById(R.id.component_welcome_bizzare_news);

        refreshLayout =
                v.findViewById(R.id.component_welcome_bizzare_refresh);
        refreshLayout.setOnRefreshListener(this);

        // Data is loaded on every view creation as well as on each swipe refresh.
        refreshData();

        // get the support map fragment
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(
                                R.id.component_welcome_bizzare_map);
        // The map fragment is looked up in the child fragment manager, so the layout must embed it
        // as a nested fragment under this id; the setup finishes later in onMapReady.
        mapFragment.getMapAsync(this);

        return v;
    }

    /**
     * refreshes special offers and news articles
     */
    private void refreshData() {
        bizzareService.getSpecialOffers(
                new UIAsyncServiceAdapter<List<SpecialOffer>>(getActivity()) {
                    @Override
                    public void onResolveUI(List<SpecialOffer> data) {

                        // populate special offer against data
                        List<View> offerViews = new ArrayList<>();

                        // if no data, hide special offers
                        if (data.size() == 0) {
                            // Only an empty list clears the container here. If every offer is
                            // expired, the code below still builds a slider with no views.
                            specialOfferContainer.removeAllViews();
                            return;
                        }

                        // else make special offers
                        for (SpecialOffer item : data) {
                            // Expired offers are skipped, so the slider shows only current ones.
                            if (item.isExpired()) {
                                continue;
                            }
                            // Each offer view is created with a null parent.
                            offerViews.add(SpecialOfferViewFactory
                                    .create(getContext(), null, item));
                        }

                        // stop the previous slider before replacing it
                        if (slider != null) {
                            slider.stop();
                        }

                        slider = new ViewTimeoutSlider(getContext());
                        slider.setupViews(offerViews);
                        // Starts the slider with 4000 passed as its timeout; the slider's timer
                        // keeps running until stop is called.
                        slider.start(4000);

                        // slider is a view
                        specialOfferContainer.removeAllViews();
                        specialOfferContainer.addView(slider);
                    }

                    // The refresh spinner is cleared only by the special offers callback, not by
                    // the news callback, whether the request succeeds or fails.
                    @Override
                    public void onRequestComplete() {
                        refreshLayout.setRefreshing(false);
                    }
                });

        // populate news feed
        bizzareService.getAllNewsArticles(
                new UIAsyncServiceAdapter<List<NewsArticle>>(
                        getActivity()) {
                    @Override
                    public void onResolveUI(List<NewsArticle> data) {

                        // clear previously shown articles
                        news.removeAllViews();

                        // reverse the order of the articles
                        Collections.reverse(data);

                        int i = 0;
                        for (final NewsArticle article : data) {
                            // maximum 3 news articles

                            View v = NewsViewFactory
                                    .create(getContext(), null, article);
                            news.addView(v);

                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (onItemClickListener != null) {
                                        onItemClickListener
                                                .onNewsArticleClick(article);
                                    }
                                }
                            });

                            // Pre-increment checks the count after adding a view, so at most three
                            // articles are shown; fewer are shown when the list is shorter.
                            if (++i == 3) {
                                break;
                            }
                        }

                    }
                });
    }

    @Override
    public void onClick(View v) {

        // Each known view returns early, so only clicks on views that were not matched reach the
        // special offer callback at the end.
        if (v == specialOfferContainer) {
            // special offer handle
            startActivity(new Intent(getContext(), MenuBrowseActivity.class));
            return;
        }

        if (v == oldNews) {
            // old news handle
            if (onItemClickListener != null) {
                onItemClickListener.viewOlderNews();
            }
            return;
        }

        if (v == qrButton) {
            if (onItemClickListener != null) {
                onItemClickListener.requestQrScan();
            }
            return;
        }

        // dynamic special offer bar
        if (onItemClickListener != null) {
            // todaysSpecialOffer is never assigned here, so the listener may get null.
            onItemClickListener.onSpecialOfferClick(todaysSpecialOffer);
        }
    }

    /**
     * The slider's timer is stopped with the view, so it does not run on for a screen that is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (slider != null) {
            slider.stop();
        }
    }

    @Override
    public void onRefresh() {
        // reload bizzare
        refreshData();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map reference is kept, but this fragment uses it only within this method.
        this.googleMap = googleMap;

        // place a marker at the bar location

        LatLng barLocation = new LatLng(43.939464, 17.581183);

        googleMap.addMarker(new MarkerOptions()
                .position(barLocation)
                .title("Kutak lounge bar"));

        // The camera is moved instantly, with no animation, to a fixed zoom of 15, facing north
        // and viewed straight down.
        googleMap.moveCamera(CameraUpdateFactory
                .newCameraPosition(new CameraPosition.Builder()
                        .bearing(0)
                        .zoom(15)
                        .tilt(0)
                        .target(barLocation)
                        .build()));

        // always disable scroll gestures, 
        // let the user open maps and do whatever
        googleMap.getUiSettings().setScrollGesturesEnabled(false);

        googleMap.setOnMapClickListener(this);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // on click, open the location in the google maps application
        Intent intent =
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:43.939464, 17.581183"
                                + "?q=43.939464, 17.581183 (Kutak lounge bar)"));

        // The intent targets the Google Maps activity by name, so startActivity throws
        // ActivityNotFoundException if that app is not installed.
        intent.setComponent(new ComponentName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity"));
        startActivity(intent);
    }

    @Override
    public void startTutorial() {
        // add tutorial sequences
        ShowcaseConfig showcaseConfig = new ShowcaseConfig();
        // Each showcase step waits 500 ms before it is shown.
        showcaseConfig.setDelay(500);

        MaterialShowcaseSequence sequence =
                new MaterialShowcaseSequence(getActivity());
        // With singleUse set under this key, the library shows the sequence only once per device.
        sequence.singleUse("SEQUENCE_WELCOME_FRAGMENT");

        sequence.addSequenceItem(qrButton,
                getString(R.string.tut_qr_button),
                getString(R.string.ok_ex));

        sequence.start();
    }

    /**
     * sets the click listener to notify
     * the upper activity of events in the welcome
     * fragment
     * 
     * @param onItemClickListener event listener
     */
    public void setOnItemClickListener(
            WelcomeFragmentEventListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * welcome fragment event listener to leverage
     * additional events from the welcome fragment to
     * the upper activity
     */
    public interface WelcomeFragmentEventListener {
        /**
         * a news article has been clicked
         * 
         * @param articleClicked that was clicked
         */
        void onNewsArticleClick(NewsArticle articleClicked);

        /**
         * a special offer has been clicked
         * 
         * @param specialOffer that is the special of the day
         */
        void onSpecialOfferClick(SpecialOffer specialOffer);

        /**
         * requests opening older articles
         */
        void viewOlderNews();

        /**
         * on click QR
         */
        void requestQrScan();
    }

}
