// Stand-in for the host platform (not the real one): datastatus codes of history versions.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisDataVersionStatus {
    TO_BE_EFFECT("0"),
    EFFECTING("1"),
    INVALIDED("2"),
    TEMP("-1");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
