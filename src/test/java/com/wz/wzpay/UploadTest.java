/*
 * Tests that pick a picture, click upload and check both the request PicCutActivity sends and how
 * it handles the answer. The HttpServer handler runs on the server's own thread, records what
 * arrived and replies with status and answer, which each test sets before uploading. MediaProvider
 * lets PictureHelper.getPath find a real file for the picked Uri, and upload waits on the main
 * looper until the progress dialog closes.
 */
package com.wz.wzpay;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Upload through the button, against a DataHandler.ashx on loopback at ServiceUrl's port. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * These are written on the server's handler thread and read on the test thread, and volatile
     * makes those writes visible to the test.
     */
    private volatile int requests;
    private volatile String query;
    private volatile String contentType;
    private volatile byte[] body;
    private volatile int status = 200;
    private volatile String answer;

    @Before
    public void startServer() throws Exception {
        // ServiceUrl must name an explicit port, because Uri.getPort gives -1 otherwise and
        // InetSocketAddress rejects that.
        int port = Uri.parse(app.getString(R.string.ServiceUrl)).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/DataHandler.ashx", exchange -> {
            requests++;
            query = exchange.getRequestURI().getQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            // answer has no default, so a test that sets none must not let any request arrive.
            byte[] out = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The gallery's media store, answering the DATA column of a picked picture. */
    public static class MediaProvider extends ContentProvider {
        String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row holding path in whatever columns were asked for. PictureHelper asks
            // only for DATA, so getPath gets path back; a projection with more columns would make
            // addRow throw on this one-value row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks a picture whose file holds every byte value, through the gallery's content Uri. */
    private byte[] pick(PicCutActivity activity) throws Exception {
        // Bytes 0 to 255 include CR, LF and every high byte, so the body comparison shows that the
        // file went through unchanged.
        byte[] picture = new byte[256];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) i;
        }
        File file = new File(app.getCacheDir(), "picked.png");
        Files.write(file.toPath(), picture);
        Robolectric.setupContentProvider(MediaProvider.class, "media").path = file.getPath();
        PicCutActivityTest.pickFromGallery(activity, Uri.parse("content://media/external/images/media/7"));
        return picture;
    }

    /** Clicks upload and lets the worker thread's answer reach the main looper. */
    private void upload(PicCutActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btnUpload).performClick();
        // Runs at most 200 rounds of 50 ms, about 10 s, and each idle runs what the worker thread
        // posted to the main looper. The click must show a dialog, or getLatestDialog gives null
        // here.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickedPictureIsPostedAndSuccessClosesTheScreen() throws Exception {
        answer = "{\"Code\":\"0\",\"imageUrl\":\"http://localhost/Send/1/a.png\"}";
        PicCutActivity activity = PicCutActivityTest.startFromMain("Send");
        byte[] picture = pick(activity);
        upload(activity);

        assertEquals("Type=Image&ownerId=1&ownerType=Send", query);
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 turns each byte into one char, so string positions equal byte positions and
        // the picture compares byte for byte.
        String sent = new String(body, ISO_8859_1);
        // The file's bytes are followed by NetUtil's CRLF, then the closing delimiter with "--" on
        // both sides of the boundary, then a final CRLF.
        String end = "\r\n--" + boundary + "--\r\n";
        assertTrue(sent, sent.startsWith("--" + boundary + "\r\n") && sent.endsWith(end));
        // The first blank line ends the part's head, which comes before any picture byte, so the
        // picture's own 13 and 10 bytes can't be found first.
        int head = sent.indexOf("\r\n\r\n") + 4;
        assertTrue(sent.substring(0, head).contains("name=\"image\"; filename=\"picked.png\""));
        assertEquals(new String(picture, ISO_8859_1), sent.substring(head, sent.length() - end.length()));

        // For Code "0", the expected outcome is a toast of imageUrl, the success toast, RESULT_OK
        // and a closed screen.
        assertTrue(ShadowToast.showedToast("http://localhost/Send/1/a.png"));
        assertTrue(ShadowToast.showedToast("上传成功"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherCodeShowsItsMessageAndTheScreenStays() throws Exception {
        answer = "{\"Code\":\"1\",\"Message\":\"no image part\"}";
        PicCutActivity activity = PicCutActivityTest.startFromMain("Send");
        pick(activity);
        upload(activity);
        assertEquals("no image part", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedRequestClosesTheDialogAndTheScreenStays() throws Exception {
        // With status 500 and a Code "0" body, one request arrives, yet the screen is expected to
        // stay open.
        status = 500;
        answer = "{\"Code\":\"0\"}";
        PicCutActivity activity = PicCutActivityTest.startFromMain("Send");
        pick(activity);
        upload(activity);
        assertEquals(1, requests);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cropOutputFileUriGivesItsPath() {
        // A file Uri gives its own path without any content resolver query.
        assertEquals("/sdcard/temp.jpg", PictureHelper.getPath(app, Uri.parse("file:///sdcard/temp.jpg")));
    }

    @Test
    public void noPictureSendsNothing() {
        PicCutActivity activity = PicCutActivityTest.startFromMain("Send");
        activity.findViewById(R.id.btnUpload).performClick();
        assertEquals("请选择图片！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests);
    }
}
