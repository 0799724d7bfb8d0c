/*
 * Describes a subscription type and is filled by Gson. It holds an id, a price, a name, a
 * description, a list of attributes, content contingents and a category string. findAttribute
 * looks up an attribute by its key, and toString prints every field.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionType {

    public static final String ATTRIBUTE_KEY_GOOGLE_ID = "GoogleId";

    /**
     * The known values of the typeCategory field.
     */
    public static final String TYPE_CATEGORY_CONTINGENT = "CONTINGENT";
    public static final String TYPE_CATEGORY_STANDARD = "STANDARD";

    public int id;

    public Price subscriptionTypePrice;

    public String name;

    public String description;

    /**
     * The lists start empty, so if Gson builds the object through the no-argument constructor, a
     * response without these keys still gives non-null lists.
     */
    @SerializedName("attributes")
    private List<Attribute> mAttributes = new ArrayList<>();

    @SerializedName("contingents")
    private List<Contingent> mContingents = new ArrayList<>();

    @SerializedName("typeCategory")
    private String mTypeCategory;

    public List<Attribute> getAttributes() {
        return mAttributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.mAttributes = attributes;
    }

    public List<Contingent> getContingents() {
        return mContingents;
    }

    public void setContingents(List<Contingent> contingents) {
        this.mContingents = contingents;
    }

    public String getTypeCategory() {
        return mTypeCategory;
    }

    public void setTypeCategory(String typeCategory) {
        this.mTypeCategory = typeCategory;
    }

    /**
     * Scans the list in order and returns the first attribute whose key equals the given key, or
     * null when none matches. If two attributes share a key, the later one is never returned.
     */
    public Attribute findAttribute(String key) {
        Attribute result = null;
        for (Attribute attribute : mAttributes) {
            if (attribute.getKey().equals(key)) {
                result = attribute;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The list and category fields are read through their getters.
        return "SubscriptionType(" +
                "id=" + id +
                ", subscriptionTypePrice=" + subscriptionTypePrice +
                ", name=" + name +
                ", description=" + description +
                ", mAttributes=" + getAttributes() +
                ", mContingents=" + getContingents() +
                ", mTypeCategory=" + getTypeCategory() +
                ')';
    }
}
