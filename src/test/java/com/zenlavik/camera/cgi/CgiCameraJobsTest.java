/*
 * Builds a temporary sd folder with twenty MP4 files, starts CgiCameraStandIn over it, connects
 * through CameraControl.runOperation with a SessionController, and injects the connected control
 * into an FNRemoteCamera by reflection, with CameraReports as its listener. Tests then read
 * errorCode and param from the maps FNRemoteCamera returns. Transfer tests block in awaitTransfer
 * until the main looper delivers the end status. After each test the remote disconnects before the
 * server stops.
 */
package com.zenlavik.camera.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanotra.mitube.AppHost;
import com.zenlavik.camera.CameraControl;
import com.zenlavik.camera.CameraReports;
import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.fncamera.FNRemoteCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.CgiCameraStandIn;

/**
 * The CGI camera, behind the licence check: each test starts from the CgiCamera that a
 * SessionController run hands on to its CameraControl, against the CGI camera stand-in, and
 * drives it through FNRemoteCamera as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class CgiCameraJobsTest {
    static final String NORMAL = "/SD/Normal/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File sd;
    CgiCameraStandIn camera;
    HashMap<String, Object> info;
    FNRemoteCamera remote;
    /**
     * Random content of the newest file, compared byte for byte after download; the fixed seed 2
     * makes it the same on every run.
     */
    byte[] video = new byte[200000];
    final CameraReports reports = new CameraReports();

    @Before
    public void connect() throws Exception {
        sd = folder.newFolder("sd");
        new File(sd, "Normal").mkdirs();
        new Random(2).nextBytes(video);
        long now = System.currentTimeMillis();
        // Each file is dated (20 - i) minutes back, so FILE0001 is 19 minutes old and FILE0020 is
        // dated now; a newest-first listing therefore starts at FILE0020 and ends at FILE0001.
        for (int i = 1; i <= 20; i++) { // FILE0020.MP4 the newest
            File file = new File(sd, String.format("Normal/FILE%04d.MP4", i));
            Files.write(file.toPath(), i == 20 ? video : new byte[1000]);
            // The listing order rests on these dates, so a false from setLastModified stops setup.
            assertTrue(file.setLastModified(now - (20 - i) * 60000L));
        }
        camera = new CgiCameraStandIn(sd).start();

        FNRemoteCamera.init(RuntimeEnvironment.getApplication());
        remote = new FNRemoteCamera();
        CameraControl control = new CameraControl();
        // info is the map the connect run returns, holding errorCode, platform, model, the video
        // folder and settinginfos.
        info = control.runOperation(new SessionController(), camera.address(), true);
        // FNRemoteCamera gets its cameraCore field set to this already connected control by
        // reflection, so its calls go through that control.
        Field core = FNRemoteCamera.class.getDeclaredField("cameraCore");
        core.setAccessible(true);
        core.set(remote, control);
        remote.setRemoteCameraListener(reports);
    }

    @After
    public void disconnect() throws InterruptedException {
        remote.disconnect();
        camera.stop();
        Thread.sleep(600); // the notification listener lets go of its port within half a second
    }

    @Test
    public void connectsAndListsFolderInPages() {
        assertEquals(0, info.get("errorCode"));
        assertEquals("ait", info.get("platform"));
        assertEquals("CGI camera stand-in", info.get("model"));
        assertEquals("/SD/Normal", info.get("Record.VideoFolder"));
        HashMap<?, ?> wb = null;
        for (Object o : (List<?>) info.get("settinginfos")) {
            if (((HashMap<?, ?>) o).get("type").equals("wb")) wb = (HashMap<?, ?>) o;
        }
        assertEquals("auto", wb.get("param"));
        assertTrue(((String) wb.get("options")).startsWith("auto;daylight;cloudy;"));

        // The listing arrives under param as a list of maps, each with path and name.
        List<HashMap<String, Object>> files = (List<HashMap<String, Object>>) remote.getFileList(NORMAL).get("param");
        assertEquals(20, files.size()); // a page of 16, then one of 4
        assertEquals(NORMAL + "FILE0020.MP4", files.get(0).get("path"));
        assertEquals("FILE0001.MP4", files.get(19).get("name"));
    }

    @Test
    public void downloadsFileAndSmallPicture() throws Exception {
        File local = new File(folder.getRoot(), "phone/FILE0020.MP4");
        remote.downloadFile(null, local, NORMAL + "FILE0020.MP4", false, 4, true);
        reports.awaitTransfer("file", FNDataTransferStatus.DOWNLOADED);
        assertArrayEquals(video, Files.readAllBytes(local.toPath()));

        File thumb = new File(folder.getRoot(), "phone/FILE0020.cache");
        remote.downloadThumb(null, thumb, NORMAL + "FILE0020.MP4", false, 0);
        reports.awaitTransfer("thumb", FNDataTransferStatus.DOWNLOADED);
        // Only the first byte of the thumbnail is checked, not its whole content.
        assertEquals((byte) 0xFF, Files.readAllBytes(thumb.toPath())[0]);
    }

    @Test
    public void deletesFile() {
        // The first delete must also remove the file from sd; repeating it on the same path then
        // gives -1.
        assertEquals(0, remote.deleteFile(NORMAL + "FILE0001.MP4").get("errorCode"));
        assertFalse(new File(sd, "Normal/FILE0001.MP4").exists());
        assertEquals(-1, remote.deleteFile(NORMAL + "FILE0001.MP4").get("errorCode")); // a missing file
    }

    @Test
    public void recordsAndTakesPhoto() throws Exception {
        assertEquals(0, remote.startRecord().get("errorCode"));
        assertEquals("record", remote.getSetting("status").get("param"));
        assertTrue(((String) remote.getRecordTime().get("param")).matches("\\d+"));
        // The recording notice comes asynchronously through the listener, so the test waits on
        // noticeParams instead of asserting at once.
        AppHost.await("the camera's notice", () -> reports.noticeParams.contains("Camera.Preview.MJPEG.status.record=Recording"));
        assertEquals(0, remote.stopRecord().get("errorCode"));
        assertEquals("idle", remote.getSetting("status").get("param"));

        assertEquals(0, remote.takePhoto().get("errorCode"));
        // Setup creates no Photo folder, so the single entry listed there comes from takePhoto.
        assertEquals(1, ((List<?>) remote.getFileList("/SD/Photo/").get("param")).size());
    }

    @Test
    public void getsAndSetsSetting() {
        assertEquals(0, remote.setSetting("wb", "daylight").get("errorCode"));
        assertEquals("daylight", remote.getSetting("wb").get("param"));
        assertEquals(-1, remote.setSetting("video_resolution", "4K").get("errorCode")); // a refused value
        assertEquals(-2, remote.setSetting("status", "record").get("errorCode")); // read only
        // Neither failed set changes stored values: the resolution still reads 1920x1080 30P
        // afterwards.
        assertEquals("1920x1080 30P", remote.getSetting("video_resolution").get("param"));
    }
}
