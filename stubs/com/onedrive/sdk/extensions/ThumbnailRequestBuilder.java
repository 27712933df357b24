package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's thumbnail set and thumbnail request builders: "small", "medium"
 * and "large" fit an image into 96, 176 and 800 pixels.
 */
public class ThumbnailRequestBuilder {

    private final ItemRequestBuilder item;
    private final int box;

    ThumbnailRequestBuilder(ItemRequestBuilder item, int box) {
        this.item = item;
        this.box = box;
    }

    public ThumbnailRequestBuilder getThumbnailSize(String size) {
        // Other names, custom ones like c300x400 included, give 800 here; OneDrive honours custom
        // sizes.
        return new ThumbnailRequestBuilder(item, "small".equals(size) ? 96 : "medium".equals(size) ? 176 : 800);
    }

    public ItemStreamRequestBuilder getContent() {
        return new ItemStreamRequestBuilder(item, box);
    }
}
