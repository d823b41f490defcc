/*
 * A dismissable tooltip for one route point. setRoutepoint fills a thumbnail, a name and a
 * description, then shows the tooltip with animation. The three child views are looked up in
 * onFinishInflate, so setRoutepoint only works after inflation. The icon factory is passed through
 * to the image helper and should be set beforehand.
 */
package nl.solleria.jimbo.route.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import nl.solleria.android.view.DismissableView;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.util.RouteIconFactory;
import nl.solleria.jimbo.route.util.RoutePointMediaHelper;

public class RoutepointTooltipView extends DismissableView {
    protected ImageView thumbnail;
    protected TextView descriptionView;
    protected TextView nameView;
    /**
     * Supplied from outside through setIconFactory, and null until then.
     */
    protected RouteIconFactory iconFactory;

    public RoutepointTooltipView(Context context) {
        this(context, null);
    }

    public RoutepointTooltipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoutepointTooltipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoutepointTooltipView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init();
    }

    /**
     * An empty hook that every constructor runs, for subclasses to override.
     */
    protected void init() {
    }

    public void setIconFactory(RouteIconFactory iconFactory) {
        this.iconFactory = iconFactory;
    }

    public void setRoutepoint(Routepoint routepoint) {
        // The icon factory is handed to the image helper along with the thumbnail view, so
        // setIconFactory should come first.
        RoutePointMediaHelper.setImage(getContext(), routepoint, thumbnail, iconFactory, true);
        // The name and description are parsed as HTML, so markup in them shows as styled text
        // rather than as literal tags.
        nameView.setText(Html.fromHtml(routepoint.getName()));
        descriptionView.setText(Html.fromHtml(routepoint.getDescription(getContext())));

        // Shown only after all three fields are filled, so the animation never starts on stale
        // content.
        show(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These ids must exist in the inflated layout; if one is missing, setRoutepoint throws.
        thumbnail = findViewById(R.id.routepointThumb);
        descriptionView = findViewById(R.id.routepointDescription);
        nameView = findViewById(R.id.routepointName);
    }
}
