package com.calmetix.swinger.event;

/*
 * 已设置了密码
 */
public class HasPwdEvent {
}
