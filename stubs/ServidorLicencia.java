// Stand-in del servidor de licencias (stubs/): NO es el servidor real. Sirve en este equipo
// lo que la app le pide (GET ?instalacion=...) con los datos de pago y la versión nueva con
// que se arrancó, y SIEMPRE rechaza: nunca responde "pagado".
// Uso: java stubs/ServidorLicencia.java [puerto] [precioAnualCup] [tarjeta] [titular] [telefono] [versionCode] [urlDescarga]
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ServidorLicencia {

    public static HttpServer iniciar(int puerto, String precio, String tarjeta, String titular,
                                     String telefono, int versionCode, String url) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", intercambio -> {
            String json = "{\"status\":\"no_pagado\",\"precioAnualCup\":" + Double.parseDouble(precio)
                + ",\"tarjetaDestino\":\"" + tarjeta + "\",\"titularTarjeta\":\"" + titular
                + "\",\"telefonoDestino\":\"" + telefono + "\",\"versionCodeDisponible\":" + versionCode
                + ",\"urlDescarga\":\"" + url + "\"}";
            byte[] cuerpo = json.getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            intercambio.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        });
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws IOException {
        String[] a = {"8765", "1200", "9200 0000 0000 0000", "Titular de prueba", "5 0000000", "1",
            "http://127.0.0.1/pagoclaro.apk"};
        System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
        HttpServer servidor = iniciar(Integer.parseInt(a[0]), a[1], a[2], a[3], a[4], Integer.parseInt(a[5]), a[6]);
        System.out.println("Servidor de licencias (stand-in) en http://127.0.0.1:" + servidor.getAddress().getPort() + "/");
    }
}
