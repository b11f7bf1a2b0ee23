/*
 * Single-bill save result sent to API callers, built by from() out of one ApiSaveItemData. It
 * carries keys, id, number, Add/Update type, index, status and row errors.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveResponse implements Serializable {

  /**
   * 自定义主键
   */
  private Map<String,String> keys = new HashMap<>();

  /**
   * 主键
   */
  private String id;

  /**
   * 编码
   */
  private String number;

  /**
   * Add/Update
   */
  private String type;

  /**
   * 数据索引
   */
  private int billIndex;

  /**
   * 执行结果
   */
  private boolean billStatus;

  /**
   * 错误信息
   */
  private List<ApiSaveRowErrorData> errors = new ArrayList<>();

  /**
   * Copies each field through the item's getters. The keys map and errors list are passed as
   * returned, with no copy made here.
   */
  public static SaveResponse from(ApiSaveItemData apiSaveItemData) {
    SaveResponse response = new SaveResponse();
    response.setKeys(apiSaveItemData.getKeys());
    response.setId(apiSaveItemData.getId());
    response.setNumber(apiSaveItemData.getNumber());
    response.setType(apiSaveItemData.getType());
    response.setBillIndex(apiSaveItemData.getBillIndex());
    response.setBillStatus(apiSaveItemData.isBillStatus());
    response.setErrors(apiSaveItemData.getErrors());
    return response;
  }

  public Map<String, String> getKeys() {
    return keys;
  }

  public void setKeys(Map<String, String> keys) {
    this.keys = keys;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public int getBillIndex() {
    return billIndex;
  }

  public void setBillIndex(int billIndex) {
    this.billIndex = billIndex;
  }

  /**
   * BillController.save builds a response only when every item succeeded, so responses from that
   * endpoint always carry true here.
   */
  public boolean isBillStatus() {
    return billStatus;
  }

  public void setBillStatus(boolean billStatus) {
    this.billStatus = billStatus;
  }

  public List<ApiSaveRowErrorData> getErrors() {
    return errors;
  }

  public void setErrors(List<ApiSaveRowErrorData> errors) {
    this.errors = errors;
  }
}
