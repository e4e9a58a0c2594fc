package dice.ccddroidble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import dice.ccddroidble.repository.db.DatabaseCreator;
import dice.ccddroidble.repository.preferences.AppPreferences;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the user and the Android host: starts screens, lets the main looper and the background jobs run. */
final class Ui {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The host's part at start: Android creates the providers that the manifest declares (Robolectric
     * leaves them until first use). The app's singletons outlive a test (as they outlive an
     * activity): each test starts with empty storage.
     */
    static void startApp() throws Exception {
        for (ProviderInfo provider : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        waitUntil("database", () -> isDatabaseBuilt());
        Thread clear = new Thread(() -> DatabaseCreator.INSTANCE.getDatabase().clearAllTables());
        clear.start();
        clear.join();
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

    /** The launcher activity, as the manifest declares it, with the permissions granted. */
    static Activity launch() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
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

    /** Waits for the screen that from starts, and starts it. */
    static Activity next(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil("next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(next[0]);
    }
}
