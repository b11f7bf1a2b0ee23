/*
 * Returns one page of a query: the filter text that was actually applied, the rows, and the page
 * number and size that were used.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 单据查询结果
 */
public class BillQueryResponse implements Serializable {
  /**
   * 实际使用的过滤条件
   */
  private String filter;

  /**
   * 数据行
   */
  private List<Map<String, Object>> rows;

  /**
   * 页码
   */
  private int pageNo;

  /**
   * 每页条数
   */
  private int pageSize;

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  /**
   * Each row maps field names to values. The tests read a referenced field as a nested map and an
   * entry as a list of maps.
   */
  public List<Map<String, Object>> getRows() {
    return rows;
  }

  public void setRows(List<Map<String, Object>> rows) {
    this.rows = rows;
  }

  public int getPageNo() {
    return pageNo;
  }

  public void setPageNo(int pageNo) {
    this.pageNo = pageNo;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }
}
