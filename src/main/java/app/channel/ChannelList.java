/*
 * Parses the "channel" array of a JSON object into Channel records once, at construction, and then
 * serves them by index. Entries that are not JSON objects are skipped, and a missing array leaves
 * the list empty.
 */
package app.channel;

import app.util.JsonStore;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelList extends JsonStore {

    /**
     * This list is filled only by parseChannels, which runs in the constructor.
     */
    public final List<Channel> channels = new ArrayList<>();

    public ChannelList(JSONObject json) {
        super(json);
        parseChannels();
    }

    private void parseChannels() {
        Logger.debug("in: " + channels.size());
        JSONArray channelArray = getArray("channel");
        if (channelArray == null) {
            Logger.debug("no channel");
            return;
        }
        for (int i = 0; i < channelArray.length(); i++) {
            JSONObject channelJson = channelArray.optJSONObject(i);
            if (channelJson != null) {
                channels.add(new Channel(channelJson));
            }
        }
        Logger.debug("out: " + channels.size());
    }

    public Channel getChannel(int index) {
        // An out-of-range index gives null instead of throwing.
        if (index >= 0 && index < channels.size()) {
            return channels.get(index);
        }
        return null;
    }

    public int getCount() {
        return channels.size();
    }
}
