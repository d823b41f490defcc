package nl.solleria.jimbo.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows one page of an installed offline package. The intent names the package's folder and the
 * page's path within it.
 */
public class ViewOfflinePackagePageActivity extends BaseActivity {

    public static final String PAGE_INTENT_PARAMETER = "nl.solleria.jimbo.offline.page";
    public static final String PACKAGE_INTENT_PARAMETER = "nl.solleria.jimbo.offline.package";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        // The page path is taken relative to the package folder: "/data/pkg" and "index.html" give
        // /data/pkg/index.html.
        File page = new File(getIntent().getStringExtra(PACKAGE_INTENT_PARAMETER), getIntent().getStringExtra(PAGE_INTENT_PARAMETER));
        webView.loadUrl(Uri.fromFile(page).toString());
    }
}
