package com.meldador;

import static org.junit.Assert.fail;

import com.meldador.acticity.LoginActivity;
import com.meldador.acticity.MainActivity;
import com.meldador.datacenter.HttpManager;
import com.meldador.mode.User;
import com.meldador.standin.ApiServer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the stand-in server for each test and waits for the screens' worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(URI.create(HttpManager.SERVER_URL).getPort());
		MainActivity.mUser = new User();
	}

	/** Every request thread a screen started has ended once its answer is in: none is left looping. */
	@After
	public void stopServer() throws Exception {
		try {
			waitFor(ServerTestBase::noScreenThreadLeft);
		} finally {
			server.stop();
		}
	}

	protected static boolean noScreenThreadLeft() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("com.meldador.acticity.")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Runs the main looper, a frame at a time, until the condition holds, at most ten seconds; then
	 * a few more frames, so that the layouts the screen asked for are done before the test acts again.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Logs in through LoginActivity, which fills MainActivity.mUser and the login flag. */
	protected static void logIn(String name, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_account)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> login.isFinishing());
	}

	/** Whether some TextView under the view shows this text. */
	protected static boolean shows(View view, String text) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().contains(text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	protected static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	protected static Class<?> nextStarted(Activity activity) throws ClassNotFoundException {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : Class.forName(next.getComponent().getClassName());
	}
}
