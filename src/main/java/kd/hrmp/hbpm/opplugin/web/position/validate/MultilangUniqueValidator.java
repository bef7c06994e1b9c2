/*
 * Checks that the multilingual name of each entity in an operation's batch is unique, both against
 * stored rows and within the batch itself. validate takes the properties and entity name from the
 * first entity, swaps in the enabled languages and groups the batch by a key built from the name
 * column. It then runs the database check before the in-memory check. The database check collects
 * each language's name text into per-language lists, runs one query per language with that
 * language set on the ORM hint, and flags batch entities whose group key matches a stored row with
 * a different id. The in-memory check then flags repeats within a group only when no stored row
 * matched that group.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.utils.GroupKey;
import kd.hrmp.hbpm.business.utils.HbpmGroupKeyBuilder;

public class MultilangUniqueValidator extends AbstractValidator {

    /**
     * Taken from the first entity's type and used for every batch entity and for stored rows
     * alike, so the whole batch is treated as one entity type.
     */
    private DataEntityPropertyCollection props;
    private String entityNumber;
    /**
     * Batch entities grouped by the GroupKey that HbpmGroupKeyBuilder builds from mulColsList;
     * checkInDB looks stored rows up in this map by the same kind of key.
     */
    private Map<GroupKey, List<ExtendedDataEntity>> allBuildKeysMap;
    /**
     * Group keys of stored rows found by checkInDB. checkInMemory skips groups in this set, so a
     * group already judged against the database is not reported a second time. It is filled only
     * when the query returns rows.
     */
    private Set<GroupKey> dbGroupKeys;
    /**
     * mulCols and mulColsList must name the same columns. mulCols drives value collection and the
     * query, and mulColsList drives the group keys, so a mismatch would compare keys built from
     * different columns.
     */
    private String[] mulCols = new String[]{"name"};
    private List<String> mulColsList = Collections.singletonList("name");
    /**
     * Default languages, replaced in validate by the enabled languages when the service returns
     * any. buildEmptyMap, dealAllEntityData, buildFilters and getAllMulDataByFilter all iterate
     * this one array, so it must stay the same between those calls.
     */
    private Lang[] supportMulTypes = new Lang[]{Lang.zh_CN, Lang.en_US, Lang.zh_TW};
    /**
     * Entity names that get a fill-in-the-name message instead of the generic duplicate message;
     * getErrorInfo chooses between them.
     */
    Map<String,String> entityNameVsMsg = Maps.newHashMapWithExpectedSize(16);

    public  MultilangUniqueValidator(){
        entityNameVsMsg.put("hbpm_positiontpltype", ResManager.loadKDString("请按要求填写“名称”。", "MultilangUniqueValidator_2", "hrmp-hbpm-opplugin"));
        entityNameVsMsg.put("hbpm_positiontpl", ResManager.loadKDString("请按要求填写“名称”。", "MultilangUniqueValidator_2", "hrmp-hbpm-opplugin"));
    }


    /**
     * Chooses the message from the first entity's type name and the op option. For either listed
     * entity under op enable, it returns the generic duplicate message. In every other case it
     * sets the nameError option variable to true and returns the listed entity's message, or the
     * generic one for an unlisted entity. Example: hbpm_positiontpl under op save gets its mapped
     * message and sets nameError.
     */
    private String getErrorInfo(){
        String op = this.getOption().getVariableValue("op", "");
      ExtendedDataEntity[] dataEntities = this.getDataEntities();
      String name = dataEntities[0].getDataEntity().getDataEntityType().getName();
        if (entityNameVsMsg.containsKey(name)
                &&HRStringUtils.equals(op,"enable")){
          return ResManager.loadKDString("已存在相同名称的可用数据。", "MultilangUniqueValidator_0", "hrmp-hbpm-opplugin");
        }else{
          this.getOption().setVariableValue("nameError","true");
          return entityNameVsMsg.getOrDefault(name,ResManager.loadKDString("已存在相同名称的可用数据。", "MultilangUniqueValidator_0", "hrmp-hbpm-opplugin"));
        }
    }
    @Override
    public void validate() {
        if (mulCols == null || mulCols.length <= 0) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        // Only the first entity supplies the properties and entity name. The call order below
        // matters: languages must be set before values are collected, allBuildKeysMap must exist
        // before either check, and checkInMemory relies on dbGroupKeys filled by checkInDB.
        DynamicObject dy = dataEntities[0].getDataEntity();
        this.props = dy.getDataEntityType().getProperties();
        this.entityNumber = dy.getDataEntityType().getName();
        getEnabledLang();
        buildKeys();
        checkInDB();
        checkInMemory();
    }

    /**
     * If the service returns no enabled languages, supportMulTypes keeps its default three.
     * Otherwise each enabled language number is converted with Lang.from, in the order the service
     * returns them.
     */
    private void getEnabledLang() {
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enabledLangList = service.getEnabledLang();
        if (enabledLangList == null || enabledLangList.size() <= 0) {
            return;
        }
        Lang[] enabledLang = new Lang[enabledLangList.size()];
        for (int ii = 0; ii < enabledLangList.size(); ii++) {
            enabledLang[ii] = Lang.from(enabledLangList.get(ii).number);
        }
        supportMulTypes = enabledLang;
    }

    // 分组
    private void buildKeys() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        HbpmGroupKeyBuilder build =
            HbpmGroupKeyBuilder.newInstance(dataEntities, mulColsList);
        // Grouping covers the whole batch over mulColsList. checkInDB keys stored rows with the
        // same builder, so a batch entity and a stored row with equal names can meet in this map.
        allBuildKeysMap = build.buildKeys();
    }

    protected void checkInDB() {
        if (allBuildKeysMap == null || allBuildKeysMap.size() <= 0) {
            return;
        }
        // Without a multilingual property among mulCols, the database check is skipped entirely
        // and dbGroupKeys is not filled. Every repeat within the batch is then left to
        // checkInMemory.
        if (!hasMulCol(mulCols)) {
            return;
        }

        // 获取所有的数据,汇总信息
        Map<String, Object> allDataMap = buildEmptyMap();
        // Fills the lists that buildEmptyMap prepared. The column.language key strings must be
        // built the same way here, in buildEmptyMap and in buildFilters.
        dealAllEntityData(allDataMap);

        // 构造查询条件
        Map<String, QFilter> filterMap = buildFilters(allDataMap);

        // 查询所有的数据
        List<DynamicObject> searchResult = getAllMulDataByFilter(filterMap);
        Map<Long, String> errorInfoMap = new HashMap<>(searchResult.size());
        if (searchResult != null && searchResult.size() > 0) {
            dbGroupKeys = new HashSet<>(searchResult.size());
            for (DynamicObject data : searchResult) {
                // Each stored row is keyed with the batch's props, so a stored row and a batch
                // entity with equal names land on the same key. The same row can come back once
                // per language. The repeat only resets the same entry, because the first message
                // stored for an id is kept.
                GroupKey groupKey = HbpmGroupKeyBuilder.buildKey(0, data, mulColsList, props);
                List<ExtendedDataEntity> entryValue =
                    allBuildKeysMap.get(groupKey);
                if (entryValue != null && entryValue.size() > 0) {
                    entryValue.forEach(entry->{
                        // An entity with a boid property is compared by boid when its boid is
                        // non-zero or the import type is override; otherwise it is compared by id.
                        // Matching the stored row's own boid or id means the entity is that record
                        // and is not an error. Example: an entity with boid 5 matching a row with
                        // boid 5 passes, while one with boid 7 gets a message keyed 7.
                        if (entry.getDataEntity().getDataEntityType().getProperties().containsKey("boid")
                                && (entry.getDataEntity().getLong("boid") != 0 ||( getOption().containsVariable("importtype") && "override".equals(getOption().getVariableValue("importtype"))))) {
                          Long  entityBoId = entry.getDataEntity().getLong("boid");
                            if (entityBoId!=data.getLong("boid")){
                               String  er = errorInfoMap.get(entityBoId);
                                if (HRStringUtils.isEmpty(er)){
                                    errorInfoMap.put(entityBoId, getErrorInfo());

                                }

                            }
                        }else {
                            Long  entityFId = entry.getDataEntity().getLong("id");
                         if (entityFId!=data.getLong("id")){
                            String  er = errorInfoMap.get(entityFId);
                            if (HRStringUtils.isEmpty(er)){
                                errorInfoMap.put(entityFId, getErrorInfo());

                            }

                         }
                        }
                    });


                }
                dbGroupKeys.add(groupKey);
            }
            // Messages were keyed by boid or id. This pass repeats the same boid-or-id choice for
            // each batch entity, so every entity sharing a flagged boid or id receives the
            // message.
            if (errorInfoMap.size() > 0) {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject entityData = entity.getDataEntity();
                    Long entityId = entityData.getLong("id");
                    if (entity.getDataEntity().getDataEntityType().getProperties().containsKey("boid")&&(entityData.getLong("boid")!=0 ||( getOption().containsVariable("importtype") && "override".equals(getOption().getVariableValue("importtype")) ) )
                    ) {
                        String errorInfo = errorInfoMap.get(entityData.getLong("boid"));
                        if (HRStringUtils.isNotEmpty(errorInfo)) {
                            addErrorMessage(entity, errorInfo);

                        }
                    }else {
                        String errorInfo = errorInfoMap.get(entityId);
                        if (HRStringUtils.isNotEmpty(errorInfo)) {
                            addErrorMessage(entity, errorInfo);

                        }
                    }
                }
            }
        }
    }

    /**
     * For each group that holds more than one batch entity and matched no stored row, every entity
     * after the first is flagged. Example: A, B and C with the same name and no stored match leave
     * A valid and flag B and C. If a stored row matched the group, checkInDB has already judged
     * it.
     */
    protected void checkInMemory() {
        if (allBuildKeysMap == null || allBuildKeysMap.size() <= 0) {
            return;
        }
        for (Map.Entry<GroupKey, List<ExtendedDataEntity>> entry : allBuildKeysMap
            .entrySet()) {
            List<ExtendedDataEntity> entryValue = entry.getValue();
            if (entryValue != null && entryValue.size() > 1) {
                if (dbGroupKeys == null
                    || !dbGroupKeys.contains(entry.getKey())) {
                    for (int index = 1; index < entryValue.size(); index++) {
                        addErrorMessage(entryValue.get(index), getErrorInfo());
                    }
                }
            }
        }
    }

    /**
     * 根据查询条件，查询所有新的多语言类型数据集合
     *
     * @param filterMap 查询条件
     * @return 符合条件的数据 集合
     */
    private List<DynamicObject> getAllMulDataByFilter(
        Map<String, QFilter> filterMap) {
        // Results of all languages are concatenated, so one stored row may appear several times
        // when its names match in more than one language.
        List<DynamicObject> searchResult = new ArrayList<>(8);
        for (Lang lang : supportMulTypes) {
            QFilter filter = filterMap.get(lang.toString());
            if (filter != null) {
                DynamicObjectCollection ormResult =
                    getDataFromDb(lang, filter);
                if (ormResult != null && ormResult.size() > 0) {
                    searchResult.addAll(ormResult);
                }
            }
        }
        return searchResult;
    }

    /**
     * 根据语言和查询条件，从数据库查询数据，获取结果
     *
     * @param lang 语言
     * @param filter 查询条件
     * @return 符合条件的数据
     */
    private DynamicObjectCollection getDataFromDb(Lang lang, QFilter filter) {
        ORM orm = ORM.create();
        // The language hint makes the multilingual name column read and filter in this language,
        // which is why one query runs per language.
        orm.hint().setLang(lang);
        // boid is selected only when the entity has it; checkInDB reads a stored row's boid only
        // for such entities.
        String baseQueryFiled = "id,number,";
       if (props.containsKey("boid")){
           baseQueryFiled = baseQueryFiled + "boid,";
       }
        return orm.query(getEntityNumber(),
            baseQueryFiled + StringUtils.join(mulCols, ","), new QFilter[] {filter});
    }

    /**
     * Builds one filter per language. For each multilingual column, the values collected under
     * column.language become an in-condition ANDed onto a 1=1 seed. A language with no collected
     * values gets no filter and is never queried. Afterwards the result of getCommonFilter is
     * ANDed onto each filter that was built.
     */
    private Map<String, QFilter> buildFilters(Map<String, Object> allDataMap) {
        Map<String, QFilter> filterMap = new HashMap<>(8);
        for (Map.Entry<String, Object> entry : allDataMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                if( value instanceof Map) {
                    Map<String,Object> mulMap = (Map<String,Object>) value;
                    for (Lang lang : supportMulTypes) {
                        StringBuilder strBuilder = new StringBuilder();
                        strBuilder.append(entry.getKey()).append(".").append(lang.toString());
                        List<Object> filterData = (List<Object>) mulMap.get(strBuilder.toString());
                        if (filterData != null && filterData.size() > 0) {
                            QFilter filter = filterMap.get(lang.toString());
                            if (filter == null) {
                                filter = new QFilter("1", "=", 1);
                            }
                            filter.and(entry.getKey(), "in", filterData);
                            filterMap.put(lang.toString(), filter);
                        }
                    }
                }else{
                    for (Lang lang : supportMulTypes) {
                        QFilter filter = filterMap.get(lang.toString());
                        if (filter == null) {
                            filter = new QFilter("1", "=", 1);
                        }
                        filter.and(entry.getKey(), "in", value);
                        filterMap.put(lang.toString(), filter);
                    }
                }
            }
        }

        for (Lang lang : supportMulTypes) {
            QFilter filter = filterMap.get(lang.toString());
            if (filter != null) {
                filter.and(getCommonFilter());
            }
        }
        return filterMap;
    }

    // 获取通用的查询条件
    protected QFilter getCommonFilter() {
        // Returns null here; a subclass can override it to narrow every per-language query.
        return null;
    }

    /**
     * The entity that getDataFromDb queries; a subclass can override it to check names against
     * another entity.
     */
    protected String getEntityNumber() {
        return this.entityNumber;
    }

    /**
     * For each entity and column, takes the first value formatValue returns. A multilingual value
     * adds its non-empty text in each supported language to the column.language list, and any
     * other value goes to the column's plain list. It relies on buildEmptyMap having created a
     * structure of the matching shape for every column it reaches, and it skips missing or
     * db-ignored columns by the same test.
     */
    private void dealAllEntityData(Map<String, Object> allDataMap) {
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject data = entity.getDataEntity();
            for (String col : mulCols) {
                IDataEntityProperty prop = props.get(col);
                if (prop == null || prop.isDbIgnore()) {
                    continue;
                }
                Object[] values =
                    HbpmGroupKeyBuilder.formatValue(prop, data.get(col), data);
                if (values != null && values.length > 0) {
                    Object propValue = values[0];
                    if (propValue instanceof OrmLocaleValue) {
                        OrmLocaleValue info = (OrmLocaleValue)propValue;
                        Map<String,Object> mulMap = (Map<String,Object>)allDataMap.get(col);
                        for (Lang lang : supportMulTypes) {
                            StringBuilder strBuilder = new StringBuilder();
                            strBuilder.append(col).append(".").append(lang.toString());
                            List<Object> list = (List<Object>)mulMap.get(strBuilder.toString());
                            if (StringUtils.isNotEmpty(info.get(lang.toString()))) {
                                list.add(info.get(lang.toString()));
                            }
                        }
                    } else {
                        List<Object> list = (List<Object>) allDataMap.get(col);
                        list.add(propValue);
                    }
                }
            }
        }
    }

    /**
     * Prepares the collectors. A multilingual column maps to a map of empty lists keyed
     * column.language, one per supported language. Any other column maps to one empty list.
     * Missing or db-ignored columns get no entry.
     */
    private Map<String, Object> buildEmptyMap() {
        Map<String, Object> allDataMap = new HashMap<>(8);
        for (String col : mulCols) {
            IDataEntityProperty prop = props.get(col);
            if (prop == null || prop.isDbIgnore()) {
                continue;
            }
            if (prop instanceof MuliLangTextProp) {
                Map<String, Object> mulMap = new HashMap<>(8);
                for (Lang lang : supportMulTypes) {
                    StringBuilder strBuilder = new StringBuilder();
                    strBuilder.append(col).append(".").append(lang.toString());
                    mulMap.put(strBuilder.toString(), new ArrayList<>());
                }
                allDataMap.put(col, mulMap);
            } else {
                allDataMap.put(col, new ArrayList<>());
            }
        }
        return allDataMap;
    }

    /**
     * True when at least one column is a multilingual text property; only then does checkInDB
     * query the database.
     */
    private boolean hasMulCol(String[] mulCols) {
        boolean hasMul = false;
        for (String col : mulCols) {
            IDataEntityProperty prop = props.get(col);
            if (prop instanceof MuliLangTextProp) {
                hasMul = true;
                break;
            }
        }
        return hasMul;
    }

}
