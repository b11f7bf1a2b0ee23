/*
 * Holds one option as a key and its value text. The empty constructor suits JSON binding, and the
 * two-argument one suits building options in code.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;

/**
 * 保存选项
 */
public class Option implements Serializable {
  /**
   * 选项Key
   */
  private String key;

  /**
   * 选项值
   */
  private String values;

  public Option() {
  }

  public Option(String key, String values) {
    this.key = key;
    this.values = values;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValues() {
    return values;
  }

  public void setValues(String values) {
    this.values = values;
  }
}
