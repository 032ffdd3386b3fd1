package com.bravemex.flywheel.custom.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bravemex.flywheel.R;

/**
 * Shows the link passed in the "weblink" intent extra in an in-app WebView. Tapping the close view
 * ends the activity.
 */
public class Webview extends Activity
{
    
    TextView close;
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        
        webView=(WebView)findViewById(R.id.webView);
        close =(TextView)findViewById(R.id.close);
        // Callers must supply the "weblink" string extra; if it is missing, null reaches the
        // startsWith() check below.
        String weblink=getIntent().getStringExtra("weblink");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new Callback());
        // Only prepend a scheme when the link does not already carry one
        if(weblink.startsWith("http://") || weblink.startsWith("https://"))
        {
            webView.loadUrl(weblink);
            
        }else{
            webView.loadUrl("http://"+weblink);
        }
        close.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    } 
    // Keeps link navigation inside this WebView
    private class Callback extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return (false);
        }
    }
 }
