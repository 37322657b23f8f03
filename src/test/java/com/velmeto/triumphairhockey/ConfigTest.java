/*
 * Checks the config screen reached from home. Players are saved by Enter and not by Skip, an
 * avatar is picked through a chooser, goal cries are recorded and played, and scaleImage and
 * FlushedInputStream are called directly. PickedImages serves the picked picture through static
 * fields each test sets first, and image() writes the blank pictures it serves. Private members of
 * ConfigFragment are reached by reflection, so renaming mediaRecorder, mMediaPlayer or
 * FlushedInputStream breaks these tests.
 */
package com.velmeto.triumphairhockey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.velmeto.triumphairhockey.fragment.ConfigFragment;
import com.velmeto.triumphairhockey.fragment.HomeFragment;
import com.velmeto.triumphairhockey.fragment.StartGameFragment;
import com.velmeto.triumphairhockey.utils.TriumphUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class ConfigTest extends AppTestBase {

    /**
     * The photo picker's side: one image, with its type and MediaStore orientation.
     */
    public static class PickedImages extends ContentProvider {
        /**
         * Static, since Robolectric creates the provider instance itself; a test sets all three
         * before scaleImage reads the URI.
         */
        static File sFile;
        static String sType;
        static int sOrientation;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same single row with the orientation column, whatever URI,
            // projection or selection it asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
            cursor.addRow(new Object[]{sOrientation});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return sType;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File image(String name, int width, int height, Bitmap.CompressFormat format) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap of the given size at quality 100; PNG ignores the quality, so
            // only size and format matter to the tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        return file;
    }

    private ConfigFragment openConfig() {
        launchToHome();
        click(R.id.img_config_overlay);
        // The config screen is only reached from home, so the splash's three seconds run first.
        return (ConfigFragment) screen();
    }

    private static byte[] head(File file, int length) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[length];
            assertEquals(length, in.read(bytes));
            return bytes;
        }
    }

    @Test
    public void playersAreSavedByEnterWithAPickedAvatarAndSkipSavesNothing() throws Exception {
        openConfig();
        ((EditText) view(R.id.edt_player1)).setText("Ann");
        // Skip returns home and keeps nothing, not even a name already typed.
        click(R.id.img_skip_overlay);
        assertTrue(screen() instanceof HomeFragment);
        assertNull(TriumphUtils.mPlayer1Name);

        click(R.id.img_config_overlay);
        ((EditText) view(R.id.edt_player1)).setText("Ann");
        ((EditText) view(R.id.edt_player2)).setText("Bob");
        click(R.id.img_upload_red_overlay);
        // Item 1 of the list that the red upload overlay shows is the one that opens a chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Uri picked = Uri.fromFile(image("picked.jpg", 40, 30, Bitmap.CompressFormat.JPEG));
        // A file URI of a 40×30 JPEG comes back as the result; the player 1 image then shows it at
        // its full 40-pixel width.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.img_player1)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());

        click(R.id.img_enter_overlay);
        assertEquals("Ann", TriumphUtils.mPlayer1Name);
        assertEquals("Bob", TriumphUtils.mPlayer2Name);
        // Enter saves both names and the picked avatar's 30-pixel height for player 1, while
        // player 2 keeps a null bitmap since no picture was picked for it.
        assertEquals(30, TriumphUtils.mPlayer1Bitmap.getHeight());
        assertNull(TriumphUtils.mPlayer2Bitmap);
        assertTrue(TriumphUtils.mIsStartFromConfig);
        assertTrue(screen() instanceof StartGameFragment);
    }

    @Test
    public void microphoneRecordsAGoalCryWhileTheOtherIsLockedAndTheSpeakerPlaysIt() throws Exception {
        ConfigFragment config = openConfig();
        Field recorder = ConfigFragment.class.getDeclaredField("mediaRecorder");
        recorder.setAccessible(true);

        click(R.id.img_microphone1_overlay);
        ShadowMediaRecorder recording = shadowOf((MediaRecorder) recorder.get(config));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        File cry = new File(TriumphUtils.SD_CARD_APP_RECORD, "record1.amr");
        assertEquals(cry.getAbsolutePath(), recording.getOutputPath());
        // While player 1 records, the other microphone overlay is locked and player 1's microphone
        // shows the stop image.
        assertFalse(view(R.id.img_microphone2_overlay).isClickable());
        assertEquals(R.mipmap.img_microphone_stop, backgroundOf(R.id.img_microphone1));

        click(R.id.img_microphone1_overlay);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertTrue(view(R.id.img_microphone2_overlay).isClickable());
        assertEquals(R.mipmap.img_microphone, backgroundOf(R.id.img_microphone1));

        // createNewFile succeeding also shows the recording left no file behind, so the test
        // writes the cry itself.
        assertTrue(cry.createNewFile());
        Field player = ConfigFragment.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        // EMULATE makes the shadow player answer calls made in a wrong state as a real MediaPlayer
        // would.
        shadowOf((MediaPlayer) player.get(config)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        view(R.id.img_speaker1_overlay).performClick();
        click(R.id.img_speaker1_overlay);
        // The sound checked is the last data source any MediaPlayer was given: the cry's absolute
        // path.
        assertEquals(DataSource.toDataSource(cry.getAbsolutePath()), lastSound());
    }

    @Test
    public void scaleImageTurnsAPictureUprightAndKeepsPngAsPngAndJpegAsJpeg() throws Exception {
        ConfigFragment config = openConfig();
        Robolectric.setupContentProvider(PickedImages.class, "picked");
        Uri picked = Uri.parse("content://picked/images/1");
        File cache = new File(app.getCacheDir(), "cache");

        PickedImages.sFile = image("picked.png", 40, 20, Bitmap.CompressFormat.PNG);
        PickedImages.sType = "image/png";
        PickedImages.sOrientation = 90;
        // Orientation 90 turns the 40×20 PNG into a 20×40 bitmap, and the cache file begins with
        // the PNG signature.
        Bitmap upright = config.scaleImage(activity, picked, cache);
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head(cache, 4));

        PickedImages.sFile = image("picked.jpg", 40, 20, Bitmap.CompressFormat.JPEG);
        PickedImages.sType = "image/jpeg";
        PickedImages.sOrientation = 0;
        assertEquals(40, config.scaleImage(activity, picked, cache).getWidth());
        // Orientation 0 keeps the JPEG 40 wide, and its cache file begins with the JPEG
        // start-of-image bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head(cache, 2));

        PickedImages.sFile = image("big.png", 680, 340, Bitmap.CompressFormat.PNG);
        PickedImages.sType = "image/png";
        // A 680×340 picture comes back 170 wide, a quarter of its width.
        assertEquals(170, config.scaleImage(activity, picked, cache).getWidth());
    }

    @Test
    public void flushedInputStreamSkipsOnWhenTheStreamSkipsShortAndStopsAtTheEnd() throws Exception {
        InputStream skipsShort = new FilterInputStream(new ByteArrayInputStream(new byte[10])) {
            @Override
            public long skip(long n) throws IOException {
                // Skips at most 2 bytes a call, fewer than asked, over 10 bytes in all.
                return super.skip(Math.min(n, 2));
            }
        };
        Constructor<?> flushed = Class.forName(ConfigFragment.class.getName() + "$FlushedInputStream")
                .getDeclaredConstructor(InputStream.class);
        flushed.setAccessible(true);
        InputStream in = (InputStream) flushed.newInstance(skipsShort);

        // skip(7) must reach 7 through repeated short skips, 2 + 2 + 2 + 1; the next skip(7) finds
        // only 3 bytes left and returns 3 instead of looping at the end.
        assertEquals(7, in.skip(7));
        assertEquals(3, in.skip(7));
    }
}
