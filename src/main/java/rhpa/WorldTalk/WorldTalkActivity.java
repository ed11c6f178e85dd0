/*
 * A chat screen that talks to a web server only by HTTP GET requests, with no push channel.
 * onCreate wires the buttons and loads the sound and vibration settings, then builds QueryIndex,
 * whose background thread polls for new chat records and passes them to the UI thread. Outgoing
 * requests (login, checkout, chat text, rating) go through SendMessage, which allows one
 * SendMessageThread at a time. That thread's handler retries a failed request once and then resets
 * the poll timer. Both threads share last_idx, save_time and mDataList with the activity. Chat
 * text and sender names travel as hex strings, which stringToHex and hexToString convert.
 */
package rhpa.WorldTalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WorldTalkActivity extends Activity implements OnItemClickListener {
	private NoticeAdapter mNoticeAdapter;
	/**
	 * Backing list for mListView; NoticeAdapter holds this same reference, and rows are only added
	 * on the UI thread, via the polling handler.
	 */
	private ArrayList<WorldTalkSet> mDataList = new ArrayList<WorldTalkSet>();
	private ListView mListView;
	
	private AdView adView;
	private static final String MY_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	public RelativeLayout layout;
	BroadcastReceiver mBroadcastReceiver;  	//수신자(BroadcastReceiver 선언)
	SoundPool pool;
	/**
	 * Sound ids returned by pool.load in onCreate; the polling handler plays them on login, logout
	 * and incoming chat.
	 */
	int s_login, s_logout, s_talk;
	
	/**
	 * Replaced in onCreate by the device's ANDROID_ID. It is sent with every request and compared
	 * with each record's sender id to tell the user's own messages from others'.
	 */
	String MyID = "noid";
	/**
	 * URL of the current outgoing request; SendMessageThread reads it, and reSendMessage repeats
	 * it unchanged.
	 */
	String SendMessageText = "";
	/**
	 * idx of the last record parsed, sent with every poll; 0 until the first record arrives.
	 */
	int last_idx = 0;
	/**
	 * isWorldTalk turns true when a connect notice arrives. isWorldTalkCount counts polls whose
	 * last row came from another user, and the rating prompt appears at exactly 5.
	 */
	Boolean isWorldTalk = false;
	int isWorldTalkCount = 0;
	/**
	 * The Now* fields track the latest sender seen by the poll thread. The Score* fields copy them
	 * at the fifth count, so SetScore rates that sender even after newer messages change Now*.
	 */
	String ScoreFromID = "";
	String NowFromID = "";
	String ScoreFromName = "";
	String NowFromName = "";
	ImageButton IBtalk_sendBtn = null;
	ImageButton IBtalk_chkinBtn = null;
	ImageButton IBtalk_chkoutBtn = null;
	ImageButton IBtalk_controlBtn = null;
	ImageButton IBtalk_exitBtn = null;
	ProgressBar PBtalk_chkPb = null;
	EditText ETtalk_messageEt = null;
	Button IBtalk_scoreBtn__2 = null;
	Button IBtalk_scoreBtn__1 = null;
	Button IBtalk_scoreBtn_0 = null;
	Button IBtalk_scoreBtn_1 = null;
	Button IBtalk_scoreBtn_2 = null;
	TextView TVtextviewtalk_score = null;
	
	/**
	 * Defaults match the SharedPreferences defaults read in onCreate; onActivityResult may replace
	 * them in memory.
	 */
	boolean CheckBox_bell = true, CheckBox_wave = false;
	Vibrator vibe = null;
	QueryIndex MyQueryIndex = null;
	/**
	 * True from SendMessage until SendMessageThread's handler finishes, so a second request is
	 * refused while one is pending.
	 */
	boolean messagerunning = false;
	/**
	 * False on a first attempt and true on the single retry, so a second failure shows the error
	 * instead of retrying again.
	 */
	boolean reSendMessage = false;
	
	OnItemClickListener mItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> aParentView, View aView, int aPosition, long aID) {
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The device id acts as the chat identity for every request in this class.
        MyID = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
        mNoticeAdapter = new NoticeAdapter(this, R.layout.adapter_talk, mDataList);
		mListView = (ListView) findViewById(R.id.talk_contentLv);
		PBtalk_chkPb = (ProgressBar)findViewById(R.id.talk_chkPb);
		ETtalk_messageEt = (EditText)findViewById(R.id.talk_messageEt);
		
        IBtalk_sendBtn = (ImageButton)findViewById(R.id.talk_sendBtn);
		IBtalk_sendBtn.setOnClickListener(new OnClickListener()	{
		  public void onClick(View v) {
		    // The text is sent as hex of its bytes in the platform default charset. The field is
		    // cleared and Send is disabled only if the request actually started. Send is enabled
		    // again when a poll returns records or after a request fails twice.
		    if (ETtalk_messageEt.getText().length()>0 && SendMessage("http://talkserver.example/talk/chat_insert.php?id=" + MyID + "&chat_context=" + stringToHex(ETtalk_messageEt.getText().toString()))){
		    	ETtalk_messageEt.setText("");
		    	IBtalk_sendBtn.setEnabled(false);
		    }
		  }
		});

        IBtalk_chkinBtn = (ImageButton)findViewById(R.id.talk_chkinBtn);
		IBtalk_chkinBtn.setOnClickListener(new OnClickListener()	{
		  public void onClick(View v) {
			  // Sends the same login request as onCreate; the progress bar stays up until a reply
			  // handler hides it.
			  SendMessage("http://talkserver.example/talk/login.php?id=" + MyID);
			  PBtalk_chkPb.setVisibility(View.VISIBLE);
		  }
		});
		
		IBtalk_chkoutBtn = (ImageButton)findViewById(R.id.talk_chkoutBtn);
		IBtalk_chkoutBtn.setOnClickListener(new OnClickListener()	{
		  public void onClick(View v) {
			  SendMessage("http://talkserver.example/talk/chatout.php?id=" + MyID);
			  PBtalk_chkPb.setVisibility(View.VISIBLE);
		  }
		});
		
		IBtalk_controlBtn = (ImageButton)findViewById(R.id.talk_controlBtn);
		IBtalk_controlBtn.setOnClickListener(new OnClickListener()	{
		  public void onClick(View v) {
			// Request code 0 is the one onActivityResult treats as the settings result carrying
			// the bell and vibrate flags.
			Intent i = new Intent(WorldTalkActivity.this, JoinActivity.class);
			i.putExtra("from", "talk");
			startActivityForResult(i, 0);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		  }
		});
		
					
		IBtalk_exitBtn = (ImageButton)findViewById(R.id.talk_exitBtn);
		IBtalk_exitBtn.setOnClickListener(new OnClickListener()	{
		  public void onClick(View v) {
			  	final AlertDialog.Builder alert = new AlertDialog.Builder(WorldTalkActivity.this);
				alert.setTitle("Message");
				alert.setMessage(R.string.chat_exit);
				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Stops the polling loop before the checkout request so no further poll
						// starts while the activity finishes.
						MyQueryIndex.running = false;
						SendMessage("http://talkserver.example/talk/chatout.php?id=" + MyID);
						finish();
					}
				});
				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;

					}
				});
				alert.show();
		  }
		});
		
		
		TVtextviewtalk_score = (TextView)findViewById(R.id.textviewtalk_score);
		IBtalk_scoreBtn__2 = (Button)findViewById(R.id.talk_scoreBtn__2);
		IBtalk_scoreBtn__1 = (Button)findViewById(R.id.talk_scoreBtn__1);
		IBtalk_scoreBtn_0 = (Button)findViewById(R.id.talk_scoreBtn_0);
		IBtalk_scoreBtn_1 = (Button)findViewById(R.id.talk_scoreBtn_1);
		IBtalk_scoreBtn_2 = (Button)findViewById(R.id.talk_scoreBtn_2); 
		IBtalk_scoreBtn__2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SetScore(-2);
			}
		});
		IBtalk_scoreBtn__1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SetScore(-1);
			}
		});
		IBtalk_scoreBtn_0.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SetScore(0);
			}
		});
		IBtalk_scoreBtn_1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SetScore(1);
			}
		});
		IBtalk_scoreBtn_2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SetScore(2);
			}
		});
		// Rating buttons stay hidden until the polling handler counts the fifth incoming message.
		setVisibilityScore(View.INVISIBLE);
		
		ETtalk_messageEt.setOnKeyListener(new OnKeyListener() { //메시지 EditText에서의 keyListener : 이걸 해야 엔터로 전송이 가능해진다.
    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	        // Only ACTION_UP triggers sending, so one Enter press sends once; returning true
    	        // consumes that event.
    	        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
    	        	if (ETtalk_messageEt.getText().length()>0 && SendMessage("http://talkserver.example/talk/chat_insert.php?id=" + MyID + "&chat_context=" + stringToHex(ETtalk_messageEt.getText().toString()))){
    			    	ETtalk_messageEt.setText("");
    			    	IBtalk_sendBtn.setEnabled(false);
    			    }
    	            return true;
    	        }
    	        return false;
    	    }
    	});
		
		// Starts in the logged-out button state; the polling handler switches it when a connect
		// notice arrives.
		IBtalk_chkinBtn.setVisibility(View.VISIBLE);
		IBtalk_chkoutBtn.setVisibility(View.INVISIBLE);
		PBtalk_chkPb.setVisibility(View.INVISIBLE);
		IBtalk_sendBtn.setEnabled(true);
		
		mListView.setAdapter(mNoticeAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
		
		SharedPreferences prefs = getSharedPreferences( "PrefName", Context.MODE_PRIVATE);    
		CheckBox_bell = prefs.getBoolean("cbell", true);
		CheckBox_wave = prefs.getBoolean("cwave", false);
		// maxStreams is 1, so only one of the three sounds plays at a time.
		pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		s_talk = pool.load(this, R.raw.talk, 1);
		s_login = pool.load(this, R.raw.login, 1);
		s_logout = pool.load(this, R.raw.logout, 1);
		
		// 광고 배너를 생성합니다.
		adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(MY_AD_UNIT_ID);
	    layout = (RelativeLayout) findViewById(R.id.benner);
	    layout.addView(adView);
	    
	    // 여기서 광고 요청을 생성합니다.
	    AdRequest adRequest = new AdRequest.Builder()
	       .build();

	    adView.loadAd(adRequest); // 광고 요청을 통해 광고를로드합니다.
	    
	    vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    
	    // QueryIndex must exist before SendMessage, which writes MyQueryIndex.save_time. Its
	    // constructor starts the polling thread at once.
	    MyQueryIndex = new QueryIndex();
	    // The automatic login on entry. The progress bar is hidden by the send handler or by the
	    // next notice row.
	    SendMessage("http://talkserver.example/talk/login.php?id=" + MyID);
		PBtalk_chkPb.setVisibility(View.VISIBLE);
    }

    /** 액티비티(화면)가 다시 시작될 때 호출되는 콜백함수 */
	@Override protected void onRestart() {
		super.onRestart();
		MyQueryIndex.running = true;
	}
	
	/** 액티비티(화면)가 보이지 않게 될 때 호출되는 콜백함수 */
	@Override protected void onStop() {
		super.onStop();
	}
    
    /** 액티비티(화면)를 종료할 때 호출되는 콜백함수 */
    @Override protected void onDestroy() {
    	if (adView != null) {
    		adView.destroy();
    	}
    	if (MyQueryIndex != null) {
    		MyQueryIndex.running = false;
    		MyQueryIndex.mthread.interrupt();
    	}
    	SendMessage("http://talkserver.example/talk/chatout.php?id=" + MyID);
    	try {
    		Thread.sleep(200);
    	} catch (Exception e) {
        }
		super.onDestroy();
	}
	
	@Override protected void onResume() {
	    super.onResume();
	    
	    // 일시 중지된 광고를 다시 시작합니다.
	    if (adView != null) {
	      adView.resume();
	    }
	}
	
	@Override public void onPause() {
		// 화면이 보이지 않는 동안 광고를 일시 중지합니다.
	    if (adView != null) {
	      adView.pause();
	    }
	    super.onPause();
	 }
	
	/**
	 * score is in -2..2 from the five buttons and is sent for ScoreFromID, the sender captured at
	 * the fifth message. The buttons are hidden and a thank-you text is shown.
	 */
	void SetScore(int score) {
		SendMessage("http://talkserver.example/talk/score_insert.php?id="+ ScoreFromID + "&score=" + Integer.toString(score));
		setVisibilityScore(View.INVISIBLE);
		TVtextviewtalk_score.setText(R.string.talk_thank);
	}
	
	/**
	 * Returns false and shows a toast if a request is pending; otherwise it starts a thread and
	 * returns true. save_time is set one second ahead, and the poll runs only when now > save_time
	 * + 1000. Polling therefore pauses for about 2 s unless the send handler resets save_time to 0
	 * first.
	 */
	boolean SendMessage(String msg) {
		reSendMessage = false;
		if (messagerunning) {
			Toast.makeText(WorldTalkActivity.this, R.string.neterror, Toast.LENGTH_LONG).show();
			return false;
		}
		
		messagerunning = true;
		MyQueryIndex.save_time = System.currentTimeMillis() + 1000;
		SendMessageText = msg;
		SendMessageThread thread = new SendMessageThread();
		thread.start();
		return true;
	}
	
	/**
	 * Runs the stored URL again without touching messagerunning, which is still true from the
	 * first attempt.
	 */
	void reSendMessage() {
		reSendMessage = true;
		MyQueryIndex.save_time = System.currentTimeMillis() + 1000;
		SendMessageThread thread = new SendMessageThread();
		thread.start();
	}
	
	void setVisibilityScore(int nVisibility) {
		IBtalk_scoreBtn__2.setVisibility(nVisibility);
		IBtalk_scoreBtn__1.setVisibility(nVisibility);
		IBtalk_scoreBtn_0.setVisibility(nVisibility);
		IBtalk_scoreBtn_1.setVisibility(nVisibility);
		IBtalk_scoreBtn_2.setVisibility(nVisibility);
	}
	
	/**
	 * Each pair of hex digits becomes one byte, and the bytes are decoded with the default
	 * charset. For example, "4869" gives 0x48 0x69, which is "Hi". An odd last digit is dropped by
	 * length / 2, and a non-hex pair throws NumberFormatException.
	 */
	public static String hexToString(String hex) {  
		   if (hex == null || hex.length() == 0) {  
		      return "";  
		   }  
		  
		   byte[] ba = new byte[hex.length() / 2];  
		   for (int i = 0; i < ba.length; i++) {  
		      ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);  
		   }  
		   return new String(ba);  
		}
	
	/**
	 * Writes each byte as two lowercase hex digits. A leading "0" is added and the last two
	 * characters kept: 0x0a gives "00a", which becomes "0a", and 0xff gives "0ff", which becomes
	 * "ff". An empty string gives "".
	 */
	public static String stringToHex(String message) { 

   	   byte[] bts = message.getBytes();  
       
       if (bts == null || bts.length == 0) {  
          return "";  
       }  
       StringBuffer sb = new StringBuffer(2 * bts.length); 
       
       for(int x=0;x<bts.length;x++) {
            String string = "0" + Integer.toHexString((bts[x] & 0xff));    
            sb.append(string.substring(string.length() - 2)); 
       }

       return sb.toString(); 
    }
	
	/**
	 * Holds the same list as mDataList, so rows added there appear after notifyDataSetChanged.
	 */
	public class NoticeAdapter extends ArrayAdapter<WorldTalkSet> {
		private ArrayList<WorldTalkSet> mItems;
		private LayoutInflater m_oInflater = null;
		
		public NoticeAdapter(Context a_oContext, int a_nTextViewResourceId, ArrayList<WorldTalkSet> aItems) {
			super(a_oContext, a_nTextViewResourceId, aItems);
			mItems = aItems;
			m_oInflater = LayoutInflater.from(a_oContext);
		}

		/**
		 * Rows are recycled with their ViewHolder. Every part is hidden first so a reused row
		 * keeps nothing from its last item. Then the group picked by talk_stat is shown: 0 is a
		 * notice, 1 is the user's own message, 2 is another user's. Any other value leaves the row
		 * blank.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			WorldTalkSet item = mItems.get(position);
			if (convertView == null) {
				convertView = m_oInflater.inflate(R.layout.adapter_talk, null);
				viewHolder = new ViewHolder();
				
				viewHolder.talk_titleTx = (TextView)convertView.findViewById(R.id.talk_titleTx);
				viewHolder.talk_recvLayout = (LinearLayout)convertView.findViewById(R.id.talk_recvLayout);
				viewHolder.talk_recvNickTx = (TextView)convertView.findViewById(R.id.talk_recvNickTx);
				viewHolder.talk_recvContentTx = (TextView)convertView.findViewById(R.id.talk_recvContentTx);
				viewHolder.talk_recvDateTx = (TextView)convertView.findViewById(R.id.talk_recvDateTx);
				viewHolder.talk_recvContentIv1 = (ImageView)convertView.findViewById(R.id.talk_recvContentIv1);
				viewHolder.talk_recvContentIv3 = (ImageView)convertView.findViewById(R.id.talk_recvContentIv3);
				viewHolder.talk_sendLayout = (LinearLayout)convertView.findViewById(R.id.talk_sendLayout);
				viewHolder.talk_sendContentTx = (TextView)convertView.findViewById(R.id.talk_sendContentTx);
				viewHolder.talk_sendDateTx = (TextView)convertView.findViewById(R.id.talk_sendDateTx);
				viewHolder.talk_sendContentIv1 = (ImageView)convertView.findViewById(R.id.talk_sendContentIv1);
				viewHolder.talk_sendContentIv3 = (ImageView)convertView.findViewById(R.id.talk_sendContentIv3);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.talk_titleTx.setText(item.talk_titleTx);
			viewHolder.talk_recvNickTx.setText(item.talk_recvNickTx);
            viewHolder.talk_recvContentTx.setText(item.talk_recvContentTx);
            viewHolder.talk_recvDateTx.setText(item.talk_recvDateTx);
            viewHolder.talk_sendContentTx.setText(item.talk_sendContentTx);
            viewHolder.talk_sendDateTx.setText(item.talk_sendDateTx);
            
            viewHolder.talk_titleTx.setVisibility(View.GONE);
            viewHolder.talk_recvLayout.setVisibility(View.GONE);
            viewHolder.talk_recvNickTx.setVisibility(View.GONE);
            viewHolder.talk_recvContentTx.setVisibility(View.GONE);
            viewHolder.talk_recvContentIv1.setVisibility(View.GONE);
            viewHolder.talk_recvContentIv3.setVisibility(View.GONE);
            viewHolder.talk_recvDateTx.setVisibility(View.GONE);
            viewHolder.talk_sendLayout.setVisibility(View.GONE);
            viewHolder.talk_sendContentTx.setVisibility(View.GONE);
            viewHolder.talk_sendContentIv1.setVisibility(View.GONE);
            viewHolder.talk_sendContentIv3.setVisibility(View.GONE);
            viewHolder.talk_sendDateTx.setVisibility(View.GONE);
            
            if (item.talk_stat==0) {
    			viewHolder.talk_titleTx.setVisibility(View.VISIBLE);
            }
            if (item.talk_stat==1) {
            	viewHolder.talk_sendLayout.setVisibility(View.VISIBLE);
    			viewHolder.talk_sendContentTx.setVisibility(View.VISIBLE);
    			viewHolder.talk_sendContentIv1.setVisibility(View.VISIBLE);
    			viewHolder.talk_sendContentIv3.setVisibility(View.VISIBLE);
    			viewHolder.talk_sendDateTx.setVisibility(View.VISIBLE);
            }
            if (item.talk_stat==2) {
            	viewHolder.talk_recvLayout.setVisibility(View.VISIBLE);
    			viewHolder.talk_recvNickTx.setVisibility(View.VISIBLE);
    			viewHolder.talk_recvContentTx.setVisibility(View.VISIBLE);
    			viewHolder.talk_recvContentIv1.setVisibility(View.VISIBLE);
    			viewHolder.talk_recvContentIv3.setVisibility(View.VISIBLE);
    			viewHolder.talk_recvDateTx.setVisibility(View.VISIBLE);
            }
			
			return convertView;
		}

		class ViewHolder {
			TextView talk_titleTx, talk_recvNickTx, talk_recvContentTx, talk_recvDateTx, talk_sendContentTx, talk_sendDateTx;
			LinearLayout talk_recvLayout, talk_sendLayout;
			ImageView talk_recvContentIv1, talk_recvContentIv3, talk_sendContentIv1, talk_sendContentIv3;
		}
	}
	
	private class QueryIndex {
		boolean running = true;
		QueryThread mthread = null; 
		/**
		 * Polls are skipped until now > save_time + 1000. Each successful poll sets it to now,
		 * SendMessage pushes it ahead, and the send handler zeroes it so the next 200 ms tick
		 * polls.
		 */
		long save_time = 0;
		
		public QueryIndex() {
	    	mthread = new QueryThread();
	    	mthread.start();
		}
		
		class QueryThread extends Thread {
			public void run() {
				// Sleeps 200 ms before checking running, so stopping can take up to one tick.
				// interrupt() from onDestroy ends the sleep early, and the catch ignores it.
				while (true) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
			        }
					if (!running) {break;}	//running이 false면 끝난다.
					// Example: a poll ending at t=10000 sets save_time=10000, so the next request
					// goes out at the first tick after t=11000.
					if (save_time+1000 < System.currentTimeMillis()) {
						Message msg = new Message();
						try {
    						boolean isReceive;
							String line = "", NewsStr = "";
				    		URL url = new URL("http://talkserver.example/talk/chat.php?id=" + MyID + "&idx=" + Integer.toString(last_idx));
							HttpURLConnection HUCon = (HttpURLConnection) url.openConnection();	//접속
							HUCon.setDefaultUseCaches(false);
				            // One-second timeouts; a timeout throws and is caught below, leaving
				            // save_time unchanged, so the next tick tries again.
				            HUCon.setReadTimeout(1000);
				            HUCon.setConnectTimeout(1000);
							HUCon.setDoInput(true);
							HUCon.connect();
							InputStream is = HUCon.getInputStream();
							// Decoded as EUC-KR. Lines are joined with no separator, so records
							// may span line breaks.
							BufferedReader input = new BufferedReader(new InputStreamReader(is, "euc-kr"));
							while ((line = input.readLine()) != null) {
								NewsStr += line;
					        }
							String idx, from_id, from_name, talk_context, date_time;
							isReceive = false;
							// Each record has five fields, each ending in "<!>": idx, sender id,
							// hex name, content and epoch seconds. If a marker is missing, indexOf
							// gives -1 and substring throws. Records already parsed have been
							// posted and last_idx advanced; the rest of the body is dropped.
							while(NewsStr.length()>3) {
								isReceive = true;
								idx = NewsStr.substring(0,NewsStr.indexOf("<!>"));
								NewsStr = NewsStr.substring(NewsStr.indexOf("<!>")+3,NewsStr.length());
								from_id = NewsStr.substring(0,NewsStr.indexOf("<!>"));
								NewsStr = NewsStr.substring(NewsStr.indexOf("<!>")+3,NewsStr.length());
								from_name = NewsStr.substring(0,NewsStr.indexOf("<!>"));
								from_name = hexToString( from_name );
								NewsStr = NewsStr.substring(NewsStr.indexOf("<!>")+3,NewsStr.length());
								talk_context = NewsStr.substring(0,NewsStr.indexOf("<!>"));
								NewsStr = NewsStr.substring(NewsStr.indexOf("<!>")+3,NewsStr.length());
								date_time = NewsStr.substring(0,NewsStr.indexOf("<!>"));
								NewsStr = NewsStr.substring(NewsStr.indexOf("<!>")+3,NewsStr.length());
								last_idx = Integer.parseInt(idx);
								// Epoch seconds times 1000 gives milliseconds, shown as HH:mm in
								// the device time zone.
								Date date = new Date(Long.parseLong(date_time)*1000);
								SimpleDateFormat CurTimeFormat = new SimpleDateFormat("HH:mm");
								date_time = CurTimeFormat.format(date);
								final WorldTalkSet dataSet = new WorldTalkSet();
								// An empty name marks a server notice (0); the user's own id marks
								// a sent message (1); anything else is incoming (2) and updates
								// Now*.
								if (from_name.equals("")) {
									dataSet.talk_stat = 0;
									dataSet.talk_titleTx = code_to_Str(talk_context);
								} else if (from_id.equals(MyID)) {
									dataSet.talk_stat = 1;
									dataSet.talk_sendDateTx = date_time;
									dataSet.talk_sendContentTx = hexToString(talk_context);
								} else {
									NowFromID = from_id;
									NowFromName = from_name;
									dataSet.talk_stat = 2;
									dataSet.talk_recvContentTx = hexToString(talk_context);
									dataSet.talk_recvDateTx = date_time;
									dataSet.talk_recvNickTx = from_name;
								}
								// The list is changed only on the UI thread. The posted runnables
								// and the later what=10 message share mHandler's queue, so the
								// handler sees all new rows.
								mHandler.post(new Runnable() {
									public void run() {
										mDataList.add(dataSet);
										mNoticeAdapter.notifyDataSetChanged();
									}
								});
							}
							HUCon.disconnect();
							// what=10 is sent only when at least one record was parsed.
							if (isReceive) {
								msg.what = 10;
								mHandler.sendMessage(msg);
							}
							save_time = System.currentTimeMillis();
				        } catch (Exception e) {
				        	e.printStackTrace();
					    }
					}
				}
			}			
			/**
			 * Notice content is a marker plus a hex name. For example, "login_login_me" followed
			 * by the hex name gives "name" plus the talk_connect string. "ready_login_me" gives
			 * the ready text with no name, and unknown content is decoded as plain hex.
			 */
			String code_to_Str(String code) {
				if (code.indexOf("login_login_me")!=-1) {
					return hexToString(code.replace("login_login_me", "")) + " " + getString(R.string.talk_connect);
				} else if (code.indexOf("login_login_you")!=-1) {
					return hexToString(code.replace("login_login_you", "")) + " " + getString(R.string.talk_connect);
				} else if (code.indexOf("logout_chat_me")!=-1) {
					return hexToString(code.replace("logout_chat_me", "")) + " " + getString(R.string.talk_end1);
				} else if (code.indexOf("logout_chat_you")!=-1) {
					return hexToString(code.replace("logout_chat_you", "")) + " " + getString(R.string.talk_end1);
				} else if (code.indexOf("logout_chatout_me")!=-1) {
					return hexToString(code.replace("logout_chatout_me", "")) + " " + getString(R.string.talk_end3);
				} else if (code.indexOf("logout_chatout_you")!=-1) {
					return hexToString(code.replace("logout_chatout_you", "")) + " " + getString(R.string.talk_end2);
				} else if (code.indexOf("ready_login_me")!=-1) {
					return getString(R.string.talk_ready);
				} else {
					return hexToString(code);
				}
			}
		}

		/**
		 * Built in QueryIndex's field initializer on the UI thread during onCreate, so it runs on
		 * the main looper and can touch views.
		 */
		Handler mHandler = new Handler() { //핸들러 객체 생성
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 10) { //QueryThread가 보내온 what을 구분한다.
						mNoticeAdapter.notifyDataSetChanged();
						IBtalk_sendBtn.setEnabled(true);
						// Only the last row of the list is checked. Logout, end and ready notices
						// switch to the logged-out state and disable Send; a connect notice
						// switches to the logged-in state and resets the count.
						if (mDataList.size() > 0 && mDataList.get(mDataList.size() - 1).talk_stat == 0) {
							if (mDataList.get(mDataList.size() - 1).talk_titleTx.indexOf(getString(R.string.talk_end1))!=-1) {
								if (CheckBox_bell) {pool.play(s_logout, 1, 1, 0, 0, 1);}
								if (CheckBox_wave) {vibe.vibrate(100);}
								IBtalk_chkinBtn.setVisibility(View.VISIBLE);
								IBtalk_chkoutBtn.setVisibility(View.INVISIBLE);
								IBtalk_sendBtn.setEnabled(false);
								isWorldTalk = false;
								isWorldTalkCount = 0;
							}
							if (mDataList.get(mDataList.size() - 1).talk_titleTx.indexOf(getString(R.string.talk_end2))!=-1) {
								if (CheckBox_bell) {pool.play(s_logout, 1, 1, 0, 0, 1);}
								if (CheckBox_wave) {vibe.vibrate(100);}
								IBtalk_chkinBtn.setVisibility(View.VISIBLE);
								IBtalk_chkoutBtn.setVisibility(View.INVISIBLE);
								IBtalk_sendBtn.setEnabled(false);
								isWorldTalk = false;
								isWorldTalkCount = 0;
							}
							if (mDataList.get(mDataList.size() - 1).talk_titleTx.indexOf(getString(R.string.talk_end3))!=-1) {
								if (CheckBox_bell) {pool.play(s_logout, 1, 1, 0, 0, 1);}
								if (CheckBox_wave) {vibe.vibrate(100);}
								IBtalk_chkinBtn.setVisibility(View.VISIBLE);
								IBtalk_chkoutBtn.setVisibility(View.INVISIBLE);
								IBtalk_sendBtn.setEnabled(false);
								isWorldTalk = false;
								isWorldTalkCount = 0;
							}
							if (mDataList.get(mDataList.size() - 1).talk_titleTx.indexOf(getString(R.string.talk_ready))!=-1) {
								if (CheckBox_bell) {pool.play(s_logout, 1, 1, 0, 0, 1);}
								if (CheckBox_wave) {vibe.vibrate(100);}
								IBtalk_chkinBtn.setVisibility(View.VISIBLE);
								IBtalk_chkoutBtn.setVisibility(View.INVISIBLE);
								IBtalk_sendBtn.setEnabled(false);
								isWorldTalk = false;
								isWorldTalkCount = 0;
							}
							if (mDataList.get(mDataList.size() - 1).talk_titleTx.indexOf(getString(R.string.talk_connect))!=-1) {
								if (CheckBox_bell) {pool.play(s_login, 1, 1, 0,0, 1);}
								if (CheckBox_wave) {vibe.vibrate(100);}
								IBtalk_chkinBtn.setVisibility(View.INVISIBLE);
								IBtalk_chkoutBtn.setVisibility(View.VISIBLE);
								isWorldTalk = true;
								isWorldTalkCount = 0;
							}
							
							// The progress bar is hidden here only when the last row is a notice.
							PBtalk_chkPb.setVisibility(View.INVISIBLE);
						}
						// Counts once per poll batch, not per message. At exactly 5 the rating
						// prompt shows; later messages do not reprompt until a notice resets the
						// count.
						if (mDataList.size() > 0 && mDataList.get(mDataList.size() - 1).talk_stat == 2) {
							if (CheckBox_bell) {pool.play(s_talk, 1, 1, 0,0, 1);}
							if (CheckBox_wave) {vibe.vibrate(100);}
							if (isWorldTalk) {
								isWorldTalkCount = isWorldTalkCount + 1;
								if (isWorldTalkCount==5) {
									ScoreFromID = NowFromID;
									ScoreFromName = NowFromName;
									setVisibilityScore(View.VISIBLE);
									TVtextviewtalk_score.setText(getString(R.string.talk_please1)+ScoreFromName+getString(R.string.talk_please2));
								}
							}
						}
				        
					    }
				    }
			};
		}
	

	/**
	 * One instance per request. Its Handler is created in a field initializer on the UI thread
	 * that calls SendMessage or reSendMessage, so the result handling runs on the main looper.
	 */
	class SendMessageThread extends Thread {
		public void run() {
			Message msg = new Message();
			try {
				String line = "", NewsStr = "";
	    		URL url = new URL(SendMessageText);
				
				HttpURLConnection HUCon = (HttpURLConnection) url.openConnection();	//접속
				HUCon.setDefaultUseCaches(false);
	            HUCon.setReadTimeout(2000);
	            HUCon.setConnectTimeout(2000);
				HUCon.setDoInput(true);
				HUCon.connect();
				InputStream is = HUCon.getInputStream();
				BufferedReader input = new BufferedReader(new InputStreamReader(is, "euc-kr"));
				while ((line = input.readLine()) != null) {
					NewsStr += line;
		        }
				HUCon.disconnect();
				
				// Result codes: -1 for an exception, 0 for an empty body, 1 otherwise (including
				// "noid"), and 2 if "noscore" appears. For example, "noscore120" becomes "0120",
				// giving arg1=120. A non-numeric remainder throws and turns the result into -1.
				msg.what = 1;
				if (NewsStr.length()==0) {
					msg.what = 0;
				}
				if (NewsStr.indexOf("noid")!=-1 ) {
					msg.what = 1;
				}
				
				if (NewsStr.indexOf("noscore")!=-1 ) {
					msg.what = 2;
					NewsStr = NewsStr.replace("noscore", "0");
					msg.arg1 = Integer.parseInt(NewsStr);
				}
	        } catch (Exception e) {
	        	msg.what = -1;
		    }
			// Sent for every outcome, including failure, so the handler always runs.
			mHandler.sendMessage(msg);
		}
		Handler mHandler = new Handler() { //핸들러 객체 생성
			@Override
			public void handleMessage(Message msg) {
				// The first failure retries and returns early, leaving messagerunning true and the
				// progress bar up. A second failure re-enables Send and shows the network error.
				if (msg.what == -1) {
					if (!reSendMessage) {
						reSendMessage();
					    return;
					}
					IBtalk_sendBtn.setEnabled(true);
					Toast.makeText(WorldTalkActivity.this, R.string.neterror, Toast.LENGTH_LONG).show();
				}
				if (msg.what == 0) {
				}
				if (msg.what == 1) {
				}
				if (msg.what == 2) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(WorldTalkActivity.this);
					dialog.setTitle(R.string.talk_alert);
					// arg1 is divided by 60 for display, so 120 shows as 2.
					dialog.setMessage(getString(R.string.talk_lowscore1)+Integer.toString(msg.arg1/60)+getString(R.string.talk_lowscore2));
					dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				// Runs for every outcome except the retry. It hides progress, lets the next poll
				// tick run at once, and allows the next SendMessage.
				PBtalk_chkPb.setVisibility(View.INVISIBLE);
				MyQueryIndex.save_time = 0;
				messagerunning = false;
		    } };
	}
	
	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case 0: // 0은 설정화면입니다.
                	CheckBox_bell = Data.getBooleanExtra("CheckBox_bell", true);
                	CheckBox_wave = Data.getBooleanExtra("CheckBox_wave", false);
                    break;
            }
        }
    }

	public void onItemClick(AdapterView<?> a_oParent, View v, int position, long id) {
	}
        	
	/**
	 * One chat row. talk_stat chooses the fields in use: 0 uses talk_titleTx, 1 uses the send
	 * fields, and 2 uses the recv fields.
	 */
	public class WorldTalkSet {
		public int talk_stat;
		public String talk_titleTx;
		public String talk_recvNickTx;
		public String talk_recvContentTx;
		public String talk_recvDateTx;
		public String talk_sendContentTx;
		public String talk_sendDateTx;
	}
}
