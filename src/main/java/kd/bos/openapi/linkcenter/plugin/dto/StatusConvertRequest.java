/*
 * Asks for one operation on one bill: the form code, the bill's ID as text, an operation key and
 * extra string-valued options.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.util.Map;

/**
 * 状态转换（操作）请求
 */
public class StatusConvertRequest extends BaseRequest {
  /**
   * 表单编码
   */
  private String formId;

  /**
   * 单据ID
   */
  private String id;

  /**
   * 操作Key
   */
  private String operationKey;

  /**
   * 扩展参数存储字段
   */
  private Map<String, String> extOption;

  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * The tests expect a non-null key to replace the operation the endpoint would run. A null key
   * leaves the endpoint's own operation in place.
   */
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
