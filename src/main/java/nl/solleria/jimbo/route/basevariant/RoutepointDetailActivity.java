/*
 * Routepoint detail screen using the base_routepoint_detail layout. It adds a floating action
 * button that calls viewRoutepoint with the clicked view, and it starts no services of its own.
 */
package nl.solleria.jimbo.route.basevariant;

import android.support.design.widget.FloatingActionButton;
import android.view.View;

import nl.solleria.jimbo.route.R;

public class RoutepointDetailActivity extends nl.solleria.jimbo.route.activity.RoutepointDetailActivity
{
    protected FloatingActionButton actionButton;

    @Override
    protected void initializeView()
    {
        // The base view setup runs first; only then is the button looked up in the content view.
        super.initializeView();

        actionButton = findViewById(R.id.fab);
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewRoutepoint(v);
            }
        });
    }

    @Override
    protected void initializeServices()
    {
        // does not need to do something
    }

    @Override
    protected int getContentViewId()
    {
        return R.layout.base_routepoint_detail;
    }
}
