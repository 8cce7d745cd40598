package com.gardarel.ftmrtt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: puts a site folder into the app folder and starts the app on it. */
class Site {
    static File appDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    static File install(String folder) throws IOException {
        File dir = appDir();
        for (File file : new File(folder).listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dir;
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
