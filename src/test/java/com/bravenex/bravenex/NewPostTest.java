/*
 * Drives the new-post flow on a Phone by scripted steps and checks what the server State stored,
 * usually through postOf. Each step is a string: "tab 2" opens the posting tab,
 * "tap"/"type"/"pick" act on views by id name, and READ grants the storage permission the pickers
 * ask for. Helpers write temporary MP3 and PNG files, seed products and format string resources. A
 * few tests skip the UI and call TagHelper, ProgressRequestBody and FilePathUtils directly. State
 * and the static selection lists of AddNewPostFragment are shared, so tests read them after the UI
 * has acted.
 */
package com.bravenex.bravenex;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bravenex.bravenex.main.fragments.AddNewPostFragment;
import com.bravenex.bravenex.models.ProductForTag;
import com.bravenex.bravenex.models.ProductTag;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.models.UserTag;
import com.bravenex.bravenex.utility.DoublePoint;
import com.bravenex.bravenex.utility.FilePathUtils;
import com.bravenex.bravenex.utility.ProgressRequestBody;
import com.bravenex.bravenex.utility.TagHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okio.Buffer;

import standin.device.Phone;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: new posts (audio, image, remote URL), people and product tags, new products, a post's products. */
public class NewPostTest extends AppTest {
    /**
     * Image URL given to every seeded product and post, and typed as the remote link in
     * aLinkOnThisMachineIsFetchedThenPosted, which expects the app to fetch it.
     */
    private static final String COVER = "https://media-host.example/posts/0/cover.png";
    /**
     * Always placed right after the tap that opens a picker or share, so the permission prompt
     * that tap raises is answered before the file is picked.
     */
    private static final String READ = "grant android.permission.READ_EXTERNAL_STORAGE";

    /** A tiny MP3: 20 frames of silence, MPEG-1 layer III, 128 kbps, 44.1 kHz. */
    private static File mp3() throws Exception {
        return mp3(20);
    }

    /**
     * 417 is the frame length for the documented bitrate and rate, 144 × 128000 / 44100 rounded
     * down, so each header starts where the previous frame ends. 20 frames make 8340 bytes and
     * 20000 frames about 8.3 MB. The array length is a multiple of 417, so i + 2 never runs past
     * the end.
     */
    private static File mp3(int frames) throws Exception {
        byte[] b = new byte[417 * frames];
        for (int i = 0; i < b.length; i += 417) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x90;
        }
        File f = File.createTempFile("song", ".mp3");
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * A 40 × 30 bitmap filled with one colour, so any decoded copy can be recognised by a single
     * pixel, as aSharedImageIsReadWholeForTaggingFromAStreamThatTellsLessAvailable does.
     */
    private static File png() throws Exception {
        File f = File.createTempFile("photo", ".png");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static State.Post postOf(State.User u) {
        // reduce((a, b) -> b) keeps the last matching post in stream order, so after two sends the
        // newer one is checked. It returns null when the user has none, which cancelStopsTheUpload
        // relies on.
        return State.posts.stream().filter(p -> p.userId == u.id).reduce((a, b) -> b).orElse(null);
    }

    /** A product of the user, as api/add-product-for-tag stores one. */
    private static State.Product product(State.User owner, String fields) {
        State.Product p = new State.Product();
        p.id = State.next();
        p.userId = owner.id;
        // Gson's JsonParser reads leniently, so the single-quoted field strings the tests pass
        // parse as a JSON object.
        p.fields = new JsonParser().parse(fields).getAsJsonObject();
        p.images.add(COVER);
        State.products.put(p.id, p);
        return p;
    }

    private static String text(Phone phone, int id, Object... args) {
        // Resolving through the current activity lets asserts compare against the displayed,
        // formatted text instead of a literal, for example num_products with "1".
        return phone.activity().getString(id, args);
    }

    @Test
    public void anMp3FromThePickerIsPostedWithACoverWhileProgressShows() throws Exception {
        State.User me = user("singer");
        Phone phone = startAs(me);
        steps(phone, "tab 2", "tap rl_select_mp3", READ, "pick " + mp3(), "tap txt_select_cover", "pick " + png(), "type edt_caption my song");
        ProgressBar progress = phone.activity().findViewById(R.id.pb_uploading);
        steps(phone, "tap btn_send");
        // Read after the send has been stepped through. A value above 50 shows that upload
        // percentages reached the bar.
        assertTrue(progress.getProgress() > 50);
        State.Post p = postOf(me);
        assertEquals(0, p.type);
        assertEquals("my song", p.caption);
        // The cover was picked as a PNG, yet the stored image is expected to end in .jpg.
        assertTrue(p.musicFile.endsWith(".mp3") && p.image.endsWith(".jpg"));
        assertTrue(phone.texts().contains(me.username));
    }

    @Test
    public void anAudioPostWithACoverSentAgainAfterAnErrorSendsTheMp3() throws Exception {
        State.User me = user("retrier");
        Phone phone = startAs(me);
        steps(phone, "tab 2", "tap rl_select_mp3", READ, "pick " + mp3(), "tap txt_select_cover", "pick " + png());
        // With the user missing, the server rejects the first send. The restore below lets the
        // second send through, and it must still carry the MP3 and cover chosen before the error.
        State.users.remove(me.id); // the server turns the first send down
        steps(phone, "tap btn_send");
        State.users.put(me.id, me);
        steps(phone, "tap btn_send");
        assertTrue(postOf(me).musicFile.endsWith(".mp3") && postOf(me).image.endsWith(".jpg"));
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        State.User me = user("quitter");
        Phone phone = startAs(me);
        // About 8 MB, so the upload is still going when the cancel comes, also over a kept connection.
        steps(phone, "tab 2", "tap rl_select_mp3", READ, "pick " + mp3(20000));
        // btn_cancel is tapped in the next step while the upload started by this click is expected
        // to still be running.
        phone.find("btn_send").performClick();
        steps(phone, "tap btn_cancel");
        // A cancelled upload reports operation_was_successful, leaves btn_send usable again and
        // stores no post.
        assertEquals(text(phone, R.string.operation_was_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.find("btn_send").isEnabled());
        assertNull(postOf(me));
    }

    @Test
    public void audioAndImagesSharedFromAnotherAppArePosted() throws Exception {
        State.User me = user("sharer");
        Phone phone = startAs(me);
        // Each share passes a MIME type and a file. postOf then returns the latest post, so the
        // second check sees the image post (type 1), stored as .png.
        steps(phone, "share audio/mpeg " + mp3(), READ, "tap btn_send");
        assertTrue(postOf(me).type == 0 && postOf(me).musicFile.endsWith(".mp3"));
        steps(phone, "share image/png " + png(), "tap btn_send");
        assertTrue(postOf(me).type == 1 && postOf(me).image.endsWith(".png"));
    }

    @Test
    public void aCroppedImageIsPosted() throws Exception {
        State.User me = user("painter");
        Phone phone = startAs(me);
        steps(phone, "tab 2", "tap rl_select_image", READ, "pick " + png(), "type edt_caption sunset", "tap btn_send");
        assertEquals(1, postOf(me).type);
        assertEquals("sunset", postOf(me).caption);
    }

    @Test
    public void aSharedImageIsReadWholeForTaggingFromAStreamThatTellsLessAvailable() throws Exception {
        File photo = png();
        byte[] b = Files.readAllBytes(photo.toPath());
        Phone phone = startAs(user("tagshare"));
        steps(phone, "share image/png " + photo, READ);
        // the sending app's stream comes in two parts, and available() tells only what the first holds
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse("content://files.example/" + photo.getName()),
                () -> new SequenceInputStream(new ByteArrayInputStream(b, 0, 16), new ByteArrayInputStream(b, 16, b.length - 16)));
        steps(phone, "tap tv_tag_people", "wait 1000");
        Drawable shown = ((ImageView) phone.find("img_image_for_tag_people")).getDrawable();
        assertEquals(Color.BLUE, ((BitmapDrawable) shown).getBitmap().getPixel(0, 0));
    }

    @Test
    public void aLinkOnThisMachineIsFetchedThenPosted() throws Exception {
        State.User me = user("linker");
        Phone phone = startAs(me);
        // "abcd" is rejected with url_is_not_valid. After a valid URL the field is disabled, and a
        // third send posts it as an image with the caption.
        steps(phone, "tab 2", "tap rl_paste_url", "type edt_remote_url abcd", "tap btn_send");
        assertEquals(text(phone, R.string.url_is_not_valid), ShadowToast.getTextOfLatestToast());
        steps(phone, "type edt_remote_url " + COVER, "tap btn_send");
        assertFalse(phone.find("edt_remote_url").isEnabled());
        steps(phone, "type edt_caption found it", "tap btn_send");
        assertEquals(1, postOf(me).type);
        assertEquals("found it", postOf(me).caption);
    }

    @Test
    public void peopleAreTaggedWhereTheImageWasTouched() throws Exception {
        State.User me = user("tagger"), friend = user("friendly");
        Phone phone = startAs(me);
        // The touch is at x = 80 on the tagging image. The waits give the search time to return
        // before the friend's name is tapped.
        steps(phone, "tab 2", "tap rl_select_image", READ, "pick " + png(), "tap tv_tag_people", "touch img_image_for_tag_people 80 40", "wait 1500",
                "type et_search_term friendly", "wait 2500", "tap-text " + friend.username, "tap btn_apply");
        assertTrue(phone.texts().contains(text(phone, R.string.tag_people) + " : " + friend.username));
        steps(phone, "tap btn_send");
        State.Tag tag = postOf(me).userTags.get(0);
        int width = phone.activity().getResources().getDisplayMetrics().widthPixels;
        assertEquals(friend.id, tag.id);
        // The x coordinate is stored as a percentage of the screen width, 80 × 100 / width. For
        // example, a width of 320 gives 25.0. y is not checked here.
        assertEquals(8000.0 / width, tag.point.getAsJsonObject().get("x").getAsDouble(), 0.001);
    }

    @Test
    public void aProductTagDismissedWhileTaggingPeopleIsUntagged() throws Exception {
        State.User me = user("untagger");
        product(me, "{name:'Lamp',brand:'Lux',model:'A1',price:'1000',discount:'0'}");
        Phone phone = startAs(me);
        // After the lamp is tagged, the people-tagging screen shows its label. Pressing and
        // lifting on txt_price comes before img_dismiss is tapped, and applying must remove the
        // product from the static selectedProducts list.
        steps(phone, "tab 2", "tap rl_select_image", READ, "pick " + png(), "tap tv_tag_product", "touch img_image_for_tag_people 60 60",
                "tap-text Lamp Lux A1", "tap btn_apply", "tap tv_tag_people", "finger-down txt_price", "lift", "tap img_dismiss", "tap btn_apply");
        assertTrue(AddNewPostFragment.selectedProducts.isEmpty());
    }

    @Test
    public void productsAreTaggedOnTheImage() throws Exception {
        State.User me = user("seller");
        State.Product lamp = product(me, "{name:'Lamp',brand:'Lux',model:'A1',price:'1000',discount:'0'}");
        Phone phone = startAs(me);
        // The product row is found by its name, brand and model joined with spaces.
        steps(phone, "tab 2", "tap rl_select_image", READ, "pick " + png(), "tap tv_tag_product", "touch img_image_for_tag_people 60 60",
                "tap-text Lamp Lux A1", "tap btn_apply");
        assertTrue(phone.texts().contains(text(phone, R.string.num_products, "1")));
        steps(phone, "tap btn_send");
        assertEquals(lamp.id, postOf(me).productTags.get(0).id);
    }

    @Test
    public void aNewProductTakesAtMostFiveImages() throws Exception {
        State.User me = user("maker");
        Phone phone = startAs(me);
        File photo = png();
        steps(phone, "tab 2", "tap rl_select_image", READ, "pick " + photo, "tap tv_tag_product", "touch img_image_for_tag_people 60 60",
                "tap txt_add_new_product", "type edt_product_name Kettle", "type edt_brand Hot", "type edt_price 200", "type edt_discount 25");
        // Six passes: i = 0 to 4 each tap an image slot and pick a photo, and the sixth tap (i =
        // 5) must only raise the five-image limit toast. Scrolling and settling first bind the
        // slot, since findViewHolderForAdapterPosition returns null for a position with no bound
        // holder.
        for (int i = 0; i <= 5; i++) {
            RecyclerView images = (RecyclerView) phone.find("rv_images");
            images.scrollToPosition(i);
            phone.settle(0);
            images.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.img_product_image).performClick();
            phone.settle(0);
            if (i < 5) steps(phone, "pick " + photo);
        }
        assertEquals(text(phone, R.string.maximum_allowed_images_for_new_product_is_5_image), ShadowToast.getTextOfLatestToast());
        steps(phone, "tap btn_send");
        // findFirst().get() throws if no product was stored for the user, which fails the test.
        // Only the first five picks are kept, and the flow returns to TagPeopleFragment.
        State.Product kettle = State.products.values().stream().filter(p -> p.userId == me.id).findFirst().get();
        assertEquals(5, kettle.images.size());
        assertEquals("Kettle", kettle.fields.get("name").getAsString());
        assertEquals("TagPeopleFragment", phone.topFragment());
    }

    @Test
    public void aPostsTaggedProductOpensWithItsPricesAndWebsite() throws Exception {
        State.User me = user("shopper");
        State.Post post = new State.Post();
        post.id = State.next();
        post.userId = post.ownerUserId = me.id;
        post.type = 1;
        post.image = COVER;
        State.Tag tag = new State.Tag();
        // Price 1000 with discount 10 is expected on screen as [900] and [1000], which is 1000
        // less 10 percent beside the full price.
        tag.id = product(me, "{name:'Desk',brand:'Lamp',price:'1000',discount:'10',websiteLink:'https://shop.example/desk'}").id;
        tag.point = new JsonParser().parse("{x:50,y:50}");
        post.productTags.add(tag);
        State.posts.add(post);
        Phone phone = startAs(me);
        // Touching the post image reveals its product tags. The wait lets them show before the tag
        // labelled "Desk Lamp" (name and brand) is tapped.
        steps(phone, "touch img_double_tap_like_heart 100 100", "wait 500", "tap-text Desk Lamp");
        assertEquals("ProductsListFragment", phone.topFragment());
        assertTrue(phone.texts().contains("[900]") && phone.texts().contains("[1000]"));
        steps(phone, "tap btn_view_on_website");
        // The last intent sent outside the app must carry the product's websiteLink as its data.
        assertEquals("https://shop.example/desk", phone.outside().get(phone.outside().size() - 1).getDataString());
    }

    @Test
    public void atTenTagsTouchingTheImageOnlySaysTheLimit() throws Exception {
        Phone phone = startAs(user("crowd"));
        steps(phone, "tab 2", "tap rl_select_image", READ, "pick " + png(), "tap tv_tag_people");
        // Ten tags are placed straight into the static list to reach the limit without using the
        // UI. The points are arbitrary.
        for (int i = 1; i <= 10; i++) AddNewPostFragment.selectedUsers.add(new UserTag(new User(i, false), new DoublePoint(i, i)));
        steps(phone, "touch img_image_for_tag_people 10 10");
        assertEquals(text(phone, R.string.maximum_allowed_users_for_tags_is_10_People), ShadowToast.getTextOfLatestToast());
        // At the limit a touch only shows the toast. rv_items, the list a touch would otherwise
        // open, stays hidden.
        assertFalse(phone.activity().findViewById(R.id.rv_items).isShown());
    }

    @Test
    public void tagsAreSentAsPercentagesOfTheWidthWithIdsOnly() {
        // The user is built with isVerified true, yet the JSON below shows false. Only the id is
        // carried into what gets sent.
        ArrayList<UserTag> people = new ArrayList<>(Collections.singletonList(new UserTag(new User(7, true), new DoublePoint(270, 540))));
        ArrayList<ProductTag> products = new ArrayList<>(Collections.singletonList(
                new ProductTag(new ProductForTag("Lamp", "Lux", "", "10", "0", "", "").setId(3), new DoublePoint(1080, 0))));
        // Both coordinates are divided by the width, not only x: 270 × 100 / 1080 = 25.0 and 540 ×
        // 100 / 1080 = 50.0. The product at (1080, 0) gives 100.0 and 0.0.
        assertEquals("[{\"user\":{\"id\":7,\"isVerified\":false},\"point\":{\"x\":25.0,\"y\":50.0}}]",
                new Gson().toJson(TagHelper.getUserTagsInPercent(people, 1080, false)));
        assertEquals("[{\"productForTag\":{\"id\":3},\"point\":{\"x\":100.0,\"y\":0.0}}]",
                new Gson().toJson(TagHelper.getProductTagsInPercent(products, 1080, false)));
    }

    @Test
    public void uploadProgressIsPostedToTheMainThreadBeforeEachChunk() throws Exception {
        File f = File.createTempFile("upload", ".bin");
        Files.write(f.toPath(), new byte[5000]);
        List<Integer> seen = new ArrayList<>();
        Buffer sent = new Buffer();
        new ProgressRequestBody(f, MediaType.parse("audio/mpeg3"), new ProgressRequestBody.UploadCallbacks() {
            public void onProgressUpdate(int percentage) {
                seen.add(percentage);
            }

            public void onError() {
            }

            public void onFinish() {
            }
        }).writeTo(sent);
        // Nothing has arrived yet because the updates are posted to the main looper and only run
        // when it is idled.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The values fit 2048-byte chunks: 0, 2048 and 4096 bytes already sent out of 5000 give 0,
        // 40 and 81 by integer division. Because each report comes before its chunk, 100 never
        // appears.
        assertEquals(Arrays.asList(0, 40, 81), seen);
        assertEquals(5000, sent.size());
    }

    @Test
    public void anUploadFromAStreamThatTellsNoLengthGoesWholeWithoutPercentages() throws Exception {
        File f = File.createTempFile("upload", ".bin");
        Files.write(f.toPath(), new byte[5000]);
        List<Integer> seen = new ArrayList<>();
        Buffer sent = new Buffer();
        new ProgressRequestBody(new FileInputStream(f) {
            @Override
            public int available() {
                return 0; // as a pipe tells before its data arrives
            }
        }, MediaType.parse("audio/mpeg3"), new ProgressRequestBody.UploadCallbacks() {
            public void onProgressUpdate(int percentage) {
                seen.add(percentage);
            }

            public void onError() {
            }

            public void onFinish() {
            }
        }).writeTo(sent);
        shadowOf(Looper.getMainLooper()).idle();
        // With a length of 0, no percentage is reported, yet every byte of the stream is still
        // written.
        assertTrue(seen.isEmpty());
        assertEquals(5000, sent.size());
    }

    @Test
    public void filePathsComeFromFileUrisAndFromTheDataColumnOfContentUris() {
        // The provider answers any query under media.example with one path. MatrixCursor.addRow
        // throws unless the row length equals the column count, so the lookup must ask for exactly
        // one column.
        ShadowContentResolver.registerProviderInternal("media.example", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(columns);
                c.addRow(new Object[]{"/sdcard/Music/b.mp3"});
                return c;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        android.content.Context c = RuntimeEnvironment.getApplication();
        // A file Uri yields its path directly, a content Uri from a registered provider yields the
        // queried value, and an authority with no provider yields null.
        assertEquals("/sdcard/a.mp3", FilePathUtils.getPath(c, Uri.parse("file:///sdcard/a.mp3")));
        assertEquals("/sdcard/Music/b.mp3", FilePathUtils.getPath(c, Uri.parse("content://media.example/audio/7")));
        assertNull(FilePathUtils.getPath(c, Uri.parse("content://files.example/c.mp3")));
    }

    @Test
    public void anMp3PickedFromAProviderThatGivesNoFilePathIsPosted() throws Exception {
        State.User me = user("drive");
        Phone phone = startAs(me);
        File mp3 = mp3();
        Uri uri = Uri.parse("content://files.example/" + mp3.getName());
        // The supplier cannot throw a checked exception, so a missing file is rethrown unchecked.
        // The stream is the only way to the MP3, since the provider gives no file path.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(mp3);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        steps(phone, "tab 2", "tap rl_select_mp3", READ);
        // The picker answers with the provider's own Uri, as a cloud drive does.
        shadowOf(phone.activity()).receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(uri));
        // Lets the app handle the injected picker result before the send is stepped.
        phone.settle(0);
        steps(phone, "tap btn_send");
        assertEquals(0, postOf(me).type);
        assertTrue(postOf(me).musicFile.endsWith(".mp3"));
    }
}
