/*
 * Describes one paged query on a form: the form to read, a comma-separated field list, filter
 * conditions, an order-by string and the page wanted. Paging defaults to page 1 with 10 rows, so a
 * request that gives neither gets the first ten rows. Every other field starts null.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.util.List;

/**
 * 单据查询请求
 */
public class BillQueryRequest extends BaseRequest {
  /**
   * 应用ID
   */
  private String appId;

  /**
   * 表单编码
   */
  private String formId;

  /**
   * 查询字段，逗号分隔
   */
  private String fields;

  /**
   * 过滤条件
   */
  private List<BillQueryFilter> filters;

  /**
   * 排序字段
   */
  private String orderBys;

  /**
   * 页码，从1开始
   */
  private int pageNo = 1;

  /**
   * 每页条数
   */
  private int pageSize = 10;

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

  public String getFields() {
    return fields;
  }

  public void setFields(String fields) {
    this.fields = fields;
  }

  public List<BillQueryFilter> getFilters() {
    return filters;
  }

  public void setFilters(List<BillQueryFilter> filters) {
    this.filters = filters;
  }

  public String getOrderBys() {
    return orderBys;
  }

  public void setOrderBys(String orderBys) {
    this.orderBys = orderBys;
  }

  public int getPageNo() {
    return pageNo;
  }

  /**
   * Pages count from 1. The setter stores any value as given, including zero or negative numbers.
   */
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
