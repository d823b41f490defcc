/*
 * A dismissable tooltip that shows one route through a RouteViewHelper, which every constructor
 * creates and which holds the route and the blackboard. When inflation finishes, the helper is
 * bound to this view and an optional cancel button is wired to an animated dismiss. setRoute hands
 * the route to the helper and then shows the tooltip. When the view leaves its window, the helper
 * is destroyed.
 */
package nl.solleria.jimbo.route.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import nl.solleria.android.view.DismissableView;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.view.overlay.RouteViewHelper;

public class RouteTooltipView extends DismissableView {
    protected static final String TAG = "routeTooltip";

    /**
     * Created in init() by every constructor, so it is set before onFinishInflate and the setters
     * can run.
     */
    protected RouteViewHelper routeViewHelper;

    public RouteTooltipView (Context context) {
        super(context);
        init();
    }

    public RouteTooltipView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RouteTooltipView (Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RouteTooltipView (Context context, AttributeSet attrs, int defStyleAttrs, int defStyleResId) {
        super(context, attrs, defStyleAttrs, defStyleResId);
        init();
    }

    protected void init() {
        this.routeViewHelper = new RouteViewHelper(getContext());
    }


    public void setRoute(Route route, boolean animated) {
        // The helper receives the route before show(), so the tooltip never appears with no route
        // in it.
        routeViewHelper.setRoute(route);
        show(animated);
    }

    public Route getRoute() {
        return routeViewHelper.getRoute();
    }

    public void setBlackboard(Blackboard blackboard) {
        routeViewHelper.setBlackboard(blackboard);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Guarded so that detaching still works if construction did not reach init().
        if (routeViewHelper != null) {
            routeViewHelper.destroy();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binds the helper to this view only once the inflated children exist.
        routeViewHelper.setView(this);

        ImageButton cancelButton = findViewById(R.id.cancelButton);
        // The cancel button is optional. Without it the tooltip closes only through calls to
        // dismiss, such as the auto-hide timer in RoutesMapView.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dismiss(true);
                    }
            });
        }
    }


}
