package com.mivavan.cloudpager.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.print.PrintHelper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivavan.cloudpager.R;

public class PrintUtils {

    // Holds the printing WebView until its page has loaded, so it is not collected before.
    private static WebView sWebView;

    /**
     * PrintManager and createPrintDocumentAdapter need API 19. The job is named after the app.
     */
    @SuppressLint("NewApi")
    static void createWebPrintJob(Context context, WebView webView) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);
        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView
                .createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        printManager.print(context.getString(R.string.app_name), printAdapter,
                new PrintAttributes.Builder().build());
    }

    public static void doPhotoPrint(Context context, String name, Bitmap bitmap) {
        PrintHelper photoPrinter = new PrintHelper(context);
        // Fit mode scales the whole image onto the page without cropping.
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap(name, bitmap);
    }

    public static void doWebViewPrint(final Context context, String content) {
        // Create a WebView object specifically for printing
        WebView webView = new WebView(context);
        // The print job starts only in onPageFinished because an adapter created before loading
        // completes would print an empty page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                createWebPrintJob(context, view);
                sWebView = null;
            }
        });
        // The content is inserted as raw HTML without escaping.
        String html = "<html><body>" + content + "</body></html>";

        // Generate an HTML document on the fly:
        sWebView = webView;
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

    }

}
