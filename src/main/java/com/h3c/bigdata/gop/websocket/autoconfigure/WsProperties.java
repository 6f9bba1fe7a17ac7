/*
 * Binds the gop.websocket properties and supplies a service id. When none is configured, it
 * derives the id from the server's bind address and port. The derived value is cached in the same
 * field, so the computation runs only on the first call.
 */
package com.h3c.bigdata.gop.websocket.autoconfigure;

import com.h3c.bigdata.gop.websocket.core.mq.MqType;
import com.h3c.bigdata.gop.websocket.util.HuffmanEncoder;
import com.h3c.bigdata.gop.websocket.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("gop.websocket")
public final class WsProperties {

    private final ServerProperties serverProperties;

    public WsProperties(ObjectProvider<ServerProperties> serverProperties) {
        // getIfUnique gives a ServerProperties only when exactly one candidate exists.
        this.serverProperties = serverProperties.getIfUnique();
    }

    private String serviceId;

    private MqType mqType;

    public String getServiceId() {
        // A blank or null id triggers derivation; an id set through setServiceId is returned as
        // is.
        if (StringUtil.isBlank(serviceId)) {
            byte[] serverIp = serverAddress().getAddress();
            int ip = 0;
            for (byte b : serverIp) {
                ip <<= 8; ip |= b & 0xFF;
            }
            // Unset, the server listens on Boot's default port.
            int port = serverProperties.getPort() != null ? serverProperties.getPort() : 8080;

            // ip * port uses int arithmetic and wraps on overflow. The encoder output is parsed as
            // a base-2 long, so it must contain only 0 and 1 characters and fit in a long;
            // otherwise parseLong throws NumberFormatException.
            serviceId = String.valueOf(
                    Long.parseLong(
                            new HuffmanEncoder(String.valueOf(ip * port)).encode(), 2
                    )
            );

        }
        return serviceId;
    }

    /**
     * 服务器绑定的地址，未设置时服务器监听本机所有地址，取本机地址
     */
    private InetAddress serverAddress() {
        if (serverProperties.getAddress() != null) {
            return serverProperties.getAddress();
        }
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // Falls back to the loopback address when the local host name cannot be resolved.
            return InetAddress.getLoopbackAddress();
        }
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
