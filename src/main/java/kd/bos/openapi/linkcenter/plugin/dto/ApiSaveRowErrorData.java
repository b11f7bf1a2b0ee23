/*
 * Describes one row-level save error: the entity key, a map of key values, optional entry and
 * sub-entry row indexes, and a set of messages. The shorter constructors pass null for the indexes
 * they omit.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 行级别的错误信息
 */
public class ApiSaveRowErrorData implements Serializable {
  /**
   * 实体key
   */
  private String entityKey;

  /**
   * 主键类型
   */
  private Map<String,String> keys = new HashMap<>();

  /**
   * 分录索引
   */
  private Integer entryRowIndex;

  /**
   * 子分录索引
   */
  private Integer subEntryRowIndex;

  /**
   * 描述与错误
   */
  private Set<String> rowMsg = new HashSet<>();

  /**
   * Keeps the field defaults: an empty keys map, an empty rowMsg set and null indexes.
   */
  public ApiSaveRowErrorData() {
  }

  /**
   * Chains to the four-argument constructor with a null entryRowIndex, which then passes a null
   * subEntryRowIndex.
   */
  public ApiSaveRowErrorData(String entityKey, Map<String,String> ckeys,
      Set<String> rowMsg) {
    this(entityKey, ckeys, rowMsg, null);
  }

  public ApiSaveRowErrorData(String entityKey, Map<String,String> ckeys,
      Set<String> rowMsg, Integer entryRowIndex) {
    this(entityKey, ckeys, rowMsg, entryRowIndex, null);
  }

  /**
   * Assigns ckeys and rowMsg directly, replacing the empty defaults, so passing null leaves those
   * fields null. rowMsg is a Set, so duplicate messages for one row collapse into one.
   */
  public ApiSaveRowErrorData(String entityKey, Map<String,String> ckeys,
      Set<String> rowMsg, Integer entryRowIndex, Integer subEntryRowIndex) {
    this.entityKey = entityKey;
    this.keys = ckeys;
    this.rowMsg = rowMsg;
    this.entryRowIndex = entryRowIndex;
    this.subEntryRowIndex = subEntryRowIndex;
  }

  public String getEntityKey() {
    return entityKey;
  }

  public void setEntityKey(String entityKey) {
    this.entityKey = entityKey;
  }

  public Map<String, String> getKeys() {
    return keys;
  }

  public void setKeys(Map<String, String> keys) {
    this.keys = keys;
  }

  public Set<String> getRowMsg() {
    return rowMsg;
  }

  public void setRowMsg(Set<String> rowMsg) {
    this.rowMsg = rowMsg;
  }

  public Integer getEntryRowIndex() {
    return entryRowIndex;
  }

  public void setEntryRowIndex(Integer entryRowIndex) {
    this.entryRowIndex = entryRowIndex;
  }

  public Integer getSubEntryRowIndex() {
    return subEntryRowIndex;
  }

  public void setSubEntryRowIndex(Integer subEntryRowIndex) {
    this.subEntryRowIndex = subEntryRowIndex;
  }
}
