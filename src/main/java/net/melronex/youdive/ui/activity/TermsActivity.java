/*
 * Shows the terms document in a WebView through a viewer bundled as HTML and scripts in the app's
 * assets. onCreate copies those files into internal storage once, then loadPdfViewer opens the
 * index page from file and passes the terms URL, a page size and a margin as query parameters. The
 * page size follows the smaller screen side times zoomScale, capped at 1000. A low-memory signal
 * while the screen is visible empties the WebView and reloads it at a smaller scale. Any
 * IOException closes the activity with its slide-out.
 */
package net.melronex.youdive.ui.activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import net.melronex.youdive.R;

public class TermsActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * The device locale's language code, such as "de", picks the terms language on the server.
     */
    private String termsUrl = "https://www.appmaker.example/app/sampleapp/gateway.php?cmd=terms&lang=" + Locale.getDefault().getLanguage();
    /**
     * index.html must stay first, because loadPdfViewer opens pdfFiles[0].
     */
    private String[] pdfFiles = {
            "index.html",
            "compatibility.js",
            "pdf.js",
            "pdf.worker.js"
    };
    /**
     * Multiplier on the screen size for the rendered page; onCreate sets it to 2 and it only
     * shrinks after that.
     */
    private float zoomScale;

    public void loadPdfViewer() {
        try {
            File file = getFileStreamPath(pdfFiles[0]);
            WebSettings webSettings = webView.getSettings();

            // The viewer needs JavaScript. From API 16, universal file-URL access lets the page
            // loaded from a file fetch the remote terms document.
            webSettings.setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                webSettings.setAllowUniversalAccessFromFileURLs(true);

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            final int fontSize = 9;
            final int fontUnitSize = 10;
            final int maxSize = 1000;
            // Example: 720×1280 screen at zoomScale 2 → min(1000, 1440) = 1000; margin =
            // 1000/9×10×0.05 = 55 after truncation; initial scale = 72000/1110 = 64 percent.
            int screenSize = (int) Math.min(maxSize, Math.min(size.x, size.y) * zoomScale);
            int margin = (int) ((double) screenSize / fontSize * fontUnitSize * 0.05);

            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setNeedInitialFocus(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setWebChromeClient(new WebChromeClient());
            // URLEncoder.encode declares UnsupportedEncodingException, an IOException, so the
            // catch below covers it.
            webView.loadUrl("file://" + file.getAbsolutePath() + "?file=" + URLEncoder.encode(termsUrl, "UTF-8") + "&size=" + screenSize + "&margin=" + margin);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Percent scale at which the page plus both margins fills the screen width.
            webView.setInitialScale(size.x * 100 / (screenSize + margin * 2));
        } catch (IOException e) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    public void onCloseClick(View v) {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The layout's toolbar may be absent; then no action bar is set up.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        try {
            // Copy the bundled PDF viewer into internal storage once
            for(String pdfFile : pdfFiles) {
                File file = getFileStreamPath(pdfFile);

                // Files left from earlier runs are reused and never refreshed. The copy is made
                // under a temporary name, so one cut short never counts as done.
                if (!file.exists()) {
                    InputStream inputStream = getAssets().open("pdfviewer/" + pdfFile);
                    OutputStream outputStream = openFileOutput(pdfFile + ".part", Context.MODE_PRIVATE);
                    byte buffer[] = new byte[2048];
                    int nRead;

                    // Copies in 2 KB chunks until read signals end of stream.
                    while((nRead = inputStream.read(buffer)) > 0)
                        outputStream.write(buffer, 0, nRead);

                    inputStream.close();
                    outputStream.close();
                    getFileStreamPath(pdfFile + ".part").renameTo(file);
                }
            }

            webView = (WebView) findViewById(R.id.webview);

            // Each low-memory onTrimMemory call shrinks this by 0.75, down to 1, and reloads, e.g.
            // 2 → 1.5 → 1.125 → 1.
            zoomScale = 2f;
            loadPdfViewer();
        } catch (IOException e) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.w(TermsActivity.class.getName(), "Running low on memory: " + level);
        // Levels from UI_HIDDEN up come while the app is in the background (each time the user
        // leaves it), where a reload of the viewer frees nothing.
        if (level >= TRIM_MEMORY_UI_HIDDEN)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            webView.clearView();
        else webView.loadUrl("about:blank");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            webView.freeMemory();

        // History and cache are dropped so that the reload below starts with an empty WebView.
        webView.clearHistory();
        webView.clearCache(true);
        zoomScale = Math.max(1f, zoomScale * 0.75f);
        loadPdfViewer();
    }
}
