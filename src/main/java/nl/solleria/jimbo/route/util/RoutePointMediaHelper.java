/*
 * Fills an ImageView for a routepoint: videos show their stored bitmap, other points load a
 * thumbnail or full image URL through Picasso, and both fall back to the icon factory's routepoint
 * icon when no image exists.
 */
package nl.solleria.jimbo.route.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Routepoint;

public class RoutePointMediaHelper {
    public static void setImage(Context context,
    		Routepoint routepoint,
    		ImageView imageView,
    		RouteIconFactory iconFactory, boolean thumb) {
    	// An earlier routepoint's image still loading into this view must not land over this one's.
    	Picasso.with(context).cancelRequest(imageView);
    	// Video points never go through Picasso; with no bitmap and no factory, the view keeps
    	// what it already shows.
    	if (routepoint instanceof MediaRoutepoint && MediaRoutepoint.MEDIA_TYPE_VIDEO.equals(((MediaRoutepoint)routepoint).getType())) {
            Bitmap bm = ((MediaRoutepoint)routepoint).getBitMap();
            if (bm != null) {
                imageView.setImageBitmap(bm);
            }
            else if (iconFactory != null) {
                imageView.setImageBitmap(iconFactory.getIconForRoutepoint(routepoint));
            }
        } else {
    		String imageUrl = null;
    		// thumb chooses between the thumbnail URL and the full image URL.
    		if (thumb) {
    			imageUrl = routepoint.getThumbNailImageUrl();
    		} else {
    			imageUrl = routepoint.getFullImageUrl();
    		}
            // The placeholder shows until Picasso delivers the image.
            if (imageUrl != null) {
                Picasso.with(context)
                        .load(imageUrl)
                        .placeholder(R.drawable.image_notavailable)
                        .into(imageView);
            } else if (iconFactory != null) {
                imageView.setImageBitmap(iconFactory.getIconForRoutepoint(routepoint));
            }
        }
   }
}
