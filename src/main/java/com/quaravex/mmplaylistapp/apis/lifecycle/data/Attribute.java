package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import lombok.Data;

/**
 * A key/value attribute of a subscription or subscription type, e.g. "GoogleId" or "voucher".
 */
@Data
public class Attribute {

    private String key;
    private String value;
}
