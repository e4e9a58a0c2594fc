package dice.ccddroidble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.Preference;
import android.widget.EditText;

import dice.ccddroidble.repository.db.DatabaseCreator;
import dice.ccddroidble.repository.preferences.AppPreferences;
import dice.ccddroidble.ui.code.CodeViewModel;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the user and the Android host: starts screens, lets the main looper and the background jobs run. */
final class Ui {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The host's part at start: Android creates the providers that the manifest declares (Robolectric
     * leaves them until first use). The app's singletons outlive a test (as they outlive an
     * activity): each test starts with empty storage, and view models get this test's application.
     */
    static void startApp() throws Exception {
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        for (ProviderInfo provider : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        waitUntil("database", () -> isDatabaseBuilt());
        inBackground(() -> DatabaseCreator.INSTANCE.getDatabase().clearAllTables());
        AppPreferences.INSTANCE.getPrefs().edit().clear().commit();
    }

    private static boolean isDatabaseBuilt() {
        try {
            return DatabaseCreator.INSTANCE.getDatabase() != null;
        } catch (RuntimeException notYet) {
            return false;
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher activity, as the manifest declares it, with the permissions granted, once it has read the terminal. */
    static Activity launch() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        Activity code = start(launcher());
        CodeViewModel model = ViewModelProviders.of((FragmentActivity) code).get(CodeViewModel.class);
        waitUntil("code screen ready", () -> model.getValidCode().getValue() != null);
        return code;
    }

    static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Room refuses the main thread: runs work on another one and waits for it. */
    static void inBackground(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    /** The main screen, reached as a user does: the launcher, then the built-in code. */
    static Activity mainScreen() {
        Activity code = launch();
        ((EditText) code.findViewById(R.id.inputCode)).setText("0820");
        return next(code);
    }

    static Preference preference(Activity main, int keyId) {
        PreferenceFragment fragment = (PreferenceFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(main.getString(keyId));
    }

    /** The newest alert other than previous, progress dialogs left aside. */
    static AlertDialog waitForAlert(AlertDialog previous) {
        waitUntil("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits for the screen that from starts, and starts it. */
    static Activity next(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil("next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(next[0]);
    }
}
