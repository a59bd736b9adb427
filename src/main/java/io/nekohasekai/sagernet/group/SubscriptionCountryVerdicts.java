/*
 * Persists a per-group map from identity to code as a JSON file in the app's no-backup files
 * directory, one file per group id. load parses that file and returns an empty map when it is
 * absent or unreadable. save writes the map through AtomicFile, and both clear and saving an empty
 * map delete the file. INSTANCE holds no state, and each call rebuilds the file path from the
 * group id.
 */
package io.nekohasekai.sagernet.group;

import android.util.AtomicFile;

import io.nekohasekai.sagernet.ktx.Logs;
import io.nekohasekai.sagernet.ktx.UtilsKt;
import io.nekohasekai.sagernet.outbound.json.JsonInput;
import io.nekohasekai.sagernet.outbound.json.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import kotlin.text.Charsets;

public final class SubscriptionCountryVerdicts {

    public static final SubscriptionCountryVerdicts INSTANCE = new SubscriptionCountryVerdicts();

    private static final String DIR = "sub_country_verdicts";

    private SubscriptionCountryVerdicts() {
    }

    private AtomicFile file(long groupId) {
        File dir = new File(UtilsKt.getApp().getNoBackupFilesDir(), DIR);
        // For example, group 42 maps to sub_country_verdicts/42.json under the no-backup
        // directory.
        return new AtomicFile(new File(dir, groupId + ".json"));
    }

    public void clear(long groupId) {
        file(groupId).delete();
    }

    public HashMap<String, String> load(long groupId) {
        HashMap<String, String> map = new HashMap<>();
        JsonObject json = null;
        try {
            String raw = new String(file(groupId).readFully(), Charsets.UTF_8);
            json = JsonInput.parseObjectOrNull(raw);
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            Logs.INSTANCE.w(e);
        }
        if (json != null) {
            for (Map.Entry<String, ?> entry : json.getEntries()) {
                String identity = entry.getKey();
                String code = json.string(identity);
                // Entries whose key or string value is empty are skipped, so callers never see
                // blank identities or codes.
                if (identity.length() > 0 && code.length() > 0) map.put(identity, code);
            }
        }
        return map;
    }

    public void save(long groupId, Map<String, String> verdicts) {
        AtomicFile atomicFile = file(groupId);
        // An empty map removes the file instead of writing an empty object, so a later load
        // returns an empty map just as for a group never saved.
        if (verdicts.isEmpty()) {
            atomicFile.delete();
            return;
        }
        JsonObject payload = new JsonObject();
        for (Map.Entry<String, String> entry : verdicts.entrySet()) {
            payload.set(entry.getKey(), entry.getValue());
        }
        File parent = atomicFile.getBaseFile().getParentFile();
        // The directory does not exist before the first save; creating it lets startWrite open its
        // output stream.
        if (parent != null) parent.mkdirs();
        FileOutputStream stream;
        try {
            stream = atomicFile.startWrite();
        } catch (Exception e) {
            Logs.INSTANCE.w(e);
            return;
        }
        try {
            stream.write(payload.toCompact().getBytes(Charsets.UTF_8));
            atomicFile.finishWrite(stream);
        } catch (Exception e) {
            // failWrite discards the partial write so the previously saved contents remain
            // readable by load.
            atomicFile.failWrite(stream);
            Logs.INSTANCE.w(e);
        }
    }
}
