/*
 * Exercises the partner application screen against the stub backend. The form is built at run time
 * from a server reply, so the tests locate views by their displayed text with find, not by id.
 * pick runs the choice flow end to end: it taps a row, builds the ChioceActivity the screen
 * started for a result, taps a list entry and hands the chooser's result back to the form. The
 * picture upload is answered the same way with a PNG written to the cache dir, and
 * TestSupport.network switches the connection off and back on.
 */
package com.norvonix.partner.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The partner application: the server's form, the choice picker, the picture upload and the submit. */
@RunWith(RobolectricTestRunner.class)
public class ApplyProxyActivityTest {

    /** The first view under root that shows this text. */
    private static TextView find(View root, String text) {
        // Depth-first, with a view checked before its children; the first exact match wins, and
        // null means nothing in the subtree shows this text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the choice row with this title, picks the row at index in ChioceActivity and hands the answer back. */
    private static String pick(Activity screen, View form, String rowTitle, int index) {
        ((View) find(form, rowTitle).getParent()).performClick();
        // Takes the next intent started for a result, so each pick must follow exactly one tap;
        // Robolectric does not launch the chooser itself, so it is built from that intent.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        ChioceActivity chooser = Robolectric.buildActivity(ChioceActivity.class, started.intent).setup().get();
        ListView list = chooser.findViewById(R.id.list_view);
        // The choices load asynchronously; wait until the adapter has a row at index.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > index);
        // The row comes from the adapter, not from the list's laid-out children; tapping it is
        // what sets the chooser's result.
        View row = list.getAdapter().getView(index, null, list);
        row.performClick();
        // Hands the chooser's result code and intent to the form as if the chooser had finished.
        shadowOf(screen).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void newUserFillsPicksUploadsAndSubmits() throws Exception {
        TestSupport.login(TestSupport.NEW_PHONE);
        ApplyProxyActivity screen = Robolectric.buildActivity(ApplyProxyActivity.class).setup().get();
        ViewGroup form = screen.findViewById(R.id.container);
        // The form exists only after the server's form reply has arrived and been laid out.
        TestSupport.idleUntil(() -> form.getChildCount() > 0);
        assertNotNull(find(form, "申请成为校园合伙人"));
        TextView submit = find(form, "提交申请");
        // An empty submit stops at the first required field, the real name, before any request.
        submit.performClick();
        assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());

        ((EditText) ((ViewGroup) find(form, "真实姓名").getParent()).getChildAt(1)).setText("新人");
        ((EditText) ((ViewGroup) find(form, "微信号").getParent()).getChildAt(1)).setText("xinren_zb");
        // Picks index 0, 1 and 2 of the three lists; each choice must then appear in the form.
        assertEquals("北京", pick(screen, form, "所在地区", 0));
        assertNotNull(find(form, "北京"));
        assertEquals("清华大学", pick(screen, form, "学校", 1));
        assertNotNull(find(form, "清华大学"));
        assertEquals("2023", pick(screen, form, "入学时间", 2));
        submit.performClick();
        // With every text and choice field filled, the picture is the only thing still missing.
        assertEquals("请上传图片", ShadowToast.getTextOfLatestToast());

        // The upload tile is located by tag because its text is cleared once a picture is in.
        TextView tile = form.findViewWithTag("upload_image");
        tile.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 60x40 PNG written to the cache dir is returned as the picked file.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The tile's text empties when the upload has finished.
        TestSupport.idleUntil(() -> tile.getText().length() == 0);

        // a refused submit and one with no network show why, and the form stays
        EditText name = (EditText) ((ViewGroup) find(form, "真实姓名").getParent()).getChildAt(1);
        // A name of one space gets a different message from an empty one, and the screen stays
        // open.
        name.setText(" ");
        submit.performClick();
        TestSupport.idleUntil(() -> "请填写真实姓名".equals(ShadowToast.getTextOfLatestToast()));
        name.setText("新人");
        // network(null) cuts the connection and returns the previous state, which is restored
        // after the check.
        NetworkInfo connected = TestSupport.network(null);
        submit.performClick();
        TestSupport.idleUntil(() -> "network unavailable".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        TestSupport.network(connected);

        submit.performClick();
        TestSupport.idleUntil(screen::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void partnerGetsHelpAndTaskInsteadOfTheForm() {
        TestSupport.login(TestSupport.PARTNER_PHONE);
        ApplyProxyActivity screen = Robolectric.buildActivity(ApplyProxyActivity.class).setup().get();
        TextView help = screen.findViewById(R.id.help_info);
        TestSupport.idleUntil(() -> help.getText().length() > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.apply_enabled_false).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.apply_enabled_true).getVisibility());
        // A partner sees the help block and the invite task, while the form stays hidden.
        assertEquals("去邀请好友", ((TextView) screen.findViewById(R.id.task_button_title)).getText().toString());
    }
}
