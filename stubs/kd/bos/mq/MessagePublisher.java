// Stand-in for the host platform (not the real one): records what is sent to other apps and platform services; setting kd.send.fail=true makes sending fail.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;

public class MessagePublisher {

    private static final List<String> SENT = new ArrayList<>();

    public static synchronized void publish(String topic, String body) {
        if (Boolean.getBoolean("kd.send.fail")) {
            throw new KDBizException("Sending to " + topic + " failed.");
        }
        SENT.add(topic + ": " + body);
    }

    public static synchronized List<String> getSent() {
        return new ArrayList<>(SENT);
    }

    public static synchronized void clear() {
        SENT.clear();
    }
}
