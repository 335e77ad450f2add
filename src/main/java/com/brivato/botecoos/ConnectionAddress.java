package com.brivato.botecoos;

import java.net.URI;
import java.util.Locale;

public final class ConnectionAddress {
    private ConnectionAddress() {}

    public static String normalize(String value) throws Exception {
        return normalize(value, false);
    }

    public static String normalize(String value, boolean lojaAutorizada) throws Exception {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) throw new Exception("Informe o IP ou endereço do servidor da loja.");
        boolean temEsquema = text.matches("(?i)^[a-z][a-z0-9+.-]*://.*");
        URI uri;
        try {
            uri = new URI(temEsquema ? text : "https://" + text);
        } catch (Exception exception) {
            throw new Exception("Endereço inválido. Exemplo: 192.168.1.10:4310");
        }
        String host = uri.getHost();
        if (host == null || uri.getUserInfo() != null || uri.getQuery() != null
            || uri.getFragment() != null || (uri.getPath() != null && !uri.getPath().isEmpty()
            && !uri.getPath().equals("/")))
            throw new Exception("Use apenas IP ou domínio, sem login, senha ou caminhos.");
        host = host.toLowerCase(Locale.ROOT);
        // getHost keeps the brackets on IPv6 literals, so both spellings of the loopback are
        // checked.
        boolean local = host.equals("localhost") || host.equals("::1") || host.equals("[::1]");
        if (host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
            String[] parts = host.split("\\.");
            int[] octets = new int[4];
            for (int index = 0; index < 4; index++) {
                octets[index] = Integer.parseInt(parts[index]);
                if (octets[index] > 255) throw new Exception("IP inválido. Confira os números do endereço.");
            }
            local = octets[0] == 127 || octets[0] == 10
                || (octets[0] == 192 && octets[1] == 168)
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                // 100.64/10 cobre NAT compartilhado.
                || (lojaAutorizada && octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127);
        }
        String scheme = temEsquema ? uri.getScheme().toLowerCase(Locale.ROOT) : (local ? "http" : "https");
        if (!scheme.equals("https") && !(scheme.equals("http") && local))
            throw new Exception("Servidor na Internet precisa usar HTTPS.");
        int port = uri.getPort();
        // A trailing colon with no digits gives port -1, so it is caught through the raw
        // authority.
        if (port == 0 || port > 65535 || uri.getRawAuthority().endsWith(":"))
            throw new Exception("Porta inválida. Use um número de 1 a 65535.");
        if (port == -1 && local && scheme.equals("http")) port = 4310;
        return scheme + "://" + host + (port == -1 ? "" : ":" + port);
    }
}
