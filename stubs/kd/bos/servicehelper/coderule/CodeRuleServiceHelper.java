// Stand-in for the host platform (not the real one): coding rules from settings kd.coderule.<entity> (prefix + 4-digit sequence, recycled numbers first).
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    private static final Map<String, TreeSet<String>> RECYCLED = new HashMap<>();

    /** One number per bill, in the same order; "" where the entity has no rule. */
    public static synchronized List<String> getNumbers(String entity, List<DynamicObject> bills) {
        String prefix = System.getProperty("kd.coderule." + entity);
        List<String> numbers = new ArrayList<>(bills.size());
        for (int i = 0; i < bills.size(); i++) {
            TreeSet<String> recycled = RECYCLED.get(entity);
            if (prefix == null) {
                numbers.add("");
            } else if (recycled != null && !recycled.isEmpty()) {
                numbers.add(recycled.pollFirst());
            } else {
                numbers.add(prefix + String.format("%04d", SEQUENCES.merge(entity, 1, Integer::sum)));
            }
        }
        return numbers;
    }

    public static synchronized void recycleNumbers(String entity, List<String> numbers) {
        RECYCLED.computeIfAbsent(entity, k -> new TreeSet<>()).addAll(numbers);
    }

    /** Starts every rule afresh (a new run of the host). */
    public static synchronized void clear() {
        SEQUENCES.clear();
        RECYCLED.clear();
    }
}
