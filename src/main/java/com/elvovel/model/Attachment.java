/*
 * Holds a named, labelled item whose kind is picked from a small fixed set by a numeric code.
 */
package com.elvovel.model;

import java.io.Serializable;

public class Attachment implements Serializable {
    /**
     * Each kind carries a fixed numeric code, and the codes are not contiguous.
     */
    public enum Kind {
        Coupon(1),
        Vehicle(2),
        BuyFigure(10);

        private int code;
        public int getCode() {
            return code;
        }
        Kind(int code) {
            this.code = code;
        }
    }

    String name;
    String label;
    Kind kind;

    public Attachment(String name, String label, int kind) {
        this.name = name;
        this.label = label;
        // Scans the kinds for a matching code. Code 10 gives BuyFigure, while a code that matches
        // none, such as 3, leaves kind null.
        for (Kind k : Kind.values()) {
            if (k.getCode() == kind) {
                this.kind = k;
                break;
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Kind getKind() {
        return kind;
    }
}
