/*
 * Tests the launcher screen: the intro page it loads, and where its OK button leads. That depends
 * on whether the server knows this device's id, on the device's score, and on whether the server
 * answers at all.
 */
package rhpa.WorldTalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class IntroActivityTest extends AppTest {
    IntroActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("rhpa.WorldTalk");
        // Proves the manifest makes IntroActivity the launcher entry.
        assertEquals(IntroActivity.class.getName(), launcher.getComponent().getClassName());
        return open(IntroActivity.class, launcher);
    }

    @Test
    public void startsAtLauncherAndShowsIntro() {
        IntroActivity intro = launch();
        WebView web = intro.findViewById(R.id.webview);
        assertEquals("http://worldtalk.example/talk/intro.php?lang=en", shadowOf(web).getLastLoadedUrl());
    }

    Intent okOpens() throws Exception {
        IntroActivity intro = launch();
        intro.findViewById(R.id.okbtn).performClick();
        // The check runs off the main thread, so the next started activity appears only after
        // waitFor idles the looper.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        return shadowOf(intro).getNextStartedActivity();
    }

    String okAlert() throws Exception {
        launch().findViewById(R.id.okbtn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void okSendsNewUserToJoinAndJoinedUserToChat() throws Exception {
        Intent join = okOpens();
        assertEquals(JoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("intro", join.getStringExtra("from"));
        // Once this id is registered, the same OK goes to chat instead.
        join(ID, "61");
        assertEquals(WorldTalkActivity.class.getName(), okOpens().getComponent().getClassName());
    }

    @Test
    public void lowScoreShowsMannerAlertWithMinutes() throws Exception {
        join(ID, "61");
        get("score_insert.php?id=" + ID + "&score=-1");
        Context app = RuntimeEnvironment.getApplication();
        // A total of -1 makes the server refuse for 600 seconds, answered as noscore600; the alert
        // shows that as 10 minutes.
        assertEquals(app.getString(R.string.intro_manner1) + "10" + app.getString(R.string.intro_manner2), okAlert());
    }

    @Test
    public void serverDownShowsNetworkAlert() throws Exception {
        // With the server gone the request fails, which shows the network-error alert.
        server.stop(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.neterror), okAlert());
    }
}
