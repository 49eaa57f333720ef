/*
 * Robolectric tests of the record screen. Each test opens it with a word, hands it a preview
 * surface and waits for the friends list to load. It then clicks record twice around writing a
 * clip file, checks a friend and sends, and inspects the intent that starts VideoSentActivity. The
 * customization store is driven by building rows from its dialog's adapter and clicking their
 * buy/use button. Coins are checked in the view, in the settings preferences and on the game
 * server. setUp resets the server, signs in as player 1001 and registers a back and a front camera
 * before any screen opens.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The app's settings file. Tests read UserCoins from it and seed a promotion word's id in it.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.signIn("1001", "Ana Souza");
		// Each camera is registered under an id equal to its facing constant, so
		// getLastOpenedCameraId can be compared with CAMERA_FACING_FRONT or CAMERA_FACING_BACK
		// directly.
		for (int facing : new int[] { CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_FRONT }) {
			CameraInfo info = new CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	/** The record screen as opened with the intent, its preview surface given and friends listed. */
	private RecordActivity open(Intent intent) {
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
		TextureView texture = record.findViewById(R.id.textureView);
		// Robolectric never calls the surface listener itself, so it is called by hand with a
		// 480x640 surface; without this the screen's surface callback never runs.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
		ListView friends = record.findViewById(R.id.listFriends);
		// Friends load asynchronously; waiting for the adapter lets callers index rows and check
		// items straight away.
		TestSupport.waitFor(() -> friends.getAdapter() != null);
		return record;
	}

	private RecordActivity open() {
		// Default challenge: category Animal, word Gato, word id 5, which the first test expects
		// to pass through to the sent intent.
		return open(new Intent(app, RecordActivity.class).putExtra("Category", "Animal").putExtra("Word", "Gato")
				.putExtra("WordID", 5));
	}

	/** Starts and stops the recording; the camera writes the clip meanwhile. */
	private File record(RecordActivity record) throws Exception {
		record.findViewById(R.id.btnRecord).performClick();
		File clip = new File(record.getCacheDir(), "mimic.mp4");
		// The clip file is written while recording is running, so it exists in the cache dir when
		// the second click stops the recording.
		Files.write(clip.toPath(), new byte[] { 24 });
		record.findViewById(R.id.btnRecord).performClick();
		return clip;
	}

	/** Picks the friend at the position, sends; answers the started VideoSentActivity intent. */
	private Intent send(RecordActivity record, int friend) {
		((ListView) record.findViewById(R.id.listFriends)).setItemChecked(friend, true);
		record.findViewById(R.id.btnSend).performClick();
		// nextStarted polls the main looper for up to 10 s, so an asynchronous send still lands
		// here.
		Intent sent = TestSupport.nextStarted(record);
		assertEquals(VideoSentActivity.class.getName(), sent.getComponent().getClassName());
		assertTrue(record.isFinishing());
		return sent;
	}

	/** Opens the customization store; answers its list. */
	private ListView store(RecordActivity record) {
		record.findViewById(R.id.btnCustomization).performClick();
		return ShadowDialog.getLatestDialog().findViewById(R.id.listView);
	}

	private static View buyUse(ListView store, int position) {
		// A fresh row view is built with no convertView, so the button comes from a new view for
		// that position and works without the list being laid out.
		return store.getAdapter().getView(position, null, store).findViewById(R.id.btnBuyUse);
	}

	private static String server(String path) {
		try {
			// Checked exceptions become AssertionError so server() can be called inside waitFor's
			// BooleanSupplier lambdas, which cannot throw them.
			return TestSupport.call(GameData.getInstance().getServerSession(), "GET", path, null).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void recordsTheMimicAndSendsItToAPickedFriend() throws Exception {
		RecordActivity record = open();
		// The label shows the word upper-cased, so Gato becomes GATO.
		assertEquals("GATO", ((TextView) record.findViewById(R.id.lblWord)).getText().toString());
		assertEquals(CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		ListView friends = record.findViewById(R.id.listFriends);
		// Two friends are listed; position 1 is the one whose id 1002 shows up in SelectedUsers
		// below.
		assertEquals(2, friends.getCount());
		assertEquals("Bruno Lima Costa", ((PartyFriendListItem) friends.getItemAtPosition(1)).name);

		File clip = record(record);
		Intent sent = send(record, 1);
		assertEquals(clip.getPath(), sent.getStringExtra("VideoFile"));
		assertEquals("Gato", sent.getStringExtra("Word"));
		assertEquals(5, sent.getIntExtra("WordID", 0));
		assertEquals(List.of("1002"), sent.getStringArrayListExtra("SelectedUsers"));
		assertEquals("front", sent.getStringExtra("CameraType"));
		// With no customization chosen, -1 is sent.
		assertEquals(-1, sent.getIntExtra("VideoCustomization", 0));
	}

	@Test
	public void sendingNeedsAFinishedRecordingAndAFriend() throws Exception {
		RecordActivity record = open();
		View send = record.findViewById(R.id.btnSend);
		send.performClick();
		// Sending before any recording gives the record_first toast.
		assertEquals(app.getString(R.string.record_first), ShadowToast.getTextOfLatestToast());
		record.findViewById(R.id.btnRecord).performClick();
		send.performClick();
		// While recording is still running, send shows a second toast; only the count is checked.
		assertEquals(2, ShadowToast.shownToastCount());
		record.findViewById(R.id.btnRecord).performClick();
		send.performClick();
		// After stopping with no friend checked, the select_friends toast shows and nothing
		// starts.
		assertEquals(app.getString(R.string.select_friends), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(record).getNextStartedActivity());
	}

	@Test
	public void aBoughtCustomizationIsChargedUsedAndSent() throws Exception {
		RecordActivity record = open();
		ListView store = store(record);
		assertEquals(4, store.getCount());
		// With 300 coins the 500 one can't be bought; the 10 one is charged here and on the server.
		assertEquals(View.INVISIBLE, buyUse(store, 3).getVisibility());
		// Row 1 costs 10, so buying it takes 300 down to 290.
		View item = buyUse(store, 1);
		item.performClick();
		assertEquals("290", ((TextView) record.findViewById(R.id.txtCoins)).getText().toString());
		assertEquals(290, prefs.getInt("UserCoins", 0));
		// The server is updated asynchronously, so the test polls until both the coins and a
		// bought flag appear.
		TestSupport.waitFor(() -> server("status").contains("\"coins\":290") && server("items").contains("true"));
		JSONArray items = new JSONObject(server("items")).getJSONArray("result");
		// Buying store row 1 marked the server's first item bought and left the second unbought.
		assertTrue(items.getJSONObject(0).getBoolean("bought"));
		assertFalse(items.getJSONObject(1).getBoolean("bought"));

		// A second click on the now-bought row uses it: the overlay shows and the store dialog is
		// dismissed.
		item.performClick();
		View overlay = record.findViewById(R.id.imgCustomization);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		// Row 0 clears the customization and hides the overlay; using row 1 again shows it and
		// charges nothing, so coins stay at 290.
		buyUse(store(record), 0).performClick();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		buyUse(store(record), 1).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(290, prefs.getInt("UserCoins", 0));

		record(record);
		// The sent customization is 1 after using store row 1.
		assertEquals(1, send(record, 0).getIntExtra("VideoCustomization", 0));
	}

	@Test
	public void theBackCameraAndAPromotionWordGoWithTheVideo() throws Exception {
		// A promotion hands only the word; PromotionsActivity stores its id under the phrase.
		prefs.edit().putInt("Gato", 5).commit();
		RecordActivity record = open(new Intent(app, RecordActivity.class).putExtra("Category", "Promotion")
				.putExtra("Word", "Gato"));
		// The first switch moves from the default front camera to the back one.
		record.findViewById(R.id.btnSwitchCamera).performClick();
		assertEquals(CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		record.findViewById(R.id.btnRecord).performClick();
		record.findViewById(R.id.btnSwitchCamera).performClick();
		record.findViewById(R.id.btnRecord).performClick();
		// A switch pressed while recording leaves the back camera as the last one opened.
		assertEquals(CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

		Intent sent = send(record, 0);
		assertEquals("back", sent.getStringExtra("CameraType"));
		// The promotion intent carried no WordID, so the 5 comes from the preference stored under
		// "Gato".
		assertEquals(5, sent.getIntExtra("WordID", 0));
		// Friend position 0 is player 1003.
		assertEquals(List.of("1003"), sent.getStringArrayListExtra("SelectedUsers"));
	}
}
