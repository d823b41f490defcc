/*
 * Lets a filter add its own parameters to a request URI.
 */
package nl.solleria.jimbo.services;

import android.net.Uri;

public interface FilterWithHttpSupport {

    public Uri.Builder addParametersForHttpRequest(Uri.Builder builder);

}
