package com.quanotra.mitube.zenlavik;

import static com.quanotra.mitube.AppHost.await;
import static com.quanotra.mitube.AppHost.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanotra.mitube.AppHost;
import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.NewShareActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.components.VideoViewer;
import com.quanotra.mitube.interfaces.MTEncoder;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.zenlavik.item.TransferItem;
import com.zenlavik.camera.CameraControl;
import com.zenlavik.camera.cgi.SessionController;
import com.zenlavik.camera.control.DiscoverySessionController;
import com.zenlavik.fncamera.FNRemoteCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import servers.CameraStandIn;
import servers.CgiCameraStandIn;

/**
 * The device browser from the sliding menu's device row, with the camera stand-in at the Wi-Fi
 * gateway. The app's own connect meets the licence check; the tests of a connected camera (the
 * CGI camera stand-in among them) begin behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class DeviceJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private CameraStandIn camera;
	private CgiCameraStandIn cgi;
	private File sd;
	private MainListActivity main;

	@Before
	public void start() throws Exception {
		sd = folder.newFolder("sd");
		new File(sd, "Video").mkdirs();
		Files.write(new File(sd, "Video/FILE0001.MP4").toPath(), new byte[300000]);
		Files.write(new File(sd, "Video/FILE0002.MP4").toPath(), new byte[300000]);
		camera = new CameraStandIn(sd).start();
		shadowOf(AppHost.device()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = AppHost.start(MainListActivity.class, null);
		// the user allows storage when the app asks
		main.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		await("the camera connect's answer", () -> ShadowLog.getLogsForTag("Zenlavik.FNSet").stream()
				.anyMatch(l -> l.msg.startsWith("connect 127.0.0.1 => ")));
	}

	@After
	public void stop() {
		AppHost.settle();
		FNSet.DeviceDisconnect();
		FNSet.list_transferitem.clear();
		camera.stop();
		if (cgi != null) {
			cgi.stop();
		}
	}

	@Test
	public void deviceRowShowsPhoneFolders() {
		tap("Phone album");
		assertEquals(asList("Phone album", "Saved videos", "Photos"), texts(content()));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle(10);
		assertEquals("Dash camera", texts(content()).get(0));
		tapMenuRow();
		assertEquals(asList("Dash camera", "Saved events", "Phone album", "No camera connected"), texts(content()).subList(0, 4));
	}

	@Test
	public void listsPhoneFolderByDateAndDeletesOne() throws Exception {
		File event = new File(AllConfig.PATH_PHONE_EVENT);
		video(event, "EV1.mp4", "2024/03/01 10:00");
		File ev2 = video(event, "EV2.mp4", "2024/03/02 09:30");
		photo(event, "P1.jpg", "2024/03/02 09:31");
		tap("Saved events");
		ListView list = content().findViewById(R.id.fn_filelist_view_lv);
		await("thumbnails", () -> thumbnails(list) == 3);
		assertEquals(asList(asList("2024/03/02"), asList("0 KB", "P1.jpg", "2024/03/02", "09:31"),
				asList("01:05", "4 KB", "EV2.mp4", "2024/03/02", "09:30"), asList("2024/03/01"),
				asList("01:05", "4 KB", "EV1.mp4", "2024/03/01", "10:00")), rows(list));

		click(R.id.buttonRight3);
		list.getAdapter().getView(2, null, list).performClick();
		AppHost.idle(10);
		assertEquals("Select (1)", texts(content()).get(0));
		click(R.id.fn_filelist_view_btn_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("the list without EV2.mp4", () -> list.getAdapter().getCount() == 4 && thumbnails(list) == 2);
		assertFalse(ev2.exists());
		assertEquals(asList("EV1.mp4", "Saved events"), asList(rows(list).get(3).get(2), texts(content()).get(0)));
	}

	@Test
	public void playsVideoAndShowsPhoto() throws Exception {
		File event = new File(AllConfig.PATH_PHONE_EVENT);
		File ev1 = video(event, "EV1.mp4", "2024/03/01 10:00");
		photo(event, "P1.jpg", "2024/03/02 09:31");
		ListView list = openPhoneFolder(2);
		list.getAdapter().getView(1, null, list).performClick();
		AppHost.idle(10);
		assertEquals(asList("2024/03/02"), texts(content()));
		ViewPager pager = content().findViewById(R.id.fn_photo_view_vp);
		assertNotNull(((ImageView) pager.getChildAt(pager.getCurrentItem())).getDrawable());

		click(R.id.buttonLeftOnlyImage);
		list.getAdapter().getView(3, null, list).performClick();
		AppHost.idle(10);
		assertEquals(asList("2024/03/01", "Share video", "Play", "Delete"), texts(content()));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(ev1.getAbsolutePath())),
				new ShadowMediaPlayer.MediaInfo(65000, 0));
		click(R.id.fn_video_view_btn_play);
		Activity preview = AppHost.follow(main);
		AppHost.idle(100);
		assertTrue(preview instanceof PreviewActivity);
		assertTrue(((VideoViewer) preview.findViewById(R.id.layout_preview_sv)).isPlaying());
	}

	@Test
	public void sharesVideo() throws Exception {
		String mail = "d2" + System.nanoTime() + "@example.com";
		AppHost.server().backend.addAccount(mail, MTEncoder.encrypt("secret1"), "Dee");
		Public.getDataMgr(main).saveIsFirstLogin(0);
		main.loginControl();
		AppHost.type(main, R.id.editEmail, mail);
		AppHost.type(main, R.id.editPassword, "secret1");
		AppHost.click(main, R.id.buttonLogin);
		await("sign-in", () -> Public.getAccount(main).isLogin() && !main.isLoginPage);
		File ev1 = video(new File(AllConfig.PATH_PHONE_EVENT), "EV1.mp4", "2024/03/01 10:00");
		tapMenuRow();
		shadowOf(main).clearNextStartedActivities();
		ListView list = openPhoneFolder(1);
		list.getAdapter().getView(1, null, list).performClick();
		click(R.id.fn_video_view_btn_forward);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		await("the share screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(NewShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(Uri.fromFile(ev1), share.getData());
	}

	@Test
	public void connectRefusedByLicenceCheck() {
		assertTrue(ShadowLog.getLogsForTag("Zenlavik.FNSet").stream().anyMatch(l -> l.msg.equals("connect 127.0.0.1 => -2")));
		AppHost.idle(10);
		assertEquals(asList("Dash camera", "Not connected"), texts(menuRow()));
		assertEquals("No camera connected", texts(content()).get(3));
	}

	@Test
	public void transferListWithCancelRetryClear() throws Exception {
		connectBehindLicenceCheck();
		camera.bytesPerMs = 20;
		download("FILE0001.MP4", false);
		tap("Normal videos"); // the camera's folders wait while a download runs
		assertEquals(main.getString(R.string.string_access_folder_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		camera.bytesPerMs = 4096;
		await("FILE0001.MP4 downloaded", () -> FNSet.list_transferitem.get("FILE0001.MP4").state == TransferItem.STATE_DOWNLOADED);
		assertEquals(300000, new File(AllConfig.PATH_PHONE_VIDEO, "FILE0001.MP4").length());
		download("FILE0002.MP4", true); // the folders open again once no download runs

		tap("Transfers");
		ViewGroup transfers = content().findViewById(R.id.fn_upload_view_lv);
		await("the transfer list", () -> transfers(transfers).equals(asList("FILE0002.MP4 Download stopped", "FILE0001.MP4 Downloaded")));
		assertTrue(FNSet.settings.getString("DownloadList", "").contains("FILE0001.MP4"));

		assertTrue(new File(sd, "lost").renameTo(new File(sd, "Video/FILE0002.MP4")));
		camera.bytesPerMs = 20;
		transfers.getChildAt(0).findViewById(R.id.fn_adapter_downloaditem_btn).performClick();
		await("the retry", () -> transfers(transfers).get(0).equals("FILE0002.MP4 Downloading"));
		transfers.getChildAt(0).findViewById(R.id.fn_adapter_downloaditem_btn).performClick();
		await("the cancel", () -> transfers(transfers).equals(asList("FILE0001.MP4 Downloaded")));
		Thread.sleep(300);
		assertFalse(new File(AllConfig.PATH_PHONE_VIDEO, "FILE0002.MP4").exists()); // no partial file stays
		assertFalse(FNSet.settings.contains("transfer_FILE0002.MP4"));

		click(R.id.fn_upload_view_btn_clear);
		assertEquals(asList("Dash camera stand-in", "Normal videos"), texts(content()).subList(0, 2));
		assertEquals("", FNSet.settings.getString("DownloadList", ""));
	}

	@Test
	public void aDownloadWhoseNameEndsAnotherIsListedToo() throws Exception {
		assertTrue(new File(sd, "Video/FILE0002.MP4").renameTo(new File(sd, "Video/XFILE0001.MP4")));
		connectBehindLicenceCheck();
		camera.bytesPerMs = 4096;
		download("XFILE0001.MP4", false);
		await("XFILE0001.MP4 downloaded", () -> FNSet.list_transferitem.get("XFILE0001.MP4").state == TransferItem.STATE_DOWNLOADED);
		download("FILE0001.MP4", false);
		await("FILE0001.MP4 downloaded", () -> FNSet.list_transferitem.get("FILE0001.MP4").state == TransferItem.STATE_DOWNLOADED);

		tap("Transfers");
		ViewGroup transfers = content().findViewById(R.id.fn_upload_view_lv);
		await("the transfer list", () -> transfers(transfers).equals(asList("FILE0001.MP4 Downloaded", "XFILE0001.MP4 Downloaded")));
	}

	@Test
	public void cameraFolderHidesFileBeingRecorded() throws Exception {
		assertTrue(new File(sd, "Video/FILE0002.MP4").setLastModified(System.currentTimeMillis() + 60000));
		connectBehindLicenceCheck();
		assertEquals(0, FNSet.remoteCamera.startRecord().get("errorCode"));
		tap("Normal videos");
		ListView list = content().findViewById(R.id.fn_filelist_view_lv);
		await("the day's title and FILE0001.MP4", () -> list.getAdapter().getCount() == 2);
		assertTrue(rows(list).get(1).contains("FILE0001.MP4")); // the newest, FILE0002.MP4, is being recorded
	}

	@Test
	public void browsesAndDownloadsFromCgiCamera() throws Exception {
		File card = folder.newFolder("card");
		new File(card, "Normal").mkdirs();
		for (int i = 1; i <= 10; i++) {
			Files.write(new File(card, String.format("Normal/FILE%04d.MP4", i)).toPath(), new byte[1000 * i]);
		}
		cgi = new CgiCameraStandIn(card).start();
		connectBehindLicenceCheck(cgi.address());
		tap("Normal videos");
		ListView list = content().findViewById(R.id.fn_filelist_view_lv);
		// the day's title and ten files, in pages of eight, under the names the "ait" branch gives them
		await("the camera's videos", () -> list.getAdapter().getCount() == 11);
		assertEquals(asList(asList("9 KB", "FILE0010"), asList("0 KB", "FILE0001")), asList(rows(list).get(1), rows(list).get(10)));
		list.getAdapter().getView(1, null, list).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		await("FILE0010.MP4 downloaded", () -> FNSet.list_transferitem.containsKey("FILE0010.MP4")
				&& FNSet.list_transferitem.get("FILE0010.MP4").state == TransferItem.STATE_DOWNLOADED);
		assertEquals(10000, new File(AllConfig.PATH_PHONE_VIDEO, "FILE0010.MP4").length());
	}

	/**
	 * Begins behind the licence check: a test-only camera object whose connect runs the backend
	 * operation that CameraControl.connect runs once the check passes; a Wi-Fi change then makes
	 * FNSet connect through it.
	 */
	private void connectBehindLicenceCheck() throws Exception {
		connectBehindLicenceCheck(null);
	}

	/** cgi, when given, is the address of a CGI camera that the connect reaches instead. */
	private void connectBehindLicenceCheck(final String cgi) throws Exception {
		Field field = FNRemoteCamera.class.getDeclaredField("cameraCore");
		field.setAccessible(true);
		final CameraControl core = (CameraControl) field.get(FNSet.remoteCamera);
		FNRemoteCamera behind = new FNRemoteCamera() {
			@Override
			public HashMap<String, Object> connect(String ip, boolean recovery) {
				return cgi == null ? core.runOperation(new DiscoverySessionController(), ip, recovery)
						: core.runOperation(new SessionController(), cgi, recovery);
			}
		};
		field.set(behind, core);
		FNSet.remoteCamera = behind;
		main.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		await("the device row's Connected", () -> texts(menuRow()).equals(asList("Dash camera", "Connected")));
	}

	/**
	 * Opens the camera's video folder and downloads the file at full size, the file lost from the
	 * camera's card after the listing when lose; the app goes back to the folders.
	 */
	private void download(String name, boolean lose) {
		tap("Normal videos");
		ListView list = content().findViewById(R.id.fn_filelist_view_lv);
		await("the camera's videos", () -> list.getAdapter().getCount() == 3);
		assertTrue(!lose || new File(sd, "Video/" + name).renameTo(new File(sd, "lost")));
		for (int i = 0; i < 3; i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(name)) {
				list.getAdapter().getView(i, null, list).performClick();
			}
		}
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		await("the folders", () -> texts(content()).contains("Transfers"));
	}

	private ListView openPhoneFolder(int files) {
		tap("Saved events");
		ListView list = content().findViewById(R.id.fn_filelist_view_lv);
		await("the files", () -> thumbnails(list) == files);
		return list;
	}

	private View content() {
		return main.getSlidingMenu().getAboveFrame().getChildAt(0);
	}

	private void click(int id) {
		content().findViewById(id).performClick();
		AppHost.idle(10);
	}

	private View menuRow() {
		ListView menu = main.menuListFragment.getListView();
		return menu.getAdapter().getView(1, null, menu);
	}

	private void tapMenuRow() {
		menuRow().performClick();
		AppHost.idle(1000);
	}

	/** Taps the row that shows this text. */
	private void tap(String text) {
		View view = find(content(), text);
		assertNotNull("no " + text, view);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppHost.idle(10);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** Each transfer row's name and state. */
	private static List<String> transfers(ViewGroup list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.fn_adapter_downloaditem_txt_name);
			if (name != null) {
				rows.add(name.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.fn_adapter_downloaditem_txt_state)).getText());
			}
		}
		return rows;
	}

	/** Rows showing a made thumbnail (64 by 64) rather than the 64 by 48 placeholder. */
	private static int thumbnails(ListView list) {
		int count = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ImageView img = list.getAdapter().getView(i, null, list).findViewById(R.id.fn_adapter_fileitem_img);
			if (img != null && img.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight() == 64) {
				count++;
			}
		}
		return count;
	}

	private static long time(String date) throws Exception {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(date).getTime();
	}

	/** A video file of 65 s whose frames the phone's media retriever reads. */
	private static File video(File dir, String name, String date) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), new byte[4096]);
		file.setLastModified(time(date));
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "72");
		Bitmap frame = Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888);
		ShadowMediaMetadataRetriever.addFrame(file.getPath(), 32500000, frame);
		ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, frame);
		return file;
	}

	private static void photo(File dir, String name, String date) throws Exception {
		File file = new File(dir, name);
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", file);
		file.setLastModified(time(date));
	}
}
