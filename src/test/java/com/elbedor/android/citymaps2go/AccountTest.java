/*
 * Drives the account screens in Robolectric against a StandInServer hub, whose URL replaces the
 * build config's HUB_URL before each test. Each test begins with AppStart.newProcess, so
 * singletons such as ElbedorHub left over from earlier tests are cleared. Requests finish in the
 * background: AppStart.runSyncsUntil runs the main looper and any requested syncs until a
 * condition holds. assertReturnsToTheMap uses it to wait for a screen to hand over to MapActivity
 * with its toast. syncsRun counts, per account and authority, the syncs already run, so each
 * requested sync runs once.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.requests.UserProfileRequest;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;
import com.elbedor.android.lib.ui.activities.ChangeEmailActivity;
import com.elbedor.android.lib.ui.activities.ChangePasswordActivity;
import com.elbedor.android.lib.ui.activities.EditProfileActivity;
import com.elbedor.android.lib.ui.activities.ForgotPasswordActivity;
import com.elbedor.android.lib.ui.activities.LoginActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.RegistrationActivity;
import com.elbedor.android.lib.ui.activities.SignUpEmailActivity;
import com.elbedor.stubs.StandInServer;
import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The account screens against the stand-in hub: sign-up, log-out from the drawer, log-in, Facebook, forgotten and changed passwords. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Gives the hub server its own directory, deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInServer server;
	private Application app;
	/**
	 * Keyed by account name plus authority; JUnit makes a new instance, and so a new empty map,
	 * for each test.
	 */
	private final Map<String, Integer> syncsRun = new HashMap<>();

	@Before
	public void startTheHub() throws Exception {
		// Runs before the hub starts, so no singleton of an earlier test survives into this one.
		AppStart.newProcess();
		server = StandInServer.start(folder.getRoot());
		// Every hub request of the app now goes to the hub/ path of this server.
		ElbedorBuildConfig.HUB_URL = server.getUrl() + "hub/";
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopTheHub() {
		server.stop();
	}

	@Test
	public void aSignedUpUserLogsInAgainWithTheSamePasswordOnly() throws Exception {
		Activity signup = Robolectric.buildActivity(SignUpEmailActivity.class, SignUpEmailActivity.getDefaultIntent(app)).setup().get();
		type(signup, R.id.username, "annette");
		type(signup, R.id.email, "ann@example.com");
		type(signup, R.id.password, "secret12");
		signup.findViewById(R.id.btn_signup).performClick();
		assertReturnsToTheMap(signup, R.string.signup_success);
		// Kept to show that the later successful log-in returns the same account.
		long userId = ElbedorHub.getInstance(app).peekUserId();

		logOutFromTheDrawer();
		// One character off the password used at sign-up.
		Activity login = logIn("ann@example.com", "secret13");
		AppStart.runSyncsUntil(syncsRun, () -> app.getString(R.string.email_login_failed).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast, no next screen has been started, so the log-in screen stays.
		assertNull(shadowOf(login).getNextStartedActivity());

		login = logIn("ann@example.com", "secret12");
		assertReturnsToTheMap(login, R.string.login_success);
		assertEquals(userId, ElbedorHub.getInstance(app).peekUserId());
	}

	@Test
	public void aTooShortPasswordIsRefusedBeforeAnyRequest() {
		// Five characters, which the screen refuses before any request.
		Activity signup = Robolectric.buildActivity(SignUpEmailActivity.class, SignUpEmailActivity.getDefaultIntent(app)).setup().get();
		type(signup, R.id.username, "annette");
		type(signup, R.id.email, "ann@example.com");
		type(signup, R.id.password, "short");
		signup.findViewById(R.id.btn_signup).performClick();

		assertEquals(app.getString(R.string.password_requirements_hint), ShadowToast.getTextOfLatestToast());
		// A user id of 0 means no account exists on the device.
		assertEquals(0, ElbedorHub.getInstance(app).peekUserId());
	}

	@Test
	public void aFacebookLogInWithoutAccountSignsUpWithTheSameToken() throws Exception {
		// The first Facebook log-in finds no account for the token, so it signs up.
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class, RegistrationActivity.getDefaultIntent(app)).setup().get();
		logInWithFacebook(registration, "fb-token-1");
		assertReturnsToTheMap(registration, R.string.signup_success);
		long userId = ElbedorHub.getInstance(app).peekUserId();
		assertTrue(userId > 0);

		// Drops only the device's account; the hub keeps the user, so the same token now logs in
		// to the same id.
		ElbedorHub.getInstance(app).removeAccount();
		logInWithFacebook(registration, "fb-token-1");
		assertReturnsToTheMap(registration, R.string.login_success);
		assertEquals(userId, ElbedorHub.getInstance(app).peekUserId());
	}

	@Test
	public void aForgottenPasswordIsResetWithTheMailedToken() throws Exception {
		// The account is removed from the device after sign-up, so the log-in screen opens logged
		// out.
		signUp("bob@example.com", "secret12");
		ElbedorHub.getInstance(app).removeAccount();

		Activity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.getDefaultIntent(app)).setup().get();
		login.findViewById(R.id.btn_forgot_password).performClick();
		// ForgotPasswordActivity is built from the intent the log-in screen started, with its
		// extras.
		Intent forgotIntent = shadowOf(login).getNextStartedActivity();
		Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, forgotIntent).setup().get();
		type(forgot, R.id.etEmail, "bob@example.com");
		forgot.findViewById(R.id.btn_send).performClick();
		assertReturnsToTheMap(forgot, R.string.forgot_password_success);
		// The token is read from the hub's own store instead of a mail.
		String token = server.getHub().getResetToken("bob@example.com");
		assertNotNull(token);

		// In reset mode the token stands in for the old password, whose field the screen hides.
		Intent reset = new Intent(app, ChangePasswordActivity.class)
				.putExtra(ChangePasswordActivity.EXTRA_ACTION, ChangePasswordActivity.Action.ACTION_RESET_PASSWORD)
				.putExtra(ChangePasswordActivity.EXTRA_TOKEN, token);
		Activity change = Robolectric.buildActivity(ChangePasswordActivity.class, reset).setup().get();
		assertEquals(View.GONE, change.findViewById(R.id.old_password).getVisibility());
		type(change, R.id.new_password, "better123");
		type(change, R.id.new_password_repeat, "better123");
		// Save is a menu item, so it is clicked through the shadow.
		shadowOf(change).clickMenuItem(R.id.btn_save);
		// A reset logs the user in, so the screen reports login_success.
		assertReturnsToTheMap(change, R.string.login_success);

		// Logs in anew with the new password to show that the reset reached the hub.
		ElbedorHub.getInstance(app).removeAccount();
		assertReturnsToTheMap(logIn("bob@example.com", "better123"), R.string.login_success);
	}

	@Test
	public void aPasswordChangeWithAWrongOldPasswordShowsTheCodesMessage() throws Exception {
		signUp("cem@example.com", "secret12");
		Activity change = Robolectric.buildActivity(ChangePasswordActivity.class, ChangePasswordActivity.getDefaultIntent(app)).setup().get();
		type(change, R.id.old_password, "secret99");
		type(change, R.id.new_password, "better123");
		type(change, R.id.new_password_repeat, "better123");
		shadowOf(change).clickMenuItem(R.id.btn_save);
		// The wrong old password leaves the screen open with the hub's error message.
		AppStart.runSyncsUntil(syncsRun, () -> app.getString(R.string.password_change_failed_wrong_password).equals(ShadowToast.getTextOfLatestToast()));

		// Only the old password is retyped; the new password fields keep their values.
		type(change, R.id.old_password, "secret12");
		shadowOf(change).clickMenuItem(R.id.btn_save);
		assertReturnsToTheMap(change, R.string.password_change_success);
	}

	/** A tap on the Facebook button, whose log-in screen ends with the token, the result handed back as Android does. */
	private static void logInWithFacebook(Activity registration, String token) {
		// Makes the next FacebookActivity end its log-in with this token.
		FacebookActivity.grantNextLogin(token);
		registration.findViewById(R.id.btn_facebook).performClick();
		// Drains the started-activity queue so that assertReturnsToTheMap afterwards finds the
		// map's intent, not Facebook's.
		shadowOf(registration).getNextStartedActivity();
		ShadowActivity.IntentForResult facebook = shadowOf(registration).getNextStartedActivityForResult();
		Activity login = Robolectric.buildActivity(FacebookActivity.class, facebook.intent).setup().get();
		// Hands FacebookActivity's result code and intent back to the registration screen, as
		// onActivityResult.
		shadowOf(registration).receiveResult(facebook.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Test
	public void theProfileScreensHandTheNameAndAddressToTheHub() throws Exception {
		signUp("dan@example.com", "secret12");
		Activity email = Robolectric.buildActivity(ChangeEmailActivity.class, ChangeEmailActivity.getDefaultIntent(app)).setup().get();
		// The email screen opens filled with the signed-up address.
		assertEquals("dan@example.com", ((EditText) email.findViewById(R.id.email)).getText().toString());
		type(email, R.id.email, "dana@example.com");
		email.findViewById(R.id.btn_save).performClick();
		Activity profile = Robolectric.buildActivity(EditProfileActivity.class, EditProfileActivity.getDefaultIntent(app)).setup().get();
		type(profile, R.id.username, "Dana");
		profile.findViewById(R.id.btn_save).performClick();
		// "Dana" is refused with the username hint; "Dana D." below is accepted.
		assertEquals(app.getString(R.string.username_requirements_hint), ShadowToast.getTextOfLatestToast());
		type(profile, R.id.username, "Dana D.");
		profile.findViewById(R.id.btn_save).performClick();
		// Both screens close on save, before the changes reach the hub.
		assertTrue(email.isFinishing() && profile.isFinishing());
		// Waits until no user row has a modifyDate later than its syncDate, so every local change
		// has been synced to the hub.
		AppStart.runSyncsUntil(syncsRun, () -> {
			try (Cursor unsynced = app.getContentResolver().query(HubContract.Users.getContentUri(), null, "modifyDate > syncDate", null, null)) {
				return unsynced.getCount() == 0;
			}
		});

		// Reads the profile back from the hub to check that both changes arrived there.
		RequestFuture<UserProfileResponse> future = RequestFuture.newFuture();
		HubUser user = ElbedorHub.getInstance(app).queryAndWait(new UserProfileRequest(future, future), future).getUser();
		assertEquals("Dana D.", user.getName());
		assertEquals("dana@example.com", user.getEmail());
	}

	/**
	 * Signs up a fresh account and waits for the map hand-off.
	 */
	private void signUp(String email, String password) throws Exception {
		Activity signup = Robolectric.buildActivity(SignUpEmailActivity.class, SignUpEmailActivity.getDefaultIntent(app)).setup().get();
		type(signup, R.id.username, "someone");
		type(signup, R.id.email, email);
		type(signup, R.id.password, password);
		signup.findViewById(R.id.btn_signup).performClick();
		assertReturnsToTheMap(signup, R.string.signup_success);
	}

	/** The map screen's drawer: Log out, confirmed. */
	private void logOutFromTheDrawer() throws Exception {
		MapActivity map = Robolectric.buildActivity(MapActivity.class, MapActivity.getDefaultIntent(app)).setup().get();
		map.findViewById(R.id.drawer_btn_logout).performClick();
		String confirmation = app.getString(R.string.logout_confirmation_dialog_title);
		// Waits for the confirmation dialog by its title, then confirms it.
		AppStart.runSyncsUntil(syncsRun, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& confirmation.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Log-out is done once the device's user id is back to 0.
		AppStart.runSyncsUntil(syncsRun, () -> ElbedorHub.getInstance(app).peekUserId() == 0);
	}

	/**
	 * Returns the screen without waiting; callers wait for the outcome.
	 */
	private Activity logIn(String email, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.getDefaultIntent(app)).setup().get();
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the screen to show the message and go back to the map screen. */
	private void assertReturnsToTheMap(Activity screen, int message) throws Exception {
		// Waits until the screen starts its next activity, which must be MapActivity with
		// CLEAR_TOP and the given toast.
		AppStart.runSyncsUntil(syncsRun, () -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}
}
