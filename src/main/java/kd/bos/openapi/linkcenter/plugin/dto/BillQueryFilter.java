/*
 * Mutable holder for one filter condition: field name, comparison type and its display name, a
 * logic joiner, a value, and optional bracket strings for grouping. It applies no validation or
 * defaults, so every field starts null.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

/**
 * 查询过滤器
 */
public class BillQueryFilter {

  /**
   * 比较类型
   */
  private String compareType;

  /**
   * 比较类型的名字
   */
  private String compareTypeDesc;

  /**
   * 过滤字段
   */
  private String fieldName;

  /**
   * 逻辑
   */
  private String logic;

  /**
   * 查询值
   */
  private Object value;

  /**
   * 左括号
   */
  private String leftBracket;

  /**
   * 右括号
   */
  private String rightBracket;

  public String getLeftBracket() {
    return leftBracket;
  }

  public void setLeftBracket(String leftBracket) {
    this.leftBracket = leftBracket;
  }

  public String getRightBracket() {
    return rightBracket;
  }

  public void setRightBracket(String rightBracket) {
    this.rightBracket = rightBracket;
  }

  public String getCompareType() {
    return compareType;
  }

  public void setCompareType(String compareType) {
    this.compareType = compareType;
  }

  public String getCompareTypeDesc() {
    return compareTypeDesc;
  }

  public void setCompareTypeDesc(String compareTypeDesc) {
    this.compareTypeDesc = compareTypeDesc;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getLogic() {
    return logic;
  }

  public void setLogic(String logic) {
    this.logic = logic;
  }

  /**
   * Typed as Object, so a value of any type is stored as given with no conversion.
   */
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
