/*
 * An empty base class that BillQueryService extends; it declares no members of its own.
 */
package kd.bos.openapi.linkcenter.plugin.service;

public class BaseService {
}
