// Stand-in for the channel-reader library's ChannelReader: reads the channel key/values packed into
// the installed APK (context.getApplicationInfo().sourceDir).
//
// Format: the APK (a zip) holds the entry META-INF/channel.properties, a java.util.Properties file
// in UTF-8, e.g.
//   game_id_value=1001
//   channel_id_value=42
//   sign_key_value=abc
//   ad_sdk_setting=toutiao,1234,mygame
//   ad_url_id=7
// read(...) answers null when there is no such file, no such entry, or it holds no values.
package com.apk.channel.reader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelReader {
    public static final String ENTRY = "META-INF/channel.properties";

    public static ChannelInfo read(Context context) {
        String path = context.getApplicationInfo().sourceDir;
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry(ENTRY);
            if (entry == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry),
                    StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (IOException e) {
            return null;
        }
        if (properties.isEmpty()) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        return new ChannelInfo(values);
    }
}
