/*
 * Drives the app's posting screens under Robolectric against a server, then reads back what that
 * server stored through its post list. Each test signs in a new user, reaches a posting screen
 * through the main screen's middle tab and the chooser it opens, fills it in, submits, and waits
 * for the screen to finish before querying. Pictures are real JPEGs written to the cache dir:
 * pickPicture walks the gallery picker and a real uCrop screen, while other tests hand a cropped
 * file straight to onActivityResult. The class-wide SelfSetMatrix shadow lets uCrop place its
 * image.
 */
package com.meltevia.taptip;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.activities.BaseActivity;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.fragments.IndexTabFragment;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyMatrix;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import server.TapTipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: publish a TAP, a TiP and a TOP from the middle tab, and the rules those screens check. */
@Config(shadows = PublishTest.SelfSetMatrix.class)
public class PublishTest extends FeedTestBase {

    /**
     * Robolectric's legacy Matrix empties itself on m.set(m), which uCrop's image view calls after
     * every move, so its image would stay unplaced under the crop frame; on a device it is a no-op.
     */
    @Implements(Matrix.class)
    public static class SelfSetMatrix extends ShadowLegacyMatrix {
        /**
         * The Matrix this shadow belongs to, compared by identity in set.
         */
        @RealObject
        Matrix real;

        @Implementation
        protected void set(Matrix src) {
            // Only a copy from another matrix reaches the legacy shadow; m.set(m) returns and
            // leaves this matrix's values as they were.
            if (src != real) {
                super.set(src);
            }
        }
    }

    /**
     * One picked picture plus text: checks the stored content, the image path, the served file's
     * width and the first row of the home feed.
     */
    @Test
    public void tapWithAPictureShowsInTheHomeFeed() throws Exception {
        JSONObject me = signIn(newUser("发TAP"));
        Activity post = choose(R.id.tttTap);
        pickPicture(post);
        ((EditText) post.findViewById(R.id.tapEditor)).setText("带图的TAP");
        post.findViewById(R.id.btnSubmit).performClick();
        waitFor(post::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // Post type "0" is the one the TAP screen stores, as queried here; TiP uses "1" and TOP
        // "2".
        JSONObject stored = newest(me, "0");
        assertEquals("带图的TAP", stored.getString("content"));
        // The path must be "tap/" then digits, "-img_", digits and ".jpg"; the message carries the
        // actual value so a failure shows it.
        assertTrue(stored.getString("images"), stored.getString("images").matches("tap/\\d+-img_\\d+\\.jpg"));
        try (InputStream in = new URL(server.baseUrl() + "images/" + stored.getString("images")).openStream()) {
            // jpeg writes a 64x48 source, so this requires the stored picture to keep the 64-pixel
            // width through crop and upload.
            assertEquals(64, ImageIO.read(in).getWidth());
        }
        // A new main screen loads the feed from the server; the wait covers that load before row 0
        // is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final RecyclerView feed = list(fragment(main, IndexTabFragment.class), R.id.postList);
        waitFor(() -> count(feed) > 0);
        assertEquals("带图的TAP", text(row(feed, 0), R.id.post_content));
        // post_imgSize shows the picture count, one here.
        assertEquals("1", text(row(feed, 0), R.id.post_imgSize));
    }

    /** A TAP sent again after its upload failed: the progress counts the picture once and closes when the post is out. */
    @Test
    public void tapSentAgainAfterAFailedUpload() throws Exception {
        JSONObject me = signIn(newUser("重发的"));
        // The crop result is handed in directly, skipping the picker; a grid count of 2 means one
        // picture plus the add tile at the end.
        Activity post = choose(R.id.tttTap);
        ((BaseActivity) post).onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(jpeg(post, "cropped.jpg"))));
        waitFor(() -> grid(post).getAdapter().getItemCount() == 2);
        ((EditText) post.findViewById(R.id.tapEditor)).setText("重发的TAP");
        // Kept so the finally block restores it; the second submit below must reach the server
        // again.
        String online = System.getProperty("taptip.server");
        System.setProperty("taptip.server", "http://127.0.0.1:1/"); // the media upload finds no network
        try {
            post.findViewById(R.id.btnSubmit).performClick();
            // The first submit fails only at the media upload, which brings up the dialog with
            // this title.
            waitFor(() -> "上传失败".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()));
        } finally {
            System.setProperty("taptip.server", online);
        }
        // The failure dialog is cancelled before the retry so the next latest dialog is the
        // progress.
        ShadowDialog.getLatestDialog().cancel();

        post.findViewById(R.id.btnSubmit).performClick();
        // Whatever dialog the second click opened last is taken as the progress; the cast fails if
        // it is another kind.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(post::isFinishing);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // Splitting on "#" counts stored pictures, e.g. "a#b" gives 2; exactly 1 shows the failed
        // attempt left no extra copy.
        assertEquals(1, newest(me, "0").getString("images").split("#").length);
    }

    /**
     * Anonymous TiP: the submit only asks for confirmation, and the positive button sends it.
     */
    @Test
    public void tipIsPublishedAnonymouslyAfterTheConfirmation() throws Exception {
        JSONObject me = signIn(newUser("发TiP"));
        Activity post = choose(R.id.tttTip);
        ((EditText) post.findViewById(R.id.tipName)).setText("TiP标题");
        ((EditText) post.findViewById(R.id.tipContent)).setText("TiP正文");
        post.findViewById(R.id.btnNiMing).performClick();
        post.findViewById(R.id.btnSubmit).performClick();
        // Nothing of type "1" exists yet, proving the first submit stored nothing before the
        // confirmation.
        assertTrue(mine(me, "1").isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(post::isFinishing);

        JSONObject stored = newest(me, "1");
        assertEquals("TiP标题", stored.getString("title"));
        assertEquals("TiP正文", stored.getString("content"));
        // The server returns the anonymity flag as the string "true".
        assertEquals("true", stored.getString("isAnonymous"));
    }

    @Test
    public void topWithAPictureFromAUserWithAForeignPhone() throws Exception {
        // This user is built directly against the server, registered under country "2" with
        // isInternal "0", instead of through newUser.
        String phone = newPhone();
        call("common/captcha/phone.co", "phone", phone, "countryId", "2", "type", "REGISTER");
        // encrypt yields a pair: the first string goes out as uuid and the second as the password.
        String[] secret = encrypt("secret1");
        JSONObject user = call("common/register.co", "captcha", TapTipServer.captchaFor(phone), "uuid", secret[0],
                "phone", phone, "countryId", "2", "isInternal", "0", "password", secret[1]).getJSONObject("data");
        // The edit puts the user in country 2, city 201 and a school; its returned data is what
        // signs in.
        JSONObject me = signIn(as(user, "user/edit.co", "inCountryId", "2", "inCityId", "201",
                "schoolId", "20101", "school", "伦敦大学学院").getJSONObject("data"));
        Activity post = choose(R.id.tttTop);
        pickPicture(post);
        ((EditText) post.findViewById(R.id.tapEditor)).setText("伦敦的TOP");
        post.findViewById(R.id.btnSubmit).performClick();
        waitFor(post::isFinishing);
        assertFalse("the progress closes with the screen", ShadowDialog.getLatestDialog().isShowing());

        JSONObject stored = newest(me, "2");
        assertEquals("伦敦的TOP", stored.getString("content"));
        // fromSchool is copied from the school set in the profile edit above.
        assertEquals("伦敦大学学院", stored.getString("fromSchool"));
        assertTrue(stored.getString("images"), stored.getString("images").startsWith("top/"));
    }

    /**
     * A user from newUser is refused on opening the TOP screen: the prompt appears at once, and
     * dismissing it closes the screen.
     */
    @Test
    public void aTopFromADomesticPhoneGetsThePromptAndCloses() throws Exception {
        signIn(newUser("国内号"));
        Activity post = choose(R.id.tttTop);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("只有国外手机注册用户能发TOP贴哦,快修改为您的国外手机号吧",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.dismiss();
        // Runs the work posted by the dismissal so the finish it triggers is visible.
        idle();
        assertTrue(post.isFinishing());
    }

    /** At least two characters; at most nine pictures; the camera's photo only when it was taken. */
    @Test
    public void tapRulesTextLengthPictureLimitAndCamera() throws Exception {
        signIn(newUser("守规矩"));
        Activity post = choose(R.id.tttTap);
        ((EditText) post.findViewById(R.id.tapEditor)).setText("短");
        post.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertEquals("帖子太短啦", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());

        // Item 1 of the add tile's chooser is the camera.
        tapAddTile(post, 1);
        ShadowActivity.IntentForResult camera = shadowOf(post).getNextStartedActivityForResult();
        // The camera intent names its output Uri; the test writes a JPEG there as a camera app
        // would.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = post.getContentResolver().openOutputStream(photo)) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // A cancelled result adds nothing even though the file exists: the grid keeps only its add
        // tile.
        shadowOf(post).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, grid(post).getAdapter().getItemCount());
        // RESULT_OK with no data still adds the photo from the output Uri, giving one picture plus
        // the tile.
        shadowOf(post).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(2, grid(post).getAdapter().getItemCount());

        // Crops 2 through 9 each wait for pictures + 1 tiles, so after i = 9 the grid has nine
        // pictures and ten tiles.
        for (int i = 2; i <= 9; i++) {
            final int pictures = i;
            ((BaseActivity) post).onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK,
                    new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(jpeg(post, "cropped" + i + ".jpg"))));
            waitFor(() -> grid(post).getAdapter().getItemCount() == pictures + 1);
        }
        // Kept to prove that tapping the tile at the limit opens no new dialog, only the toast.
        Dialog chooser = ShadowDialog.getLatestDialog();
        tapAddTile(post, -1);
        assertEquals("最多只能传9张图", ShadowToast.getTextOfLatestToast());
        assertSame(chooser, ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /** Taps the middle tab, then one kind in the chooser it opens; returns the screen of that kind. */
    private static Activity choose(int kind) throws Exception {
        // Fully created and resumed so its tab bar accepts the click; state_3 is the middle tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.state_3).performClick();
        Activity chooser = open(shadowOf(main).getNextStartedActivity());
        chooser.findViewById(kind).performClick();
        // The chooser finishes itself as soon as a kind is picked, then starts that kind's screen.
        assertTrue(chooser.isFinishing());
        return open(shadowOf(chooser).getNextStartedActivity());
    }

    /** The user's posts of a type, newest first, as the server's feed lists them. */
    private static JSONArray mine(JSONObject user, String postType) throws Exception {
        // POSTS_SEND_BY_USERID restricts the list to the signing user's posts of postType.
        return as(user, "post/list.co", "condition", "POSTS_SEND_BY_USERID", "postType", postType).getJSONArray("data");
    }

    private static JSONObject newest(JSONObject user, String postType) throws Exception {
        // Entry 0 of the list mine returns; with no post of that type the read fails with an index
        // error.
        return mine(user, postType).getJSONObject(0);
    }

    /** A real 64x48 JPEG in the app's cache dir. */
    private static File jpeg(Activity activity, String name) throws Exception {
        // Same name, same file: a later call with that name overwrites it.
        File file = new File(activity.getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static RecyclerView grid(Activity activity) {
        // The grid of picked pictures; its last tile is always the add tile in these tests.
        return (RecyclerView) activity.findViewById(R.id.tapImgEditor);
    }

    /** Taps the last tile of the picture grid, then the chooser's item (0 gallery, 1 camera; -1 none). */
    private static void tapAddTile(Activity activity, int item) {
        row(grid(activity), grid(activity).getAdapter().getItemCount() - 1).performClick();
        // With -1 the chooser is left alone so the caller can see what the tile click alone did.
        if (item >= 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        }
    }

    /**
     * The gallery: answers the picker with a real JPEG of the cache dir as a picker does, lets uCrop
     * load and crop it, hands its answer back, and waits for the compressed picture in the grid.
     */
    private static void pickPicture(Activity activity) throws Exception {
        // Granted first so the gallery path is not held up by a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final RecyclerView grid = grid(activity);
        // Counted before so the final wait requires exactly one new tile.
        final int count = grid.getAdapter().getItemCount();
        tapAddTile(activity, 0);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The gallery pick goes out with request code 1.
        assertEquals(1, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(activity, "picked.jpg"))));

        // The app answers the pick by starting uCrop; the real UCropActivity is built from that
        // intent.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        final UCropActivity ucrop = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // The image loads asynchronously; the idle after it lets the view place the image before
        // cropping.
        waitFor(() -> ((ImageView) ucrop.findViewById(com.yalantis.ucrop.R.id.image_view_crop)).getDrawable() != null);
        idle();
        // The crop menu item crops, saves and finishes uCrop with its result.
        shadowOf(ucrop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        waitFor(ucrop::isFinishing);
        // uCrop's own result code and intent are relayed to the posting screen as the crop answer.
        shadow.receiveResult(crop.intent, shadowOf(ucrop).getResultCode(), shadowOf(ucrop).getResultIntent());
        waitFor(() -> grid.getAdapter().getItemCount() == count + 1);
    }
}
