/*
 * Chooses which configuration classes EnableWs imports: one message-queue configuration, then
 * WsConfiguration, then the Spring Security configuration if its class is present. The MQ type
 * comes from the annotation, but the gop.websocket.mq-type property replaces it when overridable
 * is true and the property matches an MqType name. The Environment must be injected before
 * selectImports runs, since the property lookup uses it.
 */
package com.h3c.bigdata.gop.websocket.autoconfigure;

import com.h3c.bigdata.gop.websocket.annotation.EnableWs;
import com.h3c.bigdata.gop.websocket.core.mq.MqType;
import com.h3c.bigdata.gop.websocket.core.mq.nomq.NoMqConfiguration;
import com.h3c.bigdata.gop.websocket.core.mq.redis.RedisMqConfiguration;
import com.h3c.bigdata.gop.websocket.spring.security.SpringSecurityConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;

public class WsConfigurationSelector implements ImportSelector, EnvironmentAware {

    /**
     * Only REDIS and NO_MQ are mapped; getMappedConfiguration returns null for any other value.
     */
    private static final Map<MqType, Class<?>> mqMapping = new HashMap<>();

    private static final List<String> otherConfigurations = new ArrayList<>();

    /**
     * Checked once when the class loads, by probing the class loader for WebSecurityConfigurer.
     */
    private static boolean SPRING_SECURITY =
            ClassUtils.isPresent(
                    "org.springframework.security.config.annotation.web.WebSecurityConfigurer",
                    ClassUtils.getDefaultClassLoader()
            );

    private Environment environment;

    static {
        mqMapping.put(MqType.REDIS, RedisMqConfiguration.class);
        mqMapping.put(MqType.NO_MQ, NoMqConfiguration.class);

        if (SPRING_SECURITY) {
            otherConfigurations.add(SpringSecurityConfiguration.class.getName());
        }
    }

    private Class<?> getMappedConfiguration(MqType mqType) {
        return mqMapping.get(mqType);
    }

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(
                importingClassMetadata.getAnnotationAttributes(EnableWs.class.getName(), false));

        // fromMap returns null when the importing class carries no EnableWs attributes.
        if (attributes == null) {
            throw new IllegalArgumentException("couldn't found available attributes");
        }

        MqType mqType = attributes.getEnum("mqType");
        MqType envMqType = resolveMqTypeFromEnv();
        boolean overridable = attributes.getBoolean("overridable");

        // The property is ignored when overridable is false or when its value matches no MqType,
        // so the annotation's value stands.
        if (overridable && envMqType != null) {
            mqType = envMqType;
        }

        // Resulting order, e.g. with REDIS and Spring Security present: RedisMqConfiguration,
        // WsConfiguration, SpringSecurityConfiguration.
        List<String> selected = new ArrayList<>(16);
        selected.add(getMappedConfiguration(mqType).getName());
        selected.add(WsConfiguration.class.getName());
        selected.addAll(otherConfigurations);

        return selected.toArray(new String[0]);
    }

    private MqType resolveMqTypeFromEnv() {
        String mqTypeStr = environment.getProperty("gop.websocket.mq-type");
        if (mqTypeStr != null) {
            MqType[] mqTypes = MqType.values();
            for (MqType mqType : mqTypes) {
                // Matching ignores case, so "redis" or "Redis" both select REDIS.
                if (mqType.name().equalsIgnoreCase(mqTypeStr)) {
                    return mqType;
                }
            }
        }
        return null;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
