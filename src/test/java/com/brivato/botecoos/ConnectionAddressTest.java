package com.brivato.botecoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConnectionAddressTest {
    /**
     * Asserts that normalizing the value with the given authorised flag throws with exactly this
     * message.
     */
    private static void refused(String message, String value, boolean authorised) {
        assertEquals(message, assertThrows(Exception.class, () -> ConnectionAddress.normalize(value, authorised)).getMessage());
    }

    @Test public void localRangesGetPlainHttpAndTheDefaultPort() throws Exception {
        assertEquals("http://192.168.1.10:4310", ConnectionAddress.normalize(" 192.168.1.10 "));
        assertEquals("http://10.0.0.5:8080", ConnectionAddress.normalize("10.0.0.5:8080"));
        // A second octet of 31 is still inside the private 172.16/12 range; 32 in the next case
        // falls outside it and gets HTTPS with no added port.
        assertEquals("http://172.31.255.1:4310", ConnectionAddress.normalize("172.31.255.1"));
        assertEquals("http://localhost:4310", ConnectionAddress.normalize("LOCALHOST"));
        assertEquals("http://[::1]:4310", ConnectionAddress.normalize("[::1]"));
        assertEquals("https://172.32.0.1", ConnectionAddress.normalize("172.32.0.1"));
        assertEquals("https://8.8.8.8:8443", ConnectionAddress.normalize("8.8.8.8:8443"));
    }

    @Test public void sharedNatCountsAsLocalOnlyForAnAuthorisedStore() throws Exception {
        // The shared-NAT range counts as local only with the authorised flag; without it the
        // address is treated as an Internet host.
        assertEquals("https://100.64.0.1", ConnectionAddress.normalize("100.64.0.1"));
        assertEquals("http://100.127.0.1:4310", ConnectionAddress.normalize("100.127.0.1", true));
        // Just past the top of the range, the flag no longer makes it local.
        assertEquals("https://100.128.0.1", ConnectionAddress.normalize("100.128.0.1", true));
        refused("Servidor na Internet precisa usar HTTPS.", "http://100.64.0.1", false);
    }

    @Test public void schemesAndPorts() throws Exception {
        // Scheme and host are lowercased and a trailing slash is dropped.
        assertEquals("https://loja.example.com", ConnectionAddress.normalize("HTTPS://Loja.Example.com/"));
        assertEquals("http://192.168.0.2:80", ConnectionAddress.normalize("http://192.168.0.2:80"));
        assertEquals("http://192.168.0.2:4310", ConnectionAddress.normalize("http://192.168.0.2"));
        refused("Servidor na Internet precisa usar HTTPS.", "http://loja.example.com", false);
        // An unknown scheme gets the same HTTPS message.
        refused("Servidor na Internet precisa usar HTTPS.", "ftp://192.168.0.2", false);
        refused("Porta inválida. Use um número de 1 a 65535.", "192.168.0.2:0", false);
        refused("Porta inválida. Use um número de 1 a 65535.", "192.168.0.2:65536", false);
        // An empty port after the colon is refused like an out-of-range one.
        refused("Porta inválida. Use um número de 1 a 65535.", "192.168.0.2:", false);
    }

    @Test public void errorMessages() {
        refused("Informe o IP ou endereço do servidor da loja.", "  ", false);
        refused("Informe o IP ou endereço do servidor da loja.", null, false);
        refused("Endereço inválido. Exemplo: 192.168.1.10:4310", "loja da esquina", false);
        // An octet above 255 is refused; only the throw is checked, not its message.
        assertThrows(Exception.class, () -> ConnectionAddress.normalize("192.168.1.256"));
        refused("Use apenas IP ou domínio, sem login, senha ou caminhos.", "192.168.1.10/painel", false);
        refused("Use apenas IP ou domínio, sem login, senha ou caminhos.", "admin@192.168.1.10", false);
        refused("Use apenas IP ou domínio, sem login, senha ou caminhos.", "192.168.1.10?x=1", false);
    }
}
