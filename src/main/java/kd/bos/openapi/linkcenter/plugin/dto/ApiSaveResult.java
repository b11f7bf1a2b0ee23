/*
 * Collects the per-bill outcomes of a save. The two-list constructor tags each item with "Add" or
 * "Update", then merges them into result with inserts first and derives the failure and success
 * counts from each item's billStatus. fetchFirstErrorMessage flattens the row messages of every
 * item into one error string. The transient inserts and updates lists hold the same items split by
 * type.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 保存返回值
 */
public class ApiSaveResult {

  /**
   * 成功数目
   */
  private long successCount;

  /**
   * 失败数目
   */
  private long failCount;

  /**
   * 处理结果
   */
  private List<ApiSaveItemData> result = new ArrayList<>();

  transient List<ApiSaveItemData> inserts;

  transient List<ApiSaveItemData> updates;

  /**
   * Leaves result empty, inserts and updates null, and both counts zero.
   */
  public ApiSaveResult() {
  }

  public static ApiSaveResult of(List<ApiSaveItemData> insertIds, List<ApiSaveItemData> updateIds) {
    return new ApiSaveResult(insertIds, updateIds);
  }

  /**
   * peek changes the passed items in place. For example, 3 inserts and 2 updates with one
   * billStatus false give failCount 1 and successCount 5 − 1 = 4. The count setters below do not
   * recompute from result.
   */
  public ApiSaveResult(List<ApiSaveItemData> insertIds, List<ApiSaveItemData> updateIds) {
    inserts = insertIds.stream().peek(r->r.setType("Add")).collect(Collectors.toList());
    updates = updateIds.stream().peek(r->r.setType("Update")).collect(Collectors.toList());
    result.addAll(inserts);
    result.addAll(updates);
    failCount = result.stream().filter(r -> !r.isBillStatus()).count();
    successCount = result.size() - failCount;
  }

  public List<ApiSaveItemData> getInserts() {
    return inserts;
  }

  public void setInserts(List<ApiSaveItemData> inserts) {
    this.inserts = inserts;
  }

  public List<ApiSaveItemData> getUpdates() {
    return updates;
  }

  public void setUpdates(List<ApiSaveItemData> updates) {
    this.updates = updates;
  }

  public long getSuccessCount() {
    return successCount;
  }

  public void setSuccessCount(long successCount) {
    this.successCount = successCount;
  }

  public long getFailCount() {
    return failCount;
  }

  public void setFailCount(long failCount) {
    this.failCount = failCount;
  }

  public List<ApiSaveItemData> getResult() {
    return result;
  }

  /**
   * 汇总错误信息，超过10条时只返回第一条及总数
   *
   * @return 错误信息
   */
  public String fetchFirstErrorMessage() {
    // Gathers rowMsg from every non-null error of every item. No messages gives "处理失败", up to 10
    // are joined with ";", and 12 gives "first...等12处错误". MessageFormat groups large counts, so
    // 1234 prints as "1,234", and message order within a row follows the HashSet.
    List<String> errorlist = new ArrayList<>();
    getResult().forEach(item -> item.getErrors().stream()
        .filter(errors -> errors != null)
        .forEach(errors -> errorlist.addAll(errors.getRowMsg())));
    if (errorlist.isEmpty()) {
      return "处理失败";
    }
    return errorlist.size() <= 10? errorlist.stream().collect(Collectors.joining(";")):
        MessageFormat.format("{0}...等{1}处错误", errorlist.get(0), errorlist.size());
  }
}
