package kd.bos.openapi.linkcenter.plugin.controller;

/**
 * endpoint 基础类
 */
public class BaseController {

}
