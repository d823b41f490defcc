/*
 * Builds map marker images for a route, its routepoints, its start location, clusters and the
 * user's position, using named marker assets, theme category icons and drawable resources. The
 * drawable and full-icon methods both call getIconForRoutepoint, so iconCache fills first and
 * fullIconCache then holds the composited result. When a boolean resource enables layered markers,
 * each drawable puts a background shape tinted one colour under the icon tinted another. Icon
 * sizes come from dimension resources read on each build.
 */
package nl.solleria.jimbo.route.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.LruCache;

import java.util.List;

import nl.solleria.jimbo.MarkerFactory;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.Role;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.AmenityRoutepoint;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.route.model.StartLocation;

public class RouteIconFactoryImpl implements RouteIconFactory {
    protected Context context;
    protected Route route;
    /**
     * Resource id of the background shape drawn beneath each layered marker; the three-argument
     * constructor sets it to the default marker background.
     */
    protected int baseLayerDrawable = 0;
    /**
     * Holds up to 20 plain routepoint icons, since an LruCache without an overridden sizeOf counts
     * entries; keyed by the routepoint object itself.
     */
    protected LruCache<Routepoint, Bitmap> iconCache = new LruCache<>(20);
    /**
     * Holds up to 20 composited marker bitmaps built by getFullIconForRoutepoint, kept apart from
     * iconCache.
     */
    protected LruCache<Routepoint, Bitmap> fullIconCache = new LruCache<>(20);
    protected Categorisation routeThemes;
    /**
     * Start-location icon, loaded on the first request and returned for every later one.
     */
    protected Bitmap startLocationBitmap = null;
    /**
     * When false, every drawable method returns the bare icon with no background layer.
     */
    protected boolean useLayeredBackgroundMarkers = true;
    protected int density;

    public RouteIconFactoryImpl(Context context, Route route, Categorisation routeThemes, int baseLayerDrawable) {
        this.context = context;
        this.route = route;
        this.routeThemes = routeThemes;
        this.baseLayerDrawable = baseLayerDrawable;
        // Read from resources, so layering can differ between resource configurations.
        useLayeredBackgroundMarkers = context.getResources().getBoolean(R.bool.routes_use_layered_icon_markers);
    }

    public RouteIconFactoryImpl(Context context, Route route, Categorisation routeThemes) {
        this(context,
             route,
             routeThemes,
             R.drawable.ic_map_marker_background);
    }

    /**
     * Only the plain-icon cache is emptied, so the next getIconForRoutepoint call per point
     * rebuilds it; fullIconCache and startLocationBitmap keep their contents.
     */
    public void clearCache() {
        iconCache.evictAll();
    }

    /**
     * Every asset-based icon in this class goes through here, passing the icon name, asset
     * directory and target pixel size to MarkerFactory.
     */
    protected Bitmap getAssetIcon(String iconName, String assetDir, int w, int h) {
        Bitmap bitmap = MarkerFactory.getMarker(context.getResources(),
                                                iconName,
                                                w,
                                                h,
                                                assetDir);
        return bitmap;
    }

    @Override
    public Bitmap getIconForRoute(Route route) {
        // Stays null when the route has no roles, and that null name is passed on to getAssetIcon.
        String iconName = null;
        int w = context.getResources().getDimensionPixelSize(R.dimen.route_marker_icon_width);
        int h = context.getResources().getDimensionPixelSize(R.dimen.route_marker_icon_height);
        if (route.getRoles() != null && route.getRoles().size() > 0) {
            // Only the first role picks the icon; later roles are not consulted.
            iconName = route.getRoles().get(0).getClazz();
        }
        return getAssetIcon(iconName,
                            "icon",
                            w,
                            h);
    }

    @Override
    public Drawable getDrawableIconForRoute(Route route) {
        Drawable layeredDrawable;
        // Layer 0 is the base shape tinted to the background colour and layer 1 is the route icon
        // tinted to the overlay colour; LayerDrawable draws in array order, so the icon sits on
        // top.
        if (!useLayeredBackgroundMarkers) {
            layeredDrawable = new BitmapDrawable(context.getResources(), getIconForRoute(route));
        } else {
            Drawable[] drawableList = new Drawable[2];
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                    baseLayerDrawable);
            drawableList[0]
                    = new BitmapDrawable(context.getResources(), bmp);
            int colorBg = context.getResources().getColor(R.color.map_icon_background_color);
            // SRC_IN keeps each pixel's alpha from the bitmap but takes the filter's colour,
            // turning the shape into a solid silhouette in colorBg.
            drawableList[0].setColorFilter(colorBg, PorterDuff.Mode.SRC_IN);
            drawableList[1]
                    = new BitmapDrawable(context.getResources(), getIconForRoute(route));
            int colorOverlay = context.getResources().getColor(R.color.map_icon_overlay_color);
            drawableList[1].setColorFilter(colorOverlay, PorterDuff.Mode.SRC_IN);
            layeredDrawable = new LayerDrawable(drawableList);
        }
        return layeredDrawable;
    }

    /**
     * Returns a copy of sourceBitmap recoloured to the background colour with its alpha kept, and
     * recycles the source, so callers must not use the bitmap they passed in afterwards.
     */
    public Bitmap getColorFilteredBitmap(Bitmap sourceBitmap) {
        Bitmap output = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so pixels outside the source's shape stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        int colorBg = context.getResources().getColor(R.color.map_icon_background_color);
        paint.setColorFilter(new PorterDuffColorFilter(colorBg, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, rect, rect, paint);
        // drawBitmap has already copied the pixels into output, so the source's memory can be
        // released here.
        sourceBitmap.recycle();
        return output;
    }

    @Override
    public Bitmap getBitmapForCluster() {
        // Decoded on every call and always from the default marker background, even when another
        // baseLayerDrawable was given.
        Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_map_marker_background);
        return getColorFilteredBitmap(sourceBitmap);
    }

    @Override
    public Bitmap getIconForRoutepoint(Routepoint routepoint) {
        Bitmap bitmap = null;
        // Without a route there are no media themes to look up, so null is returned and nothing is
        // cached.
        if (route == null) {
            return bitmap;
        }
        bitmap = iconCache.get(routepoint);
        String iconName = "";
        String iconDir = "icon";
        int width = context.getResources().getDimensionPixelSize(R.dimen.routepoint_marker_icon_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.routepoint_marker_icon_height);
        // On a cache miss the lookup tries the theme category icon for the point's guid, then the
        // first of a spot's roles that has a marker asset, then a name derived from the point's
        // type. For example, an unthemed SpotRoutepoint whose roles have no matching assets ends
        // with the "spot" asset.
        if (bitmap == null) {
            String themeId = route.getMediaThemes().get(routepoint.getGuid());
            // A theme id skips the spot-role search even when its category has no icon; that case
            // drops through to the type-based fallback below.
            if (themeId != null && routeThemes != null) {
                bitmap = routeThemes.getIconForCategoryId(themeId);
                if (bitmap != null) {
                    // Scaled to the same dimension-resource size as the asset icons, so every
                    // routepoint marker comes out the same size.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
            } else if (routepoint instanceof SpotRoutepoint) {
                List<Role> roles = ((SpotRoutepoint) routepoint).getSpot().getRoles();
                // Roles are tried in list order, and the loop stops at the first one with an
                // existing asset in the icon directory.
                for (Role role : roles) {
                    if (MarkerFactory.markerExists(context.getResources(),
                            iconDir,
                            role.getClazz())) {
                        iconName = role.getClazz();
                        bitmap = getAssetIcon(iconName,
                                "icon",
                                width,
                                height);
                        break;
                    }
                }
            }
            if (bitmap == null) {
                if (routepoint instanceof MediaRoutepoint) {
                    iconName = ((MediaRoutepoint) routepoint).getType();
                } else if (routepoint instanceof InstructionRoutepoint) {
                    iconName = "instruction";
                } else if (routepoint instanceof AmenityRoutepoint) {
                    iconName = ((AmenityRoutepoint) routepoint).getType();
                }
                // Any SpotRoutepoint reaching the fallback gets the generic "spot" asset, not a
                // role name.
                if (routepoint instanceof SpotRoutepoint) {
                    iconName = "spot";
                }
                bitmap = getAssetIcon(iconName,
                        "icon",
                        width,
                        height);
            }
            // Android's LruCache rejects null values, so this put needs the lookup above to yield
            // a bitmap.
            iconCache.put(routepoint, bitmap);
        }
        return bitmap;
    }

    @Override
    public Bitmap getFullIconForRoutepoint(Routepoint routepoint) {
        Bitmap bitmap = null;
        if (route == null) {
            return bitmap;
        }
        // Composited markers get their own cache because building one decodes the base layer and
        // renders every layer into a new bitmap.
        bitmap = fullIconCache.get(routepoint);
        if (bitmap == null) {
            Drawable baseIconDrawable = getDrawableIconForRoutepoint(routepoint);
            bitmap = drawableToBitmap(baseIconDrawable);
            fullIconCache.put(routepoint, bitmap);
        }
        return bitmap;
    }

    /**
     * Renders a drawable into a new ARGB_8888 bitmap at its intrinsic size; drawables reporting no
     * size (0 or -1) get a 1×1 bitmap. A LayerDrawable reports the size of its largest layer.
     */
    protected Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap
                    .createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into whatever bounds it had
        // before, which may be empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public Drawable getDrawableIconForRoutepoint(Routepoint routepoint) {
        Drawable layeredDrawable;
        // Same layering as getDrawableIconForRoute, with the cached routepoint icon as the
        // overlay.
        if (!useLayeredBackgroundMarkers) {
            layeredDrawable = new BitmapDrawable(context.getResources(), getIconForRoutepoint(routepoint));
        } else {
            Drawable[] drawableList = new Drawable[2];
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                    baseLayerDrawable);
            drawableList[0]
                    = new BitmapDrawable(context.getResources(), bmp);
            int colorBg = context.getResources().getColor(R.color.map_icon_background_color);
            drawableList[0].setColorFilter(colorBg, PorterDuff.Mode.SRC_IN);
            drawableList[1]
                    = new BitmapDrawable(context.getResources(), getIconForRoutepoint(routepoint));
            int colorOverlay = context.getResources().getColor(R.color.map_icon_overlay_color);
            drawableList[1].setColorFilter(colorOverlay, PorterDuff.Mode.SRC_IN);
            layeredDrawable = new LayerDrawable(drawableList);
        }
        return layeredDrawable;
    }

    @Override
    public Drawable getDrawableIconForStartingPoint(StartLocation startLocation) {
        Drawable drawableIcon;
        // Same layering again; the base bitmap is decoded on each call while the overlay comes
        // from the stored start-location icon.
        if (!useLayeredBackgroundMarkers) {
            drawableIcon = new BitmapDrawable(context.getResources(), getIconForStartLocation(startLocation));
        } else {
            Drawable[] drawableList = new Drawable[2];
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                    baseLayerDrawable);
            drawableList[0]
                    = new BitmapDrawable(context.getResources(), bmp);
            int colorBg = context.getResources().getColor(R.color.map_icon_background_color);
            drawableList[0].setColorFilter(colorBg, PorterDuff.Mode.SRC_IN);
            drawableList[1]
                    = new BitmapDrawable(context.getResources(), getIconForStartLocation(startLocation));
            int colorOverlay = context.getResources().getColor(R.color.map_icon_overlay_color);
            drawableList[1].setColorFilter(colorOverlay, PorterDuff.Mode.SRC_IN);
            drawableIcon = new LayerDrawable(drawableList);
        }

        return drawableIcon;
    }

    @Override
    public Bitmap getIconForStartLocation(StartLocation startLocation) {
        // One icon named "startLocation" serves every start location; it is loaded once and kept
        // in startLocationBitmap.
        Bitmap bitmap = startLocationBitmap;
        if (bitmap == null) {
            int width = context.getResources().getDimensionPixelSize(R.dimen.routepoint_marker_icon_width);
            int height = context.getResources().getDimensionPixelSize(R.dimen.routepoint_marker_icon_height);
            String assetTypeDir = "icon";
            String iconName = "startLocation";
            bitmap = getAssetIcon(iconName,
                    assetTypeDir,
                    width,
                    height);
            startLocationBitmap = bitmap;
        }
        return bitmap;
    }

    @Override
    public Bitmap getIconForUserLocation() {
        // Not cached: each call decodes the resource and scales it to the location marker
        // dimensions.
        Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_map_user_location);
        int width = context.getResources().getDimensionPixelSize(R.dimen.location_marker_icon_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.location_marker_icon_height);
        return Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
    }
}
