/*
 * Builds an example screen that puts the widget library's controls next to a spots map, for the
 * widget and map overlay tests to drive. onCreate wires the views and registers this activity with
 * the map as its SpotOverlayListener and with the button switcher as its StateListener. It then
 * centres and zooms the map. update turns the map's current bounding box into a GetSpotsTask whose
 * callback hands marker items back to the map. Entering state 1 runs a second fetch around the map
 * centre and fills the list. Spots reported as tapped or selected pile up in informed, which the
 * tests read.
 */
package nl.solleria.jimbo;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.solleria.android.view.DismissableView;
import nl.solleria.android.widgets.CrossfadeView;
import nl.solleria.android.widgets.ImageSlideView;
import nl.solleria.android.widgets.R;
import nl.solleria.jimbo.client.ResultsCallbackLight;
import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;
import nl.solleria.jimbo.overlay.LocationOverlay;
import nl.solleria.jimbo.overlay.SpotOverlay;
import nl.solleria.jimbo.overlay.SpotOverlayListener;
import nl.solleria.jimbo.spot.GetSpotsTask;
import nl.solleria.jimbo.spot.HttpSpotProvider;
import nl.solleria.jimbo.spot.SpotsFilter;
import nl.solleria.jimbo.widget.StateSwitcher;

/**
 * The README's example screen (layout controls_example): the library's controls on one screen, the map
 * showing the stand-in server's spots.
 */
public class ControlsExampleActivity extends AppCompatActivity implements SpotOverlayListener, StateSwitcher.StateListener {

    /**
     * Both fetches in this class go here, on port 8089. The tests start a local server on that
     * port through StandIn before any screen is built.
     */
    static final String SPOTS_URL = "http://localhost:8089/api/spots";

    /**
     * These fields are package-private so tests in this package can reach the map, its overlay
     * list and the location overlay directly.
     */
    MapViewWithSpotsOverlay map;
    ListView spotList;
    LocationOverlay locationOverlay;
    /**
     * Every spot passed to onSpotInformation or onSpotSelection is appended in call order,
     * duplicates included. MapOverlaysTest reads index 0 after a marker tap.
     */
    final List<Spot> informed = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controls_example);
        // The three URIs use different schemes: an asset, a drawable resource id and a file in the
        // cache directory. The file exists only if something wrote foto.png first, as
        // WidgetsTest's takePhoto does before each test. The slide view gets all three images. The
        // crossfade gets the first two, because subList's end index is exclusive.
        List<String> images = Arrays.asList("asset://icon/museum.png", "res://" + R.drawable.zoomout,
                "file://" + new File(getCacheDir(), "foto.png").getAbsolutePath());
        ((ImageSlideView) findViewById(R.id.imageSlide)).setImages(images);
        ((CrossfadeView) findViewById(R.id.crossfade)).setImageURIs(images.subList(0, 2));
        DismissableView hint = (DismissableView) findViewById(R.id.hint);
        // The hint handles its own touches through its tap-and-fling listener, which is how a tap
        // dismisses it in WidgetsTest.
        hint.setOnTouchListener(hint.getTapAndFlingListener());
        map = (MapViewWithSpotsOverlay) findViewById(R.id.spotsMap);
        // From here on the map reports to update, onSpotInformation and onSpotSelection on this
        // activity.
        map.setSpotOverlayListener(this);
        spotList = (ListView) findViewById(R.id.spotList);
        ((StateSwitcher) findViewById(R.id.buttonSwitcher)).addStateListener(this);
        locationOverlay = new LocationOverlay(map);
        // add appends, so the spots overlay that MapOverlaysTest reads at index 0 must already be
        // in the list. enableMyLocation then starts listening for fixes, which the tests feed
        // through the LocationManager shadow.
        map.getOverlays().add(locationOverlay);
        locationOverlay.enableMyLocation();
        // Zoom 12 at these coordinates is the starting view, and update fetches the spots inside
        // its box.
        map.getController().setZoom(12);
        map.getController().setCenter(new GeoPoint(52.389, 4.604));
    }

    /** The map moved or zoomed: ask the server for the spots in view. */
    @Override
    public void update() {
        // The osmdroid box is converted to the project's own BoundingBox, with the south-west
        // corner first and the north-east corner second.
        org.osmdroid.util.BoundingBox box = map.getBoundingBox();
        SpotsFilter filter = new SpotsFilter.SpotFilterBuilder().boundingBox(new BoundingBox(
                new nl.solleria.jimbo.general.GeoPoint(box.getLatSouth(), box.getLonWest()),
                new nl.solleria.jimbo.general.GeoPoint(box.getLatNorth(), box.getLonEast()))).build();
        // Each call builds a new provider and task, and nothing cancels an earlier one. Every
        // callback that arrives therefore calls map.update with its own list.
        new GetSpotsTask(new HttpSpotProvider(SPOTS_URL), new ResultsCallbackLight<List<SpotResult>>() {
            @Override
            public void processResults(List<SpotResult> results) {
                // A null result leaves the markers on the map as they are.
                if (results == null) {
                    return;
                }
                ArrayList<OverlayItem> items = new ArrayList<>();
                Resources resources = getResources();
                for (SpotResult result : results) {
                    // Each spot becomes a SpotOverlay item. Its marker bitmap is picked by the
                    // spot's subcategory through MarkerFactory, and MapOverlaysTest checks one
                    // pixel of it.
                    SpotOverlay item = new SpotOverlay(result.getSpot());
                    item.setMarker(new BitmapDrawable(resources,
                            MarkerFactory.getMarkerForCategory(resources, result.getSpot().getSubCategory())));
                    items.add(item);
                }
                // The list replaces the earlier markers: MapOverlaysTest sees the count drop from
                // 2 to 1 after a drag.
                map.update(items);
            }
        }).execute(filter);
    }

    /** The button switcher chose the map (0) or the list (1) of the spots around the map's centre. */
    @Override
    public void onStateChanged(View view, int newState) {
        // Any state other than 0 and 1 hides both views.
        map.setVisibility(newState == 0 ? View.VISIBLE : View.GONE);
        spotList.setVisibility(newState == 1 ? View.VISIBLE : View.GONE);
        // The list is refetched each time state 1 is entered. State 0 only shows the map as it is.
        if (newState == 1) {
            IGeoPoint centre = map.getMapCenter();
            // Unlike update, this filter is a location rather than a bounding box. The results
            // therefore carry the distance that each row prints.
            SpotsFilter filter = new SpotsFilter.SpotFilterBuilder().location(
                    new nl.solleria.jimbo.general.GeoPoint(centre.getLatitude(), centre.getLongitude())).build();
            new GetSpotsTask(new HttpSpotProvider(SPOTS_URL), new ResultsCallbackLight<List<SpotResult>>() {
                @Override
                public void processResults(List<SpotResult> results) {
                    if (results == null) {
                        return;
                    }
                    // The results are copied into a new ArrayList because the adapter takes that
                    // type. Each fetch installs a fresh adapter in place of any earlier one.
                    spotList.setAdapter(new SpotResultsAdapter(ControlsExampleActivity.this, new ArrayList<>(results)));
                }
            }).execute(filter);
        }
    }

    @Override
    public void onSpotInformation(Spot spot) {
        informed.add(spot);
    }

    @Override
    public void onSpotSelection(Spot spot) {
        informed.add(spot);
    }

    /** Rows of spot results: the spot's thumbnail, name and distance. */
    static class SpotResultsAdapter extends SpotBaseAdapter {

        SpotResultsAdapter(AppCompatActivity context, ArrayList<SpotResult> results) {
            // Rows use the platform's activity_list_item layout, whose text1 and icon ids are the
            // ones getView fills.
            super(context, android.R.layout.activity_list_item, results, R.drawable.image_notavailable_resized);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A recycled row is reused as is and only a null row is inflated. Text and image are
            // overwritten either way.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(android.R.layout.activity_list_item, parent, false);
            }
            SpotResult result = getSpotResult(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(result.getSpot().getName() + " (" + result.getDistanceAsString() + ")");
            setImageThumbNail((ImageView) row.findViewById(android.R.id.icon), result.getSpot());
            return row;
        }
    }
}
