/*
 * Shows one routepoint: its image, an HTML template that the routepoint fills, and, for spot
 * routepoints, buttons to call, open a website or get directions. Data arrives from the
 * blackboard: route and theme values are only stored when they change, and each routepoint change
 * triggers updateRoutepoint, which uses the latest stored route and themes. Links carrying the
 * offline-page prefix are caught by the web view client and open that page from the first
 * installed offline package, or the package management screen when the page can't be found there.
 * Calling goes through the runtime CALL_PHONE permission flow before the dial intent is started.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.x5.template.Chunk;

import java.io.File;
import java.util.Locale;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.activity.ViewOfflinePackagePageActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.route.ActivityConstants;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.route.util.RouteIconFactory;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.util.RoutePointMediaHelper;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.util.DialogHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RoutepointDetailActivity extends BaseActivity {

  protected static final String TAG = "routepointDetail";
  public static final String OFFLINE_PAGE_PREFIX = "jimbo_offline_page://";
  /**
   * Request code passed with the CALL_PHONE permission request.
   */
  protected final int PERMISSION_REQUEST = 43;

  protected HtmlTemplateView htmlTemplateView;
  protected ImageView imageView;
  protected View playOverlay;
  protected Button webButton;
  protected Button callButton;
  protected Button directionsButton;
  protected RouteIconFactory iconFactory;
  /**
   * Latest route from the blackboard; used for the icon factory and the tracking id.
   */
  protected Route route;
  protected Categorisation routeThemes;
  protected View buttonContainer;
  protected Routepoint routepoint;
  /**
   * Absolute path of the first offline package's directory, or null when there are no packages.
   */
  protected String offlinePackageUrl;
  /**
   * Set only when the shown routepoint is a SpotRoutepoint; call, doCall and visitWeb read its
   * contact info.
   */
  protected Spot spot;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Services come first so that offlinePackageUrl is set before any link is tapped. The view
    // comes before the listeners because the routepoint listener fills the views.
    initializeServices();
    initializeView();
    initListeners();
  }


  protected int getContentViewId() {
    return R.layout.routepoint_detail;
  }


  protected void initializeView() {
    setContentView(getContentViewId());

    imageView = findViewById(R.id.routepointImage);
    playOverlay = findViewById(R.id.playOverlay);
    htmlTemplateView = findViewById(R.id.routepointHtml);
    callButton = findViewById(R.id.callButton);
    webButton = findViewById(R.id.webButton);
    directionsButton = findViewById(R.id.directionsButton);
    buttonContainer = findViewById(R.id.buttonscontainer);
    WebViewClient webViewClient = new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view,  String url) {
        Log.d(TAG,"Loading url: " + url);
        String offlinePage = getOfflinePageUrl(url);
        // Returning true tells the WebView the app handled the URL and stops it from loading; any
        // URL without the prefix loads normally.
        boolean handled = (offlinePage != null);
        if (handled) {
          onOfflinePage(offlinePage);
        }
        return handled;
      }
    };
    htmlTemplateView.getWebView().setWebViewClient(webViewClient);
  }


  protected void initializeServices() {
    OfflinePackageService offlinePackageService = (OfflinePackageService)jimboApplication.getServicesRegistry().getOrCreateService("OfflinePackageService", OfflinePackageService.class);
    // Only the first package in the list is ever used.
    if ((offlinePackageService.getPackages() != null) && offlinePackageService.getPackages().size() > 0)  {
      offlinePackageUrl = offlinePackageService.getPackagePath(offlinePackageService.getPackages().get(0).getId()).getAbsolutePath();
    }
  }


  protected void initListeners() {
    // Register all basic listeners.
    addListener("routes.route.details", new Blackboard.AppStateListener<Route>() {
      @Override
      public void onStateChanged(String key, Route value) {
        // Only stored here; it is read the next time a routepoint arrives.
        route = value;
      }
    });

    addListener("routes.themes", new Blackboard.AppStateListener<Categorisation>() {
      @Override
      public void onStateChanged(String key, Categorisation value) {
        routeThemes = value;
      }
    });

    // A walk alert's notification names its routepoint only in the intent.
    String routepointId = getIntent().getStringExtra(ActivityConstants.SELECTED_ROUTEPOINT_ID);
    // Put on the blackboard before the routepoint listener is added.
    if (routepointId != null) jimboApplication.getBlackboard().putVariable(ActivityConstants.SELECTED_ROUTEPOINT_ID, routepointId);

    addListener("routes.routepoint.details", new Blackboard.AppStateListener<Routepoint>() {
      @Override
      public void onStateChanged(String key, Routepoint routepoint) {
        updateRoutepoint(routepoint);
      }
    });
  }

  protected String getOfflinePageUrl(String url) {
    String result = null;
    if (url.contains(OFFLINE_PAGE_PREFIX)) {
      result = url.substring(url.indexOf(OFFLINE_PAGE_PREFIX) + OFFLINE_PAGE_PREFIX.length());
    }
    return result;
  }


  /** Event handler for displaying an offline page. */
  public void onOfflinePage(String page) {
    Intent intent;
    // The page is resolved against the package directory. If there is no package or the file is
    // missing, the management screen opens instead.
    if ((offlinePackageUrl != null) && new File(offlinePackageUrl, page).exists()) {
      intent = jimboApplication.getIntentForActivity("onViewOfflinePage");
      intent.putExtra(ViewOfflinePackagePageActivity.PAGE_INTENT_PARAMETER, page);
      intent.putExtra(ViewOfflinePackagePageActivity.PACKAGE_INTENT_PARAMETER, offlinePackageUrl);
    }
    else {
      intent = jimboApplication.getIntentForActivity("onOfflinePagesManagement");
    }
    startActivity(intent);
  }


  protected void updateRoutepoint(Routepoint routepoint) {
    // The icon factory is rebuilt on each update, so it uses the route and themes current at that
    // moment.
    iconFactory = new RouteIconFactoryImpl(this, route, routeThemes);
    this.routepoint = routepoint;
    RoutePointMediaHelper.setImage(this, routepoint, imageView, iconFactory, false);

    // The "routepoint" template is bound, the routepoint fills it, and only then is it shown.
    Chunk chunk = htmlTemplateView.bindToTemplate("routepoint");
    routepoint.fillTemplate(chunk, this);

    htmlTemplateView.show();

    if (routepoint instanceof SpotRoutepoint) {
      // Show spot's tools.
      spot = ((SpotRoutepoint)routepoint).getSpot();

      if (buttonContainer != null) {
        buttonContainer.setVisibility(View.VISIBLE);
      }
      callButton.setVisibility(View.VISIBLE);
      webButton.setVisibility(View.VISIBLE);
      directionsButton.setVisibility(View.VISIBLE);

      // Without contact info or a phone number, the call button is disabled and shows the
      // phone_unknown text. Otherwise the call string is used as a format with the number
      // inserted.
      String phoneNumber = (spot.getContactInfo() != null ? spot.getContactInfo().getPhone() : null);
      callButton.setEnabled(phoneNumber != null);
      if (phoneNumber != null) {
        callButton.setText(String.format(getApplicationContext().getResources().getString(R.string.call), phoneNumber));
      }
      else {
        callButton.setText(getApplicationContext().getResources().getString(R.string.phone_unknown));
      }
      // Enabled only when both the contact info and its website URL are present.
      webButton.setEnabled((spot.getContactInfo() != null) && (spot.getContactInfo().getWebsiteUrl() != null));


    }
    else {
      // Hide spot's tools.
      if (buttonContainer != null) {
        buttonContainer.setVisibility(View.GONE);
      }
      else {
        callButton.setVisibility(View.GONE);
        webButton.setVisibility(View.GONE);
        directionsButton.setVisibility(View.GONE);
      }
    }
  }


  protected void doCall() {
    // Uses ACTION_CALL, which dials directly and needs CALL_PHONE. Both paths into this method run
    // only once the permission is held or has just been granted.
    String phoneNumber = spot.getContactInfo().getPhone();
    String uri = String.format("tel:%s", phoneNumber);
    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
    startActivity(intent);
  }


  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String permissions[], @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Only one permission is requested, so only the first result is checked. A denial does
      // nothing.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        doCall();
      }
  }


  public void call(View view){
    // If the permission is already held, the call is made. If a rationale should be shown, a
    // confirm dialog asks first and denying it does nothing. Otherwise the permission is requested
    // directly.
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.CALL_PHONE)) {

        DialogHelper.confirm(this, getResources().getString(R.string.explain_call_permission), new DialogHelper.ConfirmCallback() {
          @Override
          public void confirm() {
            ActivityCompat.requestPermissions(RoutepointDetailActivity.this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    PERMISSION_REQUEST);
          }

          @Override
          public void deny() { }
        });

      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CALL_PHONE},
                PERMISSION_REQUEST);
      }
    }
    else {
      doCall();
    }
  }


  public void visitWeb(View view) {
    String website = spot.getContactInfo().getWebsiteUrl();

    Intent intent = new Intent(Intent.ACTION_VIEW);
    if (!(website.startsWith("http://") || website.startsWith("https://"))) {
      website = "http://" + website;
    }
    intent.setData(Uri.parse(website));

    startActivity(intent);
  }


  public void directions(View view) {
    double lat = routepoint.getLocation().getLat();
    double lng = routepoint.getLocation().getLng();
    // Locale.ENGLISH keeps a decimal point in %f; a locale using a decimal comma would break the
    // geo URI. A latitude of 52.1 becomes "52.100000".
    Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f", lat, lng, lat, lng));
    Intent directionsIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
    startActivity(directionsIntent);
  }


  protected String getTrackingId() {
    // Joins the route's default name, the route guid and the routepoint guid with hyphens.
    return String.format("%s-%s-%s", route.getName().getDefaultValue(), route.getGuid(), routepoint.getGuid());
  }

  public void viewRoutepoint(View v) {
    if (routepoint != null) {
      String activityToLoad = null;
      // Media routepoints pick a viewer by type: video, audio, or the image viewer for any other
      // type. Spot routepoints use the image viewer, and other routepoint kinds open nothing.
      if (routepoint instanceof MediaRoutepoint) {
        activityToLoad = "onViewImage";
        if ("video".equals(((MediaRoutepoint)routepoint).getType())) {
          activityToLoad = "onViewVideo";
        }
        else if ("audio".equals(((MediaRoutepoint)routepoint).getType())) {
          activityToLoad = "onViewAudio";
        }
      }
      else if (routepoint instanceof SpotRoutepoint) {
        activityToLoad = "onViewImage";
      }

      // Nothing opens without a full image URL, which is also the source handed to the viewer.
      if ((activityToLoad != null) && (routepoint.getFullImageUrl() != null)){
        String trackingId = getTrackingId();
        JimboApplication application = (JimboApplication) getApplication();
        Intent intent = application.getIntentForActivity(activityToLoad);
        intent.putExtra("source", routepoint.getFullImageUrl());
        intent.putExtra("trackingId", trackingId);
        intent.putExtra("finishOnCompletion", true);
        startActivity(intent);
      }
    }
  }

  @Override
  public void back(View view) {
    finish();
  }


  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the context so that Calligraphy can apply its fonts to views inflated in this
    // activity.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }
}
