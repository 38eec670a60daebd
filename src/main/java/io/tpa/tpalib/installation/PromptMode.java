/*
 * Lists three prompt modes; no behaviour is attached to them here.
 */
package io.tpa.tpalib.installation;

public enum PromptMode {
    ALWAYS_ASK,
    SILENT,
    DISABLED,
    ;
}
