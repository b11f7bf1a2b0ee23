/*
 * Empty Serializable base type that adds no fields or methods.
 */
package kd.bos.openapi.linkcenter.plugin.dto;

import java.io.Serializable;

public class BaseRequest implements Serializable {

}
