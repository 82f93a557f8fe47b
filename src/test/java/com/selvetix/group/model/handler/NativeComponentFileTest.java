package com.selvetix.group.model.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.selvetix.group.host.DeviceAnswers;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * NativeComponent.choose_file, choose_file_upload and upload_file: the page asks for
 * a file, the system file picker answers with one, and the page gets its path, or the file goes to
 * the upload server and the page gets the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeComponentFileTest {

    private static final long WAIT = 5000;
    private DeviceAnswers device;
    private MockWebServer server;
    private File pdf;
    private File big;

    /** Another app's documents provider, as the system file picker hands its files out. */
    public static class DocumentsProvider extends ContentProvider {
        static final String AUTHORITY = "com.example.documents";

        static Uri uriFor(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getAbsolutePath().substring(1)).build();
        }

        private static File fileOf(Uri uri) {
            return new File("/" + uri.getPath().substring(1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = fileOf(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.buildContentProvider(DocumentsProvider.class).create(DocumentsProvider.AUTHORITY);
        device = DeviceAnswers.startApp();
        device.device(true);
        server = new MockWebServer();
        server.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        dir.mkdirs();
        pdf = new File(dir, "report.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n% test\n".getBytes("UTF-8"));
        }
        big = DeviceAnswers.picture(dir, "big.jpg", 600, 600, true);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void chosenFileComesBackAsPathAndType() throws Exception {
        device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.invoke("NativeComponent.choose_file", "choose", "pdf;docx");
        Intent asked = device.answerForResult(Uri.fromFile(pdf));
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals(Arrays.asList("application/pdf",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
                Arrays.asList(asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));

        JSONObject reply = device.awaitCallBack("choose", WAIT);
        assertEquals(0, reply.getJSONObject("status").getInt("code"));
        JSONObject file = new JSONObject(reply.getString("data"));
        assertEquals(pdf.getAbsolutePath(), file.getString("filePath"));
        assertEquals("pdf", file.getString("fileType"));
    }

    @Test
    public void chosenFileIsUploadedAndTheServerUrlComesBack() throws Exception {
        device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.enqueue(new MockResponse().setBody("{\"data\":\"https://files.example/f/report.pdf\"}"));
        JSONObject data = new JSONObject();
        data.put("fileType", "pdf");
        data.put("uploadUrl", server.url("/file").toString());
        device.invoke("NativeComponent.choose_file_upload", "chooseup", data);
        // The picker hands over a content:// Uri, as document providers do.
        device.answerForResult(DocumentsProvider.uriFor(pdf));

        JSONObject reply = device.awaitCallBack("chooseup", WAIT);
        assertEquals(0, reply.getJSONObject("status").getInt("code"));
        assertEquals("https://files.example/f/report.pdf", reply.getJSONObject("data").getString("url"));
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"file\""));
        assertTrue(body.contains("%PDF-1.4"));
    }

    @Test
    public void uploadFileSendsTheFileAndRepliesTheServerBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"Result\":true,\"id\":7}"));
        JSONObject data = new JSONObject();
        data.put("uploadUrl", server.url("/upload_file").toString());
        data.put("fileType", "pdf");
        data.put("filePath", pdf.getAbsolutePath());
        data.put("uploadParams", "{\"orderId\":\"9\"}");
        device.invoke("NativeComponent.upload_file", "upfile", data);

        JSONObject reply = device.awaitCallBack("upfile", WAIT);
        assertEquals(0, reply.getJSONObject("status").getInt("code"));
        assertEquals("{\"Result\":true,\"id\":7}", reply.getString("data"));
        String body = server.takeRequest(1, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body.contains("name=\"fileData\""));
        assertTrue(body.contains("name=\"fileType\""));
        assertTrue(body.contains("name=\"uploadParams\""));
    }

    @Test
    public void uploadFileSizeRuleAndServerFailure() throws Exception {
        // Over the page's limit (in KB): the page's tip as a toast, and Error.
        JSONObject data = new JSONObject();
        data.put("uploadUrl", server.url("/upload_file").toString());
        data.put("fileType", "jpg");
        data.put("filePath", big.getAbsolutePath());
        data.put("fileSize", 2);
        data.put("errTips", "file too big");
        device.invoke("NativeComponent.upload_file", "toobig", data);
        assertEquals(103, device.awaitCallBack("toobig", WAIT).getJSONObject("status").getInt("code"));
        assertEquals("file too big", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        // A file of the app's own, outside the shared storage: Illegal, and nothing is sent.
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.pdf");
        java.nio.file.Files.copy(pdf.toPath(), own.toPath());
        data.put("filePath", own.getAbsolutePath());
        device.invoke("NativeComponent.upload_file", "own", data);
        assertEquals(99, device.awaitCallBack("own", WAIT).getJSONObject("status").getInt("code"));
        assertEquals(0, server.getRequestCount());
        data.put("filePath", big.getAbsolutePath());

        // The server fails: ErrorTip with its status code.
        server.enqueue(new MockResponse().setResponseCode(500));
        data.put("fileSize", big.length() / 1024 + 1);
        device.invoke("NativeComponent.upload_file", "srvfail", data);
        JSONObject reply = device.awaitCallBack("srvfail", WAIT);
        assertEquals(105, reply.getJSONObject("status").getInt("code"));
        JSONObject error = new JSONObject(reply.getString("data"));
        assertEquals(false, error.getBoolean("Result"));
        assertEquals(500, error.getInt("Errcode"));

        // choose_file_upload against a failing server: Error.
        device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.enqueue(new MockResponse().setResponseCode(500));
        JSONObject choose = new JSONObject();
        choose.put("fileType", "pdf");
        choose.put("uploadUrl", server.url("/file").toString());
        device.invoke("NativeComponent.choose_file_upload", "chooseupfail", choose);
        device.answerForResult(Uri.fromFile(pdf));
        assertEquals(103, device.awaitCallBack("chooseupfail", WAIT).getJSONObject("status").getInt("code"));
    }

    @Test
    public void cancelAndDeny() throws Exception {
        // Storage refused: Deny, and no picker opens.
        device.invoke("NativeComponent.choose_file", "denied", "pdf");
        device.denyPermissions();
        assertEquals(102, device.awaitCallBack("denied", WAIT).getJSONObject("status").getInt("code"));

        // The picker closed without a file: Cancel.
        device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.invoke("NativeComponent.choose_file", "cancel", "pdf");
        device.answerForResult(null);
        assertEquals(100, device.awaitCallBack("cancel", WAIT).getJSONObject("status").getInt("code"));

        // A document with no local path: Error.
        device.invoke("NativeComponent.choose_file", "nopath", "pdf");
        device.answerForResult(DocumentsProvider.uriFor(pdf));
        assertEquals(103, device.awaitCallBack("nopath", WAIT).getJSONObject("status").getInt("code"));
    }
}
