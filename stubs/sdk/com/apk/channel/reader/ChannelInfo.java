// Stand-in for the channel-reader library's ChannelInfo: the channel key/values packed into the APK.
package com.apk.channel.reader;

import java.util.Collections;
import java.util.Map;

public class ChannelInfo {
    private final Map<String, String> values;

    public ChannelInfo(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
