/*
 * A request body whose Type tag is set by the constructor picked, so readers check getContentType
 * before casting getContentBody.
 */
package cn.melreza.hsaf.core.gateway;

/**
 * The body of a gateway request: JSON text or bytes.
 */
public class ContentBody {

    public enum Type {
        JSON, BINARY
    }

    private final Type contentType;

    /**
     * A String when the tag is JSON, a byte[] when it is BINARY.
     */
    private final Object contentBody;

    public ContentBody(String json) {
        this.contentType = Type.JSON;
        this.contentBody = json;
    }

    public ContentBody(byte[] bytes) {
        this.contentType = Type.BINARY;
        this.contentBody = bytes;
    }

    public Type getContentType() {
        return contentType;
    }

    public Object getContentBody() {
        return contentBody;
    }
}
