package com.h3c.bigdata.gop.websocket.core;

import java.io.Serializable;

/**
 * 消息事件,在底层服务通讯中,充当消息对象
 */
public interface Message extends Serializable {

}
