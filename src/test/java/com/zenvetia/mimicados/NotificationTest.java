/*
 * Robolectric tests of challenge notifications. In setUp, player 1002 creates a challenge for
 * 1001. The tests then check that, while the app's process is not in front, a poll notifies with
 * an intent opening MainActivity, whether the poll is the app's own or UpdateService's, and that
 * neither poll notifies while the app is in front. The helpers set the process importance through
 * the ActivityManager shadow and find the service's thread by its stack frames. They also queue a
 * marker on the AsyncTask serial executor to learn when an earlier poll has finished.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.call(TestSupport.login("1002"), "POST", "challenges",
				"{\"video_url\": \"http://127.0.0.1/v.mp4\", \"word_id\": 5, \"challenged_users\": [\"1001\"], \"camera_type\": \"front\"}");
	}

	/** Puts the app's process in the background (importance cached) or in front. */
	private void inFront(boolean front) {
		// The ActivityManager shadow reports only this one process, named after the app's package,
		// with pid 1.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, new String[] { app.getPackageName() });
		process.importance = front ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
	}

	private static Set<Thread> serviceThreads() {
		Set<Thread> threads = new HashSet<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			// A thread is counted when any frame of its stack belongs to UpdateService or a nested
			// class, since those class names share its name as a prefix.
			if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(UpdateService.class.getName())))
				threads.add(thread);
		});
		return threads;
	}

	/** Starts the background service, ends its 12 h sleep and waits until its poll is done. */
	private static void pollFromTheService() {
		// Service threads left from earlier starts are taken out, so the wait below looks for
		// exactly one new thread.
		Set<Thread> before = serviceThreads();
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		List<Thread> started = new ArrayList<>();
		// The list is rebuilt on every check because the service's thread may not exist yet on the
		// first tries.
		TestSupport.waitFor(() -> {
			started.clear();
			started.addAll(serviceThreads());
			started.removeAll(before);
			return started.size() == 1;
		});
		Thread thread = started.get(0);
		// The log is cleared so the checks below only see the lines of the poll that the interrupt
		// starts.
		ShadowLog.clear();
		// The interrupt cuts the service's sleep short so it polls at once.
		thread.interrupt();
		// The poll counts as done once the session was logged as sent, a logged reply mentions
		// has_challenges, and the thread is back in a timed wait.
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("IMIMIC").stream().anyMatch(log -> log.msg.startsWith("Sending session"))
				&& ShadowLog.getLogsForTag("IMIMIC").stream().anyMatch(log -> log.msg.contains("has_challenges"))
				&& thread.getState() == Thread.State.TIMED_WAITING);
	}

	/** Waits until the app's status poll, queued on the AsyncTasks' serial executor, has answered. */
	private static void waitForTheAppsPoll() {
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs one task at a time in queue order, so this marker runs only
		// after every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		TestSupport.waitFor(done::get);
	}

	/** Signs in, in front, and waits for the sign-in's own poll to be done. */
	private static void signIn() {
		TestSupport.signIn("1001", "Ana Souza");
		// Waiting here keeps the sign-in's own poll from running after the test changes the
		// process importance.
		waitForTheAppsPoll();
	}

	private void assertNotifiedToOpenMainActivity() {
		// Exactly one notification must appear, and its content intent must open MainActivity.
		TestSupport.waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aWaitingChallengeIsNotifiedByThePollWhenTheAppIsNotInFront() {
		signIn();
		inFront(false);
		MyApplication.mInstance.startUpdateRequest();
		assertNotifiedToOpenMainActivity();
	}

	@Test
	public void aWaitingChallengeIsNotifiedByTheServiceWhenTheAppIsNotInFront() {
		signIn();
		inFront(false);
		pollFromTheService();
		assertNotifiedToOpenMainActivity();
	}

	@Test
	public void nothingIsNotifiedWhileTheAppIsInFront() {
		signIn();
		inFront(true);
		pollFromTheService();
		// The app's poll runs as well, and the test waits for it to finish before counting, so a
		// late notification from either poll would still be caught.
		MyApplication.mInstance.startUpdateRequest();
		waitForTheAppsPoll();
		assertEquals(0, shadowOf(notifications).size());
	}
}
