// Stand-in for the host platform (not the real one): entity types read once from the classpath resource schema/<entity>.json.
package kd.bos.entity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("schema/" + entity + ".json");
            if (in == null) {
                throw new KDBizException("Unknown entity: " + entity);
            }
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            type = new MainEntityType(entity);
            JSONObject schema = JSON.parseObject(text, Feature.OrderedField);
            type.setTableName(schema.getString("table"));
            addFields(type, schema.getJSONObject("fields"));
            TYPES.put(entity, type);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.getProperties().add(new FieldProp("id", "long", null, null));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if ("id".equals(name)) {
                continue;
            }
            if (field.getValue() instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                addFields(rowType, ((JSONObject) field.getValue()).getJSONObject("fields"));
                type.getProperties().add(new FieldProp(name, "entry", null, rowType));
                continue;
            }
            String kind = field.getValue().toString();
            String ref = null;
            int colon = kind.indexOf(':');
            if (colon > 0) {
                ref = kind.substring(colon + 1);
                kind = kind.substring(0, colon);
            }
            if ("mltext".equals(kind)) {
                type.getProperties().add(new MuliLangTextProp(name));
            } else if ("mref".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.getProperties().add(new FieldProp("id", "long", null, null));
                rowType.getProperties().add(new FieldProp("fbasedataid", "ref", ref, null));
                type.getProperties().add(new FieldProp(name, kind, ref, rowType));
            } else if (",text,long,int,boolean,date,ref,".contains("," + kind + ",")) {
                type.getProperties().add(new FieldProp(name, kind, ref, null));
            } else {
                throw new KDBizException("Unknown field type " + kind + " of " + name + " in schema " + type.getName());
            }
        }
    }
}
