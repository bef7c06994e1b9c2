// Stand-in for the host platform (not the real one): result of a history service call.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.hr.hbp.common.api.EnumResponseCode;

public class HisResponse<T> {
    private final String code;
    private final String errorMessage;
    private final T data;

    private HisResponse(String code, String errorMessage, T data) {
        this.code = code;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    public static <T> HisResponse<T> success(T data) {
        return new HisResponse<>(EnumResponseCode.SUCCESS.getCode(), null, data);
    }

    public static <T> HisResponse<T> fail(String errorMessage) {
        return new HisResponse<>(EnumResponseCode.FAIL.getCode(), errorMessage, null);
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
