/*
 * Carries one save request: target app and form, the bill data as a map, attachment settings, an
 * import type defaulting to "overridenew", several option flags held as strings, an operation key
 * and free-form extension options. BillController.save rejects the request when data is null or
 * formId is blank; appId is not checked there.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class BillSaveRequest implements Serializable {
  /**
   * 应用ID
   */
  private String appId;

  /**
   * 表单编码
   */
  private String formId;

  /**
   * 保存数据
   */
  private Map<String, Object> data;

  /**
   * 附件字段
   */
  private List<String> attachmentFields;

  /**
   * 附件请求
   */
  private List<AttachmentRequest> attachments;

  /**
   * 引入类型，默认 overridenew
   */
  private String importType = "overridenew";

  /**
   * Held as a String rather than a boolean, like forcedSubmit and overrideEntry, so values are not
   * limited to true or false.
   */
  private String firePropChanged;

  /**
   * 强制提交
   */
  private String forcedSubmit;

  private String overrideEntry;

  /**
   * 操作Key
   */
  private String operationKey;

  /**
   * 扩展参数存储字段
   */
  private Map<String,String> extOption;

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  /**
   * A blank formId makes BillController.save answer Data_Invalid.
   */
  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  /**
   * A null map makes BillController.save answer Data_Invalid before any save runs.
   */
  public Map<String, Object> getData() {
    return data;
  }

  public void setData(Map<String, Object> data) {
    this.data = data;
  }

  public List<String> getAttachmentFields() {
    return attachmentFields;
  }

  public void setAttachmentFields(List<String> attachmentFields) {
    this.attachmentFields = attachmentFields;
  }

  public List<AttachmentRequest> getAttachments() {
    return attachments;
  }

  public void setAttachments(
      List<AttachmentRequest> attachments) {
    this.attachments = attachments;
  }

  public String getImportType() {
    return importType;
  }

  /**
   * A null passed here replaces the "overridenew" default.
   */
  public void setImportType(String importType) {
    this.importType = importType;
  }

  public String getFirePropChanged() {
    return firePropChanged;
  }

  public void setFirePropChanged(String firePropChanged) {
    this.firePropChanged = firePropChanged;
  }

  public String getForcedSubmit() {
    return forcedSubmit;
  }

  public void setForcedSubmit(String forcedSubmit) {
    this.forcedSubmit = forcedSubmit;
  }

  public String getOverrideEntry() {
    return overrideEntry;
  }

  public void setOverrideEntry(String overrideEntry) {
    this.overrideEntry = overrideEntry;
  }

  public String getOperationKey() {
    return operationKey;
  }

  public void setOperationKey(String operationKey) {
    this.operationKey = operationKey;
  }

  public Map<String, String> getExtOption() {
    return extOption;
  }

  public void setExtOption(Map<String, String> extOption) {
    this.extOption = extOption;
  }
}
