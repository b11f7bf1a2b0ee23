/*
 * Gathers what one save needs: the form and application, the data as a field-to-value map, the
 * candidate keys that match existing records, and the save and attachment options as key-value
 * lists. All fields start null and are stored without checks.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 保存参数
 */
public class SaveParam implements Serializable {
  /**
   * 表单编码
   */
  private String formId;

  /**
   * 应用ID
   */
  private String appId;

  /**
   * 保存数据
   */
  private Map<String, Object> data;

  /**
   * 候选键，$ 为主实体，其余为分录
   */
  private Map<String, List<String>> keyMap;

  /**
   * 保存选项
   */
  private List<Option> option;

  /**
   * 附件选项
   */
  private List<Option> attachmentOptions;

  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public Map<String, Object> getData() {
    return data;
  }

  public void setData(Map<String, Object> data) {
    this.data = data;
  }

  /**
   * Keys name entities. "$" lists the main entity's candidate key fields, and any other key is an
   * entry with its own list. An example is {"$":["billno"],"entryentity":["id"]}.
   */
  public Map<String, List<String>> getKeyMap() {
    return keyMap;
  }

  public void setKeyMap(Map<String, List<String>> keyMap) {
    this.keyMap = keyMap;
  }

  public List<Option> getOption() {
    return option;
  }

  public void setOption(List<Option> option) {
    this.option = option;
  }

  public List<Option> getAttachmentOptions() {
    return attachmentOptions;
  }

  public void setAttachmentOptions(List<Option> attachmentOptions) {
    this.attachmentOptions = attachmentOptions;
  }
}
