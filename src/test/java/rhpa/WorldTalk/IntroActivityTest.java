package rhpa.WorldTalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IntroActivityTest extends AppTest {
    IntroActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("rhpa.WorldTalk");
        assertEquals(IntroActivity.class.getName(), launcher.getComponent().getClassName());
        return open(IntroActivity.class, launcher);
    }

    @Test
    public void startsAtLauncherAndShowsIntro() {
        IntroActivity intro = launch();
        WebView web = intro.findViewById(R.id.webview);
        assertEquals("http://worldtalk.example/talk/intro.php?lang=en", shadowOf(web).getLastLoadedUrl());
    }
}
