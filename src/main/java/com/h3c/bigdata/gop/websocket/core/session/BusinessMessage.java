package com.h3c.bigdata.gop.websocket.core.session;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.h3c.bigdata.gop.websocket.core.Message;
import com.h3c.bigdata.gop.websocket.util.BitUtil;

import java.util.Objects;

import org.springframework.util.Assert;

/**
 * 用于websocket之间发送实际业务消息的类，里面的code可以用于前后端交互时对应前端识别方法，
 * 而content字段则用于发送对应的业务报文字符信息<br />
 * 报文中的code字段的前三位表示的是当前消息是否需要在发送之后关闭对应的websocket连接，以及在关闭websocket之后
 * 是否需要清理相关的缓存，以及是否为内部消息。这里留了{@code requireClean} 字段，使得用户可以自行定义
 *
 */
public final class BusinessMessage implements Message {

    private static final long serialVersionUID = 2619524723170438364L;

    /** 用于校验 code 字段中的第一位 */
    private static final long CLOSE_MASK = -0x80000000L;

    /** 用于校验 code 字段中的第二位 */
    private static final long CLEAN_MASK = 0x40000000L;

    /** 用于校验 code 字段中的第三位 */
    private static final long INTERNAL_MASK = 0x20000000L;

    /** 用于校验 code 字段的后二十九位 */
    private static final long CODE_MASK = INTERNAL_MASK - 1;

    /**
     * 消息码
     */
    private final long code;

    /**
     * 消息内容
     */
    private final Object content;

    public BusinessMessage(long code, boolean requireClose, boolean requireClean, Object content) {
        // Business codes must stay below 0x20000000 so they never reach the flag bits; a negative
        // code passes and is cut to its low 29 bits.
        Assert.isTrue(code < INTERNAL_MASK,
                "incorrect message code, it should greater than " + "[" + INTERNAL_MASK + "]");
        // The public constructor never sets the internal bit; only internal() can.
        this.code = calcCode(code, requireClose, requireClean, false);
        this.content = content;
    }

    public BusinessMessage(long code, boolean requireClose, Object content) {
        this(code, requireClose, false, content);
    }

    /**
     * Takes the code as is, flag bits included, so a deserialized message keeps the sender's
     * flags.
     */
    @JsonCreator
    private BusinessMessage(@JsonProperty("code") long code, @JsonProperty("content") Object content) {
        this.code = code;
        this.content = content;
    }

    public long getCode() {
        return code;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BusinessMessage message = (BusinessMessage) o;
        return code == message.code && Objects.equals(content, message.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, content);
    }

    public boolean requireClose() {
        return BitUtil.bitEquals(code, CLOSE_MASK);
    }

    public boolean requireClean() {
        return BitUtil.bitEquals(code, CLEAN_MASK);
    }

    public long realCode() {
        // Low 29 bits, with the close, clean and internal flags stripped.
        return this.code & CODE_MASK;
    }

    @Override
    public String toString() {
        // Prints the full code with flag bits, not realCode().
        return String.format("[%s%s] %d -> %s", (requireClose() ? "Y" : "N"), (requireClean() ? "Y" : "N"),
                getCode(), content);
    }

    /**
     * 计算 code 字段的最后公式<br />
     * 利用 AND, OR 运算计算<br />
     * AND 运算时将原始的 code 的前三位置为 0，之后 OR 上对应的标志位：
     *
     * <pre>
     *     code & CODE_MASK | (close ? CLOSE_MASK : 0) | (clean ? CLEAN_MASK : 0) | (internal ? INTERNAL_MASK : 0)
     * </pre>
     * @param code the code for business define message
     * @param close whether need close the related session
     * @param clean whether need clean the related session
     * @param internal whether is internal message
     * @return 计算得到的code
     * @see #CLOSE_MASK
     * @see #CLEAN_MASK
     * @see #INTERNAL_MASK
     * @see #CODE_MASK
     */
    private static long calcCode(long code, boolean close, boolean clean, boolean internal) {
        // Clean without close is rejected; close alone or both are allowed.
        Assert.isTrue(close || !clean, "couldn't mask clean but not mask close.");
        long mask = close ? CLOSE_MASK : 0;
        mask |= clean ? CLEAN_MASK : 0;
        mask |= internal ? INTERNAL_MASK : 0;
        // & binds tighter than |, so the high bits are cleared and then the flags are set.
        // CLOSE_MASK as a long sets bit 31 and all bits above it: calcCode(3, true, true, false)
        // is 0xFFFFFFFFC0000003, a negative code.
        return (code & CODE_MASK | mask);
    }

    static BusinessMessage internal(long code, boolean requireClose, boolean requireClean, Object content) {
        return new BusinessMessage(calcCode(code, requireClose, requireClean, true), content);
    }

    static BusinessMessage internal(long code, Object content) {
        // The code is taken verbatim, so it must already carry the wanted flag bits.
        return new BusinessMessage(code, content);
    }
}
