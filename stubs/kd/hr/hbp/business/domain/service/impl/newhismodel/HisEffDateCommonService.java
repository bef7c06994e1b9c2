// Stand-in for the host platform (not the real one): dates of the history model.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HisEffDateCommonService {
    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    /** The open end of a version, 2999-12-31, read with the given format (yyyy-MM-dd). */
    public Date getDate2999(SimpleDateFormat format) {
        try {
            return format.parse("2999-12-31");
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
