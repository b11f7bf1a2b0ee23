/*
 * Collects the outcome of converting save data: a success flag that starts true, row errors keyed
 * by the index of the data item, and start and end times in milliseconds-style longs.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 保存数据的转换结果
 */
public class SaveDataConvertResult implements Serializable {
  /**
   * 是否成功
   */
  private boolean success = true;

  /**
   * 错误信息，按数据索引
   */
  private Map<Integer, ApiSaveRowErrorData> errorInfos = new HashMap<>();

  /**
   * 开始时间
   */
  private long startTime;

  /**
   * 结束时间
   */
  private long endTime;

  /**
   * Sets only the start time. Success stays true, the error map stays empty and the end time stays
   * 0 until they are set.
   */
  public static SaveDataConvertResult of(long startTime) {
    SaveDataConvertResult result = new SaveDataConvertResult();
    result.startTime = startTime;
    return result;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  /**
   * Returns the live map, so callers add row errors to it directly. Adding an error does not
   * change the success flag.
   */
  public Map<Integer, ApiSaveRowErrorData> getErrorInfos() {
    return errorInfos;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }
}
