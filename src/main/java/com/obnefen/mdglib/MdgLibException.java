/*
 * Unchecked exception that carries a numeric result code, which also appears in its message.
 */
package com.obnefen.mdglib;

public class MdgLibException extends RuntimeException {
    public final int code;
    public MdgLibException(int code) {
        super("code="+code);
        this.code = code;
    }

}
