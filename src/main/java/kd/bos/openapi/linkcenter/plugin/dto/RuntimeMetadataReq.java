/*
 * Asks for the runtime metadata of one form, named by application ID and form code. Both stay null
 * until set.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

/**
 * 元数据请求
 */
public class RuntimeMetadataReq extends BaseRequest {
  /**
   * 应用ID
   */
  private String appId;

  /**
   * 表单编码
   */
  private String formId;

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }
}
