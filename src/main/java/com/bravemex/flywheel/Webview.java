package com.bravemex.flywheel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class Webview extends Activity{

    WebView webView;
    TextView close;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        webView=(WebView)findViewById(R.id.webView);
        close=(TextView)findViewById(R.id.close);
        String url=getIntent().getStringExtra("weblink");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new Callback());
        if(url.startsWith("http://") || url.startsWith("https://")){
        	webView.loadUrl(url);
        }else{
        	webView.loadUrl("http://"+url);
        }
        close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	        
    }
    private class Callback extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) 
        {
            // false makes the WebView load the link itself.
            return(false);
        }
}
}
