/*
 * Plain holder that loadMeta fills with three strings: entityMeta and control as the metadata
 * service returns them, and operation as fastjson text of the operation metadata.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;

public class RuntimeMetadataResp implements Serializable {
  /**
   * 实体元数据
   */
  private String entityMeta;

  /**
   * 操作元数据
   */
  private String operation;

  /**
   * 控件
   */
  private String control;

  public String getEntityMeta() {
    return entityMeta;
  }

  public void setEntityMeta(String entityMeta) {
    this.entityMeta = entityMeta;
  }

  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  public String getControl() {
    return control;
  }

  public void setControl(String control) {
    this.control = control;
  }
}
