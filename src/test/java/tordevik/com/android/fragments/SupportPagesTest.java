/*
 * Checks the help pages reached from the pack screen's drawer menu. openPack builds a BackendStub
 * user with one dog, signs in, runs the splash and opens the pack activity from the intent the
 * splash starts, so every test begins on a live HomePackActivity. Tests tap drawer views, then
 * inspect either the FAQ list or the intent the page starts: a chooser wrapping an e-mail with a
 * zipped log attachment, or a view intent for the store page. The feedback test reads the zip back
 * through the content resolver to prove the logged line is inside it.
 */
package tordevik.com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.MenuActivity;
import tordevik.com.android.activities.SplashActivity;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.utils.Utils;

/** Help from the pack screen's drawer: the FAQ, feedback by e-mail with the app's logs, rating the app. */
@RunWith(RobolectricTestRunner.class)
public class SupportPagesTest {

    /**
     * Pack screen, opened fresh for each test.
     */
    private HomePackActivity pack;

    @Before
    public void openPack() throws Exception {
        // Each test gets a new app with one user and one dog from the BackendStub.
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        stub.addDog(ann, new JSONObject().put("name", "Rex").put("gender", "M"));
        TestSupport.signIn(ann);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash's next started intent, awaited for up to ten seconds, is the one that opens
        // the pack screen; building from it keeps its extras.
        pack = Robolectric.buildActivity(HomePackActivity.class, TestSupport.nextStarted(splash, 10000)).setup().get();
        TestSupport.pump(300);
    }

    /**
     * Looks the id up only under the drawer menu's view, so every tapped target must sit inside
     * it.
     */
    private void tap(int id) {
        pack.findViewById(R.id.drawer_menu).findViewById(id).performClick();
    }

    @Test
    public void faqAnswersTheTappedQuestion() throws Exception {
        tap(R.id.faq_layout);
        TestSupport.pump(100);
        // Tapping FAQ sets the toolbar title and shows the expandable list.
        assertEquals("FAQ", ((TextView) pack.findViewById(R.id.toolbar_title)).getText().toString());
        ExpandableListView faq = pack.findViewById(R.id.support_faq_list);
        String[] answers = pack.getResources().getStringArray(R.array.faq_answers);
        // There is one group for each entry of faq_answers.
        assertEquals(answers.length, faq.getExpandableListAdapter().getGroupCount());
        // Group 2's only child is built through the adapter with a null convertView, and its text
        // must be the third answer.
        faq.expandGroup(2);
        assertEquals(answers[2], ((TextView) faq.getExpandableListAdapter().getChildView(2, 0, true, null, faq)
                .findViewById(android.R.id.text1)).getText().toString());

        // the older menu opens the same page in MenuActivity (screen=faq)
        Intent older = new Intent(pack, MenuActivity.class).putExtra("screen", "faq").putExtra("userName", "Ann Lee")
                .putExtra("user_id", 1).putExtra("show_discovery", true);
        // Built with the extras the older menu passes; its container should then hold a
        // SupportFragment.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, older).setup().get();
        TestSupport.pump(100);
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SupportFragment);
    }

    @Test
    public void feedbackMailCarriesTheZippedLogs() throws Exception {
        // the file log keeps the first application it was given, which an earlier test's may be
        Field log = FileLog.class.getDeclaredField("INSTANCE");
        log.setAccessible(true);
        log.set(null, null);
        // Logged through the app's logger; the zip must later contain it as the tag, a space, then
        // the message.
        Utils.logi(RuntimeEnvironment.getApplication(), "SupportPagesTest", "a line for the feedback logs");
        tap(R.id.feedback_layout);
        // The feedback page opens on its first question; Kind of shows the prompt to send
        // feedback, and OK sure sends it.
        View like = pack.findViewById(R.id.fragment_feedback_rl1);
        assertEquals(View.VISIBLE, like.getVisibility());
        tap(R.id.feedback_kindof);
        assertEquals(View.VISIBLE, pack.findViewById(R.id.fragment_feedback_rl3).getVisibility());
        tap(R.id.feedback_ok_sure);

        // Sending starts a chooser wrapping an ACTION_SEND whose stream extra points at the zip.
        Intent chooser = TestSupport.nextStarted(pack, 5000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Feedback from TordeVik Android App - 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        String logs = "";
        // The zip is read through the content resolver, as a mail app would read it; only entries
        // under the log folder prefix are joined into the text that is searched.
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                in.transferTo(text);
                if (e.getName().startsWith("TordeVik/Logs/"))
                    logs += text.toString("UTF-8");
            }
        }
        assertTrue(logs.contains("SupportPagesTest a line for the feedback logs"));
        // After sending, the prompt is hidden again.
        assertEquals(View.GONE, pack.findViewById(R.id.fragment_feedback_rl3).getVisibility());
    }

    @Test
    public void happyUserIsSentToRateTheApp() throws Exception {
        tap(R.id.feedback_layout);
        // Yes leads to the rating prompt, and accepting it opens the store page for the app's
        // package id.
        tap(R.id.feedback_yes);
        assertEquals(View.VISIBLE, pack.findViewById(R.id.fragment_feedback_rl2).getVisibility());
        tap(R.id.rating_ok_sure);
        Intent market = TestSupport.nextStarted(pack, 5000);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=tordevik.com.android", market.getDataString());
    }
}
