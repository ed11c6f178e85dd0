/*
 * Tests the chat screen against the local server, with the test playing the partner bob through
 * plain requests. openChat registers both ids and waits until this device is on the waiting list;
 * connect then logs bob in, which pairs the two. Each test drives the screen by clicks and keys.
 * It reads the results from the list adapter's lines, from the server's chat.php lines, or from
 * Robolectric shadows for sound, vibration, dialogs and toasts.
 */
package rhpa.WorldTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class WorldTalkActivityTest extends AppTest {
    /**
     * Names are sent and stored as hex, so the same hex is used when matching server lines.
     */
    static final String ME = JoinActivity.stringToHex("me"), BOB = JoinActivity.stringToHex("bob");
    WorldTalkActivity chat;

    WorldTalkActivity openChat() throws Exception {
        join(ID, ME);
        join("bob", BOB);
        chat = open(WorldTalkActivity.class, new Intent(RuntimeEnvironment.getApplication(), WorldTalkActivity.class));
        // The ready line means this device's login reached the server and it is now the one
        // waiting, which connect relies on.
        waitForLine(chat.getString(R.string.talk_ready));
        return chat;
    }

    ListAdapter lines() {
        return ((ListView) chat.findViewById(R.id.talk_contentLv)).getAdapter();
    }

    WorldTalkActivity.WorldTalkSet last() {
        return (WorldTalkActivity.WorldTalkSet) lines().getItem(lines().getCount() - 1);
    }

    static String shown(WorldTalkActivity.WorldTalkSet line) {
        // talk_stat 0 is a system line shown as a title, 1 a sent bubble and 2 a received one;
        // each keeps its text in its own field.
        return line.talk_stat == 0 ? line.talk_titleTx : line.talk_stat == 1 ? line.talk_sendContentTx : line.talk_recvContentTx;
    }

    void waitForLine(String text) throws Exception {
        waitFor(() -> lines().getCount() > 0 && text.equals(shown(last())));
    }

    void connect() throws Exception {
        get("login.php?id=bob");
        // bob's login finds this device waiting and pairs them; both get a login line.
        waitForLine("bob " + chat.getString(R.string.talk_connect));
    }

    boolean visible(int id) {
        return chat.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void checkInWaitsThenConnectsWithPartner() throws Exception {
        openChat();
        assertTrue(visible(R.id.talk_chkinBtn));
        assertFalse(visible(R.id.talk_chkoutBtn));
        assertFalse(chat.findViewById(R.id.talk_sendBtn).isEnabled());
        connect();
        assertFalse(visible(R.id.talk_chkinBtn));
        assertTrue(visible(R.id.talk_chkoutBtn));
        assertFalse(visible(R.id.talk_chkPb));
        // The login sound plays because the bell is on by default; wave is off, so there is no
        // vibration.
        assertTrue(shadowOf(chat.pool).wasResourcePlayed(R.raw.login));
        assertFalse(shadowOf((Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // bob's copy names this device's hex name as his partner.
        assertTrue(get("chat.php?id=bob&idx=0").contains("<!><!><!>login_login_me" + ME + "<!>"));
    }

    void type(String text) {
        ((EditText) chat.findViewById(R.id.talk_messageEt)).setText(text);
    }

    @Test
    public void sendButtonAndEnterSendLinesShownAsBubbles() throws Exception {
        openChat();
        connect();
        type("hi bob");
        chat.findViewById(R.id.talk_sendBtn).performClick();
        // Sending clears the box and disables send until the request returns.
        assertEquals("", ((EditText) chat.findViewById(R.id.talk_messageEt)).getText().toString());
        assertFalse(chat.findViewById(R.id.talk_sendBtn).isEnabled());
        type("not yet");
        chat.findViewById(R.id.talk_messageEt).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Enter while a send is still out does nothing, so the text stays.
        assertEquals("not yet", ((EditText) chat.findViewById(R.id.talk_messageEt)).getText().toString());
        waitForLine("hi bob");
        // Shown as a sent bubble with an HH:mm time, and send is enabled again.
        assertEquals(1, last().talk_stat);
        assertTrue(last().talk_sendDateTx.matches("\\d\\d:\\d\\d"));
        assertTrue(chat.findViewById(R.id.talk_sendBtn).isEnabled());

        type("안녕");
        chat.findViewById(R.id.talk_messageEt).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitForLine("안녕");
        // On the server the text is hex of its UTF-8 bytes, in the fields idx, sender id, sender
        // name, text and time.
        assertTrue(get("chat.php?id=bob&idx=0").contains("<!>" + ID + "<!>" + ME + "<!>" + JoinActivity.stringToHex("안녕") + "<!>"));

        int count = lines().getCount();
        // An empty send adds no line, which the count check below proves.
        type("");
        chat.findViewById(R.id.talk_sendBtn).performClick();
        ListView list = chat.findViewById(R.id.talk_contentLv);
        get("chat_insert.php?id=bob&chat_context=" + JoinActivity.stringToHex("hello"));
        // Waits up to 5 seconds (250 times 20 ms) for the poll thread to post bob's line to the
        // main looper, without running that line.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        list.layout(0, 0, list.getWidth() + 1, list.getHeight()); // laid out before the poll's message is handled
        waitForLine("hello");
        // Only one more line: bob's, and none from the empty send.
        assertEquals(count + 1, lines().getCount());
        assertEquals(2, last().talk_stat);
        assertEquals("bob", last().talk_recvNickTx);
        assertTrue(last().talk_recvDateTx.matches("\\d\\d:\\d\\d"));

        // Each row's view shows just the part for its own talk_stat: the title, the sent layout or
        // the received layout.
        int[] shownFor = {R.id.talk_titleTx, R.id.talk_sendLayout, R.id.talk_recvLayout};
        for (int i = 0; i < lines().getCount(); i++) {
            View row = lines().getView(i, null, list);
            for (int stat = 0; stat < 3; stat++) {
                boolean shown = ((WorldTalkActivity.WorldTalkSet) lines().getItem(i)).talk_stat == stat;
                assertEquals(shown, row.findViewById(shownFor[stat]).getVisibility() == View.VISIBLE);
            }
        }
    }

    @Test
    public void checkOutEndsTalkOnBothSides() throws Exception {
        openChat();
        connect();
        get("chatout.php?id=bob");
        // bob checking out on the server shows the end2 line and brings back the check-in button.
        waitForLine("bob " + chat.getString(R.string.talk_end2));
        assertTrue(visible(R.id.talk_chkinBtn));
        assertFalse(visible(R.id.talk_chkoutBtn));

        get("login.php?id=bob");
        // bob logged in just above, so he is waiting when this tap checks in and pairs them.
        chat.findViewById(R.id.talk_chkinBtn).performClick();
        waitForLine("bob " + chat.getString(R.string.talk_connect));
        chat.findViewById(R.id.talk_chkoutBtn).performClick();
        // Checking out here shows end3 locally and leaves bob a chatout line naming this device.
        waitForLine("bob " + chat.getString(R.string.talk_end3));
        assertTrue(visible(R.id.talk_chkinBtn));
        assertFalse(visible(R.id.talk_chkoutBtn));
        assertFalse(chat.findViewById(R.id.talk_sendBtn).isEnabled());
        assertTrue(get("chat.php?id=bob&idx=0").contains("logout_chatout_you" + ME + "<!>"));
    }

    @Test
    public void fifthPartnerLineAsksForScoreAndLowScoreIsRefused() throws Exception {
        openChat();
        connect();
        for (int i = 1; i <= 5; i++) {
            // The score buttons stay hidden until bob's fifth line.
            assertFalse(visible(R.id.talk_scoreBtn_0));
            get("chat_insert.php?id=bob&chat_context=" + JoinActivity.stringToHex("line " + i));
            waitForLine("line " + i);
        }
        assertTrue(visible(R.id.talk_scoreBtn__2));
        assertTrue(visible(R.id.talk_scoreBtn_2));
        TextView score = chat.findViewById(R.id.textviewtalk_score);
        assertEquals(chat.getString(R.string.talk_please1) + "bob" + chat.getString(R.string.talk_please2), score.getText().toString());
        // This button's score drives bob's total below zero, so his next login is refused for 600
        // seconds.
        chat.findViewById(R.id.talk_scoreBtn__1).performClick();
        assertFalse(visible(R.id.talk_scoreBtn__1));
        assertEquals(chat.getString(R.string.talk_thank), score.getText().toString());
        // Waits for the app's request to finish before asking the server.
        waitFor(() -> !chat.messagerunning);
        assertEquals("noscore600", get("login.php?id=bob"));

        get("score_insert.php?id=" + ID + "&score=-2");
        // A total of -2 for this device makes its own check-in refused, with the 10-minute alert.
        chat.findViewById(R.id.talk_chkinBtn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(chat.getString(R.string.talk_lowscore1) + "10" + chat.getString(R.string.talk_lowscore2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsFromChatBringBellAndVibrateBack() throws Exception {
        openChat();
        chat.findViewById(R.id.talk_controlBtn).performClick();
        // The control button starts the join screen for a result, marked as coming from talk.
        Intent settings = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals("talk", settings.getStringExtra("from"));
        JoinActivity join = open(JoinActivity.class, settings);
        ((CheckBox) join.findViewById(R.id.bell)).setChecked(false);
        ((CheckBox) join.findViewById(R.id.wave)).setChecked(true);
        JoinActivityTest.agreeAndOk(join);
        waitFor(join::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
        // The two activities were built separately, so the result is passed to the chat screen by
        // hand.
        shadowOf(chat).receiveResult(settings, shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
        assertFalse(chat.CheckBox_bell);
        assertTrue(chat.CheckBox_wave);

        shadowOf(chat.pool).clearPlayed();
        get("login.php?id=bob");
        waitForLine("bob " + chat.getString(R.string.talk_connect));
        // With the bell off and wave on, the next connect vibrates and plays no login sound.
        assertFalse(shadowOf(chat.pool).wasResourcePlayed(R.raw.login));
        assertTrue(shadowOf((Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void exitAsksThenChecksOutAndCloses() throws Exception {
        openChat();
        connect();
        chat.findViewById(R.id.talk_exitBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.chat_exit), shadowOf(dialog).getMessage().toString());
        // Cancel closes the dialog and keeps the screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.isFinishing());

        chat.findViewById(R.id.talk_exitBtn).performClick();
        // Confirming finishes the screen and checks out, leaving bob a chatout line.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isFinishing());
        waitFor(() -> !chat.messagerunning);
        assertTrue(get("chat.php?id=bob&idx=0").contains("logout_chatout_you" + ME + "<!>"));
        // A line sent to this device after exit must not reach the list; 1.5 seconds gives a poll
        // that was still running time to show it.
        int count = lines().getCount();
        get("chat_insert.php?id=" + ID + "&chat_context=" + JoinActivity.stringToHex("unseen"));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, lines().getCount());
        // Destroying the activity must stop its poll thread within 2 seconds.
        started.get(0).pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$QueryThread")) { // the poll thread
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void failedRequestIsSentOnceMoreThenToasts() throws Exception {
        openChat();
        // The toast is already there right after the two taps, with no waiting or idling.
        chat.findViewById(R.id.talk_chkinBtn).performClick();
        chat.findViewById(R.id.talk_chkinBtn).performClick();
        assertEquals(chat.getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !chat.messagerunning);

        AtomicInteger logins = new AtomicInteger();
        // A second local server that answers every request with 500 and counts the login.php
        // requests; the proxy now points at it.
        try (ServerSocket down = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(down.getLocalPort()));
            new Thread(() -> {
                while (true) {
                    try (Socket request = down.accept()) {
                        if (new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().contains("login.php")) {
                            logins.incrementAndGet();
                        }
                        request.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
                    } catch (Exception e) {
                        // accept fails once the socket closes at the end of the try, which ends
                        // this thread.
                        return;
                    }
                }
            }).start();
            ShadowToast.reset();
            chat.findViewById(R.id.talk_chkinBtn).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            // One failed login is sent once more, and then the toast shows.
            assertEquals(2, logins.get());
            assertEquals(chat.getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
            // Send is enabled again after the failure.
            assertTrue(chat.findViewById(R.id.talk_sendBtn).isEnabled());
        }
    }

    @Test
    public void adBannerFollowsTheActivity() throws Exception {
        openChat();
        AdView ad = (AdView) ((RelativeLayout) chat.findViewById(R.id.benner)).getChildAt(0);
        // The banner got an ad request and was resumed after loading, as setup ran onResume.
        assertTrue(ad.request != null);
        assertEquals("resumed", ad.state);
        // Pausing, resuming and destroying the activity are passed on to the banner.
        started.get(0).pause();
        assertEquals("paused", ad.state);
        started.get(0).resume();
        assertEquals("resumed", ad.state);
        started.get(0).pause().stop().destroy();
        assertEquals("destroyed", ad.state);
    }
}
