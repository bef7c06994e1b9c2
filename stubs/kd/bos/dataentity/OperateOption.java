// Stand-in for the host platform (not the real one): the option variables of one operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String key, String defaultValue) {
        String value = variables.get(key);
        return value == null ? defaultValue : value;
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
