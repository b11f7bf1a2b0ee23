package kd.bos.openapi.linkcenter.plugin.dto;

/**
 * 单条数据的保存结果
 */
public class ApiSaveItemData extends SaveResponse {
}
