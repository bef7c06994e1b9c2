package kd.hrmp.hbpm.common.constants;

/**
 * Property keys of a job level or job grade range: the low/high references on the row, the scm
 * reference, the job's allowed-list key and the name properties.
 */
public enum JobLevelGradeRangeEnum {
    LEVEL("lowjoblevel", "highjoblevel", "joblevelscm", "joblevel", "name", "joblevelname"),
    GRADE("lowjobgrade", "highjobgrade", "jobgradescm", "jobgrade", "name", "jobgradename");

    private final String lowSign;
    private final String highSign;
    private final String scmSign;
    private final String sign;
    private final String name;
    private final String nameSign;

    JobLevelGradeRangeEnum(String lowSign, String highSign, String scmSign, String sign, String name, String nameSign) {
        this.lowSign = lowSign;
        this.highSign = highSign;
        this.scmSign = scmSign;
        this.sign = sign;
        this.name = name;
        this.nameSign = nameSign;
    }

    public String getLowSign() {
        return lowSign;
    }

    public String getHighSign() {
        return highSign;
    }

    public String getScmSign() {
        return scmSign;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }

    public String getNameSign() {
        return nameSign;
    }
}
