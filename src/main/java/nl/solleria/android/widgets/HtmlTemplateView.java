/*
 * Renders a Chunk template from the app's "html" assets folder into a temporary HTML file and
 * shows that file in a WebView inflated into this frame. Callers bind a template name, fill the
 * returned Chunk, and then call show(). bindToTemplate must come first, or chunk is still null.
 * Each show() replaces the previous temp file, and detaching deletes the last one. In the layout
 * editor nothing is inflated and no theme is made.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.x5.template.Chunk;
import com.x5.template.Theme;
import com.x5.template.providers.AndroidTemplates;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A view that loads a template directly from assets, and shows it in a WebView.
 */
public class HtmlTemplateView extends FrameLayout {


  protected static final String TAG = "htmlTemplateView";
  
  protected String defaultTemplateFolder = "html";
  protected Theme theme;
  protected Chunk chunk;
  protected WebView webView;
  protected File tempHtmlFile;

  public HtmlTemplateView(Context context) {
    super(context);
    init();
  }

  public HtmlTemplateView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public WebView getWebView(){
  	return webView;
  }
  
  protected void init() {
    // In the layout editor webView and theme stay null, so bindToTemplate and show work only at
    // run time.
    if (!isInEditMode()) {
      initContainer();
      AndroidTemplates loader = new AndroidTemplates(getContext(), defaultTemplateFolder);
      theme = new Theme(loader);
    }
  }

  protected void initContainer() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.html_template_view, this, true);
    webView = findViewById(R.id.html_webview);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDefaultTextEncodingName("utf-8");
    // A fully transparent background lets the parent's background show behind the page.
    webView.setBackgroundColor(0x00000000);
    
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    	// Remote debugging of the pages only in a debuggable build
    	WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
  }

  public HtmlTemplateView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public Chunk bindToTemplate(String templateName) {
    // The Chunk is kept, so values the caller puts on it appear in the next show().
    chunk = theme.makeChunk(templateName);
    return chunk;
  }

  public Chunk getChunk() {
    return chunk;
  }

  @Override
  protected void onDetachedFromWindow() {

    // Only the latest file is left; each show() deletes the one before.
    if (tempHtmlFile != null && tempHtmlFile.delete()) {
      Log.d(TAG, "Successfully deleted " + tempHtmlFile.getAbsolutePath());
    }
    super.onDetachedFromWindow();
  }

  protected File writeToFile(String pFilename, String contents) throws IOException {

    File tempDir = new File(System.getProperty("java.io.tmpdir"));
    // createTempFile puts a unique part between prefix and suffix, such as "html" followed by
    // digits and ".tmp". Repeated calls therefore never reuse a file.
    File tempFile = File.createTempFile(pFilename, ".tmp", tempDir);

    // The file was just created empty, so append mode writes the contents from the start.
    FileWriter fileWriter = new FileWriter(tempFile, true);
    BufferedWriter bw = new BufferedWriter(fileWriter);
    try {
      bw.write(contents);
    } finally {
      bw.close();
    }

    return tempFile;
  }

  public void show() {
    // Expands the bound template with its current values into a full HTML string.
    String html = chunk.toString();
    try {
      // The file of an earlier show() is no longer shown.
      if (tempHtmlFile != null) {
        tempHtmlFile.delete();
      }
      tempHtmlFile = writeToFile("html", html);
      webView.loadUrl("file:///" + tempHtmlFile.getAbsolutePath());
    } catch (IOException e) {
      Log.d(TAG, "Error writing temp html file", e);
    }
  }

}
