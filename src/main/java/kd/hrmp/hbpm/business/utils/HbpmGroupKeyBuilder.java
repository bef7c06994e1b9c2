package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Groups records by the values of some columns. A multilanguage value gives one key per non-empty
 * translation, the language with its text, so a record joins one group for each of its texts and
 * a text clashes only with the same language's text.
 */
public class HbpmGroupKeyBuilder {

    private final ExtendedDataEntity[] dataEntities;
    private final List<String> cols;

    private HbpmGroupKeyBuilder(ExtendedDataEntity[] dataEntities, List<String> cols) {
        this.dataEntities = dataEntities;
        this.cols = cols;
    }

    public static HbpmGroupKeyBuilder newInstance(ExtendedDataEntity[] dataEntities, List<String> cols) {
        return new HbpmGroupKeyBuilder(dataEntities, cols);
    }

    /**
     * Groups in batch order; a record is in a group at most once. Records without a value get no
     * key.
     */
    public Map<GroupKey, List<ExtendedDataEntity>> buildKeys() {
        Map<GroupKey, List<ExtendedDataEntity>> groups = new LinkedHashMap<>();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            DataEntityPropertyCollection props = data.getDataEntityType().getProperties();
            List<List<Object>> keys = Collections.singletonList(Collections.emptyList());
            for (String col : cols) {
                Set<Object> colValues = new LinkedHashSet<>();
                for (Object value : formatValue(props.get(col), data.get(col), data)) {
                    if (value instanceof OrmLocaleValue) {
                        for (Map.Entry<String, String> text : ((OrmLocaleValue) value).entrySet()) {
                            if (HRStringUtils.isNotEmpty(text.getValue())) {
                                colValues.add(Arrays.asList(text.getKey(), text.getValue()));
                            }
                        }
                    } else if (value != null && !"".equals(value)) {
                        colValues.add(value);
                    }
                }
                List<List<Object>> nextKeys = new ArrayList<>();
                for (List<Object> key : keys) {
                    for (Object colValue : colValues) {
                        List<Object> nextKey = new ArrayList<>(key);
                        nextKey.add(colValue);
                        nextKeys.add(nextKey);
                    }
                }
                keys = nextKeys;
            }
            for (List<Object> key : keys) {
                groups.computeIfAbsent(new GroupKey(key), k -> new ArrayList<>()).add(entity);
            }
        }
        return groups;
    }

    /**
     * The key of one stored row from a per-language query: its multilanguage column holds the text
     * of the query language, which goes into the key with that language. index picks the entry of
     * formatValue's result.
     */
    public static GroupKey buildKey(int index, DynamicObject data, List<String> cols, DataEntityPropertyCollection props) {
        List<Object> key = new ArrayList<>(cols.size());
        for (String col : cols) {
            Object[] values = formatValue(props.get(col), data.get(col), data);
            Object value = values.length > index ? values[index] : null;
            if (value instanceof OrmLocaleValue) {
                value = ((OrmLocaleValue) value).entrySet().stream().filter(text -> HRStringUtils.isNotEmpty(text.getValue()))
                    .map(text -> Arrays.asList(text.getKey(), text.getValue())).findFirst().orElse(null);
            }
            key.add(value);
        }
        return new GroupKey(key);
    }

    /**
     * A multilanguage value as itself, a reference as its pk, a multi-select as its pks, other
     * values as they are; null gives an empty array.
     */
    public static Object[] formatValue(IDataEntityProperty prop, Object value, DynamicObject data) {
        if (value == null) {
            return new Object[0];
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            Object[] pks = new Object[rows.size()];
            for (int i = 0; i < pks.length; i++) {
                pks[i] = rows.get(i).getDynamicObject("fbasedataid").getPkValue();
            }
            return pks;
        }
        if (value instanceof DynamicObject) {
            return new Object[] {((DynamicObject) value).getPkValue()};
        }
        return new Object[] {value};
    }
}
