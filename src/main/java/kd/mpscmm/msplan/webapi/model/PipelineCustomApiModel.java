/*
 * Generic response envelope for pipeline custom API calls: a status flag, a success flag, an error
 * code, error text and a data payload. The success and fail factories set both flags to the same
 * value together. fail copies one message into both message and error. A freshly constructed
 * instance defaults to success with an empty error code.
 */
package kd.mpscmm.msplan.webapi.model;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 流水线 CustomApi 统一响应模型。
 */
@ApiModel
public class PipelineCustomApiModel<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both flags start true, so an instance built without a factory reports success until a setter
     * changes it.
     */
    @NotNull
    @ApiParam(value = "状态：true - 成功, false - 失败", required = true)
    private boolean status    = true;

    @ApiParam(value = "是否成功：true - 成功, false - 失败", required = true)
    private boolean success   = true;

    /**
     * The code defaults to an empty string rather than null, and success leaves it that way.
     */
    @ApiParam("错误代码")
    private String  errorCode = "";

    @ApiParam("错误信息")
    private String  message;

    @ApiParam("错误信息")
    private String  error;

    @ApiParam("响应数据")
    private T       data;

    /**
     * Only the flags and data are set here, so message and error stay null on a successful
     * response.
     */
    public static <T> PipelineCustomApiModel<T> success(T data) {
        PipelineCustomApiModel<T> result = new PipelineCustomApiModel<>();
        result.setStatus(true);
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    /**
     * data is left null. The same errorMessage goes into both message and error, so clients
     * reading either field see identical text.
     */
    public static <T> PipelineCustomApiModel<T> fail(String errorCode, String errorMessage) {
        PipelineCustomApiModel<T> result = new PipelineCustomApiModel<>();
        result.setStatus(false);
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(errorMessage);
        result.setError(errorMessage);
        return result;
    }

    public boolean isStatus() {
        return status;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setData(T data) {
        this.data = data;
    }
}
