/*
 * Shows the current route's routepoints in a list, leaving out instruction points, and passes a
 * tapped row on to onRoutepointSelected. onCreate runs init and wires up the list view. update
 * reads routepoints, route and routeThemes from the base class and builds a new adapter each time
 * it runs.
 */
package nl.solleria.jimbo.route.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import nl.solleria.jimbo.adapters.RoutepointListAdapter;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;

public class RoutepointListActivity extends BaseRoutepointActivity {
    protected final static String TAG = "RouteListActivity";
    protected ListView listView;
    protected RoutepointListAdapter routepointListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
        setContentView(R.layout.routepoint_list);

        listView = findViewById(R.id.listItems);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered list, not routepoints; with [A, instruction, B]
                // the row at position 1 is B.
                Routepoint routepoint = routepointListAdapter.getItem(position);
                onRoutepointSelected(routepoint);
            }
        });
        initFilter();
    }

    @Override
    public void update() {
        // Until both the route and its routepoints are known nothing is built, and listView stays
        // without an adapter.
        if (routepoints == null || route == null) {
            return;
        }

        ArrayList<Routepoint> points = new ArrayList<Routepoint>();
        // filter out instructions
        for (Routepoint routepoint : routepoints) {
            if (routepoint instanceof InstructionRoutepoint) {
                continue;
            }

            points.add(routepoint);
        }
        // A new adapter replaces the old one on each update, so the click listener, which reads
        // this field, resolves positions against the list currently shown.
        routepointListAdapter = new RoutepointListAdapter(this, points);
        routepointListAdapter.setIconFactory(new RouteIconFactoryImpl(this, route, routeThemes));
        listView.setAdapter(routepointListAdapter);
    }
}
