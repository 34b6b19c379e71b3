package com.dradetor.mobile.library.data;

/**
 * Detail of a news item; the detail screens only declare a field of this type.
 */
public class NewsDetailItem {
}
