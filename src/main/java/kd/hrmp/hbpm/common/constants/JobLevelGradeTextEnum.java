package kd.hrmp.hbpm.common.constants;

/**
 * Level or grade, with the scm property that carries its level/grade system.
 */
public enum JobLevelGradeTextEnum {
    LEVEL("joblevelscm"),
    GRADE("jobgradescm");

    private final String scmSign;

    JobLevelGradeTextEnum(String scmSign) {
        this.scmSign = scmSign;
    }

    public String getScmSign() {
        return scmSign;
    }
}
