/*
 * Tests of GetPostActivity, opened from Living Room's setup menu, that send GET and POST requests
 * to a stub speaker and read the reply text. start only sends the request and returns the progress
 * dialog, and send also waits for that dialog to close. reply acts as a hand-driven server so a
 * test can choose when each answer arrives.
 */
package com.mimenex.bravow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Speakers;

public class GetPostTest extends SpeakerTestBase {

	static GetPostActivity open() {
		SetupActivity setup = SetupScreensTest.openSetup("Living Room");
		shadowOf(setup).clickMenuItem(R.id.action_get_post);
		return next(setup, GetPostActivity.class);
	}

	/** Sends by the chosen method and returns the progress dialog. */
	static AlertDialog start(GetPostActivity screen, int method) {
		((Spinner) screen.findViewById(R.id.getpostspinner)).setSelection(method);
		// Running the main looper lets the spinner's pending selection callback run before the
		// send button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.sendgetpostbuttion).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String send(GetPostActivity screen, int method) {
		AlertDialog wait = start(screen, method);
		waitFor(() -> !wait.isShowing());
		return ((TextView) screen.findViewById(R.id.GetData)).getText().toString();
	}

	/** Reads the request head on the socket, then answers 200 with the body and closes it. */
	static void reply(Socket socket, String body) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Skips the request line and headers up to the blank line that ends them; any body is left
		// unread.
		while (!in.readLine().isEmpty()) {
		}
		socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
		socket.close();
	}

	@Test
	public void postThenGetById() {
		GetPostActivity screen = open();
		Speakers.Speaker speaker = speakers.speaker("Living Room");
		((EditText) screen.findViewById(R.id.postdataeditText)).setText("power=on");
		// Position 1 is POST: the body is stored under id AA and echoed back with a newline added.
		assertEquals("power=on\n", send(screen, 1));
		assertEquals("http://127.0.0.2/mcu/mcu_post.dat?id=AA", ((TextView) screen.findViewById(R.id.sendmessage)).getText().toString());
		assertEquals("power=on", speaker.mcu.get("AA"));

		assertEquals("power=on\n", send(screen, 0));
		assertEquals("http://127.0.0.2/mcu_get.dat?id=AA", ((TextView) screen.findViewById(R.id.sendmessage)).getText().toString());

		// Choosing B switches the id field to BB, which has nothing stored under it, so the GET
		// returns empty text.
		screen.findViewById(R.id.radioButtonB).performClick();
		assertEquals("BB", ((EditText) screen.findViewById(R.id.idText)).getText().toString());
		assertEquals("", send(screen, 0));
		assertEquals("GET /mcu_get.dat?id=BB ", speaker.requests.get(speaker.requests.size() - 1));
	}

	@Test
	public void lateReplyIsNotShownForTheNextRequest() throws Exception {
		GetPostActivity screen = open();
		speakers.speaker("Living Room").server.stop(0);
		try (ServerSocket slow = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.2"))) {
			AlertDialog wait = start(screen, 0);
			Socket first = slow.accept();
			HTTP late = ((GetPostActivity.PlaceholderFragment) screen.getFragmentManager().findFragmentById(R.id.container)).http;
			// Advancing the main looper by 32 seconds makes the progress dialog give up, though
			// the first connection is still open.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
			assertFalse(wait.isShowing());

			AlertDialog next = start(screen, 0);
			Socket second = slow.accept();
			// The first request is answered only after the second has started, and join waits for
			// its thread to end, so a stale "old" would already be on screen if it were shown.
			reply(first, "old");
			late.join();
			reply(second, "new");
			waitFor(() -> !next.isShowing());
			assertEquals("new\n", ((TextView) screen.findViewById(R.id.GetData)).getText().toString());
		}
	}

	@Test
	public void noAnswerEndsTheWait() {
		GetPostActivity screen = open();
		speakers.speaker("Living Room").server.stop(0);
		assertEquals("", send(screen, 0));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
