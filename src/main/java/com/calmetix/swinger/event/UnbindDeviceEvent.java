package com.calmetix.swinger.event;

/*
 * 解绑设备的命令
 */
public class UnbindDeviceEvent {
}
