/*
 * Tests the profile screen: the defaults it fills in from the device, and the agreement check
 * before anything is sent. It also covers registering through join.php and opening chat, and the
 * alert or toast it gives when the name is taken or the server is down.
 */
package rhpa.WorldTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class JoinActivityTest extends AppTest {
    JoinActivity openJoin() {
        return open(JoinActivity.class, new Intent(RuntimeEnvironment.getApplication(), JoinActivity.class).putExtra("from", "intro"));
    }

    static String text(JoinActivity join, int id) {
        return ((EditText) join.findViewById(id)).getText().toString();
    }

    /**
     * Both agreement boxes must be ticked for OK to send anything.
     */
    static void agreeAndOk(JoinActivity join) {
        ((CheckBox) join.findViewById(R.id.ckservice)).setChecked(true);
        ((CheckBox) join.findViewById(R.id.ckprivacy)).setChecked(true);
        join.findViewById(R.id.joinokbtn).performClick();
    }

    @Test
    public void joinSavesProfileRegistersItAndOpensChat() throws Exception {
        JoinActivity join = openJoin();
        // Defaults: the name is the first four characters of ANDROID_ID, the city is LA under the
        // default locale, the bell is on and wave is off.
        assertEquals("a1b2", text(join, R.id.name));
        assertTrue(((RadioButton) join.findViewById(R.id.man)).isChecked());
        assertEquals("1990", text(join, R.id.born));
        assertEquals("LA", text(join, R.id.city));
        assertTrue(((CheckBox) join.findViewById(R.id.bell)).isChecked());
        assertFalse(((CheckBox) join.findViewById(R.id.wave)).isChecked());
        assertFalse(((CheckBox) join.findViewById(R.id.ckservice)).isChecked());

        ((EditText) join.findViewById(R.id.name)).setText("홍길동");
        ((RadioButton) join.findViewById(R.id.woman)).setChecked(true);
        agreeAndOk(join);
        waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
        assertEquals(WorldTalkActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        // On success the join screen finishes itself as the chat opens.
        assertTrue(join.isFinishing());
        // An empty answer means the id is registered and not refused.
        assertEquals("", get("chk_user.php?id=" + ID));
        // the name went as hex of its UTF-8 bytes, so another id can't take it
        assertEquals("name in use", join("other", "ed998deab8b8eb8f99"));

        // A second join screen reads back the name and sex that the first one stored.
        JoinActivity again = openJoin();
        assertEquals("홍길동", text(again, R.id.name));
        assertTrue(((RadioButton) again.findViewById(R.id.woman)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.man)).isChecked());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanDeviceDefaultsToSeoul() {
        assertEquals("서울", text(openJoin(), R.id.city));
    }

    @Test
    public void okWithoutAgreementsAlertsAndSendsNothing() throws Exception {
        JoinActivity join = openJoin();
        ((CheckBox) join.findViewById(R.id.ckservice)).setChecked(true);
        join.findViewById(R.id.joinokbtn).performClick();
        assertEquals(join.getString(R.string.join_agree), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Gives any request that might have gone out time to reach the server before checking that
        // the id is still unknown.
        Thread.sleep(300);
        assertEquals("noid", get("chk_user.php?id=" + ID));
    }

    @Test
    public void takenNameAlertsAndServerDownToasts() throws Exception {
        // Another id registers the default name first, so this device's join is turned down with
        // an alert and the screen stays open.
        join("other", JoinActivity.stringToHex("a1b2"));
        JoinActivity join = openJoin();
        agreeAndOk(join);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("사용정보", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(join.isFinishing());

        server.stop(0);
        // The second tap finds no server and shows the network error as a toast, not an alert.
        join.findViewById(R.id.joinokbtn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(join.getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
    }
}
