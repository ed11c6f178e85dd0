/*
 * Shows a language-specific intro page and, when the user confirms, asks the server what to do
 * with this device before leaving the screen. The page URL carries the device's language code, and
 * the confirm button puts the device's ANDROID_ID into a request URL in the shared field
 * SendMessageText. A worker thread fetches that URL and posts a single result code to mHandler.
 * The handler then shows an error dialog, opens WorldTalkActivity, opens JoinActivity, or shows a
 * dialog built from a server number.
 */
package rhpa.WorldTalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class IntroActivity extends Activity  {
    private WebView mWebView;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        
		Locale locale = getResources().getConfiguration().locale;
		String lancode=locale.getLanguage();
        
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings set = mWebView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.loadUrl("http://worldtalk.example/talk/intro.php?lang="+lancode);

		// Without this client, links tapped inside the page would leave the app for an external
		// browser instead of loading here.
		mWebView.setWebViewClient(new WebViewClientClass());  
		
		Button btn = (Button)findViewById(R.id.okbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){

		  		String id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		  		// The field must be set before start(), because the thread reads it when it runs
		  		// and no value is passed to it directly.
		  		SendMessageText="http://worldtalk.example/talk/chk_user.php?id="+id;
				SendMessageThread thread = new SendMessageThread();
				thread.start();
				
			}
		});
    }
    
    String SendMessageText="";
    /**
     * The handler is created on the main thread, so handleMessage runs there, where dialogs and
     * activity starts are allowed.
     */
    Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==-1){
	          	AlertDialog.Builder dialog = new AlertDialog.Builder(IntroActivity.this);
	   		    dialog.setTitle(R.string.intro_alert);
	   		    dialog.setMessage(R.string.neterror);
	   		    dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						dlg.dismiss();
					}
				});
	   		    dialog.show();
			}
			if(msg.what==0){
				finish();
				Intent intent = new Intent(IntroActivity.this, WorldTalkActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
			if(msg.what==1){
				finish();
				Intent intent = new Intent(IntroActivity.this, JoinActivity.class);
				intent.putExtra("from", "intro");
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
			if(msg.what==2){
	          	AlertDialog.Builder dialog = new AlertDialog.Builder(IntroActivity.this);
	   		    dialog.setTitle(R.string.intro_alert);
	   		    // Integer division truncates, so arg1 = 150 shows "2".
	   		    dialog.setMessage(getString(R.string.intro_manner1)+Integer.toString(msg.arg1/60)+getString(R.string.intro_manner2));
	   		    dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						dlg.dismiss();
					}
				});
	   		    dialog.show();
			}
		}
    };
    
    class SendMessageThread extends Thread {
		public void run() {
			Message msg = new Message();
			try{
				String NewsStr = "";
				URL url = new URL(SendMessageText);
				HttpURLConnection HUCon = (HttpURLConnection) url.openConnection();
				HUCon.setDefaultUseCaches(false);
				HUCon.setReadTimeout(2000);
				HUCon.setConnectTimeout(2000);
				HUCon.setDoInput(true);
				HUCon.connect();
				InputStream is = HUCon.getInputStream();
				// The reply is decoded as EUC-KR, and its lines are joined with no separator.
				BufferedReader input = new BufferedReader(new InputStreamReader(is,"euc-kr"));	  
				String line = null;
				while ((line = input.readLine()) != null) {
					NewsStr += line;
				}
				HUCon.disconnect();
				// Each later check overrides the earlier ones. An empty reply gives 0, and a
				// non-empty reply with no marker stays 1. "noscore" wins over "noid": "noscore90"
				// becomes "090", which parses to arg1 = 90. If that parse throws, the catch
				// replaces the 2 with -1.
				msg.what=1;//첫실행
				if(NewsStr.length()==0){
					msg.what=0;
				}
				if(NewsStr.indexOf("noid")!=-1){
					msg.what=1;//첫실행
				}
				if(NewsStr.indexOf("noscore")!=-1){
					msg.what=2;
					NewsStr=NewsStr.replace("noscore", "0");
					msg.arg1=Integer.parseInt(NewsStr);
				}
			}
			catch(Exception e){
				msg.what=-1;//무언가 실패
			}
			// A message is sent on every path, so the handler always gets exactly one code per
			// button press.
			mHandler.sendMessage(msg);
		}
    }
    
    private class WebViewClientClass extends WebViewClient {  
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            // Returning true after loading the URL in this view keeps navigation inside the
            // WebView.
            view.loadUrl(url);  
            return true;  
        }  
    }   	
}
