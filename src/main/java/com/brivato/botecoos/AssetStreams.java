/*
 * Copies a stream while checking it. verify reads 32 KB chunks, feeds each one to SHA-256, writes
 * it to target when one is given, and throws once the byte count or the lowercase hex digest
 * differs from what was expected.
 */
package com.brivato.botecoos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

final class AssetStreams {
    private AssetStreams() {}

    static void verify(InputStream source, OutputStream target, int expectedSize, String expectedHash) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] data = new byte[32 * 1024];
        int size = 0;
        int read;
        while ((read = source.read(data)) != -1) {
            // The check runs before the write, so target never receives bytes past expectedSize.
            if (read > expectedSize - size) throw new IOException("Arquivo maior que o permitido.");
            digest.update(data, 0, read);
            if (target != null) target.write(data, 0, read);
            size += read;
        }
        if (size != expectedSize || !hex(digest.digest()).equals(expectedHash))
            throw new IOException("Arquivo atualizado sem confirmação de integridade.");
    }

    private static String hex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int index = 0; index < bytes.length; index++) {
            // Each byte becomes two lowercase digits, high nibble first; for example 0xA5 gives
            // a5.
            int value = bytes[index] & 0xff;
            chars[index * 2] = alphabet[value >>> 4];
            chars[index * 2 + 1] = alphabet[value & 15];
        }
        return new String(chars);
    }
}
