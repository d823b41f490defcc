// Stand-in for osmbonuspack's org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer (not
// served on any registry reachable here): only the members the app's clusterers use.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Clusters by distance on screen: taking the markers in order, each marker not yet clustered
 * starts a cluster at its position and takes every other unclustered marker within the radius
 * (in pixels at the current zoom level). A cluster marker is the cluster icon with the number of
 * markers written in its middle.
 */
public class RadiusMarkerClusterer extends MarkerClusterer {
    protected int mRadiusInPixels = 100;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Resources mResources;

    public RadiusMarkerClusterer(Context context) {
        super(context);
        mResources = context.getResources();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15 * mResources.getDisplayMetrics().density);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> clusters = new ArrayList<>();
        ArrayList<Marker> unclustered = new ArrayList<>(mItems);
        Projection projection = mapView.getProjection();
        Point seedPixels = new Point();
        Point pixels = new Point();
        // This stub clusters at every zoom level. osmbonuspack's RadiusMarkerClusterer stops
        // clustering above its maximum clustering zoom level and leaves each marker on its own
        // there.
        while (!unclustered.isEmpty()) {
            Marker seed = unclustered.remove(0);
            StaticCluster cluster = new StaticCluster(seed.getPosition());
            cluster.add(seed);
            projection.toPixels(seed.getPosition(), seedPixels);
            for (Iterator<Marker> it = unclustered.iterator(); it.hasNext(); ) {
                Marker marker = it.next();
                projection.toPixels(marker.getPosition(), pixels);
                if (Math.hypot(pixels.x - seedPixels.x, pixels.y - seedPixels.y) <= mRadiusInPixels) {
                    cluster.add(marker);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    @Override
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        Bitmap icon = mClusterIcon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(icon);
        float textY = icon.getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(cluster.getSize()), icon.getWidth() / 2f, textY, mTextPaint);
        marker.setIcon(new BitmapDrawable(mResources, icon));
        return marker;
    }
}
