/*
 * Names the messaging backend choices: Redis pub/sub or none.
 */
package com.h3c.bigdata.gop.websocket.core.mq;

public enum MqType {

    /**
     * redis消息服务
     */
    REDIS,

    /**
     * 无消息中间件
     */
    NO_MQ
}
