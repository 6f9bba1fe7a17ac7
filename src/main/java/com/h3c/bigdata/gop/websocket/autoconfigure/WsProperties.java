package com.h3c.bigdata.gop.websocket.autoconfigure;

import com.h3c.bigdata.gop.websocket.core.mq.MqType;
import com.h3c.bigdata.gop.websocket.util.HuffmanEncoder;
import com.h3c.bigdata.gop.websocket.util.StringUtil;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("gop.websocket")
public final class WsProperties {

    private final ServerProperties serverProperties;

    public WsProperties(ObjectProvider<ServerProperties> serverProperties) {
        this.serverProperties = serverProperties.getIfUnique();
    }

    private String serviceId;

    private MqType mqType;

    public String getServiceId() {
        if (StringUtil.isBlank(serviceId)) {
            byte[] serverIp = serverProperties.getAddress().getAddress();
            int ip = 0;
            for (byte b : serverIp) {
                ip |= b; ip <<= 8;
            }
            int port = serverProperties.getPort();

            serviceId = String.valueOf(
                    Long.parseLong(
                            new HuffmanEncoder(String.valueOf(ip * port)).encode(), 2
                    )
            );

        }
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public MqType getMqType() {
        return mqType;
    }

    public void setMqType(MqType mqType) {
        this.mqType = mqType;
    }
}
