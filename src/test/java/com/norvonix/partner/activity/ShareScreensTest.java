/*
 * Robolectric tests that drive the screens the share sheet opens. Each test builds an intent with
 * ShareDialogTest.shareItemVia for one sheet button, reads the ShareDialogBean that the intent
 * carries and starts the matching activity. It then checks the screen's texts, the clipboard, the
 * intents the screen starts and the files left under ImageStorage.SAVE_DIR, which saved counts by
 * name prefix. The MediaStoreFiles shadow applies to every test in the class through @Config. The
 * last two tests rerun the screens with a share code holding dollar signs; one of them first fills
 * the TaskExecutor so that QR work is still queued when its screen is destroyed.
 */
package com.norvonix.partner.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.bean.ShareDialogBean;
import com.norvonix.partner.dialog.ShareCopyDialog;
import com.norvonix.partner.dialog.ShareDialogTest;
import com.norvonix.partner.framework.async.TaskExecutor;
import com.norvonix.partner.util.ImageStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static com.norvonix.partner.TestSupport.awaitStarted;
import static com.norvonix.partner.TestSupport.clipboard;
import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the share sheet opens for an item: Moments, single card, QR card, image+text card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareScreensTest.MediaStoreFiles.class)
public class ShareScreensTest {

    /**
     * Robolectric's image decoder can't open a file on SDK 35, so a picture file is entered in the
     * media store by its name.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreFiles {
        /**
         * The path and description are not used: only the display name goes into the inserted row,
         * and the row's content Uri comes back as a string, so no picture is decoded.
         */
        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
        }
    }

    /** The saved files of SAVE_DIR whose name starts so. */
    private static int saved(String prefix) {
        // listFiles returns null when the directory is missing or can't be listed, and that case
        // counts as zero; only names beginning with the prefix are counted.
        File[] files = new File(ImageStorage.SAVE_DIR).listFiles((dir, name) -> name.startsWith(prefix));
        return files == null ? 0 : files.length;
    }

    @Test
    public void momentsSharePostsTheCheckedPicturesWithThePoster() throws Exception {
        Intent intent = ShareDialogTest.shareItemVia(R.id.share_dialog_wxmoment);
        ShareDialogBean bean = (ShareDialogBean) intent.getSerializableExtra("bean");
        DetailShareActivity activity = Robolectric.buildActivity(DetailShareActivity.class, intent).setup().get();
        // The expected text puts the bean's real deal_tpwd in place of %tpwd%, while the edit box
        // at first shows the placeholder replaced by a fixed notice instead; only the copy button
        // yields the real text.
        String shareText = bean.deal_desc.replace("%tpwd%", bean.deal_tpwd);
        assertEquals(bean.deal_desc.replace("%tpwd%", "｛分享渠道后自动生成链接与口令｝"), text(activity, R.id.detail_share_edt));
        activity.findViewById(R.id.copy).performClick();
        assertEquals(shareText, clipboard());

        ViewGroup tiles = activity.findViewById(R.id.detail_share_imgcontainer);
        // The screen has one tile per image URL, and the counter starts at that same number, so
        // every picture begins checked.
        assertEquals(bean.imgUrl.size(), tiles.getChildCount());
        assertEquals(String.valueOf(bean.imgUrl.size()), text(activity, R.id.detail_share_choosednum));
        // The loop returns false at the first tile whose image has no drawable yet, so the wait
        // ends only when every tile's picture is set.
        TestSupport.idleUntil(() -> {
            for (int i = 0; i < tiles.getChildCount(); i++) {
                if (((ImageView) tiles.getChildAt(i).findViewById(R.id.view_check_imageview_img)).getDrawable() == null) return false;
            }
            return true;
        });
        // Tapping a checked tile unchecks it, so with N URLs the counter drops to N-1; for
        // example, 3 becomes "2".
        tiles.getChildAt(0).performClick();
        assertEquals(String.valueOf(bean.imgUrl.size() - 1), text(activity, R.id.detail_share_choosednum));

        activity.findViewById(R.id.detail_share_share).performClick();
        // The share starts one ACTION_SEND_MULTIPLE intent that carries the text under
        // "Kdescription" and one stream per picture still checked, here N-1.
        Intent shared = awaitStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", shared.getComponent().getClassName());
        assertEquals(shareText, shared.getStringExtra("Kdescription"));
        ArrayList<?> pictures = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(bean.imgUrl.size() - 1, pictures.size());
        assertEquals(bean.deal_title, text(activity, R.id.detail_img_title));
        assertEquals("¥ " + bean.use_quan_price, text(activity, R.id.detail_img_price));
        // One file with this prefix is written per checked picture, so the count matches the
        // number of streams.
        assertEquals(bean.imgUrl.size() - 1, saved("banma_weixin_circle_"));
    }

    @Test
    public void singleCardCopiesAndSharesTheCurrentCard() throws Exception {
        // The package manager is made to report com.sina.weibo, which the Weibo part at the end of
        // this test needs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.sina.weibo");
        Intent intent = ShareDialogTest.shareItemVia(R.id.share_dialog_wx);
        ShareDialogBean bean = (ShareDialogBean) intent.getSerializableExtra("bean");
        // The share_dialog_wx button gives platform "weixin", and the platform chooses the title
        // checked below.
        assertEquals("weixin", bean.platform);
        DetailShareSingleActivity activity = Robolectric.buildActivity(DetailShareSingleActivity.class, intent).setup().get();
        assertEquals("分享到微信好友", text(activity, R.id.share_title));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(bean.imgUrl.size(), pager.getAdapter().getCount());
        // Moving to page 1 makes the second image the current card, so the bean needs at least two
        // image URLs.
        pager.setCurrentItem(1);

        // One submit copies the share text, starts the image intent for package com.tencent.mm and
        // then shows a ShareCopyDialog holding the same text.
        activity.findViewById(R.id.share_submit).performClick();
        String shareText = bean.deal_desc.replace("%tpwd%", bean.deal_tpwd);
        assertEquals(shareText, clipboard());
        Intent card = nextStarted();
        assertEquals("com.tencent.mm", card.getPackage());
        assertEquals("image/*", card.getType());
        assertEquals(shareText, card.getStringExtra(Intent.EXTRA_TEXT));
        // The latest dialog must be the copy dialog, or the cast throws.
        ShareCopyDialog copy = (ShareCopyDialog) ShadowDialog.getLatestDialog();
        assertEquals(shareText, ((TextView) copy.findViewById(R.id.tv_dialog_share_copy_content)).getText().toString());

        // the copy dialog's button hands the text to WeChat; success closes the screen
        copy.findViewById(R.id.tv_dialog_share_copy_copy).performClick();
        // The dialog's button starts a second intent with the same EXTRA_TEXT.
        assertEquals(shareText, nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // QQ: the card goes to QQ, and the copy dialog's button hands the text to QQ's own share screen
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        DetailShareSingleActivity qq = Robolectric.buildActivity(DetailShareSingleActivity.class,
                ShareDialogTest.shareItemVia(R.id.share_dialog_qq)).setup().get();
        assertEquals("分享到QQ好友", text(qq, R.id.share_title));
        qq.findViewById(R.id.share_submit).performClick();
        card = nextStarted();
        assertEquals("com.tencent.mobileqq", card.getPackage());
        assertEquals("image/*", card.getType());
        // This clear comes after the image intent is read, so awaitStarted returns the text/plain
        // intent from the dialog button.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_share_copy_copy).performClick();
        Intent toQq = awaitStarted();
        assertEquals("com.tencent.mobileqq", toQq.getPackage());
        assertEquals("text/plain", toQq.getType());
        // The expected text is read from the clipboard, which the QQ screen's submit filled.
        assertEquals(clipboard(), toQq.getStringExtra(Intent.EXTRA_TEXT));

        // Weibo: the card and the text, with no copy dialog
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        DetailShareSingleActivity weibo = Robolectric.buildActivity(DetailShareSingleActivity.class,
                ShareDialogTest.shareItemVia(R.id.share_dialog_weibo)).setup().get();
        assertEquals("分享到微博", text(weibo, R.id.share_title));
        weibo.findViewById(R.id.share_submit).performClick();
        card = nextStarted();
        assertEquals("com.sina.weibo", card.getPackage());
        assertEquals("image/*", card.getType());
        assertEquals(clipboard(), card.getStringExtra(Intent.EXTRA_TEXT));
        // For Weibo the image intent itself carries the text, and the latest dialog is not a
        // ShareCopyDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareCopyDialog);
    }

    @Test
    public void detailQrCardIsSavedOnceItsQrIsShown() throws Exception {
        Intent intent = ShareDialogTest.shareItemVia(R.id.share_dialog_detailqr);
        ShareDialogBean bean = (ShareDialogBean) intent.getSerializableExtra("bean");
        ShareDetailQRActivity activity = Robolectric.buildActivity(ShareDetailQRActivity.class, intent).setup().get();
        assertEquals(bean.deal_title, text(activity, R.id.detail_img_title));
        assertEquals("¥ " + bean.use_quan_price, text(activity, R.id.detail_img_price));
        ImageView qr = activity.findViewById(R.id.detail_img_qrcode);
        // The save click waits until the QR image has a drawable; the check then expects the
        // "保存成功" toast and exactly one file with the prefix.
        TestSupport.idleUntil(() -> qr.getDrawable() != null);
        activity.findViewById(R.id.detail_img_save).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved("hema_detailqr_10001_"));
    }

    @Test
    public void imageTextCardIsSavedAndTheScreenCloses() throws Exception {
        Intent intent = ShareDialogTest.shareItemVia(R.id.share_dialog_tuwenqr);
        ShareDialogBean bean = (ShareDialogBean) intent.getSerializableExtra("bean");
        ShareTuWenQRActivity activity = Robolectric.buildActivity(ShareTuWenQRActivity.class, intent).setup().get();
        // No click is made: the screen saves its card and finishes by itself, so the test waits
        // for isFinishing before checking.
        TestSupport.idleUntil(activity::isFinishing);
        // the description is cut before its first 【
        assertEquals(bean.deal_desc.substring(0, bean.deal_desc.indexOf("【")), text(activity, R.id.share_dialog_tuwenqr_desc));
        assertEquals(1, saved("shopapp_tuwenqr_10001_"));
    }

    /** The screen that the share sheet's button opens for an item, its share code holding dollar signs. */
    private static Intent shareWithDollarCode(int button) throws Exception {
        Intent intent = ShareDialogTest.shareItemVia(button);
        ShareDialogBean bean = (ShareDialogBean) intent.getSerializableExtra("bean");
        // In a regex replacement string, as used by String.replaceAll and Matcher, "$" starts a
        // group reference, while String.replace copies it literally; every expected text here is
        // built with replace, so "$9Kx2$" must appear unchanged.
        bean.deal_tpwd = "$9Kx2$";
        // The bean is put back so that the intent holds the changed code, whether or not
        // getSerializableExtra returned a copy.
        intent.putExtra("bean", bean);
        return intent;
    }

    @Test
    public void aShareCodeWithDollarSignsIsCopiedAsItIs() throws Exception {
        Intent intent = shareWithDollarCode(R.id.share_dialog_wx);
        ShareDialogBean bean = (ShareDialogBean) intent.getSerializableExtra("bean");
        String shareText = bean.deal_desc.replace("%tpwd%", bean.deal_tpwd);
        // The same intent opens both the single-card screen and the multi-picture screen; each has
        // a copy view with id R.id.copy.
        for (Class<? extends Activity> screen : Arrays.asList(DetailShareSingleActivity.class, DetailShareActivity.class)) {
            ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, intent).setup();
            shown.get().findViewById(R.id.copy).performClick();
            assertEquals(shareText, clipboard());
            // closed, so its picture loads end with it and don't hold up the next test's
            shown.pause().stop().destroy();
        }
    }

    @Test
    public void qrCardsClosedWhileTheirQrIsMadeEndQuietly() throws Exception {
        Intent intent = shareWithDollarCode(R.id.share_dialog_detailqr);
        ShareDialogBean bean = (ShareDialogBean) intent.getSerializableExtra("bean");
        // Uncaught exceptions from any thread go into a thread-safe list instead of ending the
        // run, and the previous handler is restored in finally.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            for (Class<? extends Activity> card : Arrays.asList(ShareDetailQRActivity.class, ShareTuWenQRActivity.class)) {
                // the app's five workers are busy, so the card's QR waits until it is closed
                CountDownLatch busy = new CountDownLatch(5), release = new CountDownLatch(1);
                for (int i = 0; i < 5; i++) {
                    TaskExecutor.getInstance().execute(() -> {
                        // Each task counts down and then blocks on release, so busy.await returns
                        // only when all five tasks are running at once.
                        busy.countDown();
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            throw new AssertionError(e);
                        }
                    });
                }
                busy.await();
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(card, intent).setup();
                ImageView image = screen.get().findViewById(card == ShareDetailQRActivity.class ? R.id.detail_img_img : R.id.share_dialog_tuwenqr_img);
                // The wait is for the card's main image, not its QR code, which can't be made
                // while the workers are blocked.
                TestSupport.idleUntil(() -> image.getDrawable() != null);
                if (card == ShareTuWenQRActivity.class) {
                    // a share code with dollar signs is taken as it is
                    assertEquals(bean.deal_desc.substring(0, bean.deal_desc.indexOf("【")), text(screen.get(), R.id.share_dialog_tuwenqr_desc));
                }
                // The screen is destroyed before the workers are released, so its queued QR work
                // runs only after the screen is gone.
                screen.pause().stop().destroy();
                release.countDown();
                TestSupport.idleUntil(() -> !TaskExecutor.getInstance().isBusy());
            }
            // The pause gives a late exception on a worker thread time to reach the handler before
            // the list is checked for emptiness.
            Thread.sleep(200);
            assertEquals(Collections.emptyList(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }
}
