/*
 * Holds a page's key, type, title and content strings; Lombok @Data generates accessors, equals,
 * hashCode and toString from these fields.
 */
package com.quaravex.mmplaylistapp.data;

import lombok.Data;

@Data
public class LocalizedPage
{
    private String mKey;
    private String mPageType;
    private String mTitle;
    private String mContent;

    public LocalizedPage(String key, String pageType, String title, String content)
    {
        mKey = key;
        mPageType = pageType;
        mTitle = title;
        mContent = content;
    }

}
