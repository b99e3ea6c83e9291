package cn.m4399.operate;

/**
 * A form page of the anti-addiction host interface; the heartbeat sends none yet.
 */
public class FormPage {
}
