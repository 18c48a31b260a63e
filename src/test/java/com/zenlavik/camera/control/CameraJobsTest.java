/*
 * Builds a temporary sd folder with DCIM/A.MP4 and DCIM/B.JPG, starts CameraStandIn over it, makes
 * the shadowed Wi-Fi manager report a DHCP gateway, and runs a DiscoverySessionController through
 * CameraControl against that gateway address. The connected control is injected into an
 * FNRemoteCamera by reflection, with CameraReports as listener. Tests drive it as the app would:
 * connect info, listing, downloads with cancel, upload, deletion, record and photo states, and
 * settings. Transfer tests throttle the server through bytesPerMs and wait in awaitTransfer; the
 * last test calls CommandQueue directly.
 */
package com.zenlavik.camera.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.DhcpInfo;

import com.zenlavik.camera.CameraControl;
import com.zenlavik.camera.CameraReports;
import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.fncamera.FNRemoteCamera;
import com.zenlavik.transfer.CommandQueue;
import com.zenlavik.transfer.CommandResult;
import com.zenlavik.util.FNWifiManager;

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

import servers.CameraStandIn;

/**
 * The device jobs, behind the licence check: each test starts from the AmbaControl that a
 * DiscoverySessionController run hands on to its CameraControl, against the camera stand-in found
 * as the Wi-Fi gateway, and drives it through FNRemoteCamera as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * Remote path of the sd folder's DCIM directory; an upload to DCIM plus a name lands in
     * sd/DCIM, as uploadsFile checks.
     */
    static final String DCIM = "/tmp/fuse_d/DCIM/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    CameraStandIn camera;
    File sd;
    String gateway;
    HashMap<String, Object> info;
    FNRemoteCamera remote;
    /**
     * 300000 random bytes with seed 1, written as DCIM/A.MP4; the listed size and the download and
     * upload comparisons all use it.
     */
    byte[] video = new byte[300000];
    final CameraReports reports = new CameraReports();

    @Before
    public void connect() throws Exception {
        sd = folder.newFolder("sd");
        new File(sd, "EVENT").mkdirs();
        new File(sd, "DCIM").mkdirs();
        new Random(1).nextBytes(video);
        Files.write(new File(sd, "DCIM/A.MP4").toPath(), video);
        Files.write(new File(sd, "DCIM/B.JPG").toPath(), new byte[2000]);
        camera = new CameraStandIn(sd).start();

        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        // The shadowed WifiManager returns this DhcpInfo, so getGatewayIp reads its gateway field
        // and discovery connects to whatever address that gives.
        dhcp.gateway = 0x0100007f;
        shadowOf(FNWifiManager.getInstance(app).getWifiManager()).setDhcpInfo(dhcp);
        gateway = FNWifiManager.getInstance(app).getGatewayIp();

        FNRemoteCamera.init(app);
        remote = new FNRemoteCamera();
        CameraControl control = new CameraControl();
        DiscoverySessionController operation = new DiscoverySessionController();
        info = control.runOperation(operation, gateway, true);
        Field core = FNRemoteCamera.class.getDeclaredField("cameraCore");
        core.setAccessible(true);
        core.set(remote, control);
        remote.setRemoteCameraListener(reports);
    }

    @After
    public void disconnect() {
        remote.disconnect();
        camera.stop();
    }

    @Test
    public void connectReadsDeviceInfoAndSettings() {
        assertEquals(0, info.get("errorCode"));
        assertEquals("ambarella", info.get("platform"));
        assertEquals("Dash camera stand-in", info.get("model"));
        assertEquals("/tmp/fuse_d/", info.get("root_path"));
        HashMap<String, Object> quality = null;
        // Picks the settinginfos entry of type video_quality; each entry carries param, options
        // joined by semicolons, and permission.
        for (Object o : (List<?>) info.get("settinginfos")) {
            if (((HashMap<?, ?>) o).get("type").equals("video_quality")) quality = (HashMap<String, Object>) o;
        }
        assertEquals("super fine", quality.get("param"));
        assertEquals("super fine;fine;normal;", quality.get("options"));
        assertEquals("settable", quality.get("permission"));
        assertEquals("3 min", remote.getSettingsList().get("video_cyclic"));
        assertEquals("off;1 min;3 min;5 min;", remote.getSettingOptions("video_cyclic").get("param"));
    }

    @Test
    public void listsFolder() {
        HashMap<String, Object> result = remote.getFileList(DCIM);
        List<HashMap<String, Object>> files = (List<HashMap<String, Object>>) result.get("param");
        // A.MP4 is listed before B.JPG, and size comes as the decimal string of the byte count.
        assertEquals(2, files.size());
        assertEquals(DCIM + "A.MP4", files.get(0).get("path"));
        assertEquals("300000", files.get(0).get("size"));
        assertEquals("B.JPG", files.get(1).get("name"));
    }

    @Test
    public void downloadsFileAndThumbnail() throws Exception {
        File local = new File(folder.getRoot(), "phone/A.MP4");
        remote.downloadFile(null, local, DCIM + "A.MP4", false, 3, true);
        Object[] done = reports.awaitTransfer("file", FNDataTransferStatus.DOWNLOADED);
        assertArrayEquals(video, Files.readAllBytes(local.toPath()));
        // done[3] is the options map of the DOWNLOADED record; for A.MP4 it carries media_type
        // mov.
        assertEquals("mov", ((HashMap<?, ?>) done[3]).get("media_type"));
        // A notification with tag 14 must have arrived by the end of the download.
        assertTrue(reports.notices.contains(14));

        File thumb = new File(folder.getRoot(), "phone/A.thm");
        remote.downloadThumb(null, thumb, DCIM + "A.MP4", false, 0);
        reports.awaitTransfer("thumb", FNDataTransferStatus.DOWNLOADED);
        assertEquals((byte) 0xFF, Files.readAllBytes(thumb.toPath())[0]);
    }

    @Test
    public void cancelledDownloadResumes() throws Exception {
        // At 50 bytes per ms the 300000-byte file needs about 6000 ms, long enough to stop it
        // after the first DOWNLOADING report.
        camera.bytesPerMs = 50;
        File local = new File(folder.getRoot(), "phone/A.MP4");
        remote.downloadFile(null, local, DCIM + "A.MP4", false, 3, true);
        reports.awaitTransfer("file", FNDataTransferStatus.DOWNLOADING);
        remote.stopDownloadFile(DCIM + "A.MP4", false);
        reports.awaitTransfer("file", FNDataTransferStatus.DOWNLOAD_STOP);
        // The stopped download leaves a partial file, longer than 0 and shorter than 300000 bytes.
        assertTrue(local.length() > 0 && local.length() < video.length);

        // At 4096 bytes per ms the rest takes under 75 ms, since 300000 / 4096 is about 73.
        camera.bytesPerMs = 4096;
        // The old DOWNLOADING and DOWNLOAD_STOP records are dropped; otherwise awaitTransfer would
        // fail on the stop while awaiting DOWNLOADED.
        reports.transfers.clear();
        // The second request reuses the same local file; whether it resumes or restarts, the file
        // must end equal to the whole video.
        remote.downloadFile(null, local, DCIM + "A.MP4", false, 3, true);
        reports.awaitTransfer("file", FNDataTransferStatus.DOWNLOADED);
        assertArrayEquals(video, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void downloadAskedAgainWhileItsCancelRunsStillFinishes() throws Exception {
        camera.bytesPerMs = 50;
        File local = new File(folder.getRoot(), "phone/A.MP4");
        remote.downloadFile(null, local, DCIM + "A.MP4", false, 3, true);
        reports.awaitTransfer("file", FNDataTransferStatus.DOWNLOADING);
        remote.stopDownloadFile(DCIM + "A.MP4", false);
        // This request is made before the DOWNLOAD_STOP report reaches the listener, since the
        // main looper only runs inside awaitTransfer.
        remote.downloadFile(null, local, DCIM + "A.MP4", false, 3, true);
        reports.awaitTransfer("file", FNDataTransferStatus.DOWNLOAD_STOP);

        camera.bytesPerMs = 4096;
        reports.transfers.clear();
        // No new downloadFile call follows: the request made during the cancel must itself finish
        // once the speed is raised.
        reports.awaitTransfer("file", FNDataTransferStatus.DOWNLOADED);
        assertArrayEquals(video, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void uploadsFile() throws Exception {
        File local = new File(folder.getRoot(), "C.MP4");
        Files.write(local.toPath(), video);
        remote.uploadFile(null, local, DCIM + "C.MP4", false, 3);
        reports.awaitTransfer("file", FNDataTransferStatus.UPLOADED); // uploads report through onFileDownload too
        // The uploaded bytes are read back from sd/DCIM on the server side.
        assertArrayEquals(video, Files.readAllBytes(new File(sd, "DCIM/C.MP4").toPath()));
    }

    @Test
    public void deletesFile() {
        assertEquals(0, remote.deleteFile(DCIM + "B.JPG").get("errorCode"));
        // After deleting B.JPG only A.MP4 stays; a second delete of the same path must fail.
        assertEquals(1, ((List<?>) remote.getFileList(DCIM).get("param")).size());
        assertNotEquals(0, remote.deleteFile(DCIM + "B.JPG").get("errorCode"));
    }

    @Test
    public void recordsAndTakesPhoto() {
        assertEquals(0, remote.startRecord().get("errorCode"));
        assertEquals("record", remote.getSetting("status").get("param"));
        assertTrue(((String) remote.getRecordTime().get("param")).matches("\\d+"));
        // A photo is refused while recording and accepted once recording stops; status then stays
        // capture until stopTakePhoto returns it to idle.
        assertNotEquals(0, remote.takePhoto().get("errorCode"));
        assertEquals(0, remote.stopRecord().get("errorCode"));
        assertEquals(0, remote.takePhoto().get("errorCode"));
        assertEquals("capture", remote.getSetting("status").get("param"));
        assertEquals(0, remote.stopTakePhoto().get("errorCode"));
        assertEquals("idle", remote.getSetting("status").get("param"));
    }

    @Test
    public void getsAndSetsSetting() {
        assertEquals(0, remote.setSetting("video_quality", "fine").get("errorCode"));
        assertEquals("fine", remote.getSetting("video_quality").get("param"));
        // An unlisted value and the read-only status are both refused, and video_quality keeps
        // fine afterwards.
        assertNotEquals(0, remote.setSetting("video_quality", "best").get("errorCode"));
        assertNotEquals(0, remote.setSetting("status", "record").get("errorCode"));
        assertEquals("fine", remote.getSetting("video_quality").get("param"));
    }

    @Test
    public void failedHttpCommandGivesErrorCode() {
        // A CommandResult built on a string that is not a URL fails inside execute and comes back
        // with code -5 instead of throwing.
        CommandResult result = new CommandQueue().execute(new CommandResult("not a url"), 1000);
        assertEquals(-5, result.code);
    }
}
