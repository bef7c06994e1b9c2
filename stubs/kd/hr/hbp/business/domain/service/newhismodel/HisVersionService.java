// Stand-in for the host platform (not the real one): writes history versions of business objects (main row id = boid, version rows, effective ranges).
package kd.hr.hbp.business.domain.service.newhismodel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HisVersionService {
    private static final String[] VERSION_FIELDS = {"id", "boid", "bsed", "bsled", "firstbsed", "sourcevid",
        "iscurrentversion", "datastatus"};

    /** Writes each object as a version effective on its bsed; all or nothing. */
    public static HisResponse<VersionChangeRespData> saveVersions(String entity, List<DynamicObject> versions) {
        Store store = Store.get();
        Object snapshot = store.begin();
        try {
            List<Object> versionIds = new ArrayList<>();
            Set<Object> boids = new LinkedHashSet<>();
            for (DynamicObject version : versions) {
                String error = saveVersion(store, entity, version);
                if (error != null) {
                    store.rollback(snapshot);
                    return HisResponse.fail(error);
                }
                versionIds.add(version.getPkValue());
                boids.add(version.getLong("boid"));
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            return HisResponse.success(new VersionChangeRespData(helper.loadDynamicObjectArray(versionIds.toArray()),
                helper.loadDynamicObjectArray(boids.toArray())));
        } catch (RuntimeException e) {
            store.rollback(snapshot);
            throw e;
        }
    }

    // Writes one version and sets its id, boid and version fields on the given object; returns why it can't, or null.
    private static String saveVersion(Store store, String entity, DynamicObject version) {
        Date bsed = version.getDate("bsed");
        if (bsed == null) {
            return "A version needs an effective date (bsed).";
        }
        bsed = HRDateTimeUtils.truncateDate(bsed);
        long boid = version.getLong("boid");
        DynamicObject main = boid == 0 ? null : store.load(entity, boid);
        Date first = main == null || main.getDate("firstbsed") == null ? bsed : main.getDate("firstbsed");
        if (bsed.before(first)) {
            return "The effective date " + HRDateTimeUtils.format(bsed, "yyyy-MM-dd") + " is before the first effective date "
                + HRDateTimeUtils.format(first, "yyyy-MM-dd") + " of business object " + boid + ".";
        }
        if (boid == 0) {
            // a new business object keeps the id its row already has as its boid
            boid = version.getLong("id") != 0 ? version.getLong("id") : store.newId();
        }
        // a main row passed in as the version is written as a new version
        long givenId = version.getLong("id") == boid ? 0 : version.getLong("id");
        long id = givenId;
        // the source is the version this one follows, whatever the given object carries
        long sourceVid = 0;
        DynamicObject prev = null;
        DynamicObject next = null;
        // expired versions stay in the timeline; temporary ones are not part of it
        QFilter[] filters = {new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0"),
            new QFilter("datastatus", "!=", EnumHisDataVersionStatus.TEMP.getStatus())};
        for (DynamicObject his : store.query(entity, filters, null)) {
            Date hisBsed = his.getDate("bsed");
            if (hisBsed == null) {
                continue;
            }
            if (hisBsed.equals(bsed)) {
                // same day: this version is overwritten in place
                id = his.getLong("id");
                sourceVid = his.getLong("sourcevid");
            } else if (his.getLong("id") != givenId) {
                if (hisBsed.before(bsed) && (prev == null || hisBsed.after(prev.getDate("bsed")))) {
                    prev = his;
                } else if (hisBsed.after(bsed) && (next == null || hisBsed.before(next.getDate("bsed")))) {
                    next = his;
                }
            }
        }
        if (sourceVid == 0 && prev != null) {
            sourceVid = prev.getLong("id");
        }
        Date today = HRDateTimeUtils.truncateDate(HRDateTimeUtils.getNowDate());
        Date bsled = next == null ? HisEffDateCommonService.getInstance().getDate2999(new SimpleDateFormat("yyyy-MM-dd"))
            : HRDateTimeUtils.addDay(next.getDate("bsed"), -1);
        DynamicObject row = newRow(entity, version);
        row.set("id", id);
        row.set("boid", boid);
        row.set("bsed", bsed);
        row.set("bsled", bsled);
        row.set("firstbsed", first);
        row.set("sourcevid", sourceVid);
        row.set("iscurrentversion", "0");
        row.set("datastatus", bsed.after(today) ? EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()
            : EnumHisDataVersionStatus.EFFECTING.getStatus());
        store.save(entity, row);
        for (String field : VERSION_FIELDS) {
            if (version.containsProperty(field)) {
                version.set(field, row.get(field));
            }
        }
        // the version that held bsed ends the day before
        if (prev != null && (prev.getDate("bsled") == null || !prev.getDate("bsled").before(bsed))) {
            prev.set("bsled", HRDateTimeUtils.addDay(bsed, -1));
            store.save(entity, prev);
        }
        // the main row carries the values of the version in effect today
        if (main == null || !bsed.after(today) && !bsled.before(today)) {
            DynamicObject mainRow = newRow(entity, row);
            mainRow.set("id", boid);
            mainRow.set("iscurrentversion", "1");
            store.save(entity, mainRow);
        }
        return null;
    }

    // A copy of the values in a new object of the entity; entry rows get new ids when stored.
    private static DynamicObject newRow(String entity, DynamicObject values) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        HRDynamicObjectUtils.copy(values, row);
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (row.get(p.getName()) instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(p.getName())) {
                    entryRow.set("id", 0L);
                }
            }
        }
        return row;
    }
}
