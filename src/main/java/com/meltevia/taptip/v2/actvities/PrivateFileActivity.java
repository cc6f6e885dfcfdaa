/*
 * Shows, in a WebView, the web page whose address arrives in the "url" Intent extra, with a title
 * that reads as loading until the page finishes. JavaScript, DOM storage, the database and the app
 * cache are switched on, with their storage under an html folder in the app's files directory.
 * When loading ends, the title becomes the "title" extra if one was passed, otherwise a done
 * message.
 */
package com.meltevia.taptip.v2.actvities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.util.LogUtils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PrivateFileActivity extends BaseActivity{

    @ViewInject(R.id.webview)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_private_file);
        x.view().inject(this);
        String url = getIntent().getStringExtra("url");
        // Any value not starting with "http" gets an http scheme put in front; values that begin
        // with http or https are kept as given.
        if(!url.startsWith("http")) url = "http://" + url;
        ((TextView) findViewById(R.id.privateFileTitle)).setText("正在加载中......");
        webView.loadUrl(url);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        String cacheDirPath = getFilesDir().getAbsolutePath()  + "/html/";
        LogUtils.debug("cacheDirPath=" + cacheDirPath);
        webView.getSettings().setDatabasePath(cacheDirPath);
        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAppCacheEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(getIntent().hasExtra("title")){
                    String title = getIntent().getStringExtra("title");
                    ((TextView) findViewById(R.id.privateFileTitle)).setText(title);
                }else{
                    ((TextView) findViewById(R.id.privateFileTitle)).setText("加载完成");
                }
            }
        });
    }
}
