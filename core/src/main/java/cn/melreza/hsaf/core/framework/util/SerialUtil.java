/*
 * Writes one object with Java serialisation into memory and returns the bytes as standard Base64
 * text; the object and everything it reaches must be Serializable.
 */
package cn.melreza.hsaf.core.framework.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

/**
 * Java serialisation to Base64 text.
 */
public class SerialUtil<T> {

    public String serialToBase64(T object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The stream is closed by the try before the bytes are read, which flushes its buffered
        // data.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
