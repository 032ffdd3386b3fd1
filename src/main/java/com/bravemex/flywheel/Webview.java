package com.bravemex.flywheel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class Webview extends Activity{

    WebView webview1;
    TextView close;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        webview1=(WebView)findViewById(R.id.webView);
        close=(TextView)findViewById(R.id.close);
        String s=getIntent().getStringExtra("weblink");
        webview1.getSettings().setBuiltInZoomControls(true);
        webview1.setWebViewClient(new Callback());
        if(s.startsWith("http://") || s.startsWith("https://")){
        	webview1.loadUrl(s);
        }else{
        	webview1.loadUrl("http://"+s);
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
            return(false);
        }
}
}
