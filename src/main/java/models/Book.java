/*
 * A mutable bean whose fields stay null until their setters run; BookAdapter reads title, url and
 * size when it filters, binds and downloads.
 */
package models;

/**
 * One book of the library API's list.
 */
public class Book {
    private String id, title, url, size, image;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
