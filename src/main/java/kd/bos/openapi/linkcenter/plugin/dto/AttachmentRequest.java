/*
 * Carries one attachment for a bill's attachment panel: which panel, the file's name, size, type,
 * unique id and address, its last-modified and upload times, and the bill it belongs to by ID and
 * number. It is a plain serializable bean with one getter and setter per field. There are no
 * checks, so any field may be null.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 面板附件请求
 */
public class AttachmentRequest implements Serializable {
  /**
   * 附件面板标识
   */
  private String field;

  /**
   * 附件名称
   */
  private String name;

  /**
   * 附件大小
   */
  private Long size;

  /**
   * 附件类型
   */
  private String type;

  /**
   * 附件唯一标识
   */
  private String uid;

  /**
   * 附件地址
   */
  private String url;

  /**
   * 最后修改时间
   */
  private Date lastModified;

  /**
   * 上传时间
   */
  private Date uploadTime;

  /**
   * 单据ID
   */
  private String billPkId;

  /**
   * 单据编号
   */
  private String billNo;

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Size is a boxed Long, so an absent size stays null rather than becoming zero.
   */
  public Long getSize() {
    return size;
  }

  public void setSize(Long size) {
    this.size = size;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public Date getUploadTime() {
    return uploadTime;
  }

  public void setUploadTime(Date uploadTime) {
    this.uploadTime = uploadTime;
  }

  /**
   * The bill's primary key is held as text rather than a number.
   */
  public String getBillPkId() {
    return billPkId;
  }

  public void setBillPkId(String billPkId) {
    this.billPkId = billPkId;
  }

  public String getBillNo() {
    return billNo;
  }

  public void setBillNo(String billNo) {
    this.billNo = billNo;
  }
}
