/*
 * Shows a profile and consent form whose fields start from values saved in the "PrefName"
 * preferences, with fixed defaults for anything not saved. Confirming is allowed only when both
 * agreement boxes are checked. It saves every field to preferences first, then builds a join URL
 * in SendMessageText with the name and city hex-encoded and starts a worker thread. The thread
 * reports back to mHandler: -1 for a network failure, 0 for an empty reply, which counts as
 * success, and 1 for any non-empty reply. On success, the "from" extra passed in by the caller
 * decides whether to open WorldTalkActivity or return the checkbox states as a result.
 */
package rhpa.WorldTalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class JoinActivity extends Activity {
	String SendMessageText="";
	String id="";
	EditText ETname=null;
	RadioButton RBman = null;
	RadioButton RBwoman = null;
	EditText Eborn = null;
	EditText ETcity = null;
	CheckBox CheckBox_bell = null;
	CheckBox CheckBox_wave = null;
	CheckBox CKBckservice = null;	
	CheckBox CKBckprivacy = null;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.join);
	    
	    id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

	    SharedPreferences prefs=getSharedPreferences("PrefName", MODE_PRIVATE);
	    
		ETname=(EditText)findViewById(R.id.name);
		RBman=(RadioButton)findViewById(R.id.man);
		RBwoman=(RadioButton)findViewById(R.id.woman);
		Eborn = (EditText)findViewById(R.id.born);
		ETcity = (EditText)findViewById(R.id.city);
		CheckBox_bell = (CheckBox)findViewById(R.id.bell);
		CheckBox_wave = (CheckBox)findViewById(R.id.wave);
		CKBckservice = (CheckBox)findViewById(R.id.ckservice);	
		CKBckprivacy = (CheckBox)findViewById(R.id.ckprivacy);	
		
		// When no name has been saved, the first four characters of the device's ANDROID_ID are
		// used.
		ETname.setText(prefs.getString("name",id.substring(0,4)));
		
		// The sex value is stored as "1" or "2". Any value other than "1" selects the woman
		// button.
		if(prefs.getString("sex","1").equals("1")){
			RBman.setChecked(true);
			RBwoman.setChecked(false);
		}
		else{
			RBman.setChecked(false);
			RBwoman.setChecked(true);			
		}
		Eborn.setText(prefs.getString("born","1990"));
		Locale locale = getResources().getConfiguration().locale;
		// The default city depends only on whether the device language is "ko".
		if(locale.getLanguage().equals("ko")){
			ETcity.setText(prefs.getString("city","서울"));
		}
		else{
			ETcity.setText(prefs.getString("city","LA"));	
		}
		CheckBox_bell.setChecked(prefs.getBoolean("cbell", true));
		CheckBox_wave.setChecked(prefs.getBoolean("cwave", false));

		CKBckservice.setChecked(prefs.getBoolean("ckservice", false));
		CKBckprivacy.setChecked(prefs.getBoolean("ckprivacy", false));
		

		Button btn = (Button)findViewById(R.id.joinokbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// The profile is saved or sent only when both agreement boxes are checked.
				if(CKBckservice.isChecked()&&CKBckprivacy.isChecked()){
					SharedPreferences prefs=getSharedPreferences("PrefName", MODE_PRIVATE);
				    SharedPreferences.Editor editor = prefs.edit();
				    editor.putString("name", ETname.getText().toString());
				    editor.putString("born", Eborn.getText().toString());
				    if(RBman.isChecked()){
				    	editor.putString("sex", "1");
				    }
				    else{
				    	editor.putString("sex", "2");				    	
				    }
				    editor.putString("city", ETcity.getText().toString());
				    editor.putBoolean("cbell", CheckBox_bell.isChecked());
				    editor.putBoolean("cwave", CheckBox_wave.isChecked());
				    editor.putBoolean("ckservice", CKBckservice.isChecked());
				    editor.putBoolean("ckprivacy", CKBckprivacy.isChecked());
				    
				    // commit() writes synchronously before the request starts, so the form values
				    // stay saved even if the request later fails.
				    editor.commit();
	
				    
				    String name = ETname.getText().toString(); 
					String sex = "1";
					
					if(RBman.isChecked()){
						sex="1";
					}
					else{
						sex="2";
					}
					String born = Eborn.getText().toString();
					String city = ETcity.getText().toString();
					
					Locale locale = getResources().getConfiguration().locale;
					String lancode=locale.getLanguage();
						  		// Name and city are hex-encoded because they are free text that
						  		// may hold non-ASCII or URL-special characters. The birth year is
						  		// sent as "age" unencoded.
						  		SendMessageText="http://worldtalk.example/talk/join.php?id="+id+"&name="+stringToHex(name)+"&sex="+sex+"&age="+born+"&city="+stringToHex(city)+"&lang="+lancode;
							  	SendMessageThread thread = new SendMessageThread();
							  	thread.start();
				}
				else{
		          	AlertDialog.Builder dialog = new AlertDialog.Builder(JoinActivity.this);
		   		    dialog.setTitle(R.string.intro_alert);
		   		    dialog.setMessage(R.string.join_agree);
		   		    dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							dlg.dismiss();
						}
					});
		   		    dialog.show();
				}
			}
		});
	}
	
	/**
	 * Reads each pair of hex digits as one byte and decodes the bytes with the platform default
	 * charset. "4142" gives the bytes 0x41 and 0x42. With an odd length, the last digit is
	 * ignored, since the byte count is length / 2. Null or empty input returns "".
	 */
	public static String hexToString(String hex) {
	    String s;
	    if ((hex == null) || (hex.length() == 0))
	      s = "";
	    else {
	      byte[] ba = new byte[hex.length() / 2];
	      for (int i = 0; i < ba.length; i++) {
	        ba[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
	      }
	      s = new String(ba);
	    }
	    return s;
	  }
	  
	/**
	 * Encodes the string's bytes in the default charset as lowercase hex, two digits per byte.
	 * Masking with 0xFF avoids sign extension, so the byte -1 becomes "ff" and not "ffffffff".
	 * Prefixing "0" and keeping the last two characters pads small values: byte 0x0A gives "a",
	 * then "0a".
	 */
	public static String stringToHex(String message)
	{
	    byte[] ba = message.getBytes();
	    String s;
	 
	    if ((ba == null) || (ba.length == 0))
	      s = "";

	    else
	    {
	      StringBuffer sb = new StringBuffer(ba.length * 2);
	      for (int x = 0; x < ba.length; x++)
	      {
	        String hexNumber = "0" + Integer.toHexString(0xFF & ba[x]);
	        sb.append(hexNumber.substring(hexNumber.length() - 2));
	      }
	        s = sb.toString();
	    }
	    return s;
	}
	/**
	 * Created on the main thread, so the code handling below can show UI and start or finish
	 * activities.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==-1){
				Toast.makeText(JoinActivity.this, R.string.neterror, Toast.LENGTH_LONG).show();
			}
			if(msg.what==0){
				// The incoming intent is reused as the result, so the caller gets back its own
				// extras plus the two checkbox states.
				Intent i = getIntent();
				String from = i.getStringExtra("from");

				if(from.equals("intro")){
					Intent intent = new Intent(JoinActivity.this, WorldTalkActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				}
				if(from.equals("talk")){
					i.putExtra("CheckBox_bell", CheckBox_bell.isChecked());
					i.putExtra("CheckBox_wave", CheckBox_wave.isChecked());
					setResult(RESULT_OK, i);
				}
				// The activity finishes after any successful reply.
				finish();
			}
			if(msg.what==1){
	          	// Any non-empty reply is treated as a rejection, and the same fixed dialog is
	          	// shown for all of them.
	          	AlertDialog.Builder adialog = new AlertDialog.Builder(JoinActivity.this);
	   		    adialog.setTitle("사용정보");
	   		    adialog.setMessage("중복된 대화명이 있거나 오류가 발생하였습니다.");
	   		    adialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						dlg.dismiss();
					}
				});
	   		    adialog.show();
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
				  BufferedReader input = new BufferedReader(new InputStreamReader(is,"euc-kr"));	  
				  String line = null;
				  while ((line = input.readLine()) != null) {
					  NewsStr = NewsStr + line;
				  }
				  
				  HUCon.disconnect();
				  // An empty reply is the only success signal. Any text at all, whatever it says,
				  // yields 1.
				  if(NewsStr.length()>0){
					  	msg.what=1;
				  }
				  else{
					  	msg.what=0;
				  }
			}
			catch(Exception e){
				// Any exception gives -1, including the 2000 ms connect or read timeouts and a
				// malformed URL.
				msg.what=-1;
			}
			mHandler.sendMessage(msg);
		}
    }
}
