package kd.hrmp.hbpm.business.utils;

import java.util.List;

/**
 * The values of the grouping columns of one record; two keys are equal when their values are.
 */
public final class GroupKey {

    private final List<Object> values;

    public GroupKey(List<Object> values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupKey && values.equals(((GroupKey) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
