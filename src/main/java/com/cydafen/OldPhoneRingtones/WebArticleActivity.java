/*
 * Base activity that shows a web article in an overlay WebView on top of its own layout.
 * openArticle inflates the web layout once, starts a Lottie loader and loads the decoded URL that
 * pageUrls holds for the given index. When a page finishes while articleOpen is true,
 * ArticleWebViewClient injects scripts that hide page elements and unwrap links, then fades the
 * overlay in. This class only clears articleOpen, in closeWebView, which fades the overlay out,
 * then shows an interstitial and drops the WebView reference. The lifecycle callbacks pause,
 * resume and finally destroy the WebView.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public abstract class WebArticleActivity extends AdActivity {
    private WebView webView;
    /**
     * Filled in onCreate from the item_urls string array; openArticle indexes it by button index,
     * so that index must be in range.
     */
    protected ArrayList pageUrls = null;
    protected boolean articleOpen = false;
    /**
     * The decoded URL of the last opened article, compared in shouldOverrideUrlLoading.
     */
    private String currentUrl = "";
    private boolean languageSupported = false;
    /**
     * True once web_layout has been added to webViewLayout, so repeated openArticle calls do not
     * add it again; only destroyWebView resets it.
     */
    private boolean webViewAdded = false;

    protected void closeWebView() {
        // Cleared first so that a page finishing during the fade-out cannot show the overlay
        // again.
        articleOpen = false;

        findViewById(R.id.webLoadingLayout).setVisibility(View.GONE);
        ((LottieAnimationView)findViewById(R.id.webLoadingProgress)).cancelAnimation();

        //hide with animation
        final RelativeLayout webRL = findViewById(R.id.webViewLayout);
        // Hiding, the interstitial and the release all wait for the fade to end, so the overlay
        // stays visible while it fades.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                // this code gets invoked AFTER the animation finishes
                webRL.setVisibility(View.GONE);
                showInterstitial(showAfterWikiInterstitial);
                // Only the field is dropped: the view stays in the layout and webViewAdded stays
                // true, so the next openArticle finds and reuses it.
                releaseWebView();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        webRL.startAnimation(animation);

    }
    public void destroyWebView() {
        // Unlike releaseWebView, this also calls destroy() on the view and resets webViewAdded; it
        // runs from onDestroy.
        webViewAdded = false;
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    protected void hideLoadingIndicator() {
        findViewById(R.id.webLoadingLayout).setVisibility(View.GONE);
        ((LottieAnimationView) findViewById(R.id.webLoadingProgress)).cancelAnimation();
    }

    protected void openArticle(int buttonIndex) {

        if (!webViewAdded) {
            // Any exception while inflating shows a toast and returns before a listener or load is
            // set up; webViewAdded stays false, so the next call tries again.
            try {
                RelativeLayout webRL = findViewById(R.id.webViewLayout);
                LayoutInflater inflater = getLayoutInflater();
                webRL.addView(inflater.inflate(R.layout.web_layout, null));
                webViewAdded = true;
            } catch (Exception e1) {
                showToastText(getString(R.string.last_gingerbread), (byte) 1);
                return;
            }
        }
        // The close listener is set on every call, and each new one replaces the last.
        findViewById(R.id.webCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebView();
            }
        });
        LottieAnimationView progress = findViewById(R.id.webLoadingProgress);
        // Clearing and then playing restarts the loader from its start.
        progress.clearAnimation();
        progress.playAnimation();
        findViewById(R.id.webLoadingLayout).setVisibility(View.VISIBLE);

        // The resource URL is percent-decoded before it is loaded.
        currentUrl = Uri.decode((String)pageUrls.get(buttonIndex));
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new ArticleWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript must be enabled for the scripts injected after each page load to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.loadUrl(currentUrl);
    }

    public void releaseWebView() {
        // Stops and clears the view without destroying it, so the same view can load another
        // article.
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView = null;
        }
    }
    public boolean isLanguageSupported() {
        return languageSupported;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageUrls = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.item_urls)));

        // This is a substring test on the space-separated list. A two-letter code such as de
        // matches only a listed code, and a three-letter code cannot match because every listed
        // code has two letters.
        languageSupported = "en pl ru ar de es fr ko pt".contains(Locale.getDefault().getLanguage());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is destroyed after the superclass has done its own teardown.
        destroyWebView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
            // one; onResume restarts them with resumeTimers.
            webView.pauseTimers();
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }



    private class ArticleWebViewClient extends WebViewClient {
        /**
         * The scripts run from the view's message queue after the current work. Each script hides
         * the first element with one class and checks for null, so pages without that element are
         * left alone; the results are ignored.
         */
        public void injectCleanupScripts(WebView webView) {
            if (webView == null) return;
            webView.post(new Runnable() {
                @Override
                public void run() {

                    webView.evaluateJavascript("javascript:var aa = window.document.getElementsByClassName('header')[0]; if(aa != null) aa.style.display='none'; ", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    webView.evaluateJavascript("javascript:var ab = window.document.getElementsByClassName('pre-content')[0]; if(ab != null) ab.style.display='none';", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    webView.evaluateJavascript("javascript:var ac = window.document.getElementsByClassName('last-modified-bar')[0]; if(ac != null) ac.style.display='none';", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    webView.evaluateJavascript("javascript:var ad = window.document.getElementsByClassName('read-more-container')[0]; if(ad != null) ad.style.display='none';", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    webView.evaluateJavascript("javascript:var ae = window.document.getElementsByClassName('banner-container')[0]; if(ae != null) ae.style.display='none';", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    webView.evaluateJavascript("javascript:var af = window.document.getElementsByClassName('minerva-search-form')[0]; if(af != null) af.style.display='none';", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    webView.evaluateJavascript("javascript:var ag = window.document.getElementsByClassName('minerva-header')[0]; if(ag != null) ag.style.display='none';", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    webView.evaluateJavascript("javascript:var ah = window.document.getElementsByClassName('post-content last-modified-bar__content')[0]; if(ah != null) ah.style.display='none';", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    webView.evaluateJavascript("javascript:var ai = window.document.getElementsByClassName('disambig')[0]; if(ai != null) ai.style.display='none';", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    // Hides every edit-section element, not only the first.
                    webView.evaluateJavascript("javascript: var anchors = document.getElementsByClassName('mw-editsection');\n" +
                            "    var len = anchors.length;\n" +
                            "    var x = 0;\n" +
                            "    for (var i = 0; i < len; i++) {anchors[i].style.display='none';}", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    // Walks all anchors in the live collection. Unwrapping an anchor removes it,
                    // so the next one slides into index x; only image anchors, which lose their
                    // href but stay, move x forward. For anchors [image, text, text], x becomes 1
                    // after the image, then the first text link is unwrapped and the second slides
                    // into index 1 and is unwrapped too. Edit-page and noprint anchors are emptied
                    // before they are unwrapped.
                    webView.evaluateJavascript("javascript: var anchors = document.getElementsByTagName(\"a\");\n" +
                            "    var len = anchors.length;\n" +
                            "    var x = 0;\n" +
                            "    for (var i = 0; i < len; i++) {\n" +
                            "       if(hasClass(anchors[x], 'edit-page') || hasClass(anchors[x], 'noprint')) {\n" +
                            "           anchors[x].innerHTML = '';\n" +
                            "       }\n" +
                            "       if(hasClass(anchors[x], 'image')) {anchors[x].removeAttribute(\"href\"); x++;} else anchors[x].outerHTML = anchors[x].innerHTML;\n" +
                            "    }\n" +
                            "function hasClass(element, cls) {\n" +
                            "    return (' ' + element.className + ' ').indexOf(' ' + cls + ' ') > -1;\n" +
                            "}", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    //periodically hide the frb popup elements
                    webView.evaluateJavascript("javascript:function hidewiki() {var a = window.document.getElementById('frb');if(a != null) a.style.display='none';var b = window.document.getElementById('frb-inline');if(b != null) b.style.display='none';var c = window.document.getElementById('frb-nag');if(c != null) c.style.display='none';}var intervalID = setInterval('hidewiki();', 500);", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            });
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The overlay fades in and the loader hides only while articleOpen is set, so a
            // load finishing after closeWebView leaves the overlay hidden.
            if (articleOpen) {
                // Queues the cleanup scripts; they run after this callback returns, while the
                // overlay fades in.
                injectCleanupScripts(view);
                findViewById(R.id.webLoadingLayout).setVisibility(View.GONE);
                ((LottieAnimationView)findViewById(R.id.webLoadingProgress)).cancelAnimation();
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                findViewById(R.id.webViewLayout).startAnimation(animation);
                findViewById(R.id.webViewLayout).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returning false lets the WebView load each link itself rather than handing it to another
         * app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (currentUrl == url) view.loadUrl(url);
            return false;
        }
    }

}
