// Stand-in for the host platform (not the real one): the user's answers to earlier questions: JSON {"<interaction key>": "Yes"}.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class InteractionConfirmResult {

    private final Map<String, Object> results = new HashMap<>();

    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        if (json != null && !json.trim().isEmpty()) {
            result.results.putAll(JSON.parseObject(json));
        }
        return result;
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
